/*
 * Derives build-type and device flags from a fixed variant string and the hardware name, alongside
 * mutable request settings.
 */
package com.cyretra.essenzaapp.config;

public final class EnvironmentConfig {
    static final String buildVariant = "production";

    /**
     * Treats the device as an emulator when the hardware name contains either emulator board name.
     */
    public static final boolean isEmulator = android.os.Build.HARDWARE.contains("goldfish") || android.os.Build.HARDWARE.contains("ranchu");
    public static final boolean isDevelopment = "development".equals(buildVariant);
    public static final boolean isTest = "test".equals(buildVariant);
    public static final boolean isProduction = "production".equals(buildVariant);
    /**
     * With the variant "production", isDevelopment is false, so this yields PRODUCTION_SENDER_ID.
     */
    public static final String senderId = isDevelopment ? "DEVELOPMENT_SENDER_ID" : "PRODUCTION_SENDER_ID";

    public static int requestTimeoutMillis = 5000;
    // The backend's base address; the start and the tests point it at the stand-in.
    public static String apiBaseUrl = "http://localhost:8080/api/";
    public static boolean isDebugBuild = !isProduction;
    public static boolean isVerboseLogging = !isProduction;

    /**
     * Negates isDevelopment rather than copying isProduction, so a "test" variant gives
     * isProductionBuild true while isProduction is false.
     */
    public static boolean isProductionBuild = !isDevelopment;
    public static boolean isPhysicalDevice = !isEmulator;
}
