/*
 * Stand-in for the app's backend, Google's web services and the socket.io server: one HTTP
 * server on a free loopback port answers the app's endpoints (JSON bodies, POST) and Google's
 * paths api/directions/json, api/distancematrix/json and api/geocode/json (query parameters,
 * GET); a socket.io server on another free loopback port carries the trip and driver events.
 * The driver side (acceptTrip, setTripStatus, moveDriver, or POST driver_update_trip and
 * driver_update_location) stands in for the driver app.
 *
 * Socket events, each named by an id in single quotes, as the app subscribes:
 *   "'<trip id>'"     {is_trip_updated, total_distance, total_time, provider_locations:[lat,lng], bearing}
 *                     (is_trip_updated true when the trip's status changed, false for a driver move)
 *   "'<provider id>'" {provider_id, location:[lat,lng], bearing}
 *
 * Error codes, sent as {"success":false,"error_code":N} (the app shows string error_code_N):
 *   451  unknown user_id, or a token that is not the rider's (also after logout)
 *   502  update_password: no rider with that phone and country_phone_code
 *   1002 no service: the point is outside the city or in another country; unknown vehicle type
 *   455  getnearbyprovider: no available driver near the pickup that fits the filters
 *   481  no such trip of the rider, no current trip, or the trip is already over
 *   482  canceltrip: the trip has started, ended or was cancelled already
 *   490  get_provider_info, twilio_voice_call: no such driver (or the trip has none yet)
 *   995  createtrip: the rider already has a current trip
 *   464  createtrip: an earlier trip of the rider is still unpaid
 *   899  createtrip, userchangepaymenttype: card payment chosen but the rider has no card
 *   435  get_stripe_payment_intent: a card payment is owed but the rider has no card
 *   560  get_stripe_payment_intent, send_paystack_required_detail: Paystack needs required_param
 *   561  send_paystack_required_detail: the pin and the otp were given, but the payment failed
 *   417  apply_promo_code: unknown or inactive code, or a code of another city
 *   418  apply_promo_code: the code has expired
 *   419  apply_promo_code: the rider has used the code as often as allowed
 *   420  apply_promo_code: the city allows no promo for this payment mode
 *   530  get_emergency_contact_list, send_sms_to_emergency_contact: the rider has no contact
 *   540  user_accept_reject_corporate_request: no such pending corporate request
 */
