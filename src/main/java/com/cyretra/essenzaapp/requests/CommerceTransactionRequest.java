package com.cyretra.essenzaapp.requests;

import com.android.volley.Response;
import com.cyretra.essenzaapp.data.models.core.CommerceTransactionResult;
import com.cyretra.essenzaapp.data.state.PayloadRepository;

import org.json.JSONObject;

/**
 * Sends the module's payment arguments with the encoded card fields, using the current payload's keys.
 */
public class CommerceTransactionRequest extends GsonRequest<CommerceTransactionResult> {
    public CommerceTransactionRequest(Response.Listener<CommerceTransactionResult> listener, Response.ErrorListener errorListener, JSONObject paymentInfo) {
        // The payload is read when the request is built, so its keys are those current at that
        // moment.
        super(Method.POST, "commerce/transactions", CommerceTransactionResult.class, paymentInfo.toString(),
                PayloadRepository.getPayload().getPartnerClient(), listener, errorListener);
    }
}
