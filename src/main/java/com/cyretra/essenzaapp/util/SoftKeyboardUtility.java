/*
 * Hides the soft keyboard by passing the focused view's window token to the input method service,
 * logging and returning early when the activity, the service or the focus is missing.
 */
package com.cyretra.essenzaapp.util;

import android.app.Activity;
import android.view.inputmethod.InputMethodManager;

/**
 * Util class for dealing with the soft keyboard
 */

public class SoftKeyboardUtility {

    // Hide soft keyboard
    public static void hideSoftKeyboard(Activity activity) {
        if (activity == null) {
            DebugLog.logVerbose("SoftKeyboardUtility", "activity is null, returning");
            return;
        }
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (inputMethodManager == null) {
            DebugLog.logVerbose("SoftKeyboardUtility", "inputMethodManager is null, returning");
            return;
        }
        // The window token comes from the focused view, so with no focus there is nothing to hide
        // from.
        if (activity.getCurrentFocus() == null){
            DebugLog.logVerbose("SoftKeyboardUtility", "activity.getCurrentFocus() is null, returning");
            return;
        }
        inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
    }
}
