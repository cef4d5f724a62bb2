/*
 * Runs the app's main screen. It holds a top-sheet drawer menu and one container that switches
 * between the ride-request map, trip, invoice and feedback fragments, and it also handles
 * location, the trip socket and trip cancellation. onCreate builds the drawer, sets up Stripe if a
 * publishable key is stored, then checks location permission. Only after permission is granted
 * does it start location updates and choose a fragment from the current trip state. Fragments call
 * back through public methods and register one callback per listener interface; location fixes,
 * connectivity changes, trip socket updates and cancel results go to whichever listener was set
 * last.
 */
package com.jalnoria.eber;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.ApiClient;
import app.api.ApiService;
import fragments.FeedbackFragment;
import fragments.InvoiceFragment;
import app.ride.map.RideRequestFragment;
import app.ride.map.TripFragment;

import adapter.DrawerAdapter;
import adapter.PlaceAutocompleteAdapter;

import com.alianzago.user.R;
import com.jalnoria.eber.components.CancelTripDialog;
import com.jalnoria.eber.components.ConfirmDialog;
import com.jalnoria.eber.components.CustomTitleDialog;
import com.jalnoria.eber.components.TopSheet.TopSheetBehavior;
import com.jalnoria.eber.models.datamodels.TripDetailOnSocket;
import com.jalnoria.eber.models.responsemodels.CancelTripResponse;
import com.jalnoria.eber.models.singleton.CurrentTrip;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.stripe.android.PaymentAuthConfig;
import com.stripe.android.PaymentConfiguration;
import com.stripe.android.Stripe;

import listener.ClickListener;
import listener.RecyclerTouchListener;

import utils.ErrorLogger;
import utils.LocationHelper;
import utils.SocketHelper;
import utils.SpacesItemDecoration;
import utils.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import io.socket.emitter.Emitter;

import org.json.JSONException;
import org.json.JSONObject;

public class MainDrawerActivity extends BaseActivity implements LocationHelper.OnLocationUpdateListener {

