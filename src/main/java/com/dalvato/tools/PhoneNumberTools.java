package com.dalvato.tools;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;

import java.util.Locale;

/**
 * Phone Number parser
 * 
 */
public final class PhoneNumberTools {

    private static final String TAG = "PhoneNumberTools - ";

    /**
     * Phone Number unknown format
     */
    public static final int PHONENUMBER_FORMAT_UNKNOWN = 0x00000000;

    /**
     * Phone Number national format
     */
    public static final int PHONENUMBER_FORMAT_NATIONAL = 0x00000001;

    /**
     * Phone Number international format
     */
    public static final int PHONENUMBER_FORMAT_INTERNATIONAL = 0x00000002;

    /**
     * Phone Number international with + format
     */
    public static final int PHONENUMBER_FORMAT_INTERNATIONAL_WITH_PLUS = 0x00000003;

    /**
     * Phone Number international with 00 format
     */
    public static final int PHONENUMBER_FORMAT_INTERNATIONAL_WITH_DOUBLE_ZERO = 0x00000004;


    /**
     * Phone number unknown call
     */
    public static final int PHONENUMBER_UNKNOWN_CALL = 0x00000005;

    /**
     * Prefix Minimum size
     */
    public static final int MINIMUM_PHONENUMBER_LENGHT = 4;

    /**
     * International call prefix
     */
    public static final String PLUS = "+";

    /**
     * Zero
     */
    public static final String ZERO = "0";

    /**
     * International call prefix
     */
    public static final String DOUBLE_ZERO = "00";

    /**
     * Filter characters into phone numbers
     */
    public static final String FILTER = "[ -]";

    /**
     * Filter (Using RegExp) the input string to remove unused characters from
     * it.
     * 
     * @param a_PhoneNumber the input string
     * @return the string filtered.
     */
    public static String filterPhoneNumber(String a_PhoneNumber) {
        // The hidden markers "-1" and "-2" are returned unchanged, because removing the dash would
        // turn them into "1" and "2". A null input reaches replaceAll and throws
        // NullPointerException.
        if (!isHiddenPhoneNumber(a_PhoneNumber)) {
            return a_PhoneNumber.replaceAll(FILTER, "");
        }

        return a_PhoneNumber;
    }

    /**
     * Tell wether the string passed in parameter is only composed of numerics
     * 
     * @param a_Str the string to check
     * @return boolean value.
     */
    public static boolean isOnlyNumeric(String a_Str) {
        boolean result = false;
        // Null and empty input give false. Only ASCII digits pass, so a "+" or any letter fails.
        if (a_Str != null && a_Str.length() != 0) {
            char[] chars = a_Str.toCharArray();
            for (int x = 0; x < chars.length; x++) {
                char c = chars[x];
                if ((c < '0') || (c > '9')) {
                    return result;
                }
            }
            result = true;
        }
        return result;
    }

    /**
     * Tell wether the string passed in parameter is the representation of an
     * international phone number
     * 
     * @param a_PhoneNumber the string to check
     * @return boolean value.
     */
    public static boolean isInternationalPhoneNumber(String a_PhoneNumber) {
        boolean result = false;
        if (!isHiddenPhoneNumber(a_PhoneNumber)) {
            String phoneNumber = filterPhoneNumber(a_PhoneNumber);
            // Length is checked after filtering. Example: "+33 1" becomes "+331", whose length of
            // 4 passes.
            if (phoneNumber != null && phoneNumber.length() >= MINIMUM_PHONENUMBER_LENGHT) {
                if ((phoneNumber.startsWith(PLUS) && phoneNumber.charAt(1) != '0') || phoneNumber.startsWith(DOUBLE_ZERO)) {
                    if (phoneNumber.length() >= MINIMUM_PHONENUMBER_LENGHT) {
                        // Only the first character is dropped; for a "00" number the second zero
                        // stays and counts as a digit. Example: "+33612345678" is true.
                        result = PhoneNumberTools.isOnlyNumeric(phoneNumber.substring(1));
                    }
                }
            }
        }

        return result;
    }

