/*
 * Binds each CityType to a row showing its type name, its image loaded with Glide from the
 * backend, and the row's selected state taken from isSelected. In rental mode, rows are also
 * dimmed through alpha. setRentalMode only stores the flag, and onBindViewHolder reads it on each
 * bind.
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
import com.jalnoria.eber.models.datamodels.CityType;

import java.util.ArrayList;

import utils.Const;
import utils.GlideApp;

/**
 * The city's vehicle types, the selected one marked. In rental mode the types without packages
 * are dimmed; positions always match the list.
 */
public class VehicleTypeAdapter extends RecyclerView.Adapter<VehicleTypeAdapter.TypeHolder> {

    private final Context context;
    private final ArrayList<CityType> cityTypes;
    private boolean rentalMode;

    public VehicleTypeAdapter(Context context, ArrayList<CityType> cityTypes) {
        this.context = context;
        this.cityTypes = cityTypes;
    }

    public void setRentalMode(boolean rentalMode) {
        // This does not notify the adapter, so rows already on screen keep their old alpha until
        // the caller refreshes them.
        this.rentalMode = rentalMode;
    }

    @Override
    public TypeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TypeHolder(LayoutInflater.from(context).inflate(R.layout.item_vehicle_type, parent, false));
    }

    @Override
    public void onBindViewHolder(TypeHolder holder, int position) {
        CityType cityType = cityTypes.get(position);
        holder.name.setText(cityType.getTypeDetails().getTypename());
        holder.itemView.setSelected(cityType.isSelected);
        // For example, with rental mode on and a type whose rental list is null or empty, the
        // alpha is 0.4. Every other case, including rental mode off, gives 1. Dimmed rows stay
        // bound at their positions rather than being removed.
        holder.itemView.setAlpha(rentalMode && (cityType.getRentalTypes() == null
                || cityType.getRentalTypes().isEmpty()) ? 0.4f : 1f);
        // The image path is relative and gets Const.BASE_URL prefixed. If the load fails, the
        // ellipse drawable is shown instead.
        GlideApp.with(context).load(Const.BASE_URL + cityType.getTypeDetails().getTypeImageUrl())
                .error(R.drawable.ellipse).into(holder.image);
    }

    @Override
    public int getItemCount() {
        return cityTypes.size();
    }

    static class TypeHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final ImageView image;

        TypeHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.tvVehicleTypeName);
            image = itemView.findViewById(R.id.ivVehicleTypeImage);
        }
    }
}
