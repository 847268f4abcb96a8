/*
 * A base for dialog fragments that show no title bar, are not closed by taps outside them, and are
 * sized to 90 percent of the host activity's visible area each time the fragment starts.
 */
package com.cyretra.essenzaapp.views;

import android.app.Dialog;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.Window;

public abstract class BaseDialogFragment extends DialogFragment {
    private float sizeRatio = .90F;

    public BaseDialogFragment() {
    }

    @Override
    public void onStart() {
        super.onStart();
        // After super.onStart the dialog is shown and its window exists, so the layout size can be
        // set.
        this.updateWindowSize();
    }

    private void updateWindowSize() {
        Window window = this.getDialog().getWindow();
        window.setGravity(Gravity.CENTER);
        Rect rect = new Rect();
        this.getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        // Example: a visible frame of 1080 by 1776 gives a dialog of about 972 by 1598, with
        // fractions dropped by the int cast.
        window.setLayout((int)(rect.width() * this.sizeRatio), (int)(rect.height() * this.sizeRatio));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The feature must be requested before the dialog's content is set.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
