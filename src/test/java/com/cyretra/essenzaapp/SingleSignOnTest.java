/*
 * Tests of single sign-on. Two of them run the whole flow through sandbox client 2's Sign In
 * module, and one calls AuthHelper directly. signIn launches the app, waits for the module's
 * Cordova web view, and hands that web view's client a made-up identity-provider redirect whose
 * id_token carries a chosen email claim. The tests then wait for either a logged-in home screen or
 * an error toast, and check the stored preferences and the backend's device record. token and
 * redirect build those URLs, and TOKEN_INFO is the text the flow is expected to store and report
 * for them.
 */
package com.cyretra.essenzaapp;

import android.util.Base64;
import android.view.View;

import com.cyretra.essenzaapp.auth.AuthCallback;
import com.cyretra.essenzaapp.auth.AuthHelper;
import com.cyretra.essenzaapp.data.state.PayloadRepository;
import com.cyretra.essenzaapp.util.FragmentUtility;
import com.cyretra.essenzaapp.util.Preferences;
import com.google.gson.JsonObject;

import org.apache.cordova.engine.SystemWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(EssenzaTestRunner.class)
public class SingleSignOnTest {
    /**
     * Built from the code, token_type, access_token and expires_in values that redirect() puts in
     * the URL. It is compared as an exact string, so its spacing has to match.
     */
    private static final String TOKEN_INFO = "{\"code\" : \"c\", \"token_type\" : \"Bearer\", \"access_token\" : \"a\", \"expires_in\" : \"3600\"}";
    private MainActivity activity;

    /** A JWT-like token "header.payload.signature" whose payload is the given JSON. */
    private static String token(String payloadJson) {
        // URL_SAFE, NO_PADDING and NO_WRAP keep '+', '/', '=' and line breaks out of the middle
        // segment, so the token stays one plain URL parameter value.
        return "eyJhbGciOiJub25lIn0." + Base64.encodeToString(payloadJson.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP) + ".c2ln";
    }

    private static String redirect(String idToken) {
        // All parameters follow the "#", with id_token first and the other four ending the URL.
        return "https://idp.example.com/cb#id_token=" + idToken + "&code=c&token_type=Bearer&access_token=a&expires_in=3600";
    }

    /** Sandbox client 2 shows its login module; its web view starts loading the identity provider's redirect. */
    private JsonObject signIn(String email) {
        activity = AppHarness.launch();
        PayloadRepository.loginToSandbox("SANDBOX2");
        View screen = activity.getWindow().getDecorView();
        // The Cordova web view is awaited as well, because its web view client is needed next.
        AppHarness.waitFor(() -> PayloadRepository.hasPayload() && PayloadRepository.getPayload().getPartnerClient().getID() == 2
                && activity.getEssenzaApplication().isPayloadReady() && AppHarness.findCordovaWebView(screen) != null);
        // The current module fragment has to be the Sign In module.
        assertEquals("Sign In", FragmentUtility.getModuleFragment().getModule().getName());
        SystemWebView view = (SystemWebView) AppHarness.findCordovaWebView(screen).getView();
        // Calls onPageStarted directly with the redirect URL, as if the web view had started
        // loading it, with no favicon.
        shadowOf(view).getWebViewClient().onPageStarted(view, redirect(token("{\"email\":\"" + email + "\"}")), null);
        // Taken right after the redirect is handed over; callers only read its EssenzaUniqueId and
        // fetch the device again later for the User.
        return AppHarness.backend.getDevice(PayloadRepository.getPayload().getDevice().getEssenzaUniqueId().toString());
    }

    @Test
    public void aRedirectWithAnIdTokenLogsTheUserInKeepsTheirValuesAndLeavesTheModule() {
        String euid = signIn("alice@example.com").get("EssenzaUniqueId").getAsString();
        // The wait covers payload, home screen and authentication, since the login completes after
        // signIn returns.
        AppHarness.waitFor(() -> PayloadRepository.hasPayload() && FragmentUtility.isHomeFragment()
                && activity.getEssenzaApplication().isUserAuthenticated());
        // The login puts the user's first name into preferences.
        assertEquals("Alice", Preferences.getString("AppValue.FirstName"));
        assertEquals(TOKEN_INFO, Preferences.getString("AppValue.SSO.Access.Info"));
        // The device is fetched again, now carrying the logged-in user.
        assertEquals("alice@example.com", AppHarness.backend.getDevice(euid).getAsJsonObject("User").get("name").getAsString());
    }

    @Test
    public void anUnknownUserEndsInTheErrorPath() {
        String euid = signIn("bob-unknown@example.com").get("EssenzaUniqueId").getAsString();
        // A claim that matches no user ends with an "Error" toast.
        AppHarness.waitFor(() -> "Error".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(Preferences.getString("AppValue.FirstName"));
        assertNull(Preferences.getString("AppValue.SSO.Access.Info"));
        // The User member is present but JSON null, so isJsonNull is checked rather than a Java
        // null.
        assertTrue(AppHarness.backend.getDevice(euid).get("User").isJsonNull());
        assertFalse(activity.getEssenzaApplication().isUserAuthenticated());
    }

    @Test
    public void authHelperParsesTokensParamsAndClaims() {
        // With true only an id_token counts; with false an access_token is accepted too.
        assertTrue(AuthHelper.containsToken("x#id_token=t", true));
        assertFalse(AuthHelper.containsToken("x#access_token=t", true));
        assertTrue(AuthHelper.containsToken("x#access_token=t", false));
        // A parameter must follow something; its value ends at "&" or the end.
        assertNull(AuthHelper.extractParam("code=c&x=1", "code"));
        // The value stops at the next "&".
        assertEquals("c", AuthHelper.extractParam("x#code=c&y=1", "code"));
        // A value with no "&" after it runs to the end of the URL.
        assertEquals("3600", AuthHelper.extractParam("x#code=c&expires_in=3600", "expires_in"));

        List<String> events = new ArrayList<>();
        // Records each callback in arrival order; onSuccess expects a Map and reads its "UserName"
        // entry.
        AuthCallback recorder = new AuthCallback() {
            public void onTokenReceived(String token) { events.add(token); }
            public void onSuccess(Object userInfo) { events.add("user " + ((Map<?, ?>) userInfo).get("UserName")); }
            public void onError(String error) { events.add("error " + error); }
        };
        // No dot or one dot: no payload segment, so no login.
        AuthHelper.handleRedirect(redirect("abc"), "email", true, UUID.randomUUID(), recorder);
        AuthHelper.handleRedirect(redirect("abc.def"), "email", true, UUID.randomUUID(), recorder);
        // Checked at once, with no wait, after both short tokens.
        assertTrue(events.isEmpty());

        AuthHelper.handleRedirect(redirect(token("{\"email\":\"alice@example.com\",\"sub\":1}")), "email", true, UUID.randomUUID(), recorder);
        // Waits for exactly two callbacks from the full redirect.
        AppHarness.waitFor(() -> events.size() == 2);
        // The token info is reported before the user.
        assertEquals(List.of(TOKEN_INFO, "user alice@example.com"), events);
        // A bare claim (last in the payload) in an access token; without the other parameters only the login happens.
        events.clear();
        // The third argument is false, the value for which containsToken above accepts an
        // access_token.
        AuthHelper.handleRedirect("x#access_token=" + token("{\"sub\":1,\"email\":bob@example.com}"), "email", false, UUID.randomUUID(), recorder);
        AppHarness.waitFor(() -> events.size() == 1);
        // A single callback: the user, with no token info reported.
        assertEquals(List.of("user bob@example.com"), events);
    }
}
