/*
 * Base dialog for a single input field. The constructor inflates dialog_edit_text, fills the
 * title, hint and button texts, and forwards clicks to abstract hooks. The right-button hook
 * receives the field itself, so subclasses read and validate its text there. A click never closes
 * the dialog by itself.
 */
package com.jalnoria.eber.components;

import android.app.Dialog;
import android.content.Context;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alianzago.user.R;

import utils.Utils;

/**
 * A title, one text field and two buttons: left (btnNo) the negative text, right (btnYes) the
 * positive one, which hands over the field. onDialogDismissed runs whenever the dialog closes.
 */
public abstract class EditTextDialog extends Dialog {

    private final EditText editText;

    public EditTextDialog(Context context, String title, String positiveText, String negativeText,
                          String hint, boolean cancelable) {
        super(context);
        Utils.setDialogContentView(this, R.layout.dialog_edit_text);
        TextView titleText = findViewById(R.id.tvDialogTitle);
        editText = findViewById(R.id.etDialogEditText);
        Button leftButton = findViewById(R.id.btnNo);
        Button rightButton = findViewById(R.id.btnYes);
        titleText.setText(title);
        editText.setHint(hint);
        // Buttons stay visible even with empty text; unlike CustomTitleDialog, nothing is hidden
        // here.
        leftButton.setText(negativeText);
        rightButton.setText(positiveText);
        leftButton.setOnClickListener(v -> onClickLeftButton());
        rightButton.setOnClickListener(v -> onClickRightButton(editText));
        // Fires on every close path: an explicit dismiss or, when cancelable, a back press. Shared
        // cleanup therefore belongs here rather than in the click hooks.
        setOnDismissListener(dialog -> onDialogDismissed());
        setCancelable(cancelable);
    }

    /**
     * Call after construction to change the keyboard, for example to a number or password
     * InputType constant.
     */
    public void setEditTextInputType(int inputType) {
        editText.setInputType(inputType);
    }

    public abstract void onDialogDismissed();

    public abstract void onClickLeftButton();

    public abstract void onClickRightButton(EditText editText);
}
