package com.cyretra.essenzaapp.views;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.cordova.CordovaWebViewImpl;

public class WebViewRegistry {
    /**
     * One web view state per thread id; shared across threads, hence the concurrent map.
     */
    private static final ConcurrentMap<Integer, WebViewState> webViews = new ConcurrentHashMap<>();

    public static CordovaWebViewImpl getWebView(Integer threadId) {
        WebViewState state = getState(threadId);
        return state == null ? null : state.getWebView();
    }

    private static WebViewState getState(Integer threadId) {
        if(webViews.containsKey(threadId)) {
            return webViews.get(threadId);
        }

        return null;
    }

    /**
     * Writes the state back after changing it so an entry removed in between is re-added.
     */
    public static void setWebView(Integer threadId, CordovaWebViewImpl wv) {
        WebViewState state = getOrCreateState(threadId);
        state.setWebView(wv);
        webViews.put(threadId, state);
    }

    public static void setWebViewUrl(Integer threadId, String url) {
        WebViewState state = getOrCreateState(threadId);
        state.setUrl(url);
        webViews.put(threadId, state);
    }

    public static String getWebViewUrl(Integer threadId) {
        WebViewState state = getState(threadId);
        return state == null ? null : state.getUrl();
    }

    /**
     * Creates and stores an empty state on first access for a thread id.
     */
    public static WebViewState getOrCreateState(Integer threadId) {
        WebViewState state = getState(threadId);
        if(state == null) {
            // Another thread may have stored one meanwhile; that one is kept.
            WebViewState created = new WebViewState();
            state = webViews.putIfAbsent(threadId, created);
            if(state == null) state = created;
        }

        return state;
    }

    /**
     * Removes in-memory reference to webview for a thread but does not destroy.
     */
    public static void removeWebView(Integer threadId) {
        webViews.remove(threadId);
    }

    public static void clearAll() {
        webViews.clear();
    }

    public static void removeAllExcept(Integer threadId) {
        // Removing while iterating is allowed on the concurrent map's key set.
        for(Integer thread : webViews.keySet()) {
            if(!thread.equals(threadId)) {
                webViews.remove(thread);
            }
        }
    }
}
