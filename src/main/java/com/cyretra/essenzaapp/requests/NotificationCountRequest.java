/*
 * POSTs {"UnreadNotificationCount":n} to devices/<euid>/unreadcount without key headers. With a
 * null listener, GsonRequest drops the answer, and only the inline error listener ever runs.
 */
package com.cyretra.essenzaapp.requests;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cyretra.essenzaapp.util.DebugLog;

import java.util.UUID;

/**
 * Reports the unread notification count; nobody waits for the answer, errors are only logged.
 */
public class NotificationCountRequest extends GsonRequest<Void> {
    public NotificationCountRequest(UUID euid, int unreadCount) {
        super(Method.POST, "devices/" + euid + "/unreadcount", Void.class, json("UnreadNotificationCount", unreadCount), null, null,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // For an HTTP error status the cause can be absent, so the log may carry
                        // no throwable.
                        DebugLog.logErrorWithThrowable("NotificationCountRequest", "Error sending unread count. Message: " + error.getMessage(), error.getCause());
                    }
                });
    }
}
