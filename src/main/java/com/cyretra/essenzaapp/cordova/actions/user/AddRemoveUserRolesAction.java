/*
 * Updates the device's user roles from two JSON arrays, roles to add and roles to remove, with an
 * optional third argument to skip the server update. The arrays are turned into string lists, and
 * "Everyone" and empty names are dropped from the removals. Both lists are then passed to the
 * application's updateDeviceRoles. Its completion Runnable refreshes the main activity's data when
 * the server update was skipped, and then reports success.
 */
package com.cyretra.essenzaapp.cordova.actions.user;

import com.cyretra.essenzaapp.cordova.actions.CordovaAction;
import com.cyretra.essenzaapp.util.DebugLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class AddRemoveUserRolesAction extends CordovaAction {

    @Override
    protected void runAction() {
        // Either array may be missing, but not both.
        if (getArgs().isNull(0) && getArgs().isNull(1)) {
            DebugLog.logError("AddRemoveUserRolesAction", "args[0] (rolesToAdd) and args[1] (rolesToRemove) are both null! Exiting...");
            return;
        }

        addRemoveRoles();
    }

    private void addRemoveRoles() {
        JSONArray rolesToAddJson = getArgs().optJSONArray(0);
        JSONArray rolesToRemoveJson = getArgs().optJSONArray(1);
        boolean skipUpdatingServerRoles = false;

        // The flag stays false when the third argument is absent or null.
        if (!getArgs().isNull(2)) {
            skipUpdatingServerRoles = getArgs().optBoolean(2);
        }

        List<String> rolesToAdd = null;
        List<String> rolesToRemove = null;

        try {
            DebugLog.logDebug("AddRemoveUserRolesAction", String.format("rolesToAddJson: %s", rolesToAddJson != null ? rolesToAddJson.join(",") : "null!"));
            DebugLog.logDebug("AddRemoveUserRolesAction", String.format("rolesToRemoveJson: %s", rolesToRemoveJson != null ? rolesToRemoveJson.join(",") : "null!"));
            DebugLog.logDebug("AddRemoveUserRolesAction", String.format("skipUpdatingServerRoles: %s", skipUpdatingServerRoles));

            rolesToAdd = toStringList(rolesToAddJson);
            // If join or getString throws, the lists keep whatever was assigned before the throw;
            // for example, rolesToAdd may be set while rolesToRemove stays null.
            rolesToRemove = removeEveryone(toStringList(rolesToRemoveJson));
        } catch (JSONException e) {
            DebugLog.logErrorWithThrowable("AddRemoveUserRolesAction", "Error reading JSON in addRemoveRoles.", e);
        }

        // Reached when both arrays failed to convert to lists, or when the exception came before
        // rolesToAdd was assigned.
        if (rolesToAdd == null && rolesToRemove == null) {
            DebugLog.logError("AddRemoveUserRolesAction", "rolesToAdd and rolesToRemove are both null! Exiting...");
            return;
        }

        // A final copy, so that the anonymous Runnable can read the flag.
        final boolean skipServerUpdate = skipUpdatingServerRoles;
        getApplication().updateDeviceRoles(rolesToAdd, rolesToRemove, skipUpdatingServerRoles, new Runnable() {
            @Override
            public void run() {
                if (skipServerUpdate) {
                    getMainActivity().onDataRefreshed();
                }

                sendSuccess("Success");
            }
        });
    }

    private List<String> removeEveryone(List<String> rolesToRemove) {
        // null is returned unchanged, while an empty input gives a new empty list.
        if (rolesToRemove == null)
            return rolesToRemove;

        List<String> ret = new ArrayList<String>();

        for (String roleToRemove : rolesToRemove) {
            // The match is case-insensitive; for example, ["everyone", "", "staff"] becomes
            // ["staff"].
            if (!roleToRemove.equalsIgnoreCase("Everyone") && !roleToRemove.isEmpty())
                ret.add(roleToRemove);
        }

        return ret;
    }

    private List<String> toStringList(JSONArray jsonArray) throws JSONException {
        // null input gives null, which keeps the null check in addRemoveRoles meaningful.
        if (jsonArray == null)
            return null;

        ArrayList<String> list = new ArrayList<String>();
        for (int i=0; i<jsonArray.length(); ++i) {
            list.add(jsonArray.getString(i));
        }

        return list;
    }

}
