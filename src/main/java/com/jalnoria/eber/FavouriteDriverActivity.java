/*
 * Shows the plain screen layout, titled with the text_favourite_drivers string, plus a back arrow.
 */
package com.jalnoria.eber;

import com.alianzago.user.R;

public class FavouriteDriverActivity extends PlainScreenActivity {

    @Override
    protected int getTitleId() {
        return R.string.text_favourite_drivers;
    }
}
