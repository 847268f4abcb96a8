package com.cyretra.essenzaapp.util;

import android.content.Context;

import java.io.File;

/**
 * The app keeps all its files in one private folder: downloads go to the "cache" folder and the
 * views read them from the "storage" folder, so both names give the same folder.
 */
public class AppStorage {

    public static File getStorageDirectory(Context context) {
        return context.getFilesDir();
    }

    public static File getCacheDirectory(Context context) {
        return getStorageDirectory(context);
    }

    /**
     * Creates the folder and any missing parents; an existing folder is left as is.
     */
    public static boolean createDirectory(String path) {
        File dir = new File(path);
        // isDirectory is checked first, since mkdirs returns false for a folder that already
        // exists.
        return dir.isDirectory() || dir.mkdirs();
    }

    public static void ensureDirectoryExists(String path) {
        createDirectory(path);
    }

    /**
     * True when the path is a folder holding at least one entry.
     */
    public static boolean directoryHasFiles(String path) {
        String[] entries = new File(path).list();
        // list() gives null when the path is missing or not a folder.
        return entries != null && entries.length > 0;
    }

    public static boolean hasFiles(String path) {
        return directoryHasFiles(path);
    }
}
