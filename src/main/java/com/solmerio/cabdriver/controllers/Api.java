/*
 * Wraps the driver app's server calls. Each public method names a server action, attaches its
 * parameters, sends the request and hands the decoded reply to a listener. There are two request
 * paths. Many methods use the one shared Http instance, whose default URL is the driver endpoint
 * and whose token parameter is set by reload. The rest build a fresh Post per call with the driver
 * URL and the cached user, decode the raw string with Gson themselves, and turn any decoding
 * exception into onError or false. Several calls send the last stored location from Pref as lat
 * and lng, and reload must run again whenever the stored user changes, since both paths use what
 * it captured.
 */
package com.solmerio.cabdriver.controllers;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.solmerio.cabdriver.listeners.L;
import com.solmerio.cabdriver.listeners.LBalance;
import com.solmerio.cabdriver.listeners.LBoolean;
import com.solmerio.cabdriver.listeners.LDots;
import com.solmerio.cabdriver.listeners.LDriver;
import com.solmerio.cabdriver.listeners.LDriverFull;
import com.solmerio.cabdriver.listeners.LIModel;
import com.solmerio.cabdriver.listeners.LMessages;
import com.solmerio.cabdriver.listeners.LRace;
import com.solmerio.cabdriver.listeners.LRating;
import com.solmerio.cabdriver.listeners.LRefer;
import com.solmerio.cabdriver.listeners.LReviews;
import com.solmerio.cabdriver.listeners.LWeek;
import com.solmerio.cabdriver.models.Balance;
import com.solmerio.cabdriver.models.DataRegister;
import com.solmerio.cabdriver.models.Dot;
import com.solmerio.cabdriver.models.DriverFull;
import com.solmerio.cabdriver.models.First;
import com.solmerio.cabdriver.models.IModel;
import com.solmerio.cabdriver.models.MapRoute;
import com.solmerio.cabdriver.models.Message;
import com.solmerio.cabdriver.models.Parada;
import com.solmerio.cabdriver.models.Point;
import com.solmerio.cabdriver.models.Race;
import com.solmerio.cabdriver.models.Rating;
import com.solmerio.cabdriver.models.Refer;
import com.solmerio.cabdriver.models.Review;
import com.solmerio.cabdriver.models.User;
import com.solmerio.cabdriver.models.Week;
import com.solmerio.cabdriver.utils.Http;
import com.solmerio.cabdriver.utils.Post;
import com.solmerio.cabdriver.utils.Pref;

import java.util.List;

/**
 * One instance is normally obtained through ins, which keeps it for the life of the process; the
 * public constructor still works but builds its own independent Http and Gson.
 */
public class Api {

    public static final boolean DEBUG = false;

    private static final String TAG = "ACS";

    /**
     * The base address comes from the JVM system property cabservice.url when it is set, else from
     * the built-in default; every other URL is appended to it, so a property value needs a
     * trailing slash, e.g. a base X/ gives X/app/driver/auth.php for URL_AUTH.
     */
    private static final String URL_BASE = System.getProperty("cabservice.url", "https://cabservice.example/");
    private static final String URL_APP = URL_BASE + "app/";
    private static final String URL_DRIVER = URL_APP + "driver/";
    private static final String URL_AUTH = URL_DRIVER + "auth.php";

    /**
     * Public constants used outside this class; the three app-level ones sit under app/ rather
     * than app/driver/, and AUTOCOMPLETE_ADDRESS ends in query= so callers append the search text
     * to it.
     */
    public static final String URL_DRIVER_UPLOAD = URL_DRIVER + "upload.php";
    public static final String URL_TERMS = URL_BASE + "legal.html";

    public static final String AUTOCOMPLETE_ADDRESS = URL_APP + "autocomplete-address.php?query=";
    public static final String ADDRESS_DETAILS = URL_APP + "address-details.php";
    public static final String FARE_ESTIMATE = URL_APP + "fare-estimate.php";

    /**
     * Process-wide cached instance, created lazily by ins.
     */
    private static Api instance = null;

