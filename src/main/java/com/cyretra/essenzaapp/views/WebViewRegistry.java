package com.cyretra.essenzaapp.views;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.cordova.CordovaWebViewImpl;

public class WebViewRegistry {
    /**
     * One web view state per partner client module id; shared across threads, hence the
     * concurrent map.
     */
    private static final ConcurrentMap<Integer, WebViewState> webViews = new ConcurrentHashMap<>();

    public static CordovaWebViewImpl getWebView(Integer pcmId) {
        WebViewState state = getState(pcmId);
        return state == null ? null : state.getWebView();
    }

    private static WebViewState getState(Integer pcmId) {
        if(webViews.containsKey(pcmId)) {
            return webViews.get(pcmId);
        }

        return null;
    }

    /**
     * Writes the state back after changing it so an entry removed in between is re-added.
     */
    public static void setWebView(Integer pcmId, CordovaWebViewImpl wv) {
        WebViewState state = getOrCreateState(pcmId);
        state.setWebView(wv);
        webViews.put(pcmId, state);
    }

    public static void setWebViewUrl(Integer pcmId, String url) {
        WebViewState state = getOrCreateState(pcmId);
        state.setUrl(url);
        webViews.put(pcmId, state);
    }

    public static String getWebViewUrl(Integer pcmId) {
        WebViewState state = getState(pcmId);
        return state == null ? null : state.getUrl();
    }

    /**
     * Creates and stores an empty state on first access for a partner client module id.
     */
    public static WebViewState getOrCreateState(Integer pcmId) {
        WebViewState state = getState(pcmId);
        if(state == null) {
            // Another thread may have stored one meanwhile; that one is kept.
            WebViewState created = new WebViewState();
            state = webViews.putIfAbsent(pcmId, created);
            if(state == null) state = created;
        }

        return state;
    }

    /**
     * Removes in-memory reference to webview for a partner client module but does not destroy.
     */
    public static void removeWebView(Integer pcmId) {
        webViews.remove(pcmId);
    }

    public static void clearAll() {
        webViews.clear();
    }

    public static void removeAllExcept(Integer pcmId) {
        // Removing while iterating is allowed on the concurrent map's key set.
        for(Integer id : webViews.keySet()) {
            if(!id.equals(pcmId)) {
                webViews.remove(id);
            }
        }
    }
}
