// Stand-in for Google Play services' Nearby MessageFilter (not served by any registry): which messages a
// subscription wants; here the app's own types and Eddystone UIDs (namespace, optionally instance, as hex).
package com.google.android.gms.nearby.messages;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class MessageFilter {
    private final boolean includesAllMyTypes;
    private final List<String> eddystoneUids;

    private MessageFilter(boolean includesAllMyTypes, List<String> eddystoneUids) {
        this.includesAllMyTypes = includesAllMyTypes;
        this.eddystoneUids = Collections.unmodifiableList(eddystoneUids);
    }

    public boolean includesAllMyTypes() {
        return includesAllMyTypes;
    }

    /** Lowercase hex prefixes included: the 20-char namespace, followed by the 12-char instance when given. */
    public List<String> getEddystoneUids() {
        return eddystoneUids;
    }

    public static final class Builder {
        private boolean includesAllMyTypes;
        private final List<String> eddystoneUids = new ArrayList<>();

        public Builder includeAllMyTypes() {
            includesAllMyTypes = true;
            return this;
        }

        public Builder includeEddystoneUids(String hexNamespace, String hexInstance) {
            if (hexNamespace == null || !hexNamespace.matches("[0-9A-Fa-f]{20}")) {
                throw new IllegalArgumentException("Eddystone namespace must be 20 hex characters: " + hexNamespace);
            }
            if (hexInstance != null && !hexInstance.matches("[0-9A-Fa-f]{12}")) {
                throw new IllegalArgumentException("Eddystone instance must be 12 hex characters: " + hexInstance);
            }
            eddystoneUids.add((hexNamespace + (hexInstance == null ? "" : hexInstance)).toLowerCase(Locale.US));
            return this;
        }

        public MessageFilter build() {
            if (!includesAllMyTypes && eddystoneUids.isEmpty()) {
                throw new IllegalStateException("At least one include method must be called.");
            }
            return new MessageFilter(includesAllMyTypes, new ArrayList<>(eddystoneUids));
        }
    }
}
