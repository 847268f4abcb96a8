/*
 * Adds the role given as the first argument through the application. A missing or null argument is
 * ignored, and neither path sends a callback result.
 */
package com.cyretra.essenzaapp.cordova.actions.user;

import com.cyretra.essenzaapp.cordova.actions.CordovaAction;
import com.cyretra.essenzaapp.util.DebugLog;

public class AddUserRoleAction extends CordovaAction {

    @Override
    public void runAction() {
        if (getArgs().isNull(0))
            return;

        addUserRole();
    }

    private void addUserRole() {
        String role = getArgs().optString(0);

        DebugLog.logDebug("AddUserRoleAction", String.format("In addUserRole. role: %s", role));

        getApplication().addUserRole(role);
    }
}
