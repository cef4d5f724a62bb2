// Stand-in for Stripe Android's ConfirmPaymentIntentParams: which card pays which intent (not kept,
// as the stand-in answers every confirmation alike).
package com.stripe.android.model;

public final class ConfirmPaymentIntentParams {
    private ConfirmPaymentIntentParams() {
    }

    public static ConfirmPaymentIntentParams createWithPaymentMethodId(String paymentMethodId, String clientSecret) {
        return new ConfirmPaymentIntentParams();
    }
}
