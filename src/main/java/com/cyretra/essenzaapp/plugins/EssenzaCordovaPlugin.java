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
    private String pluginId;

    public EssenzaCordovaPlugin(){}

    @Override
    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) {

        // "log" calls are not logged here, to keep them from flooding the verbose log.
        if (!action.equals("log")) {
            DebugLog.logVerbose("EssenzaCordovaPlugin", String.format("In execute. action: %s pluginId: %s", action, pluginId));
        }

        // The handler is replaced on each call. onActivityResult always goes to the most recent
        // action.
        actionHandler = CordovaActionFactory.createAction(action, pluginId, cordova, args, callbackContext);

        // Set before the null check, so even an unknown action makes this plugin the
        // activity-result receiver.
        cordova.setActivityResultCallback(this);

        if (actionHandler == null) {
            return false;
        }

        actionHandler.execute();

        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (actionHandler != null) {
            actionHandler.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Stored as a string because that is the form passed to the action factory.
     */
    public void setPluginId(int pluginId) {
        this.pluginId = Integer.toString(pluginId);
    }
}
