package com.dalvato.tools;

/**
 * Password tools returns boolean value based on the password given
 * 
 * 
 */
public class PasswordTools {

    /**
     * Array of all uppercase characters, used for the complex password
     * validation
     */
    private static final char[] UPPER_CHAR = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

    /**
     * Array of all lowercase characters, used for the complex password
     * validation
     */
    private static final char[] LOWER_CHAR = "abcdefghijklmnopqrstuvwxyz".toCharArray();

    /**
     * Array of all number characters, used for the complex password validation
     */
    private static final char[] NUMBR_CHAR = "0123456789".toCharArray();

    /**
     * Array of all special characters, used for the complex password validation
     */
    private static final char[] SPECI_CHAR = "$!+-#?_%&".toCharArray();

    /**
     * Test whether passcode is valid for multi data check, i.e. must contains 2
     * of these types: Mixed case alpha, Number or Special
     * 
     * @param a_strpass
     * @return boolean
     */
    public static boolean isValid(String a_strpass) {
        // Scores up to 3 points. The mixed-case point needs at least one lowercase and one
        // uppercase letter, since the string must differ from both case conversions. Example:
        // "abc1!" scores 2 and passes; "Abcdef" scores 1 and fails. A null password throws
        // NullPointerException.
        int pts = 0;
        String lowercase = a_strpass.toLowerCase();
        String uppercase = a_strpass.toUpperCase();

        if (!(a_strpass.equals(lowercase)) && !(a_strpass.equals(uppercase))) {
            pts++;
        }

        // Only the ASCII digits 0-9 count.
        if (contains(a_strpass, NUMBR_CHAR)) {
            pts++;
        }

        // Only the nine characters in SPECI_CHAR count as special.
        if (contains(a_strpass, SPECI_CHAR)) {
            pts++;
        }

        return (pts >= 2);
    }

    /**
     * Checks if the password contains any of the given characters
     * 
     * @param a_strpass password string
     * @param a_input characters to look for
     * @return boolean
     */
    public static boolean contains(String a_strpass, char[] a_input) {

        boolean bfound = false;
        // The loop stops at the first match; an empty a_input returns false.
        for (int i = 0; (i < a_input.length) && !bfound; i++) {
            if (a_strpass.indexOf("" + a_input[i]) != -1) {
                bfound = true;
            }
        }

        return bfound;
    }

    /**
     * Check if input contain uppercase.
     * 
     * @param password The input password
     * @return True is contains otherwise false.
     */
    public static boolean hasUppercase(String password) {

        // Character.isUpperCase also accepts non-ASCII letters, unlike the fixed arrays above.
        for (char c : password.toCharArray()) {
            if (Character.isUpperCase(c)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check if input contain lowercase.
     * 
     * @param password The input password
     * @return True is contains otherwise false.
     */
    public static boolean hasLowercase(String password) {

        for (char c : password.toCharArray()) {
            if (Character.isLowerCase(c)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check if input contain numeric.
     * 
     * @param password The input password
     * @return True is contains otherwise false.
     */
    public static boolean hasNumeric(String password) {

        for (char c : password.toCharArray()) {
            if (Character.isDigit(c)) {
                return true;
            }
        }
        return false;
    }
}
