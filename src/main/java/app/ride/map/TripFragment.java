/*
 * Runs the rider's screen for a trip in progress. It binds the trip layout and shows a Google map
 * with the driver's car, the pickup and destination pins, and route lines. It reacts to trip
 * changes that arrive as socket updates, local broadcasts and a Firebase chat node. Most of these
 * changes lead to loadTripDetails, which re-reads the trip from the server, refreshes the views
 * and passes the provider status to handleTripStatus; that method uses the tripStatus field so
 * each stage's dialog and sound fire once. Payment mode, promo codes, destination change,
 * cancellation, SOS, ETA sharing, calling the driver and settling a failed payment each post a
 * request and update the UI from its reply. Listeners are attached in onStart and detached in
 * onStop, and the MapView gets the fragment's lifecycle calls forwarded.
 */
package app.ride.map;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.lifecycle.Lifecycle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import adapter.PaymentGatewayAdapter;

import app.api.ApiClient;
import app.api.ApiService;
import api.ParseContent;

import com.alianzago.user.R;
import com.jalnoria.eber.ChatActivity;
import com.jalnoria.eber.MainDrawerActivity;
import com.jalnoria.eber.PaymentActivity;
import com.jalnoria.eber.PaystackPaymentActivity;
import com.jalnoria.eber.components.CustomTitleDialog;
import com.jalnoria.eber.components.CustomEventMapView;
import com.jalnoria.eber.components.EditTextDialog;
import com.jalnoria.eber.components.MyFontEdittextView;
import com.jalnoria.eber.components.MyFontTextViewMedium;
import com.jalnoria.eber.components.PaymentSelectionDialog;
import com.jalnoria.eber.components.PlaceSearchDialog;
import com.jalnoria.eber.components.RequiredParamDialog;
import com.jalnoria.eber.components.StatusDialog;
import com.jalnoria.eber.models.datamodels.CityDetail;
import com.jalnoria.eber.models.datamodels.LegsItem;
import com.jalnoria.eber.models.datamodels.Message;
import com.jalnoria.eber.models.datamodels.PaymentGateway;
import com.jalnoria.eber.models.datamodels.RoutesItem;
import com.jalnoria.eber.models.datamodels.StepsItem;
import com.jalnoria.eber.models.datamodels.TripDetailOnSocket;
import com.jalnoria.eber.models.responsemodels.AllEmergencyContactsResponse;
import com.jalnoria.eber.models.responsemodels.CancelTripResponse;
import com.jalnoria.eber.models.responsemodels.CardsResponse;
import com.jalnoria.eber.models.responsemodels.GoogleDirectionResponse;
import com.jalnoria.eber.models.responsemodels.IsSuccessResponse;
import com.jalnoria.eber.models.responsemodels.PromoResponse;
import com.jalnoria.eber.models.responsemodels.ProviderDetailResponse;
import com.jalnoria.eber.models.responsemodels.TripPathResponse;
import com.jalnoria.eber.models.responsemodels.TripResponse;
import com.jalnoria.eber.models.responsemodels.UpdateDestinationResponse;
import com.jalnoria.eber.models.singleton.CurrentTrip;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.maps.android.PolyUtil;
import com.stripe.android.ApiResultCallback;
import com.stripe.android.PaymentIntentResult;
import com.stripe.android.model.ConfirmPaymentIntentParams;
import com.stripe.android.model.StripeIntent;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import utils.Const;
import utils.ErrorLogger;
import utils.GlideApp;
import utils.LatLngInterpolator;
import utils.NotificationSoundManager;
import utils.Utils;

/**
 * Implements callbacks for the map, location, trip cancellation, Firebase values, network and trip
 * updates. The inherited activity field supplies preferences, the current trip, helpers and
 * dialogs throughout.
 */
