/*
 * Stand-in for Sinch's PhoneNumberUtils (com.sinch.verification), which is not served here.
 * Formatting hands on to the platform's android.telephony.PhoneNumberUtils (null for a number it
 * does not take as valid); the default country is the SIM's, else the locale's.
 */
package com.sinch.verification;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.Locale;

public final class PhoneNumberUtils {

    private PhoneNumberUtils() {
    }

    public static String formatNumberToE164(String number, String countryIso) {
        return android.telephony.PhoneNumberUtils.formatNumberToE164(number, countryIso);
    }

    public static String getDefaultCountryIso(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String countryIso = telephonyManager.getSimCountryIso();
        if (countryIso == null || countryIso.isEmpty()) {
            countryIso = Locale.getDefault().getCountry();
        }
        return countryIso.toUpperCase(Locale.US);
    }
}
