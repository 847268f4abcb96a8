package com.cyretra.essenzaapp.util;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * Utility class for copying system files (assets) on to the device's storage
 */
public class SystemAssetFileUtility {

    /**
     * Copies the system assets to the device's storage on a background thread
     *
     * @param context
     *          The Context necessary to access the assets
     */
    public static void copyAssetsToDiskInBackground(final Context context){
        // System assets
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Both copies run one after the other on the same background thread, so the
                // tutorial copy starts only after the system assets are done.
                ensureSystemAssetsCopied(context);

                // Tutorial (walkthrough) files
                ensureTutorialFilesCopied(context);
            }
        }).start();
    }

    /**
     * Copies the tutorial files to disk if the tutorial directory is missing or empty
     */
    public static void forceCopyTutorialFiles(Context context){
        DebugLog.logVerbose("SystemAssetFileUtility", "In forceCopyTutorialFilesToDisk.");

        // Tutorial (walkthrough) files
        ensureTutorialFilesCopied(context);

    }

    /**
     * Reads the given asset and returns its entire contents as a string
     *
     * @param context
     *          The current Context
     * @param assetName
     *          The name of the asset to read
     * @return A string representing the asset file contents, or null if the asset
     *          could not be read. Line endings are represented with \n char
     */
    public static String readAssetAsString(Context context, String assetName) {
        StringBuilder fileContentsSb = new StringBuilder();
        BufferedReader reader = null;
        boolean isFirstLine = true;

        try {
            InputStream inputStream = context.getAssets().open(assetName);
            reader = new BufferedReader(new InputStreamReader(inputStream));

            // Read the asset contents in to the string builder
            for (String line; (line = reader.readLine()) != null;) {
                if (isFirstLine){
                    isFirstLine = false;
                }
                else {
                    // Only add line delim when not at first line
                    fileContentsSb.append('\n');
                }
                fileContentsSb.append(line);
            }
        }
        catch (IOException ioException){
            DebugLog.logError("SystemAssetFileUtility", "Error opening asset " + assetName);
            return null;
        }
        finally {
            try {
                if (reader != null){
                    reader.close();
                }
            }
            catch (IOException ioException){
                DebugLog.logError("SystemAssetFileUtility", "Error closing asset " + assetName);
            }
        }

        return fileContentsSb.toString();
    }

    /**
     * Ensures the system assets are stored on the device's storage by reading
     * the assets and writing the files on to disk (if these steps have not been completed)
     *
     * @param context
     *          The Context necessary to access the assets
     */
    private static void ensureSystemAssetsCopied(Context context){
        File assetsDirPath = AppStorage.getStorageDirectory(context);
        // The marker file's name carries a version, so a new marker name makes every install copy
        // the system assets again, even if an older copy exists.
        String systemAssetsPath = assetsDirPath.getPath() + "/assets/system/";

        // A marker file in the system assets folder shows the assets were already copied
        if (new File(systemAssetsPath, "DiskAssetsAlreadyCopied-v2.1.0").exists()) {
            DebugLog.logDebug("SystemAssetFileUtility", "System assets have already been copied (file was found) so exiting ensureSystemAssetsAreCopiedToDisk.");
            return;
        }

        DebugLog.logDebug("SystemAssetFileUtility", "Disk assets have NOT been copied (file was not found) so calling copyFileOrDir now.");
        copyFileOrDir("", systemAssetsPath, "toSystemAssets", context.getAssets());
    }

    /**
     * Checks if the tutorial (walkthrough) files have been copied to disk
     * and copies them if not
     *
     * @param context
     *          The Context
     */
    private static void ensureTutorialFilesCopied(Context context){

        // The assets folder the tutorial files are copied from
        String tutorialAssetsDirectoryName = "walkthrough";

        // Check if the tutorial Files have been copied already
        File assetsDirPath = AppStorage.getStorageDirectory(context);
        String tutorialFilesPath = assetsDirPath.getPath() + "/tutorial/";

        // The check is only that some file is present, so a copy cut off part way through is not
        // finished on a later run.
        if (AppStorage.directoryHasFiles(tutorialFilesPath)) {
            // Files were found. Return.
            DebugLog.logDebug("SystemAssetFileUtility", "Tutorial file dir already has files. Exiting ensureTutorialFilesAreCopiedToDisk.");
        }
        else {
            DebugLog.logDebug("SystemAssetFileUtility", "Tutorial file dir is missing or empty. Copying tutorial assets now.");
            copyFileOrDir("", tutorialFilesPath, tutorialAssetsDirectoryName, context.getAssets());
        }
    }

    /**
     * Copy folders and files in the assets directory to the device's storage.
     * @param path Folder in assets folder to start recursion from
     * @param destinationPath String representation of path for file or directory to be written
     * @param assetsDirectoryName Name of assets directory to get files from
     * @param assetManager AssetManager to use to open files
     */
    private static void copyFileOrDir(String path, String destinationPath, String assetsDirectoryName, AssetManager assetManager) {
        DebugLog.logDebug("SystemAssetFileUtility", String.format("In copyFileOrDir, %s, %s, %s", path, destinationPath, assetsDirectoryName));

        try {
            // An empty path lists the root of assetsDirectoryName, and the separator is added only
            // after the first level; for example, path "img" under "walkthrough" lists
            // "walkthrough/img".
            String filesToCopy[] = assetManager.list(assetsDirectoryName + (path.isEmpty() ? "" : "/") + path);
            // An empty listing is taken to mean a file, so an empty asset folder goes to copyFile,
            // where the open fails and the error is logged.
            if (filesToCopy.length == 0) {
                // Is file -> Copy it and return
                copyFile(path, destinationPath, assetsDirectoryName, assetManager);
            } else {
                // Is directory -> Recurse on children
                for (int i = 0; i < filesToCopy.length; i++) {
                    // The destination root stays the same through the recursion, and the relative
                    // path grows instead; copyFile then rebuilds the full path from the two.
                    copyFileOrDir(path + (path.isEmpty() ? "" : "/") + filesToCopy[i], destinationPath, assetsDirectoryName, assetManager);
                }
            }
        } catch (IOException ioException) {
            // An error while listing skips only this subtree; the sibling entries at higher levels
            // are still copied.
            DebugLog.logErrorWithThrowable("SystemAssetFileUtility", "I/O Exception in copyFileOrDir", ioException);
        }
    }

    /**
     * Copy an individual file from assets folder to another location
     * @param path Path to file in assets folder
     * @param destinationPath String representation of path for file to be written
     * @param assetsDirectoryName Name of assets directory to get the file from
     * @param assetManager AssetManager to use to open file
     */
    private static void copyFile(String path, String destinationPath, String assetsDirectoryName, AssetManager assetManager){
        DebugLog.logDebug("SystemAssetFileUtility", "In copyFile, " + path);

        File pathFile = new File(destinationPath, path);
        String parent = pathFile.getParent();

        // Parent folders are created before the write, because FileOutputStream does not create
        // missing folders.
        AppStorage.ensureDirectoryExists(parent);
        DebugLog.logDebug("SystemAssetFileUtility", String.format("Copying asset file to the system assets folder. File: %s", path));

        // Any file already at the destination is overwritten. Both streams are closed however the
        // copy ends.
        try (InputStream in = assetManager.open(assetsDirectoryName + "/" + path);
             OutputStream out = new FileOutputStream(pathFile)) {

            // The file is copied in 1 KB chunks, and only the bytes actually read are written each
            // time.
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
        } catch(Exception exception) {
            DebugLog.logErrorWithThrowable("SystemAssetFileUtility", "Exception in copyFile", exception);
        }
    }
}
