/*
 * Wraps Crashlytics crash reporting, and every method returns at once unless
 * EnvironmentConfig.isProductionBuild is set. initialize registers Crashlytics through Fabric.
 * reportUser attaches user, device and partner client keys to later reports from a background
 * thread. recordException and logMessage send non-fatal reports.
 */
package com.cyretra.essenzaapp.util;

import android.content.Context;

import com.cyretra.essenzaapp.config.EnvironmentConfig;
import com.cyretra.essenzaapp.data.models.core.User;
import com.cyretra.essenzaapp.data.state.PayloadRepository;

public class CrashReporter
{
    public static void initialize(Context applicationContext)
    {
        if (!EnvironmentConfig.isProductionBuild)
        {
            return;
        }

        // Setup crash reporting...
        io.fabric.sdk.android.Fabric.with(applicationContext, new com.crashlytics.android.Crashlytics());

        // A custom key sent along with later reports.
        com.crashlytics.android.Crashlytics.setString("VersionSuffix", "r");
    }

    public static void reportUser(final User user) // Runs on a background thread
    {
        if (!EnvironmentConfig.isProductionBuild)
        {
            return;
        }

        // The keys are set on a new thread. The production check above returns before any thread
        // is created.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                if (user != null)
                {
                    com.crashlytics.android.Crashlytics.setString("UserName", user.getName());

                    com.crashlytics.android.Crashlytics.setString("UserId", user.getId());

                    com.crashlytics.android.Crashlytics.setString("UserRoles", user.getRolesString());
                }

                // Assumes a present payload also has a device and a partner client. The device's
                // unique id becomes both a custom key and the Crashlytics user identifier.
                if (PayloadRepository.hasPayload())
                {
                    com.crashlytics.android.Crashlytics.setString("EssenzaUniqueDeviceId", PayloadRepository.getPayload().getDevice().getEssenzaUniqueId().toString()); // Informing the crash reporter of the UniqueDeviceID...

                    com.crashlytics.android.Crashlytics.setUserIdentifier(PayloadRepository.getPayload().getDevice().getEssenzaUniqueId().toString()); // Informing the crash reporter of the UniqueDeviceID...

                    com.crashlytics.android.Crashlytics.setInt("PartnerClientId", PayloadRepository.getPayload().getPartnerClient().getID());
                }
            }
        }).start();
    }

    public static void recordException(Throwable throwable)
    {
        if (!EnvironmentConfig.isProductionBuild)
        {
            return;
        }

        com.crashlytics.android.Crashlytics.logException(throwable);
    }

    public static void logMessage(String msg)
    {
        if (!EnvironmentConfig.isProductionBuild)
        {
            return;
        }

        // Wrapping the message in an Exception lets plain text be sent as a non-fatal report; its
        // stack trace points at this method.
        com.crashlytics.android.Crashlytics.logException(new Exception(msg));
    }
}
