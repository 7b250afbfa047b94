package com.mitera.kassa.lite.app;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class AppUtils {

    /**
     * Country calling codes by ISO country code, for the countries of the currencies the app
     * supports (RUB, EUR, USD, UAH, BYN, PLN, KZT, MDL, KGS, CNY).
     */
    private static final Map<String, String> DIAL_CODES = new HashMap<>();

    static {
        DIAL_CODES.put("RU", "7");
        DIAL_CODES.put("KZ", "7");
        DIAL_CODES.put("UA", "380");
        DIAL_CODES.put("BY", "375");
        DIAL_CODES.put("PL", "48");
        DIAL_CODES.put("MD", "373");
        DIAL_CODES.put("KG", "996");
        DIAL_CODES.put("CN", "86");
        DIAL_CODES.put("US", "1");
        DIAL_CODES.put("AT", "43");
        DIAL_CODES.put("BE", "32");
        DIAL_CODES.put("DE", "49");
        DIAL_CODES.put("EE", "372");
        DIAL_CODES.put("ES", "34");
        DIAL_CODES.put("FI", "358");
        DIAL_CODES.put("FR", "33");
        DIAL_CODES.put("GR", "30");
        DIAL_CODES.put("IE", "353");
        DIAL_CODES.put("IT", "39");
        DIAL_CODES.put("LT", "370");
        DIAL_CODES.put("LV", "371");
        DIAL_CODES.put("NL", "31");
        DIAL_CODES.put("PT", "351");
    }

    private static AppUtils mThis;

    private AppUtils() {
    }

    public static AppUtils getInstance() {
        if (mThis == null) {
            mThis = new AppUtils();
        }
        return mThis;
    }

    /**
     * Calling code of the user's country without the plus, e.g. "7" for Russia. The country is
     * taken from the SIM, then from the mobile network, then from the default locale. Returns an
     * empty string for a country missing from the table.
     */
    public String getCountryDialCode(Context context) {
        String country = "";
        TelephonyManager telephonyManager =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            country = telephonyManager.getSimCountryIso();
            if (country == null || country.isEmpty()) {
                country = telephonyManager.getNetworkCountryIso();
            }
        }
        if (country == null || country.isEmpty()) {
            country = Locale.getDefault().getCountry();
        }

        String dialCode = DIAL_CODES.get(country.toUpperCase(Locale.US));
        return dialCode != null ? dialCode : "";
    }

    /**
     * Opens the soft keyboard for a view that has focus.
     */
    public void showSoftKeyboard(Activity activity, View view) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

}
