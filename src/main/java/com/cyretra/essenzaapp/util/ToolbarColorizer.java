package com.cyretra.essenzaapp.util;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;

import com.cyretra.essenzaapp.data.state.PayloadRepository;

/**
 * This class is used for colorizing (setting the foreground color for) the toolbar in the header.
 * Unlike colorizing the action bar, this involves walking over the toolbar's children and
 * subchildren to manually set colors on the various views (icons, menu item drawables, title
 * and subtitle).
 */
public class ToolbarColorizer
{
    /**
     * Does nothing when toolbar is null or no payload is loaded yet, so it must be called again
     * once the payload arrives.
     */
    public static void colorize(final Toolbar toolbar)
    {
        if (toolbar == null)
        {
            DebugLog.logError("ActionbarIconsColorUtility", "colorizeToolbar called with toolbarView null! Must pass this in!");
            return;
        }
        else if (!PayloadRepository.hasPayload())
        {
            DebugLog.logVerbose("ActionbarIconsColorUtility", "colorizeToolbar called with payload not ready!");
            return;
        }

        int foregroundColor = ColorUtility.getBrandBarForegroundColor();

        // MULTIPLY multiplies each pixel by the foreground color, so white icons take the color
        // fully and darker pixels stay darker.
        final PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(foregroundColor, PorterDuff.Mode.MULTIPLY);

        // Color icons and menu item drawables...
        for (int i = 0; i < toolbar.getChildCount(); i++)
        {
            final View currentView = toolbar.getChildAt(i);

            if (currentView instanceof ImageButton)
            {
                ImageButton iconButton = (ImageButton) currentView;

                // Throws if the button has no drawable; both the drawable and the ImageButton
                // itself get a filter.
                iconButton.getDrawable().setColorFilter(colorFilter);

                iconButton.setColorFilter(foregroundColor);
            }

            if (currentView instanceof ActionMenuView)
            {
                for (int j = 0; j < ((ActionMenuView) currentView).getChildCount(); j++)
                {
                    final View innerCurrentView = ((ActionMenuView) currentView).getChildAt(j);

                    if (innerCurrentView instanceof ActionMenuItemView)
                    {
                        for (int k = 0; k < ((ActionMenuItemView) innerCurrentView).getCompoundDrawables().length; k++)
                        {
                            final int index = k;

                            if (((ActionMenuItemView) innerCurrentView).getCompoundDrawables()[index] != null)
                            {
                                // The tint is posted to the item view's queue instead of
                                // applied at once; index is copied into a final local so
                                // the Runnable can use it.
                                innerCurrentView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        ((ActionMenuItemView) innerCurrentView).getCompoundDrawables()[index].setColorFilter(colorFilter);
                                    }
                                });
                            }
                        }
                    }
                }
            }
        }

        // Set once, after the loop, so a toolbar with no children gets them too.
        toolbar.setTitleTextColor(foregroundColor);
        toolbar.setSubtitleTextColor(foregroundColor);
    }
}
