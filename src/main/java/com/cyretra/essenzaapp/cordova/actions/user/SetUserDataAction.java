/*
 * Stores a key and value pair through the application and then refreshes the main activity's data.
 * A missing key is only logged.
 */
package com.cyretra.essenzaapp.cordova.actions.user;

import com.cyretra.essenzaapp.cordova.actions.CordovaAction;
import com.cyretra.essenzaapp.util.DebugLog;

public class SetUserDataAction extends CordovaAction {
    @Override
    protected void runAction() {
        if (getArgs().isNull(0)) {
            DebugLog.logError("SetUserDataAction", "Error: setUserData called with a null key.");
            return;
        }

        String key = getArgs().optString(0);
        String value = null;

        // A missing or null second argument is passed on as a Java null value rather than a
        // string.
        if (!getArgs().isNull(1))
            value = getArgs().optString(1);

        DebugLog.logDebug("SetUserDataAction", String.format("In setUserData. key: %s, value: %s", key, value));
        getApplication().setUserData(key, value);

        getMainActivity().onDataRefreshed();
    }
}
