/*
 * Opens the payment wallet screen. When that activity returns, its result is parsed as a ZXing
 * scan and the scanned contents are sent back to the caller.
 */
package com.cyretra.essenzaapp.cordova.actions.device;

import android.app.Activity;
import android.content.Intent;

import com.cyretra.essenzaapp.cordova.actions.CordovaAction;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

public class ScanBarcodeAction extends CordovaAction {

    @Override
    protected void runAction() {
        getMainActivity().startPaymentWallet();
    }

    @Override
    public boolean waitsForActivityResult() { return true; }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A cancelled scan returns without answering the callback.
        if (resultCode == Activity.RESULT_CANCELED) {
            return;
        }

        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        // parseActivityResult returns null when the request code is not the scanner's, so
        // unrelated results are ignored.
        if (scanResult != null) {
            sendSuccess(scanResult.getContents());
        }
    }
}
