/*
 * Drives the trip screen end to end under Robolectric. Each test creates a trip on the backend
 * server over HTTP and has the server accept it and step its status. It then launches the main
 * activity and acts on the shown trip fragment's views, dialogs, map, local broadcasts and clock,
 * checking both the screen and the server's trip record. Direct changes to server state happen
 * only inside blocks synchronized on that state. createTrip must run before launch, and view,
 * text, markerAt and routeTo work only while the trip fragment is added, because they go through
 * fragment().
 */
package app.ride.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.TestBackend.shown;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alianzago.user.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalnoria.eber.ChatActivity;
import com.jalnoria.eber.MainDrawerActivity;
import com.jalnoria.eber.components.CustomTitleDialog;
import com.jalnoria.eber.components.EditTextDialog;
import com.jalnoria.eber.components.PaymentSelectionDialog;
import com.jalnoria.eber.components.PlaceSearchDialog;
import com.jalnoria.eber.components.StatusDialog;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import testsupport.TestBackend;
import utils.PreferenceHelper;

/** The trip screen as MainDrawerActivity shows it for a trip that the driver side has accepted. */
@RunWith(RobolectricTestRunner.class)
public class TripFragmentTest {

    /**
     * Driver id the server must pick on acceptance. createTrip asserts that acceptTrip returns it,
     * and tests use it to read or change that driver's location, phone and position.
     */
    private static final String DRIVER = "driver_rahul";
    private BackendServer server;
    /**
     * The signed-in rider's record. Tests change its cards and emergency contacts in place, under
     * the server state lock, to steer payment and SOS paths.
     */
    private JsonObject rider;
    /**
     * The application-wide preference helper. It receives the trip id before each launch and holds
     * the call-masking flag the call-driver test switches.
     */
    private PreferenceHelper preferences;
    /**
     * Set by each createTrip. All lookups of the current trip in server.state.trips go through it,
     * so it is only valid after createTrip has run in the current test.
     */
    private String tripId;
    private MainDrawerActivity activity;
    /**
     * Kept beside the activity so a test can pause, stop, restart and resume it, which sends the
     * activity through a reload.
     */
    private ActivityController<MainDrawerActivity> controller;

    @Before
    public void setUp() throws Exception {
        // The server and signed-in rider come from the shared test backend. The rider JSON is
        // later changed in place, so later calls see those changes.
        server = TestBackend.get();
        rider = TestBackend.signIn();
        preferences = PreferenceHelper.getInstance(RuntimeEnvironment.getApplication());
        // Takes the same lock the tests take around every direct change to server state, so the
        // server never sees a half-ended set of trips.
        synchronized (server.state) {
            // Ends every trip of this rider before the test creates its own. Otherwise an earlier
            // open trip could be what the launched screen loads.
            endRiderTrips();
        }
    }

    // Load