    /**
     * Logged-in driver captured by reload; the Post-based methods pass this object to setUser, so
     * they keep using it until reload runs again.
     */
    private User user;

    /**
     * Shared by the Post-based methods to decode replies and, in setExtras, to encode the request
     * body.
     */
    private Gson gson;
    /**
     * Used for every Pref lookup and to build each Post.
     */
    private Context ctx;
    /**
     * One Http object shared by all Http-based methods; its default URL is URL_DRIVER and its base
     * token parameter comes from reload.
     */
    private Http http;

    /**
     * Only the first call's Context is kept: later calls return the cached object and ignore their
     * argument.
     */
    public static Api ins(Context ctx) {
        if (instance == null) {
            instance = new Api(ctx);
        }
        return instance;
    }

    /**
     * Setup order matters: http must exist and have its URL before reload runs, because reload
     * writes the token into it.
     */
    public Api(Context ctx) {
        this.ctx = ctx;
        gson = new Gson();
        http = new Http();
        http.setUrl(URL_DRIVER);
        reload();
    }

    public void reload() {
        // The token sent with Http requests is taken from this stored user here, not at request
        // time, so a later login is not seen until reload is called again.
        user = Pref.ins(ctx).getUser();
        http.paramBase("token", user.getToken());
    }

    /**
     * Sends the credentials plus the last stored location to URL_AUTH instead of the default
     * driver URL; the User in the reply goes to callback, and nothing here stores it or calls
     * reload.
     */
    public void login(String email, String clave, final L<User> callback) {
        Point point = Pref.ins(ctx).getPoint();
        http.api("login");
        http.param("email", email);
        http.param("clave", clave);
        http.param("lat", point.getLat());
        http.param("lng", point.getLng());
        http.post(URL_AUTH, User.class, callback);
    }

    /**
     * Password-recovery request, a GET to URL_AUTH, with the action set through http.param rather
     * than http.api.
     */
    public void recover(String email, final L<IModel> callback) {
        http.param("api", "recover");
        http.param("email", email);
        http.get(URL_AUTH, IModel.class, callback);
    }

    /**
     * Startup check: sends the fixed v value 66 and the stored location as a GET to the default
     * driver URL, decoding the reply as First.
     */
    public void check(final L<First> callback) {
        Point point = Pref.ins(ctx).getPoint();
        http.api("check");
        http.param("v", 66);
        http.param("lat", point.getLat());
        http.param("lng", point.getLng());
        http.get(First.class, callback);
    }

    /**
     * Reports a live position: direction and speed come from the Point's course and speed, and
     * id_race is sent with the fix.
     */
    public void sendLocation(Point point, int id_race, final L<IModel> callback) {
        http.api("set_location");
        http.param("lat", point.getLat());
        http.param("lng", point.getLng());
        http.param("direction", point.getCourse());
        http.param("speed", point.getSpeed());
        http.param("id_race", id_race);
        http.get(IModel.class, callback);
    }

    /**
     * No listener is given, so the result of this GET is not observed.
     */
    public void sendFirebaseToken(String token) {
        http.api("set_firebase_token");
        http.param("firebase", token);
        http.get();
    }

    /**
     * Maps activo to 1 or 0 and sends the Firebase token stored under frb_token along with the
     * status change and the stored location.
     */
    public void changeAvailability(boolean activo, final L<IModel> callback) {
        Point point = Pref.ins(ctx).getPoint();
        http.api("set_status");
        http.param("activo", activo ? 1 : 0);
        http.param("firebase", Pref.ins(ctx).getString("frb_token"));
        http.param("lat", point.getLat());
        http.param("lng", point.getLng());
        http.post(IModel.class, callback);
    }

    public void getRaces(final L<List<Race>> callback) {
        http.api("get_races");
        // An anonymous TypeToken subclass keeps the List<Race> element type that erasure would
        // drop from a plain Class, so Gson builds Race objects instead of generic maps.
        http.get(new TypeToken<List<Race>>() {}.getType(), callback);
    }

    public void getRace(int id, final L<Race> callback) {
        http.api("get_race");
        http.param("id", id);
        http.get(Race.class, callback);
    }

