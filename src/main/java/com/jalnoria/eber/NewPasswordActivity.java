/*
 * Lets the user set a new password for the phone number and country code passed in the intent
 * extras. A button tap validates both fields, and only valid input is sent to the password-update
 * API. When the server reports success, the screen moves to sign-in and shows the server's
 * message; otherwise it shows the error code as a toast.
 */
package com.jalnoria.eber;

import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import app.api.ApiClient;
import app.api.ApiService;

import com.alianzago.user.R;
import com.jalnoria.eber.components.MyFontEdittextView;
import com.jalnoria.eber.models.responsemodels.IsSuccessResponse;

import utils.ErrorLogger;
import utils.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.core.content.res.ResourcesCompat;

public class NewPasswordActivity extends BaseActivity {


    private String phone;
    private String countryPhoneCode;
    private MyFontEdittextView confirmPasswordField, newPasswordField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_password);
        initToolBar();
        // Restyles the shared toolbar: white background, no elevation on Lollipop and later, no
        // title, and the navigation icon tinted black.
        toolbar.setBackgroundColor(ResourcesCompat.getColor(getResources(),
                R.color.color_white, null));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            toolbar.setElevation(0);
        }
        setTitleOnToolbar("");
        toolbar.getNavigationIcon().setColorFilter(getResources().getColor(R.color.color_black),
                PorterDuff.Mode.SRC_ATOP);
        readIntentExtras();
        confirmPasswordField = findViewById(R.id.etConfirmPassword);
        newPasswordField = findViewById(R.id.etNewPassword);
        // The activity itself handles clicks, and onClick filters for the update button's id.
        findViewById(R.id.btnUpdatePassword).setOnClickListener(this);
    }

    /**
     * When the intent has no extras, phone and country code stay null and are sent as such.
     */
    private void readIntentExtras() {
        if (getIntent().getExtras() != null) {
            phone = getIntent().getExtras().getString("phone");
            countryPhoneCode = getIntent().getExtras().getString("country_phone_code");
        }
    }

    @Override
    public void onInternetStateChanged(boolean isEnable) {
        if (isEnable) {
            dismissNoInternetDialog();
        } else {
            showNoInternetDialog();
        }
    }

    /**
     * Hides the keyboard before leaving so it does not stay open over the previous screen.
     */
    @Override
    public void handleBackPress() {
        hideKeyboard();
        onBackPressed();
    }

    @Override
    public void onDrawerOpened() {

    }


    /**
     * Checks run in order and the first failure wins, with its message set on the field concerned.
     * The rules are: new password non-empty, at least 6 characters after trimming, then the same
     * for the confirmation, then equality. For example, "abc12" fails as too short, while
     * "secret1" against "secret2" fails only on equality. The mismatch error is set without moving
     * focus.
     */
    protected boolean validatePasswords() {
        String errorPassword = null;
        String password = newPasswordField.getText().toString().trim();
        String confirmPassword = confirmPasswordField.getText().toString().trim();
        if (!TextUtils.isEmpty(password)) {
            if (password.length() >= 6) {
                if (!TextUtils.isEmpty(confirmPassword)) {
                    if (confirmPassword.length() >= 6) {
                        if (!TextUtils.equals(password, confirmPassword)) {
                            errorPassword = (getString(R.string.msg_incorrect_confirm_password));
                            confirmPasswordField.setError(errorPassword);
                        }
                    } else {
                        errorPassword = (getString(R.string.msg_enter_valid_password));
                        confirmPasswordField.requestFocus();
                        confirmPasswordField.setError(errorPassword);
                    }
                } else {
                    errorPassword = (getString(R.string.msg_enter_password));
                    confirmPasswordField.requestFocus();
                    confirmPasswordField.setError(errorPassword);
                }
            } else {
                errorPassword = (getString(R.string.msg_enter_valid_password));
                newPasswordField.requestFocus();
                newPasswordField.setError(errorPassword);
            }
        } else {
            errorPassword = (getString(R.string.msg_enter_password));
            newPasswordField.requestFocus();
            newPasswordField.setError(errorPassword);
        }

        // Validity is judged solely by whether any branch set an error message.
        return errorPassword == null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnUpdatePassword:
                if (validatePasswords()) {
                    // Validation has already proved that the trimmed confirmation equals the new
                    // password, so sending either value gives the same result.
                    updatePassword(countryPhoneCode, phone, confirmPasswordField.getText().toString().trim());
                }
                break;
            default:
                break;
        }
    }

    /**
     * A progress dialog covers the request. It is hidden in onFailure and in both branches of a
     * response that parseContent accepts.
     */
    private void updatePassword(String countryPhoneCode, String mobileNumber, String password) {
        Utils.showCustomProgressDialog(this, getResources().getString(R.string.msg_loading), false, null);
        JSONObject jsonObject = new JSONObject();
        try {


            jsonObject.put("phone", mobileNumber);
            jsonObject.put("country_phone_code", countryPhoneCode);
            jsonObject.put("password", password);

            ApiClient.getRetrofit().create(ApiService.class)
                    .updatePassword(ApiClient.jsonBody(jsonObject))
                    .enqueue(new Callback<IsSuccessResponse>() {
                        @Override
                        public void onFailure(Call<IsSuccessResponse> call, Throwable t) {
                            ErrorLogger.handleThrowable(NewPasswordActivity.class.getSimpleName(), t);
                            Utils.hideCustomProgressDialog();
                        }

                        @Override
                        public void onResponse(Call<IsSuccessResponse> call, Response<IsSuccessResponse> response) {
                            if (parseContent.isSuccessful(response)) {
                                // On success, navigation to sign-in starts before the toast and
                                // the progress dialog is dismissed. On failure, the server's error
                                // code decides the toast text.
                                if (response.body().isSuccess()) {
                                    goToSignInActivity();
                                    Utils.showMessageToast(response.body()
                                            .getMessage(), NewPasswordActivity.this);
                                    Utils.hideCustomProgressDialog();
                                } else {
                                    Utils.hideCustomProgressDialog();
                                    Utils.showErrorToast(response.body()
                                            .getErrorCode(), NewPasswordActivity
                                            .this);
                                }
                            }
                        }
                    });
        } catch (JSONException e) {
            // A JSON error skips the request, leaving the progress dialog shown, and is logged
            // under the "SignInActivity" tag.
            ErrorLogger.handleException("SignInActivity", e);
        }
    }

    @Override
    public void onDrawerClosed() {


    }
}
