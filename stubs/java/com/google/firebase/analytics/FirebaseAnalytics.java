// Stand-in for Firebase's FirebaseAnalytics (not served by any registry): logEvent keeps each event (name and
// a copy of its parameters) in a list tests read with getLoggedEvents().
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FirebaseAnalytics {
    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();
    private static final List<Pair<String, Bundle>> events = Collections.synchronizedList(new ArrayList<Pair<String, Bundle>>());

    public static final class Param {
        public static final String ITEM_ID = "item_id";
        public static final String ITEM_NAME = "item_name";
        public static final String CONTENT_TYPE = "content_type";

        private Param() {}
    }

    public static final class Event {
        public static final String SELECT_CONTENT = "select_content";

        private Event() {}
    }

    private FirebaseAnalytics() {}

    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    public void logEvent(String name, Bundle params) {
        // Any name is kept here; Firebase drops names that are invalid or longer than 40
        // characters.
        events.add(Pair.create(name, params == null ? new Bundle() : new Bundle(params)));
    }

    /** For tests: the events logged so far, oldest first (the live list; clear() it between tests). */
    public static List<Pair<String, Bundle>> getLoggedEvents() {
        return events;
    }
}
