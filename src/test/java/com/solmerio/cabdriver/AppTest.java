/*
 * Drives Api and MainActivity end to end against a local CabService HTTP server. Each test checks
 * both what its listeners received and the exact requests that reached the server. Before every
 * test a new driver is registered and made current, and a fixed stored point supplies the lat,
 * lng, course and speed that requests are expected to carry. Each step follows one pattern: cb
 * makes a recording listener, the Api call is made, await idles the main looper until a value
 * arrives, and sent takes the next recorded request in order and compares its path, listed
 * parameters and token. Steps that cause extra requests reset seen so that sent starts after them.
 */
package com.solmerio.cabdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.AutoCompleteTextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.solmerio.cabdriver.activities.MainActivity;
import com.solmerio.cabdriver.adapters.AdapterAutocomplete;
import com.solmerio.cabdriver.controllers.Api;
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
import com.solmerio.cabdriver.models.DriverFull;
import com.solmerio.cabdriver.models.First;
import com.solmerio.cabdriver.models.IModel;
import com.solmerio.cabdriver.models.MapRoute;
import com.solmerio.cabdriver.models.Parada;
import com.solmerio.cabdriver.models.Point;
import com.solmerio.cabdriver.models.Race;
import com.solmerio.cabdriver.models.Rating;
import com.solmerio.cabdriver.models.Refer;
import com.solmerio.cabdriver.models.User;
import com.solmerio.cabdriver.models.Week;
import com.solmerio.cabdriver.utils.Pref;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import cabservice.CabService;