    /**
     * Tell wether the string passed in parameter is the representation of a
     * national phone number
     * 
     * @param a_PhoneNumber the string to check
     * @return boolean value.
     */
    public static boolean isNationalPhoneNumber(String a_PhoneNumber) {
        boolean result = false;

        // Hidden numbers count as national.
        if (isHiddenPhoneNumber(a_PhoneNumber)) {
            result = true;
        } else {
            String phoneNumber = filterPhoneNumber(a_PhoneNumber);
            // Example: "06 12-34" becomes "061234", which is true.
            result = !phoneNumber.startsWith(PLUS) && !phoneNumber.startsWith(DOUBLE_ZERO) && PhoneNumberTools.isOnlyNumeric(phoneNumber);
        }

        return result;
    }

    /**
     * Tell wether the string passed in parameter is the representation of an
     * international or national phone number.
     * 
     * @param a_PhoneNumber the string to check
     * @return boolean value.
     * 
     */
    public static boolean isPhoneNumber(String a_PhoneNumber) {
        // The called methods filter again, which changes nothing because the filter result has no
        // spaces or dashes left.
        String phoneNumber = filterPhoneNumber(a_PhoneNumber);
        return isNationalPhoneNumber(phoneNumber) || isInternationalPhoneNumber(phoneNumber);
    }

    /**
     * Tell if a phone number is a valid MSISDN string
     * 
     * @param a_PhoneNumber the phone number to check.
     * @param a_CountryCode the country calling code.
     * @return true if the number is valid
     */
    public static boolean isValidMsisdn(String a_PhoneNumber, String a_CountryCode) {
        boolean result = false;

        int ccLength = 0;
        String cc = "";

        if (a_CountryCode != null) {
            ccLength = a_CountryCode.length();
        }

        // The number must have at least 5 characters.
        if (a_PhoneNumber.length() > MINIMUM_PHONENUMBER_LENGHT) {
            if (a_PhoneNumber.startsWith("00")) {
                // Length of international prefix = 2
                if (a_PhoneNumber.length() > (2 + ccLength)) {
                    // If the number is too short, cc stays "" and matches only an empty country
                    // code.
                    cc = a_PhoneNumber.substring(2, 2 + ccLength);
                }
                // MSISDN is limited to 15 digits
                if ((a_PhoneNumber.length() <= (2 + ccLength + 15)) && cc.equalsIgnoreCase(a_CountryCode)) {
                    result = PhoneNumberTools.isOnlyNumeric(a_PhoneNumber.substring(2));
                }
            } else if (a_PhoneNumber.startsWith(ZERO)) {
                // MSISDN is limited to 16 digits for single zero prefix
                if (a_PhoneNumber.length() <= 16) {
                    result = PhoneNumberTools.isOnlyNumeric(a_PhoneNumber.substring(1));
                }
            } else if (a_PhoneNumber.startsWith(PLUS)) {
                // Length of international prefix = 1
                if (a_PhoneNumber.length() > 1) {
                    // Example with code "33": "+33612345678" gives cc "33".
                    cc = a_PhoneNumber.substring(1, 1 + ccLength);
                }
                // MSISDN is limited to 15 digits
                if ((a_PhoneNumber.length() <= (1 + ccLength + 15)) && cc.equalsIgnoreCase(a_CountryCode)) {
                    result = PhoneNumberTools.isOnlyNumeric(a_PhoneNumber.substring(1));
                }
            } else {
                // MSISDN is limited to 15 digits
                if (a_PhoneNumber.length() <= 15) {
                    result = PhoneNumberTools.isOnlyNumeric(a_PhoneNumber);
                }
            }
        }

        return result;
    }

