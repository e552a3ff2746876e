package com.ixnenex.droidutils.phone;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.StringUtils;
import com.ixnenex.droidutils.logging.Logger;
import com.ixnenex.droidutils.phone.mms.klinker.Utils;

import java.util.Locale;

/**
 * The device's own number and number normalization, on top of android.telephony.PhoneNumberUtils.
 */
public class PhoneNumberUtils {

    private static final String TAG = PhoneNumberUtils.class.getSimpleName();
    private static final Logger logger = AppDelegateBase.getInstance().getLogger(TAG);

    private PhoneNumberUtils() {
    }

    /**
     * The line number the device reports, or null when it reports none or may not be asked.
     */
    public static String getCurrentPhoneNumber() {
        try {
            return Utils.getMyPhoneNumber(AppDelegateBase.getInstance());
        } catch (Exception e) {
            logger.e(e);
            return null;
        }
    }

    /**
     * Brings a number to the form the contacts database keeps as its normalized number, so that
     * numbers can be compared as strings: E.164 ("+13101234567") when the number is valid for the
     * device's country, else only the dialable characters. Applying it twice gives the same result.
     * Blank values, e-mail addresses and alphanumeric senders are returned unchanged.
     */
    public static String normalizeNumber(String number) {
        if (StringUtils.isBlank(number) || MmsSmsUtils.isEmailAddress(number) || number.matches(".*[A-Za-z].*")) {
            return number;
        }
        String dialable = android.telephony.PhoneNumberUtils.normalizeNumber(number);
        if (StringUtils.isBlank(dialable)) {
            return number;
        }
        String e164 = android.telephony.PhoneNumberUtils.formatNumberToE164(dialable, getCountryIso());
        return StringUtils.isBlank(e164) ? dialable : e164;
    }

    /**
     * Country of the SIM, else of the network, else of the default locale; upper case.
     */
    private static String getCountryIso() {
        String iso = null;
        TelephonyManager telephonyManager = (TelephonyManager) AppDelegateBase.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            iso = telephonyManager.getSimCountryIso();
            if (StringUtils.isBlank(iso)) {
                iso = telephonyManager.getNetworkCountryIso();
            }
        }
        if (StringUtils.isBlank(iso)) {
            iso = Locale.getDefault().getCountry();
        }
        return iso.toUpperCase(Locale.US);
    }
}
