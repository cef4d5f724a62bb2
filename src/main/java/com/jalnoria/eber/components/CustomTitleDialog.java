/*
 * Base dialog whose constructor builds the whole view from dialog_custom_title and routes the two
 * button clicks to abstract hooks that subclasses implement. Only the message can change
 * afterwards, through updateMessage, which is why it alone is kept as a field.
 */
package com.jalnoria.eber.components;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alianzago.user.R;

import utils.Utils;

/**
 * A title, a message and two buttons: left (btnNo) carries the negative text, right (btnYes) the
 * positive one. A button whose text is empty is hidden, and so is an empty title.
 */
public abstract class CustomTitleDialog extends Dialog {

    private final TextView messageText;

    /**
     * Parameters come positive then negative, the reverse of the left-to-right button order.
     */
    public CustomTitleDialog(Context context, String title, String message, String positiveText,
                             String negativeText) {
        super(context);
        // Content must be set before the findViewById calls below can find these views.
        Utils.setDialogContentView(this, R.layout.dialog_custom_title);
        TextView titleText = findViewById(R.id.tvDialogTitle);
        messageText = findViewById(R.id.tvDialogMessage);
        Button leftButton = findViewById(R.id.btnNo);
        Button rightButton = findViewById(R.id.btnYes);
        titleText.setText(title);
        // TextUtils.isEmpty treats null and "" alike, so a null title is hidden too.
        titleText.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        messageText.setText(message);
        leftButton.setText(negativeText);
        leftButton.setVisibility(TextUtils.isEmpty(negativeText) ? View.GONE : View.VISIBLE);
        rightButton.setText(positiveText);
        rightButton.setVisibility(TextUtils.isEmpty(positiveText) ? View.GONE : View.VISIBLE);
        leftButton.setOnClickListener(v -> onClickLeftButton());
        rightButton.setOnClickListener(v -> onClickRightButton());
        // Back press and outside taps do nothing; closing is left to the button hooks or an
        // explicit dismiss.
        setCancelable(false);
    }

    public void updateMessage(String message) {
        messageText.setText(message);
    }

    public abstract void onClickLeftButton();

    public abstract void onClickRightButton();
}
