/*
 * Downloads the active payload's tutorial zip, hero and drawer-header images, client assets and
 * module zips into folders under the app cache directory, and turns finished module zips into
 * runnable folders. start creates an instance whose downloadAll thread first sets the directory
 * fields in initPaths, which every later method relies on, then queues Volley DownloadRequests on
 * the request queue from params. Each item is downloaded only if it differs from what is recorded,
 * by comparing payload paths and versions with values in Preferences, ModuleRepository and the
 * asset version map in params, and with files on disk. Tutorial and image results are posted as
 * EventBus events, while module and asset completion goes to listeners from params, posted to the
 * main thread. processDownloadedModule unzips a finished module and moves it into place.
 */
package com.cyretra.essenzaapp.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.cyretra.essenzaapp.bus.events.DrawerHeaderImageEvent;
import com.cyretra.essenzaapp.events.flags.HeroImageEvent;
import com.cyretra.essenzaapp.events.flags.TutorialReadyEvent;
import com.cyretra.essenzaapp.config.ModuleProcessResult;
import com.cyretra.essenzaapp.data.models.core.Asset;
import com.cyretra.essenzaapp.data.models.modules.PartnerClientModule;
import com.cyretra.essenzaapp.data.state.ModuleRepository;
import com.cyretra.essenzaapp.data.state.PayloadRepository;
import com.cyretra.essenzaapp.network.DownloadRequest;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;

/*
* Downloads and manages files, both core and module specific. Callers can supply a callback to be notified of important events, or opt to listen in on the EventBus for
* updates. See {@link DownloadParams}
*
 */
public class FilesDownloadUtility {

    /**
     * Supplies the context, request queue, listeners and the shared asset id to version map; every
     * download step reads it, and initPaths rejects a null value.
     */
    private final DownloadParams params;
    /**
     * These directory fields stay null until initPaths runs on the download thread; each ends in a
     * slash so that names can be appended directly.
     */
    private String cacheDirectory;
    private String runnableModulesDirectory;
    private String assetsDirectory;
    private String tutorialDirectory;
    private String tutorialDownloadDirectory;
    private String modulesDownloadDirectory;
    private String imagesDirectory;

    /**
     * Module ids whose zip download this instance has queued; ids are only added, so a later
     * payload entry with the same module id is skipped rather than queueing the same zip twice.
     */
    private HashSet<Integer> downloadingModuleIds;

    private static final String TAG = "Acme.FilesDownloadUtility";
    /**
     * Preference keys that store the server-relative path of the last tutorial or image processed
     * successfully, compared with the payload on the next run.
     */
    private static final String APP_TUTORIAL_ZIP_FILE_LOCATION = "TUTORIAL_ZIP_PATH_CURRENTLY_DOWNLOADED";
    private static final String APP_IMAGE_FILE_PATH_HERO = "HERO_IMAGE_PATH_CURRENTLY_DOWNLOADED";
    private static final String DRAWER_HEADER= "DRAWER_HEADER_IMAGE_PATH_CURRENTLY_DOWNLOADED";

    private FilesDownloadUtility(DownloadParams params) {
        this.params = params;
        this.downloadingModuleIds = new HashSet<>();
    }

    /*
    * Initializes the FilesDownloadUtility class with the params specified and begins downloading using a background thread. Pass in an instance of DownloadParams with all required params
    *
     */
    public static FilesDownloadUtility start(DownloadParams params) {
        // Returns at once while the new thread keeps working; processDownloadedModule on the
        // returned instance depends on the directory fields that thread sets in initPaths.
        FilesDownloadUtility ds = new FilesDownloadUtility(params);
        ds.downloadAll();
        return ds;
    }

