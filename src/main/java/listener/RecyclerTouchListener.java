/*
 * The gesture detector watches the touches passed through onInterceptTouchEvent and reports a tap
 * there, while it calls onLongClick itself.
 */
package listener;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Turns taps and long presses on a RecyclerView's children into ClickListener calls. The touch
 * is never consumed, so the list still scrolls.
 */
public class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {

    private final ClickListener clickListener;
    private final GestureDetector gestureDetector;

    public RecyclerTouchListener(Context context, final RecyclerView recyclerView,
                                 final ClickListener clickListener) {
        this.clickListener = clickListener;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                // Returning true makes the detector's onTouchEvent return true for the tap's up
                // event, which is when onClick fires.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent event) {
                // The child is found at the press point; a press over empty space calls nothing,
                // and the position can be RecyclerView.NO_POSITION.
                View child = recyclerView.findChildViewUnder(event.getX(), event.getY());
                if (child != null) {
                    clickListener.onLongClick(child, recyclerView.getChildAdapterPosition(child));
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent event) {
        View child = recyclerView.findChildViewUnder(event.getX(), event.getY());
        // The detector is fed only events that land on a child, because the && skips it when child
        // is null.
        if (child != null && gestureDetector.onTouchEvent(event)) {
            clickListener.onClick(child, recyclerView.getChildAdapterPosition(child));
        }
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent event) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
