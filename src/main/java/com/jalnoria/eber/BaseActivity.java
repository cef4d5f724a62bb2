/*
 * Abstract base for the main screens. onCreate fetches the shared singletons and points
 * ParseContent at a context, so subclasses must call super.onCreate before using these fields.
 * Subclasses call initToolBar after setting a layout that includes app_toolbar, and may register
 * connectivity and location-status receivers. onPause unregisters those receivers, so they must be
 * registered again once the screen resumes. Dialogs are kept in fields so that repeated events
 * reuse the one already on screen. Sign-out goes through the backend and ends in
 * clearSessionAndSignIn.
 */
package com.jalnoria.eber;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;

import com.alianzago.user.R;
import com.jalnoria.eber.components.CustomTitleDialog;
import com.jalnoria.eber.models.responsemodels.IsSuccessResponse;
import com.jalnoria.eber.models.singleton.AddressUtils;
import com.jalnoria.eber.models.singleton.CurrentTrip;

import org.json.JSONException;
import org.json.JSONObject;

import api.ParseContent;
import app.api.ApiClient;
import app.api.ApiService;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import utils.CurrencyHelper;
import utils.ErrorLogger;
import utils.PreferenceHelper;
import utils.Utils;

/**
 * What the app's main screens share: the toolbar (layout app_toolbar), the session and trip
 * helpers, the no-internet and location-off dialogs, sign-out and the exit question.
 */
