/*
 * Stand-in for the app's backend, Google's web services and the socket.io server: the rider
 * app's endpoints. Each reply is computed from the request and the state; the error codes are
 * listed in BackendServer.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import static backend.BackendServer.failure;
import static backend.BackendServer.num;
import static backend.BackendServer.success;
import static backend.BackendServer.text;

/**
 * Serves the rider endpoints against the shared State, changing its JSON records in place. A
 * trip's payment_mode, a promo's used_by list or a driver's trip_id set here is what later calls
 * read back. No money moves. The Stripe and PayU replies are built locally, and the PayU form
 * posts nowhere but back. A trip counts as paid as soon as payStripeIntent is called. Paystack's
 * pin and otp are only checked for being non-empty, and state.answerPaid alone then decides
 * whether the payment succeeds.
 */
final class RiderApi {

    private static final DateTimeFormatter SERVER_TIME =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    private final State state;
    private final BackendServer server;

    RiderApi(State state, BackendServer server) {
        this.state = state;
        this.server = server;
    }

    // Sign-in and the rider's own data

    JsonObject updatePassword(JsonObject request) {
        JsonObject rider = state.riderByPhone(text(request, "country_phone_code"), text(request, "phone"));
        if (rider == null) {
            return failure(BackendServer.PHONE_NOT_REGISTERED);
        }
        rider.addProperty("password", text(request, "password"));
        return success("Password changed successfully");
    }

    /** The session token is dropped, so the old token no longer works. */
    JsonObject logout(JsonObject rider, JsonObject request) {
        rider.addProperty("token", "");
        return success("Logged out successfully");
    }

    JsonObject homeAddress(JsonObject rider, JsonObject request) {
        JsonObject reply = success("");
        reply.add("user_address", rider.get("user_address"));
        return reply;
    }

    JsonObject emergencyContacts(JsonObject rider, JsonObject request) {
        JsonArray contacts = rider.getAsJsonArray("emergency_contacts");
        if (contacts.size() == 0) {
            return failure(BackendServer.NO_EMERGENCY_CONTACT);
        }
        JsonObject reply = success("");
        reply.add("emergency_contact_data", contacts);
        return reply;
    }

    /** One text per emergency contact, kept in state.sentSms. */
    JsonObject sendSos(JsonObject rider, JsonObject request) {
        JsonArray contacts = rider.getAsJsonArray("emergency_contacts");
        if (contacts.size() == 0) {
            return failure(BackendServer.NO_EMERGENCY_CONTACT);
        }
        for (JsonElement contact : contacts) {
            JsonObject sms = new JsonObject();
            sms.addProperty("phone", text(contact.getAsJsonObject(), "phone"));
            sms.addProperty("text", text(rider, "first_name") + " " + text(rider, "last_name")
                    + " needs help. Current location: " + text(request, "map"));
            state.sentSms.add(sms);
        }
        return success("Your location was sent to your emergency contacts");
    }

    JsonObject languages(JsonObject request) {
        JsonObject reply = success("");
        reply.add("languages", array(state.languages));
        return reply;
    }

    JsonObject corporateRequest(JsonObject rider, JsonObject request) {
        JsonObject corporate = rider.getAsJsonObject("corporate_detail");
        if (corporate == null || !text(corporate, "id").equals(text(request, "corporate_id"))) {
            return failure(BackendServer.CORPORATE_REQUEST_NOT_FOUND);
        }
        if (request.get("is_accepted").getAsBoolean()) {
            corporate.addProperty("status", 1);
            return success("You joined " + text(corporate, "name"));
        }
        rider.remove("corporate_detail");
        return success("Request from " + text(corporate, "name") + " declined");
    }

    // Before a trip: vehicle types, drivers, fares

    /** The city's types when the point lies in the city's radius and the country is the city's. */
    JsonObject cityTypes(JsonObject rider, JsonObject request) {
        JsonObject city = state.city;
        boolean country = text(request, "country").equalsIgnoreCase(text(city, "countryname"))
                || text(request, "country_code").equalsIgnoreCase(text(city, "country_code"));
        double[] at = {num(request, "latitude"), num(request, "longitude")};
        if (!country || GoogleServices.distanceMeters(at, cityCentre()) > num(city, "city_radius") * 1000) {
            return failure(BackendServer.NO_SERVICE);
        }
        JsonObject corporate = rider.getAsJsonObject("corporate_detail");
        JsonObject reply = success("");
        reply.add("city_detail", city);
        reply.add("city_types", array(state.types));
        reply.addProperty("currency_code", text(city, "currency_code"));
        reply.addProperty("server_time", SERVER_TIME.format(Instant.now()));
        reply.addProperty("is_corporate_request", corporate != null && num(corporate, "status") == 1);
        return reply;
    }

