/*
 * Edit text built only from XML; it passes the attributes straight to AppCompatEditText and adds
 * no behavior.
 */
package com.jalnoria.eber.components;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class MyFontEdittextView extends AppCompatEditText {

    public MyFontEdittextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
