/*
 * Builds a non-cancelable dialog from the dialog_status layout and puts the given text in its
 * message view. It hands each OK tap to the subclass through onClickOkButton.
 */
package com.jalnoria.eber.components;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.alianzago.user.R;

import utils.Utils;

/**
 * A notice with one OK button; the message can be replaced while it is shown.
 */
public abstract class StatusDialog extends Dialog {

    private final TextView messageText;

    public StatusDialog(Context context, String message) {
        super(context);
        Utils.setDialogContentView(this, R.layout.dialog_status);
        // The view is kept in a field so that updateMessage can change the text later without
        // looking it up again.
        messageText = findViewById(R.id.tvDialogMessage);
        messageText.setText(message);
        // The listener only calls onClickOkButton and never dismisses, so the subclass must close
        // the dialog itself.
        findViewById(R.id.btnOk).setOnClickListener(v -> onClickOkButton());
        // With cancel turned off, the back key and outside touches leave the dialog open.
        setCancelable(false);
    }

    public void updateMessage(String message) {
        messageText.setText(message);
    }

    public abstract void onClickOkButton();
}
