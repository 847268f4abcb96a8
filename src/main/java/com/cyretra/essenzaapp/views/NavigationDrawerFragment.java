/*
 * Runs the app's navigation drawer, which is a list of modules and special items under a header
 * image, together with the toolbar toggle that opens it. The host activity must implement
 * NavigationDrawerCallbacks and be a BaseActivity. It calls setUp once the view exists, then
 * loadNavigationItems, which builds the items off the main thread and fills the adapter before the
 * current screen is highlighted. Item clicks go back through the callbacks, and a
 * DrawerHeaderImageEvent makes the header reload its image from storage.
 */
package com.cyretra.essenzaapp.views;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.cyretra.essenzaapp.BaseActivity;
import com.cyretra.essenzaapp.EssenzaApplication;
import com.cyretra.essenzaapp.data.models.modules.PartnerClientModule;
import com.cyretra.essenzaapp.data.models.viewmodels.DrawerNavigationAdapter;
import com.cyretra.essenzaapp.data.models.viewmodels.NavigationItem;
import com.cyretra.essenzaapp.data.models.viewmodels.NavigationItemType;
import com.cyretra.essenzaapp.data.state.PayloadRepository;
import com.cyretra.essenzaapp.bus.events.DrawerHeaderImageEvent;
import com.cyretra.essenzaapp.util.AppStorage;
import com.cyretra.essenzaapp.util.FragmentUtility;

import java.io.File;
import java.util.ArrayList;

