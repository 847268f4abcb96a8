/*
 * Base of the app's backend requests: subclasses give the method, path, result type and an
 * optional JSON body to this constructor, which sets headers, timeout and caching. When sending,
 * Volley asks getHeaders, getBody and getBodyContentType. It then calls parseNetworkResponse on a
 * worker thread to turn the bytes into T, and deliverResponse on the main thread to hand T to the
 * listener.
 */
package com.cyretra.essenzaapp.requests;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.cyretra.essenzaapp.config.EnvironmentConfig;
import com.cyretra.essenzaapp.data.models.core.PartnerClient;
import com.cyretra.essenzaapp.util.DateTimeSerializer;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.joda.time.DateTime;

import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A JSON call to the backend at EnvironmentConfig.apiBaseUrl + path. The answer is parsed into
 * type; an empty answer delivers null. A given partner client adds its key headers.
 */
public class GsonRequest<T> extends Request<T> {
    /**
     * One Gson shared by all requests and subclasses; the DateTime adapter writes and reads Joda
     * times as ISO strings.
     */
    protected static final Gson GSON = new GsonBuilder().registerTypeAdapter(DateTime.class, new DateTimeSerializer()).create();

    private final Type type;
    private final String body;
    /**
     * Stays empty when no partner client is given, so such requests carry no key headers.
     */
    private final Map<String, String> headers = new HashMap<>();
    private final Response.Listener<T> listener;

    public GsonRequest(int method, String path, Type type, String body, PartnerClient partnerClient,
                       Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, EnvironmentConfig.apiBaseUrl + path, errorListener);
        this.type = type;
        this.body = body;
        this.listener = listener;
        if (partnerClient != null) {
            headers.put("APIKey", partnerClient.getAPIKey());
            headers.put("APIPhoneSecret", partnerClient.getAPIPhoneSecret());
        }
        // One attempt with the configured timeout and no retries, so a timeout reaches the error
        // listener at once.
        setRetryPolicy(new DefaultRetryPolicy(EnvironmentConfig.requestTimeoutMillis, 0, 1f));
        // Answers are never kept in Volley's cache, so each call goes to the server.
        setShouldCache(false);
    }

    /**
     * A JSON object of the given names and values, e.g. json("Claims", c, "RequestId", id).
     */
    protected static String json(Object... namesAndValues) {
        // A LinkedHashMap keeps the pairs in the order given, e.g. json("RegionId", "7",
        // "Transition", "ENTERED") gives {"RegionId":"7","Transition":"ENTERED"}.
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            // Arguments are read in pairs, so an odd count throws ArrayIndexOutOfBoundsException
            // and a name that is not a String throws ClassCastException.
            map.put((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return GSON.toJson(map);
    }

    @Override
    public Map<String, String> getHeaders() {
        return headers;
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    public byte[] getBody() {
        // A null body sends no request body, as for the GET requests.
        return body == null ? null : body.getBytes(Charset.forName("UTF-8"));
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        // Void requests, and any answer with no bytes, skip Gson and deliver null as a success.
        if (response.data == null || response.data.length == 0) {
            return Response.success(null, null);
        }
        try {
            // Uses the charset named in the Content-Type header, and UTF-8 when none is given.
            String text = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            T result = GSON.fromJson(text, type);
            return Response.success(result, null);
        } catch (Exception e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        // The listener may be null, as for requests whose answer nobody reads; the answer is then
        // dropped.
        if (listener != null) {
            listener.onResponse(response);
        }
    }
}
