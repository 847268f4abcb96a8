/*
 * Starts a commerce transaction on the main activity from the JSON object in the first argument,
 * hiding the soft keyboard first.
 */
package com.cyretra.essenzaapp.cordova.actions.commerce;

import com.cyretra.essenzaapp.cordova.actions.CordovaAction;
import com.cyretra.essenzaapp.util.DebugLog;
import com.cyretra.essenzaapp.util.SoftKeyboardUtility;

import org.json.JSONException;

public class BeginCommerceTransactionAction extends CordovaAction {
    @Override
    protected void runAction() {
        // A missing or null first argument is only logged, and the callback is not answered.
        if (getArgs().isNull(0)) {
            DebugLog.logError("BeginCommerceTransactionAction", "Cordova arguments at index zero is NULL!");
        } else {
            try {
                SoftKeyboardUtility.hideSoftKeyboard(getEssenzaActivity());
                // getJSONObject throws JSONException when the argument is present but is not an
                // object; the catch below logs it instead of passing it on.
                getMainActivity().startCommerceTransaction(getArgs().getJSONObject(0));

            } catch (JSONException e) {
                DebugLog.logErrorWithThrowable("BeginCommerceTransactionAction", "Error getting json object from argument zero!", e);
            }
        }
    }
}
