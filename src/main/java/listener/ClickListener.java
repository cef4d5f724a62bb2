package listener;

import android.view.View;

/**
 * A click or long press on a list item, with its adapter position.
 */
public interface ClickListener {

    void onClick(View view, int position);

    void onLongClick(View view, int position);
}
