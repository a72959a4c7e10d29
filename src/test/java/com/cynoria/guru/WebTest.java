/*
 * Robolectric tests for the web-backed screens: the nearby article list with its sort buttons and
 * map, a news feed and its story page, the feed parser called directly, and the page screen that
 * fills a location into a URL format. Each test starts from the fixed device position set before
 * it. Some tests build an activity straight from an Intent that carries coordinates or a format
 * string in its extras, instead of going through the grid. The checks read a started Intent's
 * extras through Robolectric's shadows, or the last URL or HTML data the WebView was given.
 */
package com.cynoria.guru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebTest {

    @Before
    public void device() throws Exception {
        // Sets the same fixed position before every test; the expected titles, sort orders and
        // filled addresses below are checked against it.
        Device.setUp(Device.LATITUDE, Device.LONGITUDE);
    }


    @Test
    public void pointsOfInterestListNearbyArticlesWhichReSortAndOpenTheirMobilePage() throws Exception {
        // Button 0, cell 8 opens the article list; its rows are read only once it has them.
        WikiActivity wiki = PlacesTest.waitForRows(GridActivityTest.openButton(0, 8, WikiActivity.class), R.id.wikiListView);
        List<String> titles = PlacesTest.column(wiki, R.id.wikiListView, "name");
        assertEquals(8, titles.size());
        // Sorting by distance puts 10 Downing Street first, and that row's typelist column shows
        // its categories with a Categories: prefix.
        wiki.findViewById(R.id.btn_show_distance).performClick();
        assertEquals("10 Downing Street", PlacesTest.column(wiki, R.id.wikiListView, "name").get(0));
        assertEquals("Categories: Landmark", PlacesTest.column(wiki, R.id.wikiListView, "typelist").get(0));
        // Sorting by rating then puts Westminster Abbey first. Both buttons re-order the same
        // list, so row 0 changes with each click.
        wiki.findViewById(R.id.btn_show_rating).performClick();
        assertEquals("Westminster Abbey", PlacesTest.column(wiki, R.id.wikiListView, "name").get(0));

        OnMapActivity map = MapsTest.openMap(wiki, R.id.btn_show_map);
        // Nine markers for eight articles.
        assertEquals(9, MapsTest.map(map, R.id.map).getMarkers().size());
        Intent abbey = MapsTest.tap(map, MapsTest.marker(MapsTest.map(map, R.id.map), "Westminster Abbey"));
        // The marker's intent carries the article's mobile page, on the en.m host.
        assertEquals("http://en.m.wikipedia.org/wiki/Westminster_Abbey", abbey.getStringExtra("com.cynoria.guru.NEXTMENULOCATION"));

        ((ListView) wiki.findViewById(R.id.wikiListView)).performItemClick(null, 0, 0);
        // Row 0 is still Westminster Abbey from the rating sort, so tapping that row must start
        // the same mobile page as its marker.
        assertEquals("http://en.m.wikipedia.org/wiki/Westminster_Abbey", shadowOf(wiki).getNextStartedActivity().getStringExtra("com.cynoria.guru.NEXTMENULOCATION"));
    }

    @Test
    public void noArticleNearbyListsNothingAndItsMapFramesTheUserAndFewArticlesWidenTheSearch() throws Exception {
        MainActivityTest.startHome();
        // Coordinates in the extras take the place of the device position for this screen; at this
        // point they give no articles.
        Intent far = new Intent(RuntimeEnvironment.getApplication(), WikiActivity.class)
                .putExtra("com.cynoria.guru.LATITUDE", 0.5).putExtra("com.cynoria.guru.LONGITUDE", -30.0);
        WikiActivity wiki = Robolectric.buildActivity(WikiActivity.class, far).setup().get();
        ListView rows = (ListView) wiki.findViewById(R.id.wikiListView);
        Device.waitFor(() -> rows.getAdapter() != null);
        // The adapter is set even when the result is empty, so the wait ends and the count is 0.
        assertEquals(0, rows.getAdapter().getCount());
        OnMapActivity map = MapsTest.openMap(wiki, R.id.btn_show_map);
        LatLngBounds framed = MapsTest.map(map, R.id.map).getCameraBounds();
        // With no articles the map frames only the given point: southwest and northeast are both
        // (0.5, -30.0), a box of zero size.
        assertEquals(List.of(new LatLng(0.5, -30.0), new LatLng(0.5, -30.0)), List.of(framed.southwest, framed.northeast));

        Intent edge = new Intent(RuntimeEnvironment.getApplication(), WikiActivity.class)
                .putExtra("com.cynoria.guru.LATITUDE", 51.535).putExtra("com.cynoria.guru.LONGITUDE", -0.09);
        WikiActivity wider = PlacesTest.waitForRows(Robolectric.buildActivity(WikiActivity.class, edge).setup().get(), R.id.wikiListView);
        // At this second position the list still fills all eight rows.
        assertEquals(8, PlacesTest.column(wider, R.id.wikiListView, "name").size());
    }

    @Test
    public void aNewsFeedListsItsItemsAndAnItemShowsItsStory() throws Exception {
        // Button 2, cell 2 opens the news feed.
        RssActivity news = PlacesTest.waitForRows(GridActivityTest.openButton(2, 2, RssActivity.class), R.id.rssListView);
        assertEquals(List.of("Night buses added to route 88", "Winter lights switch on", "Library opening hours change"), PlacesTest.column(news, R.id.rssListView, "name"));
        ((ListView) news.findViewById(R.id.rssListView)).performItemClick(null, 0, 0);
        WebActivity story = Device.next(news, WebActivity.class);
        // The story is loaded as HTML data with a base URL rather than as a URL, so its text is
        // read from the shadow's last loadDataWithBaseURL call.
        String shown = shadowOf((WebView) story.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
        assertTrue(shown, shown.contains("From Friday the 88 runs through the night."));

        // The home (up) item leaves the feed for the grid screen.
        news.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        Intent up = shadowOf(news).getNextStartedActivity();
        assertEquals(GridActivity.class.getName(), up.getComponent().getClassName());
    }

    @Test
    public void aFeedItemKeepsItsCategoriesContentAndComments() throws Exception {
        // Calls the feed parser directly on the feed address, with no screen involved.
        ArrayList<Rss> items = new GooglePlaces().getRssDetails("http://content.cynoria.example/rss/london.xml");
        assertEquals(3, items.size());
        assertEquals(List.of("Transport", "London"), items.get(0).categories);
        assertEquals("<p>From Friday the 88 runs through the night.</p>", items.get(0).content);
        // An item without content gives an empty string, not null.
        assertEquals("", items.get(2).content);
        // Comments are kept as a list; its first entry is the story page's comments anchor.
        assertEquals("http://content.cynoria.example/pages/news/night-buses.html#comments", items.get(0).comments.get(0));
    }

    /**
     * Builds a page screen from an action, a location format and a place name; the place name
     * chooses what fills the format, and the list label is always Page. Returns the WebView so a
     * test can read what it loaded.
     */
    static WebView open(String action, String location, String placeName) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class)
                .putExtra("com.cynoria.guru.NEXT_ACTION", action).putExtra("com.cynoria.guru.NEXTMENULOCATION", location)
                .putExtra("com.cynoria.guru.PLACE_NAME", placeName).putExtra("com.cynoria.guru.LIST_LABEL", "Page");
        WebActivity page = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        return (WebView) page.findViewById(R.id.webview);
    }

    @Test
    public void locationPagesFillTheirAddressFromWhereTheUserIs() throws Exception {
        MainActivityTest.startHome();
        // postcode fills %s with the full postcode as it is, space included and not URL-encoded.
        assertEquals("https://example.org/pc/SW1A 2AA", shadowOf(open("locationurl", "https://example.org/pc/%s", "postcode")).getLastLoadedUrl());
        // prepostfix gives the first part of the postcode in lower case: sw1a for SW1A 2AA.
        assertEquals("https://example.org/pc/sw1a", shadowOf(open("locationurl", "https://example.org/pc/%s", "prepostfix")).getLastLoadedUrl());
        // locality gives the town in lower case, while wiki below gives the same town capitalised
        // as a page title.
        assertEquals("https://example.org/town/london", shadowOf(open("locationurl", "https://example.org/town/%s", "locality")).getLastLoadedUrl());
        assertEquals("https://en.m.wikipedia.org/wiki/London", shadowOf(open("locationurl", "https://en.m.wikipedia.org/wiki/%s", "wiki")).getLastLoadedUrl());
        // latlng fills two %f slots, each printed with six decimals as %f does: 51.5034 becomes
        // 51.503400.
        assertEquals("https://example.org/at/51.503400,-0.127600", shadowOf(open("locationurl", "https://example.org/at/%f,%f", "latlng")).getLastLoadedUrl());
        // A place name that matches none of the others goes into the format itself, so cafes
        // becomes the query.
        assertEquals("https://example.org/q/cafes", shadowOf(open("locationurl", "https://example.org/q/%s", "cafes")).getLastLoadedUrl());
        // streetview does not load the location as a URL; the location is embedded in the HTML
        // data loaded into the view.
        assertTrue(shadowOf(open("streetview", "https://example.org/sv?x=1", "none")).getLastLoadDataWithBaseURL().data.contains("https://example.org/sv?x=1"));
    }

    @Test
    public void aHomeCellsLocationPageReachesTheWebPageWithItsFormatIntact() throws Exception {
        MainActivity home = MainActivityTest.startHome();
        ((GridView) home.findViewById(R.id.mainView)).performItemClick(null, 5, 5);
        // Cell 5 of the home grid starts the page screen with the format string still holding %s.
        Intent wiki = shadowOf(home).getNextStartedActivity();
        assertEquals("https://en.m.wikipedia.org/wiki/%s", wiki.getStringExtra("com.cynoria.guru.NEXTMENULOCATION"));
        // Building the page from that same intent fills %s with London, so the format must reach
        // the page unchanged.
        WebActivity page = Robolectric.buildActivity(WebActivity.class, wiki).setup().get();
        WebView web = (WebView) page.findViewById(R.id.webview);
        assertEquals("https://en.m.wikipedia.org/wiki/London", shadowOf(web).getLastLoadedUrl());
        // With two pages in the WebView history, back should step back a page instead of closing
        // the screen, so the activity must not be finishing.
        shadowOf(web).pushEntryToHistory("https://en.m.wikipedia.org/wiki/London");
        shadowOf(web).pushEntryToHistory("https://en.m.wikipedia.org/wiki/Thames");
        page.onBackPressed();
        assertTrue(!page.isFinishing());
    }
}
