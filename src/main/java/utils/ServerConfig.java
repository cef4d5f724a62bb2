package utils;

/**
 * Where the app's backend lives. Both values are settings: they default to the backend stand-in
 * on this machine, can be given as the system properties "app.base_url" and "app.socket_url",
 * and can be assigned before the first request (ApiClient builds its Retrofit once).
 */
public class ServerConfig {

    public static String BASE_URL = System.getProperty("app.base_url", "http://127.0.0.1:8080/");
    public static String SOCKET_URL = System.getProperty("app.socket_url", "http://127.0.0.1:8081");

    private ServerConfig() {
    }
}
