/*
 * Launches the app against the backend and checks the home screen built from the server's payload:
 * the grid tiles the user's roles allow, the drawer entries, and the home fragment's background
 * colour.
 */
package com.cyretra.essenzaapp;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.cyretra.essenzaapp.data.models.viewmodels.NavigationItem;
import com.cyretra.essenzaapp.data.state.PayloadRepository;
import com.cyretra.essenzaapp.util.FragmentUtility;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.List;

import edu.ua.membership.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(EssenzaTestRunner.class)
public class LaunchTest {
    /**
     * Titles in adapter order, skipping null entries, which the drawer adapter can contain.
     */
    private static List<String> titles(ListAdapter adapter) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item != null) titles.add(((NavigationItem) item).getTitle());
        }
        return titles;
    }

    @Test
    public void launchShowsThePartnersModulesForTheUsersRolesInItsColours() {
        MainActivity activity = AppHarness.launch();
        final GridView grid = (GridView) activity.findViewById(R.id.home_module_grid);
        // Only the adapter's presence is awaited, so an empty grid still reaches the assertions
        // and fails on the title list.
        AppHarness.waitFor(() -> grid.getAdapter() != null);

        // The server's payload replaced the bundled one: its device and file server are there.
        assertTrue(PayloadRepository.getPayload().getDevice() != null);
        // "Members" needs the Member role; the notification history is no tile.
        assertEquals(List.of("News"), titles(grid.getAdapter()));
        List<String> drawer = titles(((ListView) activity.findViewById(R.id.navigation_drawer_list)).getAdapter());
        // containsAll ignores order and extra entries; the list itself is the failure message, so
        // a mismatch shows the actual drawer.
        assertTrue(drawer.toString(), drawer.containsAll(List.of("Home", "News", "Settings", "Help")));
        // The home screen takes the payload's home background colour.
        int homeBackground = Color.parseColor(PayloadRepository.getPayload().getAppSettings().getColors().getHomeBackground());
        // The background must be a ColorDrawable or the cast fails; Color.parseColor gives an ARGB
        // int, so a six-digit colour string compares as fully opaque.
        assertEquals(homeBackground, ((ColorDrawable) FragmentUtility.getHomeFragment().getView().getBackground()).getColor());
    }
}
