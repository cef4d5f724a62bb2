package utils;

import android.text.TextUtils;

import java.text.NumberFormat;
import java.util.Currency;

/**
 * Formats amounts in a trip's currency.
 */
public class CurrencyHelper {

    private static CurrencyHelper instance;

    private CurrencyHelper() {
    }

    public static CurrencyHelper getInstance() {
        if (instance == null) {
            instance = new CurrencyHelper();
        }
        return instance;
    }

    /**
     * A format with the symbol of the ISO 4217 code and two decimals; an empty code (no trip loaded
     * yet) keeps the device's currency.
     */
    public NumberFormat getCurrencyFormat(String currencyCode) {
        NumberFormat format = NumberFormat.getCurrencyInstance();
        if (!TextUtils.isEmpty(currencyCode)) {
            format.setCurrency(Currency.getInstance(currencyCode));
        }
        format.setMinimumFractionDigits(2);
        format.setMaximumFractionDigits(2);
        return format;
    }
}
