package utils;

import java.net.URISyntaxException;

import io.socket.client.IO;
import io.socket.client.Socket;

/**
 * The app's one socket.io connection, to ServerConfig.SOCKET_URL. Changing that setting gives
 * the next getInstance a socket to the new address.
 */
public class SocketHelper {

    private static SocketHelper instance;
    private final String url;
    private final Socket socket;

    private SocketHelper(String url) {
        this.url = url;
        try {
            socket = IO.socket(url);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static SocketHelper getInstance() {
        if (instance == null || !instance.url.equals(ServerConfig.SOCKET_URL)) {
            if (instance != null) {
                instance.socket.disconnect();
            }
            instance = new SocketHelper(ServerConfig.SOCKET_URL);
        }
        return instance;
    }

    public Socket getSocket() {
        return socket;
    }

    public void socketConnect() {
        if (!socket.connected()) {
            socket.connect();
        }
    }
}
