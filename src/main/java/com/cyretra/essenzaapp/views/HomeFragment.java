/*
 * Home screen that shows a hero image and a grid of module tiles, or a loading bar until the app
 * payload is present. onCreateView finds the views and sends grid taps to the listener given
 * through newInstance. It draws the hero image without a fade and then either loads the modules
 * and theme colors, when PayloadRepository already holds a payload, or shows the loader.
 * loadModules builds navigation items from the payload's partner client modules on a background
 * task, then creates or updates the grid adapter on the main thread. While its view exists the
 * fragment is registered with the default EventBus: HomeRefreshEvent reapplies the theme, and
 * HeroImageEvent cross-fades in a new hero image.
 */
package com.cyretra.essenzaapp.views;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.cyretra.essenzaapp.EssenzaApplication;
import com.cyretra.essenzaapp.events.flags.HeroImageEvent;
import com.cyretra.essenzaapp.events.payload.HomeRefreshEvent;
import com.cyretra.essenzaapp.listeners.HomeModuleListener;
import com.cyretra.essenzaapp.data.models.core.User;
import com.cyretra.essenzaapp.data.models.viewmodels.HomeModuleGridAdapter;
import com.cyretra.essenzaapp.data.models.viewmodels.NavigationItem;
import com.cyretra.essenzaapp.data.state.PayloadRepository;
import com.cyretra.essenzaapp.util.AppStorage;
import com.cyretra.essenzaapp.util.ColorUtility;

import java.io.File;
import java.util.ArrayList;

import edu.ua.membership.R;

public class HomeFragment extends Fragment {
    private View homeView;
    private GridView moduleGrid;
    /**
     * Null until setupGrid first runs; the item click listener reads from it, and the grid has no
     * items to tap before it gets this adapter.
     */
    HomeModuleGridAdapter adapter;
    private ProgressBar loadingBar;
    /**
     * Receives each tapped module and its position; it is set only through newInstance or
     * setModuleListener.
     */
    private HomeModuleListener moduleListener;
    private ImageView heroImage;

    private EssenzaApplication getApp() {
        return (EssenzaApplication)getActivity().getApplication();
    }

    private ArrayList<NavigationItem> buildNavigationItems(User user) {
        // Reads modules from the current payload, so a payload must exist; loadModules checks
        // hasPayload before the task that calls this is scheduled.
        return NavigationItem.getModuleNavigationFromModuleList(
                PayloadRepository.getPayload().getPartnerClient().getModules(),
                user,
                true,
                false
        );
    }

    public static HomeFragment newInstance(HomeModuleListener moduleListener) {
        HomeFragment fragment = new HomeFragment();
        fragment.setModuleListener(moduleListener);
        return fragment;
    }