import de.greenrobot.event.EventBus;
import edu.ua.membership.R;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class NavigationDrawerFragment extends Fragment {

    /**
     * Set from the activity in onAttach and cleared in onDetach. The click handlers use it without
     * a null check.
     */
    private NavigationDrawerCallbacks callbacks;
    /**
     * Created only in setUp. onConfigurationChanged and the lock methods dereference it, so setUp
     * must have run before them.
     */
    private ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;
    private ImageView headerImage;
    private ListView drawerList;
    private View headerView;
    /**
     * Created by the first list load. Until then the select methods return early.
     */
    private DrawerNavigationAdapter adapter;

    public NavigationDrawerFragment(){
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forward the new configuration the drawer toggle component.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Passing false lets the fragment framework attach the returned view itself.
        View view = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        drawerList = (ListView) view.findViewById(R.id.navigation_drawer_list);

        // Inflate the header view and get a reference to the header image view to update in 'updateHeaderImage'
        headerView = inflater.inflate(R.layout.drawer_header, null);
        headerImage = (ImageView) headerView.findViewById(R.id.drawer_header_image);

        // Add the header view to the listview
        drawerList.addHeaderView(headerView, null, false);

        // Update the header image from data on disk
        updateHeaderImage();

        // The view can be created again for the same fragment, and EventBus throws if one object
        // registers twice, hence the check.
        if (!EventBus.getDefault().isRegistered(this)) {

            EventBus.getDefault().register(this);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onCreateView, so header events stop once the image view
        // is gone.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Needs drawerList from onCreateView and a BaseActivity with a support action bar.
     */
    public void setUp(final View drawerContent, DrawerLayout drawerLayout, Toolbar toolbar) {
        this.drawerLayout = drawerLayout;

        final ActionBar supportActionBar = getActionBarSupport();
        supportActionBar.setHomeButtonEnabled(true);
        supportActionBar.setDisplayHomeAsUpEnabled(true);

        drawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // The drawer can report events after the fragment is detached, when getActivity
                // would return null.
                if (!NavigationDrawerFragment.this.isAdded())
                    return;

                NavigationDrawerFragment.this.getActivity().invalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                if (!NavigationDrawerFragment.this.isAdded())
                    return;

                NavigationDrawerFragment.this.getActivity().invalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // Pass 0 as the offset so the toggle indicator does not follow the slide.
                super.onDrawerSlide(drawerView, 0F);
            }
        };

        drawerToggle.setHomeAsUpIndicator(R.drawable.abc_ic_ab_back_material_new);
        // The toggle calls this listener when the drawer indicator is disabled, so a click on the
        // icon then goes to the activity instead of opening the drawer.
        drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callbacks.onNavigationIconClicked();
            }
        });

        // Set up the drawer's list view with items and click listener
        drawerList.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The header was added as not selectable, so clicks come only from adapter items.
                // The parent's adapter wraps the header, so position counts it.
                NavigationItem item = (NavigationItem) parent.getAdapter().getItem(position);
                NavigationItemType itemType = item.getItemType();

                // NORMAL items carry a module. Any other item is reported by its type alone.
                if (itemType == NavigationItemType.NORMAL) {

                    callbacks.onModuleSelected(item.getPartnerClientModule());
                } else {
                    callbacks.onItemTypeSelected(itemType);
                }

                if (drawerLayout != null) {
                    drawerLayout.closeDrawer(drawerContent);
                }
            }
        });

        // Posted so that syncState runs after the pending layout, when the drawer's open or closed
        // state is known, and the indicator matches it.
        drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.syncState();
            }
        });

        // From here on the toggle receives the drawer's open, close and slide events handled
        // above.
        drawerLayout.setDrawerListener(drawerToggle);
    }

    public void selectHome() {
        if (adapter == null)
            return;

        setCheckedPosition(adapter.getPositionOfHomeInList());
    }

    public void selectModule(int pcmid) {
        if (adapter == null)
            return;

        setCheckedPosition(adapter.getPositionOfModuleInList(pcmid));
    }

    public void lockDrawer() {
        drawerToggle.setDrawerIndicatorEnabled(false);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    public void unlockDrawer() {
        drawerToggle.setDrawerIndicatorEnabled(true);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    /**
     * Unlike lockDrawer, this also shows or hides the up arrow in the action bar.
     */
    public void setDrawerIndicatorEnabled(boolean enable) {
        if (enable) {
            getActionBarSupport().setDisplayHomeAsUpEnabled(true);
            drawerToggle.setDrawerIndicatorEnabled(true);
        } else {
            drawerToggle.setDrawerIndicatorEnabled(false);
            getActionBarSupport().setDisplayHomeAsUpEnabled(false);
        }

        // Disabling also locks the drawer closed, so a swipe cannot open it.
        drawerLayout.setDrawerLockMode(enable ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    public void setHomeAsUpEnabled(boolean show) {
        getActionBarSupport().setDisplayHomeAsUpEnabled(show);
    }

    public void loadNavigationItems() {
        // The item list is built on a background thread, and the result is applied on the main
        // thread in onPostExecute.
        new AsyncTask<Void, Void, ArrayList<NavigationItem>>() {
            @Override
            protected ArrayList<NavigationItem> doInBackground(Void... params) {
                return NavigationItem.getDrawerNavigationFromModuleList(
                        PayloadRepository.getPayload().getPartnerClient().getModules(),
                        getEssenzaApp().getNavigationOptions(),
                        getActivity());
            }

            @Override
            protected void onPostExecute(ArrayList<NavigationItem> navigationItems) {
                updateNavigationList(navigationItems);
            }
        }.execute();
    }

    public void selectCurrentModule() {
        if (drawerList == null || adapter == null)
            return;

        // Home is chosen first whenever either home check holds. For any other fragment the
        // checked item stays as it was.
        if (FragmentUtility.isHomeFragment() || FragmentUtility.isHomePageShowing()) {
            selectHome();
        } else if (FragmentUtility.isModuleFragment()) {

            CordovaModuleFragment fragment = FragmentUtility.getModuleFragment();
            if (fragment == null) {
                return;
            }

            PartnerClientModule module = fragment.getModule();
            if (module == null) {
                return;
            }

            int positionInDrawer = adapter.getPositionOfModuleInList(module.getID());
            // The item is checked only when the position is within the list. A position below 0 or
            // past the list's count is ignored.
            if (positionInDrawer > -1 && positionInDrawer < drawerList.getCount()) {
                setCheckedPosition(positionInDrawer);
            }
        }
    }

    private void updateNavigationList(ArrayList<NavigationItem> items) {
        // The first load creates the adapter and attaches it. Later loads reuse it, so the list
        // keeps the same adapter.
        if (adapter == null) {
            adapter = new DrawerNavigationAdapter(getActivity(), R.layout.drawer_list_item, items);
            drawerList.setAdapter(adapter);

        } else {
            adapter.updateList(items);
        }

        // The items have changed, so the highlight is set again for the screen now showing.
        selectCurrentModule();
    }

    private void setCheckedPosition(int position) {
        if (drawerList != null) {
            drawerList.setItemChecked(position, true);
        }
    }

    /**
     * EventBus delivers this event on the main thread, where the image view can be changed.
     */
    public void onEventMainThread(DrawerHeaderImageEvent event) {
        updateHeaderImage();
    }

    private void updateHeaderImage() {
        // Falls back to the bundled image when there is no file at the path.
        Drawable draw = !hasHeaderImage()
                ? getResources().getDrawable(R.drawable.drawer_header)
                : Drawable.createFromPath(getHeaderImagePath());

        headerImage.setImageDrawable(draw);
    }

    private String getHeaderImagePath() {
        // For example, the storage directory's path followed by /images/drawer_header.png.
        return AppStorage.getStorageDirectory(getActivity()).getPath() + "/images/drawer_header.png";
    }

    private boolean hasHeaderImage() {
        return new File(getHeaderImagePath()).exists();
    }

    private EssenzaApplication getEssenzaApp() {
        return (EssenzaApplication) getActivity().getApplication();
    }

    private ActionBar getActionBarSupport() {
        return ((BaseActivity) getActivity()).getSupportActionBar();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Throws ClassCastException if the activity does not implement NavigationDrawerCallbacks.
        callbacks = (NavigationDrawerCallbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        callbacks = null;
    }

    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    public interface NavigationDrawerCallbacks {

        /**
         * Called for a NORMAL item, with that item's module.
         */
        void onModuleSelected(PartnerClientModule module);

        /**
         * Called with the type of any item that is not NORMAL.
         */
        void onItemTypeSelected(NavigationItemType itemType);

        /**
         * Called when the toolbar icon is clicked while the drawer indicator is off.
         */
        void onNavigationIconClicked();

    }
}
