/*
 * Stand-in for the cab service backend (https://cabservice.example/), which can't be had here. Not
 * the real backend: a small HTTP server on a loopback port with in-memory state. It serves the
 * scripts that Api and AdapterAutocomplete call, answers each request from its parameters and from
 * what earlier requests stored, and keeps every request it received so that tests can read what
 * arrived. Run alone as the README says (exec-maven-plugin 3.5.0, mainClass cabservice.CabService,
 * classpathScope test, the port as its argument).
 */
package cabservice;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class CabService {

    /** The state each race action leaves its race in; set_state_race takes its "state" parameter. */
    private static final Map<String, String> STATES = Map.of("accept_race", "aceptada", "reject_race", "rechazada",
            "set_race_pause", "pausada", "set_race_play", "en_curso", "set_complete_stop", "en_curso",
            "start_programmed_race", "en_curso", "cancel_race", "cancelada", "next_wait", "esperando");
    /** Race actions that Api parses as IModel. */
    private static final Set<String> SUCCESS = Set.of("accept_race", "reject_race", "review_race", "cancel_race",
            "add_destination", "send_message_client", "rate_review", "report_client");
    /** Parameters that name the request rather than what it stores. */
    private static final Set<String> KEYS = Set.of("path", "method", "api", "token", "id", "id_race");

    /** Every request received, oldest first: its parameters, and its path and method under "path" and "method". */
    public final List<Map<String, String>> requests = new CopyOnWriteArrayList<>();
    /** When a test sets it, the next answer is this body, as from a broken backend. */
    public volatile String nextBody;

    private final Gson gson = new Gson();
    private final HttpServer server;
    private final List<JsonObject> accounts = new ArrayList<>();
    private final Map<String, JsonObject> sessions = new HashMap<>();
    private final Map<String, JsonObject> races = new TreeMap<>();
    private final JsonArray reviews = new JsonArray();
    private final JsonArray messages = new JsonArray();
    private final List<JsonObject> addresses = List.of(
            obj("content", "Av. Corrientes 1234, Buenos Aires", "reference", "corrientes", "lat", -34.6037, "lng", -58.3816),
            obj("content", "Av. Santa Fe 800, Buenos Aires", "reference", "santafe", "lat", -34.5955, "lng", -58.3776),
            obj("content", "Calle Florida 100, Buenos Aires", "reference", "florida", "lat", -34.6071, "lng", -58.3741));

    public CabService(int port) throws IOException {
        for (int id = 1; id <= 3; id++) {
            races.put(String.valueOf(id), obj("id", id, "state", "pendiente"));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/";
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> p = new LinkedHashMap<>();
        p.put("path", exchange.getRequestURI().getPath());
        p.put("method", exchange.getRequestMethod());
        parse(exchange.getRequestURI().getRawQuery(), p);
        parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
        requests.add(p);
        int status;
        String body;
        try {
            JsonElement answer = answer(p);
            status = answer == null ? 404 : 200;
            body = nextBody != null ? nextBody : String.valueOf(answer);
        } catch (SecurityException e) {
            status = 401;
            body = "unknown token";
        }
        nextBody = null;
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonElement answer(Map<String, String> p) {
        switch (p.get("path")) {
            case "/app/driver/auth.php":
                return auth(p);
            case "/app/driver/register.php":
                JsonObject driver = gson.fromJson(p.get("data"), JsonObject.class);
                accounts.add(driver);
                return login(driver);
            case "/app/driver/":
                return driver(p, sessions.get(p.get("token")));
            case "/app/autocomplete-address.php":
                JsonArray predictions = new JsonArray();
                for (JsonObject address : addresses) {
                    String content = address.get("content").getAsString();
                    if (content.toLowerCase().contains(p.get("query").toLowerCase())) {
                        predictions.add(obj("content", content, "reference", address.get("reference")));
                    }
                }
                return predictions;
            case "/app/address-details.php":
                for (JsonObject address : addresses) {
                    if (address.get("reference").getAsString().equals(p.get("ref"))) {
                        return obj("lat", address.get("lat"), "lng", address.get("lng"));
                    }
                }
                return null;
            case "/ext/map_route.php":
                return route(p, "org_lat", "org_lng", "dst_lat", "dst_lng");
            case "/api/map/route":
                List<String> keys = new ArrayList<>();
                for (int i = 0; p.containsKey("points[" + i + "][lat]"); i++) {
                    keys.add("points[" + i + "][lat]");
                    keys.add("points[" + i + "][lng]");
                }
                return route(p, keys.toArray(new String[0]));
            default:
                return null;
        }
    }

    private JsonElement auth(Map<String, String> p) {
        JsonObject driver = null;
        for (JsonObject account : accounts) {
            if (account.get("email").getAsString().equals(p.get("email"))) {
                driver = account;
            }
        }
        switch (p.get("api")) {
            case "login":
                return driver == null ? null : login(driver);
            case "recover":
                return obj("success", driver != null);
            case "get_data_register":
                return obj("drivers", accounts.size());
            default:
                return null;
        }
    }

    /** A new session: the driver with a new token. */
    private JsonObject login(JsonObject driver) {
        String token = UUID.randomUUID().toString();
        driver.addProperty("token", token);
        sessions.put(token, driver);
        return driver;
    }

    private JsonElement driver(Map<String, String> p, JsonObject driver) {
        if (driver == null) {
            throw new SecurityException();
        }
        String action = p.get("api");
        switch (action) {
            case "check":
            case "get_full_info":
                return driver;
            case "edit_profile":
                store(p, driver);
                return driver;
            case "set_location":
            case "set_firebase_token":
            case "set_status":
            case "set_extras":
                store(p, driver);
                return obj("success", true);
            case "logout":
                sessions.remove(p.get("token"));
                return obj("success", true);
            case "add_emergency_message":
                messages.add(stored(p));
                return obj("success", true);
            case "get_races":
                return gson.toJsonTree(races.values());
            case "get_reviews":
                return reviews;
            case "get_notifications":
                return messages;
            case "get_dots":
                JsonArray dots = new JsonArray();
                for (JsonObject d : accounts) {
                    if (d.has("lat")) {
                        dots.add(obj("lat", d.get("lat"), "lng", d.get("lng")));
                    }
                }
                return dots;
            case "get_rating":
                double stars = 0;
                for (JsonElement review : reviews) {
                    stars += review.getAsJsonObject().get("stars").getAsDouble();
                }
                return obj("stars", reviews.size() == 0 ? 0 : stars / reviews.size(), "reviews", reviews.size());
            case "get_refer":
                return obj("to", p.get("to"), "code", driver.get("email").getAsString() + "-" + p.get("to"));
            case "get_balance":
                return obj("balance", earnings());
            case "get_payments":
            case "get_payments_weekly":
                return obj("week", p.containsKey("week") ? p.get("week") : p.get("semana"), "total", earnings());
            case "get_today_earnings":
                return obj("success", true, "total", earnings());
            default:
                return race(p, action);
        }
    }

    /** An action on a race (id or id_race): the race with what the request stored, or its success. */
    private JsonElement race(Map<String, String> p, String action) {
        JsonObject race = races.get(p.containsKey("id") ? p.get("id") : p.get("id_race"));
        if (race == null) {
            return null;
        }
        if (action.equals("rate_review")) {
            return obj("success", race.has("stars"));
        }
        store(p, race);
        if (STATES.containsKey(action)) {
            race.addProperty("state", STATES.get(action));
        }
        if (action.equals("review_race")) {
            reviews.add(stored(p));
        } else if (action.equals("send_message_client")) {
            messages.add(stored(p));
        }
        return SUCCESS.contains(action) ? obj("success", true) : race;
    }

    /** What the drivers earned on top of the fares: the other payments stored on the races. */
    private double earnings() {
        double total = 0;
        for (JsonObject race : races.values()) {
            for (String payment : new String[] {"espera", "peaje", "estacionamiento"}) {
                total += race.has(payment) ? race.get(payment).getAsDouble() : 0;
            }
        }
        return total;
    }

    /** The points named by pairs of lat and lng keys, and their length in km. */
    private JsonObject route(Map<String, String> p, String... keys) {
        JsonArray points = new JsonArray();
        double km = 0;
        for (int i = 0; i < keys.length; i += 2) {
            double lat = Double.parseDouble(p.get(keys[i]));
            double lng = Double.parseDouble(p.get(keys[i + 1]));
            if (i > 0) {
                JsonObject last = points.get(points.size() - 1).getAsJsonObject();
                double dLat = lat - last.get("lat").getAsDouble();
                double dLng = (lng - last.get("lng").getAsDouble()) * Math.cos(Math.toRadians(lat));
                km += 111.2 * Math.hypot(dLat, dLng);
            }
            points.add(obj("lat", lat, "lng", lng));
        }
        return obj("points", points, "km", km);
    }

    private void store(Map<String, String> p, JsonObject target) {
        for (Map.Entry<String, String> param : p.entrySet()) {
            if (!KEYS.contains(param.getKey())) {
                target.addProperty(param.getKey(), param.getValue());
            }
        }
    }

    private JsonObject stored(Map<String, String> p) {
        JsonObject stored = new JsonObject();
        store(p, stored);
        stored.addProperty("id_race", p.get("id_race") != null ? p.get("id_race") : p.get("id"));
        return stored;
    }

    private JsonObject obj(Object... keysAndValues) {
        JsonObject obj = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            obj.add((String) keysAndValues[i], gson.toJsonTree(keysAndValues[i + 1]));
        }
        return obj;
    }

    private static void parse(String query, Map<String, String> into) {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            into.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    public static void main(String[] args) throws IOException {
        CabService service = new CabService(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Cab service stand-in at " + service.url());
    }
}
