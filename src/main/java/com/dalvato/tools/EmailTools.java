package com.dalvato.tools;

import android.text.TextUtils;
import android.util.Patterns;

import java.util.Locale;

/**
 * Email address checks.
 */
public class EmailTools {

    /**
     * An empty address passes, so that the callers' own check for an empty address answers it.
     *
     * @return false if the address is not well formed or holds upper case letters
     */
    public static boolean isEmailValidAndLowercase(String a_Email) {
        if (TextUtils.isEmpty(a_Email)) {
            return true;
        }
        return Patterns.EMAIL_ADDRESS.matcher(a_Email).matches()
                && a_Email.equals(a_Email.toLowerCase(Locale.ROOT));
    }
}