    /**
     * Dim layer behind the drawer. Its alpha follows the slide offset, and it is clickable only
     * while the drawer is fully expanded, so a tap outside the menu collapses it.
     */
    private LinearLayout drawerBackground;
    private TopSheetBehavior topSheetBehavior;
    private int selectedDrawerItem;
    private FrameLayout containerFrame;
    /**
     * Holds the first fix from onLocationChanged, or whatever onLocationFound last stored, which
     * may be null.
     */
    public Location location;
    public LocationHelper locationHelper;
    public PlaceAutocompleteAdapter placesHelper;
    private LocationListener locationListener;
    private NetworkListener networkListener;
    private TripListener tripListener;
    public CancelTripDialog cancelReasonDialog;
    private ConfirmDialog permissionDialog;
    private CustomTitleDialog logoutDialog;
    private CustomTitleDialog tripCancelledDialog;
    private CustomTitleDialog findingProviderDialog;
    private CancelTripListener cancelTripListener;
    public Stripe stripe;
    /**
     * Receives updates on the trip-id event registered in subscribeTripSocket. Each payload's
     * first argument is parsed with the shared Gson into a TripDetailOnSocket. The result is
     * handed to the UI thread, because socket.io calls its listeners on its own event thread and
     * the trip listener may touch views.
     */
    Emitter.Listener tripSocketListener = new Emitter.Listener() {
        private void notifyTripUpdate(final TripDetailOnSocket tempTripDetail) {
            if (tripListener != null) {
                tripListener.onTripSocketUpdate(tempTripDetail);
            }
        }

        @Override
        public void call(Object... args) {
            if (args != null) {
                JSONObject data = (JSONObject) args[0];
                final TripDetailOnSocket tripDetailOnSocket = ApiClient.getGson().fromJson(data.toString(), TripDetailOnSocket.class);
                runOnUiThread(() -> notifyTripUpdate(tripDetailOnSocket));

            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_drawer);
        initToolBar();
        setBackArrowIcon(false);
        initDrawer();
        if (!TextUtils.isEmpty(preferenceHelper.getStripePublishableKey())) {
            initStripe();
        }
        locationHelper = new LocationHelper(this);
        locationHelper.setLocationUpdateListener(this);
        containerFrame = findViewById(R.id.contain_frame);
        placesHelper = new PlaceAutocompleteAdapter(this);
        checkLocationPermission();
    }

    /**
     * Connects the top-sheet drawer to its dim background, the close and logout buttons and a
     * three-column grid of menu items.
     */
    private void initDrawer() {
        LinearLayout drawerLayout = findViewById(R.id.llDrawer);
        drawerBackground = findViewById(R.id.llDrawerBg);
        topSheetBehavior = TopSheetBehavior.from(drawerLayout);
        topSheetBehavior.setTopSheetCallback(new TopSheetBehavior.TopSheetCallback() {
            @Override
            public void onSlide(View view, float slideOffset) {
                // slideOffset 0 means fully collapsed, so the background is both transparent and
                // GONE. Any positive offset makes it visible at that alpha, for example 0.5 gives
                // a half-dim layer.
                drawerBackground.setAlpha(slideOffset);
                drawerBackground.setVisibility(slideOffset == 0 ? View.GONE : View.VISIBLE);
            }

            @Override
            public void onStateChanged(View view, int newState) {
                drawerBackground.setClickable(topSheetBehavior.getState() == TopSheetBehavior.STATE_EXPANDED);
            }
        });
        findViewById(R.id.ivClosedDrawerMenu).setOnClickListener((View v) -> onDrawerMenuClick(v));
        findViewById(R.id.btnLogOut).setOnClickListener((View v) -> onLogOutClick(v));
        drawerBackground.setOnClickListener((View v) -> {
            onDrawerBackgroundClick(v);
        });
        final DrawerAdapter drawerViewAdapter = new DrawerAdapter(this);
        final RecyclerView listDrawerOptions = findViewById(
                R.id.listViewDrawer);
        listDrawerOptions.setLayoutManager(new GridLayoutManager(this, 3));
        listDrawerOptions.addItemDecoration(
                new SpacesItemDecoration(
                        getResources().getDimensionPixelOffset(R.dimen.dimen_bill_line)));
        listDrawerOptions.setAdapter(drawerViewAdapter);
        // Drawer positions are mapped to screens purely by index, so this switch must follow the
        // order in which DrawerAdapter lists its items. Positions above 8 do nothing.
        listDrawerOptions.addOnItemTouchListener(
                new RecyclerTouchListener(
                        this,
                        listDrawerOptions,
                        new ClickListener() {
                            @Override
                            public void onClick(View view, int position) {
                                selectedDrawerItem = position;
                                switch (selectedDrawerItem) {
                                    case 0:
                                        openProfile();
                                        break;
                                    case 1:
                                        openPayment();
                                        break;
                                    case 2:
                                        openBooking();
                                        break;
                                    case 3:
                                        openTripHistory();
                                        break;
                                    case 4:
                                        openDocuments(true);
                                        break;
                                    case 5:
                                        openReferral();
                                        break;
                                    case 6:
                                        openSettings();
                                        break;
                                    case 7:
                                        openFavouriteDrivers();
                                        break;
                                    case 8:
                                        openContactUs();
                                        break;
                                    default:
                                        break;
                                }
                            }

                            @Override
                            public void onLongClick(View view, int position) {
                            }
                        }));
    }

    /**
     * Sets the global 3DS2 authentication config, with a timeout of 5 and default UI, before
     * creating the Stripe client. The client's key is read back from PaymentConfiguration after it
     * is initialised with the stored publishable key.
     */
    private void initStripe() {
        PaymentAuthConfig.Stripe3ds2UiCustomization uiCustomization =
                new PaymentAuthConfig.Stripe3ds2UiCustomization.Builder()
                        .build();
        PaymentAuthConfig.init(new PaymentAuthConfig.Builder()
                .set3ds2Config(new PaymentAuthConfig.Stripe3ds2Config.Builder()
                        .setTimeout(5)
                        .setUiCustomization(uiCustomization)
                        .build())
                .build());
        PaymentConfiguration.init(this, preferenceHelper.getStripePublishableKey());
        stripe = new Stripe(this,
                PaymentConfiguration.getInstance(this).getPublishableKey());

    }

    /**
     * True when no fragment has this tag or it is not attached. The open*Fragment methods use this
     * to avoid replacing a screen with a second copy of itself.
     */
    private boolean isFragmentNotShown(String tag) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
        return ( fragment == null || !fragment.isAdded());
    }

