/*
 * Shows a page whose only content is the feedback title string.
 */
package fragments;

import com.alianzago.user.R;

public class FeedbackFragment extends PlainTitleFragment {

    @Override
    protected int getTitleId() {
        return R.string.text_feedback;
    }
}
