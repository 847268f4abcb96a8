/*
 * Holds the shared state of a download run and builds its Volley listeners. The constructor
 * restores the asset version map from Preferences, so Preferences.setContext must run first, and
 * each finished asset updates and re-saves that map. A finished module zip goes to the
 * FilesDownloadUtility set by setFilesDownloadUtility; its version is then recorded and saved, and
 * the modules listener fires. The error listeners only log, so a failed download never fires a
 * ready listener.
 */
package com.cyretra.essenzaapp.util;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cyretra.essenzaapp.config.ModuleProcessResult;
import com.cyretra.essenzaapp.data.models.core.Asset;
import com.cyretra.essenzaapp.data.models.modules.PartnerClientModule;
import com.cyretra.essenzaapp.data.state.ModuleRepository;
import com.cyretra.essenzaapp.data.state.PayloadRepository;
import com.google.gson.reflect.TypeToken;

import java.util.concurrent.ConcurrentHashMap;

/**
 * What FilesDownloadUtility needs: the queue, the asset versions already on disk (kept across
 * launches) and the listeners of the module and asset downloads, which run on the main thread.
 */
public class DownloadParams {

    /**
     * Called with no data once modules or assets are ready.
     */
    public interface ReadyListener {
        void onReady();
    }

    private static final String TAG = "Essenza.DownloadParams";
    /**
     * Preferences key under which the version map is stored as JSON.
     */
    private static final String DOWNLOADED_ASSET_VERSIONS_KEY = "DownloadedAssetVersions_Key";

    private final Context context;
    private final RequestQueue requestQueue;
    private final ReadyListener modulesReadyListener;
    private final ReadyListener assetsReadyListener;
    /**
     * Maps each asset ID to its downloaded version, e.g. 42 -> 3. getDownloadedAssetVersions hands
     * out this same instance, so updates made here show up there.
     */
    private final ConcurrentHashMap<Integer, Integer> downloadedAssetVersions;
    private FilesDownloadUtility filesDownloadUtility;

    public DownloadParams(Context context, RequestQueue requestQueue, ReadyListener modulesReadyListener, ReadyListener assetsReadyListener) {
        this.context = context;
        this.requestQueue = requestQueue;
        this.modulesReadyListener = modulesReadyListener;
        this.assetsReadyListener = assetsReadyListener;
        // The TypeToken keeps the Integer key and value types through the JSON round trip. On a
        // first launch nothing is saved, null comes back, and an empty map is used.
        ConcurrentHashMap<Integer, Integer> saved = Preferences.getObject(DOWNLOADED_ASSET_VERSIONS_KEY, new TypeToken<ConcurrentHashMap<Integer, Integer>>() {
        });
        this.downloadedAssetVersions = saved != null ? saved : new ConcurrentHashMap<Integer, Integer>();
    }

    /**
     * The utility that processes the downloaded module zips; set with what FilesDownloadUtility.start returns.
     */
    public void setFilesDownloadUtility(FilesDownloadUtility filesDownloadUtility) {
        this.filesDownloadUtility = filesDownloadUtility;
    }

    public Context getContext() { return context; }

    public RequestQueue getRequestQueue() { return requestQueue; }

    public ConcurrentHashMap<Integer, Integer> getDownloadedAssetVersions() { return downloadedAssetVersions; }

    public ReadyListener getModulesReadyListener() { return modulesReadyListener; }

    public ReadyListener getAssetsReadyListener() { return assetsReadyListener; }

    /**
     * A new listener is made on each call. It reads filesDownloadUtility when a response arrives,
     * so the utility may be set after this call but before the first module finishes.
     */
    public Response.Listener<PartnerClientModule> getModuleDownloadListener() {
        return new Response.Listener<PartnerClientModule>() {
            @Override
            public void onResponse(PartnerClientModule module) {
                ModuleProcessResult result = filesDownloadUtility.processDownloadedModule(module);
                // On a failed result the version is not recorded and the modules listener does not
                // fire, so the module keeps its earlier recorded version.
                if (!result.isSuccess()) {
                    DebugLog.logErrorWithThrowable(TAG, result.getMessage(), result.getError());
                    CrashReporter.logMessage(result.getMessage());
                    return;
                }
                // The version is recorded and saved before the listener fires, so the listener
                // already sees the saved state.
                ModuleRepository.setVersionCurrentlyDownloaded(module.getModuleID(), module.getVersion());
                ModuleRepository.saveModules();
                modulesReadyListener.onReady();
            }
        };
    }

    public Response.ErrorListener getModuleDownloadErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only logged: neither the version map nor any ready listener is touched.
                DebugLog.logErrorWithThrowable(TAG, "Error downloading module zip. Message: " + error.getMessage(), error.getCause());
            }
        };
    }

    public Response.Listener<Asset> getAssetDownloadListener() {
        return new Response.Listener<Asset>() {
            @Override
            public void onResponse(Asset asset) {
                // A newer version replaces the old one for the same ID, e.g. asset 42 moves from 2
                // to 3.
                downloadedAssetVersions.put(asset.getID(), asset.getVersion());
                // The whole map is saved after every asset, so assets already finished stay
                // recorded if the run stops part way.
                Preferences.saveObject(DOWNLOADED_ASSET_VERSIONS_KEY, downloadedAssetVersions);
                // Checked after each asset, so the ready listener fires on whichever download
                // completes the set.
                if (PayloadRepository.getPayload().getPartnerClient().areAllAssetsDownloaded(downloadedAssetVersions)) {
                    assetsReadyListener.onReady();
                }
            }
        };
    }

    public Response.ErrorListener getAssetDownloadErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only logged, so that asset stays missing from the map and the assets listener
                // cannot fire from it.
                DebugLog.logErrorWithThrowable(TAG, "Error downloading asset. Message: " + error.getMessage(), error.getCause());
            }
        };
    }
}
