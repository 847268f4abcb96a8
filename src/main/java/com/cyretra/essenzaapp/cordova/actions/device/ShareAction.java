/*
 * Passes optional text and photo URI arguments to the main activity's share handler, and refuses
 * the call when both are absent or empty.
 */
package com.cyretra.essenzaapp.cordova.actions.device;

import com.cyretra.essenzaapp.cordova.actions.CordovaAction;
import com.cyretra.essenzaapp.util.DebugLog;

public class ShareAction extends CordovaAction {

    @Override
    protected void runAction() {
        String text = null;
        // isNull is checked first so that a missing or JSON-null argument stays a Java null
        // instead of becoming a string through optString.
        if (!getArgs().isNull(0))
            text = getArgs().optString(0);

        String photoUri = null;
        if (!getArgs().isNull(1))
            photoUri = getArgs().optString(1);

        // Either value alone is enough; for example, null text with a non-empty URI still shares.
        if ((text == null || text.isEmpty()) && (photoUri == null || photoUri.isEmpty())) {
            DebugLog.logError("ShareAction", "ShareAction called with empty text and photo uri. Exiting.");
            return;
        }

        DebugLog.logDebug("ShareAction", String.format("About to call activity.share with text: %s, photoUri: %s", text, photoUri));

        getMainActivity().shareContent(text, photoUri);
    }
}
