/*
 * Shows a card payment form for an amount carried in a JSON payment object, then sends the card
 * details to an API and reports the outcome through a callback. newInstance stores the JSON as
 * text and its amount in the argument bundle, and onCreateView wires the views and buttons.
 * Confirming hides the form and marks the fragment as submitting. It then copies the stored JSON,
 * adds each card field after passing it through FieldEncoder, and queues a
 * CommerceTransactionRequest. The response and error listeners map the result to onSuccess or
 * onFailure.
 */
package com.cyretra.essenzaapp.views;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.toolbox.Volley;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cyretra.essenzaapp.callbacks.CommerceTransactionCallback;
import com.cyretra.essenzaapp.data.models.core.CommerceTransactionResult;
import com.cyretra.essenzaapp.data.state.PayloadRepository;
import com.cyretra.essenzaapp.requests.CommerceTransactionRequest;
import com.cyretra.essenzaapp.util.DebugLog;
import com.cyretra.essenzaapp.util.FieldEncoder;
import com.cyretra.essenzaapp.util.IconHelper;
import com.cyretra.essenzaapp.util.SoftKeyboardUtility;

import java.math.BigDecimal;
import java.text.NumberFormat;

import org.json.JSONException;
import org.json.JSONObject;

import edu.ua.membership.R;

public class CommerceTransactionFragment extends Fragment {

    private TextView cardHeaderView;
    private TextView amountLabel;
    private EditText cardNumberField;
    private EditText monthField;
    private EditText yearField;
    private EditText cvcField;
    private EditText zipField;
    private Button confirmButton;
    private Button cancelButton;
    private View loadingView;
    private View formContainer;

    /**
     * Set only through setCallback, normally from newInstance; the button handlers and both
     * listeners use it.
     */
    private CommerceTransactionCallback callback;

    private RequestQueue requestQueue;

    /**
     * Set to true on confirm and never cleared here, so after the first submit cancel() does
     * nothing.
     */
    private boolean submitting = false;

