package com.cyretra.essenzaapp.data.models.viewmodels;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import com.cyretra.essenzaapp.util.ColorUtility;

import java.util.ArrayList;

import edu.ua.membership.R;

/**
 * Home grid tiles: an icon over the module name, in the payload's tile colors; a pressed tile
 * ripples in the reverse colors.
 */
public class HomeModuleGridAdapter extends NavigationItemAdapter {
    public HomeModuleGridAdapter(Context context, int layoutResource, ArrayList<NavigationItem> items) {
        super(context, layoutResource, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The colors are read from ColorUtility on every bind, not cached here. A redraw therefore
        // picks up the current values.
        ColorStateList foreground = ColorUtility.createColorStateList(ColorUtility.getHomeTileForegroundColor(), ColorUtility.getHomeTileReverseForegroundColor());
        View view = bindRow(position, convertView, parent, R.id.home_module_icon, R.id.home_module_name, foreground);

        int background = ColorUtility.getHomeTileBackgroundColor();
        int pressedBackground = ColorUtility.getHomeTileReverseBackgroundColor();
        // Ripples exist from API 21 on; older devices get a plain pressed color.
        view.setBackground(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                ? ColorUtility.createRippleDrawable(background, pressedBackground)
                : ColorUtility.createStateListDrawable(background, pressedBackground));
        return view;
    }
}
