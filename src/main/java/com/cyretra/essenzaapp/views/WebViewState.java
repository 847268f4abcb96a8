/*
 * Holds, for one module, a Cordova web view with the URL it was given and two loading flags. The
 * class only stores values, so each field stays null or false until a caller sets it, and no
 * setter checks its argument.
 */
package com.cyretra.essenzaapp.views;

import org.apache.cordova.CordovaWebViewImpl;

/**
 * What WebViewRegistry keeps per module: the web view and its loading state.
 */
public class WebViewState {
    private CordovaWebViewImpl webView;
    private String url;
    private boolean moduleReady;
    private boolean hideDelayed;

    public CordovaWebViewImpl getWebView() {
        return webView;
    }

    public void setWebView(CordovaWebViewImpl webView) {
        this.webView = webView;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isModuleReady() {
        return moduleReady;
    }

    public void setModuleReady(boolean moduleReady) {
        this.moduleReady = moduleReady;
    }

    public boolean isHideDelayed() {
        return hideDelayed;
    }

    public void setHideDelayed(boolean hideDelayed) {
        this.hideDelayed = hideDelayed;
    }
}