    /**
     * Format a phone number as MSISDN string
     * 
     * @param a_PhoneNumber the phone number to format.
     * @param a_CountryCode the country calling code.
     * @return the formated number
     */
    public static String getFormatedPhoneNumber(String a_PhoneNumber, String a_CountryCode) {
        String newFormated_PhoneNumber;

        // Results carry no prefix. Example with code "33": "0612345678" gives "33612345678",
        // "0044..." gives "44...", "+44..." gives "44...", and "612..." gives "33612...".
        if (a_PhoneNumber.startsWith(ZERO)) {
            // C'est un numero nationale à transformer en numero MSISDN
            if (a_PhoneNumber.charAt(1) == '0') {
                // C'est un numero nationale avec 00 au début
                newFormated_PhoneNumber = a_PhoneNumber.substring(2);
            } else {
                // C'est un numero nationale avec 0 au début
                newFormated_PhoneNumber = a_CountryCode + a_PhoneNumber.substring(1);
            }
        } else if (a_PhoneNumber.startsWith(PLUS)) {
            // C'est un numero international à transformer en numero MSISDN
            newFormated_PhoneNumber = a_PhoneNumber.substring(1);
        } else {
            // C'est un numero sans prefixe, on ajoute l'indicatif
            newFormated_PhoneNumber = a_CountryCode + a_PhoneNumber;
        }

        return newFormated_PhoneNumber;
    }

