package com.cyretra.essenzaapp.views;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.cyretra.essenzaapp.CordovaDelegate;
import com.cyretra.essenzaapp.EssenzaApplication;
import com.cyretra.essenzaapp.MainActivity;
import com.cyretra.essenzaapp.config.EnvironmentConfig;
import com.cyretra.essenzaapp.data.models.modules.PartnerClientModule;
import com.cyretra.essenzaapp.data.state.ModuleRepository;
import com.cyretra.essenzaapp.data.state.PayloadRepository;
import com.cyretra.essenzaapp.plugins.EssenzaCordovaPlugin;
import com.cyretra.essenzaapp.util.AppVersionHelper;
import com.cyretra.essenzaapp.util.ColorUtility;
import com.cyretra.essenzaapp.util.DebugLog;
import com.cyretra.essenzaapp.util.SoftKeyboardUtility;
import com.cyretra.essenzaapp.auth.AuthCallback;
import com.cyretra.essenzaapp.auth.AuthHelper;

import java.util.Map;
import java.util.Set;

import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.engine.SystemWebChromeClient;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;

import edu.ua.membership.R;

public class CordovaModuleFragment extends Fragment {

    /**
     * Enable web view debugging via Google Chrome
     */
    private static boolean debugEnabled = EnvironmentConfig.isDebugBuild;

    private FrameLayout webViewPlaceholder;
    private CordovaWebViewImpl webView;

    private ProgressBar loadingSpinner;

    private PartnerClientModule module;

    private String authType;
    private String authRedirect;

    public CordovaModuleFragment() {
        // Runs on every construction because the debugging switch applies to all WebViews in the
        // process.
        enableRemoteDebugging();
    }

    /**
     * Enable Chrome-based web view debugging on this build
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void enableRemoteDebugging() {
        // Make sure we're on an API supporting Chrome web view debugging
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return;
        }
        if (debugEnabled) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
    }

    private EssenzaApplication getEssenzaApplication() {
        return (EssenzaApplication) getActivity().getApplication();
    }

    /**
     * Lazy getter for the module of this fragment instance
     * We'll have multiple instances of this fragment, each with their own module
     *
     * @return the PartnerClientModule for this instance of the fragment
     */
    public PartnerClientModule getModule() {
        // Resolved on first use from the payload, so it may be null if the payload lacks this id;
        // initWebView and releaseWebView then do nothing.
        if(module == null) {
            int pcmId = getArguments().getInt("PartnerClientModuleId");
            module  = PayloadRepository.getPayload().getPartnerClient().getPartnerClientModuleById(pcmId);
        }
        return module;
    }

    /**
     * Returns the argument specifying if this fragment should cache its webview if the module is ready
     * @return True if this webview can be re-used.
     */
    private boolean isCacheWebView() {
        return getArguments().getBoolean("ShouldCacheWebView");
    }

    public static CordovaModuleFragment newInstance(int pcmId, boolean shouldReuseWebView) {
        CordovaModuleFragment fragment = new CordovaModuleFragment();
        Bundle args = new Bundle();
        args.putInt("PartnerClientModuleId", pcmId);

        // Never set to true by default right now.
        args.putBoolean("ShouldCacheWebView", false);

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * The field is cleared before releaseWebView, so that call always takes the remove branch and
     * never caches this WebView.
     */
    public void detachWebView() {
        SoftKeyboardUtility.hideSoftKeyboard(getActivity());
        if (webView != null) webView.handleDestroy(); // nothing else holds it once detached
        webView = null;
        WebViewRegistry.removeWebView(getModule().getID());

        // Manually release the logic that's linking the webView to this instance of the activity
        releaseWebView();
    }

    public void sendJavascript(String js) {
        // Code without the scheme would be loaded as a relative URL; the case-insensitive check
        // avoids prefixing "JavaScript:" twice.
        if (!js.toLowerCase().startsWith("javascript:")) {
            js = String.format("javascript:%s", js);
        }

        DebugLog.logDebug("Essenza.CordovaModuleFragment", String.format("Sending javascript to the webview: %s", js));
        this.webView.loadUrl(js);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_cordova_module, container, false);

        webViewPlaceholder = (FrameLayout) v.findViewById(R.id.moduleWebViewPlaceholder);
        loadingSpinner = (ProgressBar) v.findViewById(R.id.module_loading);

        // Tint the spinner with the activity indicator color
        loadingSpinner.getIndeterminateDrawable().setColorFilter(ColorUtility.getActivityIndicatorColor(), PorterDuff.Mode.SRC_IN);

        // We require the payload to initialize the webview. Make sure it's ready!
        if (getEssenzaApplication().isPayloadReady()) {
            getEssenzaApplication().setAppValue("ES.CDVPlugin.version", "4");
            initWebView();
        } else {
            // Wait for onPayloadAndFilesReady
            DebugLog.logDebug("Essenza.CordovaModuleFragment", "In onCreateView but payload is not ready yet. Only showing the spinner and waiting for the onReady.");
            showSpinner();
        }

        return v;
    }

