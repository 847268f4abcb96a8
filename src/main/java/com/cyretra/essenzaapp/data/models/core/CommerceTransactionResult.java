/*
 * Outcome of a payment transaction, which serialises itself to JSON with Gson.
 */
package com.cyretra.essenzaapp.data.models.core;

import com.google.gson.Gson;

public class CommerceTransactionResult {
    private boolean Success;
    private String Message;
    private String TransactionId;

    public boolean isSuccess() { return Success; }

    public String toJsonString() {
        return new Gson().toJson(this);
    }

    /**
     * The result handed to the module when the request itself failed.
     */
    public static CommerceTransactionResult getGenericErrorResult() {
        CommerceTransactionResult result = new CommerceTransactionResult();
        // Only Message is set, so Success stays false and TransactionId null, and isSuccess
        // reports failure.
        result.Message = "There was an error processing your payment. Please try again.";
        return result;
    }
}
