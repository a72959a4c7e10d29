/*
 * Robolectric tests of the guru content screens: guru lists and pages, magazines, adverts and
 * offers. Each test starts from Device.setUp's GPS fix and server, opens a screen through a home
 * grid button or an intent built here, and waits for its rows or text; the waiting helpers pump
 * the main looper until the background load has been delivered. It then checks the list columns,
 * the map markers and the intents the screen starts. tapRow and the marker taps hand their intents
 * to Device.next or to Robolectric.buildActivity, so each following screen is built from exactly
 * what the previous one asked for.
 */
package com.cynoria.guru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * Runs under Robolectric, so activities, the main looper, the package manager and the location
 * service are simulated inside the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentTest {

    /**
     * Runs before every test, so each test gets a running server and a fresh GPS fix at Device's
     * point.
     */
    @Before
    public void device() throws Exception {
        Device.setUp(Device.LATITUDE, Device.LONGITUDE);
    }

    /** Taps a cell of the guru section and starts the screen it asks for. */
    static <T extends Activity> T tapRow(Activity list, int listId, int row, Class<T> type) {
        ((ListView) list.findViewById(listId)).performItemClick(null, row, row);
        // The click passes a null view and uses the row as both position and id; Device.next fails
        // the test unless the click started exactly the given class.
        return Device.next(list, type);
    }

    /**
     * Throws ClassCastException if the id is not a TextView, and NullPointerException if the
     * screen has no view with that id.
     */
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Blocks until the TextView has text, which the screens fill only after their load is
     * delivered; it fails after Device.waitFor's 30 seconds. It returns the same screen, so calls
     * chain, as in loaded(tapRow(...)).
     */
    static <T extends Activity> T loaded(T screen, int id) throws Exception {
        Device.waitFor(() -> ((TextView) screen.findViewById(id)).length() > 0);
        return screen;
    }

    static boolean fling(android.view.GestureDetector.OnGestureListener screen) {
        // Both events share downTime t. The finger goes down at x 700 and lifts at x 100 100 ms
        // later, with an x velocity of -2000, so the swipe is to the left; the result is whatever
        // the screen's onFling returns.
        long t = SystemClock.uptimeMillis();
        return screen.onFling(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 700, 500, 0),
                MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 520, 0), -2000, 0);
    }

    @Test
    public void aGuruListShowsItsEntriesByDistanceAndReSorts() throws Exception {
        // Grid button 4,0 opens the guru list, and waitForRows returns once guruListView has rows.
        GuruListActivity list = PlacesTest.waitForRows(GridActivityTest.openButton(4, 0, GuruListActivity.class), R.id.guruListView);
        // The first order is by distance from Device's point, nearest first.
        assertEquals(List.of("Whitehall Books", "Borough Kitchen", "Victoria Coffee", "Greenwich Deli"), PlacesTest.column(list, R.id.guruListView, "name"));
        // Distances show in miles with two decimals.
        assertEquals("0.09 miles", PlacesTest.column(list, R.id.guruListView, "distance").get(0));
        assertEquals("Book store, Store", PlacesTest.column(list, R.id.guruListView, "typelist").get(0));
        assertEquals("http://content.cynoria.example/guru/london/images/whitehall-books.png", PlacesTest.column(list, R.id.guruListView, "listimage").get(0));
        // The alphabetical button re-sorts the rows in place, without a new load.
        list.findViewById(R.id.btn_show_alpha).performClick();
        assertEquals(List.of("Borough Kitchen", "Greenwich Deli", "Victoria Coffee", "Whitehall Books"), PlacesTest.column(list, R.id.guruListView, "name"));
        // The relevance button puts Whitehall Books first again.
        list.findViewById(R.id.btn_show_relevance).performClick();
        assertEquals("Whitehall Books", PlacesTest.column(list, R.id.guruListView, "name").get(0));

        OnMapActivity map = MapsTest.openMap(list, R.id.btn_show_map);
        // The map shows one more marker than the four rows.
        assertEquals(5, MapsTest.map(map, R.id.map).getMarkers().size());
        assertEquals("the point's own image", 200, MapsTest.badgeHeight(map, MapsTest.marker(MapsTest.map(map, R.id.map), "Borough Kitchen")));
        // POSITION 1 is Borough Kitchen's place, second, in the distance order.
        Intent second = MapsTest.tap(map, MapsTest.marker(MapsTest.map(map, R.id.map), "Borough Kitchen"));
        assertEquals(1, second.getIntExtra("com.cynoria.guru.POSITION", -1));
        // MapsTest.tap returns the intent, so the page is built straight from it, and loaded waits
        // for the name.
        GuruDetailsActivity kitchen = loaded(Robolectric.buildActivity(GuruDetailsActivity.class, second).setup().get(), R.id.detail_name);
        assertTrue(text(kitchen, R.id.guru_long_description).contains("Set lunch every weekday."));
    }

    @Test
    public void aGuruPageShowsItsEntryAndItsButtonsPhotosAndFlingAct() throws Exception {
        GuruListActivity list = PlacesTest.waitForRows(GridActivityTest.openButton(4, 0, GuruListActivity.class), R.id.guruListView);
        // Row 0 is the nearest entry.
        GuruDetailsActivity page = loaded(tapRow(list, R.id.guruListView, 0, GuruDetailsActivity.class), R.id.detail_name);
        assertEquals("Whitehall Books", text(page, R.id.detail_name));
        assertTrue(text(page, R.id.phone).contains("020 7000 1002"));
        // The long description holds both the opening hours and the entry's own text.
        assertTrue(text(page, R.id.guru_long_description).contains("Monday: 9:00 AM - 5:30 PM"));
        assertTrue(text(page, R.id.guru_long_description).contains("Readings every Thursday."));
        // The detail map carries two markers.
        assertEquals(2, MapsTest.map(page, R.id.detailmap).getMarkers().size());

        // Tapping the main image opens the photo grid.
        page.findViewById(R.id.detail_image).performClick();
        GuruPhotoActivity photos = Device.next(page, GuruPhotoActivity.class);
        // The photo list has the entry's own image first, then an assets image.
        assertEquals(List.of("http://content.cynoria.example/guru/london/images/whitehall-books.png", "assets://images/sec_books.png"), photos.imageUrls);
        android.widget.GridView grid = (android.widget.GridView) photos.findViewById(R.id.guruPhotogridView);
        // The grid adapter can build a cell for the second, assets image, and that cell has its
        // image view.
        assertNotNull(grid.getAdapter().getView(1, null, grid).findViewById(R.id.image_guru_grid));
        page.findViewById(R.id.btn_show_website).performClick();
        // The website opens inside the app's WebActivity, not the browser app that Device.setUp
        // installs.
        assertEquals(WebActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());

        // A left fling on a loaded page must be handled and must start the next entry's page.
        assertTrue(fling(page));
        GuruDetailsActivity next = loaded(Device.next(page, GuruDetailsActivity.class), R.id.detail_name);
        assertEquals("Borough Kitchen", text(next, R.id.detail_name));
        assertTrue(text(next, R.id.guru_long_description).contains("Set lunch every weekday."));
        // Tapping row 1 gives the same entry as the fling, so the fling follows the list's order.
        GuruDetailsActivity row = loaded(tapRow(list, R.id.guruListView, 1, GuruDetailsActivity.class), R.id.detail_name);
        assertEquals("Borough Kitchen", text(row, R.id.detail_name));
    }

    @Test
    public void guruPageButtonsLoadTheirDetailsFileFromTheAssetsOrTheServer() throws Exception {
        // Button 4,1 reads its details file from the app's assets, and button 4,2 reads it from
        // the server.
        GuruDetailsActivity asset = loaded(GridActivityTest.openButton(4, 1, GuruDetailsActivity.class), R.id.detail_name);
        assertEquals("River View Rooms", text(asset, R.id.detail_name));
        GuruDetailsActivity server = loaded(GridActivityTest.openButton(4, 2, GuruDetailsActivity.class), R.id.detail_name);
        assertEquals("Borough Kitchen", text(server, R.id.detail_name));
        // Copies the server page's intent and points it at another details file; that file's hours
        // must appear in the long description.
        Intent hoursOnly = new Intent(server.getIntent()).putExtra("com.cynoria.guru.NEXTMENULOCATION", "/guru/london/offer-2");
        GuruDetailsActivity tasting = loaded(Robolectric.buildActivity(GuruDetailsActivity.class, hoursOnly).setup().get(), R.id.detail_name);
        assertTrue(text(tasting, R.id.guru_long_description).contains("Monday: 7:00 AM - 6:00 PM"));
    }

    @Test
    public void aMagazineListsItsCurrentArticlesAndARowOpensTheAdvertPage() throws Exception {
        // The magazine list reuses the guruListView id, and its rows are the current articles.
        MagazineListActivity mag = PlacesTest.waitForRows(GridActivityTest.openButton(4, 3, MagazineListActivity.class), R.id.guruListView);
        assertEquals(List.of("Winter Lights on the South Bank", "Spring Walks in St James's Park"), PlacesTest.column(mag, R.id.guruListView, "name"));
        OnMapActivity map = MapsTest.openMap(mag, R.id.btn_show_map);
        // Three markers are shown for two articles.
        assertEquals(3, MapsTest.map(map, R.id.map).getMarkers().size());
        Intent walks = MapsTest.tap(map, MapsTest.marker(MapsTest.map(map, R.id.map), "Spring Walks in St James's Park"));
        // A marker opens the advert page, not a details page, and POSITION 1 is the second
        // article.
        assertEquals(AdvertActivity.class.getName(), walks.getComponent().getClassName());
        assertEquals(1, walks.getIntExtra("com.cynoria.guru.POSITION", -1));

        AdvertActivity advert = tapRow(mag, R.id.guruListView, 0, AdvertActivity.class);
        WebView page = (WebView) advert.findViewById(R.id.webview_advert);
        // The advert's HTML is loaded as data into the WebView, and it must include the article's
        // image address.
        assertTrue(shadowOf(page).getLastLoadData().data.contains("http://content.cynoria.example/guru/london/images/winter-lights.png"));
        advert.findViewById(R.id.btn_show_offer).performClick();
        Intent offers = shadowOf(advert).getNextStartedActivity();
        assertEquals(AdListActivity.class.getName(), offers.getComponent().getClassName());
        // The offer button hands AdListActivity the path of the offers file.
        assertEquals("/guru/london/offers.gz", offers.getStringExtra("com.cynoria.guru.NEXTMENULOCATION"));
        advert.findViewById(R.id.btn_next).performClick();
        // The next button steps to position 1.
        assertEquals(1, shadowOf(advert).getNextStartedActivity().getIntExtra("com.cynoria.guru.POSITION", -1));
        advert.findViewById(R.id.btn_show_directory).performClick();
        // The directory button opens the guru details page.
        assertEquals(GuruDetailsActivity.class.getName(), shadowOf(advert).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void offersListTheirValidityAndARowOpensTheOffer() throws Exception {
        // Button 4,4 opens the offers list.
        AdListActivity offers = PlacesTest.waitForRows(GridActivityTest.openButton(4, 4, AdListActivity.class), R.id.adListView);
        assertEquals(List.of("Two courses for £15", "Summer book sale", "New year tasting"), PlacesTest.column(offers, R.id.adListView, "offer_description"));
        // Each row's validity is worked out from its dates: one current, one finished, one yet to
        // start.
        assertEquals(List.of("This event is current", "This event has finished", "This event has yet to start"), PlacesTest.column(offers, R.id.adListView, "ruleslist"));
        // Each day is followed by a space, so the text ends with one.
        assertEquals("On Sat Sun ", PlacesTest.column(offers, R.id.adListView, "daysList").get(1));
        OnMapActivity map = MapsTest.openMap(offers, R.id.btn_show_map);
        // Four markers are shown for three offers.
        assertEquals(4, MapsTest.map(map, R.id.map).getMarkers().size());
        Intent books = MapsTest.tap(map, MapsTest.marker(MapsTest.map(map, R.id.map), "Whitehall Books"));
        assertEquals(AdDetailActivity.class.getName(), books.getComponent().getClassName());
        assertEquals(1, books.getIntExtra("com.cynoria.guru.POSITION", -1));

        AdDetailActivity offer = loaded(tapRow(offers, R.id.adListView, 0, AdDetailActivity.class), R.id.ad_detail_valid_now);
        assertEquals("This event is current", text(offer, R.id.ad_detail_valid_now));
        // The offer page lists its valid days with the same trailing space.
        assertEquals("Valid on Mon Tue Wed Thu Fri ", text(offer, R.id.ad_valid_days));
        assertEquals(2, MapsTest.map(offer, R.id.detailmap).getMarkers().size());
        ((ListView) offers.findViewById(R.id.adListView)).performItemClick(null, 0, 0);
        // Takes the intent that tapping row 0 would start, so that its extras can be edited before
        // the page is built.
        Intent lastDay = shadowOf(offers).getNextStartedActivity();
        // The list passes its whole PlacesList in the near_places extra, and the test edits the
        // first result.
        PlacesList listed = (PlacesList) lastDay.getSerializableExtra("near_places");
        listed.results.get(0).id = "offer-ending-today";
        // Sets date_to to today in yyyy/MM/dd form; the offer must still read as current, so the
        // end date counts as a valid day.
        listed.results.get(0).date_to = new java.text.SimpleDateFormat("yyyy/MM/dd").format(new java.util.Date());
        lastDay.putExtra("near_places", listed);
        AdDetailActivity ending = loaded(Robolectric.buildActivity(AdDetailActivity.class, lastDay).setup().get(), R.id.ad_detail_valid_now);
        assertEquals("This event is current", text(ending, R.id.ad_detail_valid_now));

        // Gives the result an action and a reference path, then builds the page intent by hand
        // with NEXT_ACTION adpagedetail and POSITION 0. The page must then show the description
        // from the file at that reference.
        listed.results.get(0).id = "offer-flung";
        listed.results.get(0).action = "adpagedetail";
        listed.results.get(0).reference = "/guru/london/offer-1";
        Intent flung = new Intent(RuntimeEnvironment.getApplication(), AdDetailActivity.class).putExtra("com.cynoria.guru.NEXT_ACTION", "adpagedetail")
                .putExtra("com.cynoria.guru.POSITION", 0).putExtra("near_places", listed);
        AdDetailActivity page = loaded(Robolectric.buildActivity(AdDetailActivity.class, flung).setup().get(), R.id.ad_offer_description);
        assertEquals("Two courses for £15", text(page, R.id.ad_offer_description));

        // TYPE zoo matches no offer, so the list is loaded but has no offer to open.
        Intent none = new Intent(offers.getIntent()).putExtra("com.cynoria.guru.TYPE", "zoo");
        AdListActivity empty = PlacesTest.waitForRows(Robolectric.buildActivity(AdListActivity.class, none).setup().get(), R.id.adListView);
        ((ListView) empty.findViewById(R.id.adListView)).performItemClick(null, 0, 0);
        // Tapping row 0 of that list must start nothing.
        assertNull(shadowOf(empty).getNextStartedActivity());
    }

    @Test
    public void listsThatFailToLoadIgnoreTheirSortButtonsAndPagesStillLoadingIgnoreTapsOnTheirImage() throws Exception {
        // Holds back the loads before any screen starts, so every screen below is still loading
        // when it is tapped.
        List<Runnable> held = Device.holdLoads();
        // A list file that the server does not have, with every filter set to none.
        Intent missing = new Intent().putExtra("com.cynoria.guru.NEXTMENULOCATION", "UK/London/guru/missing.json")
                .putExtra("com.cynoria.guru.TYPE", "none").putExtra("com.cynoria.guru.KEYWORD", "none")
                .putExtra("com.cynoria.guru.TYPE_FILTER", "none").putExtra("com.cynoria.guru.PLACE_NAME", "none")
                .putExtra("com.cynoria.guru.LIST_LABEL", "Guru picks").putExtra("com.cynoria.guru.SEARCH_TYPE", "guru");
        // All three list kinds are built from copies of the same intent, and their loads are held.
        Activity[] lists = {
                Robolectric.buildActivity(GuruListActivity.class, new Intent(missing)).setup().get(),
                Robolectric.buildActivity(MagazineListActivity.class, new Intent(missing)).setup().get(),
                Robolectric.buildActivity(AdListActivity.class, new Intent(missing)).setup().get()};
        // A page intent for a details file that does not exist.
        Intent page = new Intent(missing).putExtra("com.cynoria.guru.NEXTMENULOCATION", "/guru/london/missing").putExtra("com.cynoria.guru.NEXT_ACTION", "detail");
        GuruDetailsActivity guruPage = Robolectric.buildActivity(GuruDetailsActivity.class, new Intent(page)).setup().get();
        AdDetailActivity offerPage = Robolectric.buildActivity(AdDetailActivity.class, new Intent(page)).setup().get();
        // The image taps come while the pages are still loading, and they must start nothing.
        guruPage.findViewById(R.id.detail_image).performClick();
        offerPage.findViewById(R.id.ad_detail_image).performClick();
        // Lets the held loads run and fail, and delivers their results.
        Device.runLoads(held);
        for (Activity list : lists) {
            // btn_show_publised is the id as spelled. Only the buttons a screen has are clicked,
            // and the test fails if any click throws.
            for (int button : new int[] {R.id.btn_show_distance, R.id.btn_show_relevance, R.id.btn_show_alpha, R.id.btn_show_publised}) {
                if (list.findViewById(button) != null) {
                    list.findViewById(button).performClick();
                }
            }
        }
        assertNull(shadowOf(guruPage).getNextStartedActivity());
        assertNull(shadowOf(offerPage).getNextStartedActivity());
    }

    @Test
    public void offlineDetailScreensSaySoInAToastAndIgnoreTouches() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no networks the app sees itself offline.
        shadowOf(cm).clearAllNetworks();
        // Even an empty intent brings up the offline toast.
        Robolectric.buildActivity(MoreDetailActivity.class, new Intent()).setup();
        assertEquals("Please connect to working Internet connection", ShadowToast.getTextOfLatestToast());
        GuruDetailsActivity page = Robolectric.buildActivity(GuruDetailsActivity.class, new Intent()).setup().get();
        long t = SystemClock.uptimeMillis();
        // false means the offline page did not handle the touch.
        assertFalse(page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0)));
    }

    @Test
    public void anOfferButtonOpensOneOfferFile() throws Exception {
        // Button 4,5 opens a single offer file directly, not through a list.
        AdDetailActivity offer = loaded(GridActivityTest.openButton(4, 5, AdDetailActivity.class), R.id.ad_detail_valid_now);
        // The validity text starts with the start date in dd-MMM-yy form.
        assertTrue(text(offer, R.id.ad_detail_validity).startsWith("From 01-Jan-20"));
        assertEquals("Borough Kitchen", text(offer, R.id.venue_name));
        Intent hoursOnly = new Intent(offer.getIntent()).putExtra("com.cynoria.guru.NEXTMENULOCATION", "/guru/london/offer-2");
        AdDetailActivity tasting = loaded(Robolectric.buildActivity(AdDetailActivity.class, hoursOnly).setup().get(), R.id.ad_detail_valid_now);
        // For this file the long description is visible and carries the venue's hours.
        assertEquals(View.VISIBLE, tasting.findViewById(R.id.ad_detail_long_description).getVisibility());
        assertTrue(text(tasting, R.id.ad_detail_long_description).contains("Monday: 7:00 AM - 6:00 PM"));
        assertEquals("an empty venue id takes the row's number", "1", text(tasting, R.id.venue_letter));
    }

    @Test
    public void anAdvertButtonOpensTheAdvertWithItsOffersWebsiteAndDirectory() throws Exception {
        // Button 0,11 of the home grid opens an advert.
        AdvertActivity advert = GridActivityTest.openButton(0, 11, AdvertActivity.class);
        // The call button is enabled, with the dial handler that Device.setUp installs present.
        assertTrue(advert.findViewById(R.id.btn_show_call).isEnabled());
        advert.findViewById(R.id.btn_show_offer).performClick();
        Intent offers = shadowOf(advert).getNextStartedActivity();
        assertEquals("/adverts/london/food-fair-offers.gz", offers.getStringExtra("com.cynoria.guru.NEXTMENULOCATION"));
        // The default of 25000 would show if the extra were missing, so the offers screen gets an
        // explicit radius of 0.
        assertEquals(0L, offers.getLongExtra("com.cynoria.guru.RADIUS", 25000));
        // The offers file the advert names loads into a list of its three offers.
        AdListActivity list = PlacesTest.waitForRows(Robolectric.buildActivity(AdListActivity.class, offers).setup().get(), R.id.adListView);
        assertEquals(List.of("Cheese tasting plate for £5", "Mulled wine, second cup free", "Two loaves for £6"), PlacesTest.column(list, R.id.adListView, "offer_description"));
        advert.findViewById(R.id.btn_show_website).performClick();
        // Fetches the website address the advert hands on, from the server, and checks the page's
        // text.
        assertTrue(Device.fetch(shadowOf(advert).getNextStartedActivity().getStringExtra("com.cynoria.guru.NEXTMENULOCATION")).contains("winter food fair"));
        advert.findViewById(R.id.btn_show_directory).performClick();
        // The directory button opens the event's guru page.
        GuruDetailsActivity page = loaded(Device.next(advert, GuruDetailsActivity.class), R.id.detail_name);
        assertEquals("Borough Market winter food fair", text(page, R.id.detail_name));
    }

    /**
     * Builds the guru list intent with every filter extra set and a fixed list file, then waits
     * for its rows; tests pass none for each filter they do not exercise.
     */
    static GuruListActivity guruScreen(String types, String keyword, String typeFilter, String name, long radius) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GuruListActivity.class)
                .putExtra("com.cynoria.guru.TYPE", types).putExtra("com.cynoria.guru.KEYWORD", keyword)
                .putExtra("com.cynoria.guru.TYPE_FILTER", typeFilter).putExtra("com.cynoria.guru.PLACE_NAME", name)
                .putExtra("com.cynoria.guru.RADIUS", radius).putExtra("com.cynoria.guru.LIST_LABEL", "Guru picks")
                .putExtra("com.cynoria.guru.SEARCH_TYPE", "guru").putExtra("com.cynoria.guru.NEXTMENULOCATION", "UK/London/guru/list.json");
        return PlacesTest.waitForRows(Robolectric.buildActivity(GuruListActivity.class, intent).setup().get(), R.id.guruListView);
    }

    static List<String> guruList(String types, String keyword, String typeFilter, String name, long radius) throws Exception {
        // Returns only the name column, in the list's first order.
        return PlacesTest.column(guruScreen(types, keyword, typeFilter, name, radius), R.id.guruListView, "name");
    }

    @Test
    public void guruListsFilterByTypesKeywordsTypeFilterNameAndRadius() throws Exception {
        MainActivityTest.startHome();
        // "|" keeps entries of either type, so the entry that is neither drops out.
        assertEquals(List.of("Whitehall Books", "Victoria Coffee", "Greenwich Deli"), guruList("cafe|book_store", "none", "none", "none", 0));
        // "+" keeps only entries with both types.
        assertEquals(List.of("Victoria Coffee", "Greenwich Deli"), guruList("cafe+food", "none", "none", "none", 0));
        // Keywords follow the same rule: "|" matches either keyword, "+" needs both.
        assertEquals(List.of("Borough Kitchen", "Greenwich Deli"), guruList("none", "lunch|dinner", "none", "none", 0));
        assertEquals(List.of("Greenwich Deli"), guruList("none", "coffee+lunch", "none", "none", 0));
        // The result is the list minus Whitehall Books and Borough Kitchen, so TYPE_FILTER removes
        // entries rather than picking them.
        assertEquals(List.of("Victoria Coffee", "Greenwich Deli"), guruList("none", "none", "restaurant|book_store", "none", 0));
        // The name filter "x!deli" drops Greenwich Deli.
        assertEquals(List.of("Whitehall Books", "Borough Kitchen", "Victoria Coffee"), guruList("none", "none", "none", "x!deli", 0));
        // A radius of 1000 drops the farthest entry.
        assertEquals(List.of("Whitehall Books", "Borough Kitchen", "Victoria Coffee"), guruList("none", "none", "none", "none", 1000));
        GuruListActivity none = guruScreen("zoo", "none", "none", "none", 0);
        none.findViewById(R.id.btn_show_distance).performClick();
        // With no matches, sorting leaves the single message row in place.
        assertEquals(List.of("No places were found in your area."), PlacesTest.column(none, R.id.guruListView, "name"));
    }
}
