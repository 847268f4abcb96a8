package com.cyretra.essenzaapp.data.models.viewmodels;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cyretra.essenzaapp.util.IconHelper;

import java.util.ArrayList;

/**
 * Rows of navigation items (home tiles, drawer rows): an icon and a title from one layout; the
 * whole list is swapped when the payload or the user's roles change.
 */
abstract class NavigationItemAdapter extends ArrayAdapter<NavigationItem> {
    private final int layoutResource;

    NavigationItemAdapter(Context context, int layoutResource, ArrayList<NavigationItem> items) {
        super(context, layoutResource, items);
        this.layoutResource = layoutResource;
    }

    public void updateList(ArrayList<NavigationItem> items) {
        // Notifying is switched off so clear and addAll do not each trigger a redraw.
        // ArrayAdapter's notifyDataSetChanged turns notify-on-change back on.
        setNotifyOnChange(false);
        clear();
        // items must be non-null, or addAll throws NullPointerException.
        addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Inflates (or reuses) a row and shows the item's icon and title in the given colors.
     */
    View bindRow(int position, View convertView, ViewGroup parent, int iconId, int titleId, ColorStateList foreground) {
        // A recycled row keeps its old icon, text and colors, so every field below is set again on
        // each bind.
        View view = convertView != null
                ? convertView
                : LayoutInflater.from(getContext()).inflate(layoutResource, parent, false);

        NavigationItem item = getItem(position);
        // Both ids must name TextViews in the layout, because the icon is drawn as a font glyph.
        TextView icon = (TextView) view.findViewById(iconId);
        TextView title = (TextView) view.findViewById(titleId);

        IconHelper.setIcon(getContext(), icon, item.getIcon());
        title.setText(item.getTitle());
        icon.setTextColor(foreground);
        title.setTextColor(foreground);
        return view;
    }
}