package backend;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOServer;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public final class BackendServer {

    static final int INVALID_TOKEN = 451;
    static final int PHONE_NOT_REGISTERED = 502;
    static final int NO_SERVICE = 1002;
    static final int NO_PROVIDER = 455;
    static final int TRIP_NOT_FOUND = 481;
    static final int TRIP_CANNOT_CANCEL = 482;
    static final int PROVIDER_NOT_FOUND = 490;
    static final int TRIP_ALREADY_RUNNING = 995;
    static final int PAYMENT_PENDING = 464;
    static final int NO_CARD = 899;
    static final int NO_CARD_FOR_PAYMENT = 435;
    static final int PAYMENT_DETAIL_REQUIRED = 560;
    static final int PAYMENT_FAILED = 561;
    static final int PROMO_INVALID = 417;
    static final int PROMO_EXPIRED = 418;
    static final int PROMO_USED = 419;
    static final int PROMO_NOT_FOR_PAYMENT_MODE = 420;
    static final int NO_EMERGENCY_CONTACT = 530;
    static final int CORPORATE_REQUEST_NOT_FOUND = 540;

    /** The in-memory state; a test that reads or changes it while the app runs synchronizes on it. */
    public final State state;
    private final HttpServer http;
    private final SocketIOServer socket;
    private final RiderApi riderApi;
    private final GoogleServices google;
    private final Gson gson = new Gson();
    /** Endpoints that need no session. */
    private final Map<String, Function<JsonObject, JsonObject>> open = new HashMap<>();
    /** Endpoints that need the rider's user_id and token. */
    private final Map<String, Endpoint> signedIn = new HashMap<>();

    private interface Endpoint {
        JsonObject answer(JsonObject rider, JsonObject request);
    }

    private BackendServer(State state, HttpServer http, SocketIOServer socket) {
        this.state = state;
        this.http = http;
        this.socket = socket;
        this.riderApi = new RiderApi(state, this);
        this.google = new GoogleServices(state);
        open.put("update_password", riderApi::updatePassword);
        open.put("getlanguages", riderApi::languages);
        open.put("get_provider_info", riderApi::providerInfo);
        open.put("twilio_voice_call", riderApi::voiceCall);
        open.put("api/geocode/json", google::geocode);
        open.put("api/distancematrix/json", google::distanceMatrix);
        open.put("api/directions/json", google::directions);
        open.put("driver_update_trip", this::driverUpdateTrip);
        open.put("driver_update_location", this::driverUpdateLocation);
        signedIn.put("logout", riderApi::logout);
        signedIn.put("get_home_address", riderApi::homeAddress);
        signedIn.put("get_emergency_contact_list", riderApi::emergencyContacts);
        signedIn.put("send_sms_to_emergency_contact", riderApi::sendSos);
        signedIn.put("user_accept_reject_corporate_request", riderApi::corporateRequest);
        signedIn.put("typelist_selectedcountrycity", riderApi::cityTypes);
        signedIn.put("getnearbyprovider", riderApi::nearbyProviders);
        signedIn.put("getfareestimate", riderApi::fareEstimate);
        signedIn.put("createtrip", riderApi::createTrip);
        signedIn.put("usergettripstatus", riderApi::tripStatus);
        signedIn.put("canceltrip", riderApi::cancelTrip);
        signedIn.put("usersetdestination", riderApi::setDestination);
        signedIn.put("userchangepaymenttype", riderApi::changePaymentType);
        signedIn.put("getgooglemappath", riderApi::tripPath);
        signedIn.put("setgooglemappath", riderApi::saveTripPath);
        signedIn.put("apply_promo_code", riderApi::applyPromo);
        signedIn.put("remove_promo_code", riderApi::removePromo);
        signedIn.put("get_stripe_payment_intent", riderApi::paymentIntent);
        signedIn.put("pay_stripe_intent_payment", riderApi::payStripeIntent);
        signedIn.put("send_paystack_required_detail", riderApi::paystackDetail);
    }

    /** Starts both servers on free loopback ports. */
    public static BackendServer start() {
        return start(0, 0);
    }

    /** Starts both servers on the given loopback ports (0: a free one). */
    public static BackendServer start(int httpPort, int socketPort) {
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
            Configuration config = new Configuration();
            config.setHostname("127.0.0.1");
            config.setPort(socketPort != 0 ? socketPort : freePort());
            // Netty takes a JVM whose java.vm.name is Dalvik (as the tests set it) for Android and
            // would compress with JZlib, which is not here: replies go uncompressed.
            config.setHttpCompression(false);
            config.setWebsocketCompression(false);
            SocketIOServer socket = new SocketIOServer(config);
            BackendServer server = new BackendServer(State.load(), http, socket);
            http.createContext("/", server::handle);
            http.start();
            socket.start();
            return server;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int freePort() throws IOException {
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return probe.getLocalPort();
        }
    }

    /** Runs alone on ports 8080 and 8081 (the app's default settings), or on the two given. */
    public static void main(String[] args) {
        BackendServer server = args.length == 2
                ? start(Integer.parseInt(args[0]), Integer.parseInt(args[1])) : start(8080, 8081);
        System.out.println("backend: " + server.baseUrl());
        System.out.println("google:  " + server.googleBaseUrl());
        System.out.println("socket:  " + server.socketUrl());
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public String googleBaseUrl() {
        return baseUrl();
    }

    public String socketUrl() {
        return "http://127.0.0.1:" + socket.getConfiguration().getPort();
    }

    public void stop() {
        http.stop(0);
        socket.stop();
    }

    // The driver side

    /**
     * The nearest available driver of the trip's type that fits the trip's filters accepts it.
     * Returns the driver's id, or null when none is free (the trip stays unaccepted).
     */
    public String acceptTrip(String tripId) {
        synchronized (state) {
            JsonObject trip = state.trips.get(tripId);
            List<JsonObject> drivers = riderApi.availableDrivers(RiderApi.location(trip, "source_location"),
                    text(trip, "service_type_id"), RiderApi.strings(trip, "received_trip_from_gender"),
                    RiderApi.strings(trip, "accessibility"), RiderApi.strings(trip, "provider_language"));
            if (drivers.isEmpty()) {
                return null;
            }
            acceptTrip(tripId, text(drivers.get(0), "id"));
            return text(drivers.get(0), "id");
        }
    }

    /** This driver accepts the trip: provider status 1. */
    public void acceptTrip(String tripId, String providerId) {
        synchronized (state) {
            JsonObject trip = state.trips.get(tripId);
            state.driver(providerId).addProperty("trip_id", tripId);
            trip.addProperty("provider_id", providerId);
            trip.addProperty("is_provider_accepted", 1);
            trip.addProperty("is_provider_status", 1);
            emitTripUpdate(trip, true);
        }
    }

    /**
     * Moves an accepted trip on: 2 the driver set off, 4 arrived (the driver is at the pickup),
     * 6 the trip started, 9 it ended (the driver is at the destination, if any; the fare is
     * computed; a cash trip is paid, a card trip stays unpaid unless a test called
     * state.setAnswerPaidForTest(true)). Status 1 is acceptTrip(tripId).
     */
    public void setTripStatus(String tripId, int providerStatus) {
        synchronized (state) {
            JsonObject trip = state.trips.get(tripId);
            if (providerStatus == 1) {
                acceptTrip(tripId);
                return;
            }
            String providerId = text(trip, "provider_id");
            long now = System.currentTimeMillis();
            if (providerStatus == 4) {
                double[] pickup = RiderApi.location(trip, "source_location");
                moveDriver(providerId, pickup[0], pickup[1]);
                trip.addProperty("arrived_at", now);
            } else if (providerStatus == 6) {
                riderApi.updateClock(trip);
                trip.addProperty("started_at", now);
                trip.getAsJsonArray("start_trip_to_end_trip_locations")
                        .add(state.driver(providerId).get("provider_location").deepCopy());
            } else if (providerStatus == 9) {
                double[] destination = RiderApi.location(trip, "destination_location");
                if (destination[0] != 0 || destination[1] != 0) {
                    moveDriver(providerId, destination[0], destination[1]);
                }
                riderApi.updateClock(trip);
            }
            trip.addProperty("is_provider_status", providerStatus);
            if (providerStatus == 9) {
                endTrip(trip);
            }
            emitTripUpdate(trip, true);
        }
    }

    private void endTrip(JsonObject trip) {
        JsonObject type = state.type(text(trip, "service_type_id"));
        JsonObject rental = State.find(RiderApi.records(type, "rental_types"), "id", text(trip, "car_rental_id"));
        double fare = trip.get("is_fixed_fare").getAsBoolean() ? num(trip, "fixed_price")
                : RiderApi.fare(type, rental, num(trip, "total_distance"), num(trip, "total_time"),
                Math.max(0, num(trip, "total_wait_time")) / 60.0, num(trip, "surge_multiplier"));
        JsonObject promo = State.find(state.promos, "id", text(trip, "promo_id"));
        double discount = promo == null ? 0
                : num(promo, "code_type") == 1 ? fare * num(promo, "code_value") / 100 : num(promo, "code_value");
        boolean paid = num(trip, "payment_mode") == 1 || state.answerPaid;
        trip.addProperty("total", RiderApi.round(Math.max(0, fare - discount)));
        trip.addProperty("payment_status", paid ? 1 : 0);
        trip.addProperty("is_trip_end", 1);
        state.driver(text(trip, "provider_id")).addProperty("trip_id", "");
    }

    /**
     * The driver moves to the point: its marker event, and for a driver on a trip the trip's
     * event (during the trip, status 6, the distance adds up and the point joins the path).
     */
    public void moveDriver(String providerId, double latitude, double longitude) {
        synchronized (state) {
            JsonObject driver = state.driver(providerId);
            double[] from = RiderApi.location(driver, "provider_location");
            double[] to = {latitude, longitude};
            if (from[0] != to[0] || from[1] != to[1]) {
                driver.addProperty("bearing", Math.round(bearing(from, to)));
            }
            driver.add("provider_location", RiderApi.latLng(latitude, longitude));
            JsonObject location = new JsonObject();
            location.addProperty("provider_id", providerId);
            location.add("location", driver.get("provider_location"));
            location.add("bearing", driver.get("bearing"));
            emit("'" + providerId + "'", location);

            JsonObject trip = state.trips.get(text(driver, "trip_id"));
            if (trip != null) {
                if (num(trip, "is_provider_status") == 6) {
                    trip.addProperty("total_distance", RiderApi.round(num(trip, "total_distance")
                            + riderApi.toUnits(GoogleServices.distanceMeters(from, to))));
                    trip.getAsJsonArray("start_trip_to_end_trip_locations").add(RiderApi.latLng(latitude, longitude));
                }
                emitTripUpdate(trip, false);
            }
        }
    }

    /** The trip's socket event with its totals and its driver's position. */
    void emitTripUpdate(JsonObject trip, boolean tripUpdated) {
        riderApi.updateClock(trip);
        JsonObject driver = state.driver(text(trip, "provider_id"));
        JsonObject update = new JsonObject();
        update.addProperty("is_trip_updated", tripUpdated);
        update.add("total_distance", trip.get("total_distance"));
        update.add("total_time", trip.get("total_time"));
        update.add("provider_locations", driver == null ? new JsonArray() : driver.get("provider_location"));
        update.add("bearing", driver == null ? new JsonPrimitive(0) : driver.get("bearing"));
        emit("'" + text(trip, "id") + "'", update);
    }

    private void emit(String event, JsonObject data) {
        socket.getBroadcastOperations().sendEvent(event, plain(data));
    }

    /** Gson's tree as maps, lists and plain values, which the socket server's encoder writes as JSON. */
    private static Object plain(JsonElement element) {
        if (element.isJsonObject()) {
            Map<String, Object> map = new LinkedHashMap<>();
            element.getAsJsonObject().entrySet().forEach(e -> map.put(e.getKey(), plain(e.getValue())));
            return map;
        }
        if (element.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            element.getAsJsonArray().forEach(e -> list.add(plain(e)));
            return list;
        }
        if (element.isJsonNull()) {
            return null;
        }
        JsonPrimitive value = element.getAsJsonPrimitive();
        return value.isBoolean() ? value.getAsBoolean()
                : value.isNumber() ? new BigDecimal(value.getAsString()) : value.getAsString();
    }

    /** Initial compass bearing from one point to another, in degrees 0..360. */
    private static double bearing(double[] from, double[] to) {
        double lat1 = Math.toRadians(from[0]);
        double lat2 = Math.toRadians(to[0]);
        double dLng = Math.toRadians(to[1] - from[1]);
        double y = Math.sin(dLng) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLng);
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }

    /** POST driver_update_trip {trip_id, is_provider_status[, provider_id]}. */
    private JsonObject driverUpdateTrip(JsonObject request) {
        JsonObject trip = state.trips.get(text(request, "trip_id"));
        if (trip == null) {
            return failure(TRIP_NOT_FOUND);
        }
        int status = (int) num(request, "is_provider_status");
        if (status == 1 && !text(request, "provider_id").isEmpty()) {
            acceptTrip(text(trip, "id"), text(request, "provider_id"));
        } else if (status == 1 && acceptTrip(text(trip, "id")) == null) {
            return failure(NO_PROVIDER);
        } else if (status != 1) {
            setTripStatus(text(trip, "id"), status);
        }
        JsonObject reply = success("Trip status " + status);
        reply.add("trip", trip);
        return reply;
    }

    /** POST driver_update_location {provider_id, latitude, longitude}. */
    private JsonObject driverUpdateLocation(JsonObject request) {
        if (state.driver(text(request, "provider_id")) == null) {
            return failure(PROVIDER_NOT_FOUND);
        }
        moveDriver(text(request, "provider_id"), num(request, "latitude"), num(request, "longitude"));
        return success("Location updated");
    }

    // HTTP

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        byte[] bytes = null;
        if (open.containsKey(path) || signedIn.containsKey(path)) {
            JsonObject request = "GET".equals(exchange.getRequestMethod())
                    ? query(exchange.getRequestURI().getRawQuery())
                    : body(exchange);
            synchronized (state) {
                bytes = gson.toJson(answer(path, request)).getBytes(StandardCharsets.UTF_8);
            }
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(bytes == null ? 404 : 200, bytes == null ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (bytes != null) {
                out.write(bytes);
            }
        }
    }

    /** The reply of a known endpoint; the signed-in ones first check user_id and token. */
    private JsonObject answer(String path, JsonObject request) {
        if (open.containsKey(path)) {
            return open.get(path).apply(request);
        }
        JsonObject rider = state.rider(text(request, "user_id"));
        if (rider == null || text(rider, "token").isEmpty() || !text(rider, "token").equals(text(request, "token"))) {
            return failure(INVALID_TOKEN);
        }
        return signedIn.get(path).answer(rider, request);
    }

    private static JsonObject body(HttpExchange exchange) throws IOException {
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        return text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
    }

    private static JsonObject query(String rawQuery) {
        JsonObject params = new JsonObject();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                params.addProperty(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    // JSON helpers

    /** The value as text; "" when missing or null. */
    static String text(JsonObject record, String key) {
        JsonElement value = record.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    /** The value as a number (numbers may come as text); 0 when missing, null or empty. */
    static double num(JsonObject record, String key) {
        JsonElement value = record.get(key);
        if (value == null || value.isJsonNull() || value.getAsString().isEmpty()) {
            return 0;
        }
        return value.getAsJsonPrimitive().isBoolean() ? (value.getAsBoolean() ? 1 : 0) : value.getAsDouble();
    }

    static JsonObject success(String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("success", true);
        reply.addProperty("message", message);
        return reply;
    }

    static JsonObject failure(int errorCode) {
        JsonObject reply = new JsonObject();
        reply.addProperty("success", false);
        reply.addProperty("error_code", errorCode);
        return reply;
    }
}