    private void onDrawerMenuClick(View v) {
        collapseDrawer();
    }

    private void onLogOutClick(View v) {
        collapseDrawer();
        showLogoutDialog();
    }

    private void onDrawerBackgroundClick(View v) {
        collapseDrawer();
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerConnectivityListener(this);
        registerStatusListener(this);
    }

    /**
     * Request code 2 comes back from the app-settings screen opened by
     * showSettingsPermissionDialog, so permission is checked again. Codes 32 and 38 act only on
     * the fragment found under their tag, and only when that fragment is present.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 32:
                if (resultCode == Activity.RESULT_OK) {
                    RideRequestFragment fragment = (RideRequestFragment) getSupportFragmentManager().findFragmentByTag("MapFragmentApp");
                    if (fragment != null) {
                        fragment.refreshMapLocation(true);
                    }
                }
                break;
            case 2:
                checkLocationPermission();
                break;
            case 38:
                if (resultCode == RESULT_OK) {
                    TripFragment fragment = (TripFragment) getSupportFragmentManager().findFragmentByTag("tripFragment");
                    if (fragment != null) {
                        fragment.showSosCountdown(10);
                    }
                } else if (resultCode == RESULT_CANCELED) {
                    Utils.showToast(getResources().getString(R.string.text_location_not_found), this);
                }
                break;
            default:
                break;
        }
    }

    /**
     * The system back press first closes an open drawer and otherwise asks before leaving.
     */
    @Override
    public void onBackPressed() {
        if (topSheetBehavior.getState() == TopSheetBehavior.STATE_EXPANDED) {
            collapseDrawer();
        } else {
            showExitDialog(this);
        }
    }

    /**
     * Narrows place-autocomplete results to a rectangle whose two corners are the same point. For
     * example, a fix at (10.0, 20.0) gives bounds from (10.0, 20.0) to (10.0, 20.0). A null
     * location is still stored in the field before the toast.
     */
    private void onLocationFound(Location location) {
        this.location = location;
        if (location != null) {
            LatLng latLng = new LatLng(this.location.getLatitude(), this.location.getLongitude());
            RectangularBounds bounds = RectangularBounds.newInstance(latLng, latLng);
            placesHelper.setBounds(bounds);
        } else {
            Utils.showToast(getResources().getString(R.string.text_location_not_found), this);
        }
    }

    @Override
    protected void onDestroy() {
        locationHelper.stopLocationUpdates();
        // The event name must be built exactly as in subscribeTripSocket (trip id "abc" becomes
        // "'abc'"), or this listener stays registered.
        SocketHelper.getInstance().getSocket().off(String.format("'%s'", preferenceHelper.getTripId()), tripSocketListener);
        super.onDestroy();
    }