    JsonObject nearbyProviders(JsonObject rider, JsonObject request) {
        double[] at = {num(request, "latitude"), num(request, "longitude")};
        List<JsonObject> drivers = availableDrivers(at, text(request, "service_type_id"),
                strings(request, "received_trip_from_gender"), strings(request, "accessibility"),
                strings(request, "provider_language"));
        if (drivers.isEmpty()) {
            return failure(BackendServer.NO_PROVIDER);
        }
        JsonObject reply = success("");
        reply.add("providers", array(drivers));
        return reply;
    }

    /**
     * Online drivers without a trip, in the search radius of the point, nearest first; of the type
     * when one is given, of a listed gender, with every listed accessibility, speaking a listed
     * language (each list only when not empty).
     */
    List<JsonObject> availableDrivers(double[] at, String typeId, List<String> genders,
                                      List<String> accessibility, List<String> languages) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject driver : state.drivers) {
            boolean speaks = languages.isEmpty();
            for (String language : languages) {
                speaks |= strings(driver, "languages").contains(language);
            }
            if (driver.get("is_online").getAsBoolean() && text(driver, "trip_id").isEmpty()
                    && GoogleServices.distanceMeters(at, location(driver, "provider_location"))
                    <= num(state.city, "provider_search_radius") * 1000
                    && (typeId.isEmpty() || text(driver, "service_type_id").equals(typeId))
                    && (genders.isEmpty() || genders.contains(text(driver, "gender")))
                    && strings(driver, "accessibility").containsAll(accessibility)
                    && speaks) {
                found.add(driver);
            }
        }
        found.sort(Comparator.comparingDouble(
                driver -> GoogleServices.distanceMeters(at, location(driver, "provider_location"))));
        return found;
    }

    /** distance in meters and time in seconds, as the distance matrix gave them. */
    JsonObject fareEstimate(JsonObject rider, JsonObject request) {
        JsonObject type = state.type(text(request, "service_type_id"));
        if (type == null) {
            return failure(BackendServer.NO_SERVICE);
        }
        double distance = round(toUnits(num(request, "distance")));
        double minutes = round(num(request, "time") / 60);
        double surge = num(request, "is_surge_hours") == 1 ? num(request, "surge_multiplier") : 1;
        JsonObject reply = success("");
        reply.addProperty("estimated_fare", fare(type, null, distance, minutes, 0, surge));
        reply.addProperty("distance", distance);
        reply.addProperty("time", minutes);
        return reply;
    }

    /**
     * Base price for the first base distance, then the price per unit of distance and per minute
     * (a rental package instead covers its own distance and minutes), plus paid waiting; times the
     * surge; at least the minimum fare; plus tax in percent.
     */
    static double fare(JsonObject type, JsonObject rental, double distance, double minutes,
                       double waitMinutes, double surge) {
        double amount;
        if (rental != null) {
            amount = num(rental, "base_price")
                    + Math.max(0, distance - num(rental, "base_price_distance")) * num(type, "price_per_unit_distance")
                    + Math.max(0, minutes - num(rental, "base_price_time")) * num(type, "price_for_total_time");
        } else {
            amount = num(type, "base_price")
                    + Math.max(0, distance - num(type, "base_price_distance")) * num(type, "price_per_unit_distance")
                    + minutes * num(type, "price_for_total_time");
        }
        amount += waitMinutes * num(type, "price_for_waiting_time");
        amount *= surge > 0 ? surge : 1;
        amount = Math.max(amount, num(type, "min_fare"));
        return round(amount * (1 + num(type, "tax") / 100));
    }

    // The trip

    JsonObject createTrip(JsonObject rider, JsonObject request) {
        String userId = text(rider, "user_id");
        JsonObject type = state.type(text(request, "service_type_id"));
        int paymentMode = (int) num(request, "payment_mode");
        if (state.currentTrip(userId) != null) {
            return failure(BackendServer.TRIP_ALREADY_RUNNING);
        }
        if (state.unpaidTrip(userId) != null) {
            return failure(BackendServer.PAYMENT_PENDING);
        }
        if (paymentMode == 0 && rider.getAsJsonArray("cards").size() == 0) {
            return failure(BackendServer.NO_CARD);
        }
        if (type == null) {
            return failure(BackendServer.NO_SERVICE);
        }
        int number = state.nextTripNumber++;
        long startIn = (long) num(request, "start_time");
        boolean hasDestination = !text(request, "d_latitude").isEmpty();
        JsonObject trip = new JsonObject();
        trip.addProperty("id", "trip_" + number);
        trip.addProperty("unique_id", number);
        trip.addProperty("user_id", userId);
        trip.addProperty("service_type_id", text(type, "id"));
        trip.addProperty("provider_id", "");
        trip.addProperty("is_provider_accepted", 0);
        trip.addProperty("is_provider_status", 0);
        trip.addProperty("is_provider_rated", 0);
        trip.addProperty("is_trip_end", 0);
        trip.addProperty("is_trip_cancelled", 0);
        trip.addProperty("is_trip_cancelled_by_user", 0);
        trip.addProperty("is_cancellation_fee", 0);
        trip.addProperty("cancel_reason", "");
        trip.addProperty("is_schedule_trip", startIn > 0);
        trip.addProperty("schedule_start_time", startIn > 0 ? System.currentTimeMillis() + startIn : 0);
        trip.addProperty("car_rental_id", text(request, "car_rental_id"));
        trip.addProperty("source_address", text(request, "source_address"));
        trip.add("source_location", latLng(num(request, "latitude"), num(request, "longitude")));
        trip.addProperty("destination_address", hasDestination ? text(request, "destination_address") : "");
        trip.add("destination_location", hasDestination
                ? latLng(num(request, "d_latitude"), num(request, "d_longitude")) : latLng(0, 0));
        trip.addProperty("payment_mode", paymentMode);
        trip.addProperty("payment_gateway_type", (int) num(state.city.getAsJsonArray("payment_gateway")
                .get(0).getAsJsonObject(), "id"));
        trip.addProperty("payment_status", 0);
        trip.addProperty("total", 0);
        trip.addProperty("is_promo_used", 0);
        trip.addProperty("promo_id", "");
        trip.addProperty("is_fixed_fare", request.has("is_fixed_fare") && request.get("is_fixed_fare").getAsBoolean());
        trip.addProperty("fixed_price", num(request, "fixed_price"));
        trip.addProperty("surge_multiplier", num(request, "is_surge_hours") == 1 ? num(request, "surge_multiplier") : 1);
        trip.addProperty("trip_type", (int) num(request, "trip_type"));
        trip.add("received_trip_from_gender", stringArray(strings(request, "received_trip_from_gender")));
        trip.add("accessibility", stringArray(strings(request, "accessibility")));
        trip.add("provider_language", stringArray(strings(request, "provider_language")));
        trip.addProperty("total_time", 0);
        trip.addProperty("total_distance", 0);
        trip.addProperty("total_wait_time", 0);
        trip.addProperty("currency_code", text(state.city, "currency_code"));
        trip.addProperty("unit", (int) num(state.city, "unit"));
        trip.add("start_trip_to_end_trip_locations", new JsonArray());
        trip.addProperty("google_pick_up_location_to_destination_location", "");
        JsonObject promo = State.find(state.promos, "id", text(request, "promo_id"));
        if (promo != null) {
            usePromo(trip, promo, userId);
        }
        state.trips.put(text(trip, "id"), trip);
        JsonObject reply = success(startIn > 0 ? "Your ride is scheduled" : "Trip created, finding a driver");
        reply.addProperty("trip_id", text(trip, "id"));
        return reply;
    }

    JsonObject tripStatus(JsonObject rider, JsonObject request) {
        JsonObject trip = state.currentTrip(text(rider, "user_id"));
        if (trip == null) {
            return failure(BackendServer.TRIP_NOT_FOUND);
        }
        updateClock(trip);
        JsonObject type = state.type(text(trip, "service_type_id"));
        JsonObject reply = success("");
        reply.add("trip", trip);
        reply.add("city_detail", state.city);
        reply.add("payment_gateway", state.city.get("payment_gateway"));
        reply.addProperty("map_pin_image_url", text(type.getAsJsonObject("type_details"), "map_pin_image_url"));
        reply.addProperty("price_for_waiting_time", num(type, "price_for_waiting_time"));
        reply.addProperty("cancellation_fee", num(type, "cancellation_fee"));
        return reply;
    }

    /**
     * Waiting counts in seconds from the driver's arrival, less the free minutes (negative while
     * free); trip time counts in minutes from the start.
     */
    void updateClock(JsonObject trip) {
        long now = System.currentTimeMillis();
        int status = (int) num(trip, "is_provider_status");
        if (status == 4) {
            JsonObject type = state.type(text(trip, "service_type_id"));
            trip.addProperty("total_wait_time", (int) ((now - (long) num(trip, "arrived_at")) / 1000
                    - num(type, "waiting_time_start_after_minute") * 60));
        } else if (status == 6 && num(trip, "is_trip_end") == 0) {
            trip.addProperty("total_time", round((now - (long) num(trip, "started_at")) / 60000.0));
        }
    }

    /** Allowed until the trip starts; from the driver's arrival on, the type's cancellation fee is owed. */
    JsonObject cancelTrip(JsonObject rider, JsonObject request) {
        JsonObject trip = riderTrip(rider, request);
        if (trip == null) {
            return failure(BackendServer.TRIP_NOT_FOUND);
        }
        if (num(trip, "is_trip_cancelled") == 1 || num(trip, "is_trip_end") == 1
                || num(trip, "is_provider_status") >= 6) {
            return failure(BackendServer.TRIP_CANNOT_CANCEL);
        }
        double fee = num(trip, "is_provider_status") >= 4
                ? num(state.type(text(trip, "service_type_id")), "cancellation_fee") : 0;
        trip.addProperty("is_trip_cancelled", 1);
        trip.addProperty("is_trip_cancelled_by_user", 1);
        trip.addProperty("cancel_reason", text(request, "cancel_reason"));
        trip.addProperty("is_cancellation_fee", fee > 0 ? 1 : 0);
        trip.addProperty("total", fee);
        trip.addProperty("payment_status", fee > 0 ? 0 : 1);
        JsonObject driver = state.driver(text(trip, "provider_id"));
        if (driver != null) {
            driver.addProperty("trip_id", "");
        }
        server.emitTripUpdate(trip, true);
        JsonObject reply = success("Your trip was cancelled");
        reply.addProperty("payment_status", (int) num(trip, "payment_status"));
        return reply;
    }

    JsonObject providerInfo(JsonObject request) {
        JsonObject driver = state.driver(text(request, "provider_id"));
        if (driver == null) {
            return failure(BackendServer.PROVIDER_NOT_FOUND);
        }
        JsonObject reply = success("");
        reply.add("provider", driver);
        return reply;
    }

    JsonObject setDestination(JsonObject rider, JsonObject request) {
        JsonObject trip = runningTrip(rider, request);
        if (trip == null) {
            return failure(BackendServer.TRIP_NOT_FOUND);
        }
        trip.add("destination_location", latLng(num(request, "d_latitude"), num(request, "d_longitude")));
        trip.addProperty("destination_address", text(request, "destination_address"));
        trip.addProperty("google_pick_up_location_to_destination_location", "");
        JsonObject reply = success("Destination changed");
        reply.add("destination_location", trip.get("destination_location"));
        return reply;
    }

    JsonObject changePaymentType(JsonObject rider, JsonObject request) {
        JsonObject trip = runningTrip(rider, request);
        if (trip == null) {
            return failure(BackendServer.TRIP_NOT_FOUND);
        }
        int mode = (int) num(request, "payment_type");
        if (mode == 0 && rider.getAsJsonArray("cards").size() == 0) {
            return failure(BackendServer.NO_CARD);
        }
        trip.addProperty("payment_mode", mode);
        return success(mode == 0 ? "You will pay by card" : "You will pay in cash");
    }

    JsonObject tripPath(JsonObject rider, JsonObject request) {
        JsonObject trip = riderTrip(rider, request);
        if (trip == null) {
            return failure(BackendServer.TRIP_NOT_FOUND);
        }
        JsonObject location = new JsonObject();
        for (String key : new String[]{"google_pick_up_location_to_destination_location",
                "start_trip_to_end_trip_locations"}) {
            location.add(key, trip.get(key));
        }
        JsonObject reply = success("");
        reply.add("triplocation", location);
        return reply;
    }

    JsonObject saveTripPath(JsonObject rider, JsonObject request) {
        JsonObject trip = riderTrip(rider, request);
        if (trip == null) {
            return failure(BackendServer.TRIP_NOT_FOUND);
        }
        if (request.has("googlePickUpLocationToDestinationLocation")) {
            trip.addProperty("google_pick_up_location_to_destination_location",
                    text(request, "googlePickUpLocationToDestinationLocation"));
        }
        return success("");
    }

    /** The call is recorded in state.calls (from the rider's phone to the driver's). */
    JsonObject voiceCall(JsonObject request) {
        JsonObject trip = state.trips.get(text(request, "trip_id"));
        JsonObject driver = trip == null ? null : state.driver(text(trip, "provider_id"));
        if (driver == null) {
            return failure(BackendServer.PROVIDER_NOT_FOUND);
        }
        JsonObject rider = state.rider(text(trip, "user_id"));
        JsonObject call = new JsonObject();
        call.addProperty("trip_id", text(trip, "id"));
        call.addProperty("from", text(rider, "country_phone_code") + text(rider, "phone"));
        call.addProperty("to", text(driver, "country_phone_code") + text(driver, "phone"));
        state.calls.add(call);
        return success("Connecting your call");
    }

    // Promo codes

    JsonObject applyPromo(JsonObject rider, JsonObject request) {
        String userId = text(rider, "user_id");
        JsonObject trip = null;
        if (request.has("trip_id")) {
            trip = runningTrip(rider, request);
            if (trip == null) {
                return failure(BackendServer.TRIP_NOT_FOUND);
            }
        }
        String cityId = trip == null ? text(request, "city_id")
                : text(state.type(text(trip, "service_type_id")), "cityid");
        int paymentMode = (int) num(trip == null ? request : trip, "payment_mode");
        JsonObject promo = state.promoByCode(text(request, "promocode"));
        if (promo == null || num(promo, "state") != 1 || !text(promo, "cityid").equals(cityId)) {
            return failure(BackendServer.PROMO_INVALID);
        }
        if (LocalDate.parse(text(promo, "expiry_date")).isBefore(LocalDate.now())) {
            return failure(BackendServer.PROMO_EXPIRED);
        }
        if (strings(promo, "used_by").stream().filter(userId::equals).count() >= num(promo, "max_uses_per_user")) {
            return failure(BackendServer.PROMO_USED);
        }
        if (num(state.city, paymentMode == 0 ? "is_promo_apply_for_card" : "is_promo_apply_for_cash") != 1) {
            return failure(BackendServer.PROMO_NOT_FOR_PAYMENT_MODE);
        }
        if (trip != null) {
            usePromo(trip, promo, userId);
        }
        JsonObject reply = success("Promo code applied");
        reply.addProperty("promo_id", text(promo, "id"));
        return reply;
    }

    private static void usePromo(JsonObject trip, JsonObject promo, String userId) {
        trip.addProperty("promo_id", text(promo, "id"));
        trip.addProperty("is_promo_used", 1);
        promo.getAsJsonArray("used_by").add(userId);
    }

    JsonObject removePromo(JsonObject rider, JsonObject request) {
        JsonObject trip = runningTrip(rider, request);
        if (trip == null) {
            return failure(BackendServer.TRIP_NOT_FOUND);
        }
        JsonObject promo = State.find(state.promos, "id", text(trip, "promo_id"));
        if (promo != null) {
            promo.getAsJsonArray("used_by").remove(new JsonPrimitive(text(rider, "user_id")));
        }
        trip.addProperty("promo_id", "");
        trip.addProperty("is_promo_used", 0);
        return success("Promo code removed");
    }

    // Payments of what a trip owes (its total, while payment_status is 0)

    /** Gateway 10 (Stripe): a payment method of the rider's card; 11 (Paystack): asks for a pin; 12 (PayU): an HTML form. */
    JsonObject paymentIntent(JsonObject rider, JsonObject request) {
        JsonObject trip = riderTrip(rider, request);
        if (trip == null) {
            return failure(BackendServer.TRIP_NOT_FOUND);
        }
        JsonObject reply;
        if (num(trip, "payment_status") == 1 || num(trip, "total") <= 0) {
            reply = success("Payment done");
            reply.addProperty("payment_status", 1);
            return reply;
        }
        switch ((int) num(trip, "payment_gateway_type")) {
            case 11:
                return paystackStep(trip, "send_pin");
            case 12:
                reply = success("Complete the payment");
                reply.addProperty("payment_status", 0);
                reply.addProperty("html_form", String.format(Locale.US,
                        "<html><body><form method=\"post\"><p>Trip %d: %s %.2f</p>"
                                + "<input type=\"hidden\" name=\"trip_id\" value=\"%s\"/>"
                                + "<button type=\"submit\">Pay</button></form></body></html>",
                        (int) num(trip, "unique_id"), text(trip, "currency_code"), num(trip, "total"),
                        text(trip, "id")));
                return reply;
            default:
                JsonArray cards = rider.getAsJsonArray("cards");
                if (cards.size() == 0) {
                    return failure(BackendServer.NO_CARD_FOR_PAYMENT);
                }
                reply = success("Confirm the payment");
                reply.addProperty("payment_status", 0);
                reply.addProperty("payment_method", "pm_" + text(cards.get(0).getAsJsonObject(), "id"));
                reply.addProperty("client_secret", "pi_" + text(trip, "id") + "_secret");
                return reply;
        }
    }

    private static JsonObject paystackStep(JsonObject trip, String requiredParam) {
        JsonObject reply = failure(BackendServer.PAYMENT_DETAIL_REQUIRED);
        reply.addProperty("required_param", requiredParam);
        reply.addProperty("reference", "ref_" + text(trip, "id"));
        return reply;
    }

    /** Paystack asks for the pin, then for the otp (each not empty); then it refuses, unless a test set paid. */
    JsonObject paystackDetail(JsonObject rider, JsonObject request) {
        JsonObject trip = riderTrip(rider, request);
        if (trip == null) {
            return failure(BackendServer.TRIP_NOT_FOUND);
        }
        String required = text(request, "required_param");
        if (text(request, required.replace("send_", "")).isEmpty()) {
            return paystackStep(trip, required.isEmpty() ? "send_pin" : required);
        }
        if (required.equals("send_pin")) {
            return paystackStep(trip, "send_otp");
        }
        if (!state.answerPaid) {
            return failure(BackendServer.PAYMENT_FAILED);
        }
        trip.addProperty("payment_status", 1);
        return success("Payment successful");
    }

    /** Called after the card payment went through on the app's side. */
    JsonObject payStripeIntent(JsonObject rider, JsonObject request) {
        JsonObject trip = riderTrip(rider, request);
        if (trip == null) {
            return failure(BackendServer.TRIP_NOT_FOUND);
        }
        trip.addProperty("payment_status", 1);
        return success("Payment successful");
    }

    // Helpers

    /** The rider's trip named by trip_id, or null. */
    private JsonObject riderTrip(JsonObject rider, JsonObject request) {
        JsonObject trip = state.trips.get(text(request, "trip_id"));
        return trip != null && text(trip, "user_id").equals(text(rider, "user_id")) ? trip : null;
    }

    /** The rider's trip named by trip_id while it is neither ended nor cancelled, or null. */
    private JsonObject runningTrip(JsonObject rider, JsonObject request) {
        JsonObject trip = riderTrip(rider, request);
        return trip != null && num(trip, "is_trip_end") == 0 && num(trip, "is_trip_cancelled") == 0 ? trip : null;
    }

    private double[] cityCentre() {
        return new double[]{num(state.city, "latitude"), num(state.city, "longitude")};
    }

    /** Meters in the city's unit: kilometers (unit 1) or miles (unit 0). */
    double toUnits(double meters) {
        return num(state.city, "unit") == 1 ? meters / 1000 : meters / 1609.344;
    }

    static double round(double value) {
        return Math.round(value * 100) / 100.0;
    }

    static double[] location(JsonObject record, String key) {
        JsonArray point = record.getAsJsonArray(key);
        return new double[]{point.get(0).getAsDouble(), point.get(1).getAsDouble()};
    }

    static JsonArray latLng(double latitude, double longitude) {
        JsonArray point = new JsonArray();
        point.add(latitude);
        point.add(longitude);
        return point;
    }

    static List<JsonObject> records(JsonObject record, String key) {
        List<JsonObject> list = new ArrayList<>();
        record.getAsJsonArray(key).forEach(element -> list.add(element.getAsJsonObject()));
        return list;
    }

    static List<String> strings(JsonObject record, String key) {
        List<String> list = new ArrayList<>();
        if (record.has(key) && record.get(key).isJsonArray()) {
            for (JsonElement element : record.getAsJsonArray(key)) {
                list.add(element.getAsString());
            }
        }
        return list;
    }

    private static JsonArray stringArray(List<String> strings) {
        JsonArray array = new JsonArray();
        strings.forEach(array::add);
        return array;
    }

    private static JsonArray array(List<JsonObject> records) {
        JsonArray array = new JsonArray();
        records.forEach(array::add);
        return array;
    }
}
