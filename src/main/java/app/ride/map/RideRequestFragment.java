/*
 * Runs the rider's map screen. It centres the map on the device, turns that spot into a pickup
 * address and the vehicle types served there, shows nearby cars, and sends immediate, scheduled or
 * rental trip requests. A resolved address leads to fetchCityTypes, whose reply fills cityTypes
 * and selects a type; selecting a type calls fetchNearbyProviders, which redraws the markers and
 * subscribes each car to socket position events. A chosen destination starts the distance lookup
 * and then fetchEtaFare. Pickup, destination and trip choices live in activity.addressUtils and
 * the CurrentTrip singleton, and between onStart and onStop a timer asks for nearby cars again
 * every 180 seconds.
 */
package app.ride.map;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapter.RentalPackageAdapter;
import adapter.SpeakingLanguageAdapter;
import adapter.VehicleTypeAdapter;

import app.api.ApiClient;
import app.api.ApiService;
import api.ParseContent;

import com.alianzago.user.R;
import com.jalnoria.eber.DestinationSelectionActivity;
import com.jalnoria.eber.MainDrawerActivity;
import com.jalnoria.eber.PaymentActivity;
import com.jalnoria.eber.PromotionActivity;
import com.jalnoria.eber.components.CustomEventMapView;
import com.jalnoria.eber.components.CustomTitleDialog;
import com.jalnoria.eber.components.EditTextDialog;
import com.jalnoria.eber.components.FareEstimateDialog;
import com.jalnoria.eber.components.MyFontButton;
import com.jalnoria.eber.components.MyFontTextView;
import com.jalnoria.eber.components.PaymentSelectionDialog;
import com.jalnoria.eber.models.datamodels.CityDetail;
import com.jalnoria.eber.models.datamodels.CityType;
import com.jalnoria.eber.models.datamodels.CityTypeRental;
import com.jalnoria.eber.models.datamodels.CorporateDetail;
import com.jalnoria.eber.models.datamodels.DayTime;
import com.jalnoria.eber.models.datamodels.Language;
import com.jalnoria.eber.models.datamodels.Provider;
import com.jalnoria.eber.models.datamodels.ProviderLocation;
import com.jalnoria.eber.models.datamodels.SurgeResult;
import com.jalnoria.eber.models.datamodels.SurgeTime;
import com.jalnoria.eber.models.datamodels.TripDetailOnSocket;
import com.jalnoria.eber.models.responsemodels.CancelTripResponse;
import com.jalnoria.eber.models.responsemodels.CreateTripResponse;
import com.jalnoria.eber.models.responsemodels.ETAResponse;
import com.jalnoria.eber.models.responsemodels.IsSuccessResponse;
import com.jalnoria.eber.models.responsemodels.LanguageResponse;
import com.jalnoria.eber.models.responsemodels.PromoResponse;
import com.jalnoria.eber.models.responsemodels.ProviderDetailResponse;
import com.jalnoria.eber.models.responsemodels.SaveAddressResponse;
import com.jalnoria.eber.models.responsemodels.TripResponse;
import com.jalnoria.eber.models.responsemodels.TypesResponse;
import com.jalnoria.eber.models.singleton.AddressUtils;
import com.jalnoria.eber.models.singleton.CurrentTrip;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.location.LocationSettingsResponse;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import io.socket.emitter.Emitter;

import listener.ClickListener;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import utils.Const;
import utils.ErrorLogger;
import utils.GlideApp;
import utils.LatLngInterpolator;
import utils.SocketHelper;
import utils.Utils;

/**
 * The fragment registers itself with the activity as several listeners. The request panel's
 * visibility, read through isRequestPanelShown, switches many methods between browsing the map and
 * preparing a request: for example, which car icon is drawn and whether provider queries carry the
 * type, payment and filter fields.
 */