    /**
     * Post pattern used by most methods below: a new Post targets URL_DRIVER with the cached user
     * and its parameters; on success the raw string is parsed, and on error the listener gets
     * onError.
     */
    public void getRequest(int id, final LRace callback) {
        Post post = new Post(ctx);
        post.setUrl(URL_DRIVER);
        post.setUser(user);
        post.addParam("api", "get_request");
        post.addParam("id", id);
        post.onSuccess(new Post.OnSuccess() {
            @Override
            public void success(String result) {
                // Any exception from Gson, or one thrown inside onSuccess itself, lands in this
                // catch and becomes onError, so a listener can see onSuccess start and then also
                // receive onError.
                try {
                    callback.onSuccess(gson.fromJson(result, Race.class));
                } catch (Exception e) {
                    callback.onError();
                }
            }
        });
        post.onError(new Post.OnError() {
            @Override
            public void error(String message) {
                callback.onError();
            }
        });
        post.send();
    }

    /**
     * Accepts the race by its id; the reply is decoded as IModel and passed on whatever its
     * success flag says.
     */
    public void acceptRace(Race race, final LIModel callback) {
        Post post = new Post(ctx);
        post.setUrl(URL_DRIVER);
        post.setUser(user);
        post.addParam("api", "accept_race");
        post.addParam("id", race.getId());
        post.onSuccess(new Post.OnSuccess() {
            @Override
            public void success(String result) {
                try {
                    callback.onSuccess(gson.fromJson(result, IModel.class));
                } catch (Exception e) {
                    callback.onError();
                }
            }
        });
        post.onError(new Post.OnError() {
            @Override
            public void error(String message) {
                callback.onError();
            }
        });
        post.send();
    }

    /**
     * Fire-and-forget: no success or error handler is attached, so the caller never learns the
     * outcome.
     */
    public void rejectRace(Race race) {
        Post post = new Post(ctx);
        post.setUrl(URL_DRIVER);
        post.setUser(user);
        post.addParam("api", "reject_race");
        post.addParam("id", race.getId());
        post.send();
    }

    /**
     * Sends the three extra charges as floats, e.g. espera 2.5, peaje 0 and estacionamiento 1.0,
     * and the reply is decoded as the updated Race.
     */
    public void setRaceOtherPayments(int id, float espera, float peaje, float estacionamiento, final LRace callback) {
        Post post = new Post(ctx);
        post.setUrl(URL_DRIVER);
        post.setUser(user);
        post.addParam("api", "set_race_other_payments");
        post.addParam("id", id);
        post.addParam("espera", espera);
        post.addParam("peaje", peaje);
        post.addParam("estacionamiento", estacionamiento);
        post.onSuccess(new Post.OnSuccess() {
            @Override
            public void success(String result) {
                try {
                    callback.onSuccess(gson.fromJson(result, Race.class));
                } catch (Exception e) {
                    callback.onError();
                }
            }
        });
        post.onError(new Post.OnError() {
            @Override
            public void error(String message) {
                callback.onError();
            }
        });
        post.send();
    }

    /**
     * Pause, play and complete-stop share one shape on the shared Http: action name, race id and
     * stored location are posted to the default URL, and the Race reply goes to callback.
     */
    public void setRacePause(int id, final L<Race> callback) {
        Point point = Pref.ins(ctx).getPoint();
        http.param("api", "set_race_pause");
        http.param("id", id);
        http.param("lat", point.getLat());
        http.param("lng", point.getLng());
        http.post(Race.class, callback);
    }

    public void setRacePlay(int id, final L<Race> callback) {
        Point point = Pref.ins(ctx).getPoint();
        http.param("api", "set_race_play");
        http.param("id", id);
        http.param("lat", point.getLat());
        http.param("lng", point.getLng());
        http.post(Race.class, callback);
    }

    public void setCompleteStop(int id, final L<Race> callback) {
        Point point = Pref.ins(ctx).getPoint();
        http.param("api", "set_complete_stop");
        http.param("id", id);
        http.param("lat", point.getLat());
        http.param("lng", point.getLng());
        http.post(Race.class, callback);
    }

