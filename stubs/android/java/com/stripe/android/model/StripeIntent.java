// Stand-in for Stripe Android's StripeIntent: only the statuses the stand-in answers with.
package com.stripe.android.model;

public interface StripeIntent {
    Status getStatus();

    enum Status {
        RequiresPaymentMethod,
        Succeeded
    }
}
