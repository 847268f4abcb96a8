/*
 * Reports a tile selection to the analytics tracker, naming the current module by its name.
 */
package com.cyretra.essenzaapp.cordova.actions.analytics;

import com.cyretra.essenzaapp.cordova.actions.CordovaAction;
import com.cyretra.essenzaapp.data.models.modules.PartnerClientModule;
import com.cyretra.essenzaapp.util.AnalyticsTracker;

public class PartnerModuleNameAction extends CordovaAction {
    @Override
    protected void runAction() {
        String partnerModuleIdString = Integer.toString(getModuleId());
        PartnerClientModule pcm = getPartnerClientModule();
        // Falls back to the id as text when no module matches; for example, id 42 with no module
        // is tracked as "42".
        String partnerModuleName = pcm != null? pcm.getName() : partnerModuleIdString;

        AnalyticsTracker.getInstance().trackTileSelection(partnerModuleName);
    }
}