    /**
     * Generic state change; the state string is sent exactly as given, with no check here.
     */
    public void setRaceState(int id, String state, final L<Race> callback) {
        Point point = Pref.ins(ctx).getPoint();
        http.param("api", "set_state_race");
        http.param("id", id);
        http.param("state", state);
        http.param("lat", point.getLat());
        http.param("lng", point.getLng());
        http.post(Race.class, callback);
    }

    /**
     * Shortcut for setRaceState with the state esperando.
     */
    public void setRaceWaiting(int id, final L<Race> callback) {
        setRaceState(id, "esperando", callback);
    }

    /**
     * stars goes out as the float given; no range is enforced here.
     */
    public void reviewRace(int id, float stars, String opinion, final L<IModel> callback) {
        http.param("api", "review_race");
        http.param("id", id);
        http.param("stars", stars);
        http.param("opinion", opinion);
        http.post(IModel.class, callback);
    }

    /**
     * motivo carries the cancellation reason text.
     */
    public void cancelRace(int id, String motivo, final L<IModel> callback) {
        http.param("api", "cancel_race");
        http.param("id", id);
        http.param("motivo", motivo);
        http.post(IModel.class, callback);
    }

    /**
     * Same Post pattern as getRequest; the reply is decoded as the started Race.
     */
    public void startProgrammedRace(int id, final LRace callback) {
        Post post = new Post(ctx);
        post.setUrl(URL_DRIVER);
        post.setUser(user);
        post.addParam("api", "start_programmed_race");
        post.addParam("id", id);
        post.onSuccess(new Post.OnSuccess() {
            @Override
            public void success(String result) {
                try {
                    callback.onSuccess(gson.fromJson(result, Race.class));
                } catch (Exception e) {
                    callback.onError();
                }
            }
        });
        post.onError(new Post.OnError() {
            @Override
            public void error(String message) {
                callback.onError();
            }
        });
        post.send();
    }

    /**
     * Takes no parameters beyond the action; the reply is decoded as the driver's full profile,
     * DriverFull.
     */
    public void getFullInfo(final LDriverFull callback) {
        Post post = new Post(ctx);
        post.setUrl(URL_DRIVER);
        post.setUser(user);
        post.addParam("api", "get_full_info");
        post.onSuccess(new Post.OnSuccess() {
            @Override
            public void success(String result) {
                try {
                    callback.onSuccess(gson.fromJson(result, DriverFull.class));
                } catch (Exception e) {
                    callback.onError();
                }
            }
        });
        post.onError(new Post.OnError() {
            @Override
            public void error(String message) {
                callback.onError();
            }
        });
        post.send();
    }

    /**
     * Unlike the earlier Post methods, a decoding failure also prints its stack trace before
     * onError; the week number is sent as semana.
     */
    public void getPayments(int semana, final LWeek callback) {
        Post post = new Post(ctx);
        post.setUrl(URL_DRIVER);
        post.setUser(user);
        post.addParam("api", "get_payments");
        post.addParam("semana", semana);
        post.onSuccess(new Post.OnSuccess() {
            @Override
            public void success(String result) {
                try {
                    callback.onSuccess(gson.fromJson(result, Week.class));
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onError();
                }
            }
        });
        post.onError(new Post.OnError() {
            @Override
            public void error(String message) {
                callback.onError();
            }
        });
        post.send();
    }

    /**
     * Error handling matches getPayments, but the reply is decoded as Balance.
     */
    public void getBalance(final LBalance callback) {
        Post post = new Post(ctx);
        post.setUrl(URL_DRIVER);
        post.setUser(user);
        post.addParam("api", "get_balance");
        post.onSuccess(new Post.OnSuccess() {
            @Override
            public void success(String result) {
                try {
                    callback.onSuccess(gson.fromJson(result, Balance.class));
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onError();
                }
            }
        });
        post.onError(new Post.OnError() {
            @Override
            public void error(String message) {
                callback.onError();
            }
        });
        post.send();
    }

