/*
 * Shows one walkthrough page built in code, with no layout file. newInstance stores the page name
 * in the fragment arguments, and onCreateView reads it back to load the image.
 */
package com.cyretra.essenzaapp.data.models.viewmodels;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cyretra.essenzaapp.util.AppStorage;

/**
 * One walkthrough page: the tutorial image of that name from the tutorial folder on disk.
 */
public class WalkthroughPageFragment extends Fragment {

    public static WalkthroughPageFragment newInstance(String pageName) {
        WalkthroughPageFragment fragment = new WalkthroughPageFragment();
        Bundle args = new Bundle();
        // The key "Page_Name" must match the one onCreateView reads. Android restores the
        // arguments when it recreates the fragment, so the page name survives recreation.
        args.putString("Page_Name", pageName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ImageView image = new ImageView(getActivity());
        image.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // FIT_CENTER with adjusted bounds scales the image to fit inside the view and keeps its
        // aspect ratio.
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setAdjustViewBounds(true);

        // A missing file gives a null drawable, so the page stays empty.
        String path = AppStorage.getStorageDirectory(getActivity()).getPath() + "/tutorial/" + getArguments().getString("Page_Name");
        // For a storage directory "/files" and page "page1.png", the path is
        // "/files/tutorial/page1.png".
        image.setImageDrawable(Drawable.createFromPath(path));

        return image;
    }
}
