package com.cyretra.essenzaapp.data.models.viewmodels;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Build;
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
 * Home grid tiles: an icon over the module name, in the payload's tile colors; a pressed tile
 * ripples in the reverse colors.
 */
public class HomeModuleGridAdapter extends ArrayAdapter<NavigationItem> {
    private final int layoutResource;

    public HomeModuleGridAdapter(Context context, int layoutResource, ArrayList<NavigationItem> items) {
        super(context, layoutResource, items);
        this.layoutResource = layoutResource;
    }

    public void updateList(ArrayList<NavigationItem> items) {
        setNotifyOnChange(false);
        clear();
        addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null
                ? convertView
                : LayoutInflater.from(getContext()).inflate(layoutResource, parent, false);

        NavigationItem item = getItem(position);
        TextView icon = (TextView) view.findViewById(R.id.home_module_icon);
        TextView name = (TextView) view.findViewById(R.id.home_module_name);

        IconHelper.setIcon(getContext(), icon, item.getIcon());
        name.setText(item.getTitle());

        int background = ColorUtility.getHomeTileBackgroundColor();
        int pressedBackground = ColorUtility.getHomeTileReverseBackgroundColor();
        // Ripples exist from API 21 on; older devices get a plain pressed color.
        view.setBackground(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                ? ColorUtility.createRippleDrawable(background, pressedBackground)
                : ColorUtility.createStateListDrawable(background, pressedBackground));
        ColorStateList foreground = ColorUtility.createColorStateList(ColorUtility.getHomeTileForegroundColor(), ColorUtility.getHomeTileReverseForegroundColor());
        icon.setTextColor(foreground);
        name.setTextColor(foreground);

        return view;
    }
}
