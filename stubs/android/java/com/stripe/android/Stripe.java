// Stand-in for Stripe Android's Stripe: a billing service that answers every confirmation unpaid
// (RequiresPaymentMethod) unless a test has called setAnswerPaidForTest(true).
package com.stripe.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.stripe.android.model.ConfirmPaymentIntentParams;
import com.stripe.android.model.PaymentIntent;
import com.stripe.android.model.StripeIntent;

public final class Stripe {
    /** The request code under which this stand-in hands back a confirmation. */
    private static final int PAYMENT_REQUEST_CODE = 7301;

    private static volatile boolean answerPaid;

    public Stripe(Context context, String publishableKey) {
    }

    /** For tests only (not in the real SDK): true makes later confirmations come back Succeeded. */
    public static void setAnswerPaidForTest(boolean paid) {
        answerPaid = paid;
    }

    /** The confirmation comes back later, on the main thread, through the fragment's onActivityResult. */
    public void confirmPayment(Fragment fragment, ConfirmPaymentIntentParams params) {
        new Handler(Looper.getMainLooper()).post(() ->
                fragment.onActivityResult(PAYMENT_REQUEST_CODE, Activity.RESULT_OK, new Intent()));
    }

    /** Returns false, and calls nothing, for results that are not a payment confirmation. */
    public boolean onPaymentResult(int requestCode, Intent data, ApiResultCallback<PaymentIntentResult> callback) {
        if (requestCode != PAYMENT_REQUEST_CODE) {
            return false;
        }
        callback.onSuccess(new PaymentIntentResult(new PaymentIntent(answerPaid
                ? StripeIntent.Status.Succeeded : StripeIntent.Status.RequiresPaymentMethod)));
        return true;
    }
}