    /**
     * Assumes all resources (payload and files/assets) are ready to go.
     */
    public void onPayloadAndFilesReady() {
        // Both onCreateView and the ready event can start initialisation; this guard keeps a
        // second WebView from being created.
        if (this.webView != null) {
            DebugLog.logDebug("Essenza.CordovaModuleFragment", "in onPayloadAndFilesReady, not calling initWebView because the webview is already initialized.");
            // Already initialized, nothing more to do
            return;
        }

        DebugLog.logDebug("Essenza.CordovaModuleFragment", "in onPayloadAndFilesReady, about to call initWebView now that we have a payload.");
        initWebView();
    }

    private void initWebView() {
        // A module the payload lacks gets no WebView; the spinner stays.
        if (getModule() == null) return;
		DebugLog.logDebug("Essenza.CordovaModuleFragment", "In initWebView: module manifest 'main file': " + getModule().getManifestObject().getMain());

        if (isCacheWebView()) {
            webView = WebViewRegistry.getWebView(getModule().getID());
        }

        // A reused WebView keeps its loaded page, so only one whose module was already ready is
        // shown right away; a new one stays hidden until onModuleReady.
        if (webView == null) {
            // No cached WebView, need a new one
            DebugLog.logDebug("Essenza.CordovaModuleFragment", "webView is null, getting a new one.");
            webView = createWebView();
        } else {
            DebugLog.logDebug("Essenza.CordovaModuleFragment", "webView found in RAM, using it");

            WebViewState state = WebViewRegistry.getOrCreateState(getModule().getID());

            if (state.isModuleReady()) {
                // The module was ready last time we checked, so show the web view now.
                showWebView();
            }
        }

        // We have a webView, now link it to this position in the UI
        SystemWebView systemWebView = (SystemWebView) webView.getEngine().getView();

        // Remove from it's parent if it exists
        if (systemWebView.getParent() != null) {
            ((ViewGroup) systemWebView.getParent()).removeAllViews();
        }

        // Add the webview to our placeholder
        webViewPlaceholder.addView(systemWebView);

        // Accept zoom gestures for this module, if requested
        if (getModule() != null && getModule().isAllowPinchZoom()) {
            WebSettings settings = systemWebView.getSettings();
            settings.setBuiltInZoomControls(true);
            settings.setDisplayZoomControls(false);
            settings.setSupportZoom(true);
        }

        systemWebView.requestFocus();

        //make sure the plugin has the current PartnerClientModuleId
        EssenzaCordovaPlugin essenzaPlugin = (EssenzaCordovaPlugin) webView.getPluginManager().getPlugin("Essenza");
        essenzaPlugin.setPluginId(getModule().getID());

        systemWebView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                //Is this the back button?
                if ((event.getAction() == KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_BACK)) {
                    //Can we go back in this webView's history?
                    if (!webView.canGoBack()) {
                        // Reached start of webView history. Pass the back key event to the activity
                        // so the web view's back button behaves like the normal back button
                        DebugLog.logDebug("Essenza.CordovaModuleFragment", "Back button pressed. Start of webView history, passing the back button event to the activity.");
                        getActivity().onBackPressed();
                        return true;
                    }
                }
                return false;
            }
        });
    }

    public void onModuleReady(boolean hideAfterFinishedLoading) {
        DebugLog.logDebug("Essenza.CordovaModuleFragment", String.format("in onModuleReady, hiding loading and showing the webview. PCMID: %s", getModule().getID()));
        WebViewState state = WebViewRegistry.getOrCreateState(getModule().getID());
        state.setModuleReady(true);

        if(isCacheWebView()) {
            // Caching happens only once the module is ready, so a half-loaded page is never handed
            // to a later fragment.
            WebViewRegistry.setWebView(getModule().getID(), webView);
        }

        // When hiding is delayed, the spinner stays until onPageFinished()
        state.setHideDelayed(hideAfterFinishedLoading);

        if (!hideAfterFinishedLoading) {
            showWebView();
        } else {
            DebugLog.logInfo("Essenza.CordovaModuleFragment", "Delaying hiding the spinner");
        }
    }


    public void setLoadingVisible(boolean visible) {
        if (visible) {
            showSpinner();
        } else {
            showWebView();
        }
    }

    public void setAuth(String authRedirect, String authType) {
        this.authType = authType;
        this.authRedirect = authRedirect;
    }

    private void showWebView() {
        loadingSpinner.setVisibility(View.GONE);
        webViewPlaceholder.setVisibility(View.VISIBLE);
    }

    private void showSpinner() {
        loadingSpinner.setVisibility(View.VISIBLE);
        webViewPlaceholder.setVisibility(View.GONE);
    }

    private CordovaWebViewImpl createWebView() {
        SystemWebViewEngine engine = createWebViewEngine();
        SystemWebView systemWebView = (SystemWebView) engine.getView();
        CordovaWebViewImpl cdvWebView = new CordovaWebViewImpl(engine);

        cdvWebView.init(CordovaDelegate.getInstance(), CordovaDelegate.getInstance().getPluginEntries(), CordovaDelegate.getInstance().getPreferences());

        //Clear the cache on each run
        cdvWebView.clearCache();

        systemWebView.setWebChromeClient(new SystemWebChromeClient(engine) {
			@Override
            public void onConsoleMessage(String message, int lineNumber, String sourceID) {
                DebugLog.logDebug("Essenza.CordovaModuleFragmentCordovaWebView.onConsoleMessage PCMID:" + getModule().getID(), String.format("line %s, sourceID %s: %s", lineNumber, sourceID, message));
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                String details = String.format("%s from %s line %s. LogLevel: %s",
                                               consoleMessage.message(), consoleMessage.sourceId(),
                                               consoleMessage.lineNumber(), consoleMessage.messageLevel().name());
                // Print web errors to the console
                if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR ||
                    consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.WARNING) {
                    DebugLog.logError("Essenza.CordovaModuleFragmentCordovaWebView.onConsoleMessage PCMID:" + getModule().getID(),
                                      details);
                } else {
                    DebugLog.logDebug("Essenza.CordovaModuleFragmentCordovaWebView.onConsoleMessage PCMID:" + getModule().getID(),
                                      details);
                }
                // Returning true marks the message handled, so the WebView does not print it to
                // the log as well.
                return true;
            }

        });

        systemWebView.setWebViewClient(new SystemWebViewClient(engine) {

        	@Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                AuthCallback callback = new AuthCallback() {
                	
                	private String token = null;

                	@Override
                	public void onTokenReceived(String token) {
                	    this.token = token;
                    }

                    @SuppressWarnings("unchecked")
					@Override
                	public void onSuccess(Object userInfo) {
                        com.google.gson.internal.LinkedTreeMap map = (com.google.gson.internal.LinkedTreeMap) userInfo;

                        // The map is assumed to hold only String keys and values; any other type
                        // throws ClassCastException here.
                        for (Map.Entry authValue : (Set<Map.Entry>) map.entrySet()) {
                        	String key = (String) authValue.getKey();
                        	String value = (String) authValue.getValue();

                        	getEssenzaApplication().setAppValue(key, value);
                        }

                        if (this.token != null) {
                            getEssenzaApplication().setAppValue("SSO.Access.Info", this.token);
                        }

                        ((MainActivity)CordovaDelegate.getInstance().getActivity()).exitModule(getModule().getID(), "", authRedirect, true);
                    }

                	@Override
                	public void onError(String error) {
                    	((MainActivity)CordovaDelegate.getInstance().getActivity()).exitModule(getModule().getID(), "Error", error, true);
                    }
                };

                String openID = PayloadRepository.getPayload().getPartnerClient().getSettingValue("SSO.OAuth.With.OpenId");
                // Open ID is used unless the setting has a value other than "true"
                boolean isOpenID = openID == null || "true".equals(openID);
                // Checked on page start so the token is taken from the redirect URL before that
                // page's content loads.
                if ("saml".equals(authType) && AuthHelper.containsToken(url, isOpenID)) {
                    showSpinner();

                    String usernameKey = "cognito:username";

                    AuthHelper.handleRedirect(url, usernameKey, isOpenID, PayloadRepository.getPayload().getDevice().getEssenzaUniqueId(), callback);
                } else if ("oauth".equals(authType) && AuthHelper.containsToken(url, isOpenID)) {
                    String key = PayloadRepository.getPayload().getPartnerClient().getSettingValue("SSO.OAuth.key.name");
                    // OAuth needs the setting that names the username key; without it the redirect
                    // is left alone and no spinner is shown.
                    if (key != null && !key.isEmpty()) {
                        showSpinner();

                        AuthHelper.handleRedirect(url, key, isOpenID, PayloadRepository.getPayload().getDevice().getEssenzaUniqueId(), callback);
                    }
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                WebViewState state = WebViewRegistry.getOrCreateState(getModule().getID());
                // Hide the spinner if a delayed hiding is pending and the module is ready
                if (state.isHideDelayed() && state.isModuleReady()) {
                    DebugLog.logInfo("Essenza.CordovaModuleFragment", "Finished delayed hiding spinner");
                    state.setHideDelayed(false);
                    showWebView();
                }
            }
        });

        // Fill the placeholder
        systemWebView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Append the app name and version to the user agent
        systemWebView.getSettings().setUserAgentString(String.format("%s CyreTraApp/%s", systemWebView.getSettings().getUserAgentString(), AppVersionHelper.getVersionName(getActivity())));

        // go to the module's starting page
        String url = String.format("file:///%s/%s",
                                   ModuleRepository.getRunnablePath(getModule().getModuleID()),
                                   getModule().getManifestObject().getMain());
        cdvWebView.loadUrl(url);

        return cdvWebView;
    }

    private SystemWebViewEngine createWebViewEngine() {
        return new SystemWebViewEngine(getActivity(), CordovaDelegate.getInstance().getPreferences());
    }

	/**
	 * Caches or removes this module's webview and detaches it from the placeholder
     */
	private void releaseWebView() {
        if (getModule() == null) return; // never had a WebView
        WebViewState viewState = WebViewRegistry.getOrCreateState(getModule().getID());

		// Kept only when it can be shown at once next time; otherwise the registry entry is
		// dropped so a stale WebView is never reused.
		if (webView != null && viewState.isModuleReady() && isCacheWebView()) {
            // Save the webview for next activation
			WebViewRegistry.setWebView(getModule().getID(), webView);
		} else {
			WebViewRegistry.removeWebView(getModule().getID());
		}

		webView = null;
		if(webViewPlaceholder != null) webViewPlaceholder.removeAllViews();
    }

    @Override
    public void onPause() {
        super.onPause();

        if (this.webView != null) {
            this.webView.handlePause(true);
            setWebViewPaused(true);
        }
    }

    private void setWebViewPaused(boolean paused) {
        // Each link is checked because the WebView may already be released or its engine torn
        // down.
        if (webView == null) return;
        if (webView.getEngine() == null) return;
        if (webView.getEngine().getView() == null) return;

        if (paused) {
            ((SystemWebView) webView.getEngine().getView()).onPause();
        } else {
            ((SystemWebView) webView.getEngine().getView()).onResume();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // We require the payload to initialize the webview. Make sure it's ready!
        if (!getEssenzaApplication().isPayloadReady()) {
            DebugLog.logDebug("Essenza.CordovaModuleFragment", "In onResume but payload is not ready yet. Only showing the spinner and waiting for the onReady.");
            showSpinner();
            return;
        }

        if (this.webView != null) {
            // A WebView that is not ready stays paused behind the spinner until onModuleReady
            // shows it.
            if (WebViewRegistry.getOrCreateState(getModule().getID()).isModuleReady()) {
                this.webView.handleResume(true);
                setWebViewPaused(false);
            } else {
                showSpinner();
            }
        } else {
            showSpinner();
        }
    }

    @Override
    public void onDestroy() {
    	DebugLog.logDebug("Essenza.CordovaModuleFragment", "onDestroy()");
        super.onDestroy();

		// Fire Cordova's onDestroy channel in the webview before unloading it
        if(webView != null) {
            // Navigating to a blank page unloads the module, so the destroy event must fire first
            // for page scripts to see it.
            webView.loadUrl("javascript:try{cordova.require('cordova/channel').onDestroy.fire();}catch(e){console.log('exception firing destroy event from native');};");
            webView.loadUrl("about:blank");
            webView.handleDestroy();
        }

        releaseWebView();
    }

	public static boolean isDebugEnabled() {
	    return CordovaModuleFragment.debugEnabled;
    }

    public static void setDebugEnabled(boolean debugEnabled) {
        CordovaModuleFragment.debugEnabled = debugEnabled;
    }

}