public class TripFragment extends BaseFragment
        implements OnMapReadyCallback, MainDrawerActivity.LocationListener,
        MainDrawerActivity.CancelTripListener, ValueEventListener,
        MainDrawerActivity.NetworkListener, MainDrawerActivity.TripListener {

    /**
     * Holds the next provider status whose one-time notice is still pending. It is -1 until the
     * first trip reply that carries a provider status, and that reply copies the current status
     * in, so only that stage's notice fires on arrival.
     */
    private int tripStatus = -1;

    /**
     * Static, so one reference is shared across instances. startTripTimer sets it and
     * stopTripTimer cancels it, and tripTimerRunning records whether it is live.
     */
    private static Timer tripTimer;
    /**
     * While true, the next updateCamera call zooms in on the driver through moveCamera, which
     * clears it. After that, followProviderCamera does the panning. The target-location button and
     * an accepted destination change set it again.
     */
    private boolean followProvider = true;
    /**
     * Holds the last bearing applied by moveCamera. Socket updates subtract it from each new
     * bearing.
     */
    private float bearing = 0.0F;
    /**
     * Cleared while an ETA share waits for its distance reply, so a second tap does nothing. Every
     * outcome of the share sets it back to true.
     */
    private boolean etaShareEnabled = true;
    private LatLng destinationLatLng;
    private LatLng sourceLatLng;
    private LatLng providerLatLng;
    /**
     * Marker for the driver's car. It is created from the car image the first time a driver
     * position is known, and is only moved after that.
     */
    private Marker sourceMarker;
    /**
     * Pin at the pickup point. Creating it the first time is what triggers the single non-animated
     * fit of the camera to routePoints.
     */
    private Marker userMarker;
    private Marker destinationMarker;
    private CustomTitleDialog sosDialog;
    private Polyline routePolyline;
    private String cancelReason = "";
    private ImageView driverPhoto;
    private MyFontTextViewMedium driverNameText;
    private ImageView chatButton;
    private TextView ratingText;
    private ImageView callDriverButton;
    private ImageView messageBadge;
    private TextView carNumberText;
    TextView carModelText;
    private MyFontTextViewMedium labelPlateNo;
    /**
     * Points of the path already driven. loadTripPath adds the stored history, and
     * updateProviderMarker adds each driver position received at status 6.
     */
    private PolylineOptions pathOptions;
    /**
     * Shared by both sounds. While either one plays, neither can start, and either stop method
     * clears the flag.
     */
    private boolean soundPlaying;
    private CityDetail cityDetail;
    /**
     * Guards startWaitTimer and stopWaitTimer, so at most one wait countdown exists and cancel is
     * only called on a running one.
     */
    private boolean waitTimerRunning;
    private LinearLayout tripNumberLayout;
    /**
     * Guards startTripTimer and stopTripTimer in the same way for the minute timer.
     */
    private boolean tripTimerRunning;
    /**
     * Written by the SoundPool load callback. It is true when the most recently completed load
     * reported status 0, and both play methods require it.
     */
    private boolean soundLoaded;
    private FloatingActionButton targetLocationFab;
    private ArrayList<PaymentGateway> paymentGateways;
    private TextView pickupAddressText;
    private TextView destinationAddressText;
    private PaymentGatewayAdapter paymentAdapter;
    /**
     * The sound id comes from SoundPool.load; the stream id comes from play and is what stop needs
     * later.
     */
    private int bulletinSoundId;
    private int bulletinStreamId;
    private CustomEventMapView mapView;
    private GoogleMap googleMap;
    private DatabaseReference firebaseRef;

    /**
     * Empty handler for the location-settings result requested in onCreate; the result is not
     * acted on.
     */
    private static void ignoreResult(LocationSettingsResponse result) {
    }

    /**
     * Points the camera is fitted to: the driver position, plus either the pickup or the
     * destination. updateMapMarkers rebuilds the list on every call.
     */
    private ArrayList<LatLng> routePoints;
    private ImageButton cardButton;
    private ImageButton cashButton;
    private LinearLayout driverDetailLayout;
    private LinearLayout cardLayout;
    private LinearLayout cashLayout;
    private FloatingActionButton paymentFab;
    private TextView paymentModeText;
    private TextView promoText;
    private TextView tripNumberText;
    private LinearLayout waitTimeLayout;
    private TextView waitTimeValue;
    private ImageView etaShareButton;
    private Spinner paymentSpinner;
    private ImageView driverCarImage;
    private LinearLayout carTimeLayout;
    private MyFontTextViewMedium labelCarId;
    private Button cancelTripButton;
    private Dialog callDialog;
    private Dialog cancelReasonDialog;
    private boolean paymentMenuVisible;
    private StatusDialog progressDialog;
    private int arrivedSoundId;
    private int arrivedStreamId;
    private CustomTitleDialog paymentFailedDialog;
    private IntentFilter tripIntentFilter;
    private LocalBroadcastManager localBroadcastManager;
    private TripStatusReceiver tripReceiver;
    private FrameLayout paymentSelectLayout;
    private MyFontTextViewMedium waitTimeLabel;
    private CountDownTimer waitTimer;
    /**
     * Last trip reply. The payment-failed dialog, promo removal, the wait-timer check and the
     * arrival notice read from it, so those flows run after a reply has been stored.
     */
    private TripResponse tripResponse;
    private NumberFormat currencyFormat;
    private SoundPool soundPool;
    private EditTextDialog promoDialog;
    private PaymentSelectionDialog paymentDialog;
    private String distanceUnit;
    private PlaceSearchDialog destinationDialog;

    /**
     * Runs after onCreateView and before onStart, so the views exist and everything onStart
     * registers is built here. The loader shown here is hidden once the first trip reply is
     * handled.
     */
    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        activity.setToolbarBackgroundAndElevation(false, R.color.color_white, 0);
        mapView.onCreate(bundle);
        // The map arrives later through onMapReady. Until then googleMap is null, and the
        // map-dependent steps in loadTripDetails and updateMapMarkers are skipped.
        mapView.getMapAsync(this);
        Utils.showCustomProgressDialog(activity,
                activity.getResources().getString(R.string.msg_loading),
                false, null);
        paymentSelectLayout.setVisibility(View.VISIBLE);
        // Every clickable view shares onClick, which tells them apart by view id.
        paymentFab.setOnClickListener(this);
        subscribeToTrip();
        cancelTripButton.setText(activity.getResources()
                .getString(R.string.text_cancel_trip));
        cancelTripButton.setOnClickListener(this);
        callDriverButton.setOnClickListener(this);
        etaShareButton.setOnClickListener(this);
        cashButton.setOnClickListener(this);
        cardButton.setOnClickListener(this);
        promoText.setOnClickListener(this);
        chatButton.setOnClickListener(this);
        targetLocationFab.setOnClickListener(this);
        // setOnClickListener makes a view clickable. The later setDestinationClickable call must
        // therefore come after this line, so the destination text stays inert until the trip reply
        // arrives.
        destinationAddressText.setOnClickListener(this);
        // Created before any reply or socket update can reach updateMapMarkers, which clears and
        // refills it on each call.
        routePoints = new ArrayList<>();
        initPaymentSpinner();
        // Passing true leaves the destination text not clickable. loadTripDetails later passes the
        // trip's fixed-rate flag instead.
        setDestinationClickable(true);
        initFirebase();
        // Must run before loadTripPath or updateProviderMarker append points to pathOptions.
        initPolyline();
        // Builds the filter and receiver that onStart registers with the local broadcast manager.
        initReceiver();
    }

    /**
     * Inflates the trip layout and caches every view the fragment touches. These references are
     * used until onDestroyView releases the map.
     */
    @Override
    public View onCreateView(
            LayoutInflater layoutInflater, ViewGroup viewGroup,
            Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.fragment_trip,
                viewGroup, false);
        driverNameText = view.findViewById(R.id.tvDriverName);
        carNumberText = view.findViewById(R.id.tvCarNumber);
        carModelText = view.findViewById(R.id.tvCarModal);
        callDriverButton = view.findViewById(R.id.btnCallDriver);
        driverPhoto = view.findViewById(R.id.ivDriverPhoto);
        mapView = view.findViewById(R.id.tripMapView);
        cardLayout = view.findViewById(R.id.llMapCard);
        cashLayout = view.findViewById(R.id.llMapCash);
        labelPlateNo = view.findViewById(R.id.tvLabelPlateNo);
        labelCarId = view.findViewById(R.id.tvLabelCarId);
        driverDetailLayout = view.findViewById(R.id.llDriverDetail);
        cardButton = view.findViewById(R.id.ivBtnCard);
        cashButton = view.findViewById(R.id.ivBtnCash);
        paymentFab = view.findViewById(R.id.ivSelectPayment);
        paymentModeText = view.findViewById(R.id.tvSelectPayment);
        paymentSelectLayout = view.findViewById(R.id.llSelectPayment);
        promoText = view.findViewById(R.id.ivBtnPromo);
        targetLocationFab = view.findViewById(R.id.ivTripTargetLocation);
        tripNumberText = view.findViewById(R.id.tvTripNumber);
        waitTimeLayout = view.findViewById(R.id.llWaitTime);
        carTimeLayout = view.findViewById(R.id.llCarAndTimeDetail);
        tripNumberLayout = view.findViewById(R.id.llTripNo);
        waitTimeLabel = view.findViewById(R.id.tvWaitTimeLabel);
        waitTimeValue = view.findViewById(R.id.tvWaitTimeValue);
        etaShareButton = view.findViewById(R.id.ivEtaShare);
        paymentSpinner = view.findViewById(R.id.tripPaymentSpinner);
        driverCarImage = view.findViewById(R.id.ivDriverCar);
        cancelTripButton = view.findViewById(R.id.btnTripCancel);
        pickupAddressText = view.findViewById(R.id.tvPickupAddress);
        destinationAddressText = view.findViewById(R.id.tvDestinationAddress);
        chatButton = view.findViewById(R.id.btnChat);
        messageBadge = view.findViewById(R.id.ivHaveMessage);
        ratingText = view.findViewById(R.id.tvRatting);
        return view;
    }

    /** Stores the map and applies the trip map settings. */
    @Override
    public void onMapReady(GoogleMap map) {
        // Once this is set, loadTripDetails can take its update branch. A trip reply handled
        // before this point goes to that method's else branch, which returns to the map screen.
        googleMap = map;
        configureMap();
    }

    /**
     * Database read errors change nothing; the unread badge keeps its last state.
     */
    @Override
    public void onCancelled(DatabaseError databaseError) {
    }

    /** Stops the arrival sound if it is currently playing. */
    public void stopArrivedSound() {
        if (soundPlaying) {
            soundPool.stop(arrivedStreamId);
            soundPlaying = false;
        }
    }

    /** Stops the bulletin sound if it is currently playing. */
    public void stopBulletinSound() {
        if (soundPlaying) {
            soundPool.stop(bulletinStreamId);
            soundPlaying = false;
        }
    }

    /** Requests a Google route between the two points and draws it on the map. */
    public void fetchRoute(LatLng source, LatLng destination, boolean isPathAvailable) {
        // A request goes out only when both points exist and isPathAvailable is true. Every caller
        // passes the path-draw preference for that flag.
        if (source != null && isPathAvailable & destination != null) {
            // Each point is sent as a "latitude,longitude" string, for example 12.5,77.25.
            String origin = source.latitude + "," + source.longitude;
            String destinationStr = destination.latitude + "," + destination.longitude;
            HashMap<String, String> params = new HashMap<>();
            params.put("origin", origin);
            params.put("destination", destinationStr);
            params.put("key", activity.preferenceHelper.getGoogleServerKey());
            // Uses a separate Retrofit client for the Google API base URL. The body is read as raw
            // text so the same JSON can be drawn and also stored.
            new ApiClient()
                    .buildRetrofit(Const.GOOGLE_API_BASE_URL)
                    .create(ApiService.class)
                    .getDirections(params)
                    .enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call,
                                               Response<ResponseBody> response) {
                            if (ParseContent.getInstance().isSuccessful(response)) {
                                try {
                                    // A response body can only be read once, so the text is kept
                                    // and parsed from that copy.
                                    String jsonResponse = response.body().string();
                                    GoogleDirectionResponse directionResponse = ApiClient.getGson().fromJson(jsonResponse, GoogleDirectionResponse.class);
                                    drawRoute(directionResponse);
                                    // The route is stored through saveRoute only at status 4 or 6.
                                    // loadTripPath can then redraw it from the server copy without
                                    // another directions request.
                                    if (CurrentTrip.getInstance().getIsProviderStatus() == 4 || CurrentTrip.getInstance().getIsProviderStatus() == 6) {
                                        saveRoute(jsonResponse);
                                    }
                                } catch (Exception e) {
                                    ErrorLogger.handleException(TAG, e);
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call,
                                              Throwable t) {
                            ErrorLogger.handleThrowable(TAG, t);
                        }
                    });
        }
    }

    /**
     * Receives the result of activity.cancelTrip, started from the cancel dialog. A successful
     * reply with payment status 1 marks the trip cancelled and returns to the map. Any other reply
     * hands over to checkPaymentStatus to settle the payment.
     */
    @Override
    public void onTripCancelled(CancelTripResponse response) {
        activity.closeTripDialog();
        dismissProgressDialog();
        if (response.isSuccess() && response.getPaymentStatus() == 1) {
            Utils.hideCustomProgressDialog();
            activity.currentTrip.setIsTripCanceled(1);
            Utils.showMessageToast(response.getMessage(), activity);
            activity.closeTripDialog();
            dismissProgressDialog();
            goHomeIfAdded();
        } else {
            Utils.hideCustomProgressDialog();
            checkPaymentStatus();
        }
        // The error text is shown on both branches whenever it is present.
        if (!TextUtils.isEmpty(response.getError())) {
            Utils.showToast(response.getError(), activity);
        }
    }

    @Override
    public void onPaymentSaved(boolean saved) {
        if (saved) {
            loadTripDetails();
        } else {
            Utils.hideCustomProgressDialog();
        }
    }

    /** Shows the unread badge when a received chat message has not been read yet. */
    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
        // The scan stops at the first unread message of type 11. With no children, or only read
        // messages, the badge is hidden.
        boolean hasUnread = false;
        for (DataSnapshot ds : dataSnapshot.getChildren()) {
            Message message = ds.getValue(Message.class);
            if (message != null && !message.isIs_read()
                    && message.getType() == 11) {
                hasUnread = true;
                break;
            }
        }
        messageBadge.setVisibility(hasUnread
                ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onLocationChanged(Location location) {
    }

    /**
     * Socket updates are handled only while the fragment is resumed. An update flagged as a trip
     * change reloads everything. Any other update only moves the map and, at status 6, refreshes
     * the running totals.
     */
    @Override
    public void onTripSocketUpdate(TripDetailOnSocket tripDetail) {
        if (Lifecycle.State.RESUMED == getLifecycle().getCurrentState()) {
            if (tripDetail.isTripUpdated()) {
                loadTripDetails();
            } else {
                if (activity.currentTrip.getIsProviderStatus() == 6
                        && googleMap != null) {
                    setTotalDistance(tripDetail.getTotalDistance());
                    // The total time is also stored in CurrentTrip, because handleTripStatus reads
                    // it from there on the next reload.
                    CurrentTrip.getInstance().setTotalTime((int) tripDetail.getTotalTime());
                    setTotalTime((int) tripDetail.getTotalTime());
                }
                // The location arrives as [latitude, longitude]. A non-empty list must hold both
                // values; a null or empty list keeps the last known position.
                List<Double> providerLocations = tripDetail.getProviderLocations();
                if (providerLocations != null && !providerLocations.isEmpty()) {
                    providerLatLng = new LatLng(providerLocations.get(0),
                            providerLocations.get(1));
                }
                if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                    // Change from the last camera bearing; for example, 95 from the socket minus a
                    // stored 80 gives 15.
                    float diffBearing = tripDetail.getBearing() - bearing;
                    updateMapMarkers(providerLatLng, sourceLatLng,
                            destinationLatLng, diffBearing);
                } else {
                    updateProviderMarker(providerLatLng);
                }
            }
        }
    }

    /**
     * Shows the SOS confirmation dialog with a countdown before sending location.
     *
     * @param countdownSeconds number of seconds to show the countdown
     */
    public void showSosCountdown(int countdownSeconds) {
        if (!activity.isFinishing()) {
            // Ticks once a second. Each tick shows the whole seconds left, so 9,400 ms left shows
            // 9. When the countdown runs out, onFinish sends the alert without a tap.
            CountDownTimer countDownTimer = new CountDownTimer(countdownSeconds * 1000L, 1000L) {
                @Override
                public void onTick(long millisUntilFinished) {
                    sosDialog.updateMessage(String.valueOf(millisUntilFinished / 1000L));
                }

                @Override
                public void onFinish() {
                    sosDialog.dismiss();
                    requestLocationAndSend();
                }
            };
            // Built before the timer starts because onTick writes into it. The right button sends
            // at once and the left one cancels.
            sosDialog = new CustomTitleDialog(activity,
                    activity.getResources().getString(R.string.text_sos), "",
                    activity.getResources().getString(R.string.text_send),
                    activity.getResources().getString(R.string.text_cancel)) {
                @Override
                public void onClickLeftButton() {
                    // Both buttons cancel the timer first, so onFinish cannot send a second alert
                    // after the dialog has closed.
                    countDownTimer.cancel();
                    dismiss();
                }

                @Override
                public void onClickRightButton() {
                    countDownTimer.cancel();
                    dismiss();
                    requestLocationAndSend();
                }
            };
            // Looks up the dialog's message view so the countdown digits can be enlarged before
            // the dialog is shown.
            TextView messageText = sosDialog.findViewById(R.id.tvDialogMessage);
            messageText.setTextSize(activity.getResources().
                    getDimension(R.dimen.size_general));
            sosDialog.show();
            countDownTimer.start();
        }
    }

    /**
     * Handles results of activities this fragment started. Request 1001 comes from the
     * payment-failed dialog's card screen, and 334 from the HTML payment form opened by
     * checkPaymentStatus. Every result is also passed to Stripe, which reports the outcome of a
     * confirmation started by confirmPayment.
     */
    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 1001) {
            // Returning from the card screen, with any result code, reopens the failed-payment
            // dialog so the user can try the payment again.
            showPaymentFailed(0);
        } else if (requestCode == 334) {
            if (resultCode == Activity.RESULT_OK) {
                Utils.hideCustomProgressDialog();
                activity.closeTripDialog();
                dismissProgressDialog();
                goHomeIfAdded();
            } else {
                showPaymentFailed(0);
                Utils.showToast(getString(R.string.error_payment_cancel), activity);
            }
        }
        if (activity.stripe != null) {
            activity.stripe.onPaymentResult(requestCode, intent, new ApiResultCallback<PaymentIntentResult>() {
                @Override
                public void onSuccess(PaymentIntentResult result) {
                    // A succeeded intent still has to be recorded by the server, which
                    // confirmPaymentStatus does. Any other status reopens the failed-payment
                    // dialog.
                    if (result.getIntent().getStatus()
                            == StripeIntent.Status.Succeeded) {
                        confirmPaymentStatus();
                    } else {
                        Utils.hideCustomProgressDialog();
                        TripFragment.this.showPaymentFailed(0);
                    }
                }

                @Override
                public void onError(Exception e) {
                    Utils.hideCustomProgressDialog();
                    Utils.showToast(e.getMessage(), activity);
                }
            });
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ivBtnCash:
                // A cash tap while the trip is on card (mode 0) switches the UI to cash first.
                // changePaymentType then sends mode 1 and restores card if the server refuses.
                if (activity.currentTrip.getPaymentMode() == 0) {
                    setPaymentModeUi(false);
                    togglePaymentMenu();
                    changePaymentType(1);
                    return;
                }
                break;
            case R.id.ivBtnCard:
                // Mirror of the cash case: a card tap while the trip is on cash shows card and
                // sends mode 0.
                if (activity.currentTrip.getPaymentMode() == 1) {
                    setPaymentModeUi(true);
                    togglePaymentMenu();
                    changePaymentType(0);
                    return;
                }
                break;
            case R.id.ivSelectPayment:
                showPaymentDialog();
                return;
            case R.id.ivBtnPromo:
                // The tag holds whether a promo is applied, as set by setPromoApplied. A null tag
                // counts as not applied, so the apply dialog opens.
                if (promoText.getTag() != null
                        && (Boolean) promoText.getTag()) {
                    removePromo();
                } else {
                    showPromoDialog();
                }
                return;
            case R.id.btnCallDriver:
                // Both the country code and the phone must be present. With call masking enabled,
                // the server places the call; otherwise the dialer gets the country code followed
                // by the number.
                if (!TextUtils.isEmpty(activity.currentTrip.getPhoneCountryCode())
                        && !TextUtils.isEmpty(activity.currentTrip.getProviderPhone())) {
                    if (activity.preferenceHelper.getTwilioCallMaskEnable()) {
                        callDriver();
                    } else {
                        activity.dialPhoneNumber(activity.currentTrip.getPhoneCountryCode()
                                + activity.currentTrip.getProviderPhone());
                    }
                } else {
                    Utils.showToast(activity.getResources().getString(
                            R.string.text_phone_not_available), activity);
                }
                return;
            case R.id.btnTripCancel:
                // Once showTripStarted has set tripStatus to 9, this button reads SOS and starts
                // the emergency flow instead of cancelling.
                if (tripStatus == 9) {
                    loadEmergencyContacts();
                } else {
                    showCancelDialog();
                }
                return;
            case R.id.btnChat:
                openChat();
                return;
            case R.id.ivTripTargetLocation:
                // Re-arms the one-time zoom in moveCamera and fits the camera to the current
                // routePoints with animation. An empty list leaves the camera alone.
                followProvider = true;
                if (routePoints != null) {
                    fitMapBounds(true, routePoints);
                }
                return;
            case R.id.ivEtaShare:
                // Does nothing while an earlier share is still waiting for its distance reply.
                if (etaShareEnabled) {
                    shareEta();
                }
                return;
            case R.id.tvDestinationAddress:
                showDestinationDialog();
                return;
            default:
                return;
        }
        // Tapping the already selected payment mode only closes the menu.
        togglePaymentMenu();
    }

    /**
     * Runs before the view exists, so it only sets up state that needs no views: the sound pool,
     * the location listener and a location-settings request (code 32) whose outcome is ignored.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        activity.setToolbarRightIcon(null, null);
        initSounds();
        activity.setLocationListener(this);
        activity.locationHelper.setLocationSettingRequest(
                activity,
                32,
                result -> ignoreResult(result),
                () -> doNothing());
    }

    /**
     * Releases the SoundPool, after which its play and stop calls must not be used. Open status
     * and call dialogs are closed first.
     */
    @Override
    public void onDestroy() {
        dismissProgressDialog();
        dismissCallDialog();
        soundPool.release();
        super.onDestroy();
    }

    /**
     * Clears the map and destroys the MapView together with the view hierarchy, then sets mapView
     * to null.
     */
    @Override
    public void onDestroyView() {
        if (googleMap != null) {
            googleMap.clear();
        }
        if (mapView != null) {
            mapView.onDestroy();
            mapView = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        mapView.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    /**
     * The MapView needs its lifecycle calls forwarded, including state saving, alongside onCreate,
     * onResume, onPause and onDestroy.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        mapView.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    /**
     * Each start reloads the trip, so a stage notice that was missed while stopped fires on
     * return. It also re-attaches the trip, network, Firebase and broadcast listeners that onStop
     * removes.
     */
    @Override
    public void onStart() {
        super.onStart();
        activity.setTripListener(this);
        // Any notification sound still ringing is stopped once the trip screen is in front.
        NotificationSoundManager.getInstance().stopSound();
        loadTripDetails();
        activity.preferenceHelper.putIsFromNotification(false);
        activity.closeTripDialog();
        if (firebaseRef != null) {
            firebaseRef.addValueEventListener(this);
        }
        activity.setNetworkListener(this);
        // Registered here and removed in onStop, so trip broadcasts reach the receiver only
        // between start and stop.
        localBroadcastManager.registerReceiver(tripReceiver, tripIntentFilter);
    }

    /**
     * Undoes onStart: timers stop and listeners are removed so no callback reaches the fragment
     * while it is hidden. The next reload restarts either timer if the trip status still calls for
     * it.
     */
    @Override
    public void onStop() {
        super.onStop();
        stopWaitTimer();
        localBroadcastManager.unregisterReceiver(tripReceiver);
        if (firebaseRef != null) {
            firebaseRef.removeEventListener(this);
        }
        activity.setNetworkListener(null);
        activity.setTripListener(null);
        stopTripTimer();
    }

    /** Plays the bulletin sound to notify the user of an event. */
    public void playBulletinSound() {
        // Plays once with no loop at full volume. It needs a successful load, no other sound
        // playing, and the trip-status sound preference turned on.
        if (soundLoaded && !soundPlaying
                && activity.preferenceHelper.getIsTripStatusSoundOn()) {
            bulletinStreamId = soundPool.play(bulletinSoundId, 1.0F, 1.0F, 1, 0, 1.0F);
            soundPlaying = true;
        }
    }

    /** Plays the driver-arrived sound to notify the user the driver has arrived. */
    public void playArrivedSound() {
        // Same rules as the bulletin sound, except that it checks the driver-arrived sound
        // preference.
        if (soundLoaded && !soundPlaying
                && activity.preferenceHelper.getIsDriverArrivedSoundOn()) {
            arrivedStreamId = soundPool.play(arrivedSoundId, 1.0F, 1.0F, 1, 0, 1.0F);
            soundPlaying = true;
        }
    }

    /**
     * Receives local broadcasts for trip events. It acts only while the fragment is added and
     * resumed and the activity is not finishing; an event missed that way is picked up by the
     * reload in onStart.
     */
    public class TripStatusReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!activity.isFinishing() && isAdded()
                    && Lifecycle.State.RESUMED == getLifecycle().getCurrentState()) {
                // Most events just reload the trip and let handleTripStatus choose the notice. The
                // two cancellation events leave the screen instead.
                switch (intent.getAction()) {
                    case "eber.client.TRIP_CANCEL_BY_PROVIDER":
                        activity.showTripCancelledDialog();
                        // falls through to leave the trip screen
                    case "eber.client.ACTION_TRIP_CANCEL_BY_ADMIN":
                        goHomeIfAdded();
                        break;
                    case "eber.client.TRIP_START":
                    case "eber.client.TRIP_END":
                    case "eber.client.WAITING_FOR_TIP":
                    case "eber.client.PROVIDER_STARTED":
                    case "eber.client.PROVIDER_ARRIVED":
                        loadTripDetails();
                        break;
                }
            }
        }
    }

    /**
     * Value 1 closes the activity's trip dialog, and 2 shows the finding-provider dialog with this
     * fragment as its listener. Any other value changes nothing.
     */
    private void handleProviderAccepted(int isProviderAccepted) {
        switch (isProviderAccepted) {
            case 1:
                activity.closeTripDialog();
                break;
            case 2:
                activity.showFindingProviderDialog(this);
                break;
            default:
                break;
        }
    }

    /**
     * Pans to the driver with the given bearing, keeping the current zoom and tilt, but only after
     * moveCamera has zoomed and cleared followProvider. The pan lasts 3 s, like the marker slide.
     * Three seconds after it ends or is cancelled, the newest providerLatLng is added to the
     * driven path.
     */
    private void followProviderCamera(LatLng providerLocation, float bearing) {
        if (providerLocation == null
                || googleMap == null
                || followProvider) {
            return;
        }
        CameraPosition pos = CameraPosition.builder(googleMap.getCameraPosition())
                .bearing(bearing)
                .target(providerLocation)
                .build();
        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(pos),
                3000, new GoogleMap.CancelableCallback() {
                    @Override
                    public void onFinish() {
                        new Handler().postDelayed(() -> updateProviderMarker(providerLatLng), 3000L);
                    }

                    @Override
                    public void onCancel() {
                        new Handler().postDelayed(() -> updateProviderMarker(providerLatLng), 3000L);
                    }
                });
    }

    /**
     * A cancelled java.util.Timer cannot schedule again, so startTripTimer creates a new one each
     * time. The flag keeps cancel from running on a timer that is not live.
     */
    private void stopTripTimer() {
        if (tripTimerRunning) {
            tripTimerRunning = false;
            tripTimer.cancel();
        }
    }

    /**
     * Besides cancelling the countdown, this puts the trip number back in the slot that the wait
     * time was using.
     */
    private void stopWaitTimer() {
        if (waitTimerRunning) {
            setWaitLayoutVisible(false);
            waitTimerRunning = false;
            waitTimer.cancel();
        }
    }

    /**
     * The wait time and the trip number share one slot, so showing one hides the other. Hiding the
     * wait time also makes the car and time row visible.
     */
    private void setWaitLayoutVisible(boolean visible) {
        if (visible) {
            tripNumberLayout.setVisibility(View.GONE);
            waitTimeLayout.setVisibility(View.VISIBLE);
        } else {
            waitTimeLayout.setVisibility(View.GONE);
            tripNumberLayout.setVisibility(View.VISIBLE);
            carTimeLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The view is clickable exactly when the argument is false. loadTripDetails passes the
     * fixed-rate flag, so the destination can be edited only for trips without a fixed rate.
     */
    private void setDestinationClickable(boolean isClickable) {
        destinationAddressText.setClickable(!isClickable);
    }

    /**
     * The tag records the state that onClick reads when it chooses between removing a promo and
     * applying one.
     */
    private void setPromoApplied(boolean isApplied) {
        if (isApplied) {
            promoText.setText(String.format("%s %s",
                    activity.getResources().getString(R.string.text_promo_applied),
                    activity.getResources().getString(R.string.text_tap_to_remove)));
            promoText.setTag(Boolean.TRUE);
        } else {
            promoText.setText(activity.getResources().getString(R.string.text_have_promocode));
            promoText.setTag(Boolean.FALSE);
        }
    }

    /**
     * Slides the marker from its current position to the target over 3 s at a constant rate, the
     * same length as the camera animations, and re-centres the anchor on every frame. A null
     * marker does nothing.
     */
    private void animateMarker(Marker marker, LatLng toPosition,
                               LatLngInterpolator interpolator, float rotation) {
        if (marker != null) {
            LatLng startPosition = marker.getPosition();
            LatLng endPosition = new LatLng(toPosition.latitude, toPosition.longitude);
            marker.hideInfoWindow();
            ValueAnimator valueAnimator = ValueAnimator.ofFloat(0.0F, 1.0F);
            valueAnimator.setDuration(3000L);
            valueAnimator.setInterpolator(new LinearInterpolator());
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    try {
                        float fraction = animation.getAnimatedFraction();
                        // The fraction runs from 0 to 1, and the interpolator turns it into a
                        // point between the start and end positions.
                        LatLng newPosition = interpolator.interpolate(fraction, startPosition, endPosition);
                        marker.setPosition(newPosition);
                        marker.setAnchor(0.5F, 0.5F);
                    } catch (Exception e) {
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
     * Builds bounds around every point, then moves or animates the camera to them with map_padding
     * around the edges. A null or empty list is skipped because LatLngBounds.Builder cannot build
     * from no points. googleMap must already be set.
     */
    private void fitMapBounds(boolean isAnimate, ArrayList<LatLng> latLngs) {
        if (latLngs != null && !latLngs.isEmpty()) {
            LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
            int size = latLngs.size();
            for (int i = 0; i < size; i++) {
                boundsBuilder.include(latLngs.get(i));
            }
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(),
                    activity.getResources().getDimensionPixelOffset(R.dimen.map_padding));
            if (isAnimate) {
                googleMap.animateCamera(cameraUpdate);
            } else {
                googleMap.moveCamera(cameraUpdate);
            }
        }
    }

    /**
     * Creates the markers on first use and moves them afterwards, then refills routePoints. The
     * call that first creates the pickup pin fits the camera to those points; later calls hand off
     * to updateCamera. For example, at status 2 with driver P and pickup S, routePoints becomes
     * [P, S].
     */
    private void updateMapMarkers(LatLng providerLatLng,
                                  LatLng sourceLatLng,
                                  LatLng destinationLatLng,
                                  float diffBearing) {
        if (googleMap != null) {
            routePoints.clear();
            if (providerLatLng != null) {
                if (sourceMarker == null) {
                    // The car icon is taken from whatever driverCarImage shows at this moment,
                    // either the loaded car image or its placeholder. Later image changes do not
                    // alter a marker that already exists.
                    BitmapDescriptor carIcon = BitmapDescriptorFactory.fromBitmap(Utils.drawableToBitmap(
                            driverCarImage.getDrawable()));
                    sourceMarker = googleMap.addMarker(
                            new MarkerOptions().position(providerLatLng)
                                    .icon(carIcon));
                    sourceMarker.setAnchor(0.5F, 0.5F);
                }
                animateMarker(sourceMarker, providerLatLng,
                        new LatLngInterpolator.Linear(), diffBearing);
                // The slide has only just started, so the marker still reports its old position.
                // This gives the heading from the previous driver position to the new one.
                float bearing = computeBearing(sourceMarker.getPosition(),
                        providerLatLng);
                if (!Float.isNaN(bearing)) {
                    followProviderCamera(providerLatLng, bearing);
                }
                routePoints.add(providerLatLng);
            }
            boolean needFitMapBounds = false;
            if (userMarker == null) {
                BitmapDescriptor userIcon = BitmapDescriptorFactory.fromBitmap(
                        Utils.vectorToBitmap(activity, R.drawable.user_pin));
                // sourceLatLng must have been set by loadTripDetails before the first call,
                // because the pickup pin is placed there.
                userMarker = googleMap.addMarker(new MarkerOptions()
                        .position(sourceLatLng).icon(userIcon).anchor(0.5F, 0.5F));
                needFitMapBounds = true;
            }
            if (destinationLatLng != null) {
                if (destinationMarker == null) {
                    addDestinationMarker(destinationLatLng);
                } else {
                    destinationMarker.setPosition(destinationLatLng);
                }
            }
            // At status 4 or 6 the destination is framed, and it is left out when unknown. At any
            // other status the pickup is framed.
            if (activity.currentTrip.getIsProviderStatus() == 4
                    || activity.currentTrip.getIsProviderStatus() == 6) {
                if (destinationLatLng != null) {
                    routePoints.add(destinationLatLng);
                }
            } else {
                routePoints.add(sourceLatLng);
            }
            if (needFitMapBounds) {
                // A failure to fit the camera is logged so that the marker update still completes.
                try {
                    fitMapBounds(false, routePoints);
                } catch (Exception e) {
                    ErrorLogger.handleException("tripFragment", e);
                }
            } else {
                updateCamera();
            }
        }
    }

    /**
     * Points the camera from the driver toward the destination at status 4 and above, and toward
     * the pickup below that. If either end is null, the bearing is 0.
     */
    private void updateCamera() {
        LatLng to;
        if (activity.currentTrip.getIsProviderStatus() >= 4) {
            to = destinationLatLng;
        } else {
            to = sourceLatLng;
        }
        float angle = computeBearing(providerLatLng, to);
        moveCamera(angle, providerLatLng);
    }

    /**
     * Does nothing unless followProvider is set. When it is, the camera zooms to 17 on the point
     * over 3 s and the flag is cleared at once, so the next update uses followProviderCamera. Both
     * callbacks clear the flag again when the animation ends or is cancelled.
     */
    private void moveCamera(float bearing, LatLng latLng) {
        if (latLng == null || !followProvider
                || googleMap == null) {
            return;
        }
        this.bearing = bearing;
        CameraPosition cameraPosition = CameraPosition.builder(googleMap.getCameraPosition())
                .bearing(bearing)
                .target(latLng)
                .zoom(17.0F)
                .build();
        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 3000,
                new GoogleMap.CancelableCallback() {
                    @Override
                    public void onFinish() {
                        followProvider = false;
                    }

                    @Override
                    public void onCancel() {
                        followProvider = false;
                    }
                });
        followProvider = false;
    }

    /**
     * At status 6 the point is appended to the driven path. While the fragment is started, the
     * whole path so far is added to the map as a polyline.
     */
    private void updateProviderMarker(LatLng providerLatlng) {
        if (activity.currentTrip.getIsProviderStatus() == 6) {
            pathOptions.add(providerLatlng);
            if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                googleMap.addPolyline(pathOptions);
            }
        }
    }

    /**
     * Requires googleMap to be set. Callers move destinationMarker when it already exists, so only
     * one destination pin is created.
     */
    private void addDestinationMarker(LatLng destinationLatLng) {
        BitmapDescriptor destinationIcon = BitmapDescriptorFactory.fromBitmap(Utils.vectorToBitmap(activity,
                R.drawable.destination_pin));
        destinationMarker = googleMap.addMarker(
                new MarkerOptions().position(destinationLatLng).icon(destinationIcon).anchor(0.5F, 0.5F));
    }

    /**
     * Sends the new destination. The loader is hidden on any reply and on a failed request.
     */
    private void updateDestination(LatLng latLng, String destinationAddress) {
        Utils.showCustomProgressDialog(activity,
                activity.getString(R.string.msg_waiting_for_update_destination), false,
                null);
        // The body carries the trip, user and session token together with the new coordinates and
        // the address text.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("trip_id", activity.preferenceHelper.getTripId());
            jsonObject.put("user_id", activity.preferenceHelper.getUserId());
            jsonObject.put("d_latitude", latLng.latitude);
            jsonObject.put("d_longitude", latLng.longitude);
            jsonObject.put("token", activity.preferenceHelper.getSessionToken());
            jsonObject.put("destination_address", destinationAddress);
            ApiClient.getRetrofit()
                    .create(ApiService.class)
                    .setDestination(ApiClient.jsonBody(jsonObject))
                    .enqueue(new Callback<UpdateDestinationResponse>() {
                        @Override
                        public void onResponse(
                                Call<UpdateDestinationResponse> call,
                                Response<UpdateDestinationResponse> response) {
                            if (ParseContent.getInstance().isSuccessful(response)) {
                                if (response.body().isSuccess()) {
                                    Utils.showMessageToast(response.body().getMessage(), activity);
                                    // The destination the server returned, read as [latitude,
                                    // longitude], is kept for the markers and shown.
                                    destinationLatLng = new LatLng(
                                            response.body().getDestinationLocation().get(0),
                                            response.body().getDestinationLocation().get(1));
                                    destinationAddressText.setText(Utils.trimString(destinationAddress));
                                    if (activity.currentTrip.getIsProviderStatus() == 6
                                            || activity.currentTrip.getIsProviderStatus() == 4) {
                                        // At status 4 or 6 the route is fetched again, from the
                                        // pickup to that destination.
                                        fetchRoute(sourceLatLng, destinationLatLng,
                                                activity.preferenceHelper.getIsPathDraw());
                                    }
                                    // Re-arms the one-time zoom so the camera reframes after the
                                    // change.
                                    followProvider = true;
                                } else {
                                    Utils.showErrorToast(response.body().getErrorCode(), activity);
                                }
                                Utils.hideCustomProgressDialog();
                            }
                        }

                        @Override
                        public void onFailure(
                                Call<UpdateDestinationResponse> call,
                                Throwable t) {
                            ErrorLogger.handleThrowable(TripFragment.class.getSimpleName(), t);
                            Utils.hideCustomProgressDialog();
                        }
                    });
        } catch (JSONException e) {
            ErrorLogger.handleException(TAG, e);
        }
    }

    /**
     * Also stops the bulletin sound, which accompanies the status dialogs shown by showProgress.
     * Setting progressDialog to null makes showProgress build a new dialog next time.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
            stopBulletinSound();
        }
    }

    private void drawRoute(GoogleDirectionResponse googleDirectionResponse) {
        if (googleDirectionResponse.getStatus().equals("OK")) {
            PolylineOptions polyline = new PolylineOptions();
            try {
                for (RoutesItem routesItem : googleDirectionResponse.getRoutes()) {
                    for (LegsItem legsItem : routesItem.getLegs()) {
                        for (StepsItem step : legsItem.getSteps()) {
                            polyline.addAll(PolyUtil.decode(step.getPolyline().getPoints()));
                        }
                    }
                }
            } catch (Exception e) {
                ErrorLogger.handleException(TAG, e);
            }
            polyline.width(15.0F);
            polyline.color(ResourcesCompat.getColor(getResources(),
                    R.color.color_app_blue_path, null));
            if (routePolyline != null) {
                routePolyline.remove();
            }
            routePolyline = googleMap.addPolyline(polyline);
        }
    }

    /**
     * Stores the minute count in the view's tag and shows it formatted, followed by the minutes
     * unit.
     */
    final void setTotalTime(int minute) {
        carModelText.setTag(Integer.valueOf(minute));
        carModelText.setText(String.format("%s %s",
                activity.parseContent.timeFormat.format(minute),
                activity.getResources().getString(R.string.text_unit_mins)));
    }

    /**
     * distanceUnit comes from the trip's unit and is set in loadTripDetails before the totals are
     * first shown.
     */
    private void setTotalDistance(double distance) {
        carNumberText.setText(String.format("%s %s",
                activity.parseContent.distanceFormat.format(distance), distanceUnit));
    }

    /**
     * tripStatus holds the provider status whose one-time notice has not fired yet. Status 1 sets
     * it to 2, and each notice moves it on: onTripStarted to 4, onDriverArrived to 6,
     * showTripStarted to 9. Every trip reload calls this method, so these checks are what stop
     * dialogs and sounds from repeating, while a reload that skipped a status still fires the
     * current status's notice. The steps that are not gated (wait timer, totals,
     * trip timer) each have their own running flag.
     */
    private void handleTripStatus(int isProviderStatus) {
        switch (isProviderStatus) {
            case 1:
                tripStatus = 2;
                break;
            case 2:
                if (tripStatus <= 2) {
                    onTripStarted();
                }
                break;
            case 4:
                if (tripStatus <= 4) {
                    onDriverArrived();
                }
                // The wait timer starts only when waiting time is priced, no timer is running and
                // the fare is not fixed. It starts from the trip's total wait time, so a reload
                // continues the count.
                if (activity.currentTrip.getPriceForWaitingTime() > 0.0
                        && !waitTimerRunning && !tripResponse.getTrip().isFixedFare()) {
                    startWaitTimer(activity.currentTrip.getTotalWaitTime());
                }
                break;
            case 6:
                if (tripStatus <= 6) {
                    showTripStarted();
                }
                // The totals come from CurrentTrip, which socket updates also write, so a reload
                // shows the latest socket values.
                setTotalTime(CurrentTrip.getInstance().getTotalTime());
                setTotalDistance(CurrentTrip.getInstance().getTotalDistance());
                startTripTimer(CurrentTrip.getInstance().getTotalTime());
                dismissCancelDialog();
                break;
            case 9:
                // Status 9 has no gate: onTripEnded decides on every reload whether to leave or
                // open feedback.
                onTripEnded();
                break;
            default:
                break;
        }
    }

    /**
     * Listens to the node keyed by the trip id for chat messages. Without a trip id the reference
     * stays null, and onStart and onStop skip it.
     */
    private void initFirebase() {
        if (!TextUtils.isEmpty(activity.preferenceHelper.getTripId())) {
            firebaseRef = FirebaseDatabase
                    .getInstance()
                    .getReference()
                    .child(activity.preferenceHelper.getTripId());
        }
    }

    /**
     * The first run comes after 1 s and then every 60 s at a fixed rate, with a TripTimerTask
     * built from this fragment and the starting minute. The flag and the isAdded check stop a
     * second timer from starting.
     */
    private void startTripTimer(int minutes) {
        if (isAdded() && !tripTimerRunning) {
            tripTimerRunning = true;
            tripTimer = new Timer();
            tripTimer.scheduleAtFixedRate(
                    new TripTimerTask(this, minutes), 1000L, 60000L);
        }
    }

    /**
     * An open promo dialog is kept rather than replaced. The input uses capital letters. An empty
     * code only shows a toast and leaves the dialog open, and applyPromo closes it on success.
     */
    private void showPromoDialog() {
        if (!activity.isFinishing()) {
            if (promoDialog != null && promoDialog.isShowing()) {
                return;
            }
            promoDialog = new EditTextDialog(
                    activity,
                    activity.getResources().getString(R.string.text_promo_apply),
                    activity.getResources().getString(R.string.text_apply),
                    activity.getResources().getString(R.string.text_cancel),
                    activity.getResources().getString(R.string.text_enter_promo_hint),
                    true) {
                @Override
                public void onDialogDismissed() {
                }

                @Override
                public void onClickLeftButton() {
                    dismiss();
                }

                @Override
                public void onClickRightButton(EditText etText) {
                    String promoCode = etText.getText().toString();
                    if (!promoCode.isEmpty()) {
                        applyPromo(promoCode);
                    } else {
                        Utils.showToast(activity.getResources().getString(
                                R.string.text_enter_promo_code), activity);
                    }
                }
            };
            promoDialog.setEditTextInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
            promoDialog.show();
        }
    }

    /**
     * Uses Location.bearingTo, which gives degrees east of true north; due east is about 90 and
     * due west about -90. A null point on either side gives 0.
     */
    private float computeBearing(LatLng srcLatLng,
                                 LatLng desLatLng) {
        float bearing = 0.0F;
        if (srcLatLng != null && desLatLng != null) {
            Location startPoint = new Location("start");
            startPoint.setLatitude(srcLatLng.latitude);
            startPoint.setLongitude(srcLatLng.longitude);
            Location endPoint = new Location("end");
            endPoint.setLatitude(desLatLng.latitude);
            endPoint.setLongitude(desLatLng.longitude);
            bearing = startPoint.bearingTo(endPoint);
        }
        return bearing;
    }

    /**
     * Turns off the my-location button and the map toolbar. The top and bottom padding keep camera
     * moves and fitted bounds clear of the views layered over the map.
     */
    private void configureMap() {
        googleMap.setMapType(3);
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        googleMap.setPadding(0, activity.getResources()
                        .getDimensionPixelOffset(R.dimen.map_trip_padding_top),
                0, activity.getResources().
                        getDimensionPixelOffset(R.dimen.map_trip_padding_bottom));
    }

    /**
     * Empty callback for the location-settings request made in onCreate.
     */
    private static void doNothing() {
    }

    /**
     * Entry point of the SOS flow. The countdown opens only when the server reports emergency
     * contacts. The location-settings request (code 38) leads to a 10-second countdown whether it
     * succeeds or fails, and without contacts a toast is shown instead.
     */
    private void loadEmergencyContacts() {
        JSONObject params = new JSONObject();
        Utils.showCustomProgressDialog(activity, getResources().
                getString(R.string.msg_loading), false, null);
        try {
            params.put("user_id", activity.preferenceHelper.getUserId());
            params.put("token", activity.preferenceHelper.getSessionToken());
            ApiClient.getRetrofit()
                    .create(ApiService.class)
                    .getEmergencyContacts(ApiClient.jsonBody(params))
                    .enqueue(new Callback<AllEmergencyContactsResponse>() {
                        @Override
                        public void onResponse(
                                Call<AllEmergencyContactsResponse> call,
                                Response<AllEmergencyContactsResponse> response) {
                            if (ParseContent.getInstance().isSuccessful(response)) {
                                Utils.hideCustomProgressDialog();
                                if (response.body().isSuccess()) {
                                    activity.locationHelper.setLocationSettingRequest(
                                            activity,
                                            38,
                                            result -> {
                                                showSosCountdown(10);
                                            },
                                            () -> {
                                                showSosCountdown(10);
                                            });
                                } else {
                                    Utils.showToast(activity
                                                    .getResources()
                                                    .getString(R.string.text_no_emergency_contact),
                                            activity);
                                }
                            }
                        }

                        @Override
                        public void onFailure(
                                Call<AllEmergencyContactsResponse> call,
                                Throwable t) {
                            ErrorLogger.handleThrowable(TripFragment.class.getSimpleName(),
                                    t);
                            Utils.hideCustomProgressDialog();
                        }
                    });
        } catch (JSONException e) {
            ErrorLogger.handleException("tripFragment", e);
        }
    }

    /**
     * Builds the cancel dialog. The reason comes from the chosen radio button, or for Other from
     * the free text read when confirming. At status 4 the dialog also shows the cancellation fee.
     * Back and outside taps do not close it; only its two buttons do.
     */
    private void showCancelDialog() {
        if (!activity.isFinishing()) {
            if (cancelReasonDialog != null && cancelReasonDialog.isShowing()) {
                return;
            }
            cancelReasonDialog = new Dialog(activity);
            cancelReasonDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            cancelReasonDialog.setContentView(R.layout.dialog_cancle_trip_reason);
            LinearLayout cancelTripChargeLayout = cancelReasonDialog.findViewById(R.id.llCancelCharge);
            MyFontEdittextView otherReasonText = cancelReasonDialog.findViewById(R.id.etOtherReason);
            RadioButton reasonOneButton = cancelReasonDialog.findViewById(R.id.rbReasonOne);
            RadioButton reasonTwoButton = cancelReasonDialog.findViewById(R.id.rbReasonTwo);
            RadioButton reasonThreeButton = cancelReasonDialog.findViewById(R.id.rbReasonThree);
            RadioButton reasonOtherButton = cancelReasonDialog.findViewById(R.id.rbReasonOther);
            RadioGroup radioGroup = cancelReasonDialog.findViewById(R.id.dialogRadioGroup);
            MyFontTextViewMedium cancelTripCharge = cancelReasonDialog.findViewById(R.id.tvCancelCharge);
            // currencyFormat is set by loadTripDetails, so the fee line relies on a trip reply
            // having been handled.
            if (activity.currentTrip.getIsProviderStatus() == 4) {
                cancelTripCharge.setText(currencyFormat.
                        format(activity.currentTrip.getCancellationFee()));
                cancelTripChargeLayout.setVisibility(View.VISIBLE);
            }
            cancelReasonDialog.findViewById(R.
                    id.btnIamSure).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (reasonOtherButton.isChecked()) {
                        cancelReason = otherReasonText.getText().toString();
                    }
                    // An empty reason, from no choice or from blank Other text, keeps the dialog
                    // open and shows a toast.
                    if (!cancelReason.isEmpty()) {
                        // Trip updates stop reaching this fragment before the cancel goes out; the
                        // result comes back through onTripCancelled.
                        activity.setTripListener(null);
                        activity.cancelTrip(cancelReason, TripFragment.this);
                        cancelReasonDialog.dismiss();
                    } else {
                        Utils.showToast(activity.getResources().
                                getString(R.string.msg_plz_give_valid_reason), activity);
                    }
                }
            });
            cancelReasonDialog.findViewById(
                    R.id.btnCancel).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            cancelReason = "";
                            dismissCancelDialog();
                        }
                    });
            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    switch (checkedId) {
                        case R.id.rbReasonOne:
                            cancelReason = reasonOneButton.getText().toString();
                            otherReasonText.setVisibility(View.GONE);
                            break;
                        case R.id.rbReasonTwo:
                            cancelReason = reasonTwoButton.getText().toString();
                            otherReasonText.setVisibility(View.GONE);
                            break;
                        case R.id.rbReasonThree:
                            cancelReason = reasonThreeButton.getText().toString();
                            otherReasonText.setVisibility(View.GONE);
                            break;
                        case R.id.rbReasonOther:
                            otherReasonText.setVisibility(View.VISIBLE);
                            break;
                    }
                }
            });
            // Full width with a transparent window background, so the layout's own shape is what
            // shows.
            WindowManager.LayoutParams layoutParams = cancelReasonDialog.getWindow().getAttributes();
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            cancelReasonDialog.getWindow().setAttributes(layoutParams);
            cancelReasonDialog.getWindow().setBackgroundDrawable(
                    new ColorDrawable(Color.TRANSPARENT));
            cancelReasonDialog.setCancelable(false);
            cancelReasonDialog.show();
        }
    }

    /**
     * Hides the keyboard first, since the Other text field may have raised it. Setting the dialog
     * to null lets showCancelDialog build a fresh one.
     */
    private void dismissCancelDialog() {
        if (cancelReasonDialog != null
                && cancelReasonDialog.isShowing()) {
            hideKeyboard(activity);
            cancelReasonDialog.dismiss();
            cancelReasonDialog = null;
        }
    }

    /**
     * Hides the soft keyboard for the focused view. If there is no focused view, the exception is
     * caught and printed.
     */
    public static void hideKeyboard(Activity activity) {
        try {
            InputMethodManager inputMethodManager
                    = (InputMethodManager) activity.getSystemService(
                    Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(
                    activity.getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void dismissCallDialog() {
        if (callDialog != null && callDialog.isShowing()) {
            callDialog.dismiss();
        }
    }

    /**
     * The adapter is bound to paymentGateways, so later additions need notifyDataSetChanged, as
     * loadTripDetails does.
     */
    private void initPaymentSpinner() {
        paymentGateways = new ArrayList<>();
        paymentAdapter = new PaymentGatewayAdapter(
                activity, paymentGateways);
        paymentSpinner.setAdapter(paymentAdapter);
    }

    /**
     * Asks the server to connect a masked call of type 1 for this trip. On any reply the
     * confirmation dialog shows and the call button is disabled for 5 s, so taps in that window
     * send no further requests.
     */
    private void callDriver() {
        Utils.showCustomProgressDialog(activity,
                "", false, null);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("trip_id", activity.preferenceHelper.getTripId());
            jsonObject.put("type", 1);
            ApiClient.getRetrofit()
                    .create(ApiService.class)
                    .makeTwilioVoiceCall(ApiClient.jsonBody(jsonObject))
                    .enqueue(new Callback<IsSuccessResponse>() {
                        @Override
                        public void onResponse(
                                Call<IsSuccessResponse> call,
                                Response<IsSuccessResponse> response) {
                            Utils.hideCustomProgressDialog();
                            showCallConfirm();
                            callDriverButton.setEnabled(false);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    callDriverButton.setEnabled(true);
                                }
                            }, 5000L);
                        }

                        @Override
                        public void onFailure(
                                Call<IsSuccessResponse> call,
                                Throwable t) {
                            Utils.hideCustomProgressDialog();
                            ErrorLogger.handleThrowable(TripFragment.class.getSimpleName(), t);
                        }
                    });
        } catch (JSONException e) {
            ErrorLogger.handleException("tripFragment", e);
        }
    }

    /**
     * Notice for status 6. It ends waiting, sets tripStatus to 9 so the notice fires once, turns
     * the cancel button into SOS, and relabels the two detail rows to total time and total
     * distance before loading the route and the driven path.
     */
    private void showTripStarted() {
        stopWaitTimer();
        stopArrivedSound();
        tripStatus = 9;
        cancelTripButton.setText(activity.getResources().getString(R.string.text_sos));
        showProgress(activity.getResources()
                .getString(R.string.text_trip_started));
        playBulletinSound();
        labelCarId.setText(activity.getResources().
                getString(R.string.text_total_time));
        labelPlateNo.setText(activity.getResources().
                getString(R.string.text_total_distance));
        setTotalDistance(0.0);
        loadTripPath();
        dismissCancelDialog();
    }

    /**
     * Mode 0 is card and 1 is cash in CurrentTrip. This sets the stored mode together with the
     * icon and label, so callers use it both to switch ahead of the server and to switch back.
     */
    private void setPaymentModeUi(boolean isCard) {
        if (isCard) {
            paymentFab.setImageDrawable(AppCompatResources.getDrawable(
                    activity, R.drawable.card_white));
            paymentModeText.setText(activity.getResources().getString(R.string.text_card));
            activity.currentTrip.setPaymentMode(0);
        } else {
            paymentFab.setImageDrawable(AppCompatResources.getDrawable(activity,
                    R.drawable.cash_white));
            paymentModeText.setText(activity.getResources().getString(R.string.text_cash));
            activity.currentTrip.setPaymentMode(1);
        }
    }

    /**
     * Opens the chat screen with a slide-in from the right.
     */
    private void openChat() {
        Intent intent = new Intent(activity, ChatActivity.class);
        startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_in_right,
                R.anim.slide_out_left);
    }

    private void subscribeToTrip() {
        activity.subscribeTripSocket();
    }

    /**
     * Only one status dialog exists at a time. An open one just takes the new message, for example
     * the driver-started text replaced by the driver-arrived text. A new dialog is not shown if
     * the activity is finishing.
     */
    private void showProgress(String msg) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.updateMessage(msg);
        } else {
            progressDialog = new StatusDialog(activity, msg) {
                @Override
                public void onClickOkButton() {
                    dismissProgressDialog();
                }
            };
            if (!activity.isFinishing()) {
                progressDialog.show();
            }
        }
    }

    /**
     * Opens a place search seeded with the current destination point and address, using request
     * code 2 for its result. The pin moves straight away while updateDestination confirms the
     * change with the server.
     */
    private void showDestinationDialog() {
        if (!activity.isFinishing()) {
            if (destinationDialog != null
                    && destinationDialog.isShowing()) {
                return;
            }
            destinationDialog = new PlaceSearchDialog(
                    activity,
                    destinationLatLng,
                    activity.currentTrip.getDestAddress(),
                    2) {
                @Override
                public void onPlaceSelected(String address,
                                            LatLng latLng,
                                            int requestCode) {
                    if (requestCode == 2) {
                        updateDestination(latLng, address);
                        if (destinationMarker != null) {
                            destinationMarker.setPosition(latLng);
                        } else {
                            addDestinationMarker(latLng);
                        }
                    }
                }
            };
            destinationDialog.show();
        }
    }

    /**
     * Tells the user the call request was sent; OK only closes the dialog.
     */
    private void showCallConfirm() {
        if (!activity.isFinishing()) {
            new StatusDialog(
                    activity,
                    activity.getResources().getString(R.string.text_call_message)) {
                @Override
                public void onClickOkButton() {
                    dismiss();
                }
            }.show();
        }
    }

    /**
     * Only one failed-payment dialog is shown at a time. The right button retries through
     * checkPaymentStatus, and the left opens PaymentActivity in invoice mode with request 1001.
     * For gateway type 12 the message differs and the left label is null. With error code 435,
     * btnYes is hidden and btnNo is restyled as the single blue button.
     */
    private void showPaymentFailed(int errorCode) {
        if (paymentFailedDialog != null
                && paymentFailedDialog.isShowing()) {
            return;
        }
        String msgPaymentFailed = tripResponse.getTrip().getPaymentGatewayType() == 12
                ? getResources().getString(R.string.msg_payment_failed_for_payu)
                : getResources().
                getString(R.string.msg_payment_failed);
        String addNewCard = tripResponse.getTrip().getPaymentGatewayType() == 12
                ? null : activity.getResources().
                getString(R.string.text_add_new_card);
        paymentFailedDialog = new CustomTitleDialog(
                activity,
                getResources().getString(R.string.text_payment_failed),
                msgPaymentFailed,
                activity.getResources().getString(R.string.text_pay_agin),
                addNewCard) {
            @Override
            public void onClickLeftButton() {
                paymentFailedDialog.dismiss();
                Intent intent = new Intent(activity, PaymentActivity.class);
                intent.putExtra("is_from_invoice", true);
                startActivityForResult(intent, 1001);
            }

            @Override
            public void onClickRightButton() {
                paymentFailedDialog.dismiss();
                checkPaymentStatus();
            }
        };
        paymentFailedDialog.show();
        if (errorCode == 435) {
            paymentFailedDialog.findViewById(R.id.btnYes).setVisibility(View.GONE);
            Button btnNo = paymentFailedDialog.
                    findViewById(R.id.btnNo);
            btnNo.setVisibility(View.VISIBLE);
            btnNo.setBackground(ResourcesCompat.getDrawable(
                    activity.getResources(),
                    R.drawable.selector_rect_shape_blue, null));
            btnNo.setTextColor(Color.WHITE);
            LinearLayout.LayoutParams params;
            params = new LinearLayout.LayoutParams(
                    activity.getResources()
                            .getDimensionPixelSize(R.dimen.dialog_button_size),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 0, 0, activity
                    .getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin));
            btnNo.setLayoutParams(params);
        }
    }

    /**
     * When a promo is in use and the city does not allow promos for the chosen mode, the user must
     * confirm voiding the promo. Otherwise the mode is sent only if it differs from the current
     * one. The card and cash options come from the availability preferences.
     */
    private void showPaymentDialog() {
        if (!activity.isFinishing()) {
            if (paymentDialog != null && paymentDialog.isShowing()) {
                return;
            }
            paymentDialog = new PaymentSelectionDialog(activity) {
                @Override
                public void onPaymentModeSelected(int paymentMode) {
                    if (CurrentTrip.getInstance().getIsPromoUsed() == 1) {
                        // && binds tighter than ||, so this reads: card (0) chosen with card
                        // promos off, or cash (1) chosen with cash promos off.
                        if (paymentMode == 0
                                && cityDetail.getIsPromoApplyForCard() == 0
                                || paymentMode == 1
                                && cityDetail.getIsPromoApplyForCash() == 0) {
                            confirmPromoVoid(paymentMode);
                            paymentDialog.dismiss();
                            return;
                        }
                        if (CurrentTrip.getInstance().getPaymentMode() != paymentMode) {
                            changePaymentType(paymentMode);
                        }
                    } else if (CurrentTrip.getInstance().getPaymentMode() != paymentMode) {
                        changePaymentType(paymentMode);
                    }
                    dismiss();
                }
            };
            paymentDialog.setPaymentOptions(activity.preferenceHelper.getPaymentCardAvailable(),
                    activity.preferenceHelper.getPaymentCashAvailable());
            paymentDialog.show();
        }
    }

    /**
     * The loader is hidden on any reply and on a failed request. A refused or failed change shows
     * the mode the trip still has.
     */
    private void changePaymentType(final int paymentMode) {
        Utils.showCustomProgressDialog(activity,
                activity.getResources().getString(R.string.msg_loading), false,
                null);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("trip_id", activity.preferenceHelper.getTripId());
            jsonObject.put("user_id", activity.preferenceHelper.getUserId());
            jsonObject.put("token", activity.preferenceHelper.getSessionToken());
            jsonObject.put("payment_type", paymentMode);
            ApiClient.getRetrofit()
                    .create(ApiService.class)
                    .changePaymentType(ApiClient.jsonBody(jsonObject))
                    .enqueue(new Callback<IsSuccessResponse>() {
                        @Override
                        public void onResponse(
                                Call<IsSuccessResponse> call,
                                Response<IsSuccessResponse> response) {
                            if (ParseContent.getInstance().isSuccessful(response)) {
                                if (response.body().isSuccess()) {
                                    Utils.showMessageToast(response.body().getMessage(), activity);
                                    setPaymentModeUi(paymentMode == 0);
                                    // After an accepted change, the promo is removed when the
                                    // preferences disallow promos for the new mode. removePromo
                                    // sends nothing if the trip has no promo id.
                                    if ((activity.preferenceHelper.getIsPromoApplyForCard() == 0 && paymentMode == 0)
                                            || (activity.preferenceHelper.getIsPromoApplyForCash() == 0 && paymentMode == 1)) {
                                        removePromo();
                                    }
                                } else {
                                    // On a rejected change the UI shows the mode the trip still
                                    // has, the other one.
                                    setPaymentModeUi(paymentMode != 0);
                                    Utils.showErrorToast(response.body().getErrorCode(), activity);
                                }
                                Utils.hideCustomProgressDialog();
                            }
                        }

                        @Override
                        public void onFailure(
                                Call<IsSuccessResponse> call,
                                Throwable t) {
                            ErrorLogger.handleThrowable(TripFragment.class.getSimpleName(), t);
                            setPaymentModeUi(paymentMode != 0);
                            Utils.hideCustomProgressDialog();
                        }
                    });
        } catch (JSONException e) {
            ErrorLogger.handleException(TAG, e);
        }
    }

    /**
     * Fetches the driver's profile and fills in the name, photo and rating. Car model and number
     * are filled too, except at status 6, when those rows show the totals. The driver position
     * from the reply, [latitude, longitude], is then used to place the markers.
     */
    private void loadProviderDetail() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("provider_id", CurrentTrip.getInstance().getProviderId());
            ApiClient.getRetrofit()
                    .create(ApiService.class)
                    .getProviderInfo(ApiClient.jsonBody(jsonObject))
                    .enqueue(new Callback<ProviderDetailResponse>() {
                        @Override
                        public void onResponse(
                                Call<ProviderDetailResponse> call,
                                Response<ProviderDetailResponse> response) {
                            if (ParseContent.getInstance().isSuccessful(response)) {
                                if (activity.parseContent.parseProvider(response.body())) {
                                    driverNameText.setText(String.format("%s %s",
                                            activity.currentTrip.getProviderFirstName(),
                                            activity.currentTrip.getProviderLastName()));
                                    GlideApp.with(activity)
                                            .load(activity.currentTrip.getProviderProfileImage())
                                            .override(200, 200)
                                            .placeholder(R.drawable.ellipse)
                                            .error(R.drawable.ellipse)
                                            .circleCrop()
                                            .into(driverPhoto);
                                    if (CurrentTrip.getInstance().getIsProviderStatus() != 6) {
                                        carModelText.setText(activity.currentTrip.getProviderCarModal());
                                        carNumberText.setText(activity.currentTrip.getProviderCarNumber());
                                    }
                                    ratingText.setText(activity.currentTrip.getRating());
                                    List<Double> providerLocation = response.body().getProvider().getProviderLocation();
                                    if (providerLocation != null && !providerLocation.isEmpty()) {
                                        providerLatLng = new LatLng(providerLocation.get(0),
                                                providerLocation.get(1));
                                    }
                                    updateMapMarkers(providerLatLng, sourceLatLng, destinationLatLng, 0.0F);
                                }
                            }
                        }

                        @Override
                        public void onFailure(
                                Call<ProviderDetailResponse> call,
                                Throwable t) {
                            ErrorLogger.handleThrowable(MainDrawerActivity.class.getSimpleName(), t);
                        }
                    });
        } catch (JSONException e) {
            ErrorLogger.handleException("tripFragment", e);
        }
    }

    /**
     * On success the promo flag and the promo id are recorded, so showPaymentDialog and
     * removePromo can act on them later. On refusal the dialog stays open and the error toast
     * shows.
     */
    private void applyPromo(String promoCode) {
        Utils.showCustomProgressDialog(activity,
                activity.getResources().
                        getString(R.string.msg_waiting_for_apply_promo), false, null);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("promocode", promoCode);
            jsonObject.put("user_id", activity.preferenceHelper.getUserId());
            jsonObject.put("token", activity.preferenceHelper.getSessionToken());
            jsonObject.put("trip_id", activity.preferenceHelper.getTripId());
            ApiClient.getRetrofit().create(ApiService.class)
                    .applyPromoCode(ApiClient.jsonBody(jsonObject)).enqueue(new Callback<PromoResponse>() {
                @Override
                public void onResponse(Call<PromoResponse> call,
                                       Response<PromoResponse> response) {
                    if (ParseContent.getInstance().isSuccessful(response)) {
                        if (response.body().isSuccess()) {
                            CurrentTrip.getInstance().setIsPromoUsed(1);
                            if (promoDialog != null && promoDialog.isShowing()) {
                                promoDialog.dismiss();
                            }
                            Utils.showMessageToast(response.body().getMessage(), activity);
                            setPromoApplied(true);
                            tripResponse.getTrip().setPromoId(response.body().getPromoId());
                        } else {
                            Utils.showErrorToast(response.body().getErrorCode(), activity);
                        }
                        Utils.hideCustomProgressDialog();
                    }
                }

                @Override
                public void onFailure(Call<PromoResponse> call,
                                      Throwable t) {
                    ErrorLogger.handleThrowable(TripFragment.class.getSimpleName(), t);
                    Utils.hideCustomProgressDialog();
                }
            });
        } catch (JSONException e) {
            ErrorLogger.handleException("tripFragment", e);
        }
    }

    /**
     * Needs a promo id on the trip. Without one, nothing is sent and the UI stays as it is.
     */
    private void removePromo() {
        if (!TextUtils.isEmpty(tripResponse.getTrip().getPromoId())) {
            Utils.showCustomProgressDialog(activity,
                    activity.getResources().
                            getString(R.string.msg_waiting_for_apply_promo), false, null);
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("promo_id", tripResponse.getTrip().getPromoId());
                jsonObject.put("user_id", activity.preferenceHelper.getUserId());
                jsonObject.put("token", activity.preferenceHelper.getSessionToken());
                jsonObject.put("trip_id", activity.preferenceHelper.getTripId());
                ApiClient.getRetrofit().create(ApiService.class)
                        .removePromoCode(ApiClient.jsonBody(jsonObject)).enqueue(new Callback<IsSuccessResponse>() {
                    @Override
                    public void onResponse(Call<IsSuccessResponse> call,
                                           Response<IsSuccessResponse> response) {
                        Utils.hideCustomProgressDialog();
                        if (ParseContent.getInstance().isSuccessful(response)) {
                            if (response.body().isSuccess()) {
                                Utils.showMessageToast(response.body().getMessage(), activity);
                                setPromoApplied(false);
                            } else {
                                Utils.showErrorToast(response.body().getErrorCode(), activity);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<IsSuccessResponse> call,
                                          Throwable t) {
                        ErrorLogger.handleThrowable(TripFragment.class.getSimpleName(), t);
                        Utils.hideCustomProgressDialog();
                    }
                });
            } catch (JSONException e) {
                ErrorLogger.handleException("tripFragment", e);
            }
        }
    }

    /**
     * Central refresh, called on start, by broadcasts, by socket updates and after a payment is
     * saved. A parsed reply with the map ready refreshes the views from CurrentTrip and then runs
     * handleTripStatus. Any other parsed reply marks the trip cancelled and returns to the map.
     */
    private synchronized void loadTripDetails() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user_id", activity.preferenceHelper.getUserId());
            jsonObject.put("token", activity.preferenceHelper.getSessionToken());
            ApiClient.getRetrofit()
                    .create(ApiService.class)
                    .getTripStatus(ApiClient.jsonBody(jsonObject))
                    .enqueue(new Callback<TripResponse>() {
                        @Override
                        public void onResponse(
                                Call<TripResponse> call,
                                Response<TripResponse> response) {
                            if (ParseContent.getInstance().isSuccessful(response)) {
                                // Stops any sound left from an earlier notice before the new
                                // status can start another.
                                stopBulletinSound();
                                tripResponse = response.body();
                                cityDetail = response.body().getCityDetail();
                                if (activity.parseContent.parseTripStatus(tripResponse) && googleMap != null) {
                                    currencyFormat = activity.currencyHelper.getCurrencyFormat(activity.currentTrip.getCurrencyCode());
                                    setDestinationClickable(activity.currentTrip.isFixedRate());
                                    GlideApp.with(activity.getApplicationContext())
                                            .load(activity.currentTrip.getDriverCarImage())
                                            .override(activity.getResources().getDimensionPixelSize(R.dimen.vehicle_pin_width),
                                                    activity.getResources().getDimensionPixelSize(R.dimen.vehicle_pin_height))
                                            .placeholder(R.drawable.driver_car)
                                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                                            .into(driverCarImage);
                                    // The pickup is set on every reply, but the destination only
                                    // when both coordinates are non-zero. A trip without a
                                    // destination therefore keeps destinationLatLng null.
                                    sourceLatLng = new LatLng(activity.currentTrip.getSrcLatitude(),
                                            activity.currentTrip.getSrcLongitude());
                                    if (activity.currentTrip.getDestLatitude() != 0.0
                                            && activity.currentTrip.getDestLongitude() != 0.0) {
                                        destinationLatLng = new LatLng(activity.currentTrip.getDestLatitude(),
                                                activity.currentTrip.getDestLongitude());
                                    }
                                    // Until loadProviderDetail fills in the driver name, each
                                    // reply sets the trip number and toolbar title and requests
                                    // the driver profile again.
                                    if (TextUtils.isEmpty(driverNameText.getText().toString())) {
                                        tripNumberText.setText(activity.currentTrip.getTripNumber());
                                        String tripNo = activity.getResources()
                                                .getString(R.string.text_trip_number)
                                                + activity.currentTrip.getTripNumber();
                                        activity.toolbarTitle.setText(tripNo);
                                        loadProviderDetail();
                                    }
                                    distanceUnit = Utils
                                            .getUnitText(activity, activity.currentTrip.getUnit());
                                    if (!TextUtils.isEmpty(activity.currentTrip.getSrcAddress())) {
                                        pickupAddressText.setText(Utils
                                                .trimString(activity.currentTrip.getSrcAddress()));
                                    }
                                    if (!TextUtils.isEmpty(activity.currentTrip.getDestAddress())) {
                                        destinationAddressText.setText(Utils
                                                .trimString(activity.currentTrip.getDestAddress()));
                                    }
                                    setPromoApplied(activity.currentTrip.getIsPromoUsed() == 1);
                                    handleProviderAccepted(activity.currentTrip.getIsProviderAccepted());
                                    // On the first reply with a provider status, tripStatus takes
                                    // that status so only the current stage's notice fires. The
                                    // payment list is also built here, once.
                                    if (tripStatus == -1
                                            && activity.currentTrip.getIsProviderStatus() >= 1) {
                                        tripStatus = activity.currentTrip.getIsProviderStatus();
                                        paymentGateways.addAll(tripResponse.getPaymentGateway());
                                        setupPaymentOptions(paymentGateways);
                                        paymentAdapter.notifyDataSetChanged();

                                        // A trip the user cancelled with a fee, already marked
                                        // cancelled, and with no failed-payment dialog yet goes
                                        // straight to settling the fee. Trip updates are detached
                                        // before that starts.
                                        if (tripResponse.getTrip().getIsTripCancelledByUser() == 1 &&
                                                tripResponse.getTrip().getIsCancellationFee() == 1 &&
                                                activity.currentTrip.getIsTripCanceled() == 1 && paymentFailedDialog == null) {
                                            activity.setTripListener(null);
                                            checkPaymentStatus();
                                        }
                                    }
                                    handleTripStatus(activity.currentTrip.getIsProviderStatus());
                                    Utils.hideCustomProgressDialog();
                                } else {
                                    Utils.hideCustomProgressDialog();
                                    dismissCancelDialog();
                                    dismissProgressDialog();
                                    activity.currentTrip.setIsTripCanceled(1);
                                    goHomeIfAdded();
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<TripResponse> call, Throwable t) {
                            ErrorLogger.handleThrowable(MainDrawerActivity.class.getSimpleName(), t);
                        }
                    });
        } catch (JSONException e) {
            ErrorLogger.handleException("MainDrawerActivity", e);
        }
    }

    /**
     * Runs only when path drawing is on. The stored directions JSON is redrawn if present;
     * otherwise the route is requested again, and either way a destination is required. The points
     * already driven, each [latitude, longitude], are appended to pathOptions for
     * updateProviderMarker to draw.
     */
    private void loadTripPath() {
        if (activity.preferenceHelper.getIsPathDraw()) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("token", activity.preferenceHelper.getSessionToken());
                jsonObject.put("user_id", activity.preferenceHelper.getUserId());
                jsonObject.put("trip_id", activity.preferenceHelper.getTripId());
                ApiClient.getRetrofit().create(ApiService.class)
                        .getGoogleMapPath(ApiClient.jsonBody(jsonObject)).enqueue(new Callback<TripPathResponse>() {
                    @Override
                    public void onResponse(Call<TripPathResponse> call,
                                           Response<TripPathResponse> response) {
                        if (ParseContent.getInstance().isSuccessful(response)) {
                            if (response.body().isSuccess()) {
                                String savedRoute = response
                                        .body().getTriplocation().getGooglePickUpLocationToDestinationLocation();
                                if (destinationLatLng != null) {
                                    if (TextUtils.isEmpty(savedRoute)) {
                                        fetchRoute(sourceLatLng, destinationLatLng, activity.preferenceHelper.getIsPathDraw());
                                    } else {
                                        GoogleDirectionResponse directionResponse = ApiClient.getGson().fromJson(savedRoute, GoogleDirectionResponse.class);
                                        drawRoute(directionResponse);
                                    }
                                }
                                List<List<Double>> polylinePath = response
                                        .body().getTriplocation().getStartTripToEndTripLocations();
                                int polylineSize = polylinePath.size();
                                for (int i = 0; i < polylineSize; i++) {
                                    List<Double> latLngList = polylinePath.get(i);
                                    LatLng latLng = new LatLng(latLngList.get(0), latLngList.get(1));
                                    pathOptions.add(latLng);
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<TripPathResponse> call,
                                          Throwable t) {
                        ErrorLogger.handleThrowable(TripFragment.class.getSimpleName(), t);
                    }
                });
            } catch (JSONException e) {
                ErrorLogger.handleException("MainDrawerActivity", e);
            }
        }
    }

    /**
     * Counts up one step per second for at most a day, starting from the given value. A negative
     * start counts down to paid waiting. Starting at -2, the ticks show 1s and 0s, and at count 1
     * the label switches to the wait-time text and shows 1s.
     */
    private void startWaitTimer(final int minute) {
        if (!waitTimerRunning) {
            setWaitLayoutVisible(true);
            waitTimerRunning = true;
            waitTimer = new CountDownTimer(86400000L, 1000L) {
                long count = minute;

                @Override
                public void onTick(long millisUntilFinished) {
                    count += 1L;
                    if (count > 0L && TextUtils
                            .equals(waitTimeLabel.getText().toString(),
                                    activity.getResources()
                                            .getString(R.string.text_wait_time_start_after))) {
                        waitTimeLabel.setText(activity.getResources().
                                getString(R.string.text_wait_time));
                    }
                    // A negative count is the time left before paid waiting starts.
                    waitTimeValue.setText(count < 0L
                            ? String.format("%ss", count * -1L)
                            : String.format("%ss", count));
                }

                @Override
                public void onFinish() {
                    waitTimerRunning = false;
                }
            }.start();
        }
    }

    /**
     * Either location permission is enough: location updates start and the last known location is
     * sent. Without permission, both permissions are requested with code 2 and nothing is sent on
     * that path.
     */
    private void requestLocationAndSend() {
        if (ContextCompat.checkSelfPermission(
                activity, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(
                activity, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            Utils.showCustomProgressDialog(activity, activity.getResources().
                    getString(R.string.msg_loading), false, null);
            activity.locationHelper.startLocationUpdates();
            activity.locationHelper.getLastLocation(
                    location -> sendLocation(location));
        } else {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION}, 2);
        }
    }

    /**
     * Sharing needs status 6 and a known destination. Each early exit turns the button back on.
     */
    private void shareEta() {
        etaShareEnabled = false;
        if (activity.currentTrip.getIsProviderStatus() == 6) {
            if (destinationLatLng != null) {
                shareEtaFromProvider(providerLatLng, destinationLatLng);
            } else {
                etaShareEnabled = true;
                Utils.showToast(activity.getResources().getString(
                                R.string.msg_with_out_destination_eta_not_share),
                        activity);
            }
        } else {
            etaShareEnabled = true;
            Utils.showToast(activity.getResources().getString(
                            R.string.msg_share_et_after_trip_start),
                    activity);
        }
    }

    /**
     * Builds a maps place link ending in "latitude,longitude" and asks the server to text it to
     * the emergency contacts. A null location only hides the loader and shows a toast.
     */
    private void sendLocation(Location location) {
        if (location != null) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("https://www.google.co.in/maps/place/");
            stringBuilder.append(location.getLatitude());
            stringBuilder.append(",");
            stringBuilder.append(location.getLongitude());

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("user_id", activity.preferenceHelper.getUserId());
                jsonObject.put("token", activity.preferenceHelper.getSessionToken());
                jsonObject.put("map", stringBuilder.toString());
                ApiClient.getRetrofit()
                        .create(ApiService.class)
                        .sendSmsToEmergencyContact(ApiClient.jsonBody(jsonObject))
                        .enqueue(new Callback<IsSuccessResponse>() {
                            @Override
                            public void onResponse(
                                    Call<IsSuccessResponse> call,
                                    Response<IsSuccessResponse> response) {
                                if (ParseContent.getInstance().isSuccessful(response)) {
                                    if (response.body().isSuccess()) {
                                        Utils.hideCustomProgressDialog();
                                        Utils.showMessageToast(
                                                response.body().getMessage(), activity);
                                    } else {
                                        Utils.showErrorToast(
                                                response.body().getErrorCode(), activity);
                                        Utils.hideCustomProgressDialog();
                                    }
                                }
                            }

                            @Override
                            public void onFailure(
                                    Call<IsSuccessResponse> call,
                                    Throwable t) {
                                Utils.hideCustomProgressDialog();
                                ErrorLogger.handleThrowable(TripFragment.class
                                        .getSimpleName(), t);
                            }
                        });
            } catch (JSONException e) {
                ErrorLogger.handleException("MainDrawerActivity", e);
            }
        } else {
            Utils.hideCustomProgressDialog();
            Utils.showToast(
                    getString(R.string.text_location_not_found), activity);
        }
    }

    /**
     * Opens the system share chooser with plain text, then turns ETA sharing back on.
     */
    private void shareEtaText(String msg) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
        startActivity(Intent.createChooser(sendIntent,
                activity.getResources().getString(R.string.text_wait_share_eta)));
        etaShareEnabled = true;
    }

    /**
     * Asks for the distance matrix from the driver's position to the destination.
     */
    private void shareEtaFromProvider(LatLng sourceLatLng,
                                      LatLng destinationLatLng) {
        Utils.showCustomProgressDialog(activity, "", false, null);
        String origin = sourceLatLng.latitude + ","
                + sourceLatLng.longitude;
        String destination = destinationLatLng.latitude + ","
                + destinationLatLng.longitude;
        // The distance matrix takes plural origin and destination keys. A single pair is sent,
        // each point as "latitude,longitude".
        HashMap<String, String> params = new HashMap<>();
        params.put("origins", origin);
        params.put("destinations", destination);
        params.put("key", activity.preferenceHelper.getGoogleServerKey());

        new ApiClient()
                .buildRetrofit(Const.GOOGLE_API_BASE_URL)
                .create(ApiService.class)
                .getDistanceMatrix(params)
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call,
                                           Response<ResponseBody> response) {
                        etaShareEnabled = true;
                        if (ParseContent.getInstance().isSuccessful(response)) {
                            Utils.hideCustomProgressDialog();
                            HashMap<String, String> map = activity.parseContent.parseDistanceMatrix(response);
                            if (map != null) {
                                // The message is built from the reach phrase, the destination
                                // address from the matrix, the "with" phrase, the driver's first
                                // and last name, the "in" phrase, and the travel-time text.
                                StringBuilder string = new StringBuilder();
                                string.append(activity.getResources().getString(R.string.text_i_will_reach) + " ");
                                string.append(map.get("destination_addresses") + " ");
                                string.append(activity.getResources().getString(R.string.text_with) + " ");
                                string.append(activity.currentTrip.getProviderFirstName()
                                        + " " + activity.currentTrip.getProviderLastName() + " ");
                                string.append(activity.getResources().getString(R.string.text_in) + " ");
                                string.append(map.get("text"));
                                shareEtaText(string.toString());
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call,
                                          Throwable t) {
                        ErrorLogger.handleThrowable(RideRequestFragment.class.getSimpleName(), t);
                        Utils.hideCustomProgressDialog();
                        etaShareEnabled = true;
                    }
                });
    }

    /**
     * Reads the rated flag before closing the status dialog. A rated trip returns to the map.
     * Otherwise feedback opens, but only while the fragment is resumed, so a stopped screen waits
     * for the reload in onStart.
     */
    private void onTripEnded() {
        int tripAlreadyRated = activity.currentTrip.getIsProviderRated();
        dismissProgressDialog();
        if (tripAlreadyRated == 1) {
            goHomeIfAdded();
        } else if (isAdded() && Lifecycle.State.RESUMED
                == getLifecycle().getCurrentState()) {
            activity.openFeedback();
        }
    }

    private void goHomeIfAdded() {
        if (isAdded()) {
            activity.openMapFragment();
        }
    }

    /**
     * Notice for status 2: it sets tripStatus to 4 and shows the driver-started dialog with the
     * bulletin sound.
     */
    private void onTripStarted() {
        tripStatus = 4;
        showProgress(activity.getResources().
                getString(R.string.text_driver_started));
        playBulletinSound();
        dismissCancelDialog();
    }

    /**
     * Notice for status 4: it sets tripStatus to 6, shows the arrived dialog with its sound, and
     * loads the route when the trip has a destination address.
     */
    private void onDriverArrived() {
        tripStatus = 6;
        showProgress(activity.getResources().
                getString(R.string.text_driver_arrvied));
        playArrivedSound();
        if (!TextUtils.isEmpty(tripResponse.getTrip()
                .getDestinationAddress())) {
            loadTripPath();
        }
        dismissCancelDialog();
    }

    /**
     * Stores the raw directions JSON as the pickup-to-destination path, which loadTripPath reads
     * back. The start-to-pickup field is sent empty, and the reply is not used apart from logging
     * a failure.
     */
    private void saveRoute(String googleResponse) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("trip_id", activity.preferenceHelper.getTripId());
            jsonObject.put("googlePathStartLocationToPickUpLocation", "");
            jsonObject.put("googlePickUpLocationToDestinationLocation", googleResponse);
            jsonObject.put("token", activity.preferenceHelper.getSessionToken());
            jsonObject.put("user_id", activity.preferenceHelper.getUserId());
            ApiClient.getRetrofit().create(ApiService.class).setGoogleMapPath(ApiClient.jsonBody(jsonObject))
                    .enqueue(new Callback<IsSuccessResponse>() {
                        @Override
                        public void onResponse(Call<IsSuccessResponse> call, Response<IsSuccessResponse> response) {
                        }

                        @Override
                        public void onFailure(Call<IsSuccessResponse> call, Throwable t) {
                            ErrorLogger.handleThrowable(TripFragment.class.getSimpleName(), t);
                        }
                    });
        } catch (JSONException e) {
            ErrorLogger.handleException("tripFragment", e);
        }
    }

    private void initPolyline() {
        pathOptions = new PolylineOptions();
        pathOptions.color(
                ResourcesCompat.getColor(
                        activity.getResources(),
                        R.color.color_app_red_path, null));
        pathOptions.width(15.0F);
    }

    /**
     * Builds a single-stream pool, with notification-ringtone usage on Lollipop and later and the
     * music stream before that. Both clips load now, and soundLoaded follows the load callbacks,
     * so the play methods do nothing until a load has succeeded.
     */
    private void initSounds() {
        SoundPool.OnLoadCompleteListener acceptedSound = (soundPool, sampleId, status) -> {
            soundLoaded = status == 0;
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .build();
            soundPool = new SoundPool.Builder()
                    .setMaxStreams(1)
                    .setAudioAttributes(audioAttributes)
                    .build();
        } else {
            // Constructor for versions before Lollipop: one stream at a time on the music stream.
            soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 1);
        }
        soundPool.setOnLoadCompleteListener(acceptedSound);
        bulletinSoundId = soundPool.load(activity, R.raw.bullitin, 1);
        arrivedSoundId = soundPool.load(activity, R.raw.driver_arrived_at_pickup, 1);
    }

    /**
     * Registers seven actions, matching the cases handled in TripStatusReceiver.onReceive.
     */
    private void initReceiver() {
        tripIntentFilter = new IntentFilter();
        tripIntentFilter.addAction("eber.client.TRIP_START");
        tripIntentFilter.addAction("eber.client.TRIP_END");
        tripIntentFilter.addAction("eber.client.PROVIDER_STARTED");
        tripIntentFilter.addAction("eber.client.PROVIDER_ARRIVED");
        tripIntentFilter.addAction("eber.client.WAITING_FOR_TIP");
        tripIntentFilter.addAction("eber.client.TRIP_CANCEL_BY_PROVIDER");
        tripIntentFilter.addAction("eber.client.ACTION_TRIP_CANCEL_BY_ADMIN");
        tripReceiver = new TripStatusReceiver();
        localBroadcastManager = LocalBroadcastManager.getInstance(activity);
    }

    /**
     * Collects the extra fields the gateway named in requiredParams, then submits them together
     * with the given reference.
     */
    private void showRequiredParamDialog(String requiredParams, String reference) {
        new RequiredParamDialog(requireContext(), requiredParams, reference) {
            @Override
            public void onSubmit(HashMap<String, Object> param) {
                dismiss();
                submitPaymentRequest(param);
            }
        }.show();
    }

    /**
     * Adds the user, token, type 10, gateway type 11 and trip id to the collected fields and posts
     * them. Success closes the trip and goes home. A reply asking for more fields opens the
     * required-fields dialog again. Otherwise an error is toasted (error text, else error code
     * when there is no message, else the message) and the failed dialog opens.
     */
    private void submitPaymentRequest(HashMap<String, Object> param) {
        param.put("user_id", activity.preferenceHelper.getUserId());
        param.put("token", activity.preferenceHelper.getSessionToken());
        param.put("type", 10);
        param.put("payment_gateway_type", 11);
        param.put("trip_id", activity.preferenceHelper.getTripId());

        Utils.showCustomProgressDialog(activity, "", false, null);
        ApiClient.getRetrofit().create(ApiService.class).sendPaystackDetail(param)
                .enqueue(new Callback<CardsResponse>() {
                    @Override
                    public void onResponse(Call<CardsResponse> call, Response<CardsResponse> response) {
                        if (ParseContent.getInstance().isSuccessful(response)) {
                            boolean success = response.body().isSuccess();
                            Utils.hideCustomProgressDialog();
                            if (success) {
                                activity.closeTripDialog();
                                dismissProgressDialog();
                                goHomeIfAdded();
                            } else {
                                if (TextUtils.isEmpty(response.body().getRequiredParam())) {
                                    if (!TextUtils.isEmpty(response.body().getError())) {
                                        Utils.showToast(response.body().getError(), activity);
                                    } else if (TextUtils.isEmpty(response.body().getErrorMessage())) {
                                        Utils.showErrorToast(response.body().getErrorCode(), activity);
                                    } else {
                                        Utils.showToast(response.body().getErrorMessage(), activity);
                                    }
                                    showPaymentFailed(0);
                                } else {
                                    showRequiredParamDialog(response.body().getRequiredParam(), response.body().getReference());
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<CardsResponse> call, Throwable t) {
                        ErrorLogger.handleThrowable(TripFragment.class.getSimpleName(), t);
                        Utils.hideCustomProgressDialog();
                    }
                });
    }

    /**
     * Settles the trip payment. Success with payment status 1 leaves the screen. With another
     * status and no error, an HTML form opens the web payment activity (request 334), a payment
     * method id is confirmed with Stripe, and anything else shows the failed dialog. A refused
     * reply asks for required fields or shows the failed dialog.
     */
    private void checkPaymentStatus() {
        Utils.showCustomProgressDialog(activity, "", false, null);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", 10);
            jsonObject.put("trip_id", activity.preferenceHelper.getTripId());
            jsonObject.put("user_id", activity.preferenceHelper.getUserId());
            jsonObject.put("token", activity.preferenceHelper.getSessionToken());
            ApiClient.getRetrofit().create(ApiService.class).getStripePaymentIntent(ApiClient.jsonBody(jsonObject))
                    .enqueue(new Callback<CardsResponse>() {
                        @Override
                        public void onResponse(Call<CardsResponse> call, Response<CardsResponse> response) {
                            if (activity.parseContent.isSuccessful(response)) {
                                if (response.body().isSuccess()) {
                                    if (response.body().getPaymentStatus() == 1) {
                                        activity.closeTripDialog();
                                        dismissProgressDialog();
                                        goHomeIfAdded();
                                    } else {
                                        if (TextUtils.isEmpty(response.body().getError())) {
                                            if (!TextUtils.isEmpty(response.body().getHtmlForm())) {
                                                Utils.hideCustomProgressDialog();
                                                Intent intent = new Intent(activity,
                                                        PaystackPaymentActivity.class);
                                                intent.putExtra("payu_html", response.body().getHtmlForm());
                                                startActivityForResult(intent, 334);
                                            } else if (!TextUtils.isEmpty(response.body().getPaymentMethod())) {
                                                if (activity.stripe != null) {
                                                    ConfirmPaymentIntentParams confirmParams = ConfirmPaymentIntentParams
                                                            .createWithPaymentMethodId(response
                                                                            .body()
                                                                            .getPaymentMethod(),
                                                                    response.body().getClientSecret());
                                                    // The loader stays up while Stripe confirms; the
                                                    // outcome arrives through onActivityResult.
                                                    activity.stripe.confirmPayment(TripFragment.this,
                                                            confirmParams);
                                                } else {
                                                    Utils.showToast(getString(R.string.msg_stripe_not_added), requireContext());
                                                }
                                            } else {
                                                Utils.hideCustomProgressDialog();
                                                showPaymentFailed(0);
                                            }
                                        } else {
                                            Utils.hideCustomProgressDialog();
                                            showPaymentFailed(response.body().getErrorCode());
                                        }
                                        // Message 109 overrides the outcome above: any
                                        // failed-payment dialog closes and the screen returns to
                                        // the map.
                                        if (response.body().getMessage().equals("109")) {
                                            if (paymentFailedDialog != null && paymentFailedDialog.isShowing()) {
                                                paymentFailedDialog.dismiss();
                                            }
                                            Utils.hideCustomProgressDialog();
                                            Utils.showMessageToast(response.body().getMessage(), activity);
                                            activity.closeTripDialog();
                                            dismissProgressDialog();
                                            goHomeIfAdded();
                                        }
                                    }
                                } else {
                                    Utils.hideCustomProgressDialog();
                                    if (TextUtils.isEmpty(response.body().getRequiredParam())) {
                                        Utils.hideCustomProgressDialog();
                                        showPaymentFailed(response.body().getErrorCode());
                                    } else {
                                        showRequiredParamDialog(response.body().getRequiredParam(), response.body().getReference());
                                    }
                                }
                                if (!TextUtils.isEmpty(response.body().getError())) {
                                    Utils.showToast(response.body().getError(), activity);
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<CardsResponse> call, Throwable t) {
                            Utils.hideCustomProgressDialog();
                            ErrorLogger
                                    .handleThrowable(PaymentActivity.class.getSimpleName(), t);
                        }

                    });
        } catch (JSONException e) {
            ErrorLogger.handleException("ViewPaymentActivity", e);
        }
    }

    /**
     * After Stripe reports success, asks the server to record the payment. Success closes the trip
     * screen; refusal toasts the error code and stays.
     */
    private void confirmPaymentStatus() {
        Utils.showCustomProgressDialog(activity, "", false, null);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", 10);
            jsonObject.put("trip_id", activity.preferenceHelper.getTripId());
            jsonObject.put("user_id", activity.preferenceHelper.getUserId());
            jsonObject.put("token", activity.preferenceHelper.getSessionToken());
            ApiClient.getRetrofit().create(ApiService.class).payStripeIntent(ApiClient.jsonBody(jsonObject))
                    .enqueue(new Callback<IsSuccessResponse>() {
                        @Override
                        public void onResponse(Call<IsSuccessResponse> call, Response<IsSuccessResponse> response) {
                            if (activity.parseContent.isSuccessful(response)) {
                                Utils.hideCustomProgressDialog();
                                if (response.body().isSuccess()) {
                                    activity.closeTripDialog();
                                    dismissProgressDialog();
                                    goHomeIfAdded();
                                } else {
                                    Utils.showErrorToast(response.body().getErrorCode(), activity);
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<IsSuccessResponse> call, Throwable t) {
                            Utils.hideCustomProgressDialog();
                            ErrorLogger
                                    .handleThrowable(PaymentActivity.class.getSimpleName(), t);
                        }

                    });
        } catch (JSONException e) {
            ErrorLogger.handleException("ViewPaymentActivity", e);
        }
    }

    /**
     * Without card, only a cash entry (id 1) is listed, the card option is hidden and the payment
     * button is not clickable. Without cash, the cash option is hidden and the server's list is
     * kept. With both, cash is appended to the server's gateways. The UI then reflects the trip's
     * mode.
     */
    private void setupPaymentOptions(ArrayList<PaymentGateway> paymentArray) {
        if (activity.preferenceHelper.getPaymentCardAvailable() == 0) {
            cardLayout.setVisibility(View.GONE);
            paymentFab.setClickable(false);
            paymentArray.clear();
            PaymentGateway cash = new PaymentGateway();
            cash.setId(1);
            cash.setName(activity.getResources().getString(R.string.text_cash));
            paymentArray.add(cash);
        } else if (activity.preferenceHelper.getPaymentCashAvailable() == 0) {
            cashLayout.setVisibility(View.GONE);
            paymentFab.setClickable(false);
        } else {
            PaymentGateway cash = new PaymentGateway();
            cash.setId(1);
            cash.setName(activity.getResources().getString(R.string.text_cash));
            paymentArray.add(cash);
        }
        setPaymentModeUi(activity.currentTrip.getPaymentMode() == 0);
    }

    /**
     * Plays the slide animation on whichever option layout is showing, checking cash first, and
     * hides both 300 ms later so the animation is seen before they go.
     */
    private void togglePaymentMenu() {
        Animation inFromBottomAnimation;
        LinearLayout targetLayout;
        if (cashLayout.getVisibility() == View.VISIBLE) {
            inFromBottomAnimation = AnimationUtils.loadAnimation(
                    activity, R.anim.flot_slide_in_top);
            targetLayout = cashLayout;
        } else {
            inFromBottomAnimation = AnimationUtils.loadAnimation(
                    activity, R.anim.flot_slide_in_top);
            targetLayout = cardLayout;
        }
        targetLayout.startAnimation(inFromBottomAnimation);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                cardLayout.setVisibility(View.GONE);
                cashLayout.setVisibility(View.GONE);
            }
        }, 300L);
        paymentMenuVisible = false;
    }

    /**
     * Continue removes the promo and sends the chosen mode, which changePaymentType shows once the
     * server accepts it.
     */
    private void confirmPromoVoid(final int paymentMode) {
        new CustomTitleDialog(
                activity,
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
                // Removal and the mode change go out as two separate requests, one after the
                // other, and each reply is handled on its own.
                removePromo();
                changePaymentType(paymentMode);
            }
        }.show();
    }

}
