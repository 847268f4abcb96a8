package com.cyretra.essenzaapp.network;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cyretra.essenzaapp.config.EnvironmentConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Downloads url to destFolder/destFileName and then delivers the tag it was made with (a path,
 * an Asset or a PartnerClientModule), so the listener knows which download finished.
 */
public class DownloadRequest<T> extends Request<T> {
    private final T tag;
    private final File destFile;
    private final Response.Listener<T> listener;

    public DownloadRequest(T tag, String url, String destFolder, String destFileName, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(Method.GET, url, errorListener);
        this.tag = tag;
        this.destFile = new File(destFolder, destFileName);
        this.listener = listener;
        // One attempt only: zero retries with backoff 1, so a timeout fails the download at once.
        setRetryPolicy(new DefaultRetryPolicy(EnvironmentConfig.requestTimeoutMillis, 0, 1f));
        setShouldCache(false);
    }

    /**
     * Runs on a network worker thread, so the file is written here rather than on delivery.
     */
    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        // Parent folders must exist before the stream opens; the mkdirs result is ignored, and a
        // failure surfaces as an IOException below.
        destFile.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(destFile)) {
            out.write(response.data);
        } catch (IOException e) {
            return Response.error(new VolleyError(e));
        }
        // Null cache entry, matching setShouldCache(false); the tag is what the listener receives.
        return Response.success(tag, null);
    }

    @Override
    protected void deliverResponse(T response) {
        listener.onResponse(response);
    }
}
