/*
 * Gives each app installation a stable random identifier kept in a file named INSTALLATION in the
 * app's files directory. On the first call, id() reads that file into a static cache, writing a
 * new random UUID there first if the file is missing. exists() and id() are both static
 * synchronized, so they share the class lock and concurrent first calls cannot both write a UUID.
 */
package com.cyretra.essenzaapp.data.models.core;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public class Installation
{
    private static String sID = null;
    private static final String INSTALLATION = "INSTALLATION";

    public synchronized static String id(Context context) {
        if (sID == null) {
            loadId(context);
        }
        return sID;
    }

    public synchronized static boolean exists(Context context)
    {
        // Answers without creating anything, so it reports whether an ID was made earlier, in this
        // process or a previous run.
        return sID != null || getInstallationFile(context).exists();
    }

    private static void loadId(Context context)
    {
        File installation = getInstallationFile(context);
        try
        {
            if (!installation.exists()) {
                writeInstallationFile(installation);
            }
            // Reads the file back even right after writing it, so the cached value is always what
            // is on disk.
            sID = readInstallationFile(installation);
        }
        catch (Exception e) {
            // Any I/O failure reaches id() as an unchecked exception, and sID stays null so a
            // later call retries.
            throw new RuntimeException(e);
        }
    }

    private static File getInstallationFile(Context context) { return new File(context.getFilesDir(), INSTALLATION); }

    private static String readInstallationFile(File installation) throws IOException
    {
        RandomAccessFile f = new RandomAccessFile(installation, "r");
        byte[] bytes = new byte[(int) f.length()];
        f.readFully(bytes);
        f.close();
        return new String(bytes);
    }

    private static void writeInstallationFile(File installation) throws IOException
    {
        FileOutputStream out = new FileOutputStream(installation);
        // The UUID text is ASCII hex digits and hyphens, so default-charset encoding here and
        // decoding in readInstallationFile round-trip it.
        String id = UUID.randomUUID().toString();
        out.write(id.getBytes());
        out.close();
    }
}
