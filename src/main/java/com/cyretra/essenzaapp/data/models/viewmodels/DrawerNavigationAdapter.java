package com.cyretra.essenzaapp.data.models.viewmodels;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cyretra.essenzaapp.util.ColorUtility;
import com.cyretra.essenzaapp.util.IconHelper;

import java.util.ArrayList;

import edu.ua.membership.R;

/**
 * Drawer rows (icon and title). The checked row takes the reverse home tile colors.
 */
public class DrawerNavigationAdapter extends ArrayAdapter<NavigationItem> {
    /**
     * NavigationDrawerFragment adds one header view above these rows, so list positions are the
     * adapter index plus one.
     */
    private static final int HEADER_COUNT = 1;

    private static final int TEXT_COLOR = 0xFF333333;
    private static final int BACKGROUND_COLOR = 0x00000000;

    private final int layoutResource;

    public DrawerNavigationAdapter(Context context, int layoutResource, ArrayList<NavigationItem> items) {
        super(context, layoutResource, items);
        this.layoutResource = layoutResource;
    }

    public void updateList(ArrayList<NavigationItem> items) {
        setNotifyOnChange(false);
        clear();
        addAll(items);
        notifyDataSetChanged();
    }

    public int getPositionOfHomeInList() {
        for (int i = 0; i < getCount(); i++) {
            if (getItem(i).getItemType() == NavigationItemType.HOME) {
                return i + HEADER_COUNT;
            }
        }
        return -1;
    }

    /**
     * -1 when the module is not in the drawer.
     */
    public int getPositionOfModuleInList(int pcmId) {
        for (int i = 0; i < getCount(); i++) {
            NavigationItem item = getItem(i);
            if (item.getItemType() == NavigationItemType.NORMAL && item.getPartnerClientModule().getID() == pcmId) {
                return i + HEADER_COUNT;
            }
        }
        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null
                ? convertView
                : LayoutInflater.from(getContext()).inflate(layoutResource, parent, false);

        NavigationItem item = getItem(position);
        TextView icon = (TextView) view.findViewById(R.id.drawer_item_icon);
        TextView title = (TextView) view.findViewById(R.id.drawer_item_title);

        IconHelper.setIcon(getContext(), icon, item.getIcon());
        title.setText(item.getTitle());

        // The list's checked row is "activated", which picks the reverse tile colors.
        view.setBackground(ColorUtility.createStateListDrawable(BACKGROUND_COLOR, ColorUtility.getHomeTileReverseBackgroundColor()));
        ColorStateList foreground = ColorUtility.createColorStateList(TEXT_COLOR, ColorUtility.getHomeTileReverseForegroundColor());
        icon.setTextColor(foreground);
        title.setTextColor(foreground);

        return view;
    }
}