public class RideRequestFragment extends BaseFragment implements
        OnMapReadyCallback,
        MainDrawerActivity.LocationListener,
        MainDrawerActivity.CancelTripListener,
        MainDrawerActivity.NetworkListener,
        MainDrawerActivity.TripListener {

    /**
     * The map view's lifecycle is forwarded by hand: onCreate in onActivityCreated, then onResume,
     * onPause, onSaveInstanceState, and finally onDestroyView, which also sets the field to null.
     */
    private CustomEventMapView mapView;
    private CardView productFilterCard, whereToCard;
    /**
     * These four buttons sit above the bottom sheet. onSlide shrinks them as the sheet opens, and
     * onStateChanged turns their clicks off while the sheet is expanded.
     */
    private FloatingActionButton targetLocationButton,
            addAddressButton,
            homeButton,
            workButton;
    /**
     * vehicleTypeList scrolls horizontally over cityTypes. speakingLanguageList shows the
     * languages offered in the filter panel.
     */
    private RecyclerView vehicleTypeList, speakingLanguageList;
    /**
     * The visibility of mapAddressLayout is the request-panel flag that isRequestPanelShown reads.
     * whereToGoLayout is always shown in the opposite state.
     */
    private LinearLayout requestView,
            mapAddressLayout,
            fareEstimateLayout,
            addPaymentLayout,
            rideView,
            noServiceLayout,
            selectLanguageLayout,
            rideNowLayout,
            rentPackagesLayout,
            filterLayout,
            etaLayout;
    /**
     * promoText carries a Boolean tag that says whether a promo is applied. A tap on it removes
     * the promo when the tag is true and opens the promo dialog otherwise.
     */
    private TextView noServiceMessage, deliveryText, promoText, whereToGoText, eberNowTab, eberRentalTab, rideNowTextView;
    /**
     * The sheet is built from requestView in setupBottomSheet. Its state drives the map padding,
     * shortcut clickability and closing the request panel.
     */
    private BottomSheetBehavior bottomSheet;
    private MyFontTextView pickupAddressText, destinationAddressText, fareEstimateText, etaText, paymentTypeText;
    private MyFontButton rideNowButton, applyFilterButton, cancelFilterButton;
    /**
     * Glide loads the selected type's pin into carMarkerImage. addCarMarker falls back to this
     * view's drawable when carIcon is still null.
     */
    private ImageView paymentIcon, carMarkerImage, rideLaterButton;
    /**
     * The checkbox states are turned into the filter lists only by applyFilters. When
     * corporateCheck is ticked, the request carries trip_type 7 and the corporate id.
     */
    private CheckBox maleCheck,
            femaleCheck,
            babySeatCheck,
            handicapCheck,
            hotspotCheck,
            corporateCheck;
    private Button selectRentButton;
    /**
     * Dialog references are kept so that a dialog already showing is not opened a second time, and
     * so that it can be dismissed from callbacks.
     */
    private Dialog corporateDialog, rentalDialog, surgeDialog;
    /**
     * carIcon is set only by the Glide listener in loadVehicleIcon. It stays null until the first
     * load succeeds or fails, and keeps the previous type's icon until the next load finishes.
     */
    private BitmapDescriptor carIcon;
    private View etaDivider;
    /**
     * googleMap is null until onMapReady runs, so callers that may run earlier check it first.
     */
    private GoogleMap googleMap;
    private Marker pickupMarker, destinationMarker;
    /**
     * routeMarkers collects pickup, destination and car markers for fitting the camera.
     * providerMarkers holds only the car markers from the latest provider reply.
     */
    private ArrayList<Marker> routeMarkers, providerMarkers;
    /**
     * The three filter lists are sent with the provider query (while the panel is open) and with
     * every trip request. languageFilter is also handed to SpeakingLanguageAdapter.
     */
    private final ArrayList<String> genderFilter = new ArrayList<>();
    private final ArrayList<String> accessibilityFilter = new ArrayList<>();
    private final ArrayList<String> languageFilter = new ArrayList<>();

    /**
     * The receiver is registered in onStart and unregistered in onStop, so trip broadcasts are
     * handled only while the fragment is started.
     */
    private IntentFilter intentFilter;
    private LocalBroadcastManager localBroadcastManager;
    private TripBroadcastReceiver tripReceiver;

    /**
     * This calendar is shared by the date and time pickers. After a date is picked it holds that
     * date, and showTimePicker then resets it to the current time.
     */
    private Calendar calendar;
    /**
     * The list is created once in setupVehicleList and shared with VehicleTypeAdapter. It is
     * therefore changed only in place (clear, addAll), so the adapter keeps seeing the same list
     * object.
     */
    private ArrayList<CityType> cityTypes;
    /**
     * cityDetail is replaced by every successful types reply and decides whether a promo may be
     * used with cash or card. Before the first reply it is null, and updatePromoText then hides
     * the promo link.
     */
    private CityDetail cityDetail;
    private FareEstimateDialog fareDialog;
    private DatePickerDialog datePickerDialog;
    private TimePickerDialog timePickerDialog;
    /**
     * The promo id is set after a promo is accepted and cleared by updatePromoText on every path
     * that leaves no promo applied. requestTrip sends it only when the payment mode allows promos.
     */
    private String promoId;
    private SpeakingLanguageAdapter languageAdapter;
    private CustomTitleDialog fixedRateDialog;
    private VehicleTypeAdapter vehicleTypeAdapter;
    /**
     * Maps a provider id to its car marker, so a socket position event can find and move the right
     * marker.
     */
    private final HashMap<String, Marker> providerMarkerMap = new HashMap<>();
    /**
     * Midnight-free epoch millis of the chosen date, carrying the time of day at which the date
     * picker opened. onTimeSelected then replaces hour and minute.
     */
    private long selectedTimeMillis;
    /**
     * These are filled from the distance lookup and passed to fetchEtaFare. estimatedDistance also
     * serves as the check that a fare reply still belongs to the current route.
     */
    private double estimatedDistance, estimatedDuration;
    /**
     * onDateSelected sets this to the formatted date, and onTimeSelected appends " at " and the
     * time. setRideNowButtonText shows the result on the button.
     */
    private String scheduledTimeText;
    private PaymentSelectionDialog paymentDialog;
    private EditTextDialog promoDialog;
    /**
     * Starts as an empty CityType and is replaced by showSelectedVehicle. Surge, fare, promo and
     * request code all read the type from here.
     */
    private CityType selectedCityType = new CityType();
    private CustomTitleDialog paymentPendingDialog;
    /**
     * The chosen scheduled moment in epoch millis. requestTrip sends its distance from now as
     * start_time.
     */
    private long scheduledTimeMillis;
    /**
     * Guards startRefreshTimer and stopRefreshTimer, so that at most one executor runs and
     * stopping twice does nothing.
     */
    private boolean refreshing;
    private ScheduledExecutorService refreshExecutor;
    private RefreshHandler refreshHandler;
    /**
     * The bottom-sheet callback treats a hidden whereToGoLayout as meaning the request panel is
     * open.
     */
    public LinearLayout whereToGoLayout;
    private boolean rideRequestInProgress = false;
    private View.OnKeyListener keyListener;
    /**
     * Holds the camera position built most recently, for the device location or for the pickup.
     */
    private CameraPosition cameraPosition;
    /**
     * Cars from the latest successful provider reply. unsubscribeAllProviders walks this list, so
     * it must be called before the list is replaced.
     */
    private ArrayList<Provider> providers = new ArrayList<>();
    /**
     * When true, the next successful provider reply asks for the travel time from the first car to
     * the pickup and then clears the flag.
     */
    private boolean etaPending;

    /** Counts provider requests, so that a reply a newer request has replaced is not shown. */
    private int providerRequests;

    /**
     * Moves timer ticks from the executor thread onto the thread whose looper the handler was
     * created on. initHandler creates it during onActivityCreated, so fetchNearbyProviders runs
     * with UI access.
     */
    private static class RefreshHandler extends Handler {
        RideRequestFragment fragment;

        RefreshHandler(RideRequestFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Every message, whatever it holds, triggers one provider query.
            fragment.fetchNearbyProviders();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        configureMap();
        // Any markers left from an earlier map are removed before the camera is placed.
        this.googleMap.clear();
        // The first placement jumps without animation; later recentring calls pass true.
        refreshMapLocation(false);
    }

    /**
     * Socket updates are acted on only while the fragment is visible and the payload reports a
     * change. The current state is then fetched from the server instead of being read from the
     * payload.
     */
    @Override
    public void onTripSocketUpdate(TripDetailOnSocket tripDetailOnSocket) {
        if (isVisible() && tripDetailOnSocket.isTripUpdated()) {
            fetchTripStatus();
        }
    }

    @Override
    public void onTripCancelled(CancelTripResponse cancelTripResponse) {
        // Provider polling restarts whether or not the cancellation succeeded, since the rider is
        // back to choosing a ride.
        startRefreshTimer();
        if (cancelTripResponse.isSuccess()) {
            activity.dismissCancelReasonDialog();
            Utils.showMessageToast(cancelTripResponse.getMessage(), activity);
        } else {
            activity.dismissCancelReasonDialog();
            Utils.showErrorToast(cancelTripResponse.getErrorCode(), activity);
        }
    }

    /**
     * A payment saved while a trip exists re-checks the trip status, which may open the trip
     * screen. Otherwise only the progress dialog is closed.
     */
    @Override
    public void onPaymentSaved(boolean isTripAvailable) {
        if (isTripAvailable) {
            fetchTripStatus();
        } else {
            Utils.hideCustomProgressDialog();
        }
    }

    /**
     * A new single-thread executor is made on each start because a stopped one cannot be reused.
     * The task only posts a message, so the network call begins on the handler's thread.
     * refreshHandler must already exist (initHandler) before the first call.
     */
    public void startRefreshTimer() {
        if (!refreshing) {
            refreshExecutor = Executors.newSingleThreadScheduledExecutor();
            Runnable refreshTask = new Runnable() {
                @Override
                public void run() {
                    Message msg = refreshHandler.obtainMessage();
                    refreshHandler.sendMessage(msg);
                }
            };
            // An initial delay of 0 fires a query at once. With a fixed delay, the 180 seconds
            // count from the end of each posting.
            refreshExecutor.scheduleWithFixedDelay(refreshTask, 0, 180, TimeUnit.SECONDS);
            refreshing = true;
        }
    }

    /**
     * Can block the calling thread for up to two minutes: 60 seconds for an orderly shutdown, then
     * shutdownNow and another 60 seconds before it logs. Because the task only posts a message,
     * termination normally comes at once.
     */
    public void stopRefreshTimer() {
        if (refreshing) {
            refreshExecutor.shutdown();
            try {
                if (!refreshExecutor.awaitTermination(60, TimeUnit.SECONDS)) {
                    refreshExecutor.shutdownNow();
                    if (!refreshExecutor.awaitTermination(60, TimeUnit.SECONDS)) {
                        ErrorLogger.log(TAG, "Pool did not terminate");
                    }
                }
            } catch (InterruptedException ie) {
                ErrorLogger.handleException(TAG + " 5", ie);
                refreshExecutor.shutdownNow();
                // Puts back the interrupt flag that awaitTermination cleared, so callers further
                // up can still see it.
                Thread.currentThread().interrupt();
            }
            // Cleared even if the pool did not end, so a later start builds a fresh executor.
            refreshing = false;
        }
    }

    @Override
    public void onLocationChanged(Location location) {

        // googleMap may still be null here. The location listener is registered in onCreate,
        // before onMapReady delivers the map. The camera is only recentred while both values read exactly
        // 0.0; any other reading leaves it where it is.
        if (googleMap != null && googleMap.getCameraPosition().target.latitude == 0.0 && googleMap.getCameraPosition().target.longitude == 0.0) {
            refreshMapLocation(true);
        }

    }

    /**
     * The order matters here. mapView.onCreate must precede getMapAsync; setupVehicleList creates
     * cityTypes before any callback reads it; initHandler must run before startRefreshTimer can
     * post messages.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The ETA row and its divider are shown only when the stored preference allows ETA;
        // fetchEtaText checks the same preference.
        setEtaVisible(activity.preferenceHelper.isShowEta());
        activity.setToolbarBackgroundAndElevation(false, android.R.color.transparent, 0);
        activity.setTitleOnToolbar("");
        // The map view needs the saved state bundle so that it can restore itself.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);
        setupBottomSheet();
        loadSpeakingLanguages();
        setupBottomPanels();
        setupVehicleList();
        initBroadcastReceiver();
        initHandler();
        targetLocationButton.setOnClickListener(this);
        calendar = Calendar.getInstance();
        routeMarkers = new ArrayList<>();
        providerMarkers = new ArrayList<>();
        providers = new ArrayList<>();
        whereToCard.setOnClickListener(this);
        rideNowButton.setOnClickListener(this);
        rideLaterButton.setOnClickListener(this);
        fareEstimateLayout.setOnClickListener(this);
        addPaymentLayout.setOnClickListener(this);
        homeButton.setOnClickListener(this);
        workButton.setOnClickListener(this);
        addAddressButton.setOnClickListener(this);
        applyFilterButton.setOnClickListener(this);
        cancelFilterButton.setOnClickListener(this);
        eberRentalTab.setOnClickListener(this);
        eberNowTab.setOnClickListener(this);
        selectRentButton.setOnClickListener(this);
        promoText.setOnClickListener(this);
        // The delivery link is shown and clickable only when the running package name equals this
        // exact literal; in every other build it is gone.
        if (activity.getPackageName().equals("com.example.taxi.user")) {
            deliveryText.setVisibility(View.VISIBLE);
            deliveryText.setOnClickListener(this);
        } else {
            deliveryText.setVisibility(View.GONE);
        }
        // Checks location settings with request code 32. Both the success callback and the retry
        // callback end in refreshMapLocation(true).
        activity.locationHelper.setLocationSettingRequest(activity, 32, location -> onLocationSelected(location),
                () -> onRetryLocation());
        // Acts on ACTION_UP only, so one press is handled once. While the sheet is expanded
        // and the request panel is open, back closes the panel and consumes the key. Otherwise
        // false lets the activity handle it. onResume attaches this listener to the root view.
        keyListener = new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    if (bottomSheet.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                        if (isRequestPanelShown()) {
                            setRequestPanelVisible(false);
                            return true;
                        }
                    }
                }
                return false;
            }
        };

        // Loads home and work addresses. Its progress dialog stays up until the reply or the
        // failure arrives.
        loadSavedAddresses();
    }

    /**
     * Request code 1002 comes from openDestinationSelection. The shortcuts are refreshed for every
     * result with that code, but only resultCode 1 rebuilds pickup, destination, markers and fare.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1002) {
            updateAddressShortcuts();
            if (resultCode == 1) {
                refreshPickupAndDestination();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // One listener serves every button on the screen, so each branch below maps a view id to
        // its action.
        switch (v.getId()) {
            case R.id.ivTargetLocation:
                // While the request panel is open on an expanded sheet, the target button closes
                // the panel instead of recentring.
                if (bottomSheet.getState() == BottomSheetBehavior.STATE_EXPANDED && isRequestPanelShown()) {
                    setRequestPanelVisible(false);
                } else {
                    activity.locationHelper.setLocationSettingRequest(activity, 32,
                            location -> onMyLocationTapped(location), () -> onTargetLocation());
                }
                break;
            // The where-to card and the add-address button both pass through the location-settings
            // check. Only the success callback goes on to the destination screen; dismissing it
            // just recentres.
            case R.id.cardWhereTo:
            case R.id.llAddAddress:
                activity.locationHelper.setLocationSettingRequest(activity, 32, object -> onAddressAdded(object),
                        () -> onAddressDialogDismissed());
                break;
            case R.id.btnRideNow:
                // The flag is set before onRideNowClicked so a second tap during the request is
                // ignored. It is cleared again by a missing payment mode, the surge and fixed-rate
                // dialogs, createTrip failures, and closing the request panel.
                if (!rideRequestInProgress) {
                    rideRequestInProgress = true;
                    onRideNowClicked();
                }
                break;
            case R.id.btnCancel:
            case R.id.ivToolbarIcon:
                toggleFilterLayout();
                break;
            // The filters are rebuilt from the checkboxes first, so the immediate provider query
            // already carries them.
            case R.id.btnApplyFilter:
                applyFilters();
                fetchNearbyProviders();
                break;
            case R.id.llHomeAddress:
                setSavedDestination(true);
                break;
            case R.id.llWorkAddress:
                setSavedDestination(false);
                break;
            case R.id.llFareEstimate:
                onFareEstimateClicked();
                break;
            case R.id.ivRideLater:
                showRideLaterPicker();
                break;
            case R.id.ivBtnPromo:
                // The tag is true only after a promo was applied, so the tap removes it.
                // updatePromoText(false) also clears promoId.
                if (promoText.getTag() != null && (boolean) promoText.getTag()) {
                    updatePromoText(false);
                } else {
                    showPromoDialog();
                }
                break;
            case R.id.llAddPayment:
                // With neither card nor cash available the payment selector is not opened at all.
                if (activity.preferenceHelper.getPaymentCardAvailable() == 0
                        && activity.preferenceHelper.getPaymentCashAvailable() == 0) {
                    return;
                }
                showPaymentSelector();
                break;
            case R.id.tvCheckOurDelivery:
                openPromotions();
                break;
            // Switching tabs stores the price type in CurrentTrip first, since both
            // switchVehicleTab and the auto-selection read it back. Position 0 is ignored because
            // isAutoCall picks the default or middle type.
            case R.id.tvEberNow:
                CurrentTrip.getInstance().setVehiclePriceType(0);
                switchVehicleTab(CurrentTrip.getInstance().getVehiclePriceType());
                selectVehicleType(0, CurrentTrip.getInstance().getVehiclePriceType(), true);
                break;

            case R.id.tvEberRental:
                CurrentTrip.getInstance().setVehiclePriceType(1);
                switchVehicleTab(CurrentTrip.getInstance().getVehiclePriceType());
                selectVehicleType(0, CurrentTrip.getInstance().getVehiclePriceType(), true);

                break;
            case R.id.btnSelectRent:
                // The selected type's rental list is cast to ArrayList for the dialog, which takes
                // it by index when the rider confirms.
                showRentalPackages((ArrayList<CityTypeRental>) selectedCityType.getRentalTypes());
                break;
            default:
                break;
        }
    }

    /**
     * Registering the location listener here means fixes can arrive before onMapReady, which is
     * why onLocationChanged checks googleMap.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity.setLocationListener(this);
    }

    /**
     * Only delegates to the base class, so transitions use the default animation.
     */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    /**
     * Inflates fragment_map and binds every view field. All other methods assume these references
     * exist, so none of them may run before this method.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_map, container, false);
        mapView = view.findViewById(R.id.mapView);
        targetLocationButton = view.findViewById(R.id.ivTargetLocation);
        vehicleTypeList = view.findViewById(R.id.rcvMapVehicleType);
        carMarkerImage = view.findViewById(R.id.ivMapCar);
        requestView = view.findViewById(R.id.llRequestView);
        whereToCard = view.findViewById(R.id.cardWhereTo);
        mapAddressLayout = view.findViewById(R.id.llMapAddress);
        pickupAddressText = view.findViewById(R.id.tvMapPickupAddress);
        destinationAddressText = view.findViewById(R.id.tvMapDestinationAddress);
        whereToGoLayout = view.findViewById(R.id.llWhereToGo);
        rideNowButton = view.findViewById(R.id.btnRideNow);
        rideLaterButton = view.findViewById(R.id.ivRideLater);
        fareEstimateLayout = view.findViewById(R.id.llFareEstimate);
        addPaymentLayout = view.findViewById(R.id.llAddPayment);
        fareEstimateText = view.findViewById(R.id.tvFareEst);
        rideView = view.findViewById(R.id.llRideView);
        noServiceLayout = view.findViewById(R.id.llNoService);
        paymentIcon = view.findViewById(R.id.ivPaymentIcon);
        paymentTypeText = view.findViewById(R.id.tvPaymentType);
        etaText = view.findViewById(R.id.tvMapEta);
        homeButton = view.findViewById(R.id.llHomeAddress);
        workButton = view.findViewById(R.id.llWorkAddress);
        addAddressButton = view.findViewById(R.id.llAddAddress);
        speakingLanguageList = view.findViewById(R.id.rcvSpeakingLanguage);
        maleCheck = view.findViewById(R.id.cbMale);
        femaleCheck = view.findViewById(R.id.cbFemale);
        babySeatCheck = view.findViewById(R.id.cbBabySeat);
        handicapCheck = view.findViewById(R.id.cbHandicap);
        hotspotCheck = view.findViewById(R.id.cbHotspot);
        filterLayout = view.findViewById(R.id.llRequestFilter);
        cancelFilterButton = view.findViewById(R.id.btnCancel);
        applyFilterButton = view.findViewById(R.id.btnApplyFilter);
        selectLanguageLayout = view.findViewById(R.id.llSelectLanguage);
        productFilterCard = view.findViewById(R.id.cvProductFilter);
        whereToGoText = view.findViewById(R.id.tvWhereTogo);
        eberNowTab = view.findViewById(R.id.tvEberNow);
        eberRentalTab = view.findViewById(R.id.tvEberRental);
        rideNowTextView = view.findViewById(R.id.tvRentalPackage);
        selectRentButton = view.findViewById(R.id.btnSelectRent);
        rentPackagesLayout = view.findViewById(R.id.llRentPackages);
        rideNowLayout = view.findViewById(R.id.llRideNow);
        corporateCheck = view.findViewById(R.id.cbPayByCorporate);
        noServiceMessage = view.findViewById(R.id.tvMessageNoService);
        deliveryText = view.findViewById(R.id.tvCheckOurDelivery);
        promoText = view.findViewById(R.id.ivBtnPromo);
        etaLayout = view.findViewById(R.id.llETA);
        etaDivider = view.findViewById(R.id.diveEta);
        return view;
    }

    /**
     * Socket listeners registered for the last provider list are removed so that they no longer
     * move markers for a fragment that is gone.
     */
    @Override
    public void onDestroy() {
        unsubscribeAllProviders();
        super.onDestroy();
    }

    /**
     * Clears the markers and destroys the map view before the base class drops the view.
     */
    @Override
    public void onDestroyView() {
        if (googleMap != null) {
            googleMap.clear();
        }
        if (mapView != null) {
            mapView.onDestroy();
            // Setting the field to null marks the map view as destroyed after onDestroy has been
            // forwarded.
            mapView = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        mapView.onPause();
        super.onPause();
    }

    /**
     * The root view must be focusable in touch mode and hold focus, or the back-key listener built
     * in onActivityCreated would never receive key events.
     */
    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();

        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(keyListener);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        mapView.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    /**
     * The socket connects before any provider subscription can be made. fetchTripStatus then
     * checks for an active trip, which may move straight to the trip screen or the
     * finding-provider dialog.
     */
    @Override
    public void onStart() {
        super.onStart();
        SocketHelper.getInstance().socketConnect();
        activity.setTripListener(this);

        // Skipped until onMapReady has delivered the map. On the first start, loadSavedAddresses updates
        // the shortcuts when its response arrives.
        if (googleMap != null) {
            updateAddressShortcuts();
        }
        fetchTripStatus();
        // Polling resumes only when the request panel was open; in browse mode onAddressResolved
        // starts it.
        if (isRequestPanelShown()) {
            startRefreshTimer();
        }
        localBroadcastManager.registerReceiver(tripReceiver, intentFilter);
    }

    /**
     * Stops polling, detaches the trip listener and unregisters the receiver, undoing onStart in
     * the same pairs.
     */
    @Override
    public void onStop() {
        super.onStop();
        stopRefreshTimer();
        activity.setTripListener(null);
        localBroadcastManager.unregisterReceiver(tripReceiver);
    }

    /**
     * Switches between request mode and browse mode. Opening shows the address rows, expands the
     * sheet and puts the filter icon in the toolbar. Closing resets fare, pickup, destination,
     * markers, socket subscriptions and the in-progress flag, then recentres on the device.
     */
    public void setRequestPanelVisible(boolean visible) {
        if (visible) {
            // The back arrow replaces the toolbar icon; resetFareEstimate switches it back when
            // the panel closes.
            activity.setBackArrowIcon(true);
            whereToGoLayout.setVisibility(View.GONE);
            mapAddressLayout.setVisibility(View.VISIBLE);
            updateAddressTexts();
            bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
            activity.setToolbarRightIcon(AppCompatResources.getDrawable(activity, R.drawable.ic_filter), this);
        } else {
            // resetFareEstimate nulls pickupMarker, so refreshMapLocation below adds a new pickup
            // marker after the map is cleared.
            resetFareEstimate();
            stopRefreshTimer();
            mapAddressLayout.setVisibility(View.GONE);
            whereToGoLayout.setVisibility(View.VISIBLE);
            activity.addressUtils.resetAddress();
            // An empty type list shows the no-service layout instead of the ride view.
            setNoServiceVisible(!cityTypes.isEmpty());
            // Clearing the map here removes all markers at once. unsubscribeAllProviders then
            // stops the socket events that would move the removed cars.
            googleMap.clear();
            unsubscribeAllProviders();
            refreshMapLocation(true);
            // whereToGoLayout is already visible when the collapse callback runs, so that callback
            // does not call this method again.
            bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
            activity.setToolbarRightIcon(null, null);
            // Closing the panel always frees the ride button guard, whatever path led here.
            rideRequestInProgress = false;
        }
    }

    /**
     * Fills the two address rows from addressUtils, using the trimmed forms.
     */
    private void updateAddressTexts() {
        pickupAddressText.setText(activity.addressUtils.getTrimedPickupAddress());
        // With no destination, the hint text is shown in the hint colour; a real destination
        // switches back to the normal text colour.
        if (TextUtils.isEmpty(activity.addressUtils.getTrimedDestinationAddress())) {
            destinationAddressText.setText(activity.getResources()
                    .getString(R.string.text_hint_destination));
            destinationAddressText.setTextColor(androidx.core.content.ContextCompat
                    .getColor(activity, R.color.color_app_hint_autocomplete));
        } else {
            destinationAddressText.setTextColor(
                    androidx.core.content.ContextCompat.getColor(activity, R.color.color_app_text));
            destinationAddressText.setText(activity.addressUtils.getTrimedDestinationAddress());
        }
    }

    /**
     * The location helper answers asynchronously, so the camera moves only once a last location is
     * delivered.
     */
    public void refreshMapLocation(boolean animate) {
        activity.locationHelper.getLastLocation(location -> moveCameraToLocation(animate, location));
    }

    /**
     * The filter lists four action strings. Each action is handled in
     * TripBroadcastReceiver.onReceive, and an action must be added here to reach it.
     */
    private void initBroadcastReceiver() {
        intentFilter = new IntentFilter();
        intentFilter.addAction("eber.client.ACCEPTED");
        intentFilter.addAction("eber.client.NO_PROVIDER_FOUND");
        intentFilter.addAction("eber.client.ACTION_NEW_CORPORATE_REQUEST");
        intentFilter.addAction("eber.client.PROVIDER_CREATE_INITIAL_TRIP");
        tripReceiver = new TripBroadcastReceiver();
        localBroadcastManager = LocalBroadcastManager.getInstance(activity);
    }

    /**
     * An inner class, so it reads the enclosing fragment's activity and calls its methods
     * directly.
     */
    public class TripBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive while the activity is finishing or the fragment is detached
            // are ignored.
            if (activity.isFinishing() || !isAdded()) {
                return;
            }

            String action = intent.getAction();
            switch (action) {
                // The extra holds JSON that Gson turns into a CorporateDetail. It is stored on
                // CurrentTrip, and the dialog opens only when the detail has a non-empty id.
                case "eber.client.ACTION_NEW_CORPORATE_REQUEST":
                    if (intent.getExtras() != null) {
                        String extraData = intent.getStringExtra("extraParam");
                        CorporateDetail corporateDetail =
                                new com.google.gson.Gson().fromJson(extraData, CorporateDetail.class);
                        if (corporateDetail != null) {
                            CurrentTrip.getInstance().setCorporateDetail(corporateDetail);
                            if (!TextUtils.isEmpty(corporateDetail.getId())) {
                                showCorporateRequestDialog();
                            }
                        }
                    }
                    break;
                // An accepted trip closes any open cancel-reason dialog before the trip screen
                // opens.
                case "eber.client.ACCEPTED":
                    activity.dismissCancelReasonDialog();
                    openTripScreen();
                    break;
                case "eber.client.PROVIDER_CREATE_INITIAL_TRIP":
                    openTripScreen();
                    break;
                // When no provider is found, both activity dialogs close and a toast explains why.
                case "eber.client.NO_PROVIDER_FOUND":
                    activity.dismissCancelReasonDialog();
                    activity.closeTripDialog();
                    Utils.showToast(activity.getResources().getString(R.string.message_no_provider_found), activity);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Keeps the full address and the trimmed display form together, since different views read
     * each one.
     */
    private void setPickupAddressText(String address) {
        activity.addressUtils.setPickupAddress(address);
        activity.addressUtils.setTrimedPickupAddress(Utils.trimString(address));
    }

    /**
     * Stores the fix on the activity even when it is null; a null fix leaves the camera alone. In
     * browse mode the pickup follows the device: the address is geocoded, the pickup point is set
     * and the pickup marker moves. In request mode only the camera moves, so a chosen pickup
     * stays.
     */
    private void moveCameraToLocation(boolean animate, Location location) {
        activity.location = location;
        if (location != null) {
            LatLng latLng = new LatLng(activity.location.getLatitude(),
                    activity.location.getLongitude());
            if (!isRequestPanelShown()) {
                // The thread pool executor lets this geocode run beside other AsyncTasks instead
                // of waiting on the serial executor.
                new AddressGeocodeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, latLng);
                activity.addressUtils.setPickupLatLng(latLng);
                updatePickupMarker();
            }

            // Device recentring uses zoom 17; updateRouteMarkers uses 15 when it centres on a
            // pickup that has no destination.
            cameraPosition = new CameraPosition.Builder()
                    .target(latLng)
                    .zoom(17.0f).build();
            if (animate) {
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            } else {
                googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }
        }
    }

    /**
     * Tries the platform Geocoder in the background for one result. A null result, from no match
     * or an IOException, makes onPostExecute fall back to reverseGeocode.
     */
    private class AddressGeocodeTask extends AsyncTask<LatLng, Integer, Address> {
        @Override
        protected Address doInBackground(LatLng... latLngs) {
            Address address = null;
            Geocoder geocoder = new Geocoder(activity, new Locale("en_US"));
            LatLng latLng = latLngs[0];
            try {
                List<Address> addressList = geocoder.getFromLocation(latLng.latitude,
                        latLng.longitude, 1);
                // Only the first candidate is used, because the request asked for at most one.
                if (addressList != null && !addressList.isEmpty()) {
                    address = addressList.get(0);
                }
            } catch (IOException e) {
                ErrorLogger.handleException(TAG, e);
            }
            return address;
        }

        @Override
        protected void onPostExecute(Address address) {
            super.onPostExecute(address);

            StringBuilder stringBuilder = new StringBuilder();
            String addr;
            if (address != null) {
                if (address.getMaxAddressLineIndex() > 0) {
                    for (int index = 0; index < address.getMaxAddressLineIndex(); index++) {
                        stringBuilder.append(address.getAddressLine(index));
                        stringBuilder.append(",");
                        stringBuilder.append("\n");
                    }
                    addr = address.getCountryName();
                } else {
                    addr = address.getAddressLine(0);
                }
                // Drops ",null", then any remaining "null", then "Unnamed" from the joined text,
                // in that order.
                addr = stringBuilder.append(addr).toString().replace(",null", "").replace("null", "").replace("Unnamed", "");
                // An empty cleaned address leaves the pickup text unchanged and does not load
                // vehicle types.
                if (!TextUtils.isEmpty(addr)) {
                    setPickupAddressText(addr);
                    onAddressResolved(address);
                }
                // The country code is stored and the activity's location query runs even when the
                // address text came out empty.
                AddressUtils.getInstance().setCountryCode(address.getCountryCode());
                activity.fetchLocationForQuery(AddressUtils.getInstance().getCountryCode());
            } else {
                // The web fallback geocodes activity.location, the last stored fix, rather than
                // the coordinates passed to this task.
                reverseGeocode(activity.location);
            }
        }
    }

    /**
     * Stores the country, loads vehicle types for the address's own coordinates, and starts
     * provider polling; the timer's first tick queries at once.
     */
    private void onAddressResolved(Address address) {
        if (address != null) {
            String country = address.getCountryName();
            activity.addressUtils.setCurrentCountry(country);
            fetchCityTypes(country, address.getLatitude(), address.getLongitude(), address.getCountryCode());
            startRefreshTimer();
        }
    }

    /**
     * Asks the server which vehicle types serve this country and point. The reply replaces
     * cityTypes, cityDetail, currency and unit, reselects a type and restores the payment mode; a
     * refusal shows a mapped error message instead.
     */
    private void fetchCityTypes(String country, double latitude, double longitude, String countryCode) {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("country", country);
            jsonObject.put("latitude", latitude);
            jsonObject.put("longitude", longitude);
            jsonObject.put("user_id", activity.preferenceHelper.getUserId());
            jsonObject.put("token", activity.preferenceHelper.getSessionToken());
            jsonObject.put("country_code", countryCode);


            ApiClient.getRetrofit().create(ApiService.class).getTypesForSelectedCountryCity(ApiClient
                    .jsonBody(jsonObject)).enqueue(new Callback<TypesResponse>() {
                @Override
                public void onFailure(Call<TypesResponse> call, Throwable t) {
                    updatePromoText(false);
                    rideNowButton.setEnabled(false);
                    rideNowButton.setAlpha(0.5f);
                    setNoServiceVisible(false);
                    Utils.showToast(getString(R.string.something_went_wrong), requireContext());
                    ErrorLogger.handleThrowable(RideRequestFragment.class.getSimpleName(), t);
                }

                @Override
                public void onResponse(Call<TypesResponse> call, Response<TypesResponse> response) {
                    // The ride button is disabled before the reply is parsed. Only a successful
                    // provider reply in fetchNearbyProviders enables it again.
                    rideNowButton.setEnabled(false);
                    rideNowButton.setAlpha(0.5f);
                    if (ParseContent.getInstance().isSuccessful(response)) {
                        if (response.body() != null) {
                            // Cleared before parsing so a refused reply does not leave the old
                            // city's types in the list.
                            cityTypes.clear();
                            cityDetail = response.body().getCityDetail();
                            updatePromoText(false);
                            // parseVehicleTypes decides whether the reply counts as service
                            // available. Only then are the types, currency and unit copied in.
                            if (activity.parseContent.parseVehicleTypes(response.body())) {
                                setCorporateCheckVisible(response.body().isCorporateRequest());
                                cityTypes.addAll(response.body().getCityTypes());
                                activity.currentTrip.setCurrencyCode(response.body().getCurrencyCode());
                                activity.currentTrip.setUnit(response.body().getCityDetail().getUnit());
                                setNoServiceVisible(true);
                                // Every reload starts on the normal tab. selectVehicleType returns
                                // the number of rental types, and with none the rental tab is
                                // hidden.
                                switchVehicleTab(0);

                                int count = selectVehicleType(0, 0, true);
                                eberRentalTab.setVisibility(count == 0 ? View.GONE : View.VISIBLE);
                                restorePaymentMode();

                            } else {
                                // The reply's error code is looked up as a string resource named
                                // "error_code_" plus the code; for example, code 1002 looks up
                                // error_code_1002. An unknown name gives id 0, getString throws
                                // NotFoundException, and the error_code_1002 text is shown as the
                                // fallback.
                                try {
                                    String errorCode = "error_code_" +
                                            response.body().getErrorCode();
                                    Resources resources = activity.getResources();
                                    String errorRes = resources.getString(resources.getIdentifier(
                                            errorCode, "string", activity.getPackageName()));
                                    noServiceMessage.setText(errorRes);
                                } catch (Resources.NotFoundException error) {
                                    noServiceMessage.setText(activity.getResources().getString(R.string.error_code_1002));
                                }
                                setNoServiceVisible(false);
                            }
                        }
                    }
                }
            });

        } catch (JSONException e) {
            ErrorLogger.handleException(TAG, e);
        }
    }

    /**
     * Redraws the pickup and destination markers and, unless stopAutoMoveCamera is true, moves the
     * camera. With a destination the camera fits every route and car marker; without one it
     * centres on the pickup at zoom 15. Provider replies pass true so the camera stays where the
     * rider left it.
     */
    private void updateRouteMarkers(LatLng pickupLocation, LatLng destinationLocation, boolean stopAutoMoveCamera) {
        // The list is rebuilt on every call because the markers it held may have been removed by
        // googleMap.clear.
        routeMarkers.clear();
        if (pickupLocation != null) {
            if (pickupMarker != null) {
                pickupMarker.remove();
            }
            // The pickup drawn here uses user_pin, while browse mode uses the current_location
            // icon from updatePickupMarker.
            BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(Utils.drawableToBitmap(ResourcesCompat.
                    getDrawable(activity.getResources(), R.drawable.user_pin, null)));
            pickupMarker = googleMap.addMarker(new MarkerOptions().position(pickupLocation)
                    .title(activity.getResources().getString(R.string.text_pick_up)).icon(icon).anchor(0.5f, 0.5f));
            routeMarkers.add(pickupMarker);
        }

        if (destinationLocation != null) {
            if (destinationMarker != null) {
                destinationMarker.remove();
            }

            BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(Utils.vectorToBitmap(activity, R.drawable.destination_pin));
            destinationMarker = googleMap.addMarker(new MarkerOptions().position(destinationLocation)
                    .title(activity.getResources().getString(R.string.text_destination)).icon(icon).anchor(0.5f, 0.5f));
            routeMarkers.add(destinationMarker);
            // Car markers join the list only when a destination exists, so the camera fit also
            // keeps nearby cars in view.
            routeMarkers.addAll(providerMarkers);

            if (!stopAutoMoveCamera) {
                try {
                    fitMarkersInView(true, routeMarkers);
                } catch (Exception e) {
                    ErrorLogger.handleException(TAG, e);
                }
            }
        } else {
            // Without a destination, any earlier destination marker is removed so that it does not
            // linger after the destination is cleared.
            if (destinationMarker != null) {
                destinationMarker.remove();
            }
            if (!stopAutoMoveCamera) {
                googleMap.setPadding(0, 0, 0, 0);
                cameraPosition = new CameraPosition.Builder()
                        .target(activity.addressUtils.getPickupLatLng())
                        .zoom(15.0f).build();
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }
        }
    }

    /**
     * Does nothing without a pickup point and sends nothing while cityTypes is empty. A successful
     * reply replaces every car marker and socket subscription; a refused reply clears the cars,
     * disables the rent button, disables the ride button when it reads ride now, and shows an ETA
     * of 0 minutes.
     */
    private void fetchNearbyProviders() {
        if (activity.addressUtils.getPickupLatLng() != null) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("user_id", activity.preferenceHelper.getUserId());
                jsonObject.put("token", activity.preferenceHelper.getSessionToken());
                jsonObject.put("latitude",
                        String.valueOf(activity.addressUtils.getPickupLatLng().latitude));
                jsonObject.put("longitude",
                        String.valueOf(activity.addressUtils.getPickupLatLng().longitude));

                // The selected type, payment mode and the three filters narrow the query only
                // while the request panel is open; browse mode sees every nearby car.
                if (isRequestPanelShown() && selectedCityType != null) {
                    jsonObject.put("service_type_id", selectedCityType.getId());
                    jsonObject.put("payment_mode", activity.currentTrip.getPaymentMode());

                    jsonObject.put("accessibility",
                            new JSONArray(accessibilityFilter));
                    jsonObject.put("received_trip_from_gender", new JSONArray(genderFilter));
                    jsonObject.put("provider_language",
                            new JSONArray(languageFilter));
                }
                if (!cityTypes.isEmpty()) {
                    // Each request takes the next number, and the reply is used only if its number
                    // is still the latest.
                    final int request = ++providerRequests;
                    ApiClient.getRetrofit().create(ApiService.class).getNearbyProviders(ApiClient
                            .jsonBody(jsonObject)).enqueue(new Callback<ProviderDetailResponse>() {
                        @Override
                        public void onFailure(Call<ProviderDetailResponse> call, Throwable t) {
                            ErrorLogger.handleThrowable(TAG, t);
                        }

                        @Override
                        public void onResponse(Call<ProviderDetailResponse> call, Response<ProviderDetailResponse> response) {
                            // Replies can come out of order: an older one (without the
                            // selected type's filter) would put back cars the newer dropped.
                            if (ParseContent.getInstance().isSuccessful(response) && request == providerRequests) {
                                // Enables the rent and ride buttons and then rebuilds the map. The
                                // first car in the reply is the one used for the ETA.
                                if (response.body().isSuccess()) {
                                    setRentNowEnabled(true);
                                    rideNowButton.setEnabled(true);
                                    rideNowButton.setAlpha(1.0f);

                                    Provider provider = response.body().getProviders().get(0);
                                    if (etaPending) {
                                        fetchEtaText(activity.addressUtils.getPickupLatLng(), new LatLng(provider.getProviderLocation().get(0), provider.getProviderLocation().get(1)));
                                        etaPending = false;
                                    }
                                    // The map is cleared and the route markers are drawn again
                                    // without moving the camera, so car markers never pile up over
                                    // several replies.
                                    googleMap.clear();
                                    providerMarkers.clear();
                                    updateRouteMarkers(activity.addressUtils.getPickupLatLng(),
                                            activity.addressUtils.getDestinationLatLng(), true);
                                    // Old subscriptions must go before providers is replaced,
                                    // because unsubscribeAllProviders walks that list.
                                    unsubscribeAllProviders();
                                    providerMarkerMap.clear();
                                    providers.clear();
                                    providers.addAll(response.body().getProviders());
                                    addProviderMarkers();
                                } else {
                                    googleMap.clear();
                                    providerMarkers.clear();
                                    setRentNowEnabled(false);
                                    // A scheduled request keeps its button enabled even with no
                                    // car near now; only the ride-now label is disabled.
                                    if (activity.getResources().getString(R.string.text_ride_now).equals(rideNowButton.getText().toString())) {
                                        rideNowButton.setEnabled(false);
                                        rideNowButton.setAlpha(0.5f);
                                    }
                                    updateRouteMarkers(activity.addressUtils.getPickupLatLng(),
                                            activity.addressUtils.getDestinationLatLng(), true);
                                    // Shows a zero ETA instead of leaving an older value when no
                                    // car is available.
                                    etaText.setText(activity.getResources().getString(R.string.text_eta) + " : 0 " + activity.getResources().getString(R.string.text_unit_min));
                                }
                            }
                        }
                    });


                }
            } catch (Exception e) {
                ErrorLogger.handleException(TAG, e);
            }
        }
    }

    /**
     * Runs only when the ETA preference is on. Asks the distance matrix service for the travel
     * time between the two points, passing the stored server key.
     */
    private void fetchEtaText(LatLng src, LatLng dest) {
        if (activity.preferenceHelper.isShowEta()) {
            String source = src.latitude + "," + src.longitude;
            String destination = dest.latitude + "," + dest.longitude;
            HashMap<String, String> map = new HashMap<>();
            map.put("origins", source);
            map.put("destinations", destination);
            map.put("key", activity.preferenceHelper.getGoogleServerKey());

            // The Google base URL needs a separate Retrofit instance, not the app's shared client.
            new ApiClient().buildRetrofit(Const.GOOGLE_API_BASE_URL).create(ApiService.class).getDistanceMatrix(map).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    ErrorLogger.handleThrowable(RideRequestFragment.class.getSimpleName(), t);
                }

                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (ParseContent.getInstance().isSuccessful(response)) {
                        HashMap<String, String> distanceMap =
                                activity.parseContent.parseDistanceMatrix(response);
                        if (distanceMap != null) {
                            // The duration is in seconds and is shown in whole minutes through a
                            // "##" pattern. For example, 754 seconds gives 12.57 minutes, shown as
                            // "13".
                            Double durationInSecond = Double.valueOf(distanceMap.get("duration"));
                            Double durationInMinute = durationInSecond / 60;
                            DecimalFormat time = new DecimalFormat("##");
                            String minutes = time.format(durationInMinute);
                            etaText.setText(Utils.formatEtaTime(activity, minutes));
                        }
                    }
                }
            });
        }
    }

    /**
     * Places a car marker at the provider's position turned by its bearing, then sets its icon.
     * Browse mode uses the generic driver_car drawable. Request mode uses the selected type's pin,
     * or the image in carMarkerImage while carIcon has not loaded yet.
     */
    private Marker addCarMarker(LatLng latLng, float rotation, String id) {
        Marker carMarker = googleMap.addMarker(new MarkerOptions()
                .position(latLng).rotation(rotation));

        BitmapDescriptor bitmapDescriptor;
        if (!isRequestPanelShown()) {
            Drawable drawable = AppCompatResources.getDrawable(activity, R.drawable.driver_car);
            bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(Utils.drawableToBitmap(drawable));
        } else {
            if (carIcon == null) {
                Drawable carImageDrawable = carMarkerImage.getDrawable();
                bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(Utils.drawableToBitmap(carImageDrawable));
            } else {
                bitmapDescriptor = carIcon;
            }
        }
        carMarker.setIcon(bitmapDescriptor);
        return carMarker;
    }

    /**
     * Slides the marker from its current position to the new one over 3 seconds at a linear rate.
     * The rotation is taken from the bearing between those two points and is kept only when it is
     * a number.
     */
    private void animateMarker(final Marker marker, final LatLng toPosition, final LatLngInterpolator latLngInterpolator, float bearing) {

        if (marker != null) {
            final LatLng startPosition = marker.getPosition();
            final LatLng endPosition = new LatLng(toPosition.latitude, toPosition.longitude);
            // Animating the fraction from 0 to 1 lets the interpolator place the marker along the
            // segment at each frame.
            ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1);
            valueAnimator.setDuration(3000L);
            valueAnimator.setInterpolator(new LinearInterpolator());
            float newBearing = computeBearing(startPosition, endPosition);
            if (!Float.isNaN(newBearing)) {
                marker.setRotation(newBearing);
            }
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    try {
                        float v = animation.getAnimatedFraction();
                        LatLng newPosition = latLngInterpolator.interpolate(v, startPosition, endPosition);
                        marker.setPosition(newPosition);
                        // The anchor is set to the centre on every frame, so the icon's centre
                        // follows the path.
                        marker.setAnchor(0.5f, 0.5f);
                    } catch (Exception ex) {
                    }

                }
            });
            valueAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                }
            });
            valueAnimator.start();
        }
    }

    /**
     * Returns the initial bearing in degrees east of true north, in the range -180 to 180, and 0
     * when either point is null. For example, a point due east gives about 90.
     */
    private float computeBearing(LatLng sourceLatLng, LatLng destinationLatLng) {
        float bearing = 0.0f;
        if (sourceLatLng != null && destinationLatLng != null) {
            Location startPoint = new Location("start");
            startPoint.setLatitude(sourceLatLng.latitude);
            startPoint.setLongitude(sourceLatLng.longitude);
            Location endPoint = new Location("end");
            endPoint.setLatitude(destinationLatLng.latitude);
            endPoint.setLongitude(destinationLatLng.longitude);
            bearing = startPoint.bearingTo(endPoint);
        }
        return bearing;
    }

    private void onLocationSelected(LocationSettingsResponse result) {
        refreshMapLocation(true);
    }

    /**
     * Each provider is subscribed to socket position events before its marker is added, and its
     * marker is recorded under its id so that events can find it. Index 0 of the location list is
     * latitude and index 1 is longitude.
     */
    private void addProviderMarkers() {
        for (Provider provider : providers) {
            subscribeProviderLocation(provider.getId());
            List<Double> location = provider.getProviderLocation();
            Marker marker = addCarMarker(new LatLng(location.get(0), location.get(1)),
                    (float) provider.getBearing(), provider.getId());
            providerMarkers.add(marker);
            providerMarkerMap.put(provider.getId(), marker);
        }
    }

    private void subscribeProviderLocation(String providerId) {
        // The event name is the provider id wrapped in single quotes; an id of abc listens on
        // 'abc'. unsubscribeProvider builds the same name, so the two must stay in step.
        String event = String.format("'%s'", providerId);
        SocketHelper.getInstance().getSocket().on(event, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                if (args != null) {
                    JSONObject jsonObject = (JSONObject) args[0];
                    final ProviderLocation providerLocation =
                            ApiClient.getGson().fromJson(jsonObject.toString(), ProviderLocation.class);
                    // The socket calls back off the UI thread. The JSON is parsed there and the
                    // marker is moved on the UI thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Marker marker = providerMarkerMap.get(providerLocation.getProviderId());
                            // A position with either coordinate at exactly 0.0, or an empty
                            // location, is ignored. A provider without a marker gives null, and
                            // animateMarker then does nothing.
                            if (providerLocation.getLocation() != null && !providerLocation.getLocation().isEmpty()
                                    && providerLocation.getLocation().get(0) != 0.0
                                    && providerLocation.getLocation().get(1) != 0.0) {
                                animateMarker(marker,
                                        new LatLng(providerLocation.getLocation().get(0),
                                                providerLocation.getLocation().get(1)),
                                        new LatLngInterpolator.Linear(), (float) providerLocation.getBearing());
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Removes the socket listener for each provider in the current list only; cars that were never
     * in this list are untouched.
     */
    private void unsubscribeAllProviders() {
        for (Provider provider : providers) {
            unsubscribeProvider(provider.getId());
        }
    }

    private void unsubscribeProvider(String providerId) {
        String event = String.format("'%s'", providerId);
        SocketHelper.getInstance().getSocket().off(event);
    }

    /**
     * Skips navigation when the fragment is no longer attached, since late callbacks can arrive
     * after detach.
     */
    private void openTripScreen() {
        if (isAdded()) {
            activity.openTripFragment();
        }
    }

    /**
     * Only a GONE view is animated. A view that is already visible is left alone, so repeated
     * refreshes do not restart the animation.
     */
    private void showViewAnimated(View view) {
        if (view.getVisibility() == View.GONE) {
            // Scales from 0 to full size around the view's centre over 500 ms.
            final ScaleAnimation scaleAnimation = new ScaleAnimation(0, 1, 0, 1,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            scaleAnimation.setDuration(500);
            view.startAnimation(scaleAnimation);
            view.requestLayout();
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Asks the server for the rider's current trip. When parseTripStatus reports one, polling
     * stops and the accepted state picks the action: 1 opens the trip screen, 2 and 0 show the
     * finding-provider dialog. When it reports none, a pending corporate invitation is offered
     * instead. The lock covers only building and queuing the call.
     */
    private synchronized void fetchTripStatus() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user_id", activity.preferenceHelper.getUserId());
            jsonObject.put("token", activity.preferenceHelper.getSessionToken());

            ApiClient.getRetrofit().create(ApiService.class).getTripStatus(ApiClient.jsonBody(jsonObject)).enqueue(new Callback<TripResponse>() {
                @Override
                public void onFailure(Call<TripResponse> call, Throwable t) {
                    ErrorLogger.handleThrowable(MainDrawerActivity.class.getSimpleName(), t);
                }

                @Override
                public void onResponse(Call<TripResponse> call, Response<TripResponse> response) {
                    if (ParseContent.getInstance().isSuccessful(response)) {
                        TripResponse tripResponse = response.body();
                        if (activity.parseContent.parseTripStatus(tripResponse)) {
                            stopRefreshTimer();
                            switch (activity.currentTrip.getIsProviderAccepted()) {
                                case 1:
                                    activity.dismissCancelReasonDialog();
                                    openTripScreen();
                                    break;
                                case 2:
                                    // For state 2 with no pickup set locally, the pickup and
                                    // destination are restored from the trip first, so the panel
                                    // behind the dialog shows them.
                                    if (TextUtils.isEmpty(AddressUtils.getInstance().getPickupAddress())) {
                                        restorePickupFromSession();
                                    }
                                    activity.showFindingProviderDialog(RideRequestFragment.this);
                                    break;
                                case 0:
                                    activity.showFindingProviderDialog(RideRequestFragment.this);
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            // This path also runs when no trip exists, so the cancel dialog closes
                            // and a corporate request with status 0 is shown.
                            activity.dismissCancelReasonDialog();
                            showCorporateRequestDialog();
                        }
                    }
                }
            });
        } catch (JSONException e) {
            ErrorLogger.handleException(TAG, e);
        }

    }

    /**
     * Copies the trip's source and destination into addressUtils. A destination is used only when
     * its address is non-empty and both coordinates are non-zero; otherwise the destination is
     * cleared. The map is then redrawn and the request panel opened.
     */
    private void restorePickupFromSession() {

        activity.addressUtils.setPickupLatLng(new LatLng(activity.currentTrip.getSrcLatitude(), activity.currentTrip.getSrcLongitude()));
        activity.addressUtils.setPickupAddress(activity.currentTrip.getSrcAddress());
        activity.addressUtils.setTrimedPickupAddress(Utils.trimString(activity.currentTrip.getSrcAddress()));

        if (!TextUtils.isEmpty(activity.currentTrip.getDestAddress())
                && activity.currentTrip.getDestLatitude() != 0.0 && activity.currentTrip.getDestLongitude() != 0.0) {
            activity.addressUtils.setDestinationLatLng(new LatLng(activity.currentTrip.getDestLatitude(),
                    activity.currentTrip.getDestLongitude()));
            activity.addressUtils.setDestinationAddress(activity.currentTrip.getDestAddress());
            activity.addressUtils.setTrimedDestinationAddress(Utils.trimString(activity.currentTrip.getDestAddress()));
        } else {
            activity.addressUtils.setDestinationAddress("");
            activity.addressUtils.setDestinationLatLng(null);
        }
        // Clearing first prevents duplicate route markers, since updateRouteMarkers adds new ones.
        googleMap.clear();
        updateRouteMarkers(activity.addressUtils.getPickupLatLng(), activity.addressUtils.getDestinationLatLng(), false);
        setRequestPanelVisible(true);
    }

    private void onMyLocationTapped(LocationSettingsResponse result) {
        refreshMapLocation(true);
    }

    private void onRetryLocation() {
        refreshMapLocation(true);
    }

    private void onTargetLocation() {
        refreshMapLocation(true);
    }

    private void onAddressAdded(Object object) {
        refreshMapLocation(true);
        openDestinationSelection();
    }

    private void onAddressDialogDismissed() {
        refreshMapLocation(true);
    }

    /**
     * Rotation gestures are allowed and the built-in my-location button is hidden, because the
     * target button recentres instead.
     */
    private void configureMap() {
        googleMap.getUiSettings().setRotateGesturesEnabled(true);
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        googleMap.setMapType(3);
        // Returning true consumes marker taps, so the map neither centres on a marker nor opens
        // its info window.
        googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                return true;
            }
        });
    }

    /**
     * Does nothing before the map is ready. It reloads types for the pickup point (which reselects
     * a type and queries cars), marks the next car reply for an ETA, draws the route with a camera
     * fit, opens the request panel and starts the distance and fare chain. A pickup point must
     * already be set.
     */
    private void refreshPickupAndDestination() {
        if (googleMap != null) {
            googleMap.clear();
            fetchCityTypes(activity.addressUtils.getCurrentCountry(), activity.addressUtils.getPickupLatLng().latitude,
                    activity.addressUtils.getPickupLatLng().longitude, activity.addressUtils.getCountryCode());
            // Set before any car reply can arrive, so the first one after this change also
            // computes an ETA.
            etaPending = true;
            startRefreshTimer();
            updateRouteMarkers(activity.addressUtils.getPickupLatLng(), activity.addressUtils.getDestinationLatLng(), false);
            // The panel opens before the types reply comes back, so the car query that reply
            // triggers already carries the request filters.
            setRequestPanelVisible(true);
            updateFareEstimate();
        }
    }

    /**
     * Copies the saved home or work entry into the destination and runs the same refresh as a
     * destination chosen on its own screen.
     */
    private void setSavedDestination(boolean isHome) {
        // Without a resolved pickup address the shortcut only shows a toast, since a route needs
        // both ends.
        if (TextUtils.isEmpty(activity.addressUtils.getPickupAddress())) {
            Utils.showToast(activity.getResources().getString(R.string.message_cant_get_current_address), activity);
            return;
        }
        if (isHome) {
            activity.addressUtils.setTrimedDestinationAddress(activity.addressUtils.getTrimmedHomeAddress());
            activity.addressUtils.setDestinationAddress(activity.addressUtils.getHomeAddress());
            activity.addressUtils.setDestinationLatLng(new LatLng(activity.addressUtils.getHomeLatitude(),
                    activity.addressUtils.getHomeLongitude()));
        } else {
            activity.addressUtils.setTrimedDestinationAddress(activity.addressUtils.getTrimmedWorkAddress());
            activity.addressUtils.setDestinationAddress(activity.addressUtils.getWorkAddress());
            activity.addressUtils.setDestinationLatLng(new LatLng(activity.addressUtils.getWorkLatitude(),
                    activity.addressUtils.getWorkLongitude()));
        }
        refreshPickupAndDestination();
    }

    /**
     * Builds bounds covering every marker in the list and moves the camera to them with the
     * map_bound padding. The map's top and bottom padding is set before the update runs, so the
     * bounds fit inside the area the panels leave free.
     */
    private void fitMarkersInView(boolean animate, ArrayList<Marker> markerList) {
        googleMap.setPadding(0, 0, 0, 0);
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (int index = 0, size = markerList.size(); index < size; index++) {
            Marker marker = markerList.get(index);
            builder.include(marker.getPosition());
        }
        LatLngBounds bounds = builder.build();
        // This padding is the margin inside the bounds in pixels, separate from the map padding
        // set next.
        int padding = (int) activity.getResources().getDimension(R.dimen.map_bound);
        final CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
        googleMap.setPadding(0,
                (int) activity.getResources().getDimension(R.dimen.map_padding_top), 0,
                (int) activity.getResources().getDimension(R.dimen.map_padding_bottom));
        if (animate) {
            googleMap.animateCamera(cu);
        } else {
            googleMap.moveCamera(cu);
        }
    }

    /**
     * Geocodes the point through the web geocoding service when the platform Geocoder gave
     * nothing. A parsed reply becomes an Address used to load vehicle types and set the pickup
     * text, and the country code is stored for the location query.
     */
    private void reverseGeocode(Location location) {
        HashMap<String, String> params = new HashMap<>();
        params.put("latlng", location.getLatitude() + "," +
                location.getLongitude());
        params.put("key", activity.preferenceHelper.getGoogleServerKey());

        new ApiClient().buildRetrofit(Const.GOOGLE_API_BASE_URL).create(ApiService.class).getGeocode(params).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                ErrorLogger.handleThrowable(TAG, t);
            }

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (ParseContent.getInstance().isSuccessful(response)) {
                    // The progress dialog closes on any successful HTTP reply, before parsing.
                    Utils.hideCustomProgressDialog();
                    try {
                        HashMap<String, String> addressMap = activity.parseContent.parseGeocode(response.body().string());
                        if (addressMap != null) {
                            Address address = new Address(new Locale("en_US"));
                            address.setLocality(addressMap.get("locality"));
                            address.setCountryName(addressMap.get("country"));
                            address.setLatitude(Double.parseDouble(addressMap.get("lat")));
                            address.setLongitude(Double.parseDouble(addressMap.get("lng")));
                            // The admin-area field is given the formatted address from the reply,
                            // and locality, country and coordinates are copied from their own
                            // keys.
                            address.setAdminArea(addressMap.get("formatted_address"));
                            address.setSubAdminArea(addressMap.get("administrative_area_level_2"));
                            String addr = addressMap.get("formatted_address");
                            // Vehicle types load for the reply's own coordinates, and the
                            // formatted address becomes the pickup text.
                            onAddressResolved(address);
                            setPickupAddressText(addr);

                            AddressUtils.getInstance()
                                    .setCountryCode(addressMap.get("country_code"));
                            activity.fetchLocationForQuery(AddressUtils.getInstance().getCountryCode());
                        }
                    } catch (IOException e) {
                        ErrorLogger.handleThrowable(TAG, e);
                    }
                }
            }
        });
    }

    /**
     * Opens the destination screen with request code 1002, which onActivityResult handles.
     */
    private void openDestinationSelection() {
        Intent intent = new Intent(activity, DestinationSelectionActivity.class);

        // The shared-element transition from the where-to text is used only on Lollipop and later,
        // and only while that text is on screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && whereToGoLayout.getVisibility() == View.VISIBLE) {
            startActivityForResult(intent, 1002,
                    androidx.core.app.ActivityOptionsCompat.makeSceneTransitionAnimation(activity, whereToGoText,
                            activity.getResources().getString(R.string.toolbar_transient)).toBundle());
        } else {
            startActivityForResult(intent, 1002);
        }
    }

    /**
     * When the sheet expands, the map gets equal top and bottom padding equal to the distance from
     * the sheet's top to the screen bottom. For example, on a 1920 px screen with the sheet at
     * 1200 px both sides are 720. Equal values keep the padded centre at the screen centre.
     * Collapsing removes the padding.
     */
    private void adjustMapPadding(boolean shrink) {
        if (shrink) {
            int location[] = new int[2];
            requestView.getLocationOnScreen(location);
            // getLocationOnScreen gives the sheet's top in screen pixels in location[1].
            int pickupPadding = getResources().getDisplayMetrics().heightPixels - location[1];
            googleMap.setPadding(0, pickupPadding, 0, pickupPadding);
        } else {
            googleMap.setPadding(0, 0, 0, 0);
        }
    }

    /**
     * Loads the saved home and work addresses into the AddressUtils singleton and then refreshes
     * the shortcut buttons. Both entries are cleared before copying, so an address removed on the
     * server also disappears here.
     */
    private void loadSavedAddresses() {
        Utils.showCustomProgressDialog(activity, "", false, null);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user_id", activity.preferenceHelper.getUserId());
            jsonObject.put("token", activity.preferenceHelper.getSessionToken());
            ApiClient.getRetrofit().create(ApiService.class).getHomeAddress(ApiClient.jsonBody(jsonObject)).enqueue(new Callback<SaveAddressResponse>() {
                @Override
                public void onFailure(Call<SaveAddressResponse> call, Throwable t) {
                    ErrorLogger.handleThrowable(TAG, t);
                    Utils.hideCustomProgressDialog();
                }

                @Override
                public void onResponse(Call<SaveAddressResponse> call, Response<SaveAddressResponse> response) {
                    Utils.hideCustomProgressDialog();
                    if (ParseContent.getInstance().isSuccessful(response)) {
                        if (response.body().isSuccess()) {
                            AddressUtils addressUtils = AddressUtils.getInstance();
                            addressUtils.clearHomeAddress();
                            addressUtils.clearWorkAddress();

                            addressUtils.setHomeAddress(response.body().getUserAddress().getHomeAddress());
                            if (!TextUtils.isEmpty(addressUtils.getHomeAddress())) {
                                addressUtils.setTrimmedHomeAddress(Utils.trimString(addressUtils.getHomeAddress()));
                                // Coordinates are read only when the address is non-empty. The
                                // location list holds latitude at index 0 and longitude at index
                                // 1.
                                addressUtils.setHomeLatitude(response.body().getUserAddress().getHomeLocation().get(0));
                                addressUtils.setHomeLongitude(response.body().getUserAddress().getHomeLocation().get(1));
                            }
                            addressUtils.setWorkAddress(response.body().getUserAddress().getWorkAddress());
                            if (!TextUtils.isEmpty(addressUtils.getWorkAddress())) {
                                addressUtils.setTrimmedWorkAddress(Utils.trimString(addressUtils.getWorkAddress()));
                                addressUtils.setWorkLatitude(response.body().getUserAddress().getWorkLocation().get(0));
                                addressUtils.setWorkLongitude(response.body().getUserAddress().getWorkLocation().get(1));
                            }
                            updateAddressShortcuts();
                        }
                    }
                }
            });
        } catch (JSONException e) {
            ErrorLogger.handleException(TAG, e);
        }
    }

    /**
     * Shows a shortcut for each saved address that exists. The add button is hidden only when both
     * home and work are set.
     */
    @SuppressLint("RestrictedApi")
    private void updateAddressShortcuts() {
        if (TextUtils.isEmpty(activity.addressUtils.getHomeAddress())) {
            homeButton.setVisibility(View.GONE);
        } else {
            showViewAnimated(homeButton);
        }
        if (TextUtils.isEmpty(activity.addressUtils.getWorkAddress())) {
            workButton.setVisibility(View.GONE);
        } else {
            showViewAnimated(workButton);
        }
        if (!TextUtils.isEmpty(activity.addressUtils.getWorkAddress()) && !TextUtils.isEmpty(activity.addressUtils.getHomeAddress())) {
            addAddressButton.setVisibility(View.GONE);
        } else {
            showViewAnimated(addAddressButton);
        }
    }

    @SuppressLint("RestrictedApi")
    private void setupBottomPanels() {
        // The shortcuts start hidden and appear only after loadSavedAddresses or onStart fills
        // them, so empty buttons are never shown.
        addAddressButton.setVisibility(View.GONE);
        homeButton.setVisibility(View.GONE);
        workButton.setVisibility(View.GONE);

        activity.resetToolbar();
        activity.setCancelTripListener(this);
        activity.setTitleOnToolbar("");
        // Before Lollipop the where-to card gets a top margin from a dimension resource; later
        // versions keep the layout's own margins.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            FrameLayout.LayoutParams whereToPanelParams =
                    (FrameLayout.LayoutParams) whereToCard.getLayoutParams();
            whereToPanelParams.setMargins(0,
                    (int) activity.getResources().getDimension(R.dimen.dimen_where_to_go_card_margin), 0, 0);
            whereToCard.setLayoutParams(whereToPanelParams);
        }
        filterLayout.setVisibility(View.GONE);
        productFilterCard.setVisibility(View.VISIBLE);
        speakingLanguageList.setLayoutManager(new LinearLayoutManager(activity));
        // The adapter receives languageFilter together with the trip's language list, so
        // selections made in the filter panel reach the same objects that applyFilters reads.
        languageAdapter = new SpeakingLanguageAdapter(activity, activity.currentTrip.getSpeakingLanguages(), languageFilter);
        speakingLanguageList.setAdapter(languageAdapter);
        speakingLanguageList.setNestedScrollingEnabled(false);

    }

    /**
     * Creates cityTypes and its adapter. Taps select a type under the current price type, and long
     * presses open that type's description. RecyclerItemTouchListener supplies the positions.
     */
    private void setupVehicleList() {
        cityTypes = new ArrayList<>();
        vehicleTypeAdapter = new VehicleTypeAdapter(activity, cityTypes);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        vehicleTypeList.setLayoutManager(layoutManager);
        vehicleTypeList.addOnItemTouchListener(new RecyclerItemTouchListener(activity,
                vehicleTypeList, new ClickListener() {
            @Override
            public void onClick(View view, int position) {
                // Position -1 means the touched row has no adapter position, so it is ignored.
                if (position >= 0) {
                    selectVehicleType(position, CurrentTrip.getInstance().getVehiclePriceType(), false);
                }
            }

            @Override
            public void onLongClick(View view, int position) {
                if (position >= 0) {
                    showVehicleTypeDescription(cityTypes.get(position));
                }
            }
        }));
        vehicleTypeList.setAdapter(vehicleTypeAdapter);
    }

    /**
     * Marks the chosen vehicle type as selected and returns how many types offer rental packages.
     */
    private int selectVehicleType(int selectedType, int priceType, boolean isAutoCall) {
        // Marks each type as rental (1) or normal (0) depending on whether it has packages, clears
        // all selections, and returns the number of rental types. With isAutoCall the given
        // position is replaced: by the last type flagged as default-selected, otherwise by a
        // middle index. Example with 5 types and no default: priceType 0 selects 5/2 = 2;
        // priceType 1 with 3 rental types selects the second of them. Without isAutoCall, the
        // tapped position is used as given. An empty list returns 0 and selects nothing.
        int index = -1;
        if (!cityTypes.isEmpty()) {
            int totalRental = 0;
            List<Integer> rentalIndexes = new ArrayList<>();
            for (int i = 0, size = cityTypes.size(); i < size; i++) {

                CityType cityType = cityTypes.get(i);
                if (cityType.getRentalTypes() != null && !cityType.getRentalTypes().isEmpty()) {
                    cityType.setVehiclePriceType(1);
                    rentalIndexes.add(i);
                    totalRental++;
                } else {
                    cityType.setVehiclePriceType(0);
                }

                cityType.isSelected = false;
                if (cityType.getTypeDetails().isDefaultSelected()) {
                    index = i;
                }
            }
            if (isAutoCall) {
                if (index != -1) {
                    selectedType = index;
                } else {
                    if (priceType == 0) {
                        selectedType = cityTypes.size() / 2;
                    } else {
                        selectedType = rentalIndexes.get(totalRental / 2);
                    }
                }
            }

            // The chosen position is assumed to be inside the list; showSelectedVehicle then loads
            // that type's pin, fare and cars.
            cityTypes.get(selectedType).isSelected = true;
            showSelectedVehicle(selectedType);
            // Rental mode in the adapter follows priceType, not the type chosen, so both tabs can
            // show the same list differently.
            vehicleTypeAdapter.setRentalMode(priceType == 1);

            CityType cityType = cityTypes.get(selectedType);
            // The package count is shown only for a rental type on the rental tab; otherwise the
            // label reads "0".
            if (cityType.getRentalTypes() != null && !cityType.getRentalTypes().isEmpty() && priceType == 1) {
                rideNowTextView.setText(String.valueOf(cityType.getRentalTypes().size()));
            } else {
                rideNowTextView.setText("0");
            }
            // The adapter is refreshed last, after every isSelected flag has its final value.
            vehicleTypeAdapter.notifyDataSetChanged();
            return totalRental;
        }
        return 0;
    }

    /**
     * Does nothing for an empty list. Otherwise it makes the type current, starts loading its pin
     * and shows "--" for the fare. With a destination it fetches the fare from the last measured
     * distance and duration. It then queries cars for the new type.
     */
    private void showSelectedVehicle(int index) {
        if (cityTypes.size() > 0) {
            selectedCityType = cityTypes.get(index);
            loadVehicleIcon(selectedCityType.getTypeDetails().getMapPinImageUrl());
            fareEstimateText.setText("--");
            // estimatedDistance and estimatedDuration are still 0 if the distance lookup has not
            // answered yet, and they are sent as they are.
            if (!TextUtils.isEmpty(activity.addressUtils.getDestinationAddress())) {
                Utils.showCustomProgressDialog(activity, "", false, null);
                fetchEtaFare(estimatedDistance, estimatedDuration, selectedCityType.getId());
            }
            // An ETA is asked for only in request mode, where the next car reply concerns this
            // type.
            if (isRequestPanelShown()) {
                etaPending = true;
            }
            fetchNearbyProviders();
        }
    }

    /**
     * Loads the pin from the server at the pin size, with driver_car as placeholder and caching on
     * disk. Both listener callbacks return true, which tells Glide the result was handled, so
     * carIcon holds the bitmap that markers use.
     */
    private void loadVehicleIcon(String imageUrl) {
        GlideApp.with(activity.getApplicationContext()).asBitmap().load(Const.BASE_URL
                + imageUrl)
                .override(activity.getResources().getDimensionPixelSize(R.dimen.vehicle_pin_width),
                        activity.getResources().getDimensionPixelSize(R.dimen.vehicle_pin_height))
                .placeholder(R.drawable.driver_car).diskCacheStrategy(DiskCacheStrategy.ALL)
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model,
                                     Target<Bitmap> target,
                                     boolean isFirstResource) {
                        carIcon = BitmapDescriptorFactory.fromBitmap(Utils.vectorToBitmap(activity, R.drawable.driver_car));
                        // A failed load still sets carIcon, to the driver_car vector, so markers
                        // never wait on a missing image.
                        return true;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model,
                                     Target<Bitmap> target,
                                     DataSource dataSource,
                                     boolean isFirstResource) {
                        carIcon = BitmapDescriptorFactory.fromBitmap(resource);
                        return true;
                    }
                }).into(carMarkerImage);
    }

    /**
     * Asks the server for a fare for the selected type, the measured distance and time, the pickup
     * and destination, and the surge at the current server time. A reply is shown and stored on
     * CurrentTrip only while its distance still equals estimatedDistance.
     */
    private void fetchEtaFare(double distance, double duration, String typeId) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user_id", activity.preferenceHelper.getUserId());
            jsonObject.put("token", activity.preferenceHelper.getSessionToken());
            jsonObject.put("distance", distance);
            jsonObject.put("time", duration);
            jsonObject.put("service_type_id", typeId);
            // Surge is evaluated for now, not for a scheduled time, even when the ride may be
            // scheduled later.
            SurgeResult surgeResult =
                    computeSurge(selectedCityType.getSurgeHours(), activity.currentTrip.getServerTime(), activity.currentTrip.getCityTimeZone(), false, 0);
            jsonObject.put("is_surge_hours", surgeResult.getIsSurge());
            jsonObject.put("surge_multiplier", surgeResult.getSurgeMultiplier());
            jsonObject.put("pickup_latitude", String.valueOf(activity.addressUtils.getPickupLatLng().latitude));
            jsonObject.put("pickup_longitude", String.valueOf(activity.addressUtils.getPickupLatLng().longitude));
            jsonObject.put("destination_latitude", String.valueOf(activity.addressUtils.getDestinationLatLng().latitude));
            jsonObject.put("destination_longitude", String.valueOf(activity.addressUtils.getDestinationLatLng().longitude));
            ApiClient.getRetrofit().create(ApiService.class).getFareEstimate(ApiClient
                    .jsonBody(jsonObject)).enqueue(new Callback<ETAResponse>() {
                @Override
                public void onFailure(Call<ETAResponse> call, Throwable t) {
                    ErrorLogger.handleThrowable(TAG, t);
                    Utils.hideCustomProgressDialog();
                }

                @Override
                public void onResponse(Call<ETAResponse> call, Response<ETAResponse> response) {
                    // On a successful HTTP reply the progress dialog closes whether or not the
                    // fare was used.
                    if (ParseContent.getInstance().isSuccessful(response)) {
                        ETAResponse eTAResponse = response.body();
                        // A reply for a distance since replaced (types reloaded for a new
                        // destination ask with the old one) comes too late to show.
                        if (eTAResponse.isSuccess() && distance == estimatedDistance) {
                            CurrentTrip currentTrip = CurrentTrip.getInstance();
                            currentTrip.setEstimatedFareTotal(eTAResponse.getEstimatedFare());
                            currentTrip.setEstimatedFareDistance(eTAResponse.getDistance());
                            currentTrip.setEstimatedFareTime((int) eTAResponse.getTime());
                            currentTrip.setTripType(eTAResponse.getTripType());
                            NumberFormat formatter = activity.currencyHelper.getCurrencyFormat(CurrentTrip.getInstance().getCurrencyCode());
                            fareEstimateText.setText(formatter.format(eTAResponse.getEstimatedFare()));
                        }
                        Utils.hideCustomProgressDialog();
                    }
                }
            });
        } catch (Exception e) {
            ErrorLogger.handleException(TAG, e);
        }
    }

    /**
     * Ties the sheet's state and slide to the rest of the screen: collapsing closes the request
     * panel, and expanding pads the map and blocks the shortcuts hidden behind the sheet.
     */
    private void setupBottomSheet() {
        bottomSheet = BottomSheetBehavior.from(requestView);
        bottomSheet.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                // Collapsing with the request panel still open closes the panel. Expanded, the
                // shortcuts under the sheet stop taking clicks, and the target button works only
                // collapsed.
                if (BottomSheetBehavior.STATE_COLLAPSED == newState) {
                    // A hidden where-to layout means the panel is open. Dragging the sheet down
                    // therefore closes the request as back would.
                    if (whereToGoLayout.getVisibility() == View.GONE) {
                        setRequestPanelVisible(false);
                    }
                    adjustMapPadding(false);
                    homeButton.setClickable(true);
                    workButton.setClickable(true);
                    addAddressButton.setClickable(true);
                    deliveryText.setClickable(true);
                } else if (BottomSheetBehavior.STATE_EXPANDED == newState) {
                    adjustMapPadding(true);
                    homeButton.setClickable(false);
                    workButton.setClickable(false);
                    addAddressButton.setClickable(false);
                    deliveryText.setClickable(false);
                }
                // The target button is enabled only when the sheet is fully collapsed; dragging
                // and expanded states disable it.
                targetLocationButton.setEnabled(BottomSheetBehavior.STATE_COLLAPSED == newState);
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
                // Scale is 1 minus the slide offset: full size collapsed (0), half size at 0.5,
                // gone when expanded (1).
                addAddressButton.setScaleX(1.0f - slideOffset);
                addAddressButton.setScaleY(1.0f - slideOffset);
                homeButton.setScaleX(1.0f - slideOffset);
                homeButton.setScaleY(1.0f - slideOffset);
                workButton.setScaleX(1.0f - slideOffset);
                workButton.setScaleY(1.0f - slideOffset);
                targetLocationButton.setScaleY(1.0f - slideOffset);
                targetLocationButton.setScaleX(1.0f - slideOffset);
                deliveryText.setScaleY(1.0f - slideOffset);
            }
        });
    }

    /**
     * The panel is open exactly when the address rows are visible; no other flag is kept.
     */
    private boolean isRequestPanelShown() {
        return mapAddressLayout.getVisibility() == View.VISIBLE;
    }

    private void setEtaVisible(boolean isVisible) {
        int visibility = isVisible ? View.VISIBLE : View.GONE;
        etaLayout.setVisibility(visibility);
        etaDivider.setVisibility(visibility);
    }

    /**
     * true shows the ride view and hides the no-service layout; false does the reverse.
     */
    private void setNoServiceVisible(boolean isVehicleAvailable) {
        if (isVehicleAvailable) {
            rideView.setVisibility(View.VISIBLE);
            noServiceLayout.setVisibility(View.GONE);
        } else {
            rideView.setVisibility(View.GONE);
            noServiceLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opening the panel rebuilds every checkbox and language mark from the filters last applied,
     * so edits left unapplied in an earlier opening are dropped. A second call hides the panel and
     * keeps the applied filters.
     */
    private void toggleFilterLayout() {
        if (filterLayout.getVisibility() == View.GONE) {
            // Every box is cleared first, so only values in the lists end up ticked.
            maleCheck.setChecked(false);
            femaleCheck.setChecked(false);
            hotspotCheck.setChecked(false);
            babySeatCheck.setChecked(false);
            handicapCheck.setChecked(false);
            for (String gender : genderFilter) {
                if (TextUtils.equals("male", gender)) {
                    maleCheck.setChecked(true);
                }
                if (TextUtils.equals("female", gender)) {
                    femaleCheck.setChecked(true);
                }
            }
            for (String access : accessibilityFilter) {
                if (TextUtils.equals("baby_seat", access)) {
                    babySeatCheck.setChecked(true);
                }
                if (TextUtils.equals("hotspot", access)) {
                    hotspotCheck.setChecked(true);
                }
                if (TextUtils.equals("handicap", access)) {
                    handicapCheck.setChecked(true);
                }
            }
            // All languages are cleared before the applied ids are marked, so a language removed
            // from the filter shows as unselected.
            for (Language filterLanguage : activity.currentTrip.getSpeakingLanguages()) {
                filterLanguage.setSelected(false);
            }
            for (String lang : languageFilter) {
                for (Language filterLanguage : activity.currentTrip.getSpeakingLanguages()) {
                    if (TextUtils.equals(lang, filterLanguage.getId())) {
                        filterLanguage.setSelected(true);
                    }
                }
            }
            languageAdapter.notifyDataSetChanged();
            filterLayout.setVisibility(View.VISIBLE);
        } else {
            filterLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the three filter lists from the current checkbox and language states and closes the
     * panel. The lists are reused rather than replaced, so the language adapter keeps its
     * reference.
     */
    private void applyFilters() {
        genderFilter.clear();
        accessibilityFilter.clear();
        languageFilter.clear();
        if (maleCheck.isChecked()) {
            genderFilter.add("male");
        }
        if (femaleCheck.isChecked()) {
            genderFilter.add("female");
        }
        if (handicapCheck.isChecked()) {
            accessibilityFilter.add("handicap");
        }
        if (hotspotCheck.isChecked()) {
            accessibilityFilter.add("hotspot");
        }
        if (babySeatCheck.isChecked()) {
            accessibilityFilter.add("baby_seat");
        }

        // A language goes into the filter by id only when its selected flag is set.
        for (Language language : activity.currentTrip.getSpeakingLanguages()) {
            if (language.isSelected()) {
                languageFilter.add(language.getId());
            }
        }
        filterLayout.setVisibility(View.GONE);
    }

    /**
     * Resets the fare label and, when a destination and vehicle types exist, starts the distance
     * lookup that leads to fetchEtaFare.
     */
    private void updateFareEstimate() {

        fareEstimateText.setText(activity.getResources().getString(R.string.text_fare_est));
        if (!TextUtils.isEmpty(activity.addressUtils.getDestinationAddress()) && !cityTypes.isEmpty()) {
            fetchDistanceMatrix(activity.addressUtils.getPickupLatLng(), activity.addressUtils.getDestinationLatLng());
        }
    }

    /**
     * Resets what request mode changed: map padding, fare label, the ride button's text and the
     * back arrow.
     */
    private void resetFareEstimate() {
        googleMap.setPadding(0, 0, 0, 0);
        // The old marker was removed by googleMap.clear, so dropping the reference makes
        // updatePickupMarker add a fresh one.
        pickupMarker = null;
        fareEstimateText.setText(activity.getResources().getString(R.string.text_fare_est));
        setRideNowButtonText(false);
        activity.setBackArrowIcon(false);
    }

    /**
     * Moves an existing pickup marker, or adds one with the current_location icon. This is the
     * browse-mode pickup marker.
     */
    private void updatePickupMarker() {
        if (pickupMarker != null) {
            pickupMarker.setPosition(activity.addressUtils.getPickupLatLng());
        } else {
            BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(Utils.drawableToBitmap(ResourcesCompat.
                    getDrawable(activity.getResources(), R.drawable.current_location, null)));
            pickupMarker = googleMap.addMarker(new MarkerOptions().position(activity.addressUtils.getPickupLatLng())
                    .title(activity.getResources().getString(R.string.text_pick_up)).icon(icon).anchor(0.5f, 0.5f));
        }
    }

    /**
     * Asks the distance matrix service for distance and duration between the two points. The
     * values are stored before fetchEtaFare runs, so the fare reply's freshness check compares
     * against them.
     */
    private void fetchDistanceMatrix(LatLng src, LatLng dest) {
        String source = src.latitude + "," + src.longitude;
        String destination = dest.latitude + "," + dest.longitude;
        HashMap<String, String> map = new HashMap<>();
        map.put("origins", source);
        map.put("destinations", destination);
        map.put("key", activity.preferenceHelper.getGoogleServerKey());

        new ApiClient().buildRetrofit(Const.GOOGLE_API_BASE_URL).create(ApiService.class)
                .getDistanceMatrix(map).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                ErrorLogger.handleThrowable(TAG, t);
            }

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (ParseContent.getInstance().isSuccessful(response)) {
                    HashMap<String, String> distanceMap = activity.parseContent.parseDistanceMatrix(response);
                    if (distanceMap != null) {
                        String distanceValue = distanceMap.get("distance");
                        String durationValue = distanceMap.get("duration");
                        estimatedDistance = Double.valueOf(distanceValue);
                        estimatedDuration = Double.valueOf(durationValue);
                        fetchEtaFare(estimatedDistance, estimatedDuration, selectedCityType.getId());

                    }
                }
            }
        });
    }

    /**
     * Opens a date picker for today up to two days ahead and ignores a second call while one is
     * showing. The positive button reads the picker itself, so the empty date-set listener does
     * nothing.
     */
    private void showRideLaterPicker() {
        // The shared calendar is cleared and set to the current moment in the city's time zone
        // before the year, month and day are read.
        calendar.clear();
        Date currentDateTime = new Date();
        calendar.setTimeZone(TimeZone.getTimeZone(activity.currentTrip.getCityTimeZone()));
        calendar.setTime(currentDateTime);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);


        if (datePickerDialog != null && datePickerDialog.isShowing()) {
            return;
        }


        DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
            }
        };

        datePickerDialog = new DatePickerDialog(activity, dateSetListener, year, month, day);
        datePickerDialog.setButton(DatePickerDialog.BUTTON_POSITIVE, activity.getResources().getString(R.string.text_select), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onDateSelected(datePickerDialog.getDatePicker().getYear(),
                        datePickerDialog.getDatePicker().getMonth(),
                        datePickerDialog.getDatePicker().getDayOfMonth());
            }
        });

        // The upper bound is exactly two days from now; the lower bound is today at 00:00:00 in
        // the device's default zone.
        Calendar calendarMax = Calendar.getInstance();
        calendarMax.add(Calendar.DATE, 2);
        Calendar calendarMin = Calendar.getInstance();
        calendarMin.set(Calendar.HOUR_OF_DAY, 0);
        calendarMin.set(Calendar.MINUTE, 0);
        calendarMin.set(Calendar.SECOND, 0);
        long minDate = calendarMin.getTimeInMillis();
        long maxDate = calendarMax.getTimeInMillis();

        datePickerDialog.getDatePicker().setMinDate(minDate);
        datePickerDialog.getDatePicker().setMaxDate(maxDate);
        datePickerDialog.show();
    }

    /**
     * Checks the chosen day against the picker's bounds. Outside them it shows the 48-hour
     * message; inside, it stores the date and opens the time picker.
     */
    private void onDateSelected(int year, int month, int day) {
        // Only year, month and day change, so the time of day read when the picker opened stays;
        // for example, a picker opened at 14:30 gives 14:30 on the chosen day.
        calendar.set(year, month, day);
        long maxDate = datePickerDialog.getDatePicker().getMaxDate();
        long minDate = datePickerDialog.getDatePicker().getMinDate();
        selectedTimeMillis = calendar.getTimeInMillis();
        Date maxDateOfCalender = new Date(maxDate);
        Date minDateOfCalender = new Date(minDate);
        Date dateSelected = new Date(selectedTimeMillis);

        // Date.compareTo returns exactly -1, 0 or 1, so these tests catch a date after the maximum
        // or before the minimum.
        if (dateSelected.compareTo(maxDateOfCalender) == 1 ||
                dateSelected.compareTo(minDateOfCalender) == -1) {
            Utils.showToast(activity.getResources().getString(R.string.msg_create_request_48_hrs), activity);
        } else {
            scheduledTimeText = activity.parseContent.dateFormat.format(selectedTimeMillis);
            showTimePicker(day);
        }
    }

    /**
     * Opens a 24-hour time picker, ignoring a second call while one is showing. For today it
     * starts at the current time plus the scheduled-minutes preference.
     */
    private void showTimePicker(int day) {
        calendar.clear();
        Date currentDateTime = new Date();
        calendar.setTimeZone(TimeZone.getTimeZone(activity.currentTrip.getCityTimeZone()));
        calendar.setTime(currentDateTime);
        // Current Hour
        final int hour = calendar.get(Calendar.HOUR_OF_DAY);
        // Current Minutes
        final int minutes = calendar.get(Calendar.MINUTE);
        final int today = calendar.get(Calendar.DAY_OF_MONTH);

        if (timePickerDialog != null && timePickerDialog.isShowing()) {
            return;
        }

        timePickerDialog = new TimePickerDialog(activity,
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay,
                                          int minute) {
                        // For today a time is accepted only when it is in a later hour, or in the
                        // current hour at least the preference's minutes ahead. With 15 minutes at
                        // 14:50: 14:58 is refused, 14:10 is refused, 15:02 is accepted. Other days
                        // accept any time.
                        if (day == today
                                && (hourOfDay != hour ||
                                (minute - minutes) < activity.preferenceHelper.getScheduledMinutes())) {
                            if (hourOfDay <= hour) {
                                Utils.showToast(activity.getResources()
                                        .getString(R.string.msg_create_trip_for_onward_time), activity);
                            } else {
                                onTimeSelected(view, hourOfDay, minute);
                            }
                        } else {
                            onTimeSelected(view, hourOfDay, minute);
                        }
                    }
                }, hour, minutes, true);
        if (day == calendar.get(Calendar.DAY_OF_MONTH)) {
            // The calendar is lenient, so minutes past 59 roll into the next hour; 14:50 plus 15
            // minutes starts the picker at 15:05.
            calendar.set(Calendar.MINUTE, (minutes + activity.preferenceHelper.getScheduledMinutes()));
            timePickerDialog.updateTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
        } else {
            timePickerDialog.updateTime(hour, minutes);
        }

        timePickerDialog.show();
    }

    /**
     * Combines the chosen date with the picked hour and minute, completes the label and stores the
     * scheduled millis. Surge is then checked for that moment: surge opens the surge dialog,
     * otherwise the button shows the scheduled label at once.
     */
    private void onTimeSelected(TimePicker view, int hourOfDay, int min) {
        Calendar calendarTime = Calendar.getInstance();
        // The calendar is cleared and then set from the chosen date, so only the hour and minute
        // come from the picker.
        calendarTime.clear();
        calendarTime.setTime(new Date(selectedTimeMillis));
        calendarTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendarTime.set(Calendar.MINUTE, min);
        calendarTime.setTimeZone(TimeZone.getTimeZone(activity.currentTrip.getCityTimeZone()));

        // The date text set in onDateSelected gets the formatted time appended here, giving for
        // example a date followed by " at " and the time.
        scheduledTimeText += " at " + activity.parseContent.timeFormat.format(calendarTime.getTime());
        scheduledTimeMillis = calendarTime.getTimeInMillis();

        SurgeResult surgeResult = computeSurge(selectedCityType.getSurgeHours(), activity.currentTrip.getServerTime(), activity.currentTrip.getCityTimeZone(), true, scheduledTimeMillis);
        if (surgeResult.getIsSurge() == 1) {
            showSurgeDialog(surgeResult.getSurgeMultiplier(), true);
        } else {
            setRideNowButtonText(true);
        }

    }

    /**
     * The button's text is also a mode flag. onRideNowClicked and the provider reply compare it
     * with the ride-now string to tell an immediate request from a scheduled one.
     */
    private void setRideNowButtonText(boolean isLater) {
        if (isLater) {
            rideNowButton.setText(activity.getResources().getString(R.string.text_schedule_ride) + "\n" + scheduledTimeText);
            rideNowButton.setEnabled(true);
            rideNowButton.setAlpha(1.0f);
        } else {
            rideNowButton.setText(activity.getResources().getString(R.string.text_ride_now));
        }
    }

    /**
     * Works out whether surge pricing applies at the server time (or at the scheduled time) for the selected type.
     */
    private SurgeResult computeSurge(List<SurgeTime> surgeTimes, String serverTime, String cityTimeZone,
                                     boolean isScheduled, long scheduledTime) {
        // With no surge schedule the result is returned just as constructed.
        SurgeResult surgeResult = new SurgeResult();
        if (surgeTimes != null) {
            Calendar now = Calendar.getInstance();
            // A scheduled request is checked at its own time; otherwise the server time string is
            // parsed, and an unparsable string falls back to the device's current time.
            if (isScheduled) {
                now.setTimeInMillis(scheduledTime);
            } else {
                SimpleDateFormat serverFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                Date serverDate;
                try {
                    serverDate = serverFormat.parse(serverTime);
                } catch (Exception e) {
                    ErrorLogger.handleException(TAG, e);
                    serverDate = new Date();
                }
                TimeZone timeZone = TimeZone.getTimeZone(cityTimeZone);
                // The city zone's offset at that instant is added to the epoch millis; for
                // example, an offset of +3 hours moves 12:00 UTC to the value for 15:00.
                now.setTimeInMillis(serverDate.getTime() + timeZone.getOffset(serverDate.getTime()));
            }
            // Calendar counts Sunday as 1 and Saturday as 7; subtracting 1 gives 0 for Sunday
            // through 6 for Saturday, the day numbers the schedule entries are compared with.
            int dayOfWeek = now.get(Calendar.DAY_OF_WEEK) - 1;
            boolean isSurgeTime = false;
            for (SurgeTime surgeTime : surgeTimes) {
                if (surgeTime.getDay() == dayOfWeek) {
                    // A matching day with surge switched off ends the search at once, so no later
                    // entry can turn surge on.
                    if (!surgeTime.isSurge()) {
                        isSurgeTime = false;
                        break;
                    }
                    if (!surgeTime.getDayTime().isEmpty()) {
                        for (DayTime dayTime : surgeTime.getDayTime()) {
                            // Each window's start and end are "HH:mm" text placed on the same day
                            // as now, with seconds set to 0.
                            String[] startTime = dayTime.getStartTime().split(":");
                            String[] endTime = dayTime.getEndTime().split(":");
                            Calendar startCalendar = Calendar.getInstance();
                            startCalendar.setTimeInMillis(now.getTimeInMillis());
                            startCalendar.set(Calendar.HOUR_OF_DAY, Integer.valueOf(startTime[0]));
                            startCalendar.set(Calendar.MINUTE, Integer.valueOf(startTime[1]));
                            startCalendar.set(Calendar.SECOND, 0);
                            Calendar endCalendar = Calendar.getInstance();
                            endCalendar.setTimeInMillis(now.getTimeInMillis());
                            endCalendar.set(Calendar.HOUR_OF_DAY, Integer.valueOf(endTime[0]));
                            endCalendar.set(Calendar.MINUTE, Integer.valueOf(endTime[1]));
                            endCalendar.set(Calendar.SECOND, 0);
                            // The moment must be strictly after the start and strictly before the
                            // end; the first window that contains it supplies the multiplier.
                            if (now.after(startCalendar) && now.before(endCalendar)) {
                                surgeResult.setSurgeMultiplier(dayTime.getMultiplier());
                                isSurgeTime = true;
                                break;
                            }
                            // Each window that misses resets the flag, so only a window that
                            // matches can leave it true.
                            isSurgeTime = false;
                        }
                    } else {
                        isSurgeTime = false;
                    }
                }
            }
            // A rich-area multiplier is applied even outside surge windows.
            double richAreaSurgeMultiplier = selectedCityType.getRichAreaSurgeMultiplier();
            if (isSurgeTime) {
                // Inside a window the larger of the window and rich-area multipliers wins; for
                // example, a window of 1.5 with a rich area of 2.0 gives 2.0.
                surgeResult.setSurgeMultiplier(richAreaSurgeMultiplier > surgeResult.getSurgeMultiplier()
                        ? selectedCityType.getRichAreaSurgeMultiplier() : surgeResult.getSurgeMultiplier());
                // Surge is reported only for a multiplier above 0 and different from 1.0, so a
                // window of exactly 1.0 reports no surge.
                surgeResult.setIsSurge(surgeResult.getSurgeMultiplier() != 1.0
                        && surgeResult.getSurgeMultiplier() > 0.0 ? 1 : 0);
            } else if (richAreaSurgeMultiplier != 1.0 && selectedCityType.getRichAreaSurgeMultiplier() > 0.0) {
                surgeResult.setSurgeMultiplier(selectedCityType.getRichAreaSurgeMultiplier());
                surgeResult.setIsSurge(1);
            } else {
                surgeResult.setIsSurge(0);
            }
            // These trip types never carry surge pricing
            if (CurrentTrip.getInstance().getTripType() == 11 || CurrentTrip.getInstance().getTripType() == 13
                    || CurrentTrip.getInstance().getTripType() == 12) {
                surgeResult.setIsSurge(0);
            }
        }
        return surgeResult;
    }

    /**
     * Shows fare details for the selected type with surge checked at the current time. A dialog
     * already showing only receives the new values; otherwise a new one is built and shown.
     */
    protected void showFareDialog(boolean scheduling, boolean surge) {

        SurgeResult surgeResult =
                computeSurge(selectedCityType.getSurgeHours(), activity.currentTrip.getServerTime(), activity.currentTrip.getCityTimeZone(), false, 0);
        if (fareDialog != null && fareDialog.isShowing()) {
            fareDialog.setFareDetails(
                    selectedCityType.getTypeDetails().getTypename(),
                    selectedCityType.getBasePrice(),
                    selectedCityType.getBasePriceDistance(),
                    selectedCityType.getPricePerUnitDistance(),
                    selectedCityType.getPriceForTotalTime(),
                    selectedCityType.getMaxSpace(),
                    CurrentTrip.getInstance().getEstimatedFareTotal(),
                    CurrentTrip.getInstance().getEstimatedFareTime(),
                    activity.addressUtils.getPickupAddress(),
                    activity.addressUtils.getDestinationAddress(),
                    CurrentTrip.getInstance().getCurrencyCode(),
                    CurrentTrip.getInstance().getEstimatedFareDistance(),
                    selectedCityType.getTax(),
                    Utils.getUnitText(activity, CurrentTrip.getInstance().getUnit()),
                    selectedCityType.getCancellationFee(),
                    selectedCityType.getTypeDetails().getTypeImageUrl(),
                    scheduling, surgeResult.getSurgeMultiplier(), surge,
                    CurrentTrip.getInstance().getTripType());
        } else {
            fareDialog = new FareEstimateDialog(activity) {
                @Override
                public void onCloseClick() {
                    dismiss();
                }

                // The request button in this dialog is left without an action.
                @Override
                public void onRequestClick() {
                }

                // Accepting the route view closes the dialog and fits the camera to the route.
                @Override
                public void onRouteClick(boolean isAccepted) {
                    if (isAccepted) {
                        dismiss();
                        updateRouteMarkers(activity.addressUtils.getPickupLatLng(), activity.addressUtils.getDestinationLatLng(), false);
                    }
                }
            };
            fareDialog.setFareDetails(
                    selectedCityType.getTypeDetails().getTypename(),
                    selectedCityType.getBasePrice(),
                    selectedCityType.getBasePriceDistance(),
                    selectedCityType.getPricePerUnitDistance(),
                    selectedCityType.getPriceForTotalTime(),
                    selectedCityType.getMaxSpace(),
                    CurrentTrip.getInstance().getEstimatedFareTotal(),
                    CurrentTrip.getInstance().getEstimatedFareTime(),
                    activity.addressUtils.getPickupAddress(),
                    activity.addressUtils.getDestinationAddress(),
                    CurrentTrip.getInstance().getCurrencyCode(),
                    CurrentTrip.getInstance().getEstimatedFareDistance(),
                    selectedCityType.getTax(),
                    Utils.getUnitText(activity, CurrentTrip.getInstance().getUnit()),
                    selectedCityType.getCancellationFee(),
                    selectedCityType.getTypeDetails().getTypeImageUrl(),
                    scheduling, surgeResult.getSurgeMultiplier(), surge,
                    CurrentTrip.getInstance().getTripType());
            fareDialog.show();
        }
    }

    /**
     * With no vehicle types only a toast is shown. Otherwise the dialog opens, passing scheduling
     * as true when a destination is set, after closing any open surge dialog.
     */
    private void onFareEstimateClicked() {
        if (!cityTypes.isEmpty()) {
            SurgeResult surgeResult = computeSurge(selectedCityType.getSurgeHours(), activity.currentTrip.getServerTime(), activity.currentTrip.getCityTimeZone(), false, 0);
            if (activity.addressUtils.getDestinationAddress().isEmpty()) {
                showFareDialog(false, surgeResult.getIsSurge() == 1);
            } else {
                if (surgeDialog != null && surgeDialog.isShowing()) {
                    surgeDialog.dismiss();
                    surgeDialog = null;
                }
                showFareDialog(true, surgeResult.getIsSurge() == 1);
            }
        } else {
            Utils.showToast(activity.getResources().getString(R.string.msg_no_service_type), activity);
        }
    }

    /**
     * Runs only while rideRequestInProgress guards it. The pay-by label means no payment mode, so
     * the flag is freed. A ride-now label checks surge first and then goes to the fixed-rate step
     * for an immediate request; any other label is a scheduled ride and goes to the fixed-rate
     * step for requestTrip.
     */
    private void onRideNowClicked() {
        // setPaymentIcon(-1) leaves this label in place, so matching it means no payment mode was
        // chosen.
        if (paymentTypeText.getText().toString().equals(activity.getResources().getString(R.string.text_pay_by))) {
            Utils.showToast(activity.getResources().getString(R.string.msg_please_select_payment_mode), activity);
            rideRequestInProgress = false;
        } else if (activity.getResources().getString(R.string.text_ride_now).equals(rideNowButton.getText().toString())) {
            // Surge for an immediate ride is evaluated at the current server time.
            SurgeResult surgeResult = computeSurge(selectedCityType.getSurgeHours(), activity.currentTrip.getServerTime(), activity.currentTrip.getCityTimeZone(), false, 0);
            if (surgeResult.getIsSurge() == 1) {
                showSurgeDialog(surgeResult.getSurgeMultiplier(), false);
            } else {
                showFixedRateDialog(false);
            }
        } else {
            showFixedRateDialog(true);
        }
    }

    /**
     * Shows the invitation to ride on a corporate account when its status is 0. The dialog can't
     * be cancelled by back or an outside tap; only its yes and no buttons answer it. A dialog
     * already showing is not duplicated.
     */
    private void showCorporateRequestDialog() {
        final CorporateDetail corporate = CurrentTrip.getInstance().getCorporateDetail();
        if (corporateDialog != null && corporateDialog.isShowing()) {
            return;
        }

        // A null detail, or one with any status other than 0, shows nothing.
        if (corporate != null && corporate.getStatus() == 0) {
            corporateDialog = new Dialog(activity);
            corporateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            corporateDialog.setContentView(R.layout.dialog_corporate_request);

            TextView tvCorporateName = corporateDialog.findViewById(R.id.tvCorporateName);
            TextView tvCorporatePhone = corporateDialog.findViewById(R.id.tvCorporatePhone);

            tvCorporateName.setText(corporate.getName());
            tvCorporatePhone.setText(corporate.getPhone());
            tvCorporatePhone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!TextUtils.isEmpty(corporate.getPhone())) {
                        activity.dialPhoneNumber(corporate.getPhone());
                    }
                }
            });

            corporateDialog.findViewById(R.id.btnYes).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    respondCorporateRequest(true, corporate.getId());
                }
            });
            corporateDialog.findViewById(R.id.btnNo).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    respondCorporateRequest(false, corporate.getId());
                }
            });
            corporateDialog.setCancelable(false);
            Window window = corporateDialog.getWindow();
            if (window != null) {
                WindowManager.LayoutParams lp = corporateDialog.getWindow().getAttributes();
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                window.setAttributes(lp);
                window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            }

            // The dialog is not shown while the activity is finishing.
            if (!activity.isFinishing()) {
                corporateDialog.show();
            }
        }
    }

    /**
     * Sends the rider's yes or no for the corporate invitation. On success the local detail is
     * updated and the dialog closed; a refusal from the server shows its error and leaves the
     * dialog open.
     */
    private void respondCorporateRequest(final boolean isAccepted, String id) {
        JSONObject jsonObject = new JSONObject();
        try {
            Utils.showCustomProgressDialog(activity, "", false, null);
            jsonObject.put("user_id", activity.preferenceHelper.getUserId());
            jsonObject.put("token", activity.preferenceHelper.getSessionToken());
            // is_accepted is sent as a JSON boolean together with the corporate id.
            jsonObject.put("is_accepted", isAccepted);
            jsonObject.put("corporate_id", id);

            ApiClient.getRetrofit().create(ApiService.class).acceptRejectCorporateRequest(ApiClient.jsonBody(jsonObject)).enqueue(new Callback<IsSuccessResponse>() {
                @Override
                public void onFailure(Call<IsSuccessResponse> call, Throwable t) {
                    Utils.hideCustomProgressDialog();
                    ErrorLogger.handleThrowable(TAG, t);
                }

                @Override
                public void onResponse(Call<IsSuccessResponse> call, Response<IsSuccessResponse> response) {
                    Utils.hideCustomProgressDialog();
                    if (activity.parseContent.isSuccessful(response)) {
                        if (response.body().isSuccess()) {
                            // On success a yes sets the local status to 1 and a no drops the
                            // request, as the server does, before the dialog closes.
                            if (isAccepted) {
                                CurrentTrip.getInstance().getCorporateDetail().setStatus(1);
                            } else {
                                CurrentTrip.getInstance().setCorporateDetail(null);
                            }
                            dismissCorporateDialog();
                        } else {
                            Utils.showErrorToast(response.body().getErrorCode(), activity);
                        }
                    }
                }
            });
        } catch (JSONException e) {
            ErrorLogger.handleException(TAG, e);
            Utils.hideCustomProgressDialog();
        }
    }

    private void dismissCorporateDialog() {
        if (corporateDialog != null && corporateDialog.isShowing()) {
            corporateDialog.dismiss();
        }
    }

    /**
     * The box is unticked on every types reload, so a corporate choice never carries over to a new
     * city.
     */
    private void setCorporateCheckVisible(boolean isCorporateAllow) {
        corporateCheck.setChecked(false);
        corporateCheck.setVisibility(isCorporateAllow ? View.VISIBLE : View.GONE);
    }

    /**
     * Builds and sends a scheduled trip: pickup, optional destination, payment, type, start
     * offset, surge at the scheduled time, fixed-fare choice, filters, promo and corporate fields.
     * Success closes the request panel, which also frees rideRequestInProgress.
     */
    private synchronized void requestTrip(boolean isDestinationUpdated, boolean isFixedFare) {
        Utils.showCustomProgressDialog(activity
                , activity.getResources().getString(R.string.msg_waiting_for_request_trip), false, null);
        JSONObject jsonObject = new JSONObject();
        try {
            // A missing destination is sent as empty strings for the address and both coordinates,
            // not left out.
            if (isDestinationUpdated && activity.addressUtils.getDestinationLatLng() != null) {
                jsonObject.put("d_latitude", activity.addressUtils.getDestinationLatLng().latitude);
                jsonObject.put("d_longitude", activity.addressUtils.getDestinationLatLng().longitude);
                jsonObject.put("destination_address", activity.addressUtils.getDestinationAddress());
            } else {
                jsonObject.put("destination_address", "");
                jsonObject.put("d_latitude", "");
                jsonObject.put("d_longitude", "");
            }
            jsonObject.put("user_id", activity.preferenceHelper.getUserId());
            jsonObject.put("token", activity.preferenceHelper.getSessionToken());
            jsonObject.put("latitude", activity.addressUtils.getPickupLatLng().latitude);
            jsonObject.put("longitude", activity.addressUtils.getPickupLatLng().longitude);
            jsonObject.put("source_address", activity.addressUtils.getPickupAddress());
            jsonObject.put("timezone", activity.currentTrip.getCityTimeZone());
            jsonObject.put("payment_mode", activity.currentTrip.getPaymentMode());
            jsonObject.put("service_type_id", selectedCityType.getId());
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeZone(TimeZone.getTimeZone(CurrentTrip.getInstance().getCityTimeZone()));
            // getTimeInMillis is epoch time whatever the zone, so start_time is the milliseconds
            // from now until the scheduled moment; a ride 30 minutes ahead sends 1800000.
            // accumulate on a new key stores the value as put would.
            jsonObject.accumulate("start_time", scheduledTimeMillis - calendar.getTimeInMillis());
            // Surge is evaluated for the scheduled moment, not for now.
            SurgeResult surgeResult =
                    computeSurge(selectedCityType.getSurgeHours(), activity.currentTrip.getServerTime(), activity.currentTrip.getCityTimeZone(), true, scheduledTimeMillis);
            jsonObject.put("is_surge_hours", surgeResult.getIsSurge());
            jsonObject.put("surge_multiplier", surgeResult.getSurgeMultiplier());
            jsonObject.put("is_fixed_fare", isFixedFare);
            jsonObject.put("fixed_price", (isFixedFare) ?
                    activity.currentTrip.getEstimatedFareTotal() : 0);
            jsonObject.put("accessibility", new JSONArray(accessibilityFilter));
            jsonObject.put("received_trip_from_gender", new JSONArray(genderFilter));
            jsonObject.put("provider_language", new JSONArray(languageFilter));

            // The promo id is sent only when the current mode allows promos: card (0) with the
            // card flag set, or cash (1) with the cash flag set.
            if ((activity.currentTrip.getPaymentMode() == 0 && cityDetail.getIsPromoApplyForCard() == 1) ||
                    (activity.currentTrip.getPaymentMode() == 1 && cityDetail.getIsPromoApplyForCash() == 1)) {
                jsonObject.put("promo_id", promoId);
            }
            // A ticked corporate box counts only when a corporate detail is stored; it then marks
            // the trip with type 7 and the corporate id.
            if (corporateCheck.isChecked() && CurrentTrip.getInstance().getCorporateDetail() != null) {
                jsonObject.put("trip_type", 7);
                jsonObject.put("corporate_id", CurrentTrip.getInstance().getCorporateDetail().getId());
            }
            ApiClient.getRetrofit().create(ApiService.class).createTrip(ApiClient.jsonBody(jsonObject)).enqueue(new Callback<CreateTripResponse>() {
                @Override
                public void onFailure(Call<CreateTripResponse> call, Throwable t) {
                    ErrorLogger.handleThrowable(TAG, t);
                    rideRequestInProgress = false;
                    Utils.hideCustomProgressDialog();
                }

                @Override
                public void onResponse(Call<CreateTripResponse> call, Response<CreateTripResponse> response) {
                    if (ParseContent.getInstance().isSuccessful(response)) {
                        // On success the progress dialog closes before the panel resets, and the
                        // server's message is shown.
                        if (response.body().isSuccess()) {
                            Utils.hideCustomProgressDialog();
                            setRequestPanelVisible(false);
                            Utils.showMessageToast(response.body().getMessage(), activity);
                        } else {
                            rideRequestInProgress = false;
                            Utils.hideCustomProgressDialog();
                            // Error 464 opens the pending-payment dialog; any other code shows its
                            // mapped error toast.
                            if (String.valueOf(response.body().getErrorCode()).equals("464")) {
                                showPaymentPendingDialog();
                            } else {
                                Utils.showErrorToast(response.body().getErrorCode(), activity);
                            }
                        }
                    }
                }
            });

        } catch (JSONException e) {
            ErrorLogger.handleException(TAG, e);
        }
    }

    /**
     * Also serves immediate rides, with rentalId null. Sends no start_time and evaluates surge for
     * now. timezone comes from Utils.getTimeZone() rather than the city zone. After any parsed
     * response or failed request, the progress dialog and rideRequestInProgress are cleared.
     */
    private synchronized void requestRentalTrip(boolean isDestinationUpdated, boolean isFixedFare, String rentalId) {
        Utils.showCustomProgressDialog(activity, activity.getResources().getString(R.string.msg_waiting_for_request_trip), false, null);
        JSONObject jsonObject = new JSONObject();
        try {
            if (isDestinationUpdated && activity.addressUtils.getDestinationLatLng() != null) {
                jsonObject.put("d_latitude", activity.addressUtils.getDestinationLatLng().latitude);
                jsonObject.put("d_longitude", activity.addressUtils.getDestinationLatLng().longitude);
                jsonObject.put("destination_address", activity.addressUtils.getDestinationAddress());
            } else {
                jsonObject.put("destination_address", "");
                jsonObject.put("d_latitude", "");
                jsonObject.put("d_longitude", "");
            }
            jsonObject.put("user_id", activity.preferenceHelper.getUserId());
            jsonObject.put("token", activity.preferenceHelper.getSessionToken());
            jsonObject.put("latitude", activity.addressUtils.getPickupLatLng().latitude);
            jsonObject.put("longitude", activity.addressUtils.getPickupLatLng().longitude);
            jsonObject.put("source_address", activity.addressUtils.getPickupAddress());
            // Unlike requestTrip, the timezone comes from Utils.getTimeZone().
            jsonObject.put("timezone", Utils.getTimeZone());
            jsonObject.put("payment_mode", activity.currentTrip.getPaymentMode());
            jsonObject.put("service_type_id", selectedCityType.getId());

            SurgeResult surgeResult =
                    computeSurge(selectedCityType.getSurgeHours(), activity.currentTrip.getServerTime(), activity.currentTrip.getCityTimeZone(), false, 0);
            jsonObject.put("is_surge_hours", surgeResult.getIsSurge());
            jsonObject.put("surge_multiplier", surgeResult.getSurgeMultiplier());
            jsonObject.put("is_fixed_fare", isFixedFare);
            jsonObject.put("fixed_price", (isFixedFare) ?
                    activity.currentTrip.getEstimatedFareTotal() : 0);
            jsonObject.put("accessibility", new JSONArray(accessibilityFilter));
            jsonObject.put("received_trip_from_gender", new JSONArray(genderFilter));
            jsonObject.put("provider_language", new JSONArray(languageFilter));

            // car_rental_id carries the chosen package id, or null when this serves an immediate
            // ride.
            jsonObject.put("car_rental_id", rentalId);
            if (corporateCheck.isChecked() && CurrentTrip.getInstance().getCorporateDetail() != null) {
                jsonObject.put("trip_type", 7);
                jsonObject.put("corporate_id", CurrentTrip.getInstance().getCorporateDetail().getId());
            }
            if ((activity.currentTrip.getPaymentMode() == 0 && cityDetail.getIsPromoApplyForCard() == 1) ||
                    (activity.currentTrip.getPaymentMode() == 1 && cityDetail.getIsPromoApplyForCash() == 1)) {
                jsonObject.put("promo_id", promoId);
            }
            ApiClient.getRetrofit().create(ApiService.class).createTrip(ApiClient.jsonBody(jsonObject)).enqueue(new Callback<CreateTripResponse>() {
                @Override
                public void onFailure(Call<CreateTripResponse> call, Throwable t) {
                    ErrorLogger.handleThrowable(RideRequestFragment.class.getSimpleName(), t);
                    Utils.hideCustomProgressDialog();
                    rideRequestInProgress = false;
                }

                @Override
                public void onResponse(Call<CreateTripResponse> call, Response<CreateTripResponse> response) {
                    if (ParseContent.getInstance().isSuccessful(response)) {
                        // parseCreateTrip decides success. The activity is told the trip exists,
                        // polling stops and the finding-provider dialog opens; a non-empty
                        // destination is copied to the current trip.
                        if (activity.parseContent.parseCreateTrip(response.body())) {
                            activity.onTripCreated();
                            stopRefreshTimer();
                            activity.showFindingProviderDialog(RideRequestFragment.this);
                            if (!activity.addressUtils.getDestinationAddress().isEmpty()) {
                                activity.currentTrip.setDestAddress(activity.addressUtils.getDestinationAddress());
                            }
                        } else {
                            // Error 464 opens the pending-payment dialog and 899 tells the
                            // activity no wallet is available before showing the toast.
                            if (String.valueOf(response.body().getErrorCode()).equals("464")) {
                                showPaymentPendingDialog();
                            } else if (String.valueOf(response.body().getErrorCode()).equals("899")) {
                                activity.onWalletNotAvailable();
                                Utils.showErrorToast(response.body().getErrorCode(), activity);
                            } else if (response.body().getErrorCode() == 995) {
                                // For code 995 the trip status is fetched again, which may open
                                // the trip screen or the finding dialog.
                                fetchTripStatus();
                            } else {
                                Utils.showErrorToast(response.body().getErrorCode(), activity);
                            }
                        }
                        // Runs for both outcomes once the HTTP reply is successful, so the button
                        // guard is always freed here.
                        Utils.hideCustomProgressDialog();
                        rideRequestInProgress = false;
                    }
                }
            });

        } catch (JSONException e) {
            ErrorLogger.handleException(TAG, e);
        }

    }

    /**
     * Offers to settle an unpaid charge. One button opens the payment screen and then closes the
     * dialog; the other only closes it. A dialog already showing is not duplicated.
     */
    private void showPaymentPendingDialog() {
        if (paymentPendingDialog != null && paymentPendingDialog.isShowing()) {
            return;
        }
        paymentPendingDialog = new CustomTitleDialog(activity
                , activity.getResources().getString(R.string.text_payment_pending_title),
                activity.getResources().getString(R.string.text_cancellation_charge_pending),
                activity.getResources().getString(R.string.text_try_again),
                activity.getResources().getString(R.string.text_cancel)) {
            @Override
            public void onClickLeftButton() {
                dismissPaymentPending();
            }

            @Override
            public void onClickRightButton() {
                // The payment screen opens with is_from_invoice set, under request code 1001.
                openPaymentActivity();
                dismissPaymentPending();
            }
        };
        paymentPendingDialog.show();
    }

    /**
     * Asks for a promo code; an empty entry shows a toast and keeps the dialog open. A dialog
     * already showing is not duplicated.
     */
    private void showPromoDialog() {
        if (promoDialog != null && promoDialog.isShowing()) {
            return;
        }

        promoDialog = new EditTextDialog(activity
                , activity.getResources().getString(R.string.text_promo_apply),
                activity.getResources().getString(R.string.text_apply),
                activity.getResources().getString(R.string.text_cancel),
                activity.getResources().getString(R.string.text_enter_promo_hint), true) {
            @Override
            public void onDialogDismissed() {
            }

            @Override
            public void onClickLeftButton() {
                dismissPromoDialog();
            }

            @Override
            public void onClickRightButton(EditText editText) {
                String promo = editText.getText().toString();
                if (!promo.isEmpty()) {
                    applyPromoCode(promo);
                } else {
                    Utils.showToast(activity.getResources().getString(R.string.text_enter_promo_code), activity);
                }

            }
        };
        // Input capitalises every character as the code is typed.
        promoDialog.setEditTextInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        promoDialog.show();
    }

    /**
     * Sends the code with payment mode and the selected type's city and country ids. On success
     * the dialog closes, the promo label shows it as applied and the returned promo id is kept for
     * requests.
     */
    private void applyPromoCode(String promoCode) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("promocode", promoCode);
            jsonObject.put("user_id", activity.preferenceHelper.getUserId());
            jsonObject.put("token", activity.preferenceHelper.getSessionToken());
            jsonObject.put("payment_mode", activity.currentTrip.getPaymentMode());
            // The check comes after the first fields are put, so a missing type only shows a toast
            // and returns before any network call.
            if (selectedCityType == null) {
                Utils.showToast(activity.getResources().getString(R.string.msg_plz_select_type), activity);
                return;
            }
            jsonObject.put("city_id", selectedCityType.getCityid());
            jsonObject.put("country_id", selectedCityType.getCountryid());
            Utils.showCustomProgressDialog(activity,
                    activity.getResources().getString(R.string.msg_waiting_for_apply_promo), false, null);
            ApiClient.getRetrofit().create(ApiService.class).applyPromoCode(ApiClient.jsonBody(jsonObject)).enqueue(new Callback<PromoResponse>() {
                @Override
                public void onFailure(Call<PromoResponse> call, Throwable t) {
                    ErrorLogger.handleThrowable(TripFragment.class.getSimpleName(), t);
                    Utils.hideCustomProgressDialog();
                }

                @Override
                public void onResponse(Call<PromoResponse> call, Response<PromoResponse> response) {
                    if (ParseContent.getInstance().isSuccessful(response)) {
                        if (response.body().isSuccess()) {
                            dismissPromoDialog();
                            Utils.showMessageToast(response.body().getMessage(), activity);
                            // updatePromoText runs before promoId is stored, because its other
                            // paths set promoId to null.
                            updatePromoText(true);
                            promoId = response.body().getPromoId();
                        } else {
                            Utils.showErrorToast(response.body().getErrorCode(), activity);
                        }
                        Utils.hideCustomProgressDialog();
                    }
                }
            });
        } catch (JSONException e) {
            ErrorLogger.handleException(TAG, e);
        }
    }

    /**
     * Hides the soft keyboard before dismissing. Without a focused view a new View is used, whose
     * window token is null.
     */
    private void dismissPromoDialog() {
        if (promoDialog != null && promoDialog.isShowing()) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            View view = promoDialog.getCurrentFocus();
            if (view == null) {
                view = new View(activity);
            }
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            promoDialog.dismiss();
        }
    }

    /**
     * Lists the available payment options and applies a choice only when it differs from the
     * current mode, passing along whether a promo is applied.
     */
    private void showPaymentSelector() {
        if (paymentDialog != null && paymentDialog.isShowing()) {
            return;
        }
        paymentDialog = new PaymentSelectionDialog(activity) {
            @Override
            public void onPaymentModeSelected(int selection) {
                if (selection != activity.currentTrip.getPaymentMode()) {
                    setPaymentMode(selection, promoText.getTag() != null && (boolean) promoText.getTag());
                }
                dismissPaymentSelector();
            }
        };
        paymentDialog.setPaymentOptions(activity.preferenceHelper.getPaymentCardAvailable(),
                activity.preferenceHelper.getPaymentCashAvailable());
        paymentDialog.show();
    }

    private void dismissPaymentSelector() {
        if (paymentDialog != null && paymentDialog.isShowing()) {
            paymentDialog.dismiss();
            paymentDialog = null;
        }
    }

    /**
     * Requests the language list only when CurrentTrip has none cached. A successful reply stores
     * it and refreshes the adapter; any successful HTTP reply then shows or hides the language
     * section by whether the list is empty.
     */
    private void loadSpeakingLanguages() {
        // setupBottomPanels runs right after this in onActivityCreated, so languageAdapter exists
        // by the time the reply arrives.
        if (activity.currentTrip.getSpeakingLanguages().isEmpty()) {
            JSONObject jsonObject = new JSONObject();
            ApiClient.getRetrofit().create(ApiService.class).getLanguages(ApiClient
                    .jsonBody(jsonObject)).enqueue(new Callback<LanguageResponse>() {
                @Override
                public void onFailure(Call<LanguageResponse> call, Throwable t) {
                    ErrorLogger.handleThrowable(TAG, t);
                }

                @Override
                public void onResponse(Call<LanguageResponse> call, Response<LanguageResponse> response) {
                    if (ParseContent.getInstance().isSuccessful(response)) {
                        if (response.body().isSuccess()) {
                            activity.currentTrip.setSpeakingLanguages((ArrayList<Language>)
                                    response.body().getLanguages());
                            languageAdapter.notifyDataSetChanged();
                        }
                        selectLanguageLayout.setVisibility(activity.currentTrip.getSpeakingLanguages().isEmpty() ?
                                View.GONE : View.VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * Shows the type's name, description and image; the dialog closes only through its own
     * button.
     */
    private void showVehicleTypeDescription(CityType cityType) {
        // Builds a fresh dialog on every long press, loading the type image at 200 by 200 with
        // ellipse shown on error.
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_type_descreption);

        TextView titleText = dialog.findViewById(R.id.tvDialogMessage);
        TextView typeNameText = dialog.findViewById(R.id.tvDialogLabel);
        ImageView typeImageIcon = dialog.findViewById(R.id.ivType);

        dialog.findViewById(R.id.btnClosed).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        typeNameText.setText(cityType.getTypeDetails().getTypename());
        titleText.setText(cityType.getTypeDetails().getDescription());
        GlideApp.with(activity)
                .load(Const.BASE_URL + cityType.getTypeDetails().getTypeImageUrl())
                .override(200, 200)
                .error(R.drawable.ellipse)
                .into(typeImageIcon);
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setAttributes(lp);
        // Back and outside taps don't close the dialog.
        dialog.setCancelable(false);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.show();
    }

    /**
     * Sets the promo link for the current payment mode. It is hidden without cityDetail, or when
     * the mode (cash 1, card 0) has promos turned off. When applied and allowed, it reads
     * "applied, tap to remove" and keeps promoId. In every other case it reads "have a promo
     * code", sets the tag false and clears promoId.
     */
    private void updatePromoText(boolean isPromoApplied) {
        if (cityDetail != null) {
            promoText.setVisibility(View.VISIBLE);
            // A mode other than 0 or 1, such as -1, skips every test here and falls through to the
            // "have a promo code" text.
            if ((activity.currentTrip.getPaymentMode() == 1 && cityDetail.getIsPromoApplyForCash() == 0) ||
                    (activity.currentTrip.getPaymentMode() == 0 && cityDetail.getIsPromoApplyForCard() == 0)) {
                promoText.setVisibility(View.GONE);
            } else if (activity.currentTrip.getPaymentMode() == 1 && cityDetail.getIsPromoApplyForCash() == 1
                    && isPromoApplied) {
                // The early return keeps the true tag and the promo id; only the final lines clear
                // them.
                promoText.setText(String.format("%s %s", activity.getResources().getString(R.string.text_promo_applied), activity.getResources().getString(R.string.text_tap_to_remove)));
                promoText.setTag(true);
                return;
            } else if (activity.currentTrip.getPaymentMode() == 0 && cityDetail.getIsPaymentModeCard() == 1
                    && isPromoApplied) {
                // For card mode, the applied label depends on the card payment flag, unlike the
                // cash branch, which reads the cash promo flag.
                promoText.setText(String.format("%s %s", activity.getResources().getString(R.string.text_promo_applied), activity.getResources().getString(R.string.text_tap_to_remove)));
                promoText.setTag(true);
                return;
            } else {
                promoText.setText(activity.getResources().getString(R.string.text_have_promocode));
            }
        } else {
            promoText.setVisibility(View.GONE);
        }
        // Reached by every path that leaves no promo applied, including the hidden ones.
        promoText.setTag(false);
        promoId = null;
    }

    /**
     * Switching to a mode that forbids promos while one is applied asks the rider first through
     * showPromoVoidDialog. Otherwise the mode is stored, the promo label refreshed with the promo
     * kept, and the icon updated.
     */
    private void setPaymentMode(int mode, boolean isPromoApplied) {
        if ((mode == 1 && cityDetail.getIsPromoApplyForCash() == 0 && isPromoApplied) ||
                (mode == 0 && cityDetail.getIsPromoApplyForCard() == 0 && isPromoApplied)) {
            showPromoVoidDialog(mode);
        } else {
            activity.currentTrip.setPaymentMode(mode);
            updatePromoText(isPromoApplied);
            setPaymentIcon(mode);
        }
    }

    /**
     * Mode 0 shows card and mode 1 shows cash, each storing the mode on the current trip. Any
     * other value shows the pay-by label that onRideNowClicked treats as no payment chosen,
     * without changing the stored mode.
     */
    private void setPaymentIcon(int mode) {
        if (mode == 0) {
            paymentTypeText.setText(activity.getResources().getString(R.string.text_card));
            paymentIcon.setImageDrawable(AppCompatResources.getDrawable(activity, R.drawable.card));
            activity.currentTrip.setPaymentMode(0);
        } else if (mode == 1) {
            paymentTypeText.setText(activity.getResources().getString(R.string.text_cash));
            paymentIcon.setImageDrawable(AppCompatResources.getDrawable(activity, R.drawable.cash));
            activity.currentTrip.setPaymentMode(1);
        } else {
            paymentTypeText.setText(activity.getResources().getString(R.string.text_pay_by));
            paymentIcon.setImageDrawable(AppCompatResources.getDrawable(activity, R.drawable.card));
        }
    }

    /**
     * Card is chosen only when card is available and cash is not; with neither, "pay by" is
     * shown; cash is used otherwise.
     */
    private void restorePaymentMode() {
        // Cash is the starting choice. For example, card and cash both available gives cash; only
        // card gives card; neither gives -1 and the pay-by label.
        int paymentMode = 1;
        if (activity.preferenceHelper.getPaymentCardAvailable() != 0) {
            if (activity.preferenceHelper.getPaymentCashAvailable() == 0) {
                setPaymentIcon(0);
                return;
            }
        }
        if (activity.preferenceHelper.getPaymentCardAvailable() == 0
                && activity.preferenceHelper.getPaymentCashAvailable() == 0) {
            paymentMode = -1;
        }
        setPaymentIcon(paymentMode);
    }

    /**
     * Warns that the applied promo will be dropped. Confirming sets the new mode, clears the promo
     * and updates the icon; the other button only closes the dialog.
     */
    private void showPromoVoidDialog(final int paymentType) {
        new CustomTitleDialog(activity,
                activity.getResources().getString(R.string.text_attention),
                activity.getResources().getString(R.string.msg_promo_void),
                activity.getResources().getString(R.string.text_continue_or_next),
                activity.getResources().getString(R.string.text_cancel)) {
            @Override
            public void onClickLeftButton() {
                dismiss();
            }

            @Override
            public void onClickRightButton() {
                dismiss();
                activity.currentTrip.setPaymentMode(paymentType);
                updatePromoText(false);
                setPaymentIcon(paymentType);
            }
        }.show();

    }

    /**
     * When the city asks about fixed rates, a dialog offers one; otherwise the request goes out at
     * once with is_fixed_fare false. isProviderSelected true sends a scheduled requestTrip; false
     * sends requestRentalTrip with no rental id, an immediate ride.
     */
    private void showFixedRateDialog(final boolean isProviderSelected) {
        if (activity.currentTrip.isAskForFixedRate()) {
            if (fixedRateDialog != null && fixedRateDialog.isShowing()) {
                return;
            }
            // The guard is freed as the dialog opens, so the ride button works again if the rider
            // leaves it without choosing.
            rideRequestInProgress = false;
            fixedRateDialog = new CustomTitleDialog(activity,
                    activity.getResources().getString(R.string.text_fixed_rate_available),
                    activity.getResources().getString(R.string.msg_fixed_rate),
                    activity.getResources().getString(R.string.text_yes),
                    activity.getResources().getString(R.string.text_no)) {
                // This button sends the request with the normal metered fare.
                @Override
                public void onClickLeftButton() {
                    dismiss();
                    if (isProviderSelected) {
                        requestTrip(!TextUtils.isEmpty(activity.addressUtils.getDestinationAddress()), false);
                    } else {
                        requestRentalTrip(!TextUtils.isEmpty(activity.addressUtils.getDestinationAddress()), false, null);
                    }
                    activity.dismissCancelReasonDialog();
                }

                @Override
                public void onClickRightButton() {
                    dismiss();
                    // A fixed fare needs a destination and an estimate with both fare and distance
                    // above 0; otherwise a toast explains which is missing and nothing is sent.
                    if (TextUtils.isEmpty(activity.addressUtils.getDestinationAddress())) {
                        Utils.showToast(activity.getResources()
                                .getString(R.string.msg_add_destination_first), activity);
                    } else if (activity.currentTrip.getEstimatedFareTotal() > 0 && activity.currentTrip.getEstimatedFareDistance() > 0) {
                        if (isProviderSelected) {
                            requestTrip(!TextUtils.isEmpty(activity.addressUtils.getDestinationAddress()), true);
                        } else {
                            requestRentalTrip(!TextUtils.isEmpty(activity.addressUtils.getDestinationAddress()), true, null);
                        }
                    } else {
                        Utils.showToast(activity.getResources()
                                .getString(R.string.msg_eta_not_available), activity);
                    }
                }
            };
            fixedRateDialog.show();
        } else {
            // Without the fixed-rate question the guard stays set; the request callbacks free it
            // when the reply or failure arrives.
            if (isProviderSelected) {
                requestTrip(!TextUtils.isEmpty(activity.addressUtils.getDestinationAddress()), false);
            } else {
                requestRentalTrip(!TextUtils.isEmpty(activity.addressUtils.getDestinationAddress()), false, null);
            }
        }
    }

    /**
     * Created on the thread that calls it, the main thread during onActivityCreated, so timer
     * messages are handled there.
     */
    private void initHandler() {
        refreshHandler = new RefreshHandler(this);
    }

    /**
     * Shows the multiplier and asks the rider to confirm. For a scheduled ride, confirming sets
     * the scheduled button label; for an immediate ride it moves on to the fixed-rate step.
     */
    private void showSurgeDialog(double multiplier, final boolean isSchedule) {
        // The guard is freed first, because cancelling the dialog ends the attempt.
        rideRequestInProgress = false;
        // The title puts the multiplier on a second line after an upward arrow; for example, 1.5
        // becomes "↑1.5x".
        new CustomTitleDialog(activity,
                activity.getResources().getString(R.string.text_surge_pricing) + "\n\u2191" + multiplier + "x",
                activity.getResources().getString(R.string.msg_surge_pricing),
                activity.getResources().getString(R.string.text_confirm),
                activity.getResources().getString(R.string.text_cancel)) {
            @Override
            public void onClickLeftButton() {
                dismiss();
            }

            @Override
            public void onClickRightButton() {
                dismiss();
                if (isSchedule) {
                    setRideNowButtonText(true);
                } else {
                    showFixedRateDialog(false);
                }

            }
        }.show();

    }

    /**
     * Lists the selected type's rental packages in a new dialog each time. Renting needs a
     * selected package, whose id is sent with requestRentalTrip.
     */
    private void showRentalPackages(final ArrayList<CityTypeRental> rentalTypes) {
        rentalDialog = new Dialog(activity);
        rentalDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        rentalDialog.setContentView(R.layout.dialog_rental_packages);
        RecyclerView packagesRecycler = rentalDialog.findViewById(R.id.rcvRentalPackages);
        final RentalPackageAdapter packageAdapter = new RentalPackageAdapter(rentalTypes);
        packagesRecycler.setLayoutManager(new LinearLayoutManager(rentalDialog.getContext()));
        packagesRecycler.setAdapter(packageAdapter);
        rentalDialog.findViewById(R.id.btnRentNow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The adapter reports -1 while no package is chosen.
                if (packageAdapter.getSelectedPosition() == -1) {
                    Utils.showToast(activity.getResources().getString(R.string.msg_plz_select_package), activity);
                } else {
                    rentalDialog.dismiss();
                    requestRentalTrip(!TextUtils.isEmpty(activity.addressUtils.getDestinationAddress()), false, rentalTypes.get(packageAdapter.getSelectedPosition()).getId());
                }

            }
        });
        rentalDialog.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rentalDialog.dismiss();
            }
        });
        WindowManager.LayoutParams lp = rentalDialog.getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        rentalDialog.getWindow().setAttributes(lp);
        rentalDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        rentalDialog.show();
        // After showing, the rent button mirrors the ride button's state; later provider replies
        // update it through setRentNowEnabled while the dialog stays open.
        setRentNowEnabled(rideNowButton.isEnabled());
    }

    /**
     * Acts only while the rental dialog is showing; it dims a disabled button to half opacity.
     */
    private void setRentNowEnabled(boolean isEnable) {
        if (rentalDialog != null && rentalDialog.isShowing()) {
            Button btnRentNow = rentalDialog.findViewById(R.id.btnRentNow);
            btnRentNow.setEnabled(isEnable);
            btnRentNow.setAlpha(isEnable ? 1.0f : 0.5f);
        }
    }

    /**
     * Tab 0 shows the fare estimate and the ride-now row; any other value shows the rental package
     * row and the select button. The active tab's text turns black and the other uses the label
     * colour.
     */
    private void switchVehicleTab(int priceType) {
        if (priceType == 0) {
            fareEstimateLayout.setVisibility(View.VISIBLE);
            rentPackagesLayout.setVisibility(View.GONE);
            rideNowLayout.setVisibility(View.VISIBLE);
            selectRentButton.setVisibility(View.GONE);
            eberNowTab.setTextColor(ResourcesCompat.getColor(activity.getResources(), R.color.color_black, null));
            eberRentalTab.setTextColor(ResourcesCompat.getColor(activity.getResources(), R.color.color_app_label, null));
        } else {
            fareEstimateLayout.setVisibility(View.GONE);
            rentPackagesLayout.setVisibility(View.VISIBLE);
            rideNowLayout.setVisibility(View.GONE);
            selectRentButton.setVisibility(View.VISIBLE);
            eberNowTab.setTextColor(ResourcesCompat.getColor(activity.getResources(), R.color.color_app_label, null));
            eberRentalTab.setTextColor(ResourcesCompat.getColor(activity.getResources(), R.color.color_black, null));
        }
    }

    /**
     * Opens the payment screen under request code 1001 with is_from_invoice set to true.
     */
    private void openPaymentActivity() {
        Intent intent = new Intent(activity, PaymentActivity.class);
        intent.putExtra("is_from_invoice", true);
        startActivityForResult(intent, 1001);
    }

    private void dismissPaymentPending() {
        if (paymentPendingDialog != null) {
            paymentPendingDialog.dismiss();
            paymentPendingDialog = null;
        }
    }

    /**
     * Opens the promotions screen with a slide-in transition from the right.
     */
    private void openPromotions() {
        Intent intent = new Intent(activity, PromotionActivity.class);
        startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * Turns touches on the vehicle list into tap and long-press calls with the adapter position of
     * the touched row. The position may be -1, and the click listener in setupVehicleList checks
     * for that.
     */
    private class RecyclerItemTouchListener implements RecyclerView.OnItemTouchListener {
        private final ClickListener clickListener;
        private final GestureDetector gestureDetector;

        public RecyclerItemTouchListener(Context context, final RecyclerView recyclerView, final ClickListener listener) {
            this.clickListener = listener;
            // The detector runs on the touches seen in onInterceptTouchEvent. It reports long
            // presses through onLongPress and taps through onSingleTapUp returning true.
            this.gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public void onLongPress(MotionEvent event) {
                    View child = recyclerView.findChildViewUnder(event.getX(), event.getY());
                    if (child != null && listener != null) {
                        listener.onLongClick(child, recyclerView.getChildAdapterPosition(child));
                    }
                }

                // Returning true makes onTouchEvent report true for the release of a tap, which is
                // what triggers the click.
                @Override
                public boolean onSingleTapUp(MotionEvent event) {
                    return true;
                }
            });
        }

        @Override
        public void onTouchEvent(RecyclerView recyclerView, MotionEvent event) {
        }

        /**
         * A click fires only when a row is under the finger and the detector recognises a tap on
         * this event.
         */
        @Override
        public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent event) {
            View child = recyclerView.findChildViewUnder(event.getX(), event.getY());
            if (child != null && clickListener != null && gestureDetector.onTouchEvent(event)) {
                clickListener.onClick(child, recyclerView.getChildAdapterPosition(child));
            }
            // Always returns false, so the list keeps scrolling and its rows still receive their
            // own touches.
            return false;
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }
    }
}
