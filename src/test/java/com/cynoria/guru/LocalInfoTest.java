/*
 * Tests the local information screens reached from the home grid: police, locality with its crime
 * list, and food hygiene. Most screens load after setup, so each test waits through
 * ContentTest.loaded or PlacesTest.waitForRows before reading a field, and reads list rows by
 * column name. Edge cases are set up by moving the application's location or by building an intent
 * by hand. The helper groups turns the crime list into "category count" strings, so that whole
 * groups can be compared at once.
 */
package com.cynoria.guru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalInfoTest {

    @Before
    public void device() throws Exception {
        Device.setUp(Device.LATITUDE, Device.LONGITUDE);
    }

    @Test
    public void theLocalPoliceShowTheirForceAreaTeamAndMeetingsAndCallTheNumberShown() throws Exception {
        // Section 2, cell 0 opens the police screen; the test waits until the force field has
        // text.
        PoliceActivity police = ContentTest.loaded(GridActivityTest.openButton(2, 0, PoliceActivity.class), R.id.police_force);
        assertEquals("Metropolitan Police Service", ContentTest.text(police, R.id.police_force));
        assertTrue(ContentTest.text(police, R.id.police_neighbourhood).contains("St James's"));
        assertTrue(ContentTest.text(police, R.id.police_phone).contains("101"));
        assertTrue(ContentTest.text(police, R.id.police_population).contains("11532"));
        assertTrue(ContentTest.text(police, R.id.police_team).contains("Sgt A. Patel"));
        assertTrue(ContentTest.text(police, R.id.police_event).contains("Street meeting"));
        // The police map holds two markers.
        assertEquals(2, MapsTest.map(police, R.id.police_detailmap).getMarkers().size());

        // Calling goes through a confirmation dialog, and only its positive button starts the dial
        // intent.
        police.findViewById(R.id.btn_show_call).performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Call local police?", String.valueOf(shadowOf(confirm).getTitle()));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.waitFor(() -> true);
        // The dial intent uses the number shown on the screen.
        assertEquals("tel:101", shadowOf(police).getNextStartedActivity().getDataString());
        police.findViewById(R.id.btn_show_website).performClick();
        assertEquals(WebActivity.class.getName(), shadowOf(police).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aPointOutsideThePoliceDataShowsNoForce() throws Exception {
        MainActivityTest.startHome();
        MyGuruApplication app = (MyGuruApplication) RuntimeEnvironment.getApplication();
        // The position is set before the screen is built, and the police lookup returns no force
        // for it.
        app.useLocation.setLatitude(53.0670);
        app.useLocation.setLongitude(-2.5220);
        PoliceActivity police = Robolectric.buildActivity(PoliceActivity.class, new Intent(app, PoliceActivity.class)).setup().get();
        // The test waits, pauses and waits again before reading the force field, so that the
        // assertion sees the finished screen and not one still loading.
        Device.waitFor(() -> true);
        Thread.sleep(500);
        Device.waitFor(() -> true);
        assertEquals("", ContentTest.text(police, R.id.police_force));
        // Without a force the call button is disabled, and the route and website buttons start
        // nothing.
        assertFalse(police.findViewById(R.id.btn_show_call).isEnabled());
        police.findViewById(R.id.btn_show_route).performClick();
        police.findViewById(R.id.btn_show_website).performClick();
        assertNull(shadowOf(police).getNextStartedActivity());
    }

    static List<String> groups(CrimeListActivity crimes) {
        // Each entry is the group's category followed by the number of crimes in it, for example
        // "Public order 1".
        ExpandableListAdapter adapter = ((ExpandableListView) crimes.findViewById(R.id.lvExp)).getExpandableListAdapter();
        List<String> groups = new ArrayList<>();
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            groups.add(adapter.getGroup(i) + " " + adapter.getChildrenCount(i));
        }
        return groups;
    }

    @Test
    public void streetCrimesOfTheLastThreeMonthsAreGroupedByCategory() throws Exception {
        LocalityActivity locality = ContentTest.loaded(GridActivityTest.openButton(2, 1, LocalityActivity.class), R.id.locality_street);
        List<String> rows = PlacesTest.column(locality, R.id.locationListView, "desc");
        // The crimes row is found by its label, so the test does not depend on where the row sits.
        int crimesRow = rows.indexOf("Crime Statistics");
        ((ListView) locality.findViewById(R.id.locationListView)).performItemClick(null, crimesRow, crimesRow);
        CrimeListActivity crimes = Device.next(locality, CrimeListActivity.class);
        Device.waitFor(() -> ((ExpandableListView) crimes.findViewById(R.id.lvExp)).getExpandableListAdapter() != null);
        List<String> groups = groups(crimes);
        assertEquals(4, groups.size());
        // Only the set of groups is checked, so their order is free; the list itself is the
        // failure message.
        assertTrue(groups.toString(), groups.containsAll(List.of("Anti-social behaviour 2", "Theft from the person 2", "Public order 1", "Bicycle theft 1")));
        ExpandableListAdapter adapter = ((ExpandableListView) crimes.findViewById(R.id.lvExp)).getExpandableListAdapter();
        int bicycles = groups.indexOf("Bicycle theft 1");
        String child = (String) adapter.getChild(bicycles, 0);
        // Each crime line combines its street, an outcome date label and the outcome text.
        assertTrue(child, child.contains("On or near Downing Street") && child.contains("Outcome at") && child.contains("Unable to prosecute suspect"));
    }

    @Test
    public void theLocalityPageShowsWhereTheUserIsAndItsRowsStartTheirScreens() throws Exception {
        LocalityActivity locality = ContentTest.loaded(GridActivityTest.openButton(2, 1, LocalityActivity.class), R.id.locality_street);
        assertEquals("10 Downing Street, London SW1A 2AA, UK", ContentTest.text(locality, R.id.locality_street));
        assertEquals("Place London", ContentTest.text(locality, R.id.locality_town));
        assertEquals("Country United Kingdom", ContentTest.text(locality, R.id.locality_country));
        // The police row fills in later than the address fields, so the test waits for it
        // separately.
        Device.waitFor(() -> ContentTest.text(locality, R.id.locality_police).contains("metropolitan"));
        List<String> rows = PlacesTest.column(locality, R.id.locationListView, "desc");
        ListView list = (ListView) locality.findViewById(R.id.locationListView);
        // Rows 0 and 1 open pages for the town and its wider area.
        list.performItemClick(null, 0, 0);
        assertEquals("http://en.m.wikipedia.org/wiki/London", shadowOf(locality).getNextStartedActivity().getStringExtra("com.cynoria.guru.NEXTMENULOCATION"));
        list.performItemClick(null, 1, 1);
        assertEquals("http://en.m.wikipedia.org/wiki/Greater_London", shadowOf(locality).getNextStartedActivity().getStringExtra("com.cynoria.guru.NEXTMENULOCATION"));
        int map = rows.indexOf("Location MAP");
        list.performItemClick(null, map, map);
        // The map row does not name a page; it passes the LOCATIONMAP action instead.
        assertEquals("LOCATIONMAP", shadowOf(locality).getNextStartedActivity().getStringExtra("com.cynoria.guru.NEXT_ACTION"));
        int sights = rows.indexOf("Points of Interest");
        list.performItemClick(null, sights, sights);
        assertEquals(WikiActivity.class.getName(), shadowOf(locality).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void foodHygieneNearbyListsRatingsWhichReSort() throws Exception {
        // Section 0, cell 9 opens the food hygiene list.
        HygieneActivity hygiene = PlacesTest.waitForRows(GridActivityTest.openButton(0, 9, HygieneActivity.class), R.id.hygieneListView);
        List<String> names = PlacesTest.column(hygiene, R.id.hygieneListView, "name");
        assertEquals(12, names.size());
        // Rating images come from the assets, not from the network.
        assertTrue(PlacesTest.column(hygiene, R.id.hygieneListView, "listimage").contains("assets://Food/fhrs_5_en-gb.jpg"));
        hygiene.findViewById(R.id.btn_show_distance).performClick();
        assertEquals("Whitehall Sandwiches", PlacesTest.column(hygiene, R.id.hygieneListView, "name").get(0));
        hygiene.findViewById(R.id.btn_show_rating).performClick();
        // After the rating sort, Embankment Kiosk is the last of the 12 rows.
        assertEquals("Embankment Kiosk", PlacesTest.column(hygiene, R.id.hygieneListView, "name").get(11));
        OnMapActivity map = MapsTest.openMap(hygiene, R.id.btn_show_map);
        // The map shows 13 markers for 12 rows, one more than the list.
        assertEquals(13, MapsTest.map(map, R.id.map).getMarkers().size());
        MapsTest.assertFramed(MapsTest.map(map, R.id.map));
    }

    @Test
    public void aPlacesFoodHygieneRowListsTheRatingsThatMatchIt() throws Exception {
        // The place details are fetched directly and handed to the screen, so this test does not
        // go through the grid.
        PlaceDetails place = new GooglePlaces().getPlaceDetails("place-red-lion");
        MainActivityTest.startHome();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HygieneListActivity.class).putExtra("place_details", place);
        HygieneListActivity ratings = PlacesTest.waitForRows(Robolectric.buildActivity(HygieneListActivity.class, intent).setup().get(), R.id.hygieneListView);
        // Only ratings that match the place are listed, two here.
        assertEquals(List.of("The Red Lion", "The Clarence"), PlacesTest.column(ratings, R.id.hygieneListView, "name"));
        Device.leftWhileLoading(HygieneListActivity.class, intent, R.id.hygieneListView);
    }
}
