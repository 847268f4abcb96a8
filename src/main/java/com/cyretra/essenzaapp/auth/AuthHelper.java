/*
 * Turns an OAuth-style redirect URL into a login. It finds the id or access token in the URL,
 * base64-decodes the token's second dot-separated segment as text, and reads one named claim from
 * it. When that claim is found, the code, token type, access token and expiry parameters, if all
 * are present, go to the callback as a raw JSON string, and a login request carrying the claim
 * value is queued. A lazily built singleton holds the application context and one shared Volley
 * queue, so setContext must be called before the first redirect is handled.
 */
package com.cyretra.essenzaapp.auth;

import android.content.Context;
import android.util.Base64;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.cyretra.essenzaapp.requests.LoginRequest;

import java.util.UUID;

public class AuthHelper {

    /**
     * Volatile so that a thread passing the unlocked null check sees an instance fully built by
     * another thread inside the lock.
     */
    private static volatile AuthHelper instance;

    // double-checked locking
    private static AuthHelper getInstance() {
        if (instance == null) {
            synchronized (AuthHelper.class) {

                if (instance == null) instance = new AuthHelper();

            }
        }

        return instance;
    }

    private Context appContext;
    private RequestQueue queue;

    public static void setContext(Context context) {
        getInstance().appContext = context;
    }

    public static boolean containsToken(String url, boolean isIdToken) {
        String tokenName = isIdToken ? "id_token" : "access_token";

        // This is a plain substring test, so "id_token=" also counts when it ends a longer
        // parameter name.
        return url.contains(tokenName + "=");
    }

    /**
     * The login request is sent whenever the claim is found, whether or not the four parameters
     * were complete and onTokenReceived fired. A missing claim does nothing at all.
     */
    public static void handleRedirect(String url, String tokenNameClaim, boolean isIdToken, UUID requestId, AuthCallback callback) {
        final String claimValue = extractClaim(url, tokenNameClaim, isIdToken);
        if (claimValue != null) {

            final String code = extractParam(url, "code");
            final String tokenType = extractParam(url, "token_type");
            final String accessToken = extractParam(url, "access_token");
            final String expiresIn = extractParam(url, "expires_in");

            if (code != null && tokenType != null && accessToken != null && expiresIn != null) {

                String jsonToken = "{\"code\" : \"" + code + "\", \"token_type\" : \"" + tokenType + "\", \"access_token\" : \"" +
                        accessToken + "\", \"expires_in\" : \"" + expiresIn + "\"}";

                // the raw jsonToken data is passed on un-parsed, so we can fire the callback with this data.

                callback.onTokenReceived(jsonToken);
            }

            sendLoginRequest(claimValue, requestId, callback);
        }
    }

    public static String extractParam(String url, String paramName) {

        String param = paramName + "=";

        int start = url.indexOf(param);
        // A match at index 0 counts as absent, so the name must follow some prefix such as "#" or
        // "&". Example: "cb#code=ab&token_type=Bearer" with "code" yields "ab", and the last
        // parameter runs to the end of the URL.
        if (start > 0) {
            String value = url.substring(start + param.length());
            int end = value.indexOf("&");
            end = end < 0 ? value.length() : end;

            return value.substring(0, end);
        }

        return null;
    }

    /**
     * Example: a decoded segment {"sub":"42","exp":9} with name "sub" finds sub": at 2 and skips
     * 3+2 characters. It drops the opening quote and cuts at the next quote, giving 42. Name "exp"
     * leaves the unquoted 9}, which is cut at the closing brace, giving 9.
     */
    static private String extractClaim(String url, String tokenName, boolean isIdToken) {
        final String token = extractParam(url, isIdToken ? "id_token" : "access_token");
        if (token != null) {
            // With no dot, indexOf gives -1 and start becomes 0, which fails the check below.
            int start = token.indexOf(".") + 1;
            if (start > 0) {
                //start reading token 2
                String s_token = token.substring(start, token.length());
                int end = s_token.indexOf(".");
                // The second segment must be non-empty and followed by another dot.
                if (end > 0) {
                    s_token = s_token.substring(0, end);

                    //convert base64url characters to standard base64
                    s_token = s_token.replaceAll("-", "+");
                    s_token = s_token.replaceAll("_", "/");

                    byte[] data = Base64.decode(s_token, Base64.DEFAULT);
                    s_token = new String(data);

                    int claimStart = s_token.indexOf(tokenName + "\":");
                    if (claimStart > 0) {
                        start = claimStart + tokenName.length() + 2;
                        s_token = s_token.substring(start, s_token.length());

                        //remove quote or comma...
                        boolean quoted;
                        if (quoted = s_token.startsWith("\"")) {
                            s_token = s_token.substring(1);
                        }
                        int valueEnd = s_token.indexOf(quoted ? "\"" : ",");
                        if (!quoted && valueEnd < 0) {
                            valueEnd = s_token.indexOf("}");
                        }

                        // An empty value (valueEnd 0) gives null.
                        if (valueEnd > 0) {
                            return s_token.substring(0, valueEnd);
                        }
                    }
                }
            }
        }

        return null;
    }

    private static void sendLoginRequest(String claims, UUID requestId, AuthCallback callback) {
        // One queue, built on first use, serves every login request.
        if (getInstance().queue == null) getInstance().queue = Volley.newRequestQueue(getInstance().appContext);
        RequestQueue queue = getInstance().queue;
        // The same handler object is both the success and the error listener of the request.
        LoginResponseHandler handler = new LoginResponseHandler(new AuthCallbackAdapter(callback));
        queue.add(new LoginRequest(claims, requestId, handler, handler));
    }

}
