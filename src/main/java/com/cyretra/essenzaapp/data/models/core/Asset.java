/*
 * Describes one downloadable asset file and, once calculateFilePaths has run, where it lives on
 * disk and on the file server.
 */
package com.cyretra.essenzaapp.data.models.core;

import java.io.File;

public class Asset {
    private int ID;
    private int Version;
    private String Path;
    private String FileName;
    private String FileNameOnDevice;

    // Filled by calculateFilePaths, never serialised.
    private transient String localDirectory;
    private transient String fileNameToSave;
    private transient String fullLocalFilePath;
    private transient String fullFileUrl;

    public int getID() { return ID; }
    public int getVersion() { return Version; }
    public String getFileNameOnDevice() { return FileNameOnDevice; }
    public String getLocalDirectory() { return localDirectory; }
    public String getFileNameToSave() { return fileNameToSave; }
    public String getFullLocalFilePath() { return fullLocalFilePath; }
    public String getFullFileUrl() { return fullFileUrl; }

    /**
     * Both arguments end in "/" and Path is relative (e.g. "client/assets/"), so they join as is.
     */
    public void calculateFilePaths(String assetsDirectory, String assetFileServerUrl) {
        localDirectory = assetsDirectory + Path;
        // A null or empty FileNameOnDevice falls back to FileName: FileNameOnDevice "" and
        // FileName "logo.png" save as "logo.png".
        fileNameToSave = FileNameOnDevice != null && !FileNameOnDevice.isEmpty() ? FileNameOnDevice : FileName;
        fullLocalFilePath = localDirectory + fileNameToSave;
        // The URL always uses the server FileName, not the device name: base "srv/", Path
        // "client/assets/" and FileName "logo.png" give "srv/client/assets/logo.png", even when
        // the file is saved under another name.
        fullFileUrl = assetFileServerUrl + Path + FileName;
    }

    public boolean doesFileExistOnDisk() {
        // False until calculateFilePaths has set the path.
        return fullLocalFilePath != null && new File(fullLocalFilePath).exists();
    }
}
