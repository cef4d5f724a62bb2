// Stand-in for Stripe Android's PaymentIntent: the confirmed intent with its status.
package com.stripe.android.model;

public final class PaymentIntent implements StripeIntent {
    private final Status status;

    /** Made by the stand-in Stripe when it answers a confirmation. */
    public PaymentIntent(Status status) {
        this.status = status;
    }

    @Override
    public Status getStatus() {
        return status;
    }
}
