/*
 * Static checks for network state and form input. Empty fields get an inline error message, and
 * email text is matched against the platform pattern.
 */
package com.calbeto.qahwa.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Patterns;
import android.widget.EditText;
import android.widget.TextView;

public class CommonUtils {
    private static final String REQUIRED = "This field is required";

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // This is null when there is no active network, which counts as offline.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Sets an error on an empty field and answers false. */
    public static boolean validateFormField(EditText field, Context context) {
        return validateTVFormField(field, context);
    }

    /** Sets an error on an empty field and answers false. */
    public static boolean validateTVFormField(TextView field, Context context) {
        // The text is trimmed first, so a field holding only spaces counts as empty.
        if (TextUtils.isEmpty(field.getText().toString().trim())) {
            field.setError(REQUIRED);
            return false;
        }
        // Clears any error left by an earlier failed check.
        field.setError(null);
        return true;
    }

    public static boolean isValidEmail(String email) {
        // Null or empty text is rejected before the pattern runs.
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