    /**
     * Either coarse or fine permission is enough to continue. Both are requested only when neither
     * is granted, with code 2, which onRequestPermissionsResult matches. No fragment is opened
     * until this path, or the permission result, reaches checkTripStatus.
     */
    private void checkLocationPermission() {
        int permissionCheckCourseLocation = ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        int permissionCheckFineLocation = ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION);
        if (permissionCheckCourseLocation != PackageManager.PERMISSION_GRANTED
                && permissionCheckFineLocation != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    this, new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION}, 2);
        } else {
            locationHelper.startLocationUpdates();
            checkTripStatus();
        }
    }


    /**
     * Routes to the trip screens only when the provider has accepted (flag 1) and a trip id is
     * stored. That branch also subscribes to the trip socket, and opens the invoice when the
     * trip-end flag is 1. Every other case shows the ride-request map.
     */
    private void checkTripStatus() {
        if (CurrentTrip.getInstance().getIsProviderAccepted() == 1 && !TextUtils.isEmpty(preferenceHelper.getTripId())) {
            subscribeTripSocket();
            if (CurrentTrip.getInstance().getIsTripEnd() == 1) {
                openInvoice();
            } else {
                openTripFragment();
            }
        } else {
            openMapFragment();
        }
    }

    @Override
    public void onInternetStateChanged(boolean isEnable) {
        if (networkListener != null) {
            networkListener.onPaymentSaved(isEnable);
        }
        if (isEnable) {
            dismissNoInternetDialog();
        } else {
            showNoInternetDialog();
        }
    }

    /**
     * Shown after a denial when the system still allows a rationale. The positive button
     * re-requests with code 2, so the answer comes back through onRequestPermissionsResult. The
     * negative button closes every activity in the task.
     */
    private void showLocationPermissionDialog() {
        if (permissionDialog != null && permissionDialog.isShowing()) {
            return;
        }
        permissionDialog = new ConfirmDialog(this,
                getResources().getString(R.string.msg_reason_for_permission_location),
                getString(R.string.text_i_am_sure), getString(R.string.text_re_try)) {
            @Override
            public void onNegativeButtonClick() {
                dismissPermissionDialog();
                finishAffinity();
            }

            @Override
            public void onPositiveButtonClick() {
                ActivityCompat.requestPermissions(MainDrawerActivity.this, new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION}, 2);
                dismissPermissionDialog();
            }
        };
        permissionDialog.show();
    }

    /**
     * Used when the system will no longer show the permission prompt. The settings screen is
     * started with the given request code so that onActivityResult can check permission again on
     * return.
     */
    private void showSettingsPermissionDialog(final int requestCode) {
        if (permissionDialog != null && permissionDialog.isShowing()) {
            return;
        }
        permissionDialog = new ConfirmDialog(this,
                getResources().getString(R.string.msg_permission_notification),
                getResources().getString(R.string.text_exit_caps),
                getResources().getString(R.string.text_settings)) {
            @Override
            public void onNegativeButtonClick() {
                dismissPermissionDialog();
                finishAffinity();
            }

            @Override
            public void onPositiveButtonClick() {
                dismissPermissionDialog();
                startActivityForResult(getSettingsIntent(), requestCode);
            }
        };
        permissionDialog.show();
    }


    /**
     * Trip and invoice screens put the container below the toolbar and reset the menu icon before
     * replacing the current fragment. Neither is added to the back stack.
     */
    public void openTripFragment() {
        if (isFragmentNotShown("tripFragment")) {
            resetMapLayoutParams();
            replaceFragment(new TripFragment(), false, true, "tripFragment");
        }
    }

    /**
     * Builds its own transaction rather than using replaceFragment, so that it can use the fade
     * entry animation. It never adds to the back stack.
     */
    public void openMapFragment() {
        if (isFragmentNotShown("MapFragmentApp")) {
            Fragment fragment = new RideRequestFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(
                    R.anim.fade_in_out, R.anim.slide_out_left,
                    R.anim.fade_in_out, R.anim.slide_out_right);
            transaction.replace(
                    R.id.contain_frame, fragment, "MapFragmentApp");
            transaction.commit();
        }
    }

    public void openInvoice() {
        if (isFragmentNotShown("InvoiceFragment")) {
            resetMapLayoutParams();
            replaceFragment(new InvoiceFragment(), false, true, "InvoiceFragment");
        }
    }

    /**
     * Unlike the trip and invoice screens, this leaves the container layout unchanged.
     */
    public void openFeedback() {
        if (isFragmentNotShown("FeedbackFragment")) {
            replaceFragment(new FeedbackFragment(), false, true, "FeedbackFragment");
        }

    }

    /**
     * When addToBackStack is true, the tag also names the back-stack entry. Without it, back
     * navigation does not return to the replaced fragment.
     */
    public void replaceFragment(Fragment fragment, boolean addToBackStack, boolean isAnimate, String tag) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (isAnimate) {
            transaction.setCustomAnimations(
                    R.anim.slide_in_right, R.anim.slide_out_left,
                    R.anim.slide_in_left, R.anim.slide_out_right);
        }
        if (addToBackStack) {
            transaction.addToBackStack(tag);
        }
        transaction.replace(
                R.id.contain_frame, fragment, tag);
        transaction.commit();
    }

    /**
     * Clears the stored address and anchors the content frame below the toolbar with a fresh
     * full-size LayoutParams.
     */
    private void resetMapLayoutParams() {
        addressUtils.resetAddress();
        setBackArrowIcon(false);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.BELOW, R.id.appToolbar);
        containerFrame.setLayoutParams(params);
    }

    /**
     * Both state checks keep a drawer that is mid-drag or settling from being forced to the other
     * end.
     */
    public void collapseDrawer() {
        if (topSheetBehavior.getState() == TopSheetBehavior.STATE_EXPANDED) {
            topSheetBehavior.setState(TopSheetBehavior.STATE_COLLAPSED);
        }
    }

    public void expandDrawer() {
        if (topSheetBehavior.getState() == TopSheetBehavior.STATE_COLLAPSED) {
            topSheetBehavior.setState(TopSheetBehavior.STATE_EXPANDED);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array means the request was interrupted, so only a completed request
        // with code 2 is handled.
        if (grantResults.length > 0 && (requestCode == 2)) {
            onLocationPermissionResult(grantResults);
        }
    }

    @Override
    public void onClick(View v) {

    }

    private void dismissTripCancelledDialog() {
        if (tripCancelledDialog != null && tripCancelledDialog.isShowing()) {
            tripCancelledDialog.dismiss();
            tripCancelledDialog = null;
        }
    }

    private void dismissPermissionDialog() {
        if (permissionDialog != null && permissionDialog.isShowing()) {
            permissionDialog.dismiss();
            permissionDialog = null;
        }
    }

    public void setBackArrowIcon(boolean value) {
        setToolbarIcon(value ? R.drawable.left_arrow : R.drawable.ic_menu_black_24dp);
    }

    /**
     * Handles the toolbar navigation button. When the map's where-to-go layout is hidden, the
     * button closes the request panel. Otherwise it opens the drawer, in line with the menu or
     * back-arrow icon chosen by setBackArrowIcon.
     */
    @Override
    public void handleBackPress() {
        RideRequestFragment fragment = (RideRequestFragment) getSupportFragmentManager().findFragmentByTag("MapFragmentApp");
        if (fragment != null && fragment.whereToGoLayout.getVisibility() == View.GONE) {
            fragment.setRequestPanelVisible(false);
        } else {
            expandDrawer();
        }
    }

    @Override
    public void onDrawerOpened() {
        handleDrawerOpened();
    }

    @Override
    public void onDrawerClosed() {
        handleDrawerClosed();
    }


    /**
     * ACTION_DIAL opens the dialer with the number filled in and does not place the call itself.
     */
    public void dialPhoneNumber(String provider_phone) {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + provider_phone));
        startActivity(intent);
    }

    /**
     * The dialog has a single OK action; the other button's label is empty and its handler does
     * nothing. Once dismissed, the field is cleared so a later cancellation can show the dialog
     * again.
     */
    public void showTripCancelledDialog() {
        if (tripCancelledDialog != null && tripCancelledDialog.isShowing()) {
            return;
        }
        tripCancelledDialog = new CustomTitleDialog(MainDrawerActivity.this,
                getString(R.string.text_trip_cancelled),
                getString(R.string.message_trip_cancel),
                getString(R.string.text_ok), "") {
            @Override
            public void onClickLeftButton() {
            }

            @Override
            public void onClickRightButton() {
                dismissTripCancelledDialog();
            }
        };
        tripCancelledDialog.show();
    }

    /**
     * A new dialog is created on every call. Confirming dismisses it before calling logOut(false).
     */
    protected void showLogoutDialog() {
        logoutDialog = new CustomTitleDialog(MainDrawerActivity.this,
                getString(R.string.text_logout),
                getString(R.string.msg_are_you_sure),
                getString(R.string.text_yes), getString(R.string.text_no)) {
            @Override
            public void onClickLeftButton() {
                logoutDialog.dismiss();
            }

            @Override
            public void onClickRightButton() {
                logoutDialog.dismiss();
                logOut(false);
            }
        };
        logoutDialog.show();
    }

    public void setLocationListener(LocationListener locationListener) {
        this.locationListener = locationListener;
    }

    public void setNetworkListener(NetworkListener networkListener) {
        this.networkListener = networkListener;
    }

    public void setTripListener(TripListener tripListener) {
        this.tripListener = tripListener;
    }


    /**
     * Only the first result is read, which belongs to ACCESS_FINE_LOCATION because that permission
     * comes first in both request arrays. After a denial, the rationale dialog is shown only when
     * the system would explain both permissions. In every other case the user is sent toward the
     * settings dialog, for example after choosing not to be asked again.
     */
    private void onLocationPermissionResult(int[] grantResults) {
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            locationHelper.startLocationUpdates();
            checkTripStatus();
        } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(MainDrawerActivity.this,
                    Manifest.permission.ACCESS_COARSE_LOCATION)
                    && ActivityCompat.shouldShowRequestPermissionRationale(MainDrawerActivity.this,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                showLocationPermissionDialog();
            } else {
                dismissPermissionDialog();
                showSettingsPermissionDialog(2);
            }
        }
    }

    private void openReferral() {
        startActivity(new Intent(this, ReferralDisplayActivtiy.class));
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    private void openProfile() {
        startActivity(new Intent(this, ProfileActivity.class));
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * The drawer flag is set for the payment screen, and the same path is reused by
     * onWalletNotAvailable.
     */
    private void openPayment() {
        Intent intent = new Intent(this, PaymentActivity.class);
        intent.putExtra("is_click_inside_drawer", true);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    private void openTripHistory() {
        startActivity(new Intent(this, TripHistoryActivity.class));
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    private void openSettings() {
        startActivity(new Intent(this, SettingActivity.class));
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    public void openBooking() {
        startActivity(new Intent(this, BookingActivity.class));
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    private void openFavouriteDrivers() {
        startActivity(new Intent(this, FavouriteDriverActivity.class));
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    private void openContactUs() {
        startActivity(new Intent(this, ContactUsActivity.class));
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    public void setCancelTripListener(CancelTripListener cancelTripListener) {
        this.cancelTripListener = cancelTripListener;
    }

    /** Shows that a driver is being looked for; its cancel goes through the cancel-trip dialog. */
    public void showFindingProviderDialog(CancelTripListener listener) {
        setCancelTripListener(listener);
        if (findingProviderDialog != null && findingProviderDialog.isShowing()) {
            return;
        }
        findingProviderDialog = new CustomTitleDialog(this, getString(R.string.text_finding_driver),
                getString(R.string.msg_finding_driver), "", getString(R.string.text_cancel_trip)) {
            @Override
            public void onClickLeftButton() {
                // The cancel result reaches this callback only when the request reports success.
                // The dialog closes only if the body's isSuccess is true, but the stored listener
                // is notified either way.
                showCancelReasonDialog(response -> {
                    if (response.isSuccess()) {
                        closeTripDialog();
                    }
                    cancelTripListener.onTripCancelled(response);
                });
            }

            @Override
            public void onClickRightButton() {
            }
        };
        findingProviderDialog.setCancelable(false);
        findingProviderDialog.show();
    }

    /**
     * The field is cleared even when the dialog was not showing, so the next
     * showFindingProviderDialog always builds a new dialog.
     */
    public void closeTripDialog() {
        if (findingProviderDialog != null && findingProviderDialog.isShowing()) {
            findingProviderDialog.dismiss();
        }
        findingProviderDialog = null;
    }

    public void onTripCreated() {
        subscribeTripSocket();
    }

    public void onWalletNotAvailable() {
        openPayment();
    }

    private void openDocuments(boolean isClickInsideDrawer) {
        Intent intent = new Intent(this, DocumentActivity.class);
        intent.putExtra("is_click_inside_drawer", isClickInsideDrawer);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * A BELOW rule with anchor 0 names no view, so the frame is no longer held under the toolbar
     * and fills the whole parent.
     */
    public void restoreLayoutParams() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.BELOW, 0);
        containerFrame.setLayoutParams(params);
    }

    /**
     * The query is stored first. Then the last known location arrives asynchronously and narrows
     * the autocomplete bounds through onLocationFound.
     */
    public void fetchLocationForQuery(String query) {
        if (placesHelper != null) {
            placesHelper.setQuery(query);
            locationHelper.getLastLocation(location -> onLocationFound(location));
        }
    }

    /**
     * The event name is the stored trip id wrapped in single quotes, for example "'abc'". The
     * no-argument off() clears all handlers on the shared socket before the trip listener is
     * registered, so repeat calls leave one registration. It does nothing when no trip id is
     * stored.
     */
    public void subscribeTripSocket() {
        SocketHelper socketApiHelper = SocketHelper.getInstance();
        if (socketApiHelper != null && !TextUtils.isEmpty(preferenceHelper.getTripId())) {
            String trip_id = String.format("'%s'", preferenceHelper.getTripId());
            socketApiHelper.getSocket().off();
            socketApiHelper.getSocket().on(trip_id, tripSocketListener);
        }
    }

    /**
     * Only one reason dialog is kept at a time. Confirming cancels with an empty reason string.
     * show() is skipped while the activity is finishing.
     */
    public void showCancelReasonDialog(CancelTripListener listener) {
        if (cancelReasonDialog != null && cancelReasonDialog.isShowing()) {
            return;
        }
        cancelReasonDialog = new CancelTripDialog(this) {
            @Override
            public void onCancelTripConfirmed() {
                cancelTrip("", listener);
            }
        };
        cancelReasonDialog.getWindow().setDimAmount(0.5f);
        if (!isFinishing()) {
            cancelReasonDialog.show();
        }
    }

    /**
     * Posts the stored trip id, user id and session token with the reason. On failure the error is
     * logged and the progress dialog hidden, without calling the listener. The listener gets the
     * body only when parseContent accepts the response. A JSONException while building the body
     * skips the request entirely, and the progress dialog is not hidden.
     */
    public void cancelTrip(String reason, CancelTripListener listener) {
        Utils.showCustomProgressDialog(this, getResources().getString(R.string.msg_waiting_for_cancel_trip), false, null);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("trip_id", preferenceHelper.getTripId());
            jsonObject.put("user_id", preferenceHelper.getUserId());
            jsonObject.put("token", preferenceHelper.getSessionToken());
            jsonObject.put("cancel_reason", reason);
            ApiClient.getRetrofit().create(ApiService.class).cancelTrip(ApiClient.jsonBody(jsonObject)).enqueue(
                    new Callback<CancelTripResponse>() {
                        @Override
                        public void onFailure(Call<CancelTripResponse> call, Throwable t) {
                            ErrorLogger.handleThrowable(MainDrawerActivity.class.getSimpleName(), t);
                            Utils.hideCustomProgressDialog();
                        }

                        @Override
                        public void onResponse(Call<CancelTripResponse> call, Response<CancelTripResponse> response) {
                            if (parseContent.isSuccessful(response)) {
                                Utils.hideCustomProgressDialog();
                                if (listener != null) {
                                    listener.onTripCancelled(response.body());
                                }
                            }
                        }
                    });
        } catch (JSONException e) {
            ErrorLogger.handleException(TAG, e);
        }
    }

    public void dismissCancelReasonDialog() {
        if (cancelReasonDialog != null && cancelReasonDialog.isShowing()) {
            cancelReasonDialog.dismiss();
            cancelReasonDialog = null;
        }
    }

    /**
     * Only the first fix is kept in the field, so later updates do not replace it. Every update,
     * including the first, is forwarded to the registered LocationListener.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (this.location == null) {
            this.location = location;
        }
        if (locationListener != null) {
            locationListener.onLocationChanged(location);
        }
    }

    public interface LocationListener {
        void onLocationChanged(Location location);
    }

    /**
     * Receives the connectivity flag from onInternetStateChanged.
     */
    public interface NetworkListener {
        void onPaymentSaved(boolean status);
    }

    public interface TripListener {
        void onTripSocketUpdate(TripDetailOnSocket tripDetailOnSocket);
    }

    /**
     * Receives the cancel-trip response body from cancelTrip or from the finding-driver dialog.
     */
    public interface CancelTripListener {
        void onTripCancelled(CancelTripResponse response);
    }


}