/**
 * Each job against the backend stand-in, which the first test starts for the run (Robolectric
 * keeps Api's statics between tests). Callbacks record what they were given; "error" for onError.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * Gson's fromJson is lenient, so the short literals below may use unquoted names and single
     * quotes.
     */
    private static final Gson GSON = new Gson();
    /**
     * Created once and kept for the whole run, so its accounts, races, reviews and messages build
     * up across tests; list results here are checked only for being non-empty.
     */
    private static CabService backend;
    /**
     * One shared slot: cb clears it and await polls it, so a second cb made before await would
     * wipe the first listener's value.
     */
    private static Object result;

    private Context app = RuntimeEnvironment.getApplication();
    private Api api;
    /**
     * Unique per test, so registration never collides with an earlier account.
     */
    private String email;
    /**
     * The token sent expects on every app/driver/ request.
     */
    private String token;
    /**
     * Index into backend.requests of the next request sent will read.
     */
    private int seen;

    @Before
    public void setUp() throws IOException {
        if (backend == null) {
            // Port 0 lets the system pick a free loopback port; the resulting URL is published in
            // the cabservice.url system property.
            backend = new CabService(0);
            System.setProperty("cabservice.url", backend.url());
        }
        // Course 90 and speed 12 are expected back as direction=90.0 and speed=12.0, and lat 1.5
        // and lng 2.5 in the requests that carry a location.
        Pref.ins(app).setPoint(GSON.fromJson("{lat: 1.5, lng: 2.5, course: 90, speed: 12}", Point.class));
        api = Api.ins(app);
        email = "driver" + backend.requests.size() + "@example.com";
        User driver = register(email);
        // The stored driver is reloaded into Api so its token, kept just below, is the one sent
        // checks for.
        Pref.ins(app).setUser(driver);
        api.reload();
        token = driver.getToken();
        // Skips the registration request, so the first sent call reads the first request the test
        // itself causes.
        seen = backend.requests.size();
    }

    @Test
    public void startShowsTheAddressFieldWithItsAutocomplete() {
        // setup() takes the activity through create, start and resume, so the field is attached
        // and can be shown.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AutoCompleteTextView address = activity.findViewById(R.id.address);
        assertTrue(address.isShown());
        assertTrue(address.getAdapter() instanceof AdapterAutocomplete);
    }

    @Test
    public void typingListsAddressesAndChoosingOneFillsTheField() {
        AutoCompleteTextView address = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.address);
        address.setText("santa");
        // Of the three addresses the backend knows, only Av. Santa Fe 800 contains santa when case
        // is ignored, so the list settles at one row.
        waitFor(() -> address.getAdapter().getCount() == 1);
        sent("app/autocomplete-address.php", "query=santa");
        address.getAdapter().getView(0, null, null).performClick();
        waitFor(() -> !address.getText().toString().equals("santa"));
        // Choosing the row also requests the details of its reference, santafe.
        sent("app/address-details.php", "ref=santafe");
        assertEquals("Av. Santa Fe 800, Buenos Aires", address.getText().toString());
        // The empty body answers only the next lookup; the list is expected to keep its one row
        // rather than clear.
        backend.nextBody = "";
        address.setText("aires");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("a lookup that gives nothing keeps the rows shown", 1, address.getAdapter().getCount());
    }

    @Test
    public void sessionRegistersLogsInRecoversAndLogsOut() {
        assertTrue(register("new" + email).getToken() != null);
        // sent returns the request, so the data parameter, which the backend parses as the
        // driver's JSON, can be checked for the email.
        assertTrue(sent("app/driver/register.php", "api=register").get("data").contains("new" + email));
        api.login(email, "secret", cb(L.class));
        assertEquals(email, ((User) await()).getEmail());
        // method is the HTTP method the backend records; lat and lng come from the point stored in
        // setUp.
        sent("app/driver/auth.php", "method=POST", "api=login", "email=" + email, "clave=secret", "lat=1.5", "lng=2.5");
        api.recover(email, cb(L.class));
        // The backend reports success for recover because an account with this email exists.
        assertTrue(((IModel) await()).isSuccess());
        sent("app/driver/auth.php", "api=recover", "email=" + email);
        api.getDataRegister(cb(L.class));
        assertTrue(await() instanceof DataRegister);
        sent("app/driver/auth.php", "api=get_data_register");
        // Logout removes the token's session on the backend, so the later check gets status 401
        // and the listener records error.
        api.logout();
        sent("app/driver/", "api=logout", "lat=1.5", "lng=2.5");
        api.check(cb(L.class));
        assertEquals("error", await());
    }

    @Test
    public void driverStatusReachesTheBackend() {
        api.check(cb(L.class));
        assertTrue(await() instanceof First);
        sent("app/driver/", "api=check", "v=66", "lat=1.5", "lng=2.5");
        api.sendLocation(Pref.ins(app).getPoint(), 2, cb(L.class));
        assertTrue(((IModel) await()).isSuccess());
        // The stored point's course and speed go as direction and speed, and the race id 2 goes as
        // id_race.
        sent("app/driver/", "api=set_location", "lat=1.5", "direction=90.0", "speed=12.0", "id_race=2");
        api.sendFirebaseToken("push-1");
        sent("app/driver/", "api=set_firebase_token", "firebase=push-1");
        // set_status is expected to carry push-2, the value stored under frb_token, not push-1
        // sent just before; true goes as activo=1.
        Pref.ins(app).setString("frb_token", "push-2");
        api.changeAvailability(true, cb(L.class));
        assertTrue(((IModel) await()).isSuccess());
        sent("app/driver/", "api=set_status", "activo=1", "firebase=push-2", "lng=2.5");
    }

    @Test
    @SuppressWarnings("unchecked")
    public void raceOffersAreReadAcceptedAndRejected() {
        api.getRaces(cb(L.class));
        // The backend seeds races 1 to 3 and lists them in key order, so index 0 is race 1 and
        // index 1 is race 2.
        List<Race> races = (List<Race>) await();
        sent("app/driver/", "api=get_races");
        api.getRace(races.get(0).getId(), cb(L.class));
        assertEquals(1, ((Race) await()).getId());
        sent("app/driver/", "api=get_race", "id=1");
        api.getRequest(2, cb(LRace.class));
        assertEquals(2, ((Race) await()).getId());
        sent("app/driver/", "api=get_request", "id=2");
        api.acceptRace(races.get(0), cb(LIModel.class));
        assertTrue(((IModel) await()).isSuccess());
        sent("app/driver/", "api=accept_race", "id=1");
        // rejectRace takes no callback, so only sent's wait holds the test until this request
        // arrives.
        api.rejectRace(races.get(1));
        sent("app/driver/", "api=reject_race", "id=2");
        api.startProgrammedRace(3, cb(LRace.class));
        assertEquals(3, ((Race) await()).getId());
        sent("app/driver/", "api=start_programmed_race", "id=3");
    }

    @Test
    public void raceInProgressChangesAreSent() {
        // Races are shared with other tests, so these checks read only the ids and the parameters
        // sent, never the states.
        api.setRacePause(1, cb(L.class));
        assertEquals(1, ((Race) await()).getId());
        sent("app/driver/", "api=set_race_pause", "id=1", "lat=1.5");
        api.setRacePlay(1, cb(L.class));
        assertEquals(1, ((Race) await()).getId());
        sent("app/driver/", "api=set_race_play", "id=1", "lng=2.5");
        api.setCompleteStop(1, cb(L.class));
        assertEquals(1, ((Race) await()).getId());
        sent("app/driver/", "api=set_complete_stop", "id=1");
        api.setRaceWaiting(1, cb(L.class));
        assertEquals(1, ((Race) await()).getId());
        // setRaceWaiting goes out as set_state_race with state=esperando.
        sent("app/driver/", "api=set_state_race", "id=1", "state=esperando", "lat=1.5");
        api.nextWait(1, "Florida 100", cb(L.class));
        assertEquals(1, ((Race) await()).getId());
        sent("app/driver/", "api=next_wait", "id_race=1", "address=Florida 100");
        api.addDestination(1, "Florida 100", cb(LBoolean.class));
        assertEquals(true, await());
        sent("app/driver/", "api=add_destination", "id_race=1", "address=Florida 100", "lat=1.5");
        // The three amounts go as espera, peaje and estacionamiento in decimal form; for example,
        // 10 arrives as 10.0.
        api.setRaceOtherPayments(1, 10, 5, 2.5f, cb(LRace.class));
        assertEquals(1, ((Race) await()).getId());
        sent("app/driver/", "api=set_race_other_payments", "espera=10.0", "peaje=5.0", "estacionamiento=2.5");
        api.reviewRace(1, 4, "ok", cb(L.class));
        assertTrue(((IModel) await()).isSuccess());
        // The rating 4 arrives as 4.0.
        sent("app/driver/", "api=review_race", "id=1", "stars=4.0", "opinion=ok");
        api.cancelRace(1, "no show", cb(L.class));
        assertTrue(((IModel) await()).isSuccess());
        sent("app/driver/", "api=cancel_race", "id=1", "motivo=no show");
    }

    @Test
    public void earningsAreRead() {
        api.getPayments(3, cb(LWeek.class));
        assertTrue(await() instanceof Week);
        // getPayments sends its week number as semana, and getPaymentsWeekly sends it as week.
        sent("app/driver/", "api=get_payments", "semana=3");
        api.getPaymentsWeekly(4, cb(LWeek.class));
        assertTrue(await() instanceof Week);
        sent("app/driver/", "api=get_payments_weekly", "week=4");
        api.getBalance(cb(LBalance.class));
        assertTrue(await() instanceof Balance);
        sent("app/driver/", "api=get_balance");
        api.getTodayEarnings(cb(L.class));
        assertTrue(((IModel) await()).isSuccess());
        sent("app/driver/", "api=get_today_earnings");
    }

    @Test
    public void profileIsReadAndEdited() {
        api.getFullInfo(cb(LDriverFull.class));
        assertTrue(await() instanceof DriverFull);
        sent("app/driver/", "api=get_full_info");
        api.editProfile(GSON.fromJson("{nombre: Ana, apellido: Paz, email: ana@example.com, celular: 555}", User.class), cb(LDriver.class));
        assertEquals("Ana", ((User) await()).getNombre());
        // Each edited field is expected as its own form parameter; the backend stores them and
        // echoes the driver back.
        sent("app/driver/", "api=edit_profile", "nombre=Ana", "apellido=Paz", "email=ana@example.com", "celular=555");
        api.setExtras(new DriverFull(), cb(LBoolean.class));
        assertEquals(true, await());
        // An empty DriverFull goes as its JSON, {}, in a single data parameter.
        sent("app/driver/", "api=set_extras", "data={}");
    }

    @Test
    @SuppressWarnings("unchecked")
    public void ratingsAndReviewsAreRead() {
        // Reviewing race 2 first stores stars on it, which makes rate_review report success and
        // get_reviews non-empty; seen is then moved past this request.
        api.reviewRace(2, 5, "bien", cb(L.class));
        await();
        seen = backend.requests.size();
        api.getRating(cb(LRating.class));
        assertTrue(await() instanceof Rating);
        sent("app/driver/", "api=get_rating");
        api.getReviews(cb(LReviews.class));
        assertFalse(((List<Object>) await()).isEmpty());
        sent("app/driver/", "api=get_reviews");
        api.rateReview(2, cb(LBoolean.class));
        assertEquals(true, await());
        sent("app/driver/", "api=rate_review", "id_race=2");
    }

    @Test
    @SuppressWarnings("unchecked")
    public void messagesAreSentAndRead() {
        api.sendMessageClient(1, "llego", cb(LBoolean.class));
        assertEquals(true, await());
        sent("app/driver/", "api=send_message_client", "id_race=1", "message=llego");
        api.reportClient(1, cb(LBoolean.class));
        assertEquals(true, await());
        sent("app/driver/", "api=report_client", "id_race=1");
        // Takes no callback, so sent is what waits for this request.
        api.addEmergencyMessage("help");
        sent("app/driver/", "api=add_emergency_message", "message=help", "lat=1.5", "lng=2.5");
        api.getNotifications(cb(LMessages.class));
        // Non-empty at least because of the client message and the emergency message sent just
        // above.
        assertFalse(((List<Object>) await()).isEmpty());
        sent("app/driver/", "api=get_notifications");
    }

    @Test
    public void referralGoesToDriversOrClients() {
        api.getRefer(true, cb(LRefer.class));
        assertTrue(await() instanceof Refer);
        // true asks for to=driver, and false, below, asks for to=client.
        sent("app/driver/", "api=get_refer", "to=driver");
        api.getRefer(false, cb(LRefer.class));
        assertTrue(await() instanceof Refer);
        sent("app/driver/", "api=get_refer", "to=client");
    }

    @Test
    @SuppressWarnings("unchecked")
    public void mapDotsAndRoutesAreRead() {
        // Setting availability stores lat and lng on this driver's account; the backend lists a
        // dot only for accounts with lat, so getDots cannot be empty regardless of test order.
        api.changeAvailability(true, cb(L.class));
        await();
        seen = backend.requests.size();
        api.getDots(cb(LDots.class));
        assertFalse(((List<Object>) await()).isEmpty());
        sent("app/driver/", "api=get_dots");
        // Integer coordinates here are sent as 3.0 and 4.0.
        Point dst = GSON.fromJson("{lat: 3, lng: 4}", Point.class);
        api.getMapRoute(Pref.ins(app).getPoint(), dst, cb(L.class));
        assertTrue(await() instanceof MapRoute);
        // This path is outside app/driver/, so sent skips the token check.
        sent("ext/map_route.php", "org_lat=1.5", "org_lng=2.5", "dst_lat=3.0", "dst_lng=4.0");
        // Stops are sent by index as points[i][lat] and points[i][lng], in list order.
        api.getMapRouteMulti(GSON.fromJson("[{lat: 1, lng: 2}, {lat: 3, lng: 4}]", new TypeToken<List<Parada>>() {}.getType()), cb(L.class));
        assertTrue(await() instanceof MapRoute);
        sent("api/map/route", "points[0][lat]=1.0", "points[0][lng]=2.0", "points[1][lat]=3.0", "points[1][lng]=4.0");
    }

    @Test
    public void anErrorStatusGivesOnErrorOrFalse() {
        // Race 99 does not exist, so the backend answers 404; L listeners are expected to get
        // onError, recorded as error, and LBoolean listeners to get false.
        api.getRace(99, cb(L.class));
        assertEquals("error", await());
        api.getRequest(99, cb(LRace.class));
        assertEquals("error", await());
        api.sendMessageClient(99, "x", cb(LBoolean.class));
        assertEquals(false, await());
        api.addDestination(99, "x", cb(LBoolean.class));
        assertEquals(false, await());
    }

    @Test
    public void aBodyGsonCannotParseGivesOnErrorOrFalse() {
        // The backend clears nextBody after each answer, so it is set before every call; <html> is
        // not a JSON object, so parsing fails.
        backend.nextBody = "<html>";
        api.getRace(1, cb(L.class));
        assertEquals("error", await());
        backend.nextBody = "<html>";
        api.getRequest(1, cb(LRace.class));
        assertEquals("error", await());
        backend.nextBody = "<html>";
        api.rateReview(1, cb(LBoolean.class));
        assertEquals(false, await());
        backend.nextBody = "<html>";
        api.addDestination(1, "x", cb(LBoolean.class));
        assertEquals(false, await());
    }

    @Test
    public void reloadMakesLaterCallsCarryTheNewToken() {
        // Registering and reloading another driver; token and seen are updated so the next two
        // sent calls check the new token.
        User other = register("other" + email);
        Pref.ins(app).setUser(other);
        api.reload();
        token = other.getToken();
        seen = backend.requests.size();
        api.check(cb(L.class));
        await();
        sent("app/driver/", "api=check");
        api.getBalance(cb(LBalance.class));
        await();
        sent("app/driver/", "api=get_balance");
    }

    private User register(String email) {
        // Builds a User holding only this email from a single-quoted literal, which lenient
        // parsing accepts.
        api.register(GSON.fromJson("{email: '" + email + "'}", User.class), cb(L.class));
        return (User) await();
    }

    /** A callback of the given listener type that records what it is given. */
    @SuppressWarnings("unchecked")
    private static <T> T cb(Class<T> type) {
        // Clearing before the Api call is made keeps an earlier value from satisfying await.
        result = null;
        // Every interface method goes to one handler: onSuccess(x) and onBoolean(b) record their
        // argument, while onError() has no arguments, so args is null and error is recorded. A
        // success with a null result leaves the slot null, so await waits out its full 10 seconds.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> result = args == null ? "error" : args[0]);
    }

    private static Object await() {
        // Returns null when nothing arrived within waitFor's limit.
        waitFor(() -> result != null);
        return result;
    }

    private static void waitFor(BooleanSupplier done) {
        // Polls for up to 10000 ms, idling the main looper on each pass, which runs callbacks
        // posted there such as the ones Post.request posts. On timeout it returns quietly, and the
        // caller's assertion reports the failure.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The next request the backend received: its path and these parameters, and the driver's token. */
    private Map<String, String> sent(String path, String... params) {
        // Requests are read strictly in arrival order, one per call, so sent calls must follow the
        // order in which requests were made.
        waitFor(() -> backend.requests.size() > seen);
        Map<String, String> request = backend.requests.get(seen++);
        assertEquals("/" + path, request.get("path"));
        for (String param : params) {
            // Each expected parameter is split at its first =. For example, address=Florida 100
            // gives key address and value Florida 100, and data={} gives key data and value {}.
            // Parameters not listed are not checked.
            assertEquals(param, param.substring(param.indexOf('=') + 1), request.get(param.substring(0, param.indexOf('='))));
        }
        // Only app/driver/ requests are checked for the current token.
        if (path.equals("app/driver/")) {
            assertEquals(token, request.get("token"));
        }
        return request;
    }
}
