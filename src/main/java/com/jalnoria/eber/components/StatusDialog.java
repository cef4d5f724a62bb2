package com.jalnoria.eber.components;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.alianzago.user.R;

/**
 * A notice with one OK button; the message can be replaced while it is shown.
 */
public abstract class StatusDialog extends Dialog {

    private final TextView messageText;

    public StatusDialog(Context context, String message) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_status);
        messageText = findViewById(R.id.tvDialogMessage);
        messageText.setText(message);
        findViewById(R.id.btnOk).setOnClickListener(v -> onClickOkButton());
        setCancelable(false);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public void updateMessage(String message) {
        messageText.setText(message);
    }

    public abstract void onClickOkButton();
}
