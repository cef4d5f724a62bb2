package com.jalnoria.eber.components.TopSheet;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

/**
 * A sheet that slides down from the top of a CoordinatorLayout. State 3 shows the view where the
 * parent lays it out; state 4 (the start) hides it above the parent's top. Set it on the view with
 * app:layout_behavior="com.jalnoria.eber.components.TopSheet.TopSheetBehavior".
 */
public class TopSheetBehavior<V extends View> extends CoordinatorLayout.Behavior<V> {

    public static final int STATE_EXPANDED = 3;
    public static final int STATE_COLLAPSED = 4;

    private int state = STATE_COLLAPSED;
    private int expandedTop;
    private V sheet;
    private TopSheetCallback callback;

    public TopSheetBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressWarnings("unchecked")
    public static <V extends View> TopSheetBehavior<V> from(V view) {
        TopSheetBehavior<V> topSheetBehavior = (TopSheetBehavior<V>)
                ((CoordinatorLayout.LayoutParams) view.getLayoutParams()).getBehavior();
        topSheetBehavior.sheet = view;
        return topSheetBehavior;
    }

    @Override
    public boolean onLayoutChild(CoordinatorLayout parent, V child, int layoutDirection) {
        sheet = child;
        parent.onLayoutChild(child, layoutDirection);
        expandedTop = child.getTop();
        ViewCompat.offsetTopAndBottom(child, targetTop(child) - child.getTop());
        return true;
    }

    public void setTopSheetCallback(TopSheetCallback callback) {
        this.callback = callback;
    }

    public int getState() {
        return state;
    }

    /**
     * Moves the sheet at once to the state's position, then reports the slide (1 expanded, 0
     * collapsed) and the new state.
     */
    public void setState(int newState) {
        state = newState;
        if (sheet == null) {
            return;
        }
        ViewCompat.offsetTopAndBottom(sheet, targetTop(sheet) - sheet.getTop());
        if (callback != null) {
            callback.onSlide(sheet, state == STATE_EXPANDED ? 1f : 0f);
            callback.onStateChanged(sheet, state);
        }
    }

    private int targetTop(View child) {
        return state == STATE_EXPANDED ? expandedTop : -child.getHeight();
    }

    public interface TopSheetCallback {
        void onSlide(View view, float slideOffset);

        void onStateChanged(View view, int newState);
    }
}
