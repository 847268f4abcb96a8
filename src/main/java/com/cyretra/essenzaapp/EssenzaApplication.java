package com.cyretra.essenzaapp;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.cyretra.essenzaapp.auth.AuthHelper;
import com.cyretra.essenzaapp.data.models.core.Device;
import com.cyretra.essenzaapp.data.models.core.MobileAppPayload;
import com.cyretra.essenzaapp.data.models.core.User;
import com.cyretra.essenzaapp.data.models.modules.PartnerClientModule;
import com.cyretra.essenzaapp.data.models.viewmodels.NavigationItemType;
import com.cyretra.essenzaapp.data.state.ModuleRepository;
import com.cyretra.essenzaapp.data.state.PayloadRepository;
import com.cyretra.essenzaapp.events.payload.PayloadLoadedEvent;
import com.cyretra.essenzaapp.events.sync.SyncEvent;
import com.cyretra.essenzaapp.location.GeofenceManager;
import com.cyretra.essenzaapp.notifications.PushNotificationDeviceTokenUtility;
import com.cyretra.essenzaapp.util.AnalyticsTracker;
import com.cyretra.essenzaapp.util.ColorUtility;
import com.cyretra.essenzaapp.util.CrashReporter;
import com.cyretra.essenzaapp.util.DebugLog;
import com.cyretra.essenzaapp.util.DownloadParams;
import com.cyretra.essenzaapp.util.FilesDownloadUtility;
import com.cyretra.essenzaapp.util.Preferences;
import com.cyretra.essenzaapp.util.SystemAssetFileUtility;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import de.greenrobot.event.EventBus;
import edu.ua.membership.R;

/**
 * Starts the app's singletons, keeps the current user (saved across launches) and starts the file
 * downloads on every loaded payload.
 */
