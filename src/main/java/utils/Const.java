package utils;

/**
 * Addresses the screens read directly. Both are settings that point at this machine: the
 * backend stand-in also answers Google's api/directions/json, api/distancematrix/json and
 * api/geocode/json. GOOGLE_API_BASE_URL can be given as the system property
 * "app.google_api_url"; either field can be assigned before use.
 */
public class Const {

    /**
     * Where the backend serves the images whose relative paths its replies hold; by default the
     * backend itself.
     */
    public static String BASE_URL = ServerConfig.BASE_URL;
    /**
     * Stands where https://maps.googleapis.com/maps/ would.
     */
    public static String GOOGLE_API_BASE_URL = System.getProperty("app.google_api_url",
            "http://127.0.0.1:8080/");

    private Const() {
    }
}
