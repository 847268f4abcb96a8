package com.cyretra.essenzaapp.util;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;

public class ZipUtility {

    /**
     * Extracts every entry of the zip into destFolder, keeping the zip's folder structure.
     */
    public static void unzip(String zipPath, String destFolder) throws ZipException {
        // Read and extract failures reach the caller as ZipException; nothing is caught here.
        new ZipFile(zipPath).extractAll(destFolder);
    }
}
