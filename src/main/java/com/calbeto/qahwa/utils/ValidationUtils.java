/*
 * Static input checks for email, password, a phone number against a country rule, and hex colour
 * text.
 */
package com.calbeto.qahwa.utils;

import android.content.Context;
import android.widget.EditText;

import com.calbeto.qahwa.models.PhoneRule;

public class ValidationUtils {
    public static boolean isValidMail(String email) {
        return CommonUtils.isValidEmail(email);
    }

    public static boolean isValidPassword(String password) {
        // Any non-empty text passes, including text made only of spaces.
        return password != null && !password.isEmpty();
    }

    /** The number must start with the rule's prefix and have its length; sets the field's error otherwise. */
    public static boolean validatePhone(EditText field, String number, PhoneRule rule, Context context) {
        if (rule == null) {
            field.setError("Select a country code");
            return false;
        }
        // A missing prefix counts as empty, and every number starts with that; with prefix 5 and
        // length 9, 512345678 passes and 41234567 fails.
        String startWith = rule.getStartWith() != null ? rule.getStartWith() : "";
        if (!number.startsWith(startWith) || number.length() != rule.getLength()) {
            field.setError("Invalid phone number");
            return false;
        }
        field.setError(null);
        return true;
    }

    public static boolean isValidHexaColor(String color) {
        // The whole string must match, so #1A2B3C and #FF1A2B3C pass and #FFF fails.
        return color.matches("#([0-9a-fA-F]{6}|[0-9a-fA-F]{8})");
    }
}
