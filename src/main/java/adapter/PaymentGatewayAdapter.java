/*
 * Feeds a Spinner with PaymentGateway objects, using the platform's simple spinner layouts for the
 * closed view and the dropdown rows. Both view paths go through withName, so the text shows the
 * gateway's name rather than ArrayAdapter's default, which is the item's toString.
 */
package adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jalnoria.eber.models.datamodels.PaymentGateway;

import java.util.ArrayList;

/**
 * The trip's payment gateways (plus cash) for a Spinner, each shown by its name.
 */
public class PaymentGatewayAdapter extends ArrayAdapter<PaymentGateway> {

    public PaymentGatewayAdapter(Context context, ArrayList<PaymentGateway> paymentGateways) {
        super(context, android.R.layout.simple_spinner_item, paymentGateways);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return withName(super.getView(position, convertView, parent), position);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return withName(super.getDropDownView(position, convertView, parent), position);
    }

    /**
     * The cast relies on the root of the simple spinner layouts being a TextView; a layout with
     * any other root would make it fail.
     */
    private View withName(View view, int position) {
        ((TextView) view).setText(getItem(position).getName());
        return view;
    }
}
