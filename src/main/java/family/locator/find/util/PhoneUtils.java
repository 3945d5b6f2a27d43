/*
 * Handles phone sign-in and phone-number normalization. startPhoneLogin launches the FirebaseUI
 * phone flow and defaults the country to US when no SIM is present. formatPhoneNumber parses a
 * number against the region of the calling code chosen by getCountryCode, which tries the network
 * country, then the system locale, then falls back to 1.
 */
package family.locator.find.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.firebase.ui.auth.AuthUI;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import family.locator.find.R;
import androidx.core.os.ConfigurationCompat;

public class PhoneUtils {
    public static void startPhoneLogin(Activity activity, int requestCode) {
        AuthUI.IdpConfig.PhoneBuilder builder = new AuthUI.IdpConfig.PhoneBuilder();
        // Any SIM state other than absent leaves FirebaseUI's own country default in place.
        if (!hasSim(activity)) {
            builder.setDefaultCountryIso("US");
        }
        List<AuthUI.IdpConfig> providers = Collections.singletonList(builder.build());
        AuthUI.SignInIntentBuilder builder2 = AuthUI.getInstance().createSignInIntentBuilder();
        ((AuthUI.SignInIntentBuilder) builder2).setAvailableProviders(providers);
        ((AuthUI.SignInIntentBuilder) builder2).setTheme(R.style.AppTheme_AuthUI);
        // The sign-in outcome comes back to the activity's onActivityResult under requestCode.
        activity.startActivityForResult(((AuthUI.SignInIntentBuilder) builder2).build(), requestCode);
    }

    public static String formatPhoneNumber(Context context, String number) {
        try {
            int countryCode = getCountryCode(context);
            // The region matters only for numbers written without a leading plus; numbers with one
            // keep their own country. For calling code 1 the region used is US, the main region
            // libphonenumber assigns to that code.
            Phonenumber.PhoneNumber phoneNumber = PhoneNumberUtil.getInstance().parse(number, PhoneNumberUtil.getInstance().getRegionCodeForCountryCode(countryCode));
            if (PhoneNumberUtil.getInstance().isValidNumber(phoneNumber)) {
                StringBuilder stringBuilder = new StringBuilder();
                // Builds "+", then the country code, then the national digits, for example "+44"
                // followed by the national number.
                stringBuilder.append("+");
                stringBuilder.append(phoneNumber.getCountryCode());
                stringBuilder.append(phoneNumber.getNationalNumber());
                number = stringBuilder.toString();
            } else {
                // Numbers that parse but fail validation return null, and so do unparseable
                // numbers in the catch below.
                number = null;
            }
            return number;
        } catch (NumberParseException numberParseException) {
            numberParseException.printStackTrace();
            number = null;
        }
        return number;
    }

    public static int getCountryCode(Context context) {
        int countryCode;
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                String networkCountryIso = telephonyManager.getNetworkCountryIso();
                if (!TextUtils.isEmpty(networkCountryIso)) {
                    // libphonenumber returns 0 for a region it doesn't know, which falls through
                    // to the locale lookup. For example, network ISO "gb" is uppercased to "GB"
                    // and gives 44.
                    countryCode = PhoneNumberUtil.getInstance()
                            .getCountryCodeForRegion(networkCountryIso.toUpperCase());
                } else {
                    countryCode = 0;
                }
            } else {
                countryCode = 0;
            }
        } catch (Exception e) {
            countryCode = 0;
        }

        // No network country: fall back to the system locale's country
        if (countryCode == 0) {
            try {
                Locale locale;
                try {
                    // Takes the first locale of the system configuration, falling back to the JVM
                    // default if that lookup throws.
                    locale = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0);
                } catch (Exception e) {
                    locale = Locale.getDefault();
                }
                String country = locale.getCountry();
                if (!TextUtils.isEmpty(country)) {
                    countryCode = PhoneNumberUtil.getInstance().getCountryCodeForRegion(country);
                }
            } catch (Exception e) {
                // keep the code found so far
            }
        }

        // Default to country code 1 when nothing could be determined
        return countryCode == 0 ? 1 : countryCode;
    }

    public static boolean hasSim(Context context) {
        boolean bool;
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Every state other than SIM_STATE_ABSENT, including unknown or locked states, counts as
        // having a SIM.
        if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_ABSENT) {
            bool = false;
        } else {
            bool = true;
        }
        return bool;
    }
}
