package com.cyretra.essenzaapp.data.models.viewmodels;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;

import com.cyretra.essenzaapp.util.ColorUtility;

import java.util.ArrayList;

import edu.ua.membership.R;

/**
 * Drawer rows (icon and title). The checked row takes the reverse home tile colors.
 */
public class DrawerNavigationAdapter extends NavigationItemAdapter {
    /**
     * NavigationDrawerFragment adds one header view above these rows, so list positions are the
     * adapter index plus one.
     */
    private static final int HEADER_COUNT = 1;

    /**
     * ARGB: an opaque dark gray for the text of unchecked rows. The background is fully
     * transparent, so unchecked rows show the drawer behind them.
     */
    private static final int TEXT_COLOR = 0xFF333333;
    private static final int BACKGROUND_COLOR = 0x00000000;

    public DrawerNavigationAdapter(Context context, int layoutResource, ArrayList<NavigationItem> items) {
        super(context, layoutResource, items);
    }

    public int getPositionOfHomeInList() {
        for (int i = 0; i < getCount(); i++) {
            if (getItem(i).getItemType() == NavigationItemType.HOME) {
                // Skips the header: HOME at adapter index 0 is list position 1.
                return i + HEADER_COUNT;
            }
        }
        // Returns -1 when the list has no HOME item.
        return -1;
    }

    /**
     * -1 when the module is not in the drawer.
     */
    public int getPositionOfModuleInList(int pcmId) {
        for (int i = 0; i < getCount(); i++) {
            NavigationItem item = getItem(i);
            // Only NORMAL items carry a module. The type check must come first, or the null module
            // of HOME or SETTINGS would throw.
            if (item.getItemType() == NavigationItemType.NORMAL && item.getPartnerClientModule().getID() == pcmId) {
                return i + HEADER_COUNT;
            }
        }
        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The list's checked row is "activated", which picks the reverse tile colors.
        ColorStateList foreground = ColorUtility.createColorStateList(TEXT_COLOR, ColorUtility.getHomeTileReverseForegroundColor());
        View view = bindRow(position, convertView, parent, R.id.drawer_item_icon, R.id.drawer_item_title, foreground);
        // A fresh background on every bind, so a recycled view never keeps another row's state
        // colors.
        view.setBackground(ColorUtility.createStateListDrawable(BACKGROUND_COLOR, ColorUtility.getHomeTileReverseBackgroundColor()));
        return view;
    }
}
