package com.jalnoria.eber.components;

import android.content.Context;

/**
 * A message with a negative (left) and a positive (right) button and no title.
 */
public abstract class ConfirmDialog extends CustomTitleDialog {

    public ConfirmDialog(Context context, String message, String negativeText, String positiveText) {
        super(context, "", message, positiveText, negativeText);
    }

    @Override
    public void onClickLeftButton() {
        onNegativeButtonClick();
    }

    @Override
    public void onClickRightButton() {
        onPositiveButtonClick();
    }

    public abstract void onNegativeButtonClick();

    public abstract void onPositiveButtonClick();
}
