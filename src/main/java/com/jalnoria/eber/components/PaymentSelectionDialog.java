/*
 * Base dialog that shows the payment choices from dialog_payment_selection and reports a tap to
 * the subclass hook as a mode number. Call setPaymentOptions before showing it to hide unavailable
 * modes. A tap does not close the dialog by itself.
 */
package com.jalnoria.eber.components;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.alianzago.user.R;

import utils.Utils;

/**
 * Offers the payment modes: 0 card, 1 cash. A mode shows only when its flag is not 0.
 */
public abstract class PaymentSelectionDialog extends Dialog {

    private final View cardOption;
    private final View cashOption;

    public PaymentSelectionDialog(Context context) {
        super(context);
        Utils.setDialogContentView(this, R.layout.dialog_payment_selection);
        cardOption = findViewById(R.id.tvPaymentCard);
        cashOption = findViewById(R.id.tvPaymentCash);
        cardOption.setOnClickListener(v -> onPaymentModeSelected(0));
        cashOption.setOnClickListener(v -> onPaymentModeSelected(1));
    }

    public void setPaymentOptions(int isCardAvailable, int isCashAvailable) {
        // Any nonzero flag shows the option, so 2 counts as available, the same as 1.
        cardOption.setVisibility(isCardAvailable == 0 ? View.GONE : View.VISIBLE);
        cashOption.setVisibility(isCashAvailable == 0 ? View.GONE : View.VISIBLE);
    }

    public abstract void onPaymentModeSelected(int paymentMode);
}