    /**
     * Tell wether the string passed in parameter is the representation of an
     * international phone number prefix
     * 
     * @param a_Prefix the string to check
     * @return boolean value.
     */
    public static boolean isInternationalPrefix(String a_Prefix) {
        boolean result = false;
        String prefix = filterPhoneNumber(a_Prefix);
        // The prefix needs at least 2 characters, e.g. "+3" or "00".
        if (prefix != null && prefix.length() >= (MINIMUM_PHONENUMBER_LENGHT - 2)) {
            if ((prefix.startsWith(PLUS) && prefix.charAt(1) != '0') || prefix.startsWith(DOUBLE_ZERO)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Return the format of the phone number passed in parameter. Must be
     * constrols with PHONENUMBER_FORMAT_XXX constants.
     * 
     * @param a_PhoneNumber the phone number to analyse
     * @return the format found.
     */
    public static int getPhoneNumberFormat(String a_PhoneNumber) {
        int format = PHONENUMBER_FORMAT_UNKNOWN;

        String phoneNumber = filterPhoneNumber(a_PhoneNumber);

        // Hidden status is tested on the raw input, because filtering removes the dash in "-1" and
        // "-2".
        if (isHiddenPhoneNumber(a_PhoneNumber)) {
            format = PHONENUMBER_UNKNOWN_CALL;
        } else if (isInternationalPhoneNumber(phoneNumber)) {
            // An international number always starts with "+" or "00", so one of the branches below
            // always replaces this plain INTERNATIONAL value.
            format = PHONENUMBER_FORMAT_INTERNATIONAL;
            if (phoneNumber.startsWith(PLUS)) {
                format = PHONENUMBER_FORMAT_INTERNATIONAL_WITH_PLUS;
            }
            else if (phoneNumber.startsWith(DOUBLE_ZERO)) {
                format = PHONENUMBER_FORMAT_INTERNATIONAL_WITH_DOUBLE_ZERO;
            }
        } else if (isNationalPhoneNumber(phoneNumber)) {
            format = PHONENUMBER_FORMAT_NATIONAL;
        }

        return format;
    }

    /**
     * Return the international number format according to the constants format
     * available in the Class. (PhoneNumberTools.PHONENUMBER_FORMAT_XXX)
     * 
     * @param a_InternationalPrefix the prefix to be changed
     * @param a_InternationalFormat the new format
     * @return the adapted international prefix
     */
    public static String buildInternationalPrefix(String a_InternationalPrefix, int a_InternationalFormat) {
        String internationalPrefix = filterPhoneNumber(a_InternationalPrefix);

        // Example: "+33" with DOUBLE_ZERO gives "0033", "0033" with PLUS gives "+33", and "33"
        // gives "0033" or "+33". Any other format gives "".
        switch (a_InternationalFormat) {
        case PHONENUMBER_FORMAT_INTERNATIONAL_WITH_DOUBLE_ZERO:
            if (!internationalPrefix.startsWith(DOUBLE_ZERO)) {
                if (internationalPrefix.startsWith(PLUS)) {
                    internationalPrefix = internationalPrefix.substring(1);
                }
                internationalPrefix = DOUBLE_ZERO + internationalPrefix;
            }
            break;
        case PHONENUMBER_FORMAT_INTERNATIONAL_WITH_PLUS:
            if (!internationalPrefix.startsWith(PLUS)) {
                if (internationalPrefix.startsWith(DOUBLE_ZERO)) {
                    internationalPrefix = internationalPrefix.substring(2);
                }
                internationalPrefix = PLUS + internationalPrefix;
            }
            break;
        default:
            internationalPrefix = "";
            break;
        }

        return internationalPrefix;
    }

    /**
     * Return number format
     * 
     * @param a_InternationalPrefix the prefix
     * @param a_NationalPhoneNumber the phone number in national format
     * @param a_InternationalFormat the desided format
     * @return PhoneNumber
     */
    public static String buildInternationalPhoneNumber(String a_InternationalPrefix, String a_NationalPhoneNumber, int a_InternationalFormat) {
        if (!isHiddenPhoneNumber(a_NationalPhoneNumber)) {
            String nationalPhoneNumber = filterPhoneNumber(a_NationalPhoneNumber);
            String internationalPrefix = filterPhoneNumber(a_InternationalPrefix);

            // The national trunk zero is dropped. Example: "+33" with "0612345678" and PLUS gives
            // "+33612345678".
            if (nationalPhoneNumber.startsWith(ZERO)) {
                nationalPhoneNumber = nationalPhoneNumber.substring(1);
            }
            internationalPrefix = buildInternationalPrefix(internationalPrefix, a_InternationalFormat);
            a_NationalPhoneNumber = internationalPrefix + nationalPhoneNumber;
        }

        return a_NationalPhoneNumber;
    }

    /**
     * Remove the Country Prefix of a contact phone number
     * 
     * @param a_PhoneNumber the phoneNumber with the prefix
     * @return the phone number without the prefix
     */
    public static String removePrefix(String a_PhoneNumber) {

        String phoneNumberNoPrefix = null;

        if (a_PhoneNumber == null) {
            Log.e("VODAFONEBACKUP", TAG + "removePrefix: phoneNumber IS NULL");
        } else {
            if (!isHiddenPhoneNumber(a_PhoneNumber) && !TextUtils.isEmpty(a_PhoneNumber)) {
                phoneNumberNoPrefix = a_PhoneNumber.replace(" ", "").replace("-", "");

                // Assumes a two-digit country code: "00" plus two digits are cut (4 characters),
                // or "+" plus two digits (3 characters). Example: "+33612345678" gives
                // "612345678". Returns null for null, empty or hidden input.
                if (phoneNumberNoPrefix.startsWith(DOUBLE_ZERO)) {
                    if (phoneNumberNoPrefix.length() > 4)
                        phoneNumberNoPrefix = phoneNumberNoPrefix.substring(4);
                } else if (phoneNumberNoPrefix.startsWith(ZERO)) {
                    phoneNumberNoPrefix = phoneNumberNoPrefix.substring(1);
                } else if (phoneNumberNoPrefix.startsWith(PLUS)) {
                    if (phoneNumberNoPrefix.length() > 3)
                        phoneNumberNoPrefix = phoneNumberNoPrefix.substring(3);
                }
            } else {
                Log.e("VODAFONEBACKUP", TAG + "removePrefix: unknow number");
            }
        }

        return phoneNumberNoPrefix;

    }

    /**
     * Replace the national or 00 prefix of a phone number with a + prefix
     * 
     * @param a_PhoneNumber the phone number
     * @param a_InternationalPrefix the country code used for national numbers
     * @return the phone number with a + prefix
     */
    public static String replacePrefix(String a_PhoneNumber, String a_InternationalPrefix) {
        String formattedNumber = null;

        if (a_PhoneNumber == null) {
            Log.e("VODAFONEBACKUP", TAG + "getJID: phoneNumber IS NULL");
        } else {

            formattedNumber = a_PhoneNumber.replace(" ", "").replace("-", "");

            // Example with prefix "33": "0612345678" gives "+33612345678".
            if (formattedNumber.startsWith(ZERO) && !formattedNumber.startsWith(DOUBLE_ZERO)) {
                formattedNumber = PLUS + a_InternationalPrefix + formattedNumber.substring(1);
            }

            if (formattedNumber.startsWith(DOUBLE_ZERO)) {
                formattedNumber = PLUS + formattedNumber.substring(2);
            }
        }

        return formattedNumber;
    }

    /**
     * Tell wether the string passed in parameter is the representation of a
     * hidden number
     * 
     * @param a_PhoneNumber the string to check
     * @return boolean value.
     */
    public static boolean isHiddenPhoneNumber(String a_PhoneNumber) {
        // Only the exact strings "-1" and "-2" mark hidden numbers; null and empty give false.
        return !TextUtils.isEmpty(a_PhoneNumber) && (a_PhoneNumber.equals("-1") || a_PhoneNumber.equals("-2"));
    }

    /**
     * Get international prefix
     * 
     * @param context building context
     * @param a_CountryCodeTab table with the country codes
     * @param a_CountryPrefixTab table with the prefixes
     * @return international prefix
     */
    public static String getInternationalPrefixFromLocaleOrSim(Context context, String a_CountryCodeTab[], String a_CountryPrefixTab[]) {
        String countryCodeSim = "";
        String countryCodeLocale = "";
        TelephonyManager mTelephonyManager = (TelephonyManager) (context.getSystemService(Context.TELEPHONY_SERVICE));

        Locale loc = null;
        Resources res = context.getResources();
        Configuration conf = res.getConfiguration();
        if (conf != null) {
            loc = conf.locale;
        }

        // The two arrays are parallel, so a_CountryPrefixTab must be at least as long as
        // a_CountryCodeTab. There is no break, so a later match overwrites an earlier one. A code
        // matching the SIM is not also recorded for the locale.
        for (int i = 0; i < a_CountryCodeTab.length; i++) {
            if (mTelephonyManager.getSimCountryIso().equalsIgnoreCase(a_CountryCodeTab[i])) {
                countryCodeSim = a_CountryPrefixTab[i];
            } else if (loc.getCountry().equalsIgnoreCase(a_CountryCodeTab[i])) {
                countryCodeLocale = a_CountryPrefixTab[i];
            }
        }

        // The SIM country wins, then the locale, then "001".
        if (countryCodeSim.equalsIgnoreCase("") && countryCodeLocale.equalsIgnoreCase("")) {
            // default "001"
            countryCodeSim = "001";
        } else if (countryCodeSim.equalsIgnoreCase("")) {
            countryCodeSim = countryCodeLocale;
        }

        return countryCodeSim;
    }

    /**
     * Normalize the phone number by adding a + in front of it if it starts
     * with neither +, 00 nor 0
     * 
     * @param a_PhoneNumber the phone number
     * @return normalized number
     */
    public static String normalizePhoneNumber(String a_PhoneNumber) {
        String number = a_PhoneNumber;

        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "number not normalized = " + number);
        }

        // Example: "33612" gives "+33612". "0612" and a single character are returned unchanged.
        if (a_PhoneNumber.length() > 1 && a_PhoneNumber.charAt(0) != '+' && !a_PhoneNumber.substring(0, 2).equals(DOUBLE_ZERO) && a_PhoneNumber.charAt(0) != '0') {
            number = PLUS.concat(a_PhoneNumber);
        }

        if (AppConfig.DEBUG) {
            Log.d("VODAFONEBACKUP", TAG + "number normalized = " + number);
        }
        return number;
    }

}
