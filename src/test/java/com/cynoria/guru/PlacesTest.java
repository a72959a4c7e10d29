/*
 * Robolectric tests of the places flow. A section's list shows region adverts on its first tab and
 * nearby places on its second, and the nearby rows resort by distance and by relevance. Other
 * tests cover type filters, empty results and text search, then a place's details with its call,
 * route, website and fling actions, its more-about list, reviews and photos. Helpers open lists
 * from the home grid or from a built intent, wait until real rows appear and read one column of
 * the row maps, skipping footer views.
 */
package com.cynoria.guru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PlacesTest {

    @Before
    public void device() throws Exception {
        Device.setUp(Device.LATITUDE, Device.LONGITUDE);
    }

    /** Opens a cell of the Places section and waits for its list. */
    static GenericListActivity openList(int cell) throws Exception {
        // Cell indexes section 0 of the home grid through GridActivityTest.openButton; the list is
        // returned only once it has real rows.
        return waitForRows(GridActivityTest.openButton(0, cell, GenericListActivity.class), R.id.genericListView);
    }

    static <T extends android.app.Activity> T waitForRows(T activity, int listId) throws Exception {
        ListView rows = (ListView) activity.findViewById(listId);
        // Footer views count in the adapter, so the condition needs more items than footers, that
        // is at least one place row.
        Device.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > rows.getFooterViewsCount());
        return activity;
    }

    @SuppressWarnings("unchecked")
    static List<String> column(android.app.Activity activity, int listId, String key) {
        ListView rows = (ListView) activity.findViewById(listId);
        List<String> values = new ArrayList<>();
        // Stops at count minus footers, because footer positions hold no row map; each row is cast
        // unchecked to a string map, and a missing key adds null.
        for (int i = 0; i < rows.getAdapter().getCount() - rows.getFooterViewsCount(); i++) {
            values.add(((Map<String, String>) rows.getAdapter().getItem(i)).get(key));
        }
        return values;
    }

    static List<String> names(GenericListActivity list) {
        return column(list, R.id.genericListView, "name");
    }

    /** A list screen as a section's "list" button starts it. */
    static GenericListActivity list(String type, long radius) throws Exception {
        // Passes "none" as the type filter.
        return list(type, radius, "none");
    }

    static GenericListActivity list(String type, long radius, String typeFilter) throws Exception {
        // The home screen is fully loaded before the list screen is built.
        MainActivityTest.startHome();
        // The extras mirror a section's list button: each field the test does not vary is "none",
        // the search type is nearby and the radius is a long.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GenericListActivity.class)
                .putExtra("com.cynoria.guru.TYPE", type).putExtra("com.cynoria.guru.KEYWORD", "none")
                .putExtra("com.cynoria.guru.RADIUS", radius).putExtra("com.cynoria.guru.PLACE_NAME", "none")
                .putExtra("com.cynoria.guru.LIST_LABEL", type).putExtra("com.cynoria.guru.SEARCH_TYPE", "nearby")
                .putExtra("com.cynoria.guru.TYPE_FILTER", typeFilter).putExtra("com.cynoria.guru.NEXT_ACTION", "list");
        return waitForRows(Robolectric.buildActivity(GenericListActivity.class, intent).setup().get(), R.id.genericListView);
    }

    @Test
    public void aSectionsListShowsTheRegionsAdvertsFirstThenTheNearbyPlacesWhichReSort() throws Exception {
        GenericListActivity list = openList(0);
        // The first tab holds just the region's advert row and its image; tapping its map marker
        // opens a details screen for the same place.
        assertEquals(List.of("Thames Grill"), names(list));
        assertEquals("http://content.cynoria.example/adverts/london/thames-grill.png", column(list, R.id.genericListView, "listimage").get(0));
        OnMapActivity map = MapsTest.openMap(list, R.id.btn_show_map);
        Intent grill = MapsTest.tap(map, MapsTest.marker(MapsTest.map(map, R.id.map), "Thames Grill"));
        DetailsActivity advertPlace = ContentTest.loaded(Robolectric.buildActivity(DetailsActivity.class, grill).setup().get(), R.id.detail_name);
        assertEquals("Thames Grill", text(advertPlace, R.id.detail_name));

        // The second tab lists nearby places in relevance order, each row with distance in miles,
        // rating, open state, types and a photo-reference image.
        list.findViewById(R.id.btn_show_content2).performClick();
        assertEquals(List.of("Westminster Kitchen", "The Red Lion", "Silver Spoon"), names(list));
        assertEquals(List.of("0.20 miles", "0.06 miles", "0.36 miles"), column(list, R.id.genericListView, "distance"));
        assertEquals(List.of("Rated: 4.60", "Rated: 4.30", "Rated: 3.50"), column(list, R.id.genericListView, "rating"));
        assertEquals("Closed", column(list, R.id.genericListView, "opennow").get(2));
        assertEquals("Bar, Restaurant, Food", column(list, R.id.genericListView, "typelist").get(1));
        assertTrue(column(list, R.id.genericListView, "listimage").get(1).contains("photoreference=photo-red-lion"));

        // The distance sort orders by 0.06, 0.20 and 0.36 miles; relevance restores the first
        // order, and place_count numbers the rows from 1 as shown.
        list.findViewById(R.id.btn_show_distance).performClick();
        assertEquals(List.of("The Red Lion", "Westminster Kitchen", "Silver Spoon"), names(list));
        list.findViewById(R.id.btn_show_relevance).performClick();
        assertEquals(List.of("Westminster Kitchen", "The Red Lion", "Silver Spoon"), names(list));
        assertEquals(List.of("1", "2", "3"), column(list, R.id.genericListView, "place_count"));
    }

    @Test
    public void anAllowListOfTypesKeepsItsRowsWhenTheTabsAreSwitchedAgain() throws Exception {
        // The filter starts with "!" and names four types; switching to the first tab and back
        // must show the same three rows again.
        GenericListActivity list = list("restaurant", 1000, "!restaurant|food|point_of_interest|establishment");
        list.findViewById(R.id.btn_show_content2).performClick();
        assertEquals(List.of("Westminster Kitchen", "Thames Grill", "Silver Spoon"), names(list));
        list.findViewById(R.id.btn_show_content1).performClick();
        list.findViewById(R.id.btn_show_content2).performClick();
        assertEquals(List.of("Westminster Kitchen", "Thames Grill", "Silver Spoon"), names(list));
    }

    @Test
    public void aKindWithNoPlaceNearbyShowsTheNoPlacesRow() throws Exception {
        // With no such place near, the list holds one row whose name is the no-places message.
        GenericListActivity list = list("zoo", 2000);
        assertEquals(List.of("No places were found in your area."), names(list));
    }

    @Test
    public void theNearbySearchWidensToThirtyFiveKilometresWhenItFindsFewAndJoinsSeveralTypes() throws Exception {
        // Calls GooglePlaces directly, without a screen: radius 1000 gives 6 museums and 5000
        // gives 5, so the count does not grow with the radius passed; "cafe+bar" asks for two
        // types in one call.
        GooglePlaces places = new GooglePlaces();
        assertEquals(6, places.searchNearby(Device.LATITUDE, Device.LONGITUDE, 1000, "museum", "none", "none").results.size());
        assertEquals(5, places.searchNearby(Device.LATITUDE, Device.LONGITUDE, 5000, "museum", "none", "none").results.size());
        assertEquals(4, places.searchNearby(Device.LATITUDE, Device.LONGITUDE, 600, "cafe+bar", "none", "none").results.size());
    }

    @Test
    public void aSearchListsTheTextSearchResultsOrSaysItFoundNothing() throws Exception {
        MainActivityTest.startHome();
        // The query holds a double space, yet the title below joins the words with one plus sign
        // after two leading spaces.
        Intent query = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "museum  london")
                .setClass(RuntimeEnvironment.getApplication(), ListActivity.class);
        ListActivity found = waitForRows(Robolectric.buildActivity(ListActivity.class, query).setup().get(), R.id.listView);
        assertEquals("  museum+london", found.getActionBar().getTitle().toString());
        OnMapActivity map = MapsTest.openMap(found, R.id.btn_show_map);
        // The map holds one more marker than there are listed rows, all framed, and the last
        // adapter position is a disabled footer.
        assertEquals(7, MapsTest.map(map, R.id.map).getMarkers().size());
        MapsTest.assertFramed(MapsTest.map(map, R.id.map));
        assertEquals(List.of("Churchill War Rooms", "Tate Britain", "British Museum", "Science Museum", "Natural History Museum", "National Maritime Museum"),
                column(found, R.id.listView, "name"));
        ListView rows = (ListView) found.findViewById(R.id.listView);
        assertFalse("the footer is no row", rows.getAdapter().isEnabled(rows.getAdapter().getCount() - 1));

        // A nearby restaurant search through ListActivity puts Thames Grill first, numbered 1.
        Intent nearby = new Intent(RuntimeEnvironment.getApplication(), ListActivity.class)
                .putExtra("com.cynoria.guru.TYPE", "restaurant").putExtra("com.cynoria.guru.KEYWORD", "none")
                .putExtra("com.cynoria.guru.RADIUS", 1000L).putExtra("com.cynoria.guru.PLACE_NAME", "none")
                .putExtra("com.cynoria.guru.TYPE_FILTER", "none").putExtra("com.cynoria.guru.LIST_LABEL", "Restaurants")
                .putExtra("com.cynoria.guru.SEARCH_TYPE", "nearby");
        ListActivity restaurants = waitForRows(Robolectric.buildActivity(ListActivity.class, nearby).setup().get(), R.id.listView);
        assertEquals("Thames Grill", column(restaurants, R.id.listView, "name").get(0));
        assertEquals("1", column(restaurants, R.id.listView, "place_count").get(0));

        // The same search intent with a query that matches nothing gives only the no-places row.
        query.putExtra(SearchManager.QUERY, "nothing like this");
        ListActivity none = waitForRows(Robolectric.buildActivity(ListActivity.class, query).setup().get(), R.id.listView);
        assertEquals(List.of("No places were found in your area."), column(none, R.id.listView, "name"));
    }

    /**
     * Clicks the row with a null view, then waits until the details screen it started shows a
     * name.
     */
    static DetailsActivity details(GenericListActivity list, int row) throws Exception {
        ((ListView) list.findViewById(R.id.genericListView)).performItemClick(null, row, row);
        DetailsActivity details = Device.next(list, DetailsActivity.class);
        Device.waitFor(() -> ((TextView) details.findViewById(R.id.detail_name)).length() > 0);
        return details;
    }

    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void aRowOpensThePlacesDetailsWhoseButtonsActAndAFlingMovesAlongTheList() throws Exception {
        GenericListActivity list = openList(0);
        list.findViewById(R.id.btn_show_content2).performClick();
        // Row 1 of the second tab opens a place whose details show phone, review summary, hours, a
        // day list starting with Sunday and a two-marker map.
        DetailsActivity details = details(list, 1);
        assertEquals("The Red Lion", text(details, R.id.detail_name));
        assertTrue(text(details, R.id.phone).contains("020 7930 5826"));
        assertTrue(text(details, R.id.review_summary).contains("812"));
        assertTrue(text(details, R.id.review_summary).contains("Moderate"));
        assertTrue(text(details, R.id.opening_times).contains("11:00-11:00"));
        assertTrue(text(details, R.id.days).startsWith("Sunday"));
        GoogleMap map = ((MapFragment) details.getFragmentManager().findFragmentById(R.id.detailmap)).getMap();
        assertEquals(2, map.getMarkers().size());

        details.findViewById(R.id.btn_show_call).performClick();
        assertEquals("tel:+44 20 7930 5826", shadowOf(details).getNextStartedActivity().getDataString());
        // The German default locale is set only while the route click builds its intent; the
        // dotted six-decimal coordinates show the URL ignores the locale's decimal comma, and US
        // is restored before the assertion so later code is unaffected.
        Locale.setDefault(Locale.GERMANY);
        details.findViewById(R.id.btn_show_route).performClick();
        Locale.setDefault(Locale.US);
        assertTrue(shadowOf(details).getNextStartedActivity().getDataString().startsWith("http://maps.google.com/maps?saddr=51.503400,-0.127600&daddr=51.503"));
        details.findViewById(R.id.btn_show_website).performClick();
        assertEquals("https://www.redlion.example/", shadowOf(details).getNextStartedActivity().getStringExtra("com.cynoria.guru.NEXTMENULOCATION"));

        // A leftward fling from x 700 to x 100, at x velocity -2000, is handled and opens the next
        // place, so row 1 leads to POSITION 2.
        long t = SystemClock.uptimeMillis();
        assertTrue(details.onFling(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 700, 500, 0),
                MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 520, 0), -2000, 0));
        Intent next = shadowOf(details).getNextStartedActivity();
        assertEquals(DetailsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, next.getIntExtra("com.cynoria.guru.POSITION", -1));

        // Opened by place id alone, with no list behind it, a place lacking a phone shows No
        // Number, disables the call button and lists its hours as weekday text.
        Intent museum = new Intent(RuntimeEnvironment.getApplication(), DetailsActivity.class)
                .putExtra("com.cynoria.guru.NEXT_ACTION", "googledetail").putExtra("com.cynoria.guru.NEXTMENULOCATION", "place-british-museum");
        DetailsActivity noPhone = ContentTest.loaded(Robolectric.buildActivity(DetailsActivity.class, museum).setup().get(), R.id.detail_name);
        assertEquals("No Number", text(noPhone, R.id.phone));
        assertFalse(noPhone.findViewById(R.id.btn_show_call).isEnabled());
        assertTrue(text(noPhone, R.id.opening_times).contains("Monday: 10:00 AM - 5:00 PM"));
    }

    @Test
    public void detailsThatFailToLoadSaySoAndGoBack() throws Exception {
        MainActivityTest.startHome();
        // An id with no place makes the details screen show the NOT_FOUND status in an alert and
        // finish.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailsActivity.class)
                .putExtra("com.cynoria.guru.NEXT_ACTION", "googledetail")
                .putExtra("com.cynoria.guru.NEXTMENULOCATION", "place-that-is-not-there");
        DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
        Device.waitFor(details::isFinishing);
        assertEquals("NOT_FOUND", String.valueOf(shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage()));
    }


    @Test
    public void moreAboutAPlaceListsItsActionRowsAndEachStartsItsScreen() throws Exception {
        GenericListActivity list = openList(0);
        list.findViewById(R.id.btn_show_content2).performClick();
        DetailsActivity details = details(list, 1);
        details.findViewById(R.id.btn_show_more).performClick();
        MoreDetailActivity more = Device.next(details, MoreDetailActivity.class);
        // Eight actions must be listed; the table pairs seven of them with the screen their click
        // starts, and each row is found by label, so the row order may change.
        List<String> actions = column(more, R.id.moreListView, "desc");
        assertTrue(actions.containsAll(List.of("Google Reviews", "Street View", "Photos", "Food Hygiene", "Crime Statistics",
                "Points of Interest", "Location MAP", "Add To Contacts")));
        ListView rows = (ListView) more.findViewById(R.id.moreListView);
        String[][] starts = {{"Google Reviews", ReviewsActivity.class.getName()}, {"Photos", PhotoActivity.class.getName()},
            {"Street View", WebActivity.class.getName()}, {"Food Hygiene", HygieneListActivity.class.getName()},
            {"Crime Statistics", CrimeListActivity.class.getName()}, {"Points of Interest", WikiActivity.class.getName()},
            {"Location MAP", OnMapActivity.class.getName()}};
        for (String[] row : starts) {
            int at = actions.indexOf(row[0]);
            rows.performItemClick(null, at, at);
            // The label is the failure message, naming the action that opened the wrong screen.
            assertEquals(row[0], row[1], shadowOf(more).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void reviewsListTheirAuthorsTextAgeAndAspectsAndARowOpensTheAuthor() throws Exception {
        // The details are fetched directly and passed as the place_details extra, so the reviews
        // screen needs no list before it.
        PlaceDetails place = new GooglePlaces().getPlaceDetails("place-red-lion");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReviewsActivity.class).putExtra("place_details", place);
        ReviewsActivity reviews = Robolectric.buildActivity(ReviewsActivity.class, intent).setup().get();
        assertEquals(List.of("Ann Brown", "Tom Green"), column(reviews, R.id.review_listView, "author_name"));
        assertEquals("Classic pub, friendly staff and good ale.", column(reviews, R.id.review_listView, "review_text").get(0));
        // A review's aspect names and ratings sit in two parallel columns, each entry followed by
        // a newline; the second review's age is given in months.
        assertEquals("Food\nService\n", column(reviews, R.id.review_listView, "review_detail_category").get(0));
        assertEquals("Very good\nExcellent\n", column(reviews, R.id.review_listView, "review_detail_rating").get(0));
        assertTrue(column(reviews, R.id.review_listView, "months").get(1).endsWith("months ago"));
        ((ListView) reviews.findViewById(R.id.review_listView)).performItemClick(null, 1, 1);
        // Clicking row 1 opens the second author's page as the intent's data URI.
        assertEquals("https://www.example.org/people/tom-green", shadowOf(reviews).getNextStartedActivity().getDataString());
    }

    @Test
    public void photosShowUpToThreePlacePhotosElseTheStreetView() throws Exception {
        // A place with three photos gives three grid cells, the third built from its third photo
        // reference.
        GooglePlaces google = new GooglePlaces();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoActivity.class)
                .putExtra("place_details", google.getPlaceDetails("place-tate-britain"));
        PhotoActivity tate = Robolectric.buildActivity(PhotoActivity.class, intent).setup().get();
        GridView grid = (GridView) tate.findViewById(R.id.photogridView);
        assertEquals(3, grid.getAdapter().getCount());
        assertTrue(tate.imageUrls.get(2).contains("photoreference=photo-tate-3"));

        // A place without photos falls back to one street view image at its coordinates, written
        // with six decimals and dots even under the German locale set for setup.
        intent.putExtra("place_details", google.getPlaceDetails("place-westminster-kitchen"));
        Locale.setDefault(Locale.GERMANY);
        PhotoActivity kitchen = Robolectric.buildActivity(PhotoActivity.class, intent).setup().get();
        Locale.setDefault(Locale.US);
        assertEquals(1, kitchen.imageUrls.size());
        assertTrue(kitchen.imageUrls.get(0).startsWith("http://maps.googleapis.com/maps/api/streetview?size=300x300&location=51.506000,-0.125500"));
    }
}
