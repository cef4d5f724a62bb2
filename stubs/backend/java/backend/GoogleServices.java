/*
 * Stand-in for the app's backend, Google's web services and the socket.io server: the three
 * Google web services the app calls (api/geocode/json, api/distancematrix/json,
 * api/directions/json), answered in Google's JSON shape from the stand-in's named places.
 * Distances are great-circle distances; durations assume a steady city speed; a route is the
 * straight line between its two ends, encoded with Google's polyline algorithm.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Answers all three services in process from the State's named places, so no request reaches
 * Google and no API key is checked, whereas Google answers REQUEST_DENIED without a valid key. A
 * reverse lookup gives a single result, from state.nearestPlace, whereas Google usually returns
 * several addresses for one point.
 */
final class GoogleServices {

    /** Assumed average driving speed in the city: 30 km/h. */
    static final double SPEED_METERS_PER_SECOND = 30000.0 / 3600.0;
    /** Points per route step: the straight line is cut into this many pieces. */
    private static final int ROUTE_PIECES = 8;

    private final State state;

    GoogleServices(State state) {
        this.state = state;
    }

    /** latlng=lat,lng gives the nearest named place; address=text gives the places that match it. */
    JsonObject geocode(JsonObject request) {
        List<JsonObject> found = new ArrayList<>();
        if (request.has("latlng")) {
            found.add(state.nearestPlace(parsePoint(request.get("latlng").getAsString())));
        } else {
            found.addAll(state.placesMatching(BackendServer.text(request, "address")));
        }
        JsonArray results = new JsonArray();
        for (JsonObject place : found) {
            results.add(geocodeResult(place));
        }
        JsonObject reply = new JsonObject();
        reply.add("results", results);
        reply.addProperty("status", found.isEmpty() ? "ZERO_RESULTS" : "OK");
        return reply;
    }

    private static JsonObject geocodeResult(JsonObject place) {
        JsonArray components = new JsonArray();
        components.add(component(place.get("name").getAsString(), place.get("name").getAsString(),
                "point_of_interest", "establishment"));
        components.add(component(place.get("city").getAsString(), place.get("city").getAsString(),
                "locality", "political"));
        components.add(component(place.get("country").getAsString(), place.get("country_code").getAsString(),
                "country", "political"));
        JsonObject geometry = new JsonObject();
        geometry.add("location", latLng(point(place)));
        geometry.addProperty("location_type", "ROOFTOP");
        JsonObject result = new JsonObject();
        result.add("address_components", components);
        result.addProperty("formatted_address", place.get("address").getAsString());
        result.add("geometry", geometry);
        result.addProperty("place_id", place.get("place_id").getAsString());
        return result;
    }

    private static JsonObject component(String longName, String shortName, String... types) {
        JsonObject component = new JsonObject();
        component.addProperty("long_name", longName);
        component.addProperty("short_name", shortName);
        JsonArray typeArray = new JsonArray();
        for (String type : types) {
            typeArray.add(type);
        }
        component.add("types", typeArray);
        return component;
    }

    /** origins and destinations: "lat,lng" or an address, several joined by '|'. */
    JsonObject distanceMatrix(JsonObject request) {
        String[] origins = BackendServer.text(request, "origins").split("\\|");
        String[] destinations = BackendServer.text(request, "destinations").split("\\|");
        JsonArray rows = new JsonArray();
        JsonArray originAddresses = new JsonArray();
        JsonArray destinationAddresses = new JsonArray();
        for (String destination : destinations) {
            destinationAddresses.add(addressOf(destination));
        }
        for (String origin : origins) {
            originAddresses.add(addressOf(origin));
            JsonArray elements = new JsonArray();
            for (String destination : destinations) {
                double[] from = resolve(origin);
                double[] to = resolve(destination);
                JsonObject element = new JsonObject();
                if (from == null || to == null) {
                    element.addProperty("status", "NOT_FOUND");
                } else {
                    double meters = distanceMeters(from, to);
                    element.add("distance", distance(meters));
                    element.add("duration", duration(meters));
                    element.addProperty("status", "OK");
                }
                elements.add(element);
            }
            JsonObject row = new JsonObject();
            row.add("elements", elements);
            rows.add(row);
        }
        JsonObject reply = new JsonObject();
        reply.add("destination_addresses", destinationAddresses);
        reply.add("origin_addresses", originAddresses);
        reply.add("rows", rows);
        reply.addProperty("status", "OK");
        return reply;
    }

