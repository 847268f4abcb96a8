/*
 * Supplies the app's theme colors as Android color ints and builds drawables and color state lists
 * from them. Every color getter goes through getActiveColors and then parses the stored string
 * with Color.parseColor. getActiveColors uses the current payload's colors when the payload, its
 * app settings and its colors are all present, and the default payload's colors otherwise. The
 * builders take color ints directly, and adjustBrightness and stripAlpha derive shades from them.
 */
package com.cyretra.essenzaapp.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;

import com.cyretra.essenzaapp.data.models.core.AppColors;
import com.cyretra.essenzaapp.data.state.PayloadRepository;

public class ColorUtility
{
    private static Context context;

    public static void setContext(Context context)
    {
        ColorUtility.context = context;
    }


    /**
     * Assumes the payload and its app settings are non-null; getActiveColors checks both before
     * calling this.
     */
    private static AppColors getAppColors()
    {
        return PayloadRepository.getPayload().getAppSettings().getColors();
    }

    private static AppColors getFallbackColors()
    {
        return PayloadRepository.getDefaultPayload().getAppSettings().getColors();
    }

    private static AppColors getActiveColors()
    {
        return ((PayloadRepository.getPayload() == null) || (PayloadRepository.getPayload().getAppSettings() == null) || ColorUtility.getAppColors() == null) ? getFallbackColors() : getAppColors();
    }

    /**
     * StateListDrawable picks the first added entry whose states match, so the pressed, activated
     * and focused entries win over the negated ones. A view that is focused but neither pressed
     * nor activated matches the third entry and shows pressedColorID. A view in no state reaches
     * the negated pressed entry and shows colorID. Both arguments are used as color values.
     */
    public static StateListDrawable createStateListDrawable(int colorID, int pressedColorID)
    {
        final ColorDrawable background = createColorDrawable(colorID);
        final ColorDrawable activeBackground = createColorDrawable(pressedColorID);

        final StateListDrawable states = new StateListDrawable();

        states.addState(new int[]{android.R.attr.state_pressed}, activeBackground);

        states.addState(new int[]{android.R.attr.state_activated}, activeBackground);

        states.addState(new int[]{android.R.attr.state_focused}, activeBackground);

        // default states
        states.addState(new int[]{-android.R.attr.state_pressed}, background);

        states.addState(new int[]{-android.R.attr.state_activated}, background);

        states.addState(new int[]{-android.R.attr.state_focused}, background);

        return states;
    }

    /**
     * TargetApi only silences lint; the method makes no SDK check itself, so callers must limit it
     * to Lollipop and later.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static Drawable createRippleDrawable(int colorID, int rippleColorID)
    {
        // A single empty state set matches every state, so the ripple is always rippleColorID,
        // over a plain colorID background.
        ColorStateList cs = new ColorStateList(new int[][]{     // This is what is being ripple'd
                new int[]{}                                      // all default
        }, new int[]{rippleColorID});

        return RippleHelper.create(cs, createColorDrawable(colorID));
    }

    public static ColorStateList createColorStateList(int colorID, int activeColorID)
    {
        // Entries are matched in order and the empty set matches anything, so it must stay last as
        // the default; pressed, focused or activated all give activeColorID.
        return new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_pressed},
                        new int[]{android.R.attr.state_focused},
                        new int[]{android.R.attr.state_activated},
                        new int[]{}
                },
                new int[]{
                        activeColorID, activeColorID, activeColorID, colorID
                });
    }

    public static ColorDrawable createColorDrawable(int color)
    {
        return new ColorDrawable(color);
    }

    /**
     * Scales only the HSV value, keeping hue and saturation; 0.8 turns a value of 1.0 into 0.8.
     * HSVToColor without an alpha argument returns an opaque color, so the input's alpha is lost.
     */
    public static int adjustBrightness(int color, float brightness)
    {
        // convert to hsv
        float[] hsv = new float[3];

        Color.colorToHSV(color, hsv);

        hsv[2] *= brightness;

        return Color.HSVToColor(hsv);
    }

    /**
     * Color.rgb fills alpha with 0xFF, so 0x80112233 becomes 0xFF112233.
     */
    public static int stripAlpha(int color)
    {
        return Color.rgb(Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * A string that Color.parseColor cannot read makes it throw IllegalArgumentException; the same
     * holds for every getter below.
     */
    public static int getBrandBarForegroundColor()
    {
        return Color.parseColor(getActiveColors().getBrandBarForeground());
    }

    public static int getBrandBarBackgroundColor()
    {
        return Color.parseColor(getActiveColors().getBrandBarBackground());
    }

    public static int getHomeTileBackgroundColor()
    {
        return Color.parseColor(getActiveColors().getHomeTileBackground());
    }

    public static int getHomeTileForegroundColor()
    {
        return Color.parseColor(getActiveColors().getHomeTileForeground());
    }

    public static int getHomeTileReverseForegroundColor()
    {
        return Color.parseColor(getActiveColors().getHomeTileReverseForeground());
    }

    public static int getHomeTileReverseBackgroundColor()
    {
        return Color.parseColor(getActiveColors().getHomeTileReverseBackground());
    }

    public static int getHomeBackgroundColor()
    {
        return Color.parseColor(getActiveColors().getHomeBackground());
    }

    public static int getHelpDialogBackgroundColor()
    {
        return Color.parseColor(getActiveColors().getHelpDialogBackground());
    }

    public static int getHelpBulletsColor()
    {
        return Color.parseColor(getActiveColors().getHelpBullets());
    }

    public static int getHelpBulletsSelectedColor()
    {
        return Color.parseColor(getActiveColors().getHelpBulletsSelected());
    }

    public static int getHelpPrimaryButtonForegroundColor()
    {
        return Color.parseColor(getActiveColors().getHelpPrimaryButtonForeground());
    }

    public static int getHelpPrimaryButtonBackgroundColor()
    {
        return Color.parseColor(getActiveColors().getHelpPrimaryButtonBackground());
    }

    public static int getHelpSecondaryButtonForegroundColor()
    {
        return Color.parseColor(getActiveColors().getHelpSecondaryButtonForeground());
    }

    public static int getHelpSecondaryButtonBackgroundColor()
    {
        return Color.parseColor(getActiveColors().getHelpSecondaryButtonBackground());
    }

    public static int getNewBadgeForegroundColor()
    {
        return Color.parseColor(getActiveColors().getNewBadgeForeground());
    }

    public static int getNewBadgeBackgroundColor()
    {
        return Color.parseColor(getActiveColors().getNewBadgeBackground());
    }

    public static int getNewBadgeReverseForegroundColor()
    {
        return Color.parseColor(getActiveColors().getNewBadgeReverseForeground());
    }

    public static int getNewBadgeReverseBackgroundColor()
    {
        return Color.parseColor(getActiveColors().getNewBadgeReverseBackground());
    }

    public static int getActivityIndicatorForegroundColor()
    {
        return Color.parseColor(getActiveColors().getActivityIndicatorForeground());
    }

    /**
     * Reads the same field as getActivityIndicatorForegroundColor, so both return the same value.
     */
    public static int getActivityIndicatorColor()
    {
        return Color.parseColor(getActiveColors().getActivityIndicatorForeground());
    }

    /**
     * Returns the same value as getBrandBarBackgroundColor, alpha included;
     * ActionbarUtility.setStatusBarColor darkens it.
     */
    public static int getStatusBarColor()
    {
        return Color.parseColor(getActiveColors().getBrandBarBackground());
    }
}
