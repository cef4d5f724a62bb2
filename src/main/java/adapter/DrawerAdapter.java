/*
 * Shows nine drawer rows, each pairing a string title with a drawable icon taken from two static
 * arrays by the row's adapter position. Nothing is loaded or changed at runtime, so the row count
 * is simply the titles array's length and the list never needs a notify call.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alianzago.user.R;

/**
 * The drawer's nine items, in the order of MainDrawerActivity's click switch.
 */
public class DrawerAdapter extends RecyclerView.Adapter<DrawerAdapter.ItemHolder> {

    /**
     * TITLES and ICONS run in parallel: entry i of each belongs to row i. Adding, removing or
     * moving a row means editing both arrays at the same index. An ICONS array shorter than TITLES
     * would throw ArrayIndexOutOfBoundsException in onBindViewHolder.
     */
    private static final int[] TITLES = {
            R.string.text_profile, R.string.text_payments,
            R.string.text_my_bookings, R.string.text_history,
            R.string.text_documents, R.string.text_referral,
            R.string.text_settings, R.string.text_favourite_drivers,
            R.string.text_contact_us};
    private static final int[] ICONS = {
            R.drawable.ic_drawer_profile, R.drawable.ic_drawer_payment,
            R.drawable.ic_drawer_bookings, R.drawable.ic_drawer_history,
            R.drawable.ic_drawer_documents, R.drawable.ic_drawer_referral,
            R.drawable.ic_drawer_settings, R.drawable.ic_drawer_favourite_drivers,
            R.drawable.ic_drawer_contact_us};
    private final Context context;

    public DrawerAdapter(Context context) {
        this.context = context;
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is inflated with attachToRoot false because RecyclerView attaches it itself.
        return new ItemHolder(LayoutInflater.from(context).inflate(R.layout.item_drawer, parent, false));
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {
        holder.title.setText(TITLES[position]);
        holder.icon.setImageResource(ICONS[position]);
    }

    @Override
    public int getItemCount() {
        // The count comes from TITLES alone, which is why ICONS must be at least as long.
        return TITLES.length;
    }

    static class ItemHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final ImageView icon;

        /**
         * Both views are looked up once per holder and reused on every later bind of that holder.
         */
        ItemHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.tvDrawerItemTitle);
            icon = itemView.findViewById(R.id.ivDrawerItemIcon);
        }
    }
}
