/*
 * Tests the home grid's section screens and the helpers that the other test classes use to reach
 * them. openSection taps a home cell and handles both paths a section can take: a menu already
 * cached shows at once, while a menu still loading shows a screen that finishes and starts the
 * real grid. openButton builds on openSection to reach any screen in two taps, and labels reads a
 * grid's buttons. The tests cover cell intents, loading menus from the server or the assets, load
 * failure, adverts, search, settings, option pages, the rate prompt and the ad-free offer.
 */
package com.cynoria.guru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.GridView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GridActivityTest {

    @Before
    public void device() throws Exception {
        Device.setUp(Device.LATITUDE, Device.LONGITUDE);
    }

    /** Taps a home cell that opens a section, and returns the section's grid once its menu has loaded. */
    static GridActivity openSection(MainActivity home, int cell) throws Exception {
        // performItemClick is given the cell as both the position and the id.
        GridView grid = (GridView) home.findViewById(R.id.mainView);
        grid.performItemClick(null, cell, cell);
        GridActivity loading = Device.next(home, GridActivity.class);
        // If the grid already has buttons, the section's menu was cached and this activity is the
        // final grid.
        if (loading.buttonDetails.buttons != null) {
            return loading;
        }
        // peek leaves the started intent in place so that Device.next can still take it.
        Device.waitFor(() -> shadowOf(loading).peekNextStartedActivity() != null);
        assertTrue("the loading screen gives way to the grid", loading.isFinishing());
        // The grid that carries the loaded menu is a second GridActivity, started by the loading
        // one.
        return Device.next(loading, GridActivity.class);
    }

    /** From the home screen, opens a section and taps one of its cells; returns the screen that starts. */
    static <T extends android.app.Activity> T openButton(int section, int cell, Class<T> type) throws Exception {
        // Each call starts a new home screen, so a test can call this several times without
        // relying on earlier navigation.
        GridActivity grid = openSection(MainActivityTest.startHome(), section);
        ((GridView) grid.findViewById(R.id.gridView)).performItemClick(null, cell, cell);
        return Device.next(grid, type);
    }

    static List<String> labels(GridActivity grid) {
        List<String> labels = new ArrayList<>();
        // Assumes a loaded grid: buttons is null on a loading screen and would fail here.
        for (ButtonInDetails b : grid.buttonDetails.buttons) {
            labels.add(b.label);
        }
        return labels;
    }

    @Test
    public void aSectionCellOpensItsGridWhoseCellsOpenTheirScreens() throws Exception {
        MainActivity home = MainActivityTest.startHome();
        GridActivity places = openSection(home, 0);
        // The action bar title keeps its two leading spaces.
        assertEquals("  Places", places.getActionBar().getTitle().toString());
        GridView cells = (GridView) places.findViewById(R.id.gridView);
        assertEquals(places.buttonDetails.buttons.size(), cells.getAdapter().getCount());

        cells.performItemClick(null, 0, 0);
        Intent list = shadowOf(places).getNextStartedActivity();
        assertEquals(GenericListActivity.class.getName(), list.getComponent().getClassName());
        assertEquals("restaurant", list.getStringExtra("com.cynoria.guru.TYPE"));
        // The radius extra is read as a long, and a missing extra would read as 0, which is
        // distinct from the expected 2000.
        assertEquals(2000L, list.getLongExtra("com.cynoria.guru.RADIUS", 0));
        assertEquals("Restaurants", list.getStringExtra("com.cynoria.guru.LIST_LABEL"));

        // The long-click listener is called directly at position 3, and its only visible effect is
        // a toast with the cell's label.
        cells.getOnItemLongClickListener().onItemLongClick(cells, null, 3, 3);
        assertEquals("Museums", ShadowToast.getTextOfLatestToast());

        // a second visit finds the section's menu in the cache and shows it at once
        ((GridView) home.findViewById(R.id.mainView)).performItemClick(null, 0, 0);
        // The second visit returns from openSection's first branch, so the labels must match those
        // of the grid loaded on the first visit.
        GridActivity again = Device.next(home, GridActivity.class);
        assertEquals(labels(places), labels(again));
    }

    @Test
    public void aMenuNotYetLoadedComesFromItsFileOnTheServerOrInTheAssets() throws Exception {
        MainActivity home = MainActivityTest.startHome();
        GridActivity events = openSection(home, 3);
        assertEquals("  What's on", events.getActionBar().getTitle().toString());
        assertEquals(List.of("Events", "Concerts"), labels(events));

        GridActivity places = openSection(home, 0);
        MyGuruApplication app = (MyGuruApplication) places.getApplication();
        // Before the tap the shops menu is absent from the cache, so cell 10 has to load it.
        assertFalse(app.getMenu().containsKey("london-shops"));
        ((GridView) places.findViewById(R.id.gridView)).performItemClick(null, 10, 10);
        // Loading happens off the main thread, so the test waits until the next grid has been
        // started.
        Device.waitFor(() -> shadowOf(places).peekNextStartedActivity() != null);
        GridActivity shops = Device.next(places, GridActivity.class);
        assertEquals(List.of("Book shops", "Markets"), labels(shops));
    }

    @Test
    public void aLocationCellReloadsTheHomeScreenAtItsPlace() throws Exception {
        // Section 2, cell 7 restarts the home screen at another place instead of opening a list.
        MainActivity moved = openButton(2, 7, MainActivity.class);
        Device.waitFor(() -> MainActivityTest.shown(moved).contains("Nantwich"));
        // The START_UP menu now carries the new place's country as its label.
        assertEquals("United Kingdom", ((MyGuruApplication) moved.getApplication()).getMenu().get(MainActivity.START_UP).menu_label);
    }

    @Test
    public void aMenuThatFailsToLoadSaysSoAndGoesBack() throws Exception {
        MainActivityTest.startHome();
        // The location names a file that does not exist, which forces the load to fail.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GridActivity.class)
                .putExtra("com.cynoria.guru.NEXT_MENU", "london-missing")
                .putExtra("com.cynoria.guru.NEXTMENULOCATION", "/menus/london/missing.json");
        GridActivity grid = Robolectric.buildActivity(GridActivity.class, intent).setup().get();
        // On failure the grid finishes itself and leaves an alert behind.
        Device.waitFor(() -> grid.isFinishing());
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Potential internet access issue.", String.valueOf(shadowOf(alert).getMessage()));
    }

    @Test
    public void theSectionShowsTheRegionsAdvertsInsideTheirDatesOnly() throws Exception {
        GridActivity places = openSection(MainActivityTest.startHome(), 0);
        List<String> labels = labels(places);
        // The region's advert is added after the section's own cells, at index 11, and adverts
        // outside their dates are left out, so the count is 12.
        assertEquals("Shops", labels.get(10));
        assertEquals("Borough Market winter food fair", labels.get(11));
        assertEquals(12, labels.size());
        assertEquals("http://content.cynoria.example/adverts/london/food-fair.png", places.buttonDetails.buttons.get(11).image_location);

        ((GridView) places.findViewById(R.id.gridView)).performItemClick(null, 11, 11);
        Intent advert = shadowOf(places).getNextStartedActivity();
        assertEquals(AdvertActivity.class.getName(), advert.getComponent().getClassName());
        // An advert cell opens AdvertActivity and passes on where its offers are stored.
        assertEquals("/adverts/london/food-fair-offers.gz", advert.getStringExtra("com.cynoria.guru.OFFER_LOCATION"));
    }

    @Test
    public void theGridsSearchGoesToTheSearchableListScreen() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        // The manifest names the list activity as the grid's default searchable.
        ActivityInfo grid = pm.getActivityInfo(new ComponentName(app, GridActivity.class), PackageManager.GET_META_DATA);
        assertEquals(".ListActivity", grid.metaData.getString("android.app.default_searchable"));
        // Exactly one activity in the package answers ACTION_SEARCH, and its searchable metadata
        // points at R.xml.searchable.
        List<ResolveInfo> searchers = pm.queryIntentActivities(new Intent(Intent.ACTION_SEARCH).setPackage(app.getPackageName()), PackageManager.GET_META_DATA);
        assertEquals(1, searchers.size());
        assertEquals(ListActivity.class.getName(), searchers.get(0).activityInfo.name);
        assertEquals(R.xml.searchable, searchers.get(0).activityInfo.metaData.getInt("android.app.searchable"));

        GridActivity places = openSection(MainActivityTest.startHome(), 0);
        // A PopupMenu is built only to get a Menu instance to pass to onCreateOptionsMenu.
        android.view.Menu menu = new android.widget.PopupMenu(places, places.findViewById(R.id.gridView)).getMenu();
        assertTrue(places.onCreateOptionsMenu(menu));
        assertTrue(menu.findItem(R.id.search).getActionView() instanceof android.widget.SearchView);
    }

    @Test
    public void settingsChangeTheDistanceUnitTheListsUseAfterTheHomeScreenReloads() throws Exception {
        MainActivity home = MainActivityTest.startHome();
        MyGuruApplication app = (MyGuruApplication) home.getApplication();
        // The default unit is 1, whose entry is Miles.
        assertEquals(1, app.preferences.distanceUnit);
        shadowOf(home).clickMenuItem(R.id.action_settings);
        SettingsActivity settings = Device.next(home, SettingsActivity.class);
        ListPreference distance = (ListPreference) settings.findPreference("distance_list");
        assertEquals("Miles", distance.getEntry().toString());
        // The change listener must accept "2"; setValue then stores it, and the summary shows the
        // entry for "2".
        assertTrue(distance.getOnPreferenceChangeListener().onPreferenceChange(distance, "2"));
        distance.setValue("2");
        assertEquals("Kilometres", distance.getSummary().toString());
        assertTrue(settings.isValidFragment(SettingsActivity.GeneralPreferenceFragment.class.getName()));

        // The preference is already stored, but only the reloaded home screen reports it, as 2.
        home.findViewById(R.id.btn_nearby_location).performClick();
        MainActivity reloaded = Device.next(home, MainActivity.class);
        assertEquals(2, ((MyGuruApplication) reloaded.getApplication()).preferences.distanceUnit);
    }

    @Test
    public void theOptionsPagesOpenTheAppsOwnPagesWithTheReferer() throws Exception {
        GridActivity places = openSection(MainActivityTest.startHome(), 0);
        shadowOf(places).clickMenuItem(R.id.action_faq);
        WebActivity page = Device.next(places, WebActivity.class);
        WebView web = (WebView) page.findViewById(R.id.webview);
        assertEquals("http://content.cynoria.example/pages/faq.html", shadowOf(web).getLastLoadedUrl());
        // Pages are loaded with a Referer header as well as the URL, and the assertions check
        // both.
        assertEquals("http://www.cityapp.example", shadowOf(web).getLastAdditionalHttpHeaders().get("Referer"));
        assertEquals("  FAQ", page.getActionBar().getTitle().toString());
    }

    @Test
    public void theRatePromptComesOnAnEvenSessionAnOddNumberOfDaysAfterInstallAndNoStopsIt() throws Exception {
        // The prompt reads the preferences file named "GridActivity"; here it is seeded as if the
        // app had run one session.
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("GridActivity", Context.MODE_PRIVATE);
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        // Three days and one extra minute ago guarantees three full days, an odd number, when the
        // grid opens.
        String threeDaysAgo = fmt.format(new Date(System.currentTimeMillis() - 3L * 24 * 3600 * 1000 - 60000));
        prefs.edit().putInt("FirstVersion", 1).putInt("CurrentVersion", 1).putInt("Sessions", 1)
                .putString("FirstDownloaded", threeDaysAgo).putString("LastDownloaded", threeDaysAgo).commit();
        GridActivity places = openSection(MainActivityTest.startHome(), 0);
        AlertDialog rate = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(places.getString(R.string.rate_dialog_title), String.valueOf(shadowOf(rate).getTitle()));
        // Opening the grid counts a session, which takes Sessions from 1 to 2, an even number.
        assertEquals(2, prefs.getInt("Sessions", 0));
        // The negative button stores Rated as "YES", which stops the prompt from coming back.
        rate.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Device.waitFor(() -> true);
        assertEquals("YES", prefs.getString("Rated", "NO"));
    }

    @Test
    public void whenAnInterstitialIsDueTheAdsStandInHasNoneAndTheAdFreeOfferShowsInstead() throws Exception {
        MainActivity home = MainActivityTest.startHome();
        MyGuruApplication app = (MyGuruApplication) home.getApplication();
        GridActivity places = openSection(home, 0);
        // Setting adCount to 30 makes the next grid due an interstitial; building a new grid from
        // the same intent runs that check.
        app.adCount = 30;
        Robolectric.buildActivity(GridActivity.class, places.getIntent()).setup();
        AlertDialog offer = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(places.getString(R.string.no_ad_dialog_title), String.valueOf(shadowOf(offer).getTitle()));
        // The check resets the counter to 0, and with no interstitial loaded the ad-free offer
        // dialog shows.
        assertEquals(0, app.adCount);
        assertFalse(app.interstitial.isLoaded());
    }
}
