/*
 * Shows the plain screen layout, titled with the text_payments string, plus a back arrow.
 */
package com.jalnoria.eber;

import com.alianzago.user.R;

public class PaymentActivity extends PlainScreenActivity {

    @Override
    protected int getTitleId() {
        return R.string.text_payments;
    }
}
