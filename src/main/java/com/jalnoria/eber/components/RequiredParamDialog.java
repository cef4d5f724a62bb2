/*
 * Base dialog that collects one value for a gateway's follow-up request. The constructor derives
 * the field name from requiredParam and builds the title from it. It then checks the input before
 * building the map passed to onSubmit. The dialog stays open after a submit, so the subclass must
 * close it; here only the left button dismisses it.
 */
package com.jalnoria.eber.components;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import com.alianzago.user.R;

import java.util.HashMap;

import utils.Utils;

/**
 * Asks for the one detail a payment gateway still needs. requiredParam names it as
 * "send_&lt;field&gt;" (send_pin, send_otp, send_phone, send_birthday, send_address); submit hands
 * over reference, required_param and &lt;field&gt; with the entered value.
 */
public abstract class RequiredParamDialog extends Dialog {

    public RequiredParamDialog(Context context, final String requiredParam, final String reference) {
        super(context);
        Utils.setDialogContentView(this, R.layout.dialog_required_param);
        // Strips the five-character send_ prefix, so send_otp becomes otp; a name without the
        // prefix is used whole.
        final String field = requiredParam.startsWith("send_") ? requiredParam.substring(5) : requiredParam;
        TextView titleText = findViewById(R.id.tvDialogTitle);
        final EditText valueText = findViewById(R.id.etRequiredParam);
        // Underscores become spaces in the title only; the map key keeps them.
        titleText.setText(context.getString(R.string.text_enter_required_param, field.replace('_', ' ')));
        findViewById(R.id.btnNo).setOnClickListener(v -> dismiss());
        findViewById(R.id.btnYes).setOnClickListener(v -> {
            String value = valueText.getText().toString().trim();
            // After trimming, whitespace-only input counts as empty; the error shows on the field
            // and nothing is submitted.
            if (TextUtils.isEmpty(value)) {
                valueText.setError(context.getString(R.string.msg_enter_required_param));
                return;
            }
            HashMap<String, Object> param = new HashMap<>();
            param.put("reference", reference);
            param.put("required_param", requiredParam);
            // For example, send_pin with 1234 gives the keys reference, required_param (send_pin)
            // and pin (1234).
            param.put(field, value);
            onSubmit(param);
        });
        setCancelable(false);
    }

    public abstract void onSubmit(HashMap<String, Object> param);
}
