/*
 * Text view built only from XML; it passes the attributes straight to AppCompatTextView and adds
 * no behavior.
 */
package com.jalnoria.eber.components;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class MyFontTextViewMedium extends AppCompatTextView {

    public MyFontTextViewMedium(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
