/*
 * Robolectric tests that drive MainDrawerActivity against a test backend server and check what it
 * shows, starts and sends. Before each test a rider signs in; after each test every listener on
 * the shared socket is dropped. Each test builds the activity, lets queued work run with the
 * TestBackend idle helpers, and asserts on fragments found by tag, the latest dialog, started
 * intents and the server's stored state. Trips are created by a direct HTTP POST that carries the
 * signed-in rider's user id and token, so the activity and the test refer to the same trip.
 * Permission tests replay onRequestPermissionsResult with the request code the activity used.
 */
package com.jalnoria.eber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.alianzago.user.R;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalnoria.eber.components.CancelTripDialog;
import com.jalnoria.eber.components.TopSheet.TopSheetBehavior;
import com.jalnoria.eber.models.datamodels.TripDetailOnSocket;
import com.jalnoria.eber.models.responsemodels.CancelTripResponse;
import com.jalnoria.eber.models.singleton.CurrentTrip;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.ride.map.RideRequestFragment;
import app.ride.map.TripFragment;
import backend.BackendServer;
import fragments.InvoiceFragment;
import testsupport.TestBackend;
import utils.PreferenceHelper;
import utils.SocketHelper;

@RunWith(RobolectricTestRunner.class)
public class MainDrawerActivityTest {

    /**
     * Both location permissions are denied, granted and reported together, so each grant-result
     * array in these tests holds two matching entries.
     */
    private static final String[] LOCATION = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Server handle whose state (places, service types, trips, drivers) the tests read to build
     * requests and check results.
     */
    private BackendServer server;
    /**
     * JSON of the signed-in rider; the logout test expects its token to read empty once logout
     * completes.
     */
    private JsonObject rider;

    @Before
    public void signIn() {
        server = TestBackend.get();
        rider = TestBackend.signIn();
    }

    @After
    public void stopListening() {
        // off() with no arguments removes every listener on the shared socket, so handlers
        // registered in one test cannot receive events in the next.
        SocketHelper.getInstance().getSocket().off();
    }

    @Test
    public void startShowsTheMapScreenAndAnAcceptedTripTheTripScreen() throws Exception {
        // setup() takes the activity through create, start and resume, and the 300 ms idle lets
        // posted startup work add the map fragment.
        ActivityController<MainDrawerActivity> controller = Robolectric.buildActivity(MainDrawerActivity.class).setup();
        MainDrawerActivity activity = controller.get();
        TestBackend.idleFor(300);
        assertTrue(fragment(activity, "MapFragmentApp") instanceof RideRequestFragment);

        // A driver accepts a trip of the rider while the app is in the background.
        String tripId = createTrip();
        // The activity is paused and stopped before the acceptance so the acceptance arrives while
        // it is in the background; the test then waits for the trip fragment rather than for a
        // fixed time.
        controller.pause().stop();
        server.acceptTrip(tripId);
        controller.restart().start().resume();
        TestBackend.idleUntil(() -> fragment(activity, "tripFragment") != null);
        assertTrue(fragment(activity, "tripFragment") instanceof TripFragment);
        assertEquals(tripId, activity.preferenceHelper.getTripId());
    }

    @Test
    public void anAcceptedEndedTripOpensTheInvoice() throws Exception {
        // Trip flags and a stored trip id are set before the activity starts, so its startup sees
        // an accepted trip that has ended.
        CurrentTrip.getInstance().setIsProviderAccepted(1);
        CurrentTrip.getInstance().setIsTripEnd(1);
        PreferenceHelper.getInstance(RuntimeEnvironment.getApplication()).putTripId("trip_ended");
        MainDrawerActivity activity = start();
        assertTrue(fragment(activity, "InvoiceFragment") instanceof InvoiceFragment);
        assertNull(fragment(activity, "MapFragmentApp"));
    }

    @Test
    public void aRefusedPermissionShowsTheRationaleOrTheSettingsDialog() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(LOCATION);
        MainDrawerActivity activity = Robolectric.buildActivity(MainDrawerActivity.class).setup().get();
        // Kept so the later assertNotSame can show that btnYes on the rationale dialog made a new
        // permission request.
        Object firstRequest = shadowOf(activity).getLastRequestedPermission();
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        // With the location permissions denied, no map fragment is added.
        assertNull(fragment(activity, "MapFragmentApp"));

        // rationale true leads to the rationale dialog; false leads to the settings dialog, whose
        // Yes starts the app-details settings screen for a result.
        Dialog rationale = refuse(activity, true);
        assertEquals(activity.getString(R.string.msg_reason_for_permission_location), message(rationale));
        rationale.findViewById(R.id.btnYes).performClick();
        assertNotSame(firstRequest, shadowOf(activity).getLastRequestedPermission());