public abstract class BaseActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Each subclass's simple class name, used as the log tag.
     */
    protected final String TAG = getClass().getSimpleName();
    public Toolbar toolbar;
    public TextView toolbarTitle;
    private ImageView toolbarRightIcon;
    public PreferenceHelper preferenceHelper;
    public CurrencyHelper currencyHelper;
    public ParseContent parseContent;
    public CurrentTrip currentTrip;
    public AddressUtils addressUtils;
    /**
     * This field and the two after it each hold their dialog while shown, or null. Show calls can
     * then return the existing dialog instead of stacking copies.
     */
    private CustomTitleDialog noInternetDialog;
    private CustomTitleDialog locationOffDialog;
    private CustomTitleDialog exitDialog;
    /**
     * Non-null exactly while registered. The register methods use it to skip a second
     * registration, and onPause uses it to know what to unregister.
     */
    private BroadcastReceiver connectivityReceiver;
    private BroadcastReceiver statusReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferenceHelper = PreferenceHelper.getInstance(this);
        currencyHelper = CurrencyHelper.getInstance();
        parseContent = ParseContent.getInstance();
        // ParseContent is a process-wide singleton. setContext keeps only the application context,
        // so this call does not tie the singleton to this activity.
        parseContent.setContext(this);
        currentTrip = CurrentTrip.getInstance();
        addressUtils = AddressUtils.getInstance();
    }

    @Override
    protected void onPause() {
        // Nulling each field after unregistering lets the next register call build a fresh
        // receiver instead of returning early.
        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
        }
        if (statusReceiver != null) {
            unregisterReceiver(statusReceiver);
            statusReceiver = null;
        }
        super.onPause();
    }

    /**
     * Called by the connectivity receiver with true only when an active network is connected.
     */
    public abstract void onInternetStateChanged(boolean isEnable);

    /**
     * The toolbar's navigation icon.
     */
    public abstract void handleBackPress();

    public abstract void onDrawerOpened();

    public abstract void onDrawerClosed();

    /**
     * Takes the included app_toolbar as the action bar, with the back arrow as navigation icon.
     */
    protected void initToolBar() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The title is drawn by tvToolbarTitle, so the action bar's own title is turned off to
        // avoid showing it twice.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbarTitle = findViewById(R.id.tvToolbarTitle);
        toolbarRightIcon = findViewById(R.id.ivToolbarIcon);
        // This is the default navigation icon; setToolbarIcon can replace it later.
        setToolbarIcon(R.drawable.left_arrow);
        // Navigation clicks are handed to the subclass's handleBackPress.
        toolbar.setNavigationOnClickListener(v -> handleBackPress());
    }

    public void setTitleOnToolbar(String title) {
        toolbarTitle.setText(title);
    }

    public void setToolbarIcon(int drawableId) {
        toolbar.setNavigationIcon(AppCompatResources.getDrawable(this, drawableId));
    }

    /**
     * A null drawable hides the right icon.
     */
    public void setToolbarRightIcon(Drawable drawable, View.OnClickListener listener) {
        toolbarRightIcon.setImageDrawable(drawable);
        toolbarRightIcon.setOnClickListener(listener);
        // For example, resetToolbar passes null for both arguments, which hides the icon and drops
        // its listener.
        toolbarRightIcon.setVisibility(drawable == null ? View.GONE : View.VISIBLE);
    }

    /**
     * resId is a drawable when isDrawable, else a colour; elevationId is a dimen, 0 for none.
     */
    public void setToolbarBackgroundAndElevation(boolean isDrawable, int resId, int elevationId) {
        if (isDrawable) {
            toolbar.setBackground(AppCompatResources.getDrawable(this, resId));
        } else {
            toolbar.setBackgroundColor(ResourcesCompat.getColor(getResources(), resId, null));
        }
        // getDimension returns pixels. For example, a 4dp dimen on a screen with density 2 gives
        // an elevation of 8 px.
        toolbar.setElevation(elevationId == 0 ? 0 : getResources().getDimension(elevationId));
    }

    /**
     * Back to a toolbar with no title and no right icon.
     */
    public void resetToolbar() {
        setTitleOnToolbar("");
        setToolbarRightIcon(null, null);
    }

    public void hideKeyboard() {
        // The keyboard is closed through the focused view's window token; with nothing focused,
        // there is nothing to hide.
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * The drawer covers the screen, so the keyboard goes.
     */
    protected void handleDrawerOpened() {
        hideKeyboard();
    }

    protected void handleDrawerClosed() {
        hideKeyboard();
    }

    /**
     * This app's page in the system settings, where a refused permission can be granted.
     */
    public Intent getSettingsIntent() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        return intent;
    }

    /**
     * Reports every connectivity change to onInternetStateChanged until the next onPause.
     */
    public void registerConnectivityListener(Context context) {
        // A second registration would deliver each change twice. It would also overwrite the field
        // and leave one receiver that onPause never unregisters.
        if (connectivityReceiver != null) {
            return;
        }
        connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ConnectivityManager manager = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = manager.getActiveNetworkInfo();
                // Both no active network and a network that is not connected count as offline.
                onInternetStateChanged(networkInfo != null && networkInfo.isConnected());
            }
        };
        context.registerReceiver(connectivityReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Watches the device's location status until the next onPause: with every provider off the
     * location-off dialog shows, and it goes when one is on again.
     */
    public void registerStatusListener(Context context) {
        if (statusReceiver != null) {
            return;
        }
        statusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                LocationManager manager = (LocationManager) context
                        .getSystemService(Context.LOCATION_SERVICE);
                // Either the GPS provider or the network provider being on is enough to count as
                // on.
                if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                        || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    // dismissDialog returns null, which clears the field so the next off state
                    // builds a new dialog.
                    locationOffDialog = dismissDialog(locationOffDialog);
                } else {
                    locationOffDialog = showSettingsDialog(locationOffDialog, R.string.text_location_off,
                            R.string.msg_location_off, Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                }
            }
        };
        context.registerReceiver(statusReceiver,
                new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
    }

    public void showNoInternetDialog() {
        noInternetDialog = showSettingsDialog(noInternetDialog, R.string.text_no_internet,
                R.string.msg_no_internet, Settings.ACTION_WIRELESS_SETTINGS);
    }

    public void dismissNoInternetDialog() {
        noInternetDialog = dismissDialog(noInternetDialog);
    }

    /**
     * The dialog when it is on screen, else a new one: the right button opens the settings page
     * of the action, the left one leaves the app.
     */
    private CustomTitleDialog showSettingsDialog(CustomTitleDialog dialog, int titleId, int messageId,
                                                 String settingsAction) {
        // Returning the dialog already showing keeps repeated broadcasts from stacking dialogs.
        if (dialog != null && dialog.isShowing()) {
            return dialog;
        }
        CustomTitleDialog settingsDialog = new CustomTitleDialog(this, getString(titleId),
                getString(messageId), getString(R.string.text_settings), getString(R.string.text_exit_caps)) {
            @Override
            public void onClickLeftButton() {
                dismiss();
                // finishAffinity closes this activity and the ones below it in the same task.
                finishAffinity();
            }

            @Override
            public void onClickRightButton() {
                // The dialog stays open after opening settings. It goes only through dismissDialog
                // once the state comes back.
                startActivity(new Intent(settingsAction));
            }
        };
        settingsDialog.show();
        return settingsDialog;
    }

    /**
     * This always returns null, so callers can write field = dismissDialog(field) and clear the
     * field in the same step.
     */
    private static CustomTitleDialog dismissDialog(CustomTitleDialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        return null;
    }

    /**
     * Asks before leaving the app; yes finishes the activity.
     */
    public void showExitDialog(Activity activity) {
        // Returning early while the dialog shows prevents a second exit question stacking on the
        // first.
        if (exitDialog != null && exitDialog.isShowing()) {
            return;
        }
        exitDialog = new CustomTitleDialog(activity,
                getString(R.string.text_exit_caps),
                getString(R.string.msg_exit_app),
                getString(R.string.text_yes), getString(R.string.text_no)) {
            @Override
            public void onClickLeftButton() {
                // This only dismisses the dialog; the activity stays open.
                exitDialog.dismiss();
            }

            @Override
            public void onClickRightButton() {
                exitDialog.dismiss();
                // It finishes the activity that was passed in, which need not be this one.
                activity.finish();
            }
        };
        exitDialog.show();
    }

    /**
     * The sign-in screen as the only screen left.
     */
    public void goToSignInActivity() {
        Intent intent = new Intent(this, SignInActivity.class);
        // NEW_TASK with CLEAR_TASK starts sign-in in an emptied task. finishAffinity also ends
        // this activity and those under it, so Back cannot return to a signed-in screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finishAffinity();
    }

    /**
     * Signs out on the server, then forgets the session here and opens the sign-in screen. A
     * forced logout (the server no longer knows the session) skips the server.
     */
    public void logOut(boolean isForceLogout) {
        if (isForceLogout) {
            // A forced logout clears the session locally without sending any request.
            clearSessionAndSignIn();
            return;
        }
        Utils.showCustomProgressDialog(this, getString(R.string.msg_loading), false, null);
        JSONObject jsonObject = new JSONObject();
        try {
            // The server identifies the session by user id and token. If putting either one fails,
            // the error is only logged and the request is still sent with whatever was put.
            jsonObject.put("user_id", preferenceHelper.getUserId());
            jsonObject.put("token", preferenceHelper.getSessionToken());
        } catch (JSONException e) {
            ErrorLogger.handleException(TAG, e);
        }
        ApiClient.getRetrofit().create(ApiService.class)
                .logout(ApiClient.jsonBody(jsonObject))
                .enqueue(new Callback<IsSuccessResponse>() {
                    @Override
                    public void onResponse(Call<IsSuccessResponse> call, Response<IsSuccessResponse> response) {
                        // isSuccessful already hides the progress dialog and shows the HTTP error
                        // when the reply fails. That is why only this success path hides the
                        // dialog here.
                        if (parseContent.isSuccessful(response)) {
                            Utils.hideCustomProgressDialog();
                            if (response.body().isSuccess()) {
                                clearSessionAndSignIn();
                            } else {
                                // A reply whose success flag is false keeps the session and shows
                                // the server's error code as a toast.
                                Utils.showErrorToast(response.body().getErrorCode(), BaseActivity.this);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<IsSuccessResponse> call, Throwable t) {
                        // After a network failure the session is kept, so the rider stays signed
                        // in.
                        ErrorLogger.handleThrowable(TAG, t);
                        Utils.hideCustomProgressDialog();
                    }
                });
    }

    private void clearSessionAndSignIn() {
        // The session is cleared before navigating, so the sign-in screen starts with no session
        // stored.
        preferenceHelper.clearSession();
        goToSignInActivity();
    }
}
