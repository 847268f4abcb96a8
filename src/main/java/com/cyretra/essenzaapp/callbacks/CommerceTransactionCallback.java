/*
 * Follows a commerce transaction: submit start, then success or failure with its result, or
 * cancellation.
 */
package com.cyretra.essenzaapp.callbacks;

import com.cyretra.essenzaapp.data.models.core.CommerceTransactionResult;

public interface CommerceTransactionCallback {
    void onSubmitStarted();

    void onSuccess(CommerceTransactionResult result);

    void onFailure(CommerceTransactionResult result);

    void onCancelled();
}