        Dialog settings = refuse(activity, false);
        assertEquals(activity.getString(R.string.msg_permission_notification), message(settings));
        settings.findViewById(R.id.btnYes).performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        // Refusing from the rationale dialog finishes the activity.
        refuse(activity, true).findViewById(R.id.btnNo).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aGrantInTheSystemRequestStartsLocationUpdates() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(LOCATION);
        MainDrawerActivity activity = Robolectric.buildActivity(MainDrawerActivity.class).setup().get();
        // The grant is applied before the result is delivered so any permission check the activity
        // makes in response succeeds.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        activity.onRequestPermissionsResult(2, LOCATION,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        TestBackend.idleFor(300);
        assertTrue(fragment(activity, "MapFragmentApp") instanceof RideRequestFragment);
        List<Location> fixes = new ArrayList<>();
        // The listener is registered after the map appears; one posted location must reach it
        // exactly once.
        activity.setLocationListener(fixes::add);
        TestBackend.locationFixAt(server.state.places.get(0));
        TestBackend.idleFor(100);
        assertEquals(1, fixes.size());
    }

    @Test
    public void menuIconOpensTheDrawerWhoseItemsOpenTheirScreens() throws Exception {
        MainDrawerActivity activity = start();
        TopSheetBehavior<LinearLayout> drawer = TopSheetBehavior.from(activity.findViewById(R.id.llDrawer));
        View background = activity.findViewById(R.id.llDrawerBg);
        menuIcon(activity).performClick();
        // 3 is the state the drawer reaches after the menu icon opens it, 4 the state after
        // closing; while open the background is fully opaque and clickable, so tapping it closes
        // the drawer.
        assertEquals(3, drawer.getState());
        assertEquals(View.VISIBLE, background.getVisibility());
        assertEquals(1f, background.getAlpha(), 0);
        assertTrue(background.isClickable());
        activity.findViewById(R.id.ivClosedDrawerMenu).performClick();
        assertEquals(4, drawer.getState());
        assertEquals(View.GONE, background.getVisibility());
        menuIcon(activity).performClick();
        background.performClick();
        assertEquals(4, drawer.getState());

        // Ordered by drawer position: the loop taps row i and expects screens[i] to start.
        Class<?>[] screens = {ProfileActivity.class, PaymentActivity.class, BookingActivity.class,
                TripHistoryActivity.class, DocumentActivity.class, ReferralDisplayActivtiy.class,
                SettingActivity.class, FavouriteDriverActivity.class, ContactUsActivity.class};
        RecyclerView items = activity.findViewById(R.id.listViewDrawer);
        for (int i = 0; i < screens.length; i++) {
            // findViewByPosition returns null for rows not laid out, so this loop relies on all
            // nine rows being on screen.
            View item = items.getLayoutManager().findViewByPosition(i);
            assertFalse(((TextView) item.findViewById(R.id.tvDrawerItemTitle)).getText().toString().isEmpty());
            // The row is tapped through the RecyclerView's touch dispatch instead of performClick
            // on the row.
            tap(items, item);
            // getNextStartedActivity removes the intent it returns, so each pass sees only the
            // activity started by its own tap.
            assertEquals(screens[i].getName(),
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void logoutAsksThenEndsTheSessionOnTheStandInAndHere() throws Exception {
        MainDrawerActivity activity = start();
        activity.findViewById(R.id.btnLogOut).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.msg_are_you_sure), message(dialog));
        dialog.findViewById(R.id.btnNo).performClick();
        assertFalse(dialog.isShowing());
        // Choosing No leaves the rider's token non-empty.
        assertNotEquals("", rider.get("token").getAsString());

        activity.findViewById(R.id.btnLogOut).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
        // Waiting for any started activity marks the end of the logout round trip; peek leaves the
        // intent queued for the check below.
        TestBackend.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals("", rider.get("token").getAsString());
        assertNull(activity.preferenceHelper.getSessionToken());
        assertNull(activity.preferenceHelper.getUserId());
        assertEquals(SignInActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backClosesTheOpenDrawerElseAsksBeforeExit() throws Exception {
        MainDrawerActivity activity = start();
        menuIcon(activity).performClick();
        // With the drawer open, back only closes it; the next back, with the drawer closed, shows
        // the exit dialog.
        activity.onBackPressed();
        assertEquals(4, TopSheetBehavior.from(activity.findViewById(R.id.llDrawer)).getState());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.msg_exit_app), message(exit));
        exit.findViewById(R.id.btnNo).performClick();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelTripSendsTheStoredTripAndPassesOnTheReply() throws Exception {
        MainDrawerActivity activity = start();
        String tripId = createTrip();
        // The cancel request uses the trip id stored in preferences, so it is stored before the
        // dialog opens.
        activity.preferenceHelper.putTripId(tripId);
        List<CancelTripResponse> replies = new ArrayList<>();
        activity.showCancelReasonDialog(replies::add);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof CancelTripDialog);
        dialog.findViewById(R.id.btnYes).performClick();
        TestBackend.idleUntil(() -> !replies.isEmpty());
        assertTrue(replies.get(0).isSuccess());
        // The server records the cancellation on the stored trip.
        assertEquals(1, server.state.trips.get(tripId).get("is_trip_cancelled").getAsInt());

        // A second cancel of the same trip: the stand-in's refusal reaches the listener too.
        dialog.findViewById(R.id.btnYes).performClick();
        // The repeated cancel fails on the server, and the failed reply reaches the listener
        // unchanged, with error code 482.
        TestBackend.idleUntil(() -> replies.size() > 1);
        assertFalse(replies.get(1).isSuccess());
        assertEquals(482, replies.get(1).getErrorCode());
    }

    @Test
    public void aTripUpdateOnTheSocketReachesTheTripListener() throws Exception {
        MainDrawerActivity activity = start();
        String tripId = createTrip();
        activity.preferenceHelper.putTripId(tripId);
        // subscribeTripSocket is called only after the socket reports connected.
        TestBackend.idleUntil(() -> SocketHelper.getInstance().getSocket().connected());
        List<TripDetailOnSocket> updates = new ArrayList<>();
        activity.setTripListener(updates::add);
        activity.subscribeTripSocket();
        server.acceptTrip(tripId);
        TestBackend.idleUntil(() -> !updates.isEmpty());
        assertTrue(updates.get(0).isTripUpdated());
        // The driver is looked up through the trip's provider_id; the first provider_location
        // value must match the update's first location to within 1e-9.
        JsonObject driver = server.state.driver(server.state.trips.get(tripId).get("provider_id").getAsString());
        assertEquals(driver.getAsJsonArray("provider_location").get(0).getAsDouble(),
                updates.get(0).getProviderLocations().get(0), 1e-9);
    }

    /**
     * Sends a location at the first stored place and idles 300 ms so startup work that waits on
     * location has run before the test continues.
     */
    private MainDrawerActivity start() throws InterruptedException {
        MainDrawerActivity activity = Robolectric.buildActivity(MainDrawerActivity.class).setup().get();
        TestBackend.locationFixAt(server.state.places.get(0));
        TestBackend.idleFor(300);
        return activity;
    }

    /**
     * Returns null when no fragment carries the tag, which the tests use to assert that a screen
     * is absent.
     */
    private static Fragment fragment(MainDrawerActivity activity, String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Takes the first ImageButton child of the toolbar as the menu icon; with none, the
     * AssertionError fails the test.
     */
    private static View menuIcon(MainDrawerActivity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                return toolbar.getChildAt(i);
            }
        }
        throw new AssertionError("no menu icon");
    }

    private static String message(Dialog dialog) {
        // All these dialogs share the tvDialogMessage view, so one lookup reads the text of any of
        // them.
        return ((TextView) dialog.findViewById(R.id.tvDialogMessage)).getText().toString();
    }

    /** The person refuses the permission request; the system would show its rationale or not. */
    private static Dialog refuse(MainDrawerActivity activity, boolean rationale) {
        // The rationale answer is set for both permissions so the activity gets the same answer
        // whichever one it asks about.
        for (String permission : LOCATION) {
            shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permission, rationale);
        }
        // Both results are denied with request code 2; the dialog the activity shows in response
        // is returned.
        activity.onRequestPermissionsResult(2, LOCATION,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        return ShadowDialog.getLatestDialog();
    }

    private static void tap(RecyclerView list, View item) {
        // Coordinates are the row's centre relative to its parent list; a row at left 0 with width
        // 1080 gives x = 540.
        float x = item.getLeft() + item.getWidth() / 2f;
        float y = item.getTop() + item.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // DOWN and UP at the same point, 50 ms apart, make a tap rather than a drag.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private JsonObject session() {
        // Request body holding the rider's user_id as a string and the token copied as-is from the
        // signed-in rider.
        JsonObject body = new JsonObject();
        body.addProperty("user_id", rider.get("user_id").getAsString());
        body.add("token", rider.get("token"));
        return body;
    }

    /** A cash trip from the stand-in's first place, as the app's createtrip would send it. */
    private String createTrip() throws IOException {
        // Uses the first stored place and the first service type; the reply's trip_id is returned.
        JsonObject place = server.state.places.get(0);
        JsonObject body = session();
        body.add("service_type_id", server.state.types.get(0).get("id"));
        body.add("latitude", place.get("latitude"));
        body.add("longitude", place.get("longitude"));
        body.add("source_address", place.get("address"));
        body.addProperty("payment_mode", 1);
        return post("createtrip", body).get("trip_id").getAsString();
    }

    private JsonObject post(String path, JsonObject body) throws IOException {
        // Sends the body as JSON to the server's base URL plus path, using a new client per call.
        Request request = new Request.Builder().url(server.baseUrl() + path)
                .post(RequestBody.create(MediaType.parse("application/json"), body.toString())).build();
        // The call is synchronous; try-with-resources closes the response, and a body that is not
        // a JSON object makes getAsJsonObject throw.
        try (okhttp3.Response response = new OkHttpClient().newCall(request).execute()) {
            return JsonParser.parseString(response.body().string()).getAsJsonObject();
        }
    }
}
