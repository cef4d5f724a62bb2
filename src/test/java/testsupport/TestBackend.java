package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.location.Location;
import android.location.LocationManager;

import com.google.gson.JsonObject;

import com.jalnoria.eber.models.singleton.AddressUtils;
import com.jalnoria.eber.models.singleton.CurrentTrip;
import com.stripe.android.Stripe;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import api.ParseContent;
import app.api.ApiClient;
import backend.BackendServer;
import utils.Const;
import utils.PreferenceHelper;
import utils.Utils;
import utils.ServerConfig;

/** One backend stand-in for the whole test run, with the app's settings pointed at it. */
public final class TestBackend {

    private static BackendServer server;
    private static Application application;

    private TestBackend() {
    }

    public static synchronized BackendServer get() {
        if (server == null) {
            // Retrofit delivers its callbacks on the main looper only on its Android platform.
            System.setProperty("java.vm.name", "Dalvik");
            server = BackendServer.start();
        }
        if (application != RuntimeEnvironment.getApplication()) {
            // A new test: the stand-in and the app start afresh, as a new process would.
            application = RuntimeEnvironment.getApplication();
            server.state.reset();
            forget(CurrentTrip.class, "instance");
            forget(AddressUtils.class, "instance");
            forget(ParseContent.class, "instance");
            forget(PreferenceHelper.class, "instance");
            forget(ApiClient.class, "retrofit");
            forget(Utils.class, "customProgressDialog");
            Stripe.setAnswerPaidForTest(false);
        }
        ServerConfig.BASE_URL = server.baseUrl();
        Const.BASE_URL = server.baseUrl();
        ServerConfig.SOCKET_URL = server.socketUrl();
        Const.GOOGLE_API_BASE_URL = server.googleBaseUrl();
        return server;
    }

    /** Drops a static the app keeps (a singleton, a dialog of a gone screen). */
    private static void forget(Class<?> owner, String field) {
        try {
            Field kept = owner.getDeclaredField(field);
            kept.setAccessible(true);
            kept.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Signs in the stand-in's first rider as a sign-in would: the rider's id and token and the
     * stand-in's settings reply are stored. Grants the location permission.
     */
    public static JsonObject signIn() {
        JsonObject rider = get().state.riders.get(0);
        JsonObject settings = server.state.settings;
        Application application = RuntimeEnvironment.getApplication();
        PreferenceHelper preferences = PreferenceHelper.getInstance(application);
        preferences.putUserId(rider.get("user_id").getAsString());
        preferences.putSessionToken(rider.get("token").getAsString());
        preferences.putPaymentCardAvailable(settings.get("payment_card_available").getAsInt());
        preferences.putPaymentCashAvailable(settings.get("payment_cash_available").getAsInt());
        preferences.putIsShowEta(settings.get("is_show_eta").getAsBoolean());
        preferences.putScheduledMinutes(settings.get("scheduled_minutes").getAsInt());
        preferences.putIsPathDraw(settings.get("is_path_draw").getAsBoolean());
        preferences.putTwilioCallMaskEnable(settings.get("twilio_call_mask_enable").getAsBoolean());
        preferences.putStripePublishableKey(settings.get("stripe_publishable_key").getAsString());
        preferences.putGoogleServerKey(settings.get("google_server_key").getAsString());
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        return rider;
    }

    /** The device reports a location fix at one of the stand-in's named places. */
    public static void locationFixAt(JsonObject place) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(place.get("latitude").getAsDouble());
        fix.setLongitude(place.get("longitude").getAsDouble());
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class))
                .simulateLocation(fix);
    }

    /** The app's backend requests fail as with no network (a closed port), or reach the stand-in again. */
    public static void failNetwork(boolean fail) throws IOException {
        String url = server.baseUrl();
        if (fail) {
            try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                url = "http://127.0.0.1:" + closed.getLocalPort() + "/";
            }
        }
        new ApiClient().setBaseUrl(url);
    }

    /**
     * The app's loader (Utils keeps one at a time, whichever dialog opened since) closes once the
     * request that the last step sent has failed.
     */
    public static void awaitLoaderClosed() throws InterruptedException {
        idleUntil(() -> !loaderShowing());
        if (loaderShowing()) {
            throw new AssertionError("the loader stays on screen");
        }
    }

    private static boolean loaderShowing() {
        try {
            Field kept = Utils.class.getDeclaredField("customProgressDialog");
            kept.setAccessible(true);
            Dialog loader = (Dialog) kept.get(null);
            return loader != null && loader.isShowing();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the main looper until no request to the backend is on its way and every reply, with
     * the requests that it sends in turn, is handled. Google's web services are asked through
     * clients of their own: a caller waits for what their replies show.
     */
    public static void awaitReplies() throws InterruptedException {
        Dispatcher requests = ((OkHttpClient) ApiClient.getRetrofit().callFactory()).dispatcher();
        BooleanSupplier noneOnTheirWay = () -> requests.runningCallsCount() + requests.queuedCallsCount() == 0;
        do {
            idleUntil(noneOnTheirWay);
            ShadowLooper.idleMainLooper();
        } while (!noneOnTheirWay.getAsBoolean());
    }

    /** The newest dialog of the kind that is showing, or null. */
    public static <T extends Dialog> T shown(Class<T> kind) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (kind.isInstance(dialogs.get(i)) && dialogs.get(i).isShowing()) {
                return kind.cast(dialogs.get(i));
            }
        }
        return null;
    }

    /** Runs the main looper until the condition holds (replies arrive on it) or ten seconds pass. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    /** Lets the main looper run for the given time, so that replies and timers come in. */
    public static void idleFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        idleUntil(() -> System.currentTimeMillis() >= end);
    }
}
