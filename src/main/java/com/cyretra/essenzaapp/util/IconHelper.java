package com.cyretra.essenzaapp.util;

import android.content.Context;
import android.widget.TextView;

import com.joanzapata.android.iconify.Iconify;

/**
 * Shows a Font Awesome icon by its payload name (e.g. "fa-credit-card") in a TextView.
 */
public class IconHelper {
    public static void setIcon(Context context, TextView textView, String iconName) {
        // Iconify turns "{fa-name}" into the glyph; an unknown name is logged by Iconify and left
        // as text.
        if (iconName == null || iconName.isEmpty()) {
            // An empty or null name clears the view instead of showing "{}".
            textView.setText("");
            return;
        }

        // Braces are Iconify's markup; the name must carry its "fa-" prefix.
        textView.setText("{" + iconName + "}");
        Iconify.addIcons(textView);
    }
}
