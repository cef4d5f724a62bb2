/*
 * Shows the plain screen layout, titled with the text_contact_us string, plus a back arrow.
 */
package com.jalnoria.eber;

import com.alianzago.user.R;

public class ContactUsActivity extends PlainScreenActivity {

    @Override
    protected int getTitleId() {
        return R.string.text_contact_us;
    }
}
