/*
 * A Cordova plugin that turns each JavaScript call into an action object from CordovaActionFactory
 * and runs it. Actions that wait for an activity result are kept, and they receive the result
 * later through onActivityResult.
 */
package com.cyretra.essenzaapp.plugins;

import android.content.Intent;

import com.cyretra.essenzaapp.actions.CordovaActionFactory;
import com.cyretra.essenzaapp.cordova.actions.CordovaAction;
import com.cyretra.essenzaapp.util.DebugLog;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;

public class EssenzaCordovaPlugin extends CordovaPlugin {

    private CordovaAction actionHandler;
    /**
     * Stays null until setPluginId is called, and is passed to every action as text.
     */
    private String pluginId;

    public EssenzaCordovaPlugin(){}

    @Override
    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) {

        if (!action.equals("log")) {
            // Calls for "log" are not traced, so each log call does not add another verbose line.
            DebugLog.logVerbose("EssenzaCordovaPlugin", String.format("In execute. action: %s pluginId: %s", action, pluginId));
        }

        CordovaAction newHandler = CordovaActionFactory.createAction(action, pluginId, cordova, args, callbackContext);

        if (newHandler == null) {
            // Returning false tells Cordova that the action name is not handled.
            return false;
        }

        // Only an action that waits for an activity result replaces the handler and takes the
        // result callback, so a later call (a log, say) doesn't take the result from it.
        if (newHandler.waitsForActivityResult()) {
            cordova.setActivityResultCallback(this);
            actionHandler = newHandler;
        }

        newHandler.execute();

        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (actionHandler != null) {
            // The result goes to the last action that waited for one, and that action stays set
            // after delivery.
            actionHandler.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void setPluginId(int pluginId) {
        this.pluginId = Integer.toString(pluginId);
    }
}
