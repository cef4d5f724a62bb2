package testsupport;

import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

import backend.BackendServer;
import utils.Const;
import utils.ServerConfig;

/** One backend stand-in for the whole test run, with the app's settings pointed at it. */
public final class TestBackend {

    private static BackendServer server;

    private TestBackend() {
    }

    public static synchronized BackendServer get() {
        if (server == null) {
            // Retrofit delivers its callbacks on the main looper only on its Android platform.
            System.setProperty("java.vm.name", "Dalvik");
            server = BackendServer.start();
        }
        ServerConfig.BASE_URL = server.baseUrl();
        ServerConfig.SOCKET_URL = server.socketUrl();
        Const.GOOGLE_API_BASE_URL = server.googleBaseUrl();
        return server;
    }

    /** Runs the main looper until the condition holds (replies arrive on it) or ten seconds pass. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }
}
