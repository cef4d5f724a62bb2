/*
 * Robolectric tests drive MainDrawerActivity against the shared test backend, reading and changing
 * its State directly, and check map markers, dialogs, toasts and the trips that land on the
 * server. launch signs in and builds the activity. start also gives a location fix and waits for
 * the types, the drivers and the saved home. idleUntil moves the main looper clock on in 50 ms
 * steps while TestBackend waits for a condition. Expected ETAs and fares are recomputed here from
 * backend data by meters and fare. setUp keeps a copy of trip_1 and the trip count; tearDown lets
 * late replies land, destroys the activity and restores the default time zone.
 */
package app.ride.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alianzago.user.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalnoria.eber.DestinationSelectionActivity;
import com.jalnoria.eber.MainDrawerActivity;
import com.jalnoria.eber.PaymentActivity;
import com.jalnoria.eber.components.EditTextDialog;
import com.jalnoria.eber.components.FareEstimateDialog;
import com.jalnoria.eber.models.singleton.AddressUtils;
import com.jalnoria.eber.models.singleton.CurrentTrip;

import java.text.DecimalFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import api.ParseContent;
import backend.BackendServer;
import backend.State;
import testsupport.TestBackend;
import utils.CurrencyHelper;
import utils.PreferenceHelper;
import utils.SocketHelper;

