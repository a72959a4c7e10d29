/*
 * Robolectric tests of the home screen. Startup shows the reverse-geocoded position and the
 * region's button grid. The location box switches region and back, and back and the options menu
 * lead to their screens. A refused permission, a point with no place and a missing network each
 * raise their own alert. Each test starts from the fixed device position set before it, and the
 * static helpers startHome and shown are reused by MapsTest and PlacesTest to reach a loaded home
 * screen.
 */
package com.cynoria.guru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Runs before every test so each starts from the same position;
     * aPointWithNoPlaceAlertsThatNoPlaceWasFound calls setUp again to replace it.
     */
    @Before
    public void device() throws Exception {
        Device.setUp(Device.LATITUDE, Device.LONGITUDE);
    }

    /**
     * After setup, Device.waitFor gets a condition needing all three of: a START_UP menu entry, at
     * least one grid cell and a non-empty you-are-here text, so callers can read the menu, grid
     * and address once it returns.
     */
    static MainActivity startHome() throws Exception {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final GridView grid = (GridView) activity.findViewById(R.id.mainView);
        Device.waitFor(() -> ((MyGuruApplication) activity.getApplication()).getMenu().containsKey(MainActivity.START_UP)
                && grid.getAdapter().getCount() > 0
                && ((TextView) activity.findViewById(R.id.you_are_hereView)).length() > 0);
        return activity;
    }

    @Test
    public void startShowsWhereTheUserIsAndTheRegionsHomeGrid() throws Exception {
        MainActivity activity = startHome();
        MyGuruApplication app = (MyGuruApplication) activity.getApplication();
        assertEquals("10 Downing Street, London SW1A 2AA, UK",
                ((TextView) activity.findViewById(R.id.you_are_hereView)).getText().toString());
        ButtonDetails home = app.getMenu().get(MainActivity.START_UP);
        assertEquals("London", home.menu_label);
        GridView grid = (GridView) activity.findViewById(R.id.mainView);
        // The grid shows exactly one cell per button of the START_UP entry, so a dropped or
        // doubled button changes the count.
        assertEquals(home.buttons.size(), grid.getAdapter().getCount());
        assertEquals("assets://images/grid_places.png", app.imageUrls.get(0));
        // The stored last location lives in the app's files directory; only the presence of a
        // "status" key is checked, not the rest of the stored text.
        File seeded = new File(app.getFilesDir(), "lastlocation.txt");
        assertTrue(new String(Files.readAllBytes(seeded.toPath())).contains("\"status\""));
    }

    /**
     * Reads the view afresh on each call, so waitFor conditions built on it see every later
     * update.
     */
    static String shown(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.you_are_hereView)).getText().toString();
    }

    @Test
    public void changeOfLocationListsSuggestionsAndReloadsTheHomeScreenForThePlacePicked() throws Exception {
        MainActivity activity = startHome();
        AutoCompleteTextView box = (AutoCompleteTextView) activity.findViewById(R.id.autoCompleteTextViewLocation);
        assertEquals(View.GONE, box.getVisibility());
        activity.findViewById(R.id.btn_change_location).performClick();
        assertEquals(View.VISIBLE, box.getVisibility());

        // Four letters must list nothing; the pause between the two waits gives a delayed lookup
        // time to finish, so zero means no suggestions rather than not yet.
        box.setText("Nant");
        Device.waitFor(() -> true);
        Thread.sleep(300);
        Device.waitFor(() -> true);
        assertEquals("too few letters list nothing", 0, box.getAdapter().getCount());

        box.setText("Nantwich");
        Device.waitFor(() -> box.getAdapter().getCount() > 0);
        assertEquals("1 High Street, Nantwich CW5 5AS, UK", box.getAdapter().getItem(0));
        // A newer lookup done on the filter's thread but not yet on the list leaves the pick to the list shown.
        Filter newer = ((Filterable) box.getAdapter()).getFilter();
        // performFiltering is protected in android.widget.Filter, hence reflection and
        // setAccessible; only that method runs, never publishResults, so the other street's
        // results never reach the adapter.
        Method lookup = newer.getClass().getDeclaredMethod("performFiltering", CharSequence.class);
        lookup.setAccessible(true);
        lookup.invoke(newer, "Downing Street");

        // The listener is called directly, with null parent and view, at position 0, which holds
        // the Nantwich suggestion.
        box.getOnItemClickListener().onItemClick(null, null, 0, 0);
        Device.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // The pick starts a new MainActivity; the START_UP label then changes from London to
        // United Kingdom and the used latitude becomes 53.0670, within 1e-6.
        MainActivity moved = Device.next(activity, MainActivity.class);
        MyGuruApplication app = (MyGuruApplication) moved.getApplication();
        Device.waitFor(() -> shown(moved).contains("Nantwich"));
        Device.waitFor(() -> "United Kingdom".equals(app.getMenu().get(MainActivity.START_UP).menu_label));
        assertEquals(53.0670, app.useLocation.getLatitude(), 1e-6);

        // The nearby button returns to the device position, so the address and the START_UP label
        // go back to their home values.
        moved.findViewById(R.id.btn_nearby_location).performClick();
        MainActivity back = Device.next(moved, MainActivity.class);
        Device.waitFor(() -> shown(back).startsWith("10 Downing Street"));
        Device.waitFor(() -> "London".equals(app.getMenu().get(MainActivity.START_UP).menu_label));

        // Bookmarking marks the application firstCreate and restarts MainActivity; masking the
        // flags checks that FLAG_ACTIVITY_CLEAR_TOP is among them.
        back.findViewById(R.id.btn_bookmark_location).performClick();
        assertTrue(app.firstCreate);
        Intent restart = shadowOf(back).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void backAsksBeforeLeavingAndTheOptionsMenuOpensItsScreens() throws Exception {
        MainActivity activity = startHome();
        // Back only shows a confirmation; the activity starts finishing after the positive button
        // is pressed.
        activity.onBackPressed();
        AlertDialog exit = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Are you sure you want to exit?", shadowOf(exit).getMessage().toString());
        assertFalse(activity.isFinishing());
        exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.waitFor(() -> true);
        assertTrue(activity.isFinishing());

        MainActivity menu = startHome();
        // Settings opens SettingsActivity; privacy opens WebActivity with the privacy file string
        // as NEXTMENULOCATION and "url" as NEXT_ACTION.
        shadowOf(menu).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        shadowOf(menu).clickMenuItem(R.id.action_privacy);
        Intent page = shadowOf(menu).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(menu.getString(R.string.file_privacy), page.getStringExtra("com.cynoria.guru.NEXTMENULOCATION"));
        assertEquals("url", page.getStringExtra("com.cynoria.guru.NEXT_ACTION"));
    }

    @Test
    public void aRefusedLocationIsAskedForAgainWithAReasonAndTheLoadingDialogClosesWithTheScreen() throws Exception {
        // Both location permissions are denied and fine location asks for a rationale, so setup
        // must show the reason toast and request ACCESS_FINE_LOCATION first.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        // The loading dialog has to be showing when checked, or the assertFalse after destroy
        // would pass without proving the screen closes it.
        Device.holdLoads();
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("Guru uses your location to find what is around you.", ShadowToast.getTextOfLatestToast());
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(screen.get()).getLastRequestedPermission().requestedPermissions[0]);

        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        screen.pause().stop().destroy();
        assertFalse(loading.isShowing());
    }

    @Test
    public void aPointWithNoPlaceAlertsThatNoPlaceWasFound() throws Exception {
        // Replaces the @Before position with one that reverse-geocodes to no place.
        Device.setUp(0.5, -30.0);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The wait keys on the exit dialog's title; the no-place alert may no longer be the
        // latest, so every shown dialog is scanned for its message.
        Device.waitFor(() -> shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle().equals("Really Exit?"));
        boolean told = false;
        for (android.app.Dialog d : ShadowAlertDialog.getShownDialogs()) {
            told |= d instanceof AlertDialog && "Sorry no place found.".equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()));
        }
        assertTrue(told);
        assertEquals("", shown(activity));
    }

    @Test
    public void withoutANetworkTheHomeScreenSaysSoAndLoadsNothing() throws Exception {
        // With all networks cleared, setup shows the connection alert, and the START_UP entry is
        // still absent after pending work runs, so nothing was loaded.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).clearAllNetworks();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Internet Connection Error", String.valueOf(shadowOf(alert).getTitle()));
        Device.waitFor(() -> true);
        assertNull(((MyGuruApplication) activity.getApplication()).getMenu().get(MainActivity.START_UP));
    }
}