    /**
     * Differs from getPayments only in the action name and in sending the number under the key
     * week.
     */
    public void getPaymentsWeekly(int week, final LWeek callback) {
        Post post = new Post(ctx);
        post.setUrl(URL_DRIVER);
        post.setUser(user);
        post.addParam("api", "get_payments_weekly");
        post.addParam("week", week);
        post.onSuccess(new Post.OnSuccess() {
            @Override
            public void success(String result) {
                try {
                    callback.onSuccess(gson.fromJson(result, Week.class));
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onError();
                }
            }
        });
        post.onError(new Post.OnError() {
            @Override
            public void error(String message) {
                callback.onError();
            }
        });
        post.send();
    }

    /**
     * Posts the logout action with the stored location; nothing here clears the cached user or the
     * token held by http.
     */
    public void logout() {
        Point point = Pref.ins(ctx).getPoint();
        http.param("api", "logout");
        http.param("lat", point.getLat());
        http.param("lng", point.getLng());
        http.post();
    }

    /**
     * Posts to register.php with the driver model under data via paramModel; the reply is decoded
     * as User.
     */
    public void register(User driver, final L<User> callback) {
        http.param("api", "register");
        http.paramModel("data", driver);
        http.post(URL_DRIVER + "register.php", User.class, callback);
    }

    /**
     * Fetches the registration form data from URL_AUTH.
     */
    public void getDataRegister(final L<DataRegister> callback) {
        http.param("api", "get_data_register");
        http.post(URL_AUTH, DataRegister.class, callback);
    }

    /**
     * The DriverFull is serialised to JSON here with gson and sent as a single data field. Any
     * success callback counts as true without reading the reply body; only the error callback
     * gives false.
     */
    public void setExtras(DriverFull driver, final LBoolean callback) {
        Post post = new Post(ctx);
        post.setUrl(URL_DRIVER);
        post.setUser(user);
        post.addParam("api", "set_extras");
        post.addParam("data", gson.toJson(driver));
        post.onSuccess(new Post.OnSuccess() {
            @Override
            public void success(String result) {
                callback.onBoolean(true);
            }
        });
        post.onError(new Post.OnError() {
            @Override
            public void error(String message) {
                callback.onBoolean(false);
            }
        });
        post.send();
    }

    /**
     * The action parameter is added before setUser here, while the other Post methods call setUser
     * first.
     */
    public void getRating(final LRating callback) {
        Post post = new Post(ctx);
        post.setUrl(URL_DRIVER);
        post.addParam("api", "get_rating");
        post.setUser(user);
        post.onSuccess(new Post.OnSuccess() {
            @Override
            public void success(String result) {
                try {
                    callback.onSuccess(gson.fromJson(result, Rating.class));
                } catch (Exception e) {
                    callback.onError();
                }
            }
        });
        post.onError(new Post.OnError() {
            @Override
            public void error(String message) {
                callback.onError();
            }
        });
        post.send();
    }

    /**
     * Reviews come back as a JSON array, so a TypeToken for List<Review> is passed, and the result
     * type of fromJson is inferred from the listener's parameter.
     */
    public void getReviews(final LReviews callback) {
        Post post = new Post(ctx);
        post.setUrl(URL_DRIVER);
        post.addParam("api", "get_reviews");
        post.setUser(user);
        post.onSuccess(new Post.OnSuccess() {
            @Override
            public void success(String result) {
                try {
                    callback.onSuccess(gson.fromJson(result, new TypeToken<List<Review>>() {}.getType()));
                } catch (Exception e) {
                    callback.onError();
                }
            }
        });
        post.onError(new Post.OnError() {
            @Override
            public void error(String message) {
                callback.onError();
            }
        });
        post.send();
    }

    /**
     * Same as getReviews, but the list is decoded as Message items.
     */
    public void getNotifications(final LMessages callback) {
        Post post = new Post(ctx);
        post.setUrl(URL_DRIVER);
        post.setUser(user);
        post.addParam("api", "get_notifications");
        post.onSuccess(new Post.OnSuccess() {
            @Override
            public void success(String result) {
                try {
                    callback.onSuccess(gson.fromJson(result, new TypeToken<List<Message>>() {}.getType()));
                } catch (Exception e) {
                    callback.onError();
                }
            }
        });
        post.onError(new Post.OnError() {
            @Override
            public void error(String message) {
                callback.onError();
            }
        });
        post.send();
    }