    @Test
    public void loadShowsDriverMarkersAddressesTripNumberPaymentAndPromoAndLeavesAGoneTrip() throws Exception {
        // Opens the trip with a destination and no extra statuses, so the trip stays at the
        // accepted state with cash payment from createTrip.
        openTrip(true);
        JsonObject trip = server.state.trips.get(tripId);
        assertEquals("Rahul Sharma", text(R.id.tvDriverName));
        assertEquals("Honda City", text(R.id.tvCarModal));
        assertEquals("MH 01 AB 1234", text(R.id.tvCarNumber));
        assertEquals("4.8", text(R.id.tvRatting));
        // The toolbar lives in the activity, not the fragment, so it is read through
        // activity.findViewById rather than view().
        assertEquals("Trip #" + trip.get("unique_id").getAsInt(),
                ((TextView) activity.findViewById(R.id.tvToolbarTitle)).getText().toString());
        assertEquals("Gateway of India", text(R.id.tvPickupAddress));
        assertEquals("Marine Drive", text(R.id.tvDestinationAddress));
        // The driver's marker sits at the server's provider_location pair, read by pointOf as
        // latitude then longitude. markerAt matches it within 1e-4 degrees.
        assertNotNull(markerAt(pointOf(server.state.driver(DRIVER).getAsJsonArray("provider_location"))));
        assertNotNull(markerAt(latLng(place("place_gateway"))));
        assertNotNull(markerAt(latLng(place("place_marine_drive"))));
        // The payment spinner is expected to offer exactly two entries.
        assertEquals(2, ((Spinner) view(R.id.tripPaymentSpinner)).getAdapter().getCount());
        assertEquals(activity.getString(R.string.text_cash), text(R.id.tvSelectPayment));
        // No promo was given, so the promo button keeps its default prompt text.
        assertEquals(activity.getString(R.string.text_have_promocode), text(R.id.ivBtnPromo));

        synchronized (server.state) {
            // The trip is cancelled only on the server. The TRIP_START broadcast below is what
            // makes the screen reload it and notice.
            trip.addProperty("is_trip_cancelled", 1);
        }
        broadcast("eber.client.TRIP_START");
        // fragment() returns null once the trip fragment is no longer added, so this waits for the
        // screen to leave before checking for the map fragment.
        TestBackend.idleUntil(() -> fragment() == null);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("MapFragmentApp"));
    }

    // Progress

    @Test
    public void driverSideStatusesShowTheNoticesTheWaitTimerTheStartedTripAndTheFeedback() throws Exception {
        openTrip(true);
        // Each setTripStatus step is followed by waiting for its notice. Status 2 brings the
        // driver-started notice, 4 the arrival notice with the wait timer, and 6 the trip-started
        // notice.
        server.setTripStatus(tripId, 2);
        awaitNotice(R.string.text_driver_started);
        server.setTripStatus(tripId, 4);
        awaitNotice(R.string.text_driver_arrvied);
        assertEquals(View.VISIBLE, view(R.id.llWaitTime).getVisibility());
        server.setTripStatus(tripId, 6);
        awaitNotice(R.string.text_trip_started);
        // Once the trip has started, the cancel button reads SOS. The car model and plate labels
        // are reused for total time and total distance.
        assertEquals("SOS", text(R.id.btnTripCancel));
        assertEquals(activity.getString(R.string.text_total_time), text(R.id.tvLabelCarId));
        assertEquals(activity.getString(R.string.text_total_distance), text(R.id.tvLabelPlateNo));
        assertEquals(View.GONE, view(R.id.llWaitTime).getVisibility());

        LatLng onTheWay = latLng(place("place_csmt"));
        server.moveDriver(DRIVER, onTheWay.latitude, onTheWay.longitude);
        // Builds the text the distance label should show from the server's total_distance, with
        // two decimals plus " km". For example, 1.234 becomes "1.23 km".
        String distance = new java.text.DecimalFormat("0.00")
                .format(server.state.trips.get(tripId).get("total_distance").getAsDouble()) + " km";
        TestBackend.idleUntil(() -> text(R.id.tvCarNumber).equals(distance));
        assertEquals(distance, text(R.id.tvCarNumber));
        // Advances four seconds on the main looper before checking that the driver marker has
        // moved to the new point.
        clock(4);
        assertNotNull(markerAt(onTheWay));

        // Status 9 ends the trip on the driver side. The test waits for the feedback fragment to
        // be added to the activity.
        server.setTripStatus(tripId, 9);
        TestBackend.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("FeedbackFragment") != null);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("FeedbackFragment"));
    }

    // Route

    @Test
    public void withPathDrawingTheArrivalDrawsTheDirectionsRouteAndSavesIt() throws Exception {
        openTrip(true);
        server.setTripStatus(tripId, 2);
        awaitNotice(R.string.text_driver_started);
        server.setTripStatus(tripId, 4);
        JsonObject trip = server.state.trips.get(tripId);
        // Waits until the app has written a non-empty directions result back into the trip's saved
        // route field. The saved text is then expected to carry an "OK" status.
        TestBackend.idleUntil(() -> !trip.get("google_pick_up_location_to_destination_location").getAsString().isEmpty());
        assertTrue(trip.get("google_pick_up_location_to_destination_location").getAsString().contains("\"OK\""));
        // routeTo only accepts a line that starts near the pickup and ends near this point, so a
        // non-null result means the pickup-to-destination route was drawn.
        assertNotNull(routeTo(latLng(place("place_marine_drive"))));
    }

    @Test
    public void aSavedRouteIsDrawnInsteadOfANewOne() throws Exception {
        // A saved route that ends at CSMT, not at the trip's destination.
        String saved = get("api/directions/json?origin=18.922,72.8347&destination=18.9398,72.8355&key=k");
        // Creates the trip and moves it to arrival without launching. This lets the saved route be
        // planted before the screen first loads the trip.
        createTrip(true, null, 2, 4);
        synchronized (server.state) {
            server.state.trips.get(tripId).addProperty("google_pick_up_location_to_destination_location", saved);
        }
        launch();
        // The planted route ends at CSMT while the trip's destination is Marine Drive. A line to
        // CSMT with none to Marine Drive shows the screen drew the saved route instead of fetching
        // one.
        TestBackend.idleUntil(() -> routeTo(latLng(place("place_csmt"))) != null);
        assertNotNull(routeTo(latLng(place("place_csmt"))));
        assertNull(routeTo(latLng(place("place_marine_drive"))));
    }

    // Cancel

    @Test
    public void cancelNeedsAReasonSendsItAndReturnsToTheMap() throws Exception {
        openTrip(true);
        // Before the driver has started, the button still cancels. It opens a dialog found by its
        // confirm button, whose charge row must be hidden at this stage.
        view(R.id.btnTripCancel).performClick();
        Dialog dialog = dialogWith(R.id.btnIamSure);
        assertEquals(View.GONE, dialog.findViewById(R.id.llCancelCharge).getVisibility());
        // Confirming with no reason picked gives the valid-reason toast and leaves the dialog
        // showing.
        dialog.findViewById(R.id.btnIamSure).performClick();
        assertEquals(activity.getString(R.string.msg_plz_give_valid_reason), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        RadioButton reason = dialog.findViewById(R.id.rbReasonTwo);
        reason.performClick();
        dialog.findViewById(R.id.btnIamSure).performClick();
        TestBackend.idleUntil(() -> fragment() == null);
        JsonObject trip = server.state.trips.get(tripId);
        assertEquals(1, trip.get("is_trip_cancelled").getAsInt());
        // The server stores the picked radio button's label text as the cancel reason.
        assertEquals(reason.getText().toString(), trip.get("cancel_reason").getAsString());
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("MapFragmentApp"));
    }

    @Test
    public void aTypedReasonIsSentAndTheChargeShowsOnceTheDriverArrived() throws Exception {
        // Statuses 2 then 4 put the trip at driver arrival, which is when the cancel dialog shows
        // a charge.
        openTrip(true, 2, 4);
        view(R.id.btnTripCancel).performClick();
        Dialog dialog = dialogWith(R.id.btnIamSure);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.llCancelCharge).getVisibility());
        // The charge text only has to contain 50. The server later records the same 50 as the trip
        // total.
        assertTrue(((TextView) dialog.findViewById(R.id.tvCancelCharge)).getText().toString().contains("50"));
        // Choosing the other-reason option makes the typed text, not a radio label, the reason
        // sent to the server.
        dialog.findViewById(R.id.rbReasonOther).performClick();
        ((EditText) dialog.findViewById(R.id.etOtherReason)).setText("Booked by mistake");
        dialog.findViewById(R.id.btnIamSure).performClick();
        JsonObject trip = server.state.trips.get(tripId);
        TestBackend.idleUntil(() -> trip.get("is_trip_cancelled").getAsInt() == 1);
        assertEquals("Booked by mistake", trip.get("cancel_reason").getAsString());
        assertEquals(50, trip.get("total").getAsInt());
    }

    // SOS

    @Test
    public void sosCountsDownTenSecondsAndSendsTheLocationLink() throws Exception {
        // Statuses 2, 4 and 6 start the trip, so the cancel button has become SOS.
        openTrip(true, 2, 4, 6);
        // Baseline count, because the server's sent-message list is not cleared between tests.
        // Only messages past this index belong to this test.
        int sent = server.state.sentSms.size();
        view(R.id.btnTripCancel).performClick();
        TestBackend.idleUntil(() -> shown(CustomTitleDialog.class) != null);
        CustomTitleDialog countdown = shown(CustomTitleDialog.class);
        // After nine simulated seconds the countdown is still showing and nothing has been sent.
        // The tenth second closes it and triggers the send.
        clock(9);
        assertTrue(countdown.isShowing());
        assertEquals(sent, server.state.sentSms.size());
        clock(1);
        assertFalse(countdown.isShowing());
        TestBackend.idleUntil(() -> server.state.sentSms.size() > sent);
        JsonObject pickup = place("place_gateway");
        // launch put the device's location fix at the pickup, so the sent text must end with a
        // maps link built from the pickup's latitude and longitude.
        assertTrue(server.state.sentSms.get(sent).get("text").getAsString().endsWith(
                "https://www.google.co.in/maps/place/" + pickup.get("latitude").getAsDouble() + ","
                        + pickup.get("longitude").getAsDouble()));
    }

    @Test
    public void sosCancelSendsNothingSendSendsAtOnceAndNoContactOrPermissionStopsIt() throws Exception {
        openTrip(true, 2, 4, 6);
        int sent = server.state.sentSms.size();
        view(R.id.btnTripCancel).performClick();
        TestBackend.idleUntil(() -> shown(CustomTitleDialog.class) != null);
        // Pressing No on the countdown cancels it. Eleven more seconds plus half a second of
        // idling must still send nothing.
        shown(CustomTitleDialog.class).findViewById(R.id.btnNo).performClick();
        clock(11);
        TestBackend.idleFor(500);
        assertEquals(sent, server.state.sentSms.size());

        // The location-settings screen's result 38 starts the same countdown; send goes at once.
        LocationManager locationManager = activity.getSystemService(LocationManager.class);
        // With location switched off, pressing SOS opens a settings screen for result instead of
        // the countdown.
        shadowOf(locationManager).setLocationEnabled(false);
        view(R.id.btnTripCancel).performClick();
        TestBackend.idleUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(locationManager).setLocationEnabled(true);
        // Returning that result with location back on shows the countdown again. Pressing Yes
        // sends without waiting out the ten seconds.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        shown(CustomTitleDialog.class).findViewById(R.id.btnYes).performClick();
        TestBackend.idleUntil(() -> server.state.sentSms.size() > sent);
        // The expected count is exactly two messages past the baseline.
        assertEquals(sent + 2, server.state.sentSms.size());

        // With both location permissions denied, Yes on the countdown requests permission. The
        // request code is expected to be 2.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(
                android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        view(R.id.btnTripCancel).performClick();
        TestBackend.idleUntil(() -> shown(CustomTitleDialog.class) != null);
        shown(CustomTitleDialog.class).findViewById(R.id.btnYes).performClick();
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);

        synchronized (server.state) {
            // An empty emergency-contact list stops SOS before any countdown, with a toast and no
            // new message.
            rider.add("emergency_contacts", new JsonArray());
        }
        view(R.id.btnTripCancel).performClick();
        String noContact = activity.getString(R.string.text_no_emergency_contact);
        TestBackend.idleUntil(() -> noContact.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(noContact, ShadowToast.getTextOfLatestToast());
        assertEquals(sent + 2, server.state.sentSms.size());
    }

    // Call the driver

    @Test
    public void callDriverDialsOrWithMaskingAsksTheServerAndWaitsFiveSeconds() throws Exception {
        // With masking off, the call button dials the driver's number directly with ACTION_DIAL.
        preferences.putTwilioCallMaskEnable(false);
        openTrip(true);
        view(R.id.btnCallDriver).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+919811100001", dial.getDataString());

        // With masking on, the app asks the server to place the call. The server records the
        // call's target number and the app sends no dial intent.
        preferences.putTwilioCallMaskEnable(true);
        int calls = server.state.calls.size();
        view(R.id.btnCallDriver).performClick();
        // The call button is disabled while the masked call is pending. It comes back after five
        // simulated seconds, with the call notice showing meanwhile.
        TestBackend.idleUntil(() -> !view(R.id.btnCallDriver).isEnabled());
        assertEquals("+919811100001", server.state.calls.get(calls).get("to").getAsString());
        assertEquals(activity.getString(R.string.text_call_message), notice());
        clock(5);
        assertTrue(view(R.id.btnCallDriver).isEnabled());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void callDriverWithoutAPhoneShowsAToast() throws Exception {
        synchronized (server.state) {
            // An empty phone on the driver's record makes the call button show a toast and start
            // nothing.
            server.state.driver(DRIVER).addProperty("phone", "");
        }
        openTrip(true);
        view(R.id.btnCallDriver).performClick();
        assertEquals(activity.getString(R.string.text_phone_not_available), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    // Outstanding charge

    @Test
    public void anUnpaidCancelChargeGoesToStripeWhichFailsAndOffersPayAgainOrANewCard() throws Exception {
        openTrip(true, 2, 4);
        // Cancelling after arrival leaves a charge. Without a test answer that makes the charge
        // pay, the attempt ends in the payment-failed dialog.
        cancelWithReason();
        CustomTitleDialog failed = awaitPaymentFailed();
        assertEquals(activity.getString(R.string.text_add_new_card),
                ((TextView) failed.findViewById(R.id.btnNo)).getText().toString());
        // Yes retries the charge. The assertion on identity shows the retry fails again with a new
        // dialog, not the same one still open.
        failed.findViewById(R.id.btnYes).performClick();
        CustomTitleDialog again = awaitPaymentFailed();
        assertTrue(again != failed);
        // No, labelled add new card, opens the payment activity with is_from_invoice set. The
        // server's payment_status for the trip stays 0.
        again.findViewById(R.id.btnNo).performClick();
        Intent addCard = shadowOf(activity).getNextStartedActivity();
        assertEquals(com.jalnoria.eber.PaymentActivity.class.getName(), addCard.getComponent().getClassName());
        assertTrue(addCard.getBooleanExtra("is_from_invoice", false));
        assertEquals(0, server.state.trips.get(tripId).get("payment_status").getAsInt());
    }

    // Share ETA

    @Test
    public void shareEtaOnlyOnceStartedSendsTheReachText() throws Exception {
        openTrip(true, 2, 4);
        // Before the trip has started, sharing the ETA only shows a toast.
        view(R.id.ivEtaShare).performClick();
        assertEquals(activity.getString(R.string.msg_share_et_after_trip_start), ShadowToast.getTextOfLatestToast());
        server.setTripStatus(tripId, 6);
        awaitNotice(R.string.text_trip_started);
        // The driver is almost there: the time left is from the driver, not from the pickup.
        LatLng destination = latLng(place("place_marine_drive"));
        server.moveDriver(DRIVER, destination.latitude, destination.longitude);
        // Waits until the distance label no longer starts with 0.00, which means the driver's move
        // has reached the screen before sharing.
        TestBackend.idleUntil(() -> !text(R.id.tvCarNumber).startsWith("0.00"));
        view(R.id.ivEtaShare).performClick();
        TestBackend.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // The shared text names the destination's address, the driver's name and the time left.
        // Here that is 1 min because the driver sits at the destination.
        assertEquals("I will reach " + place("place_marine_drive").get("address").getAsString()
                + " with Rahul Sharma in 1 min", shared);
    }

    @Test
    public void shareEtaWithoutADestinationShowsAToast() throws Exception {
        // A trip created without a destination cannot share an ETA even after it has started. Only
        // a toast appears and no chooser is started.
        openTrip(false, 2, 4, 6);
        view(R.id.ivEtaShare).performClick();
        assertEquals(activity.getString(R.string.msg_with_out_destination_eta_not_share),
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    // Change the destination

    @Test
    public void aPlacePickedInTheSearchBecomesTheDestinationAndItsRoute() throws Exception {
        openTrip(true, 2, 4);
        view(R.id.tvDestinationAddress).performClick();
        // The destination address opens the place search dialog. Typing Juhu must give exactly one
        // result starting with Juhu before it is picked.
        PlaceSearchDialog search = shown(PlaceSearchDialog.class);
        ((EditText) search.findViewById(R.id.etPlaceSearch)).setText("Juhu");
        ListView places = search.findViewById(R.id.lvPlaces);
        TestBackend.idleUntil(() -> places.getCount() == 1 && places.getItemAtPosition(0).toString().startsWith("Juhu"));
        // Picking the place puts a marker there at once. The test then waits for the server to
        // hold the new address and coordinates and for a route from pickup to Juhu.
        places.performItemClick(null, 0, 0);
        LatLng juhu = latLng(place("place_juhu"));
        assertNotNull(markerAt(juhu));
        JsonObject trip = server.state.trips.get(tripId);
        TestBackend.idleUntil(() -> routeTo(juhu) != null);
        assertEquals(place("place_juhu").get("address").getAsString(), trip.get("destination_address").getAsString());
        assertEquals(juhu, pointOf(trip.getAsJsonArray("destination_location")));
        assertNotNull(routeTo(juhu));
        assertEquals("Juhu Beach", text(R.id.tvDestinationAddress));

        LatLng onTheWay = latLng(place("place_csmt"));
        server.moveDriver(DRIVER, onTheWay.latitude, onTheWay.longitude);
        // Each poll advances one simulated second until the driver marker reaches the new point.
        // The Juhu marker must still be there afterwards.
        TestBackend.idleUntil(() -> {
            clock(1);
            return markerAt(onTheWay) != null;
        });
        assertNotNull(markerAt(juhu));
    }

    // Payment mode

    @Test
    public void theCardButtonAndThePaymentDialogChangeThePaymentMode() throws Exception {
        openTrip(true);
        JsonObject trip = server.state.trips.get(tripId);
        // The card button asks the server to switch the mode. Payment mode 0 shows as card and 1
        // as cash.
        view(R.id.ivBtnCard).performClick();
        TestBackend.idleUntil(() -> trip.get("payment_mode").getAsInt() == 0);
        // After the mode reaches 0, a further 300 ms of idling shows that nothing later switches
        // it back.
        TestBackend.idleFor(300);
        assertEquals(0, trip.get("payment_mode").getAsInt());
        assertEquals(activity.getString(R.string.text_card), text(R.id.tvSelectPayment));

        view(R.id.ivSelectPayment).performClick();
        // Choosing cash in the payment dialog sets mode 1 and closes the dialog, so shown returns
        // null for it afterwards.
        shown(PaymentSelectionDialog.class).findViewById(R.id.tvPaymentCash).performClick();
        String cash = activity.getString(R.string.text_cash);
        TestBackend.idleUntil(() -> cash.equals(text(R.id.tvSelectPayment)));
        assertEquals(1, trip.get("payment_mode").getAsInt());
        assertEquals(cash, text(R.id.tvSelectPayment));
        assertNull(shown(PaymentSelectionDialog.class));
    }

    @Test
    public void aRefusedCardChangeShowsTheCashTheTripStillHas() throws Exception {
        synchronized (server.state) {
            // A rider with no cards gets the server's refusal toast, and the label keeps showing
            // the cash mode the trip still has.
            rider.add("cards", new JsonArray());
        }
        openTrip(true);
        view(R.id.ivBtnCard).performClick();
        String noCard = activity.getString(R.string.error_code_899);
        TestBackend.idleUntil(() -> noCard.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(noCard, ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.text_cash), text(R.id.tvSelectPayment));
    }

    @Test
    public void aModeThatVoidsThePromoAsksFirstRemovesItAndSendsTheMode() throws Exception {
        synchronized (server.state) {
            // The city setting at 0 makes a promo invalid for card payment. Switching to card
            // therefore first asks, with the promo-void message.
            server.state.city.addProperty("is_promo_apply_for_card", 0);
        }
        openTrip(true, "promo_flat100");
        view(R.id.ivSelectPayment).performClick();
        shown(PaymentSelectionDialog.class).findViewById(R.id.tvPaymentCard).performClick();
        CustomTitleDialog attention = shown(CustomTitleDialog.class);
        assertEquals(activity.getString(R.string.msg_promo_void),
                ((TextView) attention.findViewById(R.id.tvDialogMessage)).getText().toString());
        // Confirming clears promo_id on the server and sets payment mode 0. The test waits until
        // both the promo and payment labels have updated.
        attention.findViewById(R.id.btnYes).performClick();
        String noPromo = activity.getString(R.string.text_have_promocode);
        String card = activity.getString(R.string.text_card);
        JsonObject trip = server.state.trips.get(tripId);
        TestBackend.idleUntil(() -> noPromo.equals(text(R.id.ivBtnPromo)) && card.equals(text(R.id.tvSelectPayment)));
        assertEquals("", trip.get("promo_id").getAsString());
        assertEquals(0, trip.get("payment_mode").getAsInt());
        assertEquals(noPromo, text(R.id.ivBtnPromo));
        assertEquals(card, text(R.id.tvSelectPayment));
    }

    // Promo

    @Test
    public void aPromoCodeIsAppliedToTheTripAndRemovedAgain() throws Exception {
        openTrip(true);
        view(R.id.ivBtnPromo).performClick();
        EditTextDialog dialog = shown(EditTextDialog.class);
        // Confirming an empty code gives the enter-code toast without a server call.
        dialog.findViewById(R.id.btnYes).performClick();
        assertEquals(activity.getString(R.string.text_enter_promo_code), ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.etDialogEditText)).setText("NOPE");
        // An unknown code gets the server's error toast and the dialog stays open for another try.
        dialog.findViewById(R.id.btnYes).performClick();
        TestBackend.idleUntil(() -> activity.getString(R.string.error_code_417).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(dialog.isShowing());

        ((EditText) dialog.findViewById(R.id.etDialogEditText)).setText("FIRST20");
        dialog.findViewById(R.id.btnYes).performClick();
        JsonObject trip = server.state.trips.get(tripId);
        // The promo button's tag is TRUE while a promo is applied and FALSE once it is removed.
        // The tests wait on the tag rather than the text.
        TestBackend.idleUntil(() -> Boolean.TRUE.equals(view(R.id.ivBtnPromo).getTag()));
        assertEquals("promo_first20", trip.get("promo_id").getAsString());
        assertEquals("Promo applied. Tap to remove.", text(R.id.ivBtnPromo));
        assertFalse(dialog.isShowing());

        // With a promo applied, tapping the button removes the promo instead of opening the
        // dialog.
        view(R.id.ivBtnPromo).performClick();
        TestBackend.idleUntil(() -> Boolean.FALSE.equals(view(R.id.ivBtnPromo).getTag()));
        assertEquals("", trip.get("promo_id").getAsString());
        assertEquals(activity.getString(R.string.text_have_promocode), text(R.id.ivBtnPromo));
    }

    /** A promo, payment or destination change that fails on the network closes its loader. */
    @Test
    public void changesThatFailOnTheNetworkCloseTheirLoader() throws Exception {
        // Starts with a promo applied, so the first tap below is a removal. Each change runs while
        // the network fails.
        openTrip(true, "promo_flat100");
        TestBackend.failNetwork(true);
        view(R.id.ivBtnPromo).performClick();
        TestBackend.awaitLoaderClosed();
        view(R.id.ivBtnCard).performClick();
        TestBackend.awaitLoaderClosed();
        // The failed card change leaves the label at cash.
        assertEquals(activity.getString(R.string.text_cash), text(R.id.tvSelectPayment));
        view(R.id.tvDestinationAddress).performClick();
        PlaceSearchDialog search = shown(PlaceSearchDialog.class);
        ((EditText) search.findViewById(R.id.etPlaceSearch)).setText("Juhu");
        ListView places = search.findViewById(R.id.lvPlaces);
        TestBackend.idleUntil(() -> places.getCount() == 1);
        places.performItemClick(null, 0, 0);
        TestBackend.awaitLoaderClosed();

        TestBackend.failNetwork(false);
        // Turns the network back on only long enough to remove the promo. Then the apply path
        // through the dialog can fail on the network too, and the dialog must stay open.
        view(R.id.ivBtnPromo).performClick();
        TestBackend.idleUntil(() -> Boolean.FALSE.equals(view(R.id.ivBtnPromo).getTag()));
        TestBackend.failNetwork(true);
        view(R.id.ivBtnPromo).performClick();
        EditTextDialog dialog = shown(EditTextDialog.class);
        ((EditText) dialog.findViewById(R.id.etDialogEditText)).setText("FIRST20");
        dialog.findViewById(R.id.btnYes).performClick();
        TestBackend.awaitLoaderClosed();
        assertTrue(dialog.isShowing());
    }

    // Chat

    @Test
    public void chatOpensTheChatScreenAndAnUnreadDriverMessageShowsTheBadge() throws Exception {
        openTrip(true);
        view(R.id.btnChat).performClick();
        assertEquals(ChatActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // A database child under the trip id with type 11 and is_read false shows the unread
        // badge. Rewriting it with is_read true hides the badge.
        Map<String, Object> message = new HashMap<>();
        message.put("type", 11);
        message.put("is_read", false);
        FirebaseDatabase.getInstance().getReference().child(tripId).child("m1").setValue(message);
        TestBackend.idleUntil(() -> view(R.id.ivHaveMessage).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, view(R.id.ivHaveMessage).getVisibility());
        message.put("is_read", true);
        FirebaseDatabase.getInstance().getReference().child(tripId).child("m1").setValue(message);
        TestBackend.idleUntil(() -> view(R.id.ivHaveMessage).getVisibility() == View.GONE);
        assertEquals(View.GONE, view(R.id.ivHaveMessage).getVisibility());
    }

    // Broadcasts

    @Test
    public void broadcastsReloadTheTripOrShowTheDriversCancelAndLeave() throws Exception {
        openTrip(true);
        synchronized (server.state) {
            // The driver set off; only the push notification's broadcast tells the app.
            server.state.trips.get(tripId).addProperty("is_provider_status", 2);
        }
        broadcast("eber.client.PROVIDER_STARTED");
        awaitNotice(R.string.text_driver_started);

        synchronized (server.state) {
            server.state.trips.get(tripId).addProperty("is_trip_cancelled", 1);
        }
        broadcast("eber.client.TRIP_CANCEL_BY_PROVIDER");
        // A cancel by the driver shows a trip-cancelled dialog. Within one idle second the trip
        // fragment is gone and the map fragment is back.
        CustomTitleDialog cancelled = shown(CustomTitleDialog.class);
        assertEquals(activity.getString(R.string.text_trip_cancelled),
                ((TextView) cancelled.findViewById(R.id.tvDialogTitle)).getText().toString());
        TestBackend.idleFor(1000);
        assertNull(fragment());
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("MapFragmentApp"));
    }

    // The rules: handleTripStatus's one-time notices

    @Test
    public void eachNoticeShowsOnceAndAScreenOpenedAtArrivalStillGetsItsNotice() throws Exception {
        // Opening the screen when the trip is already at arrival still shows the arrival notice
        // once.
        openTrip(true, 2, 4);
        awaitNotice(R.string.text_driver_arrvied);
        shown(StatusDialog.class).findViewById(R.id.btnOk).performClick();
        // After the notice is dismissed, a repeated arrival broadcast and 1.5 seconds of idling
        // must show no notice. The same holds for the start broadcast after status 6.
        broadcast("eber.client.PROVIDER_ARRIVED");
        TestBackend.idleFor(1500);
        assertNull(notice());
        server.setTripStatus(tripId, 6);
        awaitNotice(R.string.text_trip_started);
        shown(StatusDialog.class).findViewById(R.id.btnOk).performClick();
        broadcast("eber.client.TRIP_START");
        TestBackend.idleFor(1500);
        assertNull(notice());
        assertEquals("SOS", text(R.id.btnTripCancel));
    }

    @Test
    public void aReloadAfterSkippedStatusesStillStartsTheTripOnce() throws Exception {
        openTrip(true);
        // In the background the driver arrives and starts; only the reload on return sees 6.
        controller.pause().stop();
        server.setTripStatus(tripId, 2);
        server.setTripStatus(tripId, 4);
        server.setTripStatus(tripId, 6);
        controller.restart().resume();
        // The skipped arrival notice does not appear. The started notice and started layout appear
        // once, and a later TRIP_START broadcast adds no second notice.
        awaitNotice(R.string.text_trip_started);
        assertEquals("SOS", text(R.id.btnTripCancel));
        assertEquals(activity.getString(R.string.text_total_time), text(R.id.tvLabelCarId));
        shown(StatusDialog.class).findViewById(R.id.btnOk).performClick();
        broadcast("eber.client.TRIP_START");
        TestBackend.idleFor(1500);
        assertNull(notice());
    }

    // The rules: the wait timer's count

    @Test
    public void theWaitTimerCountsUpFromTheServersWaitAndSwitchesItsLabelWhenPaidWaitingStarts() throws Exception {
        createTrip(true, null, 2, 4);
        synchronized (server.state) {
            // Paid waiting starts 3 minutes after the arrival: here in at most 20 seconds.
            server.state.trips.get(tripId).addProperty("arrived_at", System.currentTimeMillis() - 160_000);
        }
        launch();
        TestBackend.idleUntil(() -> !text(R.id.tvWaitTimeValue).isEmpty());
        assertEquals(activity.getString(R.string.text_wait_time_start_after), text(R.id.tvWaitTimeLabel));
        // Reads the countdown by stripping the s suffix. For example, "17s" gives 17 seconds to
        // advance.
        int startsIn = Integer.parseInt(text(R.id.tvWaitTimeValue).replace("s", ""));
        assertTrue(startsIn >= 1 && startsIn <= 20);
        // Advancing exactly that many seconds brings the count to 0s with the label still saying
        // starts after. Five more seconds count up to 5s under the paid-waiting label.
        clock(startsIn);
        assertEquals("0s", text(R.id.tvWaitTimeValue));
        assertEquals(activity.getString(R.string.text_wait_time_start_after), text(R.id.tvWaitTimeLabel));
        clock(5);
        assertEquals("5s", text(R.id.tvWaitTimeValue));
        assertEquals(activity.getString(R.string.text_wait_time), text(R.id.tvWaitTimeLabel));
    }

    @Test
    public void aFixedFareTripHasNoWaitTimer() throws Exception {
        createTrip(true, null, 2, 4);
        synchronized (server.state) {
            // A fixed-fare flag on the trip hides the wait timer row even at driver arrival.
            server.state.trips.get(tripId).addProperty("is_fixed_fare", true);
        }
        launch();
        awaitNotice(R.string.text_driver_arrvied);
        assertEquals(View.GONE, view(R.id.llWaitTime).getVisibility());
    }

    // The rules: the payment-status branches

    @Test
    public void aChargeThatStripePaysIsConfirmedAndReturnsToTheMap() throws Exception {
        // Makes the card gateway answer the charge as paid. The cancel then records payment_status
        // 1 and returns to the map instead of showing a failure.
        com.stripe.android.Stripe.setAnswerPaidForTest(true);
        openTrip(true, 2, 4);
        cancelWithReason();
        TestBackend.idleUntil(() -> fragment() == null);
        assertEquals(1, server.state.trips.get(tripId).get("payment_status").getAsInt());
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("MapFragmentApp"));
    }

    @Test
    public void anHtmlFormOpensThePaymentScreenWhoseUnpaidReturnShowsTheFailure() throws Exception {
        createTrip(true, null, 2, 4);
        synchronized (server.state) {
            // Gateway type 12 leads the cancel charge to start the payment-form activity for
            // result instead of charging in place.
            server.state.trips.get(tripId).addProperty("payment_gateway_type", 12);
        }
        launch();
        cancelWithReason();
        TestBackend.idleUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent form = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(com.jalnoria.eber.PaystackPaymentActivity.class.getName(), form.getComponent().getClassName());

        // Builds that activity from the intent it was started with. Its web view is loaded with
        // data containing the trip id, and pressing back sets RESULT_CANCELED.
        Activity payment = Robolectric.buildActivity(com.jalnoria.eber.PaystackPaymentActivity.class, form).setup().get();
        assertTrue(shadowOf((android.webkit.WebView) payment.findViewById(R.id.wvPaymentForm))
                .getLastLoadDataWithBaseURL().data.contains(tripId));
        payment.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(payment).getResultCode());

        // Feeding the cancelled result back shows the failure dialog with only one button, plus a
        // payment-cancel toast.
        shadowOf(activity).receiveResult(form, Activity.RESULT_CANCELED, null);
        CustomTitleDialog failed = awaitPaymentFailed();
        assertEquals(activity.getString(R.string.msg_payment_failed_for_payu),
                ((TextView) failed.findViewById(R.id.tvDialogMessage)).getText().toString());
        assertEquals(View.GONE, failed.findViewById(R.id.btnNo).getVisibility());
        assertEquals(activity.getString(R.string.error_payment_cancel), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void requiredParamsAreAskedThenTheGatewayRefusesUnlessATestMakesItPay() throws Exception {
        createTrip(true, null, 2, 4);
        synchronized (server.state) {
            // Gateway type 11 asks for two required values in turn before charging. The gateway
            // refuses until the server is set to answer paid.
            server.state.trips.get(tripId).addProperty("payment_gateway_type", 11);
        }
        launch();
        cancelWithReason();
        givePinAndOtp();
        CustomTitleDialog failed = awaitPaymentFailed();
        assertEquals(activity.getString(R.string.error_code_561), ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.state.trips.get(tripId).get("payment_status").getAsInt());

        // Yes on the failure dialog retries and asks for both values again. This time the charge
        // succeeds, the trip is marked paid and the screen closes.
        server.state.setAnswerPaidForTest(true);
        failed.findViewById(R.id.btnYes).performClick();
        givePinAndOtp();
        TestBackend.idleUntil(() -> fragment() == null);
        assertEquals(1, server.state.trips.get(tripId).get("payment_status").getAsInt());
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("MapFragmentApp"));
    }

    @Test
    public void aRiderWithoutACardGetsTheOneButtonFailure435() throws Exception {
        synchronized (server.state) {
            // A rider with no cards gets the failure dialog with Yes hidden and only No left.
            rider.add("cards", new JsonArray());
        }
        openTrip(true, 2, 4);
        cancelWithReason();
        CustomTitleDialog failed = awaitPaymentFailed();
        assertEquals(View.GONE, failed.findViewById(R.id.btnYes).getVisibility());
        assertEquals(View.VISIBLE, failed.findViewById(R.id.btnNo).getVisibility());
    }

    // helpers

    private void endRiderTrips() {
        // Marks each of this rider's trips cancelled and paid. Clears every driver's trip id so
        // acceptTrip can assign the driver again.
        for (JsonObject trip : server.state.trips.values()) {
            if (trip.get("user_id").getAsString().equals(rider.get("user_id").getAsString())) {
                trip.addProperty("is_trip_cancelled", 1);
                trip.addProperty("payment_status", 1);
            }
        }
        server.state.drivers.forEach(driver -> driver.addProperty("trip_id", ""));
    }

    /**
     * With no statuses the loop in createTrip runs zero times, and the trip stays at the accepted
     * state.
     */
    private void openTrip(boolean withDestination, int... statuses) throws Exception {
        createTrip(withDestination, null, statuses);
        launch();
    }

    private void openTrip(boolean withDestination, String promoId) throws Exception {
        createTrip(withDestination, promoId);
        launch();
    }

    /** A trip from the Gateway of India created on the stand-in, accepted by the driver side and moved on. */
    private void createTrip(boolean withDestination, String promoId, int... statuses) throws Exception {
        JsonObject pickup = place("place_gateway");
        JsonObject request = new JsonObject();
        // Payment mode 1 starts every trip as cash. A null promoId makes Gson store promo_id as
        // JSON null.
        request.addProperty("user_id", rider.get("user_id").getAsString());
        request.addProperty("token", rider.get("token").getAsString());
        request.addProperty("service_type_id", "type_sedan");
        request.addProperty("payment_mode", 1);
        request.addProperty("latitude", pickup.get("latitude").getAsDouble());
        request.addProperty("longitude", pickup.get("longitude").getAsDouble());
        request.addProperty("source_address", pickup.get("address").getAsString());
        request.addProperty("promo_id", promoId);
        if (withDestination) {
            JsonObject destination = place("place_marine_drive");
            request.addProperty("d_latitude", destination.get("latitude").getAsDouble());
            request.addProperty("d_longitude", destination.get("longitude").getAsDouble());
            request.addProperty("destination_address", destination.get("address").getAsString());
        }
        // post throws if the response is not a JSON object, and the get fails if no trip_id came
        // back.
        tripId = post("createtrip", request).get("trip_id").getAsString();
        // The trip id goes into preferences before launch. launch then waits for the trip screen
        // rather than the map.
        preferences.putTripId(tripId);
        // Acceptance must go to the expected driver, then the given statuses are applied in the
        // order passed.
        assertEquals(DRIVER, server.acceptTrip(tripId));
        for (int status : statuses) {
            server.setTripStatus(tripId, status);
        }
    }

    /** The app starts as the launcher does; the device is at the pickup. */
    private void launch() throws Exception {
        // setup runs the activity through create, start and resume. The wait below holds until the
        // trip fragment has a view and the driver's name is filled, meaning the trip has loaded.
        controller = Robolectric.buildActivity(MainDrawerActivity.class).setup();
        activity = controller.get();
        TestBackend.idleUntil(() -> fragment() != null && fragment().getView() != null
                && !text(R.id.tvDriverName).isEmpty());
        assertNotNull("trip screen", fragment());
        // The location fix is set only after the screen is up. Idling the main looper afterwards
        // runs the callbacks it queued.
        TestBackend.locationFixAt(place("place_gateway"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void givePinAndOtp() throws InterruptedException {
        // The two values are entered in order, each into the next required-param dialog once it
        // appears.
        for (String value : new String[]{"1234", "654321"}) {
            TestBackend.idleUntil(() -> shown(com.jalnoria.eber.components.RequiredParamDialog.class) != null);
            Dialog dialog = shown(com.jalnoria.eber.components.RequiredParamDialog.class);
            ((EditText) dialog.findViewById(R.id.etRequiredParam)).setText(value);
            dialog.findViewById(R.id.btnYes).performClick();
        }
    }

    private void cancelWithReason() {
        view(R.id.btnTripCancel).performClick();
        // Picks the first reason so the cancel goes through without a validation toast.
        Dialog dialog = dialogWith(R.id.btnIamSure);
        dialog.findViewById(R.id.rbReasonOne).performClick();
        dialog.findViewById(R.id.btnIamSure).performClick();
    }

    private CustomTitleDialog awaitPaymentFailed() throws InterruptedException {
        String title = activity.getString(R.string.text_payment_failed);
        // Waits for a CustomTitleDialog whose title is payment failed, since other dialogs of that
        // class, such as the SOS countdown, share the class.
        TestBackend.idleUntil(() -> shown(CustomTitleDialog.class) != null && title.equals(((TextView)
                shown(CustomTitleDialog.class).findViewById(R.id.tvDialogTitle)).getText().toString()));
        CustomTitleDialog dialog = shown(CustomTitleDialog.class);
        assertEquals(title, ((TextView) dialog.findViewById(R.id.tvDialogTitle)).getText().toString());
        return dialog;
    }

    private void broadcast(String action) {
        // LocalBroadcastManager delivers through a main-thread handler, so the main looper is
        // idled to run the receivers before returning.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JsonObject place(String id) {
        // The get throws if no place has this id.
        return server.state.places.stream().filter(p -> p.get("place_id").getAsString().equals(id))
                .findFirst().get();
    }

    private static LatLng latLng(JsonObject place) {
        return new LatLng(place.get("latitude").getAsDouble(), place.get("longitude").getAsDouble());
    }

    private static LatLng pointOf(JsonArray point) {
        // Reads index 0 as latitude and index 1 as longitude.
        return new LatLng(point.get(0).getAsDouble(), point.get(1).getAsDouble());
    }

    private JsonObject post(String path, JsonObject body) throws Exception {
        // Builds an absolute URL by appending the path to the server's base URL, and sends the
        // body as JSON.
        return call(new Request.Builder().url(server.baseUrl() + path)
                .post(RequestBody.create(MediaType.parse("application/json"), body.toString())).build());
    }

    private String get(String pathAndQuery) throws Exception {
        // Returns the response object re-serialized as JSON text. The saved-route test stores this
        // text in the trip as is.
        return call(new Request.Builder().url(server.baseUrl() + pathAndQuery).build()).toString();
    }

    private static JsonObject call(Request request) throws Exception {
        // A new client is used per call, and try-with-resources closes the response after the body
        // is read.
        try (okhttp3.Response response = new OkHttpClient().newCall(request).execute()) {
            return JsonParser.parseString(response.body().string()).getAsJsonObject();
        }
    }

    private TripFragment fragment() {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("tripFragment");
        // Returns null when the fragment is missing or no longer added, which idleUntil conditions
        // use to detect the screen leaving.
        return fragment != null && fragment.isAdded() ? (TripFragment) fragment : null;
    }

    private View view(int id) {
        // Throws NullPointerException if the trip fragment is not added, so callers must run while
        // the trip screen is showing.
        return fragment().getView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private GoogleMap map() {
        // The one-element array lets the lambda hand back the map. Idling the main looper runs the
        // callback, and the result stays null if no map was delivered.
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) view(R.id.tripMapView)).getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    private static boolean near(LatLng a, LatLng b) {
        // 1e-4 degrees is about 11 metres of latitude, loose enough for rounding of stored
        // coordinates.
        return Math.abs(a.latitude - b.latitude) < 1e-4 && Math.abs(a.longitude - b.longitude) < 1e-4;
    }

    private Marker markerAt(LatLng point) {
        // Returns the first marker within that tolerance, or null.
        return map().getMarkersForTest().stream().filter(m -> near(m.getPosition(), point)).findFirst().orElse(null);
    }

    /** The route line drawn from the pickup to this point, or null. */
    private Polyline routeTo(LatLng end) {
        LatLng pickup = latLng(place("place_gateway"));
        for (Polyline line : map().getPolylinesForTest()) {
            List<LatLng> points = line.getPoints();
            // A line counts only with at least two points, its first near the pickup and its last
            // near the end point. Routes from elsewhere are ignored.
            if (points.size() > 1 && near(points.get(0), pickup) && near(points.get(points.size() - 1), end)) {
                return line;
            }
        }
        return null;
    }

    private static Dialog dialogWith(int viewId) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Returns the first showing dialog that contains the view, or null. Callers then fail
            // when they use the result.
            if (dialog.isShowing() && dialog.findViewById(viewId) != null) {
                return dialog;
            }
        }
        return null;
    }

    /** The message of the trip notice showing, or null. */
    private static String notice() {
        StatusDialog dialog = shown(StatusDialog.class);
        // Returns null when no status dialog is shown.
        return dialog == null ? null : ((TextView) dialog.findViewById(R.id.tvDialogMessage)).getText().toString();
    }

    private void awaitNotice(int message) throws InterruptedException {
        String expected = activity.getString(message);
        // Waits until the showing notice carries this message, then asserts it so a timeout still
        // reports the mismatch.
        TestBackend.idleUntil(() -> expected.equals(notice()));
        assertEquals(expected, notice());
    }

    private static void clock(int seconds) {
        // Moves the main looper's clock forward and runs everything that falls due in that span,
        // which drives the screen's timers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
