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
    /** The request code the real SDK uses for the payment confirmation result. */
    private static final int PAYMENT_REQUEST_CODE = 50000;

    private static volatile boolean answerPaid;

    public Stripe(Context context, String publishableKey) {
    }

    /** For tests only (not in the real SDK): true makes later confirmations come back Succeeded. */
    public static void setAnswerPaidForTest(boolean paid) {
        answerPaid = paid;
    }

    /** As the real SDK does after confirming, the result reaches the fragment's onActivityResult on the main thread. */
    public void confirmPayment(Fragment fragment, ConfirmPaymentIntentParams params) {
        new Handler(Looper.getMainLooper()).post(() ->
                fragment.onActivityResult(PAYMENT_REQUEST_CODE, Activity.RESULT_OK, new Intent()));
    }

    /** Returns false, and calls nothing, for results that are not a payment confirmation. */
    public boolean onPaymentResult(int requestCode, Intent data, ApiResultCallback<PaymentIntentResult> callback) {
        if (requestCode != PAYMENT_REQUEST_CODE || data == null) {
            return false;
        }
        callback.onSuccess(new PaymentIntentResult(new PaymentIntent(answerPaid
                ? StripeIntent.Status.Succeeded : StripeIntent.Status.RequiresPaymentMethod)));
        return true;
    }
}