/** The map screen's jobs as MainDrawerActivity shows them, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class RideRequestFragmentTest {

    /**
     * Used twice: put into the rider's record by startOnWaitingTrip and sent as the broadcast
     * extra by corporateRequest. Its status starts at 0; accepting is checked by the server record
     * turning to 1.
     */
    private static final String CORPORATE_REQUEST =
            "{\"id\":\"corp_acme\",\"name\":\"Acme Logistics\",\"phone\":\"+912240001111\",\"status\":0}";
    private BackendServer server;
    private State state;
    private ActivityController<MainDrawerActivity> controller;
    private MainDrawerActivity activity;
    /**
     * Template for addTrip, deep-copied so edits to added trips never change trip_1 itself.
     */
    private JsonObject seedTrip;
    /**
     * Baseline for awaitNewTrip, which expects exactly one trip more than this.
     */
    private int seedTrips;
    /**
     * JUnit builds a new instance for each test, so this is the zone in force before the test;
     * several tests change it.
     */
    private final TimeZone savedZone = TimeZone.getDefault();

    @Before
    public void setUp() throws Exception {
        server = TestBackend.get();
        state = server.state;
        // The copy and count are taken under the state's lock, as the other trip reads and writes
        // here are.
        synchronized (state) {
            seedTrip = state.trips.get("trip_1").deepCopy();
            seedTrips = state.trips.size();
        }
        // Each test starts as a fresh app on a device that has no fix yet.
        LocationManager locations = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        // Clears any fix left by an earlier test, so the screen waits for
        // TestBackend.locationFixAt or for a fix the test sets itself.
        for (String provider : locations.getAllProviders()) {
            shadowOf(locations).setLastKnownLocation(provider, null);
        }
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) {
            // Replies still on their way land while the screen lives, not in the next test.
            long end = System.currentTimeMillis() + 700;
            idleUntil(() -> System.currentTimeMillis() >= end);
            controller.pause().stop().destroy();
        }
        // Restored after the activity is gone, because rideLater and the scheduling tests set
        // their own default zone.
        TimeZone.setDefault(savedZone);
    }

    // Pickup

    @Test
    public void locationFixNamesThePickupAndLoadsTheCityTypes() throws Exception {
        JsonObject gateway = place("place_gateway");
        start("place_gateway");
        // The camera is checked against the fix to within 1e-9 degrees, so it must be centred on
        // the place exactly.
        assertEquals(gateway.get("latitude").getAsDouble(), map().getCameraPosition().target.latitude, 1e-9);
        assertEquals(gateway.get("longitude").getAsDouble(), map().getCameraPosition().target.longitude, 1e-9);
        assertEquals(gateway.get("address").getAsString(), AddressUtils.getInstance().getPickupAddress());
        RecyclerView list = activity.findViewById(R.id.rcvMapVehicleType);
        // Three types come back for the city; position 1 is both the Sedan and the one selected
        // when no type is marked default.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Sedan", typeName(list, 1));
        assertTrue(list.findViewHolderForAdapterPosition(1).itemView.isSelected());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvEberRental).getVisibility());
        assertEquals(activity.getString(R.string.text_cash), text(R.id.tvPaymentType));
    }

    /** The device already knows where it is when the screen opens; its platform Geocoder names the place. */
    @Test
    public void knownLocationNamedByThePlatformGeocoderOutsideTheCityShowsNoService() throws Exception {
        // The place is given to the shadow Geocoder and as a GPS last-known location before
        // launch, so the screen names the pickup without any fix from TestBackend.
        JsonObject pune = place("place_shaniwar_wada");
        Address address = new Address(java.util.Locale.US);
        address.setAddressLine(0, pune.get("address").getAsString());
        address.setCountryName("India");
        address.setCountryCode("IN");
        address.setLatitude(pune.get("latitude").getAsDouble());
        address.setLongitude(pune.get("longitude").getAsDouble());
        shadowOf(new Geocoder(RuntimeEnvironment.getApplication())).setFromLocation(List.of(address));
        Location known = new Location(LocationManager.GPS_PROVIDER);
        known.setLatitude(address.getLatitude());
        known.setLongitude(address.getLongitude());
        known.setTime(System.currentTimeMillis());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, known);
        launch();
        idleUntil(() -> activity.findViewById(R.id.llNoService).getVisibility() == View.VISIBLE);
        assertEquals(pune.get("address").getAsString(), AddressUtils.getInstance().getPickupAddress());
        // Outside the city the no-service panel shows the error_code_1002 string and the ride
        // panel is gone.
        assertEquals(activity.getString(R.string.error_code_1002), text(R.id.tvMessageNoService));
        assertEquals(View.GONE, activity.findViewById(R.id.llRideView).getVisibility());
    }

    // Drivers

    @Test
    public void driversShowAsMarkersWithOneEtaAndFollowTheirSocket() throws Exception {
        start("place_gateway");
        assertEquals(List.of("driver_rahul", "driver_priya", "driver_imran", "driver_sunita"), carsOnMap());
        // ETA seconds = metres from the pickup to driver_rahul divided by 30 km/h in m/s (30000 /
        // 3600 ≈ 8.333). For example, 2500 m gives 300 s.
        double seconds = Math.round(meters(point(place("place_gateway")), point(state.driver("driver_rahul"), "provider_location"))
                / (30000.0 / 3600));
        // DecimalFormat("##") rounds the minutes to a whole number, so 300 s gives "ETA : 5 min".
        String eta = "ETA : " + new DecimalFormat("##").format(seconds / 60) + " min";
        click(R.id.llHomeAddress);
        // Tapping the saved home starts a new driver search; only two drivers remain, and the ETA
        // shown is rahul's.
        idleUntil(() -> carsOnMap().equals(List.of("driver_rahul", "driver_sunita")) && text(R.id.tvMapEta).equals(eta));
        assertEquals(eta, text(R.id.tvMapEta));

        tapType(2, false);
        idleUntil(() -> carsOnMap().equals(List.of("driver_imran")));

        // The move is sent only once the app's socket is up, so the server's location event can
        // reach it.
        idleUntil(() -> SocketHelper.getInstance().getSocket().connected());
        server.moveDriver("driver_imran", 18.9300, 72.8300);
        // The same driver's marker must be at the new position, not a second marker.
        idleUntil(() -> carsOnMap().equals(List.of("driver_imran")) && markerAt(18.9300, 72.8300) != null);
    }

    // Destination

    @Test
    public void whereToPicksANamedDestinationAndShowsTheStandInFare() throws Exception {
        start("place_gateway");
        click(R.id.cardWhereTo);
        // Robolectric only records the started activity, so the picker is built by hand from the
        // same intent.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(DestinationSelectionActivity.class.getName(), request.getComponent().getClassName());
        DestinationSelectionActivity picker = Robolectric.buildActivity(DestinationSelectionActivity.class, request)
                .setup().get();
        ((EditText) picker.findViewById(R.id.etDestinationSearch)).setText("Juhu");
        ListView places = picker.findViewById(R.id.lvDestinationPlaces);
        idleUntil(() -> places.getAdapter().getCount() == 1);
        // Picking the only match after typing "Juhu" ends the picker with result code 1.
        places.performItemClick(places.getAdapter().getView(0, null, places), 0, 0);
        assertEquals(1, shadowOf(picker).getResultCode());
        // The result is handed back with null data, so the screen gets the destination from
        // somewhere other than the intent.
        shadowOf(activity).receiveResult(request, 1, null);

        // The fare is computed from the Sedan's prices between the two places and formatted as
        // INR, and must equal the estimate text.
        String fare = money(fare(state.type("type_sedan"), point(place("place_gateway")), point(place("place_juhu"))));
        idleUntil(() -> text(R.id.tvFareEst).equals(fare));
        // Waits until no reply is pending, so the asserts below see the settled screen.
        TestBackend.awaitReplies();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llMapAddress).getVisibility());
        assertEquals("Gateway of India", text(R.id.tvMapPickupAddress));
        assertEquals("Juhu Beach", text(R.id.tvMapDestinationAddress));
        // One marker at the pickup point; the destination marker is told apart by its title.
        assertNotNull(markerAt(18.9220, 72.8347));
        assertEquals(activity.getString(R.string.text_destination), markerAt(19.0988, 72.8267).getTitle());

        click(R.id.llFareEstimate);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof FareEstimateDialog);
        assertEquals("Sedan", text(dialog, R.id.tvFareTypeName));
        assertEquals(fare, text(dialog, R.id.tvFareTotal));
        assertTrue(text(dialog, R.id.tvFareDistancePrice).startsWith(money(15)));
        dialog.findViewById(R.id.btnFareClose).performClick();

        // Back is sent as a down and an up, as a key press arrives; it closes the address panel
        // and clears the destination.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llWhereToGo).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.llMapAddress).getVisibility());
        assertEquals("", AddressUtils.getInstance().getDestinationAddress());
    }

    // Payment mode

    @Test
    public void paymentSelectorOffersTheAllowedModesAndAsksBeforeVoidingAPromo() throws Exception {
        // With promo not allowed for card, a switch to card while a promo is applied must ask
        // first; yes switches to card and hides the promo button.
        state.city.addProperty("is_promo_apply_for_card", 0);
        start("place_gateway");
        applyPromo("FIRST20");
        click(R.id.llAddPayment);
        Dialog selector = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, selector.findViewById(R.id.tvPaymentCash).getVisibility());
        selector.findViewById(R.id.tvPaymentCard).performClick();
        Dialog question = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.text_attention), text(question, R.id.tvDialogTitle));
        assertEquals(activity.getString(R.string.text_cash), text(R.id.tvPaymentType));
        question.findViewById(R.id.btnYes).performClick();
        assertEquals(activity.getString(R.string.text_card), text(R.id.tvPaymentType));
        assertEquals(View.GONE, activity.findViewById(R.id.ivBtnPromo).getVisibility());

        // The card option is hidden once the saved flag for card availability is 0.
        prefs().putPaymentCardAvailable(0);
        click(R.id.llAddPayment);
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.tvPaymentCard).getVisibility());
    }

    // Promo

    @Test
    public void promoCodeIsCheckedAppliedSentWithTheTripAndRemovedByATap() throws Exception {
        start("place_gateway");
        Dialog dialog = promoDialog();
        dialog.findViewById(R.id.btnYes).performClick();
        // An empty code is refused on the device, with a toast.
        assertEquals(activity.getString(R.string.text_enter_promo_code), ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.etDialogEditText)).setText("MONSOON10");
        dialog.findViewById(R.id.btnYes).performClick();
        // A code refused by the server shows the error_code_418 string and leaves the dialog open
        // for another try.
        idleUntil(() -> activity.getString(R.string.error_code_418).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btnNo).performClick();

        applyPromo("FIRST20");
        String applied = activity.getString(R.string.text_promo_applied) + " " + activity.getString(R.string.text_tap_to_remove);
        // The applied state is shown on the promo button's own text, and a tap on it removes the
        // promo.
        assertEquals(applied, text(R.id.ivBtnPromo));
        click(R.id.ivBtnPromo);
        assertEquals(activity.getString(R.string.text_have_promocode), text(R.id.ivBtnPromo));
        applyPromo("FIRST20");
        click(R.id.btnRideNow);
        JsonObject trip = awaitNewTrip();
        // The promo applied again after removal is what the created trip carries.
        assertEquals("promo_first20", trip.get("promo_id").getAsString());
    }

    // Filters

    @Test
    public void appliedFiltersGoWithTheNextDriverSearch() throws Exception {
        start("place_gateway");
        click(R.id.llHomeAddress);
        // The filter is checked against the two drivers left near the home.
        idleUntil(() -> carsOnMap().equals(List.of("driver_rahul", "driver_sunita")));
        click(R.id.ivToolbarIcon);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llRequestFilter).getVisibility());
        RecyclerView languages = activity.findViewById(R.id.rcvSpeakingLanguage);
        // Waits for the four language rows to be both in the adapter and laid out, so their
        // checkboxes can be clicked.
        idleUntil(() -> languages.getAdapter().getItemCount() == 4 && languages.getChildCount() == 4);
        ((CheckBox) activity.findViewById(R.id.cbFemale)).setChecked(true);
        click(R.id.btnApplyFilter);
        // Applying the female filter sends a new search, leaving one driver.
        idleUntil(() -> carsOnMap().equals(List.of("driver_sunita")));

        click(R.id.ivToolbarIcon);
        assertTrue(((CheckBox) activity.findViewById(R.id.cbFemale)).isChecked());
        idleUntil(() -> languages.getChildCount() == 4);
        CheckBox english = languages.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.cbSpeakingLanguage);
        assertEquals("English", english.getText().toString());
        english.performClick();
        click(R.id.btnApplyFilter);
        // With English also required no driver is left: ride now turns off, the ETA reads 0 min
        // and no car marker stays.
        idleUntil(() -> !activity.findViewById(R.id.btnRideNow).isEnabled());
        assertEquals("ETA : 0 min", text(R.id.tvMapEta));
        assertEquals(Collections.emptyList(), carsOnMap());

        click(R.id.ivToolbarIcon);
        // Reopening shows the applied choices again; the ones clicked before Cancel below must not
        // be kept.
        assertTrue(((CheckBox) activity.findViewById(R.id.cbFemale)).isChecked());
        assertFalse(((CheckBox) activity.findViewById(R.id.cbMale)).isChecked());
        idleUntil(() -> languages.getChildCount() == 4);
        assertTrue(((CheckBox) languages.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.cbSpeakingLanguage)).isChecked());
        languages.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.cbSpeakingLanguage).performClick();
        click(R.id.btnCancel);
        click(R.id.ivToolbarIcon);
        idleUntil(() -> languages.findViewHolderForAdapterPosition(1) != null);
        assertFalse(((CheckBox) languages.findViewHolderForAdapterPosition(1).itemView
                .findViewById(R.id.cbSpeakingLanguage)).isChecked());
    }

    // Ride now

    @Test
    public void rideNowSendsOneRequestAndShowsFindingDriverWhoseCancelGoesThroughTheCancelDialog() throws Exception {
        start("place_gateway");
        goHome();
        int dialogs = ShadowDialog.getShownDialogs().size();
        View rideNow = activity.findViewById(R.id.btnRideNow);
        // Two quick taps; only one more dialog may show and only one trip may be created.
        rideNow.performClick();
        rideNow.performClick();
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
        JsonObject trip = awaitNewTrip();
        assertEquals("type_sedan", trip.get("service_type_id").getAsString());
        assertEquals(1, trip.get("payment_mode").getAsInt());
        // The trip's destination is the rider's saved home address, set by goHome.
        assertEquals(state.riders.get(0).getAsJsonObject("user_address").get("home_address").getAsString(),
                trip.get("destination_address").getAsString());
        Dialog finding = findingDialog();
        // The new trip's id is saved in preferences.
        assertEquals(trip.get("id").getAsString(), prefs().getTripId());

        // No on the finding-driver dialog opens the cancel dialog instead of cancelling at once;
        // yes cancels on the server and closes both.
        finding.findViewById(R.id.btnNo).performClick();
        Dialog cancel = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.text_cancel_trip), text(cancel, R.id.tvDialogTitle));
        cancel.findViewById(R.id.btnYes).performClick();
        idleUntil(() -> !finding.isShowing());
        assertEquals(1, trip.get("is_trip_cancelled").getAsInt());
        assertFalse(cancel.isShowing());
    }

    @Test
    public void rideNowRefusedWithoutPaymentModeAndServerErrorsDoWhatTheCodeSays() throws Exception {
        // The network fails while the screen opens, so the addresses it asks for fail and the
        // payment label stays at pay by.
        TestBackend.failNetwork(true);
        launch();
        // The saved addresses, asked for as the screen opens, fail on the network.
        TestBackend.awaitLoaderClosed();
        TestBackend.failNetwork(false);
        assertEquals(activity.getString(R.string.text_pay_by), text(R.id.tvPaymentType));
        click(R.id.btnRideNow);
        // Without a payment mode, ride now is refused on the device before any request.
        assertEquals(activity.getString(R.string.msg_please_select_payment_mode), ShadowToast.getTextOfLatestToast());
        TestBackend.locationFixAt(place("place_gateway"));
        idleUntil(() -> text(R.id.tvPaymentType).equals(activity.getString(R.string.text_cash))
                && activity.findViewById(R.id.btnRideNow).isEnabled());

        click(R.id.llAddPayment);
        // Card is chosen while the rider has no cards, so ride now opens PaymentActivity and shows
        // the error_code_899 string.
        ShadowDialog.getLatestDialog().findViewById(R.id.tvPaymentCard).performClick();
        synchronized (state) {
            state.riders.get(0).add("cards", new JsonArray());
        }
        click(R.id.btnRideNow);
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(PaymentActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(activity.getString(R.string.error_code_899), ShadowToast.getTextOfLatestToast());

        // An ended, rated trip left unpaid makes ride now ask for payment; yes opens
        // PaymentActivity with is_from_invoice set.
        JsonObject unpaid = addTrip("trip_unpaid", "{\"is_trip_end\":1,\"is_provider_rated\":1,\"payment_status\":0,\"total\":50}");
        click(R.id.btnRideNow);
        idleUntil(() -> activity.getString(R.string.text_payment_pending_title)
                .equals(text(ShadowDialog.getLatestDialog(), R.id.tvDialogTitle)));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
        Intent payment = shadowOf(activity).getNextStartedActivity();
        assertEquals(PaymentActivity.class.getName(), payment.getComponent().getClassName());
        assertTrue(payment.getBooleanExtra("is_from_invoice", false));
        // Marked paid on the server so that the next check moves on to the waiting trip.
        unpaid.addProperty("payment_status", 1);

        addTrip("trip_waiting", "{}");
        click(R.id.btnRideNow);
        // With a trip waiting on the server, ride now ends in the finding-driver dialog.
        findingDialog();
    }

    // Ride later

    @Test
    public void rideLaterSchedulesATripAtThePickedDateAndTime() throws Exception {
        // A fixed zone makes the picked 10:30 fall in the surge window set below.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        JsonObject sedan = state.type("type_sedan");
        JsonArray hours = new JsonArray();
        // Every day of the week gets a 10:00–11:00 window at 1.5x, so tomorrow is covered whatever
        // weekday it is.
        for (int day = 0; day < 7; day++) {
            hours.add(JsonParser.parseString("{\"day\":" + day + ",\"is_surge\":true,\"day_time\":"
                    + "[{\"start_time\":\"10:00\",\"end_time\":\"11:00\",\"multiplier\":1.5}]}"));
        }
        sedan.add("surge_hours", hours);
        start("place_gateway");
        click(R.id.ivRideLater);
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        // The earliest date is today at midnight, compared in whole seconds because the
        // milliseconds are not cleared.
        assertEquals(today.getTimeInMillis() / 1000, datePicker.getDatePicker().getMinDate() / 1000);
        // The latest date is two days ahead, with a minute's leeway.
        assertEquals(System.currentTimeMillis() + 2 * 86400_000L, datePicker.getDatePicker().getMaxDate(), 60_000);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        datePicker.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        datePicker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        timePicker.updateTime(10, 30);
        timePicker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Dialog surge = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.text_surge_pricing) + "\n\u21911.5x", text(surge, R.id.tvDialogTitle));
        surge.findViewById(R.id.btnYes).performClick();
        tomorrow.set(Calendar.HOUR_OF_DAY, 10);
        tomorrow.set(Calendar.MINUTE, 30);
        String when = ParseContent.getInstance().dateFormat.format(tomorrow.getTime()) + " at "
                + ParseContent.getInstance().timeFormat.format(tomorrow.getTime());
        // The ride button now reads the schedule text followed by the picked date and time.
        assertEquals(activity.getString(R.string.text_schedule_ride) + "\n" + when, text(R.id.btnRideNow));

        // The first schedule request fails on the network; its loader must close and the retry
        // must still create the trip.
        TestBackend.failNetwork(true);
        click(R.id.btnRideNow);
        TestBackend.awaitLoaderClosed();
        TestBackend.failNetwork(false);
        click(R.id.btnRideNow);
        JsonObject trip = awaitNewTrip();
        assertTrue(trip.get("is_schedule_trip").getAsBoolean());
        // tomorrow keeps the current seconds and milliseconds, up to 59.999 s off 10:30:00, which
        // the 65 s tolerance covers.
        assertEquals(tomorrow.getTimeInMillis(), trip.get("schedule_start_time").getAsLong(), 65_000);
        assertEquals(1.5, trip.get("surge_multiplier").getAsDouble(), 0);
        idleUntil(() -> "Your ride is scheduled".equals(ShadowToast.getTextOfLatestToast()));
        // After scheduling, the button goes back to ride now.
        assertEquals(activity.getString(R.string.text_ride_now), text(R.id.btnRideNow));
    }

    // Rental

    @Test
    public void rentalNeedsAChosenPackageAndSendsIt() throws Exception {
        start("place_gateway");
        click(R.id.tvEberRental);
        // The Sedan has two rental packages.
        assertEquals("2", text(R.id.tvRentalPackage));
        click(R.id.btnSelectRent);
        Dialog packages = ShadowDialog.getLatestDialog();
        // Rent now with no package chosen is refused with a toast.
        packages.findViewById(R.id.btnRentNow).performClick();
        assertEquals(activity.getString(R.string.msg_plz_select_package), ShadowToast.getTextOfLatestToast());
        RecyclerView list = packages.findViewById(R.id.rcvRentalPackages);
        idleUntil(() -> list.findViewHolderForAdapterPosition(1) != null);
        // Position 1 is the package whose id the created trip must carry.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        packages.findViewById(R.id.btnRentNow).performClick();
        JsonObject trip = awaitNewTrip();
        assertEquals("rental_sedan_4h", trip.get("car_rental_id").getAsString());
        findingDialog();
    }

    // A trip on the server, trip broadcasts

    @Test
    public void waitingTripOnStartShowsFindingDriverAndTheBroadcastsDoTheirPart() throws Exception {
        JsonObject trip = startOnWaitingTrip();
        Dialog finding = findingDialog();

        // A corporate request arriving by broadcast is accepted through its dialog; the server
        // record changes status.
        Dialog corporate = corporateRequest();
        assertEquals("Acme Logistics", text(corporate, R.id.tvCorporateName));
        corporate.findViewById(R.id.btnYes).performClick();
        idleUntil(() -> !corporate.isShowing());
        assertEquals(1, state.riders.get(0).getAsJsonObject("corporate_detail").get("status").getAsInt());

        finding.findViewById(R.id.btnNo).performClick();
        // No on the finding-driver dialog opens the cancel-reason dialog, which is left open on
        // purpose.
        assertTrue(activity.cancelReasonDialog.isShowing());
        server.acceptTrip(trip.get("id").getAsString());
        // After the server accepts, the accepted broadcast opens the trip screen and clears the
        // cancel-reason dialog field.
        broadcast(new Intent("eber.client.ACCEPTED"));
        idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("tripFragment") != null);
        assertNull(activity.cancelReasonDialog);
    }

    @Test
    public void noDriverFoundClosesFindingDriverAndADeclinedCorporateRequestIsNotOfferedAgain() throws Exception {
        JsonObject trip = startOnWaitingTrip();
        Dialog finding = findingDialog();
        // The server gives up the trip for which it found no driver.
        trip.addProperty("is_trip_cancelled", 1);
        // The toast and the closing of the finding-driver dialog happen while the broadcast is
        // handled.
        broadcast(new Intent("eber.client.NO_PROVIDER_FOUND"));
        assertEquals(activity.getString(R.string.message_no_provider_found), ShadowToast.getTextOfLatestToast());
        assertFalse(finding.isShowing());

        Dialog corporate = corporateRequest();
        corporate.findViewById(R.id.btnNo).performClick();
        idleUntil(() -> !corporate.isShowing());
        // Declining removes the corporate request from the rider on the server.
        assertNull(state.riders.get(0).get("corporate_detail"));
        // The next start of the map screen asks for the trip status and finds none.
        controller.pause().stop().restart().start().resume();
        TestBackend.idleFor(1000);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void acceptedTripOnStartOpensTheTripScreen() throws Exception {
        // The trip is accepted before the screen opens, so opening goes straight to the trip
        // screen.
        server.acceptTrip(addTrip("trip_waiting", "{}").get("id").getAsString());
        launch();
        idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("tripFragment") != null);
    }

    // Vehicle type description

    @Test
    public void longPressOnAVehicleTypeShowsItsDescription() throws Exception {
        start("place_gateway");
        // Position 2 is the SUV; the long press shows its name and description in a dialog.
        tapType(2, true);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("SUV", text(dialog, R.id.tvDialogLabel));
        assertEquals(state.type("type_suv").getAsJsonObject("type_details").get("description").getAsString(),
                text(dialog, R.id.tvDialogMessage));
        dialog.findViewById(R.id.btnClosed).performClick();
        assertFalse(dialog.isShowing());
    }

    // The rules the jobs rest on

    /** A fare, a promo or a ride request that fails on the network closes its loader; ride now works again. */
    @Test
    public void requestsThatFailOnTheNetworkCloseTheirLoaderAndRideNowWorksAgain() throws Exception {
        start("place_gateway");
        goHome();
        TestBackend.failNetwork(true);
        // With the network down, the fare request sent by a type tap must close its loader.
        tapType(1, false);
        TestBackend.awaitLoaderClosed();
        Dialog promo = promoDialog();
        ((EditText) promo.findViewById(R.id.etDialogEditText)).setText("FIRST20");
        promo.findViewById(R.id.btnYes).performClick();
        TestBackend.awaitLoaderClosed();
        // A promo check that fails on the network leaves its dialog open.
        assertTrue(promo.isShowing());
        promo.findViewById(R.id.btnNo).performClick();
        click(R.id.btnRideNow);
        TestBackend.awaitLoaderClosed();
        TestBackend.failNetwork(false);
        // Once the network is back, ride now must still create a trip, so no earlier failure may
        // leave it locked.
        click(R.id.btnRideNow);
        awaitNewTrip();
    }

    /** Ride now asks about surge first; with the city's fixed-rate question on, no surge shows that question instead. */
    @Test
    public void surgeFollowsTheWindowsTheRichAreaAndSkipsFixedPriceTripTypes() throws Exception {
        // The fixed-fare question is on, so a type with no surge shows that question where the
        // surge dialog would be.
        state.city.addProperty("is_ask_user_for_fixed_fare", true);
        // Mini is given a rich-area multiplier of 1.6; the window value 1.8 comes from the
        // backend's type data.
        state.type("type_mini").addProperty("rich_area_surge_multiplier", 1.6);
        start("place_gateway");
        tapType(0, false);
        CurrentTrip trip = CurrentTrip.getInstance();
        trip.setCityTimeZone("UTC");
        String monday = "2024-01-01T";
        // At exactly 18:00:00 the window has not begun, at 18:00:01 it has, and it ends before
        // 21:00:00. Outside a window, on that Monday morning or at 19:00 on the Sunday before, the
        // rich-area value applies.
        assertEquals("1.6", surgeAt(monday + "18:00:00.000Z"));
        assertEquals("1.8", surgeAt(monday + "18:00:01.000Z"));
        assertEquals("1.8", surgeAt(monday + "20:59:59.000Z"));
        assertEquals("1.6", surgeAt(monday + "21:00:00.000Z"));
        assertEquals("1.6", surgeAt(monday + "09:15:00.000Z"));
        assertEquals("1.6", surgeAt("2023-12-31T19:00:00.000Z"));
        tapType(1, false);
        // The Sedan has no surge at 19:00 on that Monday, so the fixed-rate question shows.
        assertNull(surgeAt(monday + "19:00:00.000Z"));
        tapType(2, false);
        assertEquals("1.2", surgeAt(monday + "19:00:00.000Z"));
        // Trip types 11 to 13 never show a surge here, even at a time the SUV has one.
        for (int tripType = 11; tripType <= 13; tripType++) {
            trip.setTripType(tripType);
            assertNull(surgeAt(monday + "19:00:00.000Z"));
        }
    }

    /** For today a time needs the scheduled minutes within the current hour, or a later hour. */
    @Test
    public void scheduledTimeForTodayNeedsTheScheduledMinutesOrALaterHour() throws Exception {
        // The city and the device both read about 12:20, so hour and minute sums below stay within
        // the day.
        String zone = zoneWhereNowIs(12, 20);
        state.city.addProperty("timezone", zone);
        TimeZone.setDefault(TimeZone.getTimeZone(zone));
        start("place_gateway");
        String rideNow = activity.getString(R.string.text_ride_now);
        // 12:40 and 11:30 are refused and the button stays ride now; 12:55 and 13:00 are taken,
        // shown in 12-hour form.
        assertEquals(rideNow, pickTodayAt(0, 20));
        assertEquals(rideNow, pickTodayAt(-1, 10));
        assertTrue(pickTodayAt(0, 35).contains(" at 12:"));
        assertTrue(pickTodayAt(1, -20).contains(" at 1:"));

        // At 23:40 the scheduled minutes reach into tomorrow: no time is left today, 0:10 included.
        String late = zoneWhereNowIs(23, 40);
        CurrentTrip.getInstance().setCityTimeZone(late);
        TimeZone.setDefault(TimeZone.getTimeZone(late));
        // Hour 0, minute 10 next to 23:40 counts as earlier today and is refused, since hours is
        // negative.
        pickTodayAt(-23, -30);
    }

    /** A fixed-offset zone in which the clock now reads about hour:minute. */
    private static String zoneWhereNowIs(int hour, int minute) {
        // Minutes since UTC midnight.
        long utcMinutes = System.currentTimeMillis() / 60_000 % 1440;
        // The offset is brought into [-720, 720) minutes. UTC 08:05 (485) with target 12:20 (740)
        // gives (255 + 2160) % 1440 - 720 = 255, GMT+04:15. For target 23:40 (1420) it gives (935
        // + 2160) % 1440 - 720 = -505, GMT-08:25.
        long offset = (hour * 60 + minute - utcMinutes + 1440 + 720) % 1440 - 720;
        return String.format("GMT%s%02d:%02d", offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60);
    }

    @Test
    public void vehicleTypeChoiceIsTheLastDefaultElseTheMiddleAndRentalNeedsPackages() throws Exception {
        state.type("type_mini").getAsJsonObject("type_details").addProperty("is_default_selected", true);
        state.type("type_suv").getAsJsonObject("type_details").addProperty("is_default_selected", true);
        start("place_gateway");
        RecyclerView list = activity.findViewById(R.id.rcvMapVehicleType);
        // With both Mini and SUV marked default, the later one, position 2, is selected.
        assertTrue(list.findViewHolderForAdapterPosition(2).itemView.isSelected());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvEberRental).getVisibility());

        synchronized (state) {
            for (JsonObject type : state.types) {
                type.getAsJsonObject("type_details").addProperty("is_default_selected", false);
            }
            // Rental packages move from the Sedan to the SUV, so rental must select the SUV.
            state.type("type_suv").add("rental_types", state.type("type_sedan").remove("rental_types"));
        }
        click(R.id.llHomeAddress);
        // With no default left, a new type list selects the middle type.
        idleUntil(() -> list.findViewHolderForAdapterPosition(1).itemView.isSelected());
        click(R.id.tvEberRental);
        idleUntil(() -> list.findViewHolderForAdapterPosition(2).itemView.isSelected());
        assertEquals("2", text(R.id.tvRentalPackage));

        // With no packages left, the rental entry hides and the selection falls back to the
        // middle.
        state.type("type_suv").add("rental_types", new JsonArray());
        click(R.id.llHomeAddress);
        idleUntil(() -> activity.findViewById(R.id.tvEberRental).getVisibility() == View.GONE);
        idleUntil(() -> list.findViewHolderForAdapterPosition(1).itemView.isSelected());
        assertFalse(list.findViewHolderForAdapterPosition(2).itemView.isSelected());
    }

    // Helpers

    private PreferenceHelper prefs() {
        return PreferenceHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    private void launch() throws InterruptedException {
        // Signs in first, so the screen opens as a signed-in rider; setup takes the activity
        // through create, start and resume.
        TestBackend.signIn();
        controller = Robolectric.buildActivity(MainDrawerActivity.class).setup();
        activity = controller.get();
    }

    /** Opens the main screen with a location fix at the place, and waits for its types, drivers and saved home, then until no reply is on its way. */
    private void start(String placeId) throws InterruptedException {
        launch();
        TestBackend.locationFixAt(place(placeId));
        RecyclerView types = activity.findViewById(R.id.rcvMapVehicleType);
        // Three laid-out type rows, at least one car marker and the saved home visible together
        // mean the opening requests have answered.
        idleUntil(() -> types.getChildCount() == 3 && !carsOnMap().isEmpty()
                && activity.findViewById(R.id.llHomeAddress).getVisibility() == View.VISIBLE);
        TestBackend.awaitReplies();
        // Every test built on start may press ride now at once.
        assertTrue(activity.findViewById(R.id.btnRideNow).isEnabled());
    }

    /** Runs the main looper, its clock moving on (animations, long presses), until the condition holds. */
    private void idleUntil(BooleanSupplier condition) throws InterruptedException {
        TestBackend.idleUntil(() -> {
            // Each poll moves the looper clock on 50 ms, so delayed posts such as animations and
            // long-press timeouts fire.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.getAsBoolean();
        });
        // Checked again after the wait, so a timeout fails here with "timed out".
        assertTrue("timed out", condition.getAsBoolean());
    }

    private void click(int id) throws InterruptedException {
        activity.findViewById(id).performClick();
        // Runs what the click posted without moving the clock on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A dialog without that view gives "", so polls on whatever dialog is latest compare
        // without failing.
        return view == null ? "" : view.getText().toString();
    }

    private static String typeName(RecyclerView list, int position) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView
                .findViewById(R.id.tvVehicleTypeName)).getText().toString();
    }

    private JsonObject place(String placeId) {
        for (JsonObject place : state.places) {
            if (place.get("place_id").getAsString().equals(placeId)) {
                return place;
            }
        }
        // An unknown id is an error in the test itself.
        throw new IllegalArgumentException(placeId);
    }

    private GoogleMap map() {
        // A one-slot array, because the callback lambda can only write into an effectively final
        // holder.
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) activity.findViewById(R.id.mapView)).getMapAsync(ready -> map[0] = ready);
        // The callback runs on the main looper, so the map is filled in only after this idle.
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    private Marker markerAt(double latitude, double longitude) {
        for (Marker marker : map().getMarkersForTest()) {
            LatLng position = marker.getPosition();
            // Matched within 1e-6 degrees, about a tenth of a metre.
            if (Math.abs(position.latitude - latitude) < 1e-6 && Math.abs(position.longitude - longitude) < 1e-6) {
                return marker;
            }
        }
        return null;
    }

    /** The drivers whose car marker (a marker without a title) is on the map at their position. */
    private List<String> carsOnMap() {
        List<String> cars = new ArrayList<>();
        for (Marker marker : map().getMarkersForTest()) {
            for (JsonObject driver : state.drivers) {
                double[] at = point(driver, "provider_location");
                // Titled markers are skipped.
                if (marker.getTitle() == null && Math.abs(marker.getPosition().latitude - at[0]) < 1e-6
                        && Math.abs(marker.getPosition().longitude - at[1]) < 1e-6) {
                    cars.add(driver.get("id").getAsString());
                }
            }
        }
        return cars;
    }

    /** A tap, or a long press, on the vehicle type at the position, as the list's touch listener reads it. */
    private void tapType(int position, boolean longPress) throws InterruptedException {
        RecyclerView list = activity.findViewById(R.id.rcvMapVehicleType);
        View item = list.findViewHolderForAdapterPosition(position).itemView;
        // The item's centre in the list's coordinates, where dispatchTouchEvent on the list
        // expects it.
        float x = item.getLeft() + item.getWidth() / 2f;
        float y = item.getTop() + item.getHeight() / 2f;
        // The clock moves on a second before the press, so it starts apart from earlier touches.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        if (longPress) {
            // Holding a second passes the long-press timeout before the up event.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        // A plain tap waits until the item shows as selected; a long press returns at once.
        idleUntil(() -> longPress || list.findViewHolderForAdapterPosition(position).itemView.isSelected());
    }

    /** Taps the saved home from the gateway and waits until the tap's work has settled: the Sedan fare for home shows and no reply is on its way. */
    private void goHome() throws InterruptedException {
        click(R.id.llHomeAddress);
        // The home position is the rider's stored array, not a place record.
        double[] home = point(state.riders.get(0).getAsJsonObject("user_address"), "home_location");
        String fare = money(fare(state.type("type_sedan"), point(place("place_gateway")), home));
        idleUntil(() -> text(R.id.tvFareEst).equals(fare));
        // Waits until no reply is pending, so the next step meets a quiet screen.
        TestBackend.awaitReplies();
    }

    /** Taps the promo button and takes the promo dialog that the tap opened, whatever dialog is newer. */
    private EditTextDialog promoDialog() throws InterruptedException {
        click(R.id.ivBtnPromo);
        // Found by class rather than as the latest dialog, since a newer dialog may be on top of
        // it.
        idleUntil(() -> TestBackend.shown(EditTextDialog.class) != null);
        return TestBackend.shown(EditTextDialog.class);
    }

    private void applyPromo(String code) throws InterruptedException {
        Dialog dialog = promoDialog();
        ((EditText) dialog.findViewById(R.id.etDialogEditText)).setText(code);
        dialog.findViewById(R.id.btnYes).performClick();
        // Success closes the dialog and shows the applied toast.
        idleUntil(() -> !dialog.isShowing());
        assertEquals("Promo code applied", ShadowToast.getTextOfLatestToast());
    }

    /** A trip of the signed-in rider put on the server: waiting for a driver, with the given fields changed. */
    private JsonObject addTrip(String id, String changes) {
        // The copy keeps trip_1's other fields; the lines below make it an unaccepted, uncancelled
        // Sedan trip with no driver for the signed-in rider.
        JsonObject trip = seedTrip.deepCopy();
        trip.addProperty("id", id);
        trip.addProperty("user_id", state.riders.get(0).get("user_id").getAsString());
        trip.addProperty("provider_id", "");
        trip.addProperty("is_provider_accepted", 0);
        trip.addProperty("is_provider_status", 0);
        trip.addProperty("is_trip_cancelled", 0);
        trip.addProperty("service_type_id", "type_sedan");
        // Each key of changes replaces the field of that name, so "{\"payment_status\":0}"
        // overrides the seed's value.
        JsonParser.parseString(changes).getAsJsonObject().entrySet().forEach(e -> trip.add(e.getKey(), e.getValue()));
        synchronized (state) {
            state.trips.put(id, trip);
        }
        return trip;
    }

    private JsonObject awaitNewTrip() throws InterruptedException {
        // Only trips the app creates are expected to raise the count; trips from addTrip raise it
        // too, so tests that wait here add none.
        idleUntil(() -> state.trips.size() > seedTrips);
        synchronized (state) {
            List<JsonObject> trips = new ArrayList<>(state.trips.values());
            assertEquals(seedTrips + 1, trips.size());
            // The last in the map's iteration order is taken as the new trip.
            return trips.get(trips.size() - 1);
        }
    }

    private Dialog findingDialog() throws InterruptedException {
        // The finding-driver title may come after a reply, so the latest dialog is polled.
        idleUntil(() -> activity.getString(R.string.text_finding_driver)
                .equals(text(ShadowDialog.getLatestDialog(), R.id.tvDialogTitle)));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
        // LocalBroadcastManager delivers through a handler on the main looper, so receivers run
        // during this idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the main screen on a trip waiting for a driver, the rider having a pending corporate request. */
    private JsonObject startOnWaitingTrip() throws InterruptedException {
        // The trip and the corporate request are put on the server before the screen opens, so its
        // first status request finds them.
        JsonObject trip = addTrip("trip_waiting", "{}");
        state.riders.get(0).add("corporate_detail", JsonParser.parseString(CORPORATE_REQUEST));
        start("place_gateway");
        return trip;
    }

    private Dialog corporateRequest() throws InterruptedException {
        // Delivered at once through broadcast, so the dialog is the latest one as soon as it
        // returns.
        broadcast(new Intent("eber.client.ACTION_NEW_CORPORATE_REQUEST").putExtra("extraParam", CORPORATE_REQUEST));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** Taps ride now at the server time; the surge multiplier the surge dialog shows, or null for no surge. */
    private String surgeAt(String serverTime) throws InterruptedException {
        // The surge check reads CurrentTrip's server time, not the device clock.
        CurrentTrip.getInstance().setServerTime(serverTime);
        click(R.id.btnRideNow);
        Dialog dialog = ShadowDialog.getLatestDialog();
        String title = text(dialog, R.id.tvDialogTitle);
        // Dismissed so the next call reads a fresh dialog.
        dialog.dismiss();
        if (title.equals(activity.getString(R.string.text_fixed_rate_available))) {
            return null;
        }
        String prefix = activity.getString(R.string.text_surge_pricing) + "\n\u2191";
        assertTrue(title, title.startsWith(prefix) && title.endsWith("x"));
        return title.substring(prefix.length(), title.length() - 1);
    }

    private Calendar nowIn() {
        // The city's zone, as CurrentTrip holds it, not the device's.
        return Calendar.getInstance(TimeZone.getTimeZone(CurrentTrip.getInstance().getCityTimeZone()));
    }

    /** Ride later for today at the city's current hour plus hours and minute plus minutes; returns the ride button's text. */
    private String pickTodayAt(int hours, int minutes) throws InterruptedException {
        click(R.id.ivRideLater);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        Calendar now = nowIn();
        // The minute is held at 0 or more: -30 at 23:40 gives 10.
        timePicker.updateTime(now.get(Calendar.HOUR_OF_DAY) + hours, Math.max(0, now.get(Calendar.MINUTE) + minutes));
        // Cleared so a toast from an earlier pick cannot count as a refusal.
        ShadowToast.reset();
        timePicker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
        boolean refused = activity.getString(R.string.msg_create_trip_for_onward_time).equals(ShadowToast.getTextOfLatestToast());
        // Refused only for an earlier hour, or for the same hour when the added minutes are under
        // 30.
        assertEquals(hours < 0 || hours == 0 && minutes < 30, refused);
        return text(R.id.btnRideNow);
    }

    private static double[] point(JsonObject place) {
        // For records that store coordinates as latitude and longitude fields.
        return new double[]{place.get("latitude").getAsDouble(), place.get("longitude").getAsDouble()};
    }

    private static double[] point(JsonObject record, String key) {
        // For records that store [latitude, longitude] as a two-element array under key.
        JsonArray at = record.getAsJsonArray(key);
        return new double[]{at.get(0).getAsDouble(), at.get(1).getAsDouble()};
    }

    /** Great-circle distance in meters. */
    private static double meters(double[] from, double[] to) {
        double dLat = Math.toRadians(to[0] - from[0]);
        double dLng = Math.toRadians(to[1] - from[1]);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(from[0]))
                * Math.cos(Math.toRadians(to[0])) * Math.pow(Math.sin(dLng / 2), 2);
        // Haversine with an earth radius of 6,371,000 m: 0.01° of latitude gives about 1112 m.
        return 2 * 6371000 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static double round(double value) {
        // Rounds to two decimals: 3.14159 gives 314.159, then 314, then 3.14.
        return Math.round(value * 100) / 100.0;
    }

    /** The fare from the type's prices for the distance (km) and time (min, at 30 km/h) between two points. */
    private static double fare(JsonObject type, double[] from, double[] to) {
        double meters = meters(from, to);
        // Metres are rounded to whole numbers before km, as are the seconds before minutes.
        double km = round(Math.round(meters) / 1000.0);
        double minutes = round(Math.round(meters / (30000.0 / 3600)) / 60.0);
        // For example 5000 m with base 50 for 2 km, 10 per km, 1 per minute and min fare 60 gives
        // km 5 and minutes 10, so 50 + 3·10 + 10 = 90.
        double amount = type.get("base_price").getAsDouble()
                + Math.max(0, km - type.get("base_price_distance").getAsDouble()) * type.get("price_per_unit_distance").getAsDouble()
                + minutes * type.get("price_for_total_time").getAsDouble();
        // The minimum fare applies before tax, so tax 5 turns 90 into 94.5, rounded to two
        // decimals.
        return round(Math.max(amount, type.get("min_fare").getAsDouble()) * (1 + type.get("tax").getAsDouble() / 100));
    }

    private static String money(double amount) {
        // Formats as INR through the app's own currency helper, as the screen's text is compared
        // with it.
        return CurrencyHelper.getInstance().getCurrencyFormat("INR").format(amount);
    }
}