    /**
     * Delete the client specific asset files
     *
     * @param context Context
     * @param callback Performed when background task is completed
     */
    public static void deleteClientFilesInBackground(final Context context, final Runnable callback){
        // callback runs in the finally block on this background thread whether the folder was
        // cleaned, absent, or an IOException was logged, so a caller that touches views must post
        // to the main thread itself.
        Thread deleteFiles = new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    // Only the contents of cache/assets/client/ are removed; the folder itself
                    // remains, and a missing folder is skipped.
                    File path = new File(AppStorage.getCacheDirectory(context).getPath()+"/assets/client/");

                    // execute on background thread!
                    if (path.exists() && path.isDirectory()){
                        org.apache.commons.io.FileUtils.cleanDirectory(path);

                    }

                } catch (IOException exc) {
                    DebugLog.logErrorWithThrowable(TAG, "IO Error in FilesDownloadUtility.deleteClientSpecificFilesInBackground", exc);
                    CrashReporter.recordException(exc);
                }finally{
                    callback.run();
                }
            }
        });

        deleteFiles.start();

    }

    /**
     * All steps run one after another on one background thread. An IOException from initPaths or
     * downloadModules skips every step after it; the tutorial, images and assets are only queued
     * here and finish later through their listeners.
     */
    private void downloadAll() {
        // Each call starts a separate thread, so nothing stops two downloaders running at once if
        // start is called twice.
        Thread downloader = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // initPaths must come first, since every later step builds its paths from the
                    // fields it sets.
                    initPaths();

                    downloadTutorial();
                    // Each image is given both the active payload's path and the default payload's
                    // path; when they match, imageNeedsDownload restores the default state instead
                    // of downloading.
                    downloadImage(PayloadRepository.getPayload().getAppSettings().getAndroidHeroImageFileLocation(), PayloadRepository.getDefaultPayload().getAppSettings().getAndroidHeroImageFileLocation(), "hero.png", APP_IMAGE_FILE_PATH_HERO);
                    downloadImage(PayloadRepository.getPayload().getAppSettings().getLeftNavHeaderImageFileLocation(), PayloadRepository.getDefaultPayload().getAppSettings().getLeftNavHeaderImageFileLocation(), "drawer_header.png", DRAWER_HEADER);
                    downloadAssets();
                    downloadModules();

                } catch (IOException exc) {
                    DebugLog.logErrorWithThrowable(TAG, "IO Error in FilesDownloadUtility.", exc);
                    CrashReporter.recordException(exc);
                }
            }
        });
        downloader.start();
    }

    private void initPaths() throws IOException {
        if (params == null) {
            throw new IllegalArgumentException("params can not be null");
        } else if (params.getContext() == null) {
            throw new IllegalArgumentException("params.getContext() can not be null");
        }

        // Example: with a cache directory of /c, modules download into /c/modulesBeingDownloaded/,
        // run from /c/runnableModules/, and images go to /c/images/.
        cacheDirectory = AppStorage.getCacheDirectory(params.getContext()).getPath();
        modulesDownloadDirectory = cacheDirectory + "/modulesBeingDownloaded/";
        runnableModulesDirectory = cacheDirectory + "/runnableModules/";
        assetsDirectory = cacheDirectory + "/assets/";
        tutorialDirectory = cacheDirectory + "/tutorial/";
        tutorialDownloadDirectory = cacheDirectory + "/tutorialBeingDownloaded/";
        imagesDirectory = cacheDirectory + "/images/";

        createDirectories();
    }

    private void downloadTutorial() {
        //
        // Downloads the new tutorial zip file if there is one and extracts it to the tutorial folder on disk.
        // A special case is on a sandbox log out where the original set of tutorials is restored.
        //

        DebugLog.logDebug(TAG, "In downloadTutorial()");

        // When nothing needs downloading, the ready event is posted at once, so subscribers still
        // hear about the tutorial on this path.
        if (!tutorialNeedsDownload()) {
            DebugLog.logDebug(TAG, "Tutorial doesn't need downloaded, exiting downloadTutorial()");
            notifyTutorialReady();
            return;
        }

        // From here on, a TutorialReadyEvent is posted only if the download and unzip succeed; the
        // error listener and the catch block only log.
        TutorialReadyEvent.enabled = false;
        final String currentPayloadTutorialZipPath = PayloadRepository.getPayload().getAppSettings().getHelpTutorialZipFileLocation();
        final String relativePath = currentPayloadTutorialZipPath;
        final String url = PayloadRepository.getPayload().getFileServerUrl() + relativePath;
        final String destFolder = tutorialDownloadDirectory;
        // Only the last path segment is kept: a payload path tut/help_v3.zip is fetched from the
        // file server url followed directly by tut/help_v3.zip and saved as
        // tutorialBeingDownloaded/help_v3.zip.
        final String destFileName = new File(tutorialDownloadDirectory + currentPayloadTutorialZipPath).getName();

        // request download
        params.getRequestQueue().add(new DownloadRequest(relativePath, url, destFolder, destFileName,
            new com.android.volley.Response.Listener<String>() {
                @Override
                public void onResponse(String response) { // callback will be String representation of relativePath
                    try {
                        // The old tutorial is wiped only after the new zip has arrived, so a
                        // failed download leaves the previous files in place; the zip is deleted
                        // after extraction.
                        org.apache.commons.io.FileUtils.cleanDirectory(new File(tutorialDirectory));
                        File inFile = new File(tutorialDownloadDirectory, destFileName);
                        ZipUtility.unzip(inFile.getAbsolutePath(), tutorialDirectory);
                        inFile.delete();
                        // Storing the path lets tutorialNeedsDownload return false on the next run
                        // while the payload still names the same zip.
                        Preferences.putString(APP_TUTORIAL_ZIP_FILE_LOCATION, response);
                        notifyTutorialReady();
                    } catch (Exception exc) {
                        DebugLog.logErrorWithThrowable(TAG, "Error post-processing tutorial zip file.", exc);
                    }
                }
            },
            new com.android.volley.Response.ErrorListener() {
                @Override
                public void onErrorResponse(com.android.volley.VolleyError error) {
                    DebugLog.logErrorWithThrowable(TAG, "Error downloading tutorial! Message: " + error.getMessage(), error.getCause());
                }
            }
        ));
    }

    private void notifyTutorialReady() {
        // post the tutorial ready event on the event bus
        de.greenrobot.event.EventBus.getDefault().post(new TutorialReadyEvent());
    }

    /**
     * Decision order: a null or empty payload path never downloads; an empty tutorial folder
     * always downloads; a payload path equal to the default payload's path never downloads; any
     * other path downloads unless it matches the stored path, ignoring case.
     */
    private boolean tutorialNeedsDownload() {
        final String currentPayloadTutorialZipPath = PayloadRepository.getPayload().getAppSettings().getHelpTutorialZipFileLocation();
        final String initialPayloadTutorialZipPath = PayloadRepository.getDefaultPayload().getAppSettings().getHelpTutorialZipFileLocation();

        if (currentPayloadTutorialZipPath != null && !currentPayloadTutorialZipPath.isEmpty()) {
            if (!AppStorage.hasFiles(tutorialDirectory)) {
                DebugLog.logDebug(TAG, "There are no files in the tutorial directory, it needs downloaded. Exiting doesTutorialNeedDownloaded(true).");
                return true;
            } else {
                final String pathCurrentlyDownloaded = Preferences.getString(APP_TUTORIAL_ZIP_FILE_LOCATION);

                // Example: if the default and current paths are t/a.zip but preferences hold
                // t/b.zip, the folder is emptied, the bundled tutorial is copied back and false is
                // returned, so downloadTutorial posts the ready event.
                if (currentPayloadTutorialZipPath.equalsIgnoreCase(initialPayloadTutorialZipPath)) {
                    //
                    // Special case if we are coming from a different payload other than the main production payload.  We reset the tutorial back to those files.
                    //
                    if (pathCurrentlyDownloaded != null && !pathCurrentlyDownloaded.equalsIgnoreCase(currentPayloadTutorialZipPath)) {
                        DebugLog.logDebug(TAG, "doesTutorialNeedDownloaded: Special case for (most likely) sandbox log out. Cleaning out tutorial folder on disk and calling SystemAssetFileUtility.forceCopyTutorialFilesToDisk. Exiting doesTutorialNeedDownloaded(false).");

                        try {
                            org.apache.commons.io.FileUtils.cleanDirectory(new File(tutorialDirectory));
                            SystemAssetFileUtility.forceCopyTutorialFiles(params.getContext());
                        } catch (IOException exc) {
                            DebugLog.logErrorWithThrowable(TAG, "Error cleaning up tutorial zip file and extracting again from assets.", exc);
                        }

                        return false;
                    }

                    DebugLog.logDebug(TAG, "The payload's tutorial file name is the same as the initial payload's tutorial file, it doesn't need downloaded. Exiting doesTutorialNeedDownloaded(false).");
                    return false;
                } else {
                    if (pathCurrentlyDownloaded != null && pathCurrentlyDownloaded.equalsIgnoreCase(currentPayloadTutorialZipPath)) {
                        DebugLog.logDebug(TAG, "The payload's tut file name is the same as what's stored in preferences, we've already downloaded it so it doesn't need downloaded. Exiting doesTutorialNeedDownloaded(false).");
                        return false;
                    }
                }
            }
        } else {
            DebugLog.logDebug(TAG, "There is no zip file path, we can't download anything. Exiting doesTutorialNeedDownloaded(false).");
            return false;
        }

        // Reached only when the payload path differs from both the default path and the stored
        // path, e.g. stored t/b.zip and payload t/c.zip.
        return true;
    }


    private void downloadImage(final String currentPayloadImagePath, final String initialPayloadImagePath, final String fileName, final String preferenceKey) {
        DebugLog.logDebug(TAG, "In downloadImage(" + fileName + ")");

        if (!imageNeedsDownload(currentPayloadImagePath, initialPayloadImagePath, fileName, preferenceKey)) {
            DebugLog.logDebug(TAG, "Image doesn't need downloaded, exiting downloadImage(" + fileName + ")");
            return;
        }

        final String relativePath = currentPayloadImagePath;
        final String url = PayloadRepository.getPayload().getFileServerUrl() + relativePath;
        final String destFolder = imagesDirectory;
        // The file is first saved under its server name, e.g. img/6.png is saved as images/6.png.
        final String destFileName = new File(imagesDirectory + currentPayloadImagePath).getName();

        // request download
        params.getRequestQueue().add(new DownloadRequest(relativePath, url, destFolder, destFileName,
            new com.android.volley.Response.Listener<String>() {
                @Override
                public void onResponse(String response) {// String representation of relativePath
                    try {
               /*
                * The downloaded file is renamed to fileName (eg. hero.png) instead of keeping the name in the url (file.png, 6.png, etc).
                */
                        File currentFileName = new File(imagesDirectory, fileName);
                        // How renameTo handles an existing target differs between platforms, so
                        // the old copy is removed first.
                        if (currentFileName.exists()) {
                            currentFileName.delete(); // delete the file before we write over it
                        }
                        File outFile = new File(imagesDirectory, destFileName);
                        outFile.renameTo(currentFileName);
                        // The preference is written only after the rename; if an exception comes
                        // earlier, the old path stays stored and the next run downloads again.
                        Preferences.putString(preferenceKey, response);
                        notifyImageReady(fileName);

                    } catch (Exception exc) {
                        DebugLog.logErrorWithThrowable(TAG, "Error post-processing image file: " + fileName, exc);
                    }
                }
            },
            new com.android.volley.Response.ErrorListener() {
                @Override
                public void onErrorResponse(com.android.volley.VolleyError error) {
                    DebugLog.logErrorWithThrowable(TAG, "Error downloading image: " + fileName + " Message: " + error.getMessage(), error.getCause());
                }
            }
        ));
    }

    /**
     * For a non-empty path: a path equal to the default path, ignoring case, never downloads; a
     * missing images/fileName always downloads; otherwise it downloads unless the stored path
     * matches. Example: payload img/6.png, stored img/5.png and hero.png present returns true.
     */
    private boolean imageNeedsDownload(final String currentPayloadImagePath, final String initialPayloadImagePath, String fileName, String preferenceKey) {
        if (currentPayloadImagePath != null && !currentPayloadImagePath.isEmpty()) {

            File file = new File(imagesDirectory, fileName);

            if (currentPayloadImagePath.equalsIgnoreCase(initialPayloadImagePath)) {
                //
                // Special case if we are coming from a different payload other than the main production payload.  Log out of the sandbox and it will reset the app to the default app.
                //
                if (file.exists()) {
                    // Deleting the cached copy and posting the ready event lets listeners drop the
                    // downloaded image; when there is no copy, nothing is posted.
                    DebugLog.logDebug(TAG, "doesImageNeedDownloaded: Special case for (most likely) sandbox log out. Deleting file on disk and calling ready event. Exiting doesImageNeedDownloaded(false).");
                    file.delete();
                    notifyImageReady(fileName);
                }

                DebugLog.logDebug(TAG, "The payload's image file name (for " + fileName + ") is the same as the initial payload's image file, it doesn't need downloaded. Exiting doesImageNeedDownloaded(false).");
                return false;
            }

            if (!file.exists()) {
                DebugLog.logDebug(TAG, "The cache/images/" + fileName + " file does not exist when we expect it to, it needs downloaded. Exiting doesImageNeedDownloaded(true).");
                return true;
            }

            final String pathCurrentlyDownloaded = Preferences.getString(preferenceKey);

            if (pathCurrentlyDownloaded != null && pathCurrentlyDownloaded.equalsIgnoreCase(currentPayloadImagePath)) {
                DebugLog.logDebug(TAG, "The payload's image file name (for " + fileName + ") is the same as what's stored in preferences, we've already downloaded it so it doesn't need downloaded. Exiting doesImageNeedDownloaded(false).");
                return false;
            }

            return true;
        } else {
            DebugLog.logDebug(TAG, "There is no currentPayloadImagePath, we can't download anything. Exiting doesImageNeedDownloaded(false).");
            return false;
        }

    }

    private void notifyImageReady(String fileName) {
         // Only these two file names raise events. Any other name passed to downloadImage
         // downloads silently.
         switch (fileName) {
            case "hero.png":
                de.greenrobot.event.EventBus.getDefault().post(new HeroImageEvent());
                break;
            case "drawer_header.png":
                de.greenrobot.event.EventBus.getDefault().post(new DrawerHeaderImageEvent());
                break;
            default:
                break; // unknown fileName, don't do anything
        }
    }

    // Downloads and processes any new modules
    private void downloadModules() throws IOException {
        DebugLog.logDebug(TAG, "In downloadModules()...");

        // An IOException while cleaning an old version ends this loop, so later modules are
        // neither queued nor marked runnable.
        for (final PartnerClientModule module : PayloadRepository.getPayload().getPartnerClient().getModules()) {

            // Only ids already queued by this instance land here; an entry that was marked
            // runnable instead is checked again.
            if (downloadingModuleIds.contains(module.getModuleID())) {
                DebugLog.logDebug(TAG, "This PCM's module files are already downloading/downloaded, skipping. PCMID: " + module.getID() + ", MID: " + module.getModuleID());
                continue;
            }

            if (moduleNeedsDownload(module)) {

                // A module new to the repository has no old folder, so only the download is
                // queued.
                if (ModuleRepository.hasModule(module.getModuleID()) && ModuleRepository.getVersionCurrentlyDownloaded(module.getModuleID()) != null) {
                    // The old version directory is removed only when the repository already knows
                    // a downloaded version of the module. The runnable flag is turned off before
                    // deletion so the module is not launched from a half-deleted folder.
                    cleanUpOldModuleVersion(module);
                }

                queueModuleDownload(module);
            } else {
                // An up-to-date module is marked runnable and listeners are notified; no download
                // is queued.
                markModuleRunnable(module);
            }
        }
    }

    /**
     * Returns false only when the repository knows the module, its stored version equals the
     * payload version, and every manifest file exists in the runnable folder; an empty manifest
     * passes. Example: module 12 at version 3, stored as 3, checks runnableModules/12-v3/ for each
     * file, and one missing file returns true.
     */
    private boolean moduleNeedsDownload(PartnerClientModule module) {
        // Any mismatch, older or newer, or no version yet (a download that never finished),
        // triggers a download.
        if (ModuleRepository.hasModule(module.getModuleID()) && Integer.valueOf(module.getVersion()).equals(ModuleRepository.getVersionCurrentlyDownloaded(module.getModuleID()))) {

            // Double check for any module files missing on disk before we continue
            final String moduleRunnablePath = getRunnableDirectory(module.getVersion(), module.getModuleID());

            for (PartnerClientModule.ModuleFile file : module.getManifestObject().getFiles()) {
                File checkFile = new File(moduleRunnablePath, file.getName());
                if (!checkFile.exists()) {
                    DebugLog.logDebug(TAG, String.format("Module file '%s' doesn't exist on disk! Re-downloading moduleid: %s", checkFile.getAbsolutePath(), module.getModuleID()));
                    return true;
                }
            }
        } else {
            return true;
        }
        return false;
    }

    private void markModuleRunnable(PartnerClientModule module) {
        // The path is rebuilt from the payload version, which on this path equals the stored
        // version. Listeners are notified once per module, so many up-to-date modules fire onReady
        // many times.
        ModuleRepository.setRunnable(module.getModuleID(), true);
        ModuleRepository.setRunnablePath(module.getModuleID(), getRunnableDirectory(module.getVersion(), module.getModuleID()));
        notifyModulesReady();
    }

    private void cleanUpOldModuleVersion(PartnerClientModule module) throws IOException {
        // The old folder is found from the stored version, not the payload's: stored 2 and payload
        // 3 for module 12 deletes runnableModules/12-v2. Listeners learn that the module is not
        // runnable before the folder is removed.
        ModuleRepository.setRunnable(module.getModuleID(), false);
        notifyModulesReady();
        final String oldDirectory = getRunnableDirectory(ModuleRepository.getVersionCurrentlyDownloaded(module.getModuleID()), module.getModuleID());
        DebugLog.logDebug(TAG, "In cleanUpExistingModuleVersion: Deleting old directory: " + oldDirectory);
        org.apache.commons.io.FileUtils.deleteDirectory(new File(oldDirectory));
    }

    private void queueModuleDownload(PartnerClientModule module) {
        // The id is recorded before queueing so that later entries for the same module are
        // skipped; the folder is named from id and payload version, e.g.
        // modulesBeingDownloaded/12-v3.
        downloadingModuleIds.add(module.getModuleID());
        final String currentDownloadDirectory = getDownloadDirectory(module);
        AppStorage.createDirectory(currentDownloadDirectory);
        queueModuleZipDownload(module, currentDownloadDirectory);
    }

    /**
     * The stale-cache check runs inside initPaths, after the folders exist and before any asset is
     * compared with the version map.
     */
    private void createDirectories() throws IOException {
        AppStorage.createDirectory(modulesDownloadDirectory);
        AppStorage.createDirectory(runnableModulesDirectory);
        AppStorage.createDirectory(assetsDirectory);
        AppStorage.createDirectory(tutorialDirectory);
        AppStorage.createDirectory(tutorialDownloadDirectory);
        AppStorage.createDirectory(imagesDirectory);

        clearStaleAssetCache();
    }

    // Clears out the old assetfiles folder and the asset version cache if the folder exists
    private void clearStaleAssetCache() throws IOException {
        // If the old assets/assetfiles/ folder exists it is deleted and the version map emptied;
        // with an empty map every asset fails the containsKey test in assetNeedsDownload and is
        // downloaded again.
        File folder = new File(assetsDirectory + "assetfiles/");

        if (!folder.isDirectory()) {
            return;
        }

        DebugLog.logDebug(TAG, "Special case for ENG-513! Deleting directory and nuking asset version cache!!");
        org.apache.commons.io.FileUtils.deleteDirectory(folder);

        params.getDownloadedAssetVersions().clear(); // clear the in-memory asset version cache as well
    }

    private void downloadAssets() {
        DebugLog.logInfo(TAG, "In downloadAssets()...");

        boolean newAssetsQueued = false;
        for (final Asset asset : PayloadRepository.getPayload().getPartnerClient().getAssets()) {
            // Paths are computed before the check because assetNeedsDownload looks for the file on
            // disk.
            asset.calculateFilePaths(assetsDirectory, PayloadRepository.getPayload().getAssetFileServerUrl());

            if (!assetNeedsDownload(asset)) {
                continue;
            }

            newAssetsQueued = true;
            queueAssetDownload(asset);
        }

        // The ready listener is called here only when nothing was queued and the version map
        // covers all assets; when anything was queued, completion is left to the asset listeners
        // in params.
        if (!newAssetsQueued && PayloadRepository.getPayload().getPartnerClient().areAllAssetsDownloaded(params.getDownloadedAssetVersions())) {
            notifyAssetsReady();
        }
    }

    private boolean assetNeedsDownload(Asset asset) {
        // do as little as possible here! This is run in a loop over all assets
        // the params hold an asset id -> version map of the downloaded assets

        // cordova.js is never downloaded
        if (asset.getFileNameOnDevice() != null && asset.getFileNameOnDevice().equalsIgnoreCase("cordova.js")) {
            DebugLog.logDebug(TAG, "Skipping cordova.js asset.");
            params.getDownloadedAssetVersions().put(asset.getID(), asset.getVersion()); // record its version as downloaded
            return false;
        }

        // if the id's version matches the payload's version, and the file exists on disk, don't download, return false
        if (params.getDownloadedAssetVersions().containsKey(asset.getID()) && params.getDownloadedAssetVersions().get(asset.getID()) == asset.getVersion()) {
            // Reached only when the recorded version equals the payload's, and a missing file
            // still forces a download; no entry or a different version falls through to return
            // true.
            if (!asset.doesFileExistOnDisk()) {
                DebugLog.logDebug(TAG, String.format("Asset file '%s' doesn't exist on disk! Re-downloading assetid: %s", asset.getFullLocalFilePath(), asset.getID()));
                return true;
            }

            return false;
        }

        return true;
    }

    private void queueAssetDownload(Asset asset) {
        // The asset's target folder is created before queueing so the file can be saved into it.
        AppStorage.createDirectory(asset.getLocalDirectory());
        DebugLog.logInfo(TAG, "Queueing global asset file download: " + asset.getFullFileUrl() + ", saving to: " + asset.getFullLocalFilePath());
        params.getRequestQueue().add(new DownloadRequest(
                asset,
                asset.getFullFileUrl(),
                asset.getLocalDirectory(),
                asset.getFileNameToSave(),
                params.getAssetDownloadListener(),
                params.getAssetDownloadErrorListener()
        ));
    }

    private void queueModuleZipDownload(final PartnerClientModule module, final String currentDownloadDirectory) {
        // the module is not runnable until its download has been processed
        ModuleRepository.setRunnable(module.getModuleID(), false);

        // Server url, module path and package name are joined as they are, with no separators
        // added; the zip is saved under the package name, which is where processDownloadedModule
        // looks for it.
        final String url = PayloadRepository.getPayload().getFileServerUrl() + module.getPath() + module.getPackageName();
        DebugLog.logInfo(TAG, "Queueing partnerClientModule zip file download. ModuleId: " + module.getModuleID() + ", url: " + url);

        params.getRequestQueue().add(new DownloadRequest(
                module,
                url,
                currentDownloadDirectory,
                module.getPackageName(),
                params.getModuleDownloadListener(),
                params.getModuleDownloadErrorListener()
        ));
    }

    /**
     * The zip in modulesBeingDownloaded/id-vN is unzipped in place and then deleted, so it is not
     * copied along, and the folder is copied to runnableModules/id-vN. Each failure returns a
     * failure result before the runnable flag is set, so the module stays not runnable, as
     * queueModuleZipDownload left it.
     */
    public ModuleProcessResult processDownloadedModule(PartnerClientModule module) {

        final String moduleBeingDownloadedPath = getDownloadDirectory(module);
        final File inFile = new File(moduleBeingDownloadedPath, module.getPackageName());

        if (!inFile.exists()) {
            return ModuleProcessResult.failure(String.format("Zip file is not found! Path: %s", inFile.getAbsolutePath()));
        }

        try {
            ZipUtility.unzip(inFile.getAbsolutePath(), moduleBeingDownloadedPath);
        } catch (net.lingala.zip4j.exception.ZipException exc) {
            return ModuleProcessResult.failure(String.format("Error unzipping module zip! ModuleId: %s, Zipfile: %s", module.getModuleID(), inFile.getAbsolutePath()), exc);
        }

        inFile.delete();

        final String runnablePath = getRunnableDirectory(module.getVersion(), module.getModuleID());

        // The runnable path is stored before the move, but the module becomes runnable only after
        // the move succeeds.
        ModuleRepository.setRunnablePath(module.getModuleID(), runnablePath);

        DebugLog.logDebug(TAG, String.format("In processModuleFileDownloadComplete, module is runnable and has not been processed yet. About to call moveModuleDirectoryToRunnable(). ModuleId: %d", module.getModuleID()));
        try {
            moveModuleDirectoryToRunnable(getDownloadDirectory(module), runnablePath);
        } catch (IOException exc) {
            return ModuleProcessResult.failure(String.format("Error moving module directory to runnable. ModuleId: %d", module.getModuleID()), exc);
        }

        ModuleRepository.setRunnable(module.getModuleID(), true);

        return ModuleProcessResult.success();
    }

    private String getDownloadDirectory(PartnerClientModule module) {
        // Example: module 12 at version 3 gives modulesBeingDownloaded/12-v3, with no trailing
        // slash.
        return String.format("%s%s-v%s", modulesDownloadDirectory, module.getModuleID(), module.getVersion());
    }

    /**
     * Takes the version first and the module id second, but the name puts the id first: (3, 12)
     * gives runnableModules/12-v3.
     */
    private String getRunnableDirectory(int versionCurrentlyDownloaded, int moduleID) {
        return String.format("%s%s-v%s", runnableModulesDirectory, moduleID, versionCurrentlyDownloaded);
    }

    private void moveModuleDirectoryToRunnable(String downloadDirectory, String runnableDirectory) throws IOException {
        // download directory: cache/modulesBeingDownloaded/[moduleID]-v[moduleVersion]
        // runnable location: cache/runnableModules/[moduleID]-v[moduleVersion]

        DebugLog.logDebug(TAG, String.format("moveModuleDirectoryToRunnable: Moving downloadDirectory: %s to runnableDirectory: %s", downloadDirectory, runnableDirectory));
        File currentDownloadLocation = new File(downloadDirectory);
        File currentRunnableLocation = new File(runnableDirectory);
        // Copy then delete: if the copy fails, the download folder remains and the IOException
        // reaches processDownloadedModule.
        org.apache.commons.io.FileUtils.copyDirectory(currentDownloadLocation, currentRunnableLocation);
        org.apache.commons.io.FileUtils.deleteDirectory(currentDownloadLocation);
    }

    /**
     * Posting to the main looper runs the listener on the UI thread whichever thread calls this;
     * the listener is read from params when the post runs.
     */
    private void notifyModulesReady() {
        // run on main thread using a Handler
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                params.getModulesReadyListener().onReady();
            }
        });
    }

    /**
     * Same main-thread posting as notifyModulesReady, for the assets listener.
     */
    private void notifyAssetsReady() {
        // run on main thread using a Handler
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                params.getAssetsReadyListener().onReady();
            }
        });

    }

}
