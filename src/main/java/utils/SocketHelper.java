/*
 * Holds one socket.io Socket for the app, created on the first getInstance call from
 * ServerConfig.SOCKET_URL as it is then, so a later change to that URL is not picked up;
 * socketConnect connects only while the socket is not already connected.
 */
package utils;

import java.net.URISyntaxException;

import io.socket.client.IO;
import io.socket.client.Socket;

/**
 * The app's one socket.io connection, to ServerConfig.SOCKET_URL as it is when first asked for.
 */
public class SocketHelper {

    private static SocketHelper instance;
    private final Socket socket;

    private SocketHelper(String url) {
        try {
            socket = IO.socket(url);
        } catch (URISyntaxException e) {
            // A malformed URL comes out unchecked and instance stays null, so the next getInstance
            // call builds again.
            throw new IllegalArgumentException(e);
        }
    }

    public static SocketHelper getInstance() {
        if (instance == null) {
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
