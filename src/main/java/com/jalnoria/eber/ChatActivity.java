/*
 * Shows the plain screen layout, titled with the text_chat string, plus a back arrow.
 */
package com.jalnoria.eber;

import com.alianzago.user.R;

public class ChatActivity extends PlainScreenActivity {

    @Override
    protected int getTitleId() {
        return R.string.text_chat;
    }
}
