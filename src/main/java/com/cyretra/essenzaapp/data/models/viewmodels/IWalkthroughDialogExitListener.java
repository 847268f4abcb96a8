package com.cyretra.essenzaapp.data.models.viewmodels;

/**
 * Told when the walkthrough dialog closes.
 */
public interface IWalkthroughDialogExitListener {
    /**
     * Has no arguments: the listener learns only that the dialog closed.
     */
    void onExit();
}
