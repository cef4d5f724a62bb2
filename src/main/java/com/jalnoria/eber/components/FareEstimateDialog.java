/*
 * Fills a fare card for one vehicle type. The constructor inflates dialog_fare_estimate, caches
 * every view it writes and wires the close and route buttons to abstract hooks. setFareDetails
 * then writes all values in one pass: money uses the format for the currency code from
 * CurrencyHelper, and other numbers use at most two decimals. It also toggles rows by trip type,
 * surge and scheduling. Each call sets every text and visibility it touches, so calling it again
 * on the same dialog fully refreshes the card.
 */
package com.jalnoria.eber.components;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alianzago.user.R;

import java.text.NumberFormat;

import utils.Const;
import utils.CurrencyHelper;
import utils.GlideApp;
import utils.Utils;

/**
 * A vehicle type's prices and, once a destination is set (scheduling), the trip's estimate with
 * its route. The close button calls onCloseClick; the route button calls onRouteClick(true).
 * onRequestClick is there for the caller's override; no button of this dialog calls it.
 */
public abstract class FareEstimateDialog extends Dialog {

    private final ImageView typeImage;
    /**
     * Written only by setFareDetails; looked up once here so repeated calls skip the view search.
     */
    private final TextView typeNameText, basePriceText, distancePriceText, timePriceText,
            maxSpaceText, taxText, cancellationFeeText, surgeText, pickupText, destinationText,
            totalText, distanceText, timeText;
    /**
     * The two rows are hidden as a whole for fixed fares, and estimateLayout as a whole when not
     * scheduling.
     */
    private final View estimateLayout, distancePriceRow, timePriceRow;

    public FareEstimateDialog(Context context) {
        super(context);
        Utils.setDialogContentView(this, R.layout.dialog_fare_estimate);
        typeImage = findViewById(R.id.ivFareTypeImage);
        typeNameText = findViewById(R.id.tvFareTypeName);
        basePriceText = findViewById(R.id.tvFareBasePrice);
        distancePriceText = findViewById(R.id.tvFareDistancePrice);
        timePriceText = findViewById(R.id.tvFareTimePrice);
        maxSpaceText = findViewById(R.id.tvFareMaxSpace);
        taxText = findViewById(R.id.tvFareTax);
        cancellationFeeText = findViewById(R.id.tvFareCancellationFee);
        surgeText = findViewById(R.id.tvFareSurge);
        pickupText = findViewById(R.id.tvFarePickup);
        destinationText = findViewById(R.id.tvFareDestination);
        totalText = findViewById(R.id.tvFareTotal);
        distanceText = findViewById(R.id.tvFareDistance);
        timeText = findViewById(R.id.tvFareTime);
        estimateLayout = findViewById(R.id.llFareEstimate);
        distancePriceRow = findViewById(R.id.llFareDistancePrice);
        timePriceRow = findViewById(R.id.llFareTimePrice);
        findViewById(R.id.btnFareClose).setOnClickListener(v -> onCloseClick());
        findViewById(R.id.btnFareRoute).setOnClickListener(v -> onRouteClick(true));
    }

    /**
     * Trip types 11 to 13 are fixed fares, so the per-distance and per-minute prices are hidden
     * for them. Time is in minutes, distance in unitText.
     */
    public void setFareDetails(String typeName, double basePrice, double basePriceDistance,
                               double pricePerUnitDistance, double priceForTotalTime,
                               double maxSpace, double estimatedFareTotal,
                               double estimatedFareTime, String pickupAddress,
                               String destinationAddress, String currencyCode,
                               double estimatedFareDistance, double tax, String unitText,
                               double cancellationFee, String typeImageUrl, boolean scheduling,
                               double surgeMultiplier, boolean surge, int tripType) {
        Context context = getContext();
        NumberFormat currency = CurrencyHelper.getInstance().getCurrencyFormat(currencyCode);
        NumberFormat number = NumberFormat.getNumberInstance();
        // Caps plain numbers at two fraction digits with no forced zeros; in an English locale,
        // 3.456 shows as 3.46 and 4.0 as 4.
        number.setMaximumFractionDigits(2);
        typeNameText.setText(typeName);
        // The image path is joined to Const.BASE_URL; if the load fails, the ellipse drawable is
        // shown.
        GlideApp.with(context).load(Const.BASE_URL + typeImageUrl).error(R.drawable.ellipse)
                .into(typeImage);
        // Fills text_base_price_for in order with the formatted price, the covered distance and
        // the unit.
        basePriceText.setText(context.getString(R.string.text_base_price_for,
                currency.format(basePrice), number.format(basePriceDistance), unitText));
        distancePriceText.setText(context.getString(R.string.text_price_per,
                currency.format(pricePerUnitDistance), unitText));
        timePriceText.setText(context.getString(R.string.text_price_per,
                currency.format(priceForTotalTime), context.getString(R.string.text_unit_min)));
        // Any other type, including 0, shows both price rows.
        boolean fixedFare = tripType == 11 || tripType == 12 || tripType == 13;
        distancePriceRow.setVisibility(fixedFare ? View.GONE : View.VISIBLE);
        timePriceRow.setVisibility(fixedFare ? View.GONE : View.VISIBLE);
        // The cast truncates, so 4.0 and 4.7 both show as 4.
        maxSpaceText.setText(String.valueOf((int) maxSpace));
        // The tax value is shown as given, for example 7.5 becomes 7.5 in text_percent, not
        // multiplied by 100.
        taxText.setText(context.getString(R.string.text_percent, number.format(tax)));
        cancellationFeeText.setText(currency.format(cancellationFee));
        // The text is always filled and only its visibility follows the surge flag, so a nonzero
        // multiplier can still be hidden.
        surgeText.setText(context.getString(R.string.text_surge_multiplier, number.format(surgeMultiplier)));
        surgeText.setVisibility(surge ? View.VISIBLE : View.GONE);
        estimateLayout.setVisibility(scheduling ? View.VISIBLE : View.GONE);
        // Pickup, destination, total, distance and time are written even when the estimate section
        // is hidden.
        pickupText.setText(pickupAddress);
        destinationText.setText(destinationAddress);
        totalText.setText(currency.format(estimatedFareTotal));
        // For example, 12.345 with unit km gives "12.35 km".
        distanceText.setText(String.format("%s %s", number.format(estimatedFareDistance), unitText));
        timeText.setText(String.format("%s %s", number.format(estimatedFareTime),
                context.getString(R.string.text_unit_min)));
    }

    public abstract void onCloseClick();

    public abstract void onRequestClick();

    /**
     * The route button always passes true; other values come only from direct callers.
     */
    public abstract void onRouteClick(boolean isAccepted);
}