public class EssenzaApplication extends Application implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String TAG = "Essenza.EssenzaApplication";
    private static final String CURRENT_USER_KEY = "CurrentUser_Key";
    private static final String APP_VALUE_PREFIX = "AppValue.";

    /**
     * Told when a download run has made the payload's modules runnable; at most one (the
     * activity).
     */
    public interface ReadyListener {
        void onModulesReady();
    }

    private User currentUser;
    private RequestQueue downloadQueue;
    private ReadyListener readyListener;

    @Override
    public void onCreate() {
        super.onCreate();

        DebugLog.setContext(this);
        Preferences.setContext(this);
        ColorUtility.setContext(this);
        AuthHelper.setContext(this);
        ModuleRepository.initialize(this);
        PayloadRepository.initialize(this);
        CrashReporter.initialize(this);
        AnalyticsTracker.getInstance().init(this);
        PushNotificationDeviceTokenUtility.init(this);
        GeofenceManager.setContext(this);

        currentUser = loadCurrentUser();

        // Held strongly by the application itself, so the weak registration stays alive.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);

        EventBus.getDefault().register(this);

        PayloadRepository.start();
        SystemAssetFileUtility.copyAssetsToDiskInBackground(this);
    }

    public void setReadyListener(ReadyListener readyListener) {
        this.readyListener = readyListener;
    }

    public void onEventMainThread(PayloadLoadedEvent event) {
        updateCurrentUserFromPayload();

        DownloadParams params = new DownloadParams(this, getDownloadQueue(), new DownloadParams.ReadyListener() {
            @Override
            public void onReady() {
                if (readyListener != null) readyListener.onModulesReady();
            }
        }, new DownloadParams.ReadyListener() {
            @Override
            public void onReady() {
                DebugLog.logDebug(TAG, "Assets are ready.");
            }
        });
        params.setFilesDownloadUtility(FilesDownloadUtility.start(params));

        GeofenceManager.start();
        CrashReporter.reportUser(currentUser);
        // Lets a push token that came before this payload be sent now.
        EventBus.getDefault().post(new SyncEvent());
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (getString(R.string.pref_sendLocationToApi).equals(key) && sharedPreferences.getBoolean(key, false)) {
            GeofenceManager.start();
        }
    }

    private RequestQueue getDownloadQueue() {
        if (downloadQueue == null) {
            downloadQueue = Volley.newRequestQueue(this);
        }
        return downloadQueue;
    }

    // --------------- current user ---------------

    public User getCurrentUser() {
        return currentUser;
    }

    /**
     * True when the partner client has no login module; otherwise when the user has an id.
     */
    public boolean isUserAuthenticated() {
        MobileAppPayload payload = PayloadRepository.getPayload();
        if (payload == null || payload.getPartnerClient() == null || !payload.getPartnerClient().hasLoginPartnerClientModule()) {
            return true;
        }
        return currentUser.getId() != null && !currentUser.getId().isEmpty();
    }

    /**
     * Forgets the logged-in user's id, name and data; the roles stay.
     */
    public void clearUserAuth(Runnable callback) {
        currentUser.setId(null);
        currentUser.setName(null);
        currentUser.setData(null);
        saveCurrentUser();

        if (callback != null) {
            callback.run();
        }
    }

    /**
     * A role the module adds or removes is the device's too: the next payload's device roles
     * become the user's.
     */
    public void addUserRole(String role) {
        updateDeviceRoles(Collections.singletonList(role), null, false, null);
    }

    public void removeUserRole(String role) {
        updateDeviceRoles(null, Collections.singletonList(role), false, null);
    }

    public void setUserData(String key, String value) {
        currentUser.setData(key, value);
        saveCurrentUser();
    }

    /**
     * Changes the roles locally at once; the server gets them too unless skipServer, and then the
     * callback runs once the device comes back.
     */
    public void updateDeviceRoles(List<String> add, List<String> remove, boolean skipServer, Runnable callback) {
        currentUser.addRemoveUserRoles(add, remove);
        saveCurrentUser();

        if (skipServer) {
            if (callback != null) callback.run();
        } else {
            PayloadRepository.updateDeviceRoles(add, remove, callback);
        }
    }

    /**
     * The payload's user (when it has an id) becomes the current user, whose roles follow the
     * device's: the server keeps the device's roles and adds a logged-in user's roles there.
     */
    private void updateCurrentUserFromPayload() {
        MobileAppPayload payload = PayloadRepository.getPayload();
        User payloadUser = payload.getUser();
        if (payloadUser != null && payloadUser.getId() != null && !payloadUser.getId().isEmpty()) {
            currentUser.setId(payloadUser.getId());
            currentUser.setName(payloadUser.getName());
            currentUser.setData(payloadUser.getData());
        }

        Device device = payload.getDevice();
        if (device != null && device.getRoles() != null && !device.getRoles().isEmpty()) {
            currentUser.setRoles(device.getRoles());
        }

        saveCurrentUser();
    }

    private User loadCurrentUser() {
        User user = Preferences.getObject(CURRENT_USER_KEY, new TypeToken<User>() {
        });
        if (user == null) {
            user = User.getDefaultUser();
            user.setRoles("Everyone");
        }
        return user;
    }

    private void saveCurrentUser() {
        Preferences.saveObject(CURRENT_USER_KEY, currentUser);
    }

    // --------------- module support ---------------

    /**
     * Values handed over by modules (e.g. SSO results), kept for the modules.
     */
    public void setAppValue(String key, String value) {
        Preferences.putString(APP_VALUE_PREFIX + key, value);
    }

    /**
     * A payload is loaded and every one of its modules is on disk and runnable.
     */
    public boolean isPayloadReady() {
        if (!PayloadRepository.hasPayload()) {
            return false;
        }

        for (PartnerClientModule module : PayloadRepository.getPayload().getPartnerClient().getModules()) {
            if (!ModuleRepository.isModuleRunnable(module.getModuleID())) {
                return false;
            }
        }
        return true;
    }

    /**
     * The drawer's extra items: log out of a sandbox partner client, or log in to one.
     */
    public List<NavigationItemType> getNavigationOptions() {
        List<NavigationItemType> options = new ArrayList<>();
        options.add(PayloadRepository.isPartnerClientChanged() ? NavigationItemType.SANDBOX_LOGOUT : NavigationItemType.SANDBOX_LOGIN);
        return options;
    }
}
