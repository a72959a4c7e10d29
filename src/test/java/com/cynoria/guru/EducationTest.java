/*
 * Runs the education lists on a simulated device at the fixed test position. The first test
 * reaches each school phase through cell 0 of the home grid and a phase cell, and waits for the
 * list rows. It then compares the "name" column, re-sorts the list, opens a school and finally
 * moves the app to a point with no schools to check the map. The second test calls
 * GooglePlaces.searchEducation directly to check how results are split into pages.
 */
package com.cynoria.guru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EducationTest {

    @Before
    public void device() throws Exception {
        // Every test starts from the same position, so the expected names and their order stay
        // fixed.
        Device.setUp(Device.LATITUDE, Device.LONGITUDE);
    }

    static List<String> names(EducationActivityList schools) {
        // Reads the "name" field of every row of the education list, top to bottom.
        return PlacesTest.column(schools, R.id.listViewEducation, "name");
    }

    @Test
    public void aPhaseListsItsSchoolsNearbyAndARowOpensTheSchool() throws Exception {
        // Cell 5 of the first section opens the primary phase.
        EducationActivityList primary = PlacesTest.waitForRows(GridActivityTest.openButton(0, 5, EducationActivityList.class), R.id.listViewEducation);
        assertEquals(List.of("St Matthew's C of E Primary School", "Burdett-Coutts Primary School", "Millbank Academy",
                "Westminster Cathedral Primary School", "St Peter's Eaton Square Primary", "Hampden Gurney Primary"), names(primary));
        assertTrue(PlacesTest.column(primary, R.id.listViewEducation, "typelist").get(0).contains("Primary"));
        // The type button re-sorts the rows already loaded, which puts Millbank Academy at the
        // top.
        primary.findViewById(R.id.btn_show_edu_type).performClick();
        assertEquals("Millbank Academy", names(primary).get(0));

        ((ListView) primary.findViewById(R.id.listViewEducation)).performItemClick(null, 0, 0);
        DetailsActivity school = Device.next(primary, DetailsActivity.class);
        assertEquals("Millbank Academy", ContentTest.text(school, R.id.detail_name));

        assertEquals(List.of("Whitehall Little Stars", "St James's Nursery"), names(phase(4)));
        assertEquals(List.of("Westminster School", "Grey Coat Hospital", "Westminster City School"), names(phase(6)));
        assertEquals(List.of("Westminster Kingsway College", "Morley College"), names(phase(7)));

        MyGuruApplication app = (MyGuruApplication) primary.getApplication();
        // Both the application's location and its geocoded details are moved to the same point,
        // where the phase query finds no school.
        app.useLocation.setLatitude(0.5);
        app.useLocation.setLongitude(-30.0);
        app.geoDetails.latitude = 0.5;
        app.geoDetails.longitude = -30.0;
        // The primary list's own intent is reused, so only the position differs from the first
        // run.
        EducationActivityList none = Robolectric.buildActivity(EducationActivityList.class, primary.getIntent()).setup().get();
        // The test waits for an adapter rather than for rows, because here the list may stay
        // empty.
        Device.waitFor(() -> ((ListView) none.findViewById(R.id.listViewEducation)).getAdapter() != null);
        OnMapActivity map = MapsTest.openMap(none, R.id.btn_show_map);
        // With nothing found, the map's northeast bound lands exactly on the user's point.
        assertEquals(new LatLng(0.5, -30.0), MapsTest.map(map, R.id.map).getCameraBounds().northeast);
    }

    static EducationActivityList phase(int cell) throws Exception {
        return PlacesTest.waitForRows(GridActivityTest.openButton(0, cell, EducationActivityList.class), R.id.listViewEducation);
    }

    @Test
    public void schoolsComeAPageAtATime() throws Exception {
        // GetBounds takes longitude before latitude, which is the reverse of Device.setUp.
        GeocodingDetails.Area around = GeocodingDetails.GetBounds(Device.LONGITUDE, Device.LATITUDE, 3);
        GooglePlaces google = new GooglePlaces();
        EducationData.Lists first = google.searchEducation(EducationActivityList.primary, around, 0);
        assertEquals(5, first.result.items.size());
        assertEquals(5, first.result.itemsPerPage);
        assertTrue(first.result.next.contains("_page=1"));
        // The two pages hold 5 and 1 schools, which matches the six primary names expected in the
        // first test.
        EducationData.Lists second = google.searchEducation(EducationActivityList.primary, around, 1);
        assertEquals(1, second.result.items.size());
        assertNull(second.result.next);
    }
}
