/*
 * Sends Firebase Analytics select-content events for tile taps, tagged with the device's unique id
 * from the payload. A lazily created singleton holds the FirebaseAnalytics handle, which init must
 * set before any tracking call. It caches the device id after the first lookup that succeeds.
 */
package com.cyretra.essenzaapp.util;

import android.content.Context;
import android.os.Bundle;

import com.cyretra.essenzaapp.data.models.core.Device;
import com.cyretra.essenzaapp.data.models.core.MobileAppPayload;
import com.cyretra.essenzaapp.data.state.PayloadRepository;
import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsTracker
{
    private static AnalyticsTracker instance;
    private FirebaseAnalytics analytics;

    /**
     * Stays null until a payload with a device is found; once set, it is reused and never reread.
     */
    private String deviceId;

    public static AnalyticsTracker getInstance()
    {
        if (instance == null)
        {
            instance = new AnalyticsTracker();
        }

        return instance;
    }

    public void init(Context context)
    {
        analytics = FirebaseAnalytics.getInstance(context);
    }

    public void trackTileSelection(String tileName)
    {
        sendSelectContent(tileName);
    }

    private void sendSelectContent(String contentName)
    {
        // With no payload or device yet, the event is dropped silently and the lookup is retried
        // on the next call.
        if (deviceId == null)
        {
            MobileAppPayload payload = PayloadRepository.getPayload();

            if (payload != null)
            {
                Device device = payload.getDevice();

                if (device != null)
                {
                    deviceId = device.getEssenzaUniqueId().toString();
                }
            }
        }

        if (deviceId != null)
        {
            Bundle bundle = new Bundle();

            // ITEM_ID carries the device id, so the tile is identified only by ITEM_NAME.
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, deviceId);
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, contentName);
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "tile");

            analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        }
    }
}
