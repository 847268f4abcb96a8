/*
 * Launches MainActivity in a 411 by 731 dp xxhdpi configuration, waits until the home grid has a
 * tile, prints the backend URL, toolbar title, tile titles and drawer titles, then draws the
 * window's decor view into a bitmap and writes it as a PNG. GraphicsMode NATIVE makes that drawing
 * produce real pixels.
 */
package com.cyretra.essenzaapp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.cyretra.essenzaapp.data.models.viewmodels.NavigationItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import edu.ua.membership.R;

/**
 * The app's start (README: mvn test -Dtest=AppStart): launches MainActivity against the backend
 * stand-in, prints what the screen shows and saves a picture of the window. It asserts nothing.
 */
@RunWith(EssenzaTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class AppStart {
    @Test
    public void start() throws Exception {
        MainActivity activity = AppHarness.launch();
        final GridView grid = (GridView) activity.findViewById(R.id.home_module_grid);
        // launch only waits for the payload, so without this second wait the tile loop could meet
        // a null adapter or print nothing.
        AppHarness.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);

        System.out.println("Backend stand-in: " + AppHarness.backend.getApiBaseUrl());
        System.out.println("Toolbar title: " + activity.getSupportActionBar().getTitle());
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            System.out.println("Home tile: " + ((NavigationItem) grid.getAdapter().getItem(i)).getTitle());
        }
        ListView drawer = (ListView) activity.findViewById(R.id.navigation_drawer_list);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            Object item = drawer.getAdapter().getItem(i);
            // The drawer adapter can hold null entries, which are skipped.
            if (item != null) System.out.println("Drawer item: " + ((NavigationItem) item).getTitle());
        }

        View window = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; if it fills the screen that is 411 x 3
        // = 1233 by 731 x 3 = 2193 px at xxhdpi.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        // The path is relative to the working directory, so the file lands in target only when run
        // from the project root; the quality of 100 has no effect on lossless PNG.
        File file = new File("target/app-start.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window picture: " + file.getAbsolutePath());
    }
}
