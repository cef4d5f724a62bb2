/*
 * Lists CityTypeRental packages, each with its name, its base price formatted in CurrentTrip's
 * currency, and a radio button. selectedPosition is the only state kept. A row click stores that
 * row's position and rebinds every row, so only the radio at that position ends up checked.
 * Callers read the choice through getSelectedPosition.
 */
package adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alianzago.user.R;
import com.jalnoria.eber.models.datamodels.CityTypeRental;
import com.jalnoria.eber.models.singleton.CurrentTrip;

import java.util.ArrayList;

import utils.CurrencyHelper;

/**
 * The rental packages of a vehicle type, one choosable at a time; -1 while none is chosen.
 */
public class RentalPackageAdapter extends RecyclerView.Adapter<RentalPackageAdapter.PackageHolder> {

    private final ArrayList<CityTypeRental> rentalTypes;
    private int selectedPosition = -1;

    public RentalPackageAdapter(ArrayList<CityTypeRental> rentalTypes) {
        this.rentalTypes = rentalTypes;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    @Override
    public PackageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is inflated from the parent's context because this adapter holds no context of
        // its own.
        return new PackageHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_rental_package, parent, false));
    }

    @Override
    public void onBindViewHolder(final PackageHolder holder, int position) {
        CityTypeRental rental = rentalTypes.get(position);
        holder.name.setText(rental.getTypename());
        holder.price.setText(CurrencyHelper.getInstance()
                .getCurrencyFormat(CurrentTrip.getInstance().getCurrencyCode()).format(rental.getBasePrice()));
        // The radio is set from selectedPosition on every bind, so a recycled holder never keeps
        // the check of the row it showed before.
        holder.radio.setChecked(position == selectedPosition);
        holder.itemView.setOnClickListener(v -> {
            // The position is read when the click happens, not captured at bind time, so the
            // stored index stays right even if the list shifted since the row was bound.
            selectedPosition = holder.getAdapterPosition();
            // A full rebind is needed to uncheck the old radio. For example, choosing row 2 after
            // row 0 redraws both.
            notifyDataSetChanged();
        });
    }

    @Override
    public int getItemCount() {
        return rentalTypes.size();
    }

    static class PackageHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView price;
        final RadioButton radio;

        PackageHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.tvRentalPackageName);
            price = itemView.findViewById(R.id.tvRentalPackagePrice);
            radio = itemView.findViewById(R.id.rbRentalPackage);
        }
    }
}
