/*
 * Drives the launch through Device.setUp and MainActivityTest.startHome, then polls until every
 * home grid cell has an image before it prints and draws the screen.
 */
package com.cynoria.guru;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app as Android would (the application, then the launcher activity) on a device
 * in the stub city, waits until the home screen has loaded, prints its texts and saves a
 * screenshot to target/home.png. Run it with: mvn -B test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class Launcher {

    @Test
    public void start() throws Exception {
        Device.setUp(Device.LATITUDE, Device.LONGITUDE);
        MainActivity home = MainActivityTest.startHome();
        GridView grid = (GridView) home.findViewById(R.id.mainView);
        // Images arrive after the grid is built, so the test waits for them to keep the screenshot
        // from showing empty cells.
        Device.waitFor(() -> loaded(grid));
        // The decor view holds the action bar and the content, so the printed texts and the
        // picture both cover the whole window.
        View screen = home.getWindow().getDecorView();
        System.out.println("---- " + home.getActionBar().getTitle());
        print(screen);
        // Drawing into the bitmap produces real pixels only because the class runs in native
        // graphics mode, at the screen size set in Config.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        File file = new File("target/home.png");
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("---- screenshot: " + file.getAbsolutePath());
    }

    /**
     * Every child of the grid is cast to ImageView, so the check only fits a grid whose cells are
     * image views.
     */
    private static boolean loaded(GridView grid) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (((ImageView) grid.getChildAt(i)).getDrawable() == null) {
                return false;
            }
        }
        // An empty grid counts as not loaded, so the wait cannot end before any cell has been laid
        // out.
        return grid.getChildCount() > 0;
    }

    private static void print(View view) {
        // Views that are not visible are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty text views are skipped, so blank labels add no blank lines to the output.
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        // The walk is depth-first, so texts print in layout order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