    /**
     * Emergency message with the stored location; no listener is given, so delivery is not
     * reported.
     */
    public void addEmergencyMessage(String message) {
        Point point = Pref.ins(ctx).getPoint();
        http.api("add_emergency_message");
        http.param("message", message);
        http.param("lat", point.getLat());
        http.param("lng", point.getLng());
        http.post();
    }

    /**
     * toDrivers picks the to value: true sends driver, false sends client.
     */
    public void getRefer(boolean toDrivers, final LRefer callback) {
        Post post = new Post(ctx);
        post.setUrl(URL_DRIVER);
        post.setUser(user);
        post.addParam("api", "get_refer");
        post.addParam("to", toDrivers ? "driver" : "client");
        post.onSuccess(new Post.OnSuccess() {
            @Override
            public void success(String result) {
                try {
                    callback.onSuccess(gson.fromJson(result, Refer.class));
                } catch (Exception e) {
                    callback.onError();
                }
            }
        });
        post.onError(new Post.OnError() {
            @Override
            public void error(String message) {
                callback.onError();
            }
        });
        post.send();
    }

    /**
     * Decodes a List<Dot> through a TypeToken, like getReviews.
     */
    public void getDots(final LDots callback) {
        Post post = new Post(ctx);
        post.setUrl(URL_DRIVER);
        post.addParam("api", "get_dots");
        post.setUser(user);
        post.onSuccess(new Post.OnSuccess() {
            @Override
            public void success(String result) {
                try {
                    callback.onSuccess(gson.fromJson(result, new TypeToken<List<Dot>>() {}.getType()));
                } catch (Exception e) {
                    callback.onError();
                }
            }
        });
        post.onError(new Post.OnError() {
            @Override
            public void error(String message) {
                callback.onError();
            }
        });
        post.send();
    }

    /**
     * The listener gets the server's isSuccess flag, while a failed request and an unparsable
     * reply both become false, so false alone cannot tell these cases apart.
     */
    public void sendMessageClient(int id_race, String message, final LBoolean callback) {
        Post post = new Post(ctx);
        post.setUrl(URL_DRIVER);
        post.setUser(user);
        post.addParam("api", "send_message_client");
        post.addParam("id_race", id_race);
        post.addParam("message", message);
        post.onSuccess(new Post.OnSuccess() {
            @Override
            public void success(String result) {
                try {
                    callback.onBoolean(gson.fromJson(result, IModel.class).isSuccess());
                } catch (Exception e) {
                    callback.onBoolean(false);
                }
            }
        });
        post.onError(new Post.OnError() {
            @Override
            public void error(String message) {
                callback.onBoolean(false);
            }
        });
        post.send();
    }

    /**
     * Same boolean pattern as sendMessageClient, for the rate_review action.
     */
    public void rateReview(int id_race, final LBoolean callback) {
        Post post = new Post(ctx);
        post.setUrl(URL_DRIVER);
        post.setUser(user);
        post.addParam("api", "rate_review");
        post.addParam("id_race", id_race);
        post.onSuccess(new Post.OnSuccess() {
            @Override
            public void success(String result) {
                try {
                    callback.onBoolean(gson.fromJson(result, IModel.class).isSuccess());
                } catch (Exception e) {
                    callback.onBoolean(false);
                }
            }
        });
        post.onError(new Post.OnError() {
            @Override
            public void error(String message) {
                callback.onBoolean(false);
            }
        });
        post.send();
    }

    /**
     * Same boolean pattern as sendMessageClient, for the report_client action.
     */
    public void reportClient(int id_race, final LBoolean callback) {
        Post post = new Post(ctx);
        post.setUrl(URL_DRIVER);
        post.setUser(user);
        post.addParam("api", "report_client");
        post.addParam("id_race", id_race);
        post.onSuccess(new Post.OnSuccess() {
            @Override
            public void success(String result) {
                try {
                    callback.onBoolean(gson.fromJson(result, IModel.class).isSuccess());
                } catch (Exception e) {
                    callback.onBoolean(false);
                }
            }
        });
        post.onError(new Post.OnError() {
            @Override
            public void error(String message) {
                callback.onBoolean(false);
            }
        });
        post.send();
    }

