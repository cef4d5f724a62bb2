/*
 * Shows a page whose only content is the invoice title string.
 */
package fragments;

import com.alianzago.user.R;

public class InvoiceFragment extends PlainTitleFragment {

    @Override
    protected int getTitleId() {
        return R.string.text_invoice;
    }
}
