/*
 * Stand-in for the app's backend, Google's web services and the socket.io server: the in-memory
 * state, seeded from the class-path resource /backend-data.json. Records are Gson JSON objects
 * whose field names are the ones the app's models read (plus a few the server alone uses), so
 * replies can hand them out as they are. Tests may read and change every field.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class State {

    /** Riders: user_id, token, names, phone, password, cards, user_address, emergency_contacts. */
    public final List<JsonObject> riders = new ArrayList<>();
    /** The app settings that the server's settings reply carries and a sign-in stores. */
    public JsonObject settings;
    /** The one served city (CityDetail fields plus id, country, centre and radius). */
    public JsonObject city;
    /** The city's vehicle types (CityType fields plus min_fare and waiting prices). */
    public final List<JsonObject> types = new ArrayList<>();
    /** Drivers (Provider fields plus service_type_id, gender, languages, accessibility, is_online, trip_id). */
    public final List<JsonObject> drivers = new ArrayList<>();
    public final List<JsonObject> promos = new ArrayList<>();
    /** Speaking languages (Language fields). */
    public final List<JsonObject> languages = new ArrayList<>();
    /** Named places: place_id, name, address, city, country, country_code, latitude, longitude. */
    public final List<JsonObject> places = new ArrayList<>();
    /** Trips by id (Trip fields plus the server's own). */
    public final Map<String, JsonObject> trips = new LinkedHashMap<>();
    /** Text messages sent by send_sms_to_emergency_contact: {phone, text}. */
    public final List<JsonObject> sentSms = new ArrayList<>();
    /** Calls connected by twilio_voice_call: {trip_id, from, to}. */
    public final List<JsonObject> calls = new ArrayList<>();
    /** The next trip number (Trip.unique_id). */
    public int nextTripNumber = 1;
    /** False: card trips end unpaid and Paystack refuses; only setAnswerPaidForTest changes it. */
    boolean answerPaid;

    static State load() {
        State state = new State();
        state.reset();
        return state;
    }

    /** Back to the seed data, as the stand-in starts; trip numbers go on counting. */
    public synchronized void reset() {
        try (Reader reader = new InputStreamReader(
                State.class.getResourceAsStream("/backend-data.json"), StandardCharsets.UTF_8)) {
            JsonObject data = JsonParser.parseReader(reader).getAsJsonObject();
            refill(riders, data.getAsJsonArray("riders"));
            settings = data.getAsJsonObject("settings");
            city = data.getAsJsonObject("city");
            refill(types, data.getAsJsonArray("types"));
            refill(drivers, data.getAsJsonArray("drivers"));
            refill(promos, data.getAsJsonArray("promos"));
            refill(languages, data.getAsJsonArray("languages"));
            refill(places, data.getAsJsonArray("places"));
            trips.clear();
            for (JsonObject trip : list(data.getAsJsonArray("trips"))) {
                trips.put(trip.get("id").getAsString(), trip);
                nextTripNumber = Math.max(nextTripNumber, trip.get("unique_id").getAsInt() + 1);
            }
            sentSms.clear();
            calls.clear();
            answerPaid = false;
        } catch (Exception e) {
            throw new IllegalStateException("cannot read /backend-data.json", e);
        }
    }

    /** For tests only: true makes card trips end paid and Paystack take the pin and otp, until reset. */
    public synchronized void setAnswerPaidForTest(boolean paid) {
        answerPaid = paid;
    }

    private static void refill(List<JsonObject> records, JsonArray array) {
        records.clear();
        records.addAll(list(array));
    }

    private static List<JsonObject> list(JsonArray array) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement element : array) {
            list.add(element.getAsJsonObject());
        }
        return list;
    }

    /** The record whose key holds this value, or null. */
    static JsonObject find(List<JsonObject> records, String key, String value) {
        for (JsonObject record : records) {
            if (record.has(key) && record.get(key).getAsString().equals(value)) {
                return record;
            }
        }
        return null;
    }

    public JsonObject rider(String userId) {
        return find(riders, "user_id", userId);
    }

    public JsonObject riderByPhone(String countryPhoneCode, String phone) {
        for (JsonObject rider : riders) {
            if (rider.get("phone").getAsString().equals(phone)
                    && rider.get("country_phone_code").getAsString().equals(countryPhoneCode)) {
                return rider;
            }
        }
        return null;
    }

    public JsonObject type(String typeId) {
        return find(types, "id", typeId);
    }

    public JsonObject driver(String providerId) {
        return find(drivers, "id", providerId);
    }

    public JsonObject promoByCode(String code) {
        for (JsonObject promo : promos) {
            if (promo.get("promo_code").getAsString().equalsIgnoreCase(code.trim())) {
                return promo;
            }
        }
        return null;
    }

    /**
     * The rider's current trip: the latest one that is neither cancelled nor scheduled for later,
     * and not both ended and rated; or null.
     */
    public JsonObject currentTrip(String userId) {
        JsonObject current = null;
        for (JsonObject trip : trips.values()) {
            if (trip.get("user_id").getAsString().equals(userId)
                    && trip.get("is_trip_cancelled").getAsInt() == 0
                    && !trip.get("is_schedule_trip").getAsBoolean()
                    && !(trip.get("is_trip_end").getAsInt() == 1 && trip.get("is_provider_rated").getAsInt() == 1)) {
                current = trip;
            }
        }
        return current;
    }

    /** A trip of the rider that is over and still owes money (payment_status 0), or null. */
    public JsonObject unpaidTrip(String userId) {
        for (JsonObject trip : trips.values()) {
            boolean over = trip.get("is_trip_end").getAsInt() == 1 || trip.get("is_trip_cancelled").getAsInt() == 1;
            if (trip.get("user_id").getAsString().equals(userId) && over
                    && trip.get("payment_status").getAsInt() == 0 && trip.get("total").getAsDouble() > 0) {
                return trip;
            }
        }
        return null;
    }

    public JsonObject nearestPlace(double[] point) {
        JsonObject nearest = null;
        double best = Double.MAX_VALUE;
        for (JsonObject place : places) {
            double meters = GoogleServices.distanceMeters(point, GoogleServices.point(place));
            if (meters < best) {
                best = meters;
                nearest = place;
            }
        }
        return nearest;
    }

    /** The places whose name and address together hold every word of the query (any case). */
    public List<JsonObject> placesMatching(String query) {
        List<JsonObject> found = new ArrayList<>();
        String[] words = query.toLowerCase(Locale.ROOT).split("[\\s,]+");
        for (JsonObject place : places) {
            String text = (place.get("name").getAsString() + " " + place.get("address").getAsString())
                    .toLowerCase(Locale.ROOT);
            boolean all = !query.trim().isEmpty();
            for (String word : words) {
                all &= text.contains(word);
            }
            if (all) {
                found.add(place);
            }
        }
        return found;
    }
}
