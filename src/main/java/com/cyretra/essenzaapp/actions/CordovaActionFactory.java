/*
 * Maps an action name from a Cordova plugin call to a new CordovaAction of the matching type, then
 * passes it the plugin id, the Cordova interface, the call's arguments and its callback context
 * through init before returning it. A caller gets back an action that is ready to run, or null
 * when the name matches no case, and must check for null before using it.
 */
package com.cyretra.essenzaapp.actions;

import com.cyretra.essenzaapp.cordova.actions.CordovaAction;
import com.cyretra.essenzaapp.cordova.actions.analytics.PartnerModuleNameAction;
import com.cyretra.essenzaapp.cordova.actions.commerce.BeginCommerceTransactionAction;
import com.cyretra.essenzaapp.cordova.actions.device.ScanBarcodeAction;
import com.cyretra.essenzaapp.cordova.actions.device.ShareAction;
import com.cyretra.essenzaapp.cordova.actions.notifications.AddScheduledLocalNotificationAction;
import com.cyretra.essenzaapp.cordova.actions.notifications.CancelScheduledLocalNotificationAction;
import com.cyretra.essenzaapp.cordova.actions.user.AddRemoveUserRolesAction;
import com.cyretra.essenzaapp.cordova.actions.user.AddUserRoleAction;
import com.cyretra.essenzaapp.cordova.actions.user.RemoveUserRoleAction;
import com.cyretra.essenzaapp.cordova.actions.user.SetUserDataAction;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaInterface;

public class CordovaActionFactory {

    /**
     * Returns a new, initialised action for the plugin's action name, or null for an unknown name.
     */
    public static CordovaAction createAction(String action, String pluginId, CordovaInterface cordova, CordovaArgs args, CallbackContext callback) {
        CordovaAction result;
        // Matching is exact and case-sensitive, as with String.equals, and a null action name
        // throws NullPointerException from the switch instead of reaching default.
        switch (action) {
            case "partnerModuleName": result = new PartnerModuleNameAction(); break;
            case "beginCommerceTransaction": result = new BeginCommerceTransactionAction(); break;
            case "scanBarcode": result = new ScanBarcodeAction(); break;
            case "share": result = new ShareAction(); break;
            case "addScheduledLocalNotification": result = new AddScheduledLocalNotificationAction(); break;
            case "cancelScheduledLocalNotification": result = new CancelScheduledLocalNotificationAction(); break;
            case "addUserRole": result = new AddUserRoleAction(); break;
            case "removeUserRole": result = new RemoveUserRoleAction(); break;
            case "setUserData": result = new SetUserDataAction(); break;
            case "addRemoveUserRoles": result = new AddRemoveUserRolesAction(); break;
            // Unknown names return before init, so this method never touches the callback for
            // them.
            default: return null;
        }

        // Every call builds a new instance, so no action object is shared between plugin calls.
        result.init(pluginId, cordova, args, callback);
        return result;
    }
}