    public static CommerceTransactionFragment newInstance(JSONObject paymentArgs, CommerceTransactionCallback callback) {
        CommerceTransactionFragment fragment = new CommerceTransactionFragment();
        fragment.setCallback(callback);

        Bundle args = new Bundle();
        args.putString("Payment_Args", paymentArgs.toString());
        // The amount is also stored as a number so the form can show it without parsing the JSON
        // again.
        double amount = parseAmount(paymentArgs);
        args.putDouble("Amount", amount);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * For {"amount": 12.5} this returns 12.5; a missing or non-numeric "amount" throws
     * JSONException, which is logged, and 0 is returned.
     */
    private static double parseAmount(JSONObject paymentJson) {
        double amount = 0;
        try {
            amount = paymentJson.getDouble("amount");
        } catch (JSONException e) {
            DebugLog.logErrorWithThrowable("Essenza.BraintreeCommerceTransactionFragment", "Error parsing JSON object to get amount!", e);
        }
        return amount;
    }

    public CommerceTransactionFragment() {
        // Required empty public constructor
    }

    public void setCallback(CommerceTransactionCallback callback) {
        this.callback = callback;
    }

    private String getPaymentArgs() {
        return getArguments().getString("Payment_Args");
    }

    private BigDecimal getAmount() {
        // BigDecimal.valueOf goes through Double.toString, so 12.5 becomes exactly 12.5 rather
        // than the double's binary expansion.
        double amount = getArguments().getDouble("Amount");
        return BigDecimal.valueOf(amount);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Restores adjust-resize, undoing the pan mode set in onResume, and closes the keyboard
        // before the form leaves the screen.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        SoftKeyboardUtility.hideSoftKeyboard(getActivity());

        // The queue is created lazily in sendPayment, so null means no payment was sent from this
        // instance.
        if (requestQueue != null) {
            // Cancels queued requests whose tag is this fragment, then stops the queue's dispatch.
            requestQueue.cancelAll(this);
            requestQueue.stop();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pan mode shifts the window so the focused card field stays visible above the keyboard
        // instead of resizing the layout.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_braintree_commerce_transaction, container, false);
        cardHeaderView = (TextView) v.findViewById(R.id.ic_commerce_header_card);
        amountLabel = (TextView) v.findViewById(R.id.commerce_payment_amount_label);
        cardNumberField = (EditText) v.findViewById(R.id.txtCreditCard);
        monthField = (EditText) v.findViewById(R.id.txtMonth);
        yearField = (EditText) v.findViewById(R.id.txtYear);
        cvcField = (EditText) v.findViewById(R.id.txtCvc);
        zipField = (EditText) v.findViewById(R.id.txtZip);
        confirmButton = (Button) v.findViewById(R.id.confirm_commerce_transaction_button);
        cancelButton = (Button) v.findViewById(R.id.cancel_commerce_transaction_button);
        loadingView = v.findViewById(R.id.commerce_transaction_loading);
        formContainer = v.findViewById(R.id.commerce_form_container);

        // Show the credit card icon in the header
        IconHelper.setIcon(getActivity(), cardHeaderView, "fa-credit-card");

        // These helpers use the view fields, so they must run after every findViewById above.
        applyButtonText();
        showAmount();
        bindConfirmButton();
        bindCancelButton();

        return v;
    }

    /**
     * Sets the text in the confirm button from the app settings' default
     * commerce button text, if one is set.
     */
    private void applyButtonText() {
        String defaultCommerceButtonText = PayloadRepository.getPayload().getAppSettings().getDefaultCommerceButtonText();
        // A null or empty setting leaves the label from the layout.
        if (defaultCommerceButtonText != null && !defaultCommerceButtonText.isEmpty()) {
            confirmButton.setText(defaultCommerceButtonText);
        }
    }

    private void showAmount() {
        // Uses the device's default locale; for example, 12.5 under a US locale shows as $12.50.
        amountLabel.setText(NumberFormat.getCurrencyInstance().format(getAmount()));
    }

    private void bindCancelButton() {
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike cancel(), this reports a cancel even after a submit has started.
                callback.onCancelled();
            }
        });
    }

    private void bindConfirmButton() {
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitPayment();
            }
        });
    }

    /**
     * Reports a cancel to the callback unless a payment has already been submitted
     */
    public void cancel() {
        // Once the payment has been submitted, the cancel is ignored
        if (submitting) {
            return;
        }

        callback.onCancelled();
    }

    private void submitPayment() {
        submitting = true;
        // Blocks a second tap while the request is pending; the spinner replaces the form.
        confirmButton.setClickable(false);
        loadingView.setVisibility(ViewGroup.VISIBLE);
        formContainer.setVisibility(ViewGroup.GONE);

        // Fires before the fields are read, so the callback hears of the start even when building
        // the JSON fails below.
        callback.onSubmitStarted();

        String cardNumber = cardNumberField.getText().toString();
        String cvc = cvcField.getText().toString();
        String postalCode = zipField.getText().toString();
        String month = monthField.getText().toString();
        String year = yearField.getText().toString();

        try {
            // Parses a fresh copy of the stored string, so the argument bundle is never changed;
            // the card keys overwrite any same-named keys in the arguments.
            JSONObject paymentInfoJson = new JSONObject(getPaymentArgs());
            paymentInfoJson.put("card_number", FieldEncoder.encode(cardNumber));
            paymentInfoJson.put("cvv", FieldEncoder.encode(cvc));
            paymentInfoJson.put("expiration_month", FieldEncoder.encode(month));
            paymentInfoJson.put("expiration_year", FieldEncoder.encode(year));
            paymentInfoJson.put("zipcode", FieldEncoder.encode(postalCode));

            // Send the request to the api.
            sendPayment(paymentInfoJson);


        } catch (JSONException e) {
            DebugLog.logErrorWithThrowable("Essenza.BraintreeCommerceTransactionFragment", "Error parsing JSON from module", e);
            // The form stays hidden and submitting stays true; the callback decides what happens
            // next.
            callback.onFailure(CommerceTransactionResult.getGenericErrorResult());
        }
    }

    private void sendPayment(JSONObject paymentInfos) {
        if (this.requestQueue == null) {
            // Created once per fragment on the first send and reused for later sends.
            this.requestQueue = Volley.newRequestQueue(this.getActivity());
        }

        // The listeners are inner classes, so they report to this fragment's current callback.
        CommerceTransactionRequest request = new CommerceTransactionRequest(new ResponseListener(), new ErrorListener(), paymentInfos);
        this.requestQueue.add(request);
    }

    private class ResponseListener implements Response.Listener<CommerceTransactionResult> {

        @Override
        public void onResponse(CommerceTransactionResult result) {
            DebugLog.logVerbose("TransactionListener", String.format("onResponse. success: %s, result json: %s", result.isSuccess(), result.toJsonString()));

            // A response that parsed but reports failure is passed on as is, so the callback gets
            // the server's result rather than the generic one.
            if (!result.isSuccess()) {
                // Payment failed: treat as error
                callback.onFailure(result);
            } else {
                callback.onSuccess(result);
            }
        }
    }

    private class ErrorListener implements Response.ErrorListener {

        @Override
        public void onErrorResponse(VolleyError error) {
            // getCause() may be null, for example when Volley reports a timeout with no underlying
            // exception.
            DebugLog.logErrorWithThrowable("TransactionErrorListener", "Error making commeerce transaction request to our API. Message: " + error.getMessage(), error.getCause());
            // Network and parsing errors carry no server result, so a generic error result is sent
            // instead.
            callback.onFailure(CommerceTransactionResult.getGenericErrorResult());
        }

    }

}
