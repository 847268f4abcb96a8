/*
 * Applies the payload's brand colors to an activity's action bar, status bar, recents-screen entry
 * and custom menu icons. init stores one activity in a static field. setActionbarColors and
 * initCustomMenuItems do nothing until that field is set, a menu is passed and PayloadRepository
 * reports a payload. setActionbarColors paints the bar and status bar, then calls
 * initCustomMenuItems to tint the share icon and build the notification history icon, whose clicks
 * go back to the stored activity.
 */
package com.cyretra.essenzaapp.util;

import android.app.ActivityManager;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.cyretra.essenzaapp.BaseActivity;
import com.cyretra.essenzaapp.data.state.PayloadRepository;

import edu.ua.membership.R;

public class ActionbarUtility
{
    /**
     * Shared by every method and by click listeners created later; it holds whichever activity
     * last called init.
     */
    private static BaseActivity activity = null;

    public static void init(BaseActivity activity)
    {
        ActionbarUtility.activity = activity;
    }

    public static void setActionbarColors(Menu mainMenu, DrawerLayout drawerLayout)
    {
        if (activity == null)
        {
            DebugLog.logVerbose("ActionbarUtility", "setActionbarColors called with activity null! Call init first!");
            return;
        }
        else if (mainMenu == null)
        {
            DebugLog.logError("ActionbarUtility", "setActionbarColors called with mainMenu null! Must pass this in!");
            return;
        }
        else if (drawerLayout == null)
        {
            DebugLog.logError("ActionbarUtility", "setActionbarColors called with drawerLayout null! Must pass this in!");
            return;
        }
        else if (!PayloadRepository.hasPayload())
        {
            DebugLog.logVerbose("ActionbarUtility", "setActionbarColors called with payload not ready!");
            return;
        }

        // Alpha is dropped because the same color feeds ActivityManager.TaskDescription, which
        // needs an opaque color; for example 0x80112233 becomes 0xFF112233.
        int backgroundColor = ColorUtility.stripAlpha(ColorUtility.getBrandBarBackgroundColor());

        activity.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(backgroundColor)); // Set the color of the actionbar...

        // The status bar is a darker shade of the bar: the HSV value is scaled by 0.8, so a
        // channel at full 255 comes out at 204.
        drawerLayout.setStatusBarBackgroundColor(ColorUtility.adjustBrightness(backgroundColor, 0.8f));

        // TaskDescription, which colors this app's entry in the recents screen, exists only from
        // Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            activity.setTaskDescription(new ActivityManager.TaskDescription(activity.getResources().getString(R.string.app_name), BitmapFactory.decodeResource(activity.getResources(), R.drawable.icon_launcher), backgroundColor));
        }

        initCustomMenuItems(mainMenu); // Also go ahead and init custom menu items...
    }

    /**
     * Unlike setActionbarColors, this checks neither init nor the payload. drawerLayout must be
     * non-null, and without a payload the color comes from the default payload.
     */
    public static void setStatusBarColor(DrawerLayout drawerLayout)
    {
        drawerLayout.setStatusBarBackgroundColor(ColorUtility.adjustBrightness(ColorUtility.getStatusBarColor(), 0.8f));
    }

    /**
     * The menu passed in must contain action_share and action_notification_history, since findItem
     * returns null for a missing id.
     */
    public static void initCustomMenuItems(Menu mainMenu)
    {
        if (activity == null)
        {
            DebugLog.logVerbose("ActionbarUtility", "initCustomMenuItems called with activity null! Call init first!");
            return;
        }
        else if (mainMenu == null)
        {
            DebugLog.logError("ActionbarUtility", "initCustomMenuItems called with mainMenu null! Must pass this in!");
            return;
        }
        else if (!PayloadRepository.hasPayload())
        {
            DebugLog.logVerbose("ActionbarUtility", "initCustomMenuItems called with payload not ready!");
            return;
        }

        final Drawable shareIcon = DrawableCompat.wrap(ContextCompat.getDrawable(activity, R.drawable.abc_ic_menu_share_mtrl_alpha)); // For pre Lollipop to re-color the actual icon...

        DrawableCompat.setTint(shareIcon, ColorUtility.getBrandBarForegroundColor());

        mainMenu.findItem(R.id.action_share).setIcon(shareIcon);

        // Setup the 'Notification History' Icon...
        final MenuItem notificationHistoryMenuItem = mainMenu.findItem(R.id.action_notification_history);

        setupMenuIcon(notificationHistoryMenuItem, com.joanzapata.android.iconify.Iconify.IconValue.fa_bell_o, R.id.actionbar_notification_history_icon);

        // End 'Notification History' Menu Icon Setup...
    }

    /**
     * Expects the item to have an action view holding an ImageView with iconID. A custom action
     * view takes its own clicks, so the listener hands the item to onOptionsItemSelected to be
     * handled like a normal menu selection; the activity used is whichever is stored when the
     * click happens.
     */
    private static void setupMenuIcon(final MenuItem menuItem, com.joanzapata.android.iconify.Iconify.IconValue iconImage, int iconID)
    {
        View actionView = MenuItemCompat.getActionView(menuItem);

        ImageView imageView = (ImageView) actionView.findViewById(iconID);

        imageView.setImageDrawable(createIconDrawable(iconImage));

        imageView.setColorFilter(ColorUtility.getBrandBarForegroundColor());

        actionView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                activity.onOptionsItemSelected(menuItem); // Actually process the users intent...
            }
        });
    }

    private static Drawable createIconDrawable(com.joanzapata.android.iconify.Iconify.IconValue icon)
    {
        // Builds an Iconify font icon tinted with the brand bar foreground color and sized for the
        // action bar.
        return new com.joanzapata.android.iconify.IconDrawable(activity, icon).color(ColorUtility.getBrandBarForegroundColor()).actionBarSize();
    }
}
