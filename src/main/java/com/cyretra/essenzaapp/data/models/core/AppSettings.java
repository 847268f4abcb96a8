/*
 * Holds the partner client's app settings: theme colors, default share and commerce button texts,
 * Braintree payment keys, the locations of the help tutorial and header images, and the limits for
 * reporting device location. There are no setters, so object and string fields stay null and
 * primitives stay false or 0 unless the object is filled from outside.
 */
package com.cyretra.essenzaapp.data.models.core;

import java.util.ArrayList;

public class AppSettings {
    private AppColors Colors;
    private String DefaultShareText;
    private String DefaultCommerceButtonText;
    private String BraintreeMerchantId;
    private String BraintreeClientSideEncryptionKey;
    /**
     * The walkthrough pages load their images from a tutorial folder in app storage, named by the
     * entries of HelpTutorialConfiguration.
     */
    private String HelpTutorialZipFileLocation;
    // Page image file names inside the tutorial folder, e.g. "page1.png".
    private ArrayList<String> HelpTutorialConfiguration;
    private String AndroidHeroImageFileLocation;
    private String LeftNavHeaderImageFileLocation;
    private boolean AllowOfflineGPS;
    /**
     * Location reporting limits in the units their names give, metres and minutes.
     */
    private int MinimumDeviceLocationMetersToReport;
    private int MinimumDeviceLocationMinutesToReport;
    private int MaximumDeviceLocationMinutesToReport;

    public AppColors getColors() { return Colors; }
    public String getDefaultShareText() { return DefaultShareText; }
    public String getDefaultCommerceButtonText() { return DefaultCommerceButtonText; }
    public String getBraintreeMerchantId() { return BraintreeMerchantId; }
    public String getBraintreeClientSideEncryptionKey() { return BraintreeClientSideEncryptionKey; }
    public String getHelpTutorialZipFileLocation() { return HelpTutorialZipFileLocation; }
    public ArrayList<String> getHelpTutorialConfiguration() { return HelpTutorialConfiguration; }
    public String getAndroidHeroImageFileLocation() { return AndroidHeroImageFileLocation; }
    public String getLeftNavHeaderImageFileLocation() { return LeftNavHeaderImageFileLocation; }
    public boolean isAllowOfflineGPS() { return AllowOfflineGPS; }
    public int getMinimumDeviceLocationMetersToReport() { return MinimumDeviceLocationMetersToReport; }
    public int getMinimumDeviceLocationMinutesToReport() { return MinimumDeviceLocationMinutesToReport; }
    public int getMaximumDeviceLocationMinutesToReport() { return MaximumDeviceLocationMinutesToReport; }
}
