/*
 * Shows the plain screen layout, titled with the text_my_bookings string, plus a back arrow.
 */
package com.jalnoria.eber;

import com.alianzago.user.R;

public class BookingActivity extends PlainScreenActivity {

    @Override
    protected int getTitleId() {
        return R.string.text_my_bookings;
    }
}
