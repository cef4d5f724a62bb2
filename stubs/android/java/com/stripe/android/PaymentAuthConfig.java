// Stand-in for Stripe Android's PaymentAuthConfig: the 3-D Secure 2 settings, not kept, as the stand-in does not use them.
package com.stripe.android;

public final class PaymentAuthConfig {
    private PaymentAuthConfig() {
    }

    /**
     * This stub ignores the config, whereas Stripe keeps it as the settings its later 3-D Secure 2
     * authentications use.
     */
    public static void init(PaymentAuthConfig config) {
    }

    public static final class Builder {
        public Builder set3ds2Config(Stripe3ds2Config config) {
            return this;
        }

        public PaymentAuthConfig build() {
            return new PaymentAuthConfig();
        }
    }

    public static final class Stripe3ds2Config {
        private Stripe3ds2Config() {
        }

        public static final class Builder {
            public Builder setTimeout(int timeout) {
                return this;
            }

            public Builder setUiCustomization(Stripe3ds2UiCustomization uiCustomization) {
                return this;
            }

            public Stripe3ds2Config build() {
                return new Stripe3ds2Config();
            }
        }
    }

    public static final class Stripe3ds2UiCustomization {
        private Stripe3ds2UiCustomization() {
        }

        public static final class Builder {
            public Stripe3ds2UiCustomization build() {
                return new Stripe3ds2UiCustomization();
            }
        }
    }
}