    public void setModuleListener(HomeModuleListener moduleListener) {
        this.moduleListener = moduleListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        homeView = inflater.inflate(R.layout.fragment_home, container, false);

        // initialize the grid, loader and hero image
        moduleGrid = (GridView) homeView.findViewById(R.id.home_module_grid);
        loadingBar = (ProgressBar) homeView.findViewById(R.id.home_loading);
        heroImage = (ImageView) homeView.findViewById(R.id.home_hero_image);

        // apply progress bar theme settings
        loadingBar.getIndeterminateDrawable().setColorFilter(ColorUtility.getActivityIndicatorColor(), PorterDuff.Mode.SRC_IN);

        moduleGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                moduleListener.onModuleSelected(adapter.getItem(position), position);
            }
        });

        // Drawn without a fade when the view is created; only HeroImageEvent triggers the
        // cross-fade.
        updateHeroImage(false);

        // if we already have the payload, load the modules,
        // otherwise show the loading state.
        if(PayloadRepository.hasPayload()) {
            loadModules();
            applyTheme();
        } else {
            // With no payload only the loader shows, and the grid stays hidden until setupGrid or
            // updateGrid clears the loading state.
            updateLoadingState(true, getApp().getCurrentUser());
        }

        // The registration is guarded so a repeated onCreateView does not register twice;
        // onDestroyView unregisters, so events stop reaching a fragment that has no view.
        if(!de.greenrobot.event.EventBus.getDefault().isRegistered(this)) {
            de.greenrobot.event.EventBus.getDefault().register(this);
        }

        return homeView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if(de.greenrobot.event.EventBus.getDefault().isRegistered(this)) {
            de.greenrobot.event.EventBus.getDefault().unregister(this);
        }
    }

    /**
     * EventBus delivers onEventMainThread handlers on the main thread, so touching views here is
     * allowed.
     */
    public void onEventMainThread(HomeRefreshEvent ev) {
        applyTheme();
    }

    public void onEventMainThread(HeroImageEvent ev) {
        updateHeroImage(true);
    }

    /**
     * With fade true, a two-layer TransitionDrawable goes from the current drawable to the new one
     * and cross-fades over 1500 ms; with fade false the drawable is swapped at once. The bundled
     * hero resource is used when no stored hero.png exists.
     */
    private void updateHeroImage(boolean fade) {
        Drawable imageDrawable;

        if(!hasHeroImage()) {
            imageDrawable = getResources().getDrawable(R.drawable.hero);
        } else {
            imageDrawable = Drawable.createFromPath(getHeroImagePath());
        }


        if(!fade) {
            heroImage.setImageDrawable(imageDrawable);
        } else {
            TransitionDrawable td = new TransitionDrawable(new Drawable[] {
                    heroImage.getDrawable(),
                    imageDrawable
            });

            td.setCrossFadeEnabled(true);
            heroImage.setImageDrawable(td);
            td.startTransition(1500);
        }
    }

    private String getHeroImagePath() {
        // Resolves to the app storage directory followed by /images/hero.png; hasHeroImage tests
        // this same path.
        return AppStorage.getStorageDirectory(getActivity()).getPath() + "/images/hero.png";
    }

    private boolean hasHeroImage() {
        File imageFile = new File(getHeroImagePath());
        return imageFile.exists();
    }

    private void applyTheme() {
        // Skips events that arrive before onCreateView has inflated the view.
        if(homeView == null) {
            return;
        }

        homeView.setBackgroundColor(ColorUtility.getHomeBackgroundColor());
        loadingBar.getIndeterminateDrawable().setColorFilter(ColorUtility.getActivityIndicatorForegroundColor(), PorterDuff.Mode.SRC_IN);
    }

    /**
     * Used on the first load only; later loads go through updateGrid, which reuses the existing
     * adapter. Both end by clearing the loading state.
     */
    private void setupGrid(ArrayList<NavigationItem> modules) {
        adapter = new HomeModuleGridAdapter(getActivity(), R.layout.home_module_grid_item, modules);
        moduleGrid.setAdapter(adapter);
        updateLoadingState(false, getApp().getCurrentUser());
    }

    private void updateGrid(ArrayList<NavigationItem> modules) {
        adapter.updateList(modules);
        updateLoadingState(false, getApp().getCurrentUser());
    }

    public void loadModules() {

        // None of these early returns changes the loading state, so a loader shown by onCreateView
        // stays visible until a later call gets past them.
        if(getActivity() == null) {
            return;
        }

        // bail if no payload or not authenticated
        if(!PayloadRepository.hasPayload()) {
            return;
        }

        if(!getApp().isUserAuthenticated()) {
            return;
        }

        // When the partner client has a home page module for this user, no grid is built;
        // updateLoadingState hides the grid in that case too.
        if(PayloadRepository.getPayload().getPartnerClient().hasHomePagePartnerClientModule(getApp().getCurrentUser())) {
            return;
        }


        // build the navigation items off the main thread
        final User user = getApp().getCurrentUser();
        // The user is read on the main thread before scheduling, and the background work builds
        // items for that user.
        new AsyncTask<Void, Void, ArrayList<NavigationItem>>() {
            protected ArrayList<NavigationItem> buildItems(Void... params) {
                return buildNavigationItems(user);
            }

            protected void applyItems(ArrayList<NavigationItem> result) {
                // If the grid already has an adapter it is updated in place; otherwise setupGrid
                // creates one.
                if(moduleGrid.getAdapter() != null)
                    updateGrid(result);
                else
                    setupGrid(result);
            }

            @Override
            protected void onPostExecute(ArrayList<NavigationItem> result) {
                if(getActivity() == null) return; // replaced meanwhile (e.g. by a module)
                applyItems(result);
            }

            @Override
            protected ArrayList<NavigationItem> doInBackground(Void... params) {
                return buildItems(params);
            }
        }.execute();
    }

    public void updateLoadingState(boolean isLoading, User user) {
        // Returns before onCreateView has found the views.
        if(loadingBar == null || moduleGrid == null) {
            return;
        }

        loadingBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);

        boolean hasHomePartnerClientModule = PayloadRepository.hasPayload() && PayloadRepository.getPayload().getPartnerClient().hasHomePagePartnerClientModule(user);

        // The grid shows only when loading is false and there is no home page module for the user;
        // for example, isLoading false with such a module hides both the loader and the grid.
        moduleGrid.setVisibility(!isLoading && !hasHomePartnerClientModule ? View.VISIBLE : View.GONE);
    }
}
