/*
 * Runs the two "What's on" lists, events and concerts, on a simulated device at the test position.
 * Each list is opened from the home grid and read column by column through PlacesTest.column. The
 * tests then press the sort buttons, open the map and tap a marker, and open a detail screen from
 * a row. Separate tests build the list intents by hand to cover an organizer search, a search with
 * no results, and a position outside any metro area.
 */
package com.cynoria.guru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EventsTest {

    @Before
    public void device() throws Exception {
        Device.setUp(Device.LATITUDE, Device.LONGITUDE);
    }


    @Test
    public void eventsNearbyAreListedWithTheirVenueDateAndTicketsAndReSort() throws Exception {
        // Section 3, cell 0 opens the event list.
        EventBriteActivity events = PlacesTest.waitForRows(GridActivityTest.openButton(3, 0, EventBriteActivity.class), R.id.adListView);
        assertEquals(List.of("Community Food Market", "Winter Jazz Evening", "Candlelight Baroque", "Charity Quiz Night"), PlacesTest.column(events, R.id.adListView, "offer_description"));
        assertEquals(List.of("Methodist Central Hall", "Southbank Centre", "St Martin-in-the-Fields", "Methodist Central Hall"), PlacesTest.column(events, R.id.adListView, "venue"));
        // The letters follow each venue's first appearance, and a venue seen again keeps its
        // letter: Methodist Central Hall is A in both row 0 and row 3.
        assertEquals(List.of("A", "B", "C", "A"), PlacesTest.column(events, R.id.adListView, "venue_count"));
        String jazzTickets = PlacesTest.column(events, R.id.adListView, "short_description").get(1);
        // The text is also the failure message, so a failing run shows what the row actually held.
        assertTrue(jazzTickets, jazzTickets.contains("Standing Cost : £15.00") && jazzTickets.contains("Seated Cost : £25.00"));
        // A free ticket gets its own wording instead of a price line.
        assertTrue(PlacesTest.column(events, R.id.adListView, "short_description").get(0).contains("This ticket is free"));

        // Each sort button reorders the current rows in place, so every assertion depends on the
        // sort before it.
        events.findViewById(R.id.btn_show_distance).performClick();
        assertEquals(List.of("Community Food Market", "Charity Quiz Night", "Candlelight Baroque", "Winter Jazz Evening"), PlacesTest.column(events, R.id.adListView, "offer_description"));
        events.findViewById(R.id.btn_show_publised).performClick();
        assertEquals("Community Food Market", PlacesTest.column(events, R.id.adListView, "offer_description").get(0));

        OnMapActivity map = MapsTest.openMap(events, R.id.btn_show_map);
        assertEquals(4, MapsTest.map(map, R.id.map).getMarkers().size());
        // A marker tap returns the intent it would start, so the test can read the target class
        // and the POSITION extra without leaving the map.
        Intent jazz = MapsTest.tap(map, MapsTest.marker(MapsTest.map(map, R.id.map), "Southbank Centre"));
        assertEquals(AdDetailActivity.class.getName(), jazz.getComponent().getClassName());
        assertEquals(1, jazz.getIntExtra("com.cynoria.guru.POSITION", -1));

        // Row 1 is read after the distance and published sorts have run.
        AdDetailActivity event = ContentTest.loaded(ContentTest.tapRow(events, R.id.adListView, 1, AdDetailActivity.class), R.id.ad_offer_description);
        assertEquals("Winter Jazz Evening", ContentTest.text(event, R.id.ad_offer_description));
        assertEquals("Southbank Centre", ContentTest.text(event, R.id.venue_name));
        // The detail map holds two markers.
        assertEquals(2, MapsTest.map(event, R.id.detailmap).getMarkers().size());
        event.findViewById(R.id.btn_show_website).performClick();
        // The website button passes a location in NEXTMENULOCATION, and Device.fetch loads it so
        // the test can check that the event's name appears in the content.
        assertTrue(Device.fetch(shadowOf(event).getNextStartedActivity().getStringExtra("com.cynoria.guru.NEXTMENULOCATION")).contains("Winter Jazz Evening"));

        // The intent is copied from the open list, and only the place name and the radius are
        // changed; the radius must be a long.
        Intent wider = new Intent(events.getIntent()).putExtra("com.cynoria.guru.PLACE_NAME", "org-1").putExtra("com.cynoria.guru.RADIUS", 10L);
        EventBriteActivity organizer = PlacesTest.waitForRows(Robolectric.buildActivity(EventBriteActivity.class, wider).setup().get(), R.id.adListView);
        assertEquals("Market Craft Stalls", PlacesTest.column(organizer, R.id.adListView, "offer_description").get(3));
        assertEquals("an event at a venue without a name takes its own letter", List.of("A", "B", "C", "D"), PlacesTest.column(organizer, R.id.adListView, "venue_count"));
    }

    @Test
    public void noEventNearbyShowsTheNoneFoundRowWhichOpensNothing() throws Exception {
        MainActivityTest.startHome();
        // Every extra the list reads is supplied by hand; "999" and "none" are chosen so that the
        // search finds nothing.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EventBriteActivity.class)
                .putExtra("com.cynoria.guru.TYPE", "999").putExtra("com.cynoria.guru.KEYWORD", "none")
                .putExtra("com.cynoria.guru.RADIUS", 5L).putExtra("com.cynoria.guru.PLACE_NAME", "none")
                .putExtra("com.cynoria.guru.LIST_LABEL", "Events").putExtra("com.cynoria.guru.TYPE_FILTER", "none")
                .putExtra("com.cynoria.guru.NEXT_ACTION", "eventbritelist").putExtra("com.cynoria.guru.SEARCH_TYPE", "nearby");
        EventBriteActivity events = PlacesTest.waitForRows(Robolectric.buildActivity(EventBriteActivity.class, intent).setup().get(), R.id.adListView);
        // With no results the list still shows one row, the "none found" message.
        assertEquals(List.of("Guru cannot find any results"), PlacesTest.column(events, R.id.adListView, "offer_description"));
        ((ListView) events.findViewById(R.id.adListView)).performItemClick(null, 0, 0);
        // Clicking that row must start no activity.
        assertNull(shadowOf(events).getNextStartedActivity());
    }

    @Test
    public void concertsOfTheNearbyMetroAreaAreLetteredByVenueAndReSort() throws Exception {
        // Section 3, cell 1 opens the concert list.
        SongKickerActivity concerts = GridActivityTest.openButton(3, 1, SongKickerActivity.class);
        // The test waits for the adapter, because the concerts load after the screen is set up.
        Device.waitFor(() -> ((ListView) concerts.findViewById(R.id.listEventView)).getAdapter() != null);
        List<String> names = PlacesTest.column(concerts, R.id.listEventView, "sk_event_name");
        assertEquals(4, names.size());
        assertTrue(names.get(0).startsWith("River Strings at Cadogan Hall"));
        assertEquals(List.of("Cadogan Hall", "Royal Festival Hall", "Union Chapel", "Royal Festival Hall"), PlacesTest.column(concerts, R.id.listEventView, "sk_venue_name"));
        // Royal Festival Hall takes letter B in row 1 and again in row 3, so the letter goes with
        // the venue and not with the row.
        assertEquals(List.of("A", "B", "C", "B"), PlacesTest.column(concerts, R.id.listEventView, "sk_venue_letter"));

        concerts.findViewById(R.id.btn_event_show_venue).performClick();
        // The venue sort orders rows by venue name and keeps the two Royal Festival Hall concerts
        // together.
        assertEquals(List.of("Cadogan Hall", "Royal Festival Hall", "Royal Festival Hall", "Union Chapel"), PlacesTest.column(concerts, R.id.listEventView, "sk_venue_name"));
        concerts.findViewById(R.id.btn_event_show_distance).performClick();
        assertEquals("Royal Festival Hall", PlacesTest.column(concerts, R.id.listEventView, "sk_venue_name").get(0));
        concerts.findViewById(R.id.btn_event_show_date).performClick();
        assertTrue(PlacesTest.column(concerts, R.id.listEventView, "sk_event_name").get(0).startsWith("River Strings"));

        OnMapActivity map = MapsTest.openMap(concerts, R.id.btn_event_show_map);
        assertEquals(4, MapsTest.map(map, R.id.map).getMarkers().size());
        // The marker is found by the event name of the third concert in the order the list first
        // loaded.
        Intent folk = MapsTest.tap(map, MapsTest.marker(MapsTest.map(map, R.id.map), names.get(2)));
        assertEquals(SkDetailActivity.class.getName(), folk.getComponent().getClassName());
        // The SK_EVENT extra carries index 2 to the detail screen.
        assertEquals(2, folk.getIntExtra("com.cynoria.guru.SK_EVENT", -1));

        SkDetailActivity concert = ContentTest.tapRow(concerts, R.id.listEventView, 1, SkDetailActivity.class);
        assertTrue(ContentTest.text(concert, R.id.sk_detail_name).startsWith("The Night Owls"));
        assertEquals(2, MapsTest.map(concert, R.id.detailmap).getMarkers().size());
        concert.findViewById(R.id.btn_show_sk_venue).performClick();
        assertEquals("http://www.songkick.com/venues/17522", shadowOf(concert).getNextStartedActivity().getStringExtra("com.cynoria.guru.NEXTMENULOCATION"));
        // A fling on the detail screen moves to another concert in place; the heading then shows
        // that concert.
        assertTrue(ContentTest.fling(concert));
        assertTrue(ContentTest.text(concert, R.id.sk_detail_name).startsWith("Chapel Folk Weekend"));
    }

    @Test
    public void noMetroAreaNearbyListsNoConcerts() throws Exception {
        MainActivityTest.startHome();
        MyGuruApplication app = (MyGuruApplication) RuntimeEnvironment.getApplication();
        // The position is moved before the list is built, so the metro area lookup at that point
        // finds no area.
        app.useLocation.setLatitude(0.5);
        app.useLocation.setLongitude(-30.0);
        Intent intent = new Intent(app, SongKickerActivity.class).putExtra("com.cynoria.guru.LIST_LABEL", "Concerts");
        SongKickerActivity concerts = Robolectric.buildActivity(SongKickerActivity.class, intent).setup().get();
        Device.waitFor(() -> ((ListView) concerts.findViewById(R.id.listEventView)).getAdapter() != null);
        // Without a metro area the adapter exists but holds no rows, and no "none found" row is
        // added either.
        assertEquals(0, ((ListView) concerts.findViewById(R.id.listEventView)).getAdapter().getCount());
    }
}
