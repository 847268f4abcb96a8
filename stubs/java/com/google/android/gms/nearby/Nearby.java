// Stand-in for Google Play services' Nearby (not served by any registry): the Nearby Messages API token and an
// in-process Messages that keeps the current subscription per PendingIntent and answers success. Tests read
// the subscriptions with getSubscriptions() and clear them with reset().
package com.google.android.gms.nearby;

import android.app.PendingIntent;
import android.content.Intent;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.nearby.messages.Message;
import com.google.android.gms.nearby.messages.MessageListener;
import com.google.android.gms.nearby.messages.Messages;
import com.google.android.gms.nearby.messages.MessagesOptions;
import com.google.android.gms.nearby.messages.SubscribeOptions;

import java.util.HashMap;
import java.util.Map;

public final class Nearby {
    public static final Api<MessagesOptions> MESSAGES_API = new Api<>("Nearby.MESSAGES_API");

    private static final Map<PendingIntent, SubscribeOptions> subscriptions = new HashMap<>();

    public static final Messages Messages = new Messages() {
        @Override
        public PendingResult<Status> subscribe(GoogleApiClient client, PendingIntent pendingIntent, SubscribeOptions options) {
            checkConnected(client);
            synchronized (Nearby.class) {
                subscriptions.put(pendingIntent, options);
            }
            return new PendingResult<>(Status.RESULT_SUCCESS);
        }

        @Override
        public PendingResult<Status> unsubscribe(GoogleApiClient client, PendingIntent pendingIntent) {
            checkConnected(client);
            synchronized (Nearby.class) {
                subscriptions.remove(pendingIntent);
            }
            return new PendingResult<>(Status.RESULT_SUCCESS);
        }

        @Override
        public void handleIntent(Intent intent, MessageListener listener) {
            // Every UID in the intent is reported, whatever the subscription's filter; Play
            // services delivers only messages the filter matches.
            String[] found = intent.getStringArrayExtra(EXTRA_FOUND_EDDYSTONE_UIDS);
            String[] lost = intent.getStringArrayExtra(EXTRA_LOST_EDDYSTONE_UIDS);
            if (found != null) {
                for (String hex : found) listener.onFound(eddystoneUidMessage(hex));
            }
            if (lost != null) {
                for (String hex : lost) listener.onLost(eddystoneUidMessage(hex));
            }
        }
    };

    private Nearby() {}

    private static void checkConnected(GoogleApiClient client) {
        if (!client.hasConnectedApi(MESSAGES_API)) {
            throw new IllegalStateException("GoogleApiClient is not connected with Nearby.MESSAGES_API");
        }
    }

    /** The Message a beacon with this hex Eddystone UID is reported as. */
    private static Message eddystoneUidMessage(String hex) {
        if (!hex.matches("([0-9A-Fa-f]{2})+")) throw new IllegalArgumentException("not a hex id: " + hex);
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return new Message(bytes, Message.MESSAGE_NAMESPACE_RESERVED, Message.MESSAGE_TYPE_EDDYSTONE_UID);
    }

    /** For tests: a copy of the current subscriptions, per PendingIntent. */
    public static synchronized Map<PendingIntent, SubscribeOptions> getSubscriptions() {
        return new HashMap<>(subscriptions);
    }

    /** For tests: forgets every subscription. */
    public static synchronized void reset() {
        subscriptions.clear();
    }
}
