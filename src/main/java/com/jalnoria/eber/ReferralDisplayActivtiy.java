/*
 * Shows the plain screen layout, titled with the text_referral string, plus a back arrow.
 */
package com.jalnoria.eber;

import com.alianzago.user.R;

public class ReferralDisplayActivtiy extends PlainScreenActivity {

    @Override
    protected int getTitleId() {
        return R.string.text_referral;
    }
}