    /**
     * origin and destination: "lat,lng" or an address; one route of one leg of one step, with only
     * the step's polyline, which is all of a route the app reads.
     */
    JsonObject directions(JsonObject request) {
        double[] from = resolve(BackendServer.text(request, "origin"));
        double[] to = resolve(BackendServer.text(request, "destination"));
        JsonObject reply = new JsonObject();
        JsonArray routes = new JsonArray();
        reply.add("routes", routes);
        if (from == null || to == null) {
            reply.addProperty("status", "NOT_FOUND");
            return reply;
        }
        JsonObject polyline = new JsonObject();
        polyline.addProperty("points", encodePolyline(line(from, to)));
        JsonObject step = new JsonObject();
        step.add("polyline", polyline);
        JsonArray steps = new JsonArray();
        steps.add(step);
        JsonObject leg = new JsonObject();
        leg.add("steps", steps);
        JsonArray legs = new JsonArray();
        legs.add(leg);
        JsonObject route = new JsonObject();
        route.add("legs", legs);
        routes.add(route);
        reply.addProperty("status", "OK");
        return reply;
    }

    /** A "lat,lng" text as a point, or else the first named place whose address matches it. */
    private double[] resolve(String text) {
        if (text.matches("\\s*-?[0-9.]+\\s*,\\s*-?[0-9.]+\\s*")) {
            return parsePoint(text);
        }
        List<JsonObject> places = state.placesMatching(text);
        return places.isEmpty() ? null : point(places.get(0));
    }

    private String addressOf(String text) {
        double[] point = resolve(text);
        return point == null ? "" : state.nearestPlace(point).get("address").getAsString();
    }

    static double[] parsePoint(String text) {
        String[] parts = text.split(",");
        return new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
    }

    static double[] point(JsonObject place) {
        return new double[]{place.get("latitude").getAsDouble(), place.get("longitude").getAsDouble()};
    }

    private static JsonObject latLng(double[] point) {
        JsonObject location = new JsonObject();
        location.addProperty("lat", point[0]);
        location.addProperty("lng", point[1]);
        return location;
    }

    /** {"text":"3.4 km","value":3412} (meters). */
    private static JsonObject distance(double meters) {
        JsonObject distance = new JsonObject();
        distance.addProperty("text", meters < 1000 ? Math.round(meters) + " m"
                : String.format(Locale.US, "%.1f km", meters / 1000));
        distance.addProperty("value", Math.round(meters));
        return distance;
    }

    /** {"text":"7 mins","value":409} (seconds). */
    private static JsonObject duration(double meters) {
        long seconds = Math.round(durationSeconds(meters));
        long minutes = Math.max(1, Math.round(seconds / 60.0));
        String text = minutes < 60 ? minutes + (minutes == 1 ? " min" : " mins")
                : minutes / 60 + (minutes / 60 == 1 ? " hour " : " hours ") + minutes % 60 + " mins";
        JsonObject duration = new JsonObject();
        duration.addProperty("text", text);
        duration.addProperty("value", seconds);
        return duration;
    }

    static double durationSeconds(double meters) {
        return meters / SPEED_METERS_PER_SECOND;
    }

    /** Great-circle (haversine) distance in meters. */
    static double distanceMeters(double[] from, double[] to) {
        double earthRadius = 6371000;
        double dLat = Math.toRadians(to[0] - from[0]);
        double dLng = Math.toRadians(to[1] - from[1]);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(from[0])) * Math.cos(Math.toRadians(to[0]))
                * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * earthRadius * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static List<double[]> line(double[] from, double[] to) {
        List<double[]> points = new ArrayList<>();
        for (int i = 0; i <= ROUTE_PIECES; i++) {
            double f = (double) i / ROUTE_PIECES;
            points.add(new double[]{from[0] + (to[0] - from[0]) * f, from[1] + (to[1] - from[1]) * f});
        }
        return points;
    }

    /** Google's encoded polyline algorithm (1e5 precision). */
    static String encodePolyline(List<double[]> points) {
        StringBuilder encoded = new StringBuilder();
        long lastLat = 0;
        long lastLng = 0;
        for (double[] point : points) {
            long lat = Math.round(point[0] * 1e5);
            long lng = Math.round(point[1] * 1e5);
            encodeValue(lat - lastLat, encoded);
            encodeValue(lng - lastLng, encoded);
            lastLat = lat;
            lastLng = lng;
        }
        return encoded.toString();
    }

    private static void encodeValue(long value, StringBuilder encoded) {
        value = value < 0 ? ~(value << 1) : value << 1;
        while (value >= 0x20) {
            encoded.append((char) ((0x20 | (value & 0x1f)) + 63));
            value >>= 5;
        }
        encoded.append((char) (value + 63));
    }
}
