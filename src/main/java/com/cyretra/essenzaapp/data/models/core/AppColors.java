/*
 * Holds the app's theme colors as strings, grouped by screen area: brand bar, home tiles, home
 * background, help dialog with its bullets and buttons, new badges and the activity indicator.
 * Nothing here assigns a field and there are no setters, so each getter returns null until the
 * object is filled from outside, and a caller must allow for null. Most areas come as a foreground
 * and background pair, and the tile and badge areas each add a second, reverse pair.
 */
package com.cyretra.essenzaapp.data.models.core;

/**
 * Theme colors as "#RRGGBB" strings; ColorUtility parses them.
 */
public class AppColors {
    private String BrandBarForeground;
    private String BrandBarBackground;
    private String HomeTileBackground;
    private String HomeTileForeground;
    private String HomeTileReverseForeground;
    private String HomeTileReverseBackground;
    private String HomeBackground;
    private String HelpDialogBackground;
    /**
     * Bullets have one color for the normal state and one for the selected state.
     */
    private String HelpBullets;
    private String HelpBulletsSelected;
    private String HelpPrimaryButtonForeground;
    private String HelpPrimaryButtonBackground;
    private String HelpSecondaryButtonForeground;
    private String HelpSecondaryButtonBackground;
    private String NewBadgeForeground;
    private String NewBadgeBackground;
    private String NewBadgeReverseForeground;
    private String NewBadgeReverseBackground;
    /**
     * A single color with no background partner.
     */
    private String ActivityIndicatorForeground;

    public String getBrandBarForeground() { return BrandBarForeground; }
    public String getBrandBarBackground() { return BrandBarBackground; }
    public String getHomeTileBackground() { return HomeTileBackground; }
    public String getHomeTileForeground() { return HomeTileForeground; }
    public String getHomeTileReverseForeground() { return HomeTileReverseForeground; }
    public String getHomeTileReverseBackground() { return HomeTileReverseBackground; }
    public String getHomeBackground() { return HomeBackground; }
    public String getHelpDialogBackground() { return HelpDialogBackground; }
    public String getHelpBullets() { return HelpBullets; }
    public String getHelpBulletsSelected() { return HelpBulletsSelected; }
    public String getHelpPrimaryButtonForeground() { return HelpPrimaryButtonForeground; }
    public String getHelpPrimaryButtonBackground() { return HelpPrimaryButtonBackground; }
    public String getHelpSecondaryButtonForeground() { return HelpSecondaryButtonForeground; }
    public String getHelpSecondaryButtonBackground() { return HelpSecondaryButtonBackground; }
    public String getNewBadgeForeground() { return NewBadgeForeground; }
    public String getNewBadgeBackground() { return NewBadgeBackground; }
    public String getNewBadgeReverseForeground() { return NewBadgeReverseForeground; }
    public String getNewBadgeReverseBackground() { return NewBadgeReverseBackground; }
    public String getActivityIndicatorForeground() { return ActivityIndicatorForeground; }
}
