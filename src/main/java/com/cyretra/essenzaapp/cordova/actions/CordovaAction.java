/*
 * Base class for actions run from a Cordova plugin call. A caller stores the module id, Cordova
 * interface, arguments and callback through init, and then calls execute, which runs the
 * subclass's runAction. Subclasses read their arguments and reach the host activity, the
 * application and the shared payload through the protected accessors, and they answer the caller
 * through sendSuccess. An action that starts another activity overrides waitsForActivityResult and
 * receives the outcome in onActivityResult.
 */
package com.cyretra.essenzaapp.cordova.actions;

import android.content.Intent;

import com.cyretra.essenzaapp.BaseActivity;
import com.cyretra.essenzaapp.EssenzaApplication;
import com.cyretra.essenzaapp.MainActivity;
import com.cyretra.essenzaapp.data.models.core.MobileAppPayload;
import com.cyretra.essenzaapp.data.models.core.PartnerClient;
import com.cyretra.essenzaapp.data.models.modules.PartnerClientModule;
import com.cyretra.essenzaapp.data.state.PayloadRepository;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaInterface;

public abstract class CordovaAction {
    private String moduleId;
    private CordovaInterface cordova;
    private CordovaArgs args;
    private CallbackContext callback;
    private PartnerClientModule partnerClientModule;


    /**
     * Must run before execute, because every accessor below reads these fields. The module id is
     * kept as text and is parsed only when getModuleId is called.
     */
    public void init(String moduleId, CordovaInterface cordova, CordovaArgs args, CallbackContext callback) {
        this.moduleId = moduleId;
        this.cordova = cordova;
        this.args = args;
        this.callback = callback;
    }

    public void execute() {
        runAction();
    }

    protected abstract void runAction();

    /**
     * Does nothing by default; only actions that wait for a result override it.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) { }

    /**
     * True for an action that starts an activity for a result, so the plugin hands it that result.
     */
    public boolean waitsForActivityResult() { return false; }

    protected CordovaArgs getArgs() {
        return args;
    }

    protected BaseActivity getEssenzaActivity() {
        return (BaseActivity) cordova.getActivity();
    }

    /**
     * Casts further than getEssenzaActivity, so it throws ClassCastException when the host
     * activity is a BaseActivity but not a MainActivity.
     */
    protected MainActivity getMainActivity() {
        return (MainActivity)getEssenzaActivity();
    }

    protected String getModuleIdString() {
        return moduleId;
    }

    protected EssenzaApplication getApplication() {
        return getEssenzaActivity().getEssenzaApplication();
    }

    protected PartnerClient getPartnerClient() { return PayloadRepository.getPayload().getPartnerClient(); }

    protected PartnerClientModule getPartnerClientModule() {
        // The lookup result is cached in the field, but a null result is not, so a module that is
        // not found is searched for again on each call.
        if (partnerClientModule == null)
            partnerClientModule = getPartnerClient().getPartnerClientModuleById(getModuleId());

        return partnerClientModule;
    }

    protected int getModuleId() {
        // Throws NumberFormatException when the stored id is not a decimal integer; for example
        // "12" gives 12 and "abc" throws.
        return Integer.parseInt(getModuleIdString());
    }

    protected MobileAppPayload getMobileAppPayload() { return PayloadRepository.getPayload();
    }

    protected void sendSuccess(String callbackMessage) {
        // Only the success side of the callback is exposed to subclasses.
        callback.success(callbackMessage);
    }
}
