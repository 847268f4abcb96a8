/*
 * Removes the role given as the first argument through the application. A missing or null argument
 * is ignored, and neither path sends a callback result.
 */
package com.cyretra.essenzaapp.cordova.actions.user;

import com.cyretra.essenzaapp.cordova.actions.CordovaAction;
import com.cyretra.essenzaapp.util.DebugLog;

public class RemoveUserRoleAction extends CordovaAction {
    @Override
    protected void runAction() {
        if (getArgs().isNull(0))
            return;

        removeUserRole();
    }

    private void removeUserRole() {
        String role = getArgs().optString(0);

        DebugLog.logDebug("RemoveUserRoleAction", String.format("In removeUserRole. role: %s", role));

        getApplication().removeUserRole(role);
    }
}
