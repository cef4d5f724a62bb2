package com.jalnoria.eber.components;

import android.content.Context;

import com.alianzago.user.R;

/**
 * Asks before a trip is cancelled. "No" closes it; "Yes" calls onCancelTripConfirmed and leaves
 * the dialog open until the caller dismisses it on the server's reply.
 */
public abstract class CancelTripDialog extends CustomTitleDialog {

    public CancelTripDialog(Context context) {
        super(context, context.getString(R.string.text_cancel_trip),
                context.getString(R.string.msg_cancel_trip_confirm),
                context.getString(R.string.text_yes), context.getString(R.string.text_no));
    }

    @Override
    public void onClickLeftButton() {
        dismiss();
    }

    @Override
    public void onClickRightButton() {
        onCancelTripConfirmed();
    }

    public abstract void onCancelTripConfirmed();
}
