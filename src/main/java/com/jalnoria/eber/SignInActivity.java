/*
 * Shows the plain screen layout, titled with the text_sign_in string, plus a back arrow.
 */
package com.jalnoria.eber;

import com.alianzago.user.R;

public class SignInActivity extends PlainScreenActivity {

    @Override
    protected int getTitleId() {
        return R.string.text_sign_in;
    }
}