    /**
     * Only nombre, apellido, email and celular are sent, not the whole User; the reply is decoded
     * as User and is not written back to the cached user field.
     */
    public void editProfile(User driver, final LDriver callback) {
        Post post = new Post(ctx);
        post.setUrl(URL_DRIVER);
        post.setUser(user);
        post.addParam("api", "edit_profile");
        post.addParam("nombre", driver.getNombre());
        post.addParam("apellido", driver.getApellido());
        post.addParam("email", driver.getEmail());
        post.addParam("celular", driver.getCelular());
        post.onSuccess(new Post.OnSuccess() {
            @Override
            public void success(String result) {
                try {
                    callback.onSuccess(gson.fromJson(result, User.class));
                } catch (Exception e) {
                    callback.onError();
                }
            }
        });
        post.onError(new Post.OnError() {
            @Override
            public void error(String message) {
                callback.onError();
            }
        });
        post.send();
    }

    /**
     * The lat and lng sent are the driver's last stored location; the new stop itself is given
     * only by the address text.
     */
    public void addDestination(final int id_race, String address, final LBoolean callback) {
        Point point = Pref.ins(ctx).getPoint();

        Post post = new Post(ctx);
        post.setUrl(URL_DRIVER);
        post.setUser(user);
        post.addParam("api", "add_destination");
        post.addParam("id_race", id_race);
        post.addParam("lat", point.getLat());
        post.addParam("lng", point.getLng());
        post.addParam("address", address);
        post.onSuccess(new Post.OnSuccess() {
            @Override
            public void success(String result) {
                try {
                    callback.onBoolean(gson.fromJson(result, IModel.class).isSuccess());
                } catch (Exception e) {
                    callback.onBoolean(false);
                }
            }
        });
        post.onError(new Post.OnError() {
            @Override
            public void error(String message) {
                callback.onBoolean(false);
            }
        });
        post.send();
    }

    /**
     * Sends the same data as addDestination, but on the shared Http, and the reply is decoded as
     * the updated Race.
     */
    public void nextWait(int id_race, String address, final L<Race> callback) {
        Point point = Pref.ins(ctx).getPoint();
        http.param("api", "next_wait");
        http.param("id_race", id_race);
        http.param("lat", point.getLat());
        http.param("lng", point.getLng());
        http.param("address", address);
        http.post(Race.class, callback);
    }

    /**
     * Uses an absolute URL under the base, outside app/driver/, with origin and destination sent
     * as four separate coordinates.
     */
    public void getMapRoute(Point org, Point dst, final L<MapRoute> callback) {
        http.param("org_lat", org.getLat());
        http.param("org_lng", org.getLng());
        http.param("dst_lat", dst.getLat());
        http.param("dst_lng", dst.getLng());
        http.get(URL_BASE + "ext/map_route.php", MapRoute.class, callback);
    }

    /**
     * Each stop is encoded with bracketed indices, e.g. two stops give points[0][lat],
     * points[0][lng], points[1][lat] and points[1][lng]; an empty list adds no point parameters at
     * all.
     */
    public void getMapRouteMulti(List<Parada> points, final L<MapRoute> callback) {
        for (int i = 0; i < points.size(); i++) {
            Parada point = points.get(i);
            http.param("points[" + i + "][lat]", point.getLat());
            http.param("points[" + i + "][lng]", point.getLng());
        }
        // This is a different path under the base from the one getMapRoute uses.
        http.get(URL_BASE + "api/map/route", MapRoute.class, callback);
    }

    /**
     * GET on the default driver URL; the earnings arrive as a generic IModel.
     */
    public void getTodayEarnings(final L<IModel> callback) {
        http.param("api", "get_today_earnings");
        http.get(IModel.class, callback);
    }

}
