/*
 * Robolectric tests of the map screens: a places list's map, the where-am-I map and a place's
 * details map, each checked for marker count, positions and icons, and for a camera that frames
 * every marker. Small helpers find a screen's map fragment, start OnMapActivity from the intent a
 * list button fires, find a marker by title and tap it; PlacesTest reuses them.
 */
package com.cynoria.guru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MapsTest {

    @Before
    public void device() throws Exception {
        Device.setUp(Device.LATITUDE, Device.LONGITUDE);
    }

    /**
     * Casts the fragment found under the id to MapFragment; an id with no fragment gives null and
     * a NullPointerException on getMap.
     */
    static GoogleMap map(Activity activity, int id) {
        return ((MapFragment) activity.getFragmentManager().findFragmentById(id)).getMap();
    }

    /** Presses a list screen's map button and opens the map it asks for. */
    static OnMapActivity openMap(Activity list, int button) {
        list.findViewById(button).performClick();
        // getNextStartedActivity takes the intent the click queued, so the map screen is built
        // from exactly what the list asked for.
        Intent intent = shadowOf(list).getNextStartedActivity();
        return Robolectric.buildActivity(OnMapActivity.class, intent).setup().get();
    }

    /** The marker with the title, after the user's own. */
    static Marker marker(GoogleMap map, String title) {
        // Returns the first title match in marker order; a missing title fails the test instead of
        // returning null.
        for (Marker m : map.getMarkers()) {
            if (title.equals(m.getTitle())) {
                return m;
            }
        }
        throw new AssertionError("no marker " + title);
    }

    /** Taps a marker, then its info window, and returns what that starts. */
    static Intent tap(OnMapActivity mapScreen, Marker marker) {
        GoogleMap map = map(mapScreen, R.id.map);
        // The marker is clicked before its info window, opening the window first; the result is
        // whatever that tap started, or null if it started nothing.
        map.clickMarker(marker);
        map.clickInfoWindow(marker);
        return shadowOf(mapScreen).getNextStartedActivity();
    }

    /** The height of the badge that a marker's opened info window shows once its image has come. */
    static int badgeHeight(OnMapActivity mapScreen, Marker marker) throws InterruptedException {
        GoogleMap map = map(mapScreen, R.id.map);
        map.clickMarker(marker);
        // The badge starts as the guru drawable; the height is read only once the drawable no
        // longer reports that resource, so it is the loaded image's height.
        Device.waitFor(() -> shadowOf(badge(map)).getCreatedFromResId() != R.drawable.guru);
        return ((android.graphics.drawable.BitmapDrawable) badge(map)).getBitmap().getHeight();
    }

    static android.graphics.drawable.Drawable badge(GoogleMap map) {
        return ((android.widget.ImageView) map.getInfoWindow().findViewById(R.id.badge)).getDrawable();
    }

    static void assertFramed(GoogleMap map) {
        // The bounds must exist and contain every marker; the marker title is the failure message,
        // naming the one left outside.
        LatLngBounds bounds = map.getCameraBounds();
        assertNotNull(bounds);
        for (Marker m : map.getMarkers()) {
            assertTrue(m.getTitle(), bounds.contains(m.getPosition()));
        }
    }

    @Test
    public void aPlacesListsMapShowsEachPlaceAndATapOpensItsDetails() throws Exception {
        GenericListActivity list = PlacesTest.openList(0);
        list.findViewById(R.id.btn_show_content2).performClick();
        OnMapActivity mapScreen = openMap(list, R.id.btn_show_map);
        GoogleMap map = map(mapScreen, R.id.map);
        assertEquals(4, map.getMarkers().size());
        Marker redLion = marker(map, "The Red Lion");
        assertEquals(new LatLng(51.5030, -0.1264), redLion.getPosition());
        // The icon is entry 2 of MAP_NUMBERS_ID, while the tap below carries POSITION 1.
        assertEquals(Constants.MAP_NUMBERS_ID[2], redLion.getIcon().resourceId);
        assertFramed(map);
        // Every letter, number and blue marker icon must decode, since
        // BitmapFactory.decodeResource returns null for a resource it cannot decode; the entry
        // name is the failure message.
        for (int[] icons : new int[][] {Constants.MAP_LETTERS_ID, Constants.MAP_NUMBERS_ID, {R.drawable.mark_blue}}) {
            for (int icon : icons) {
                assertNotNull(mapScreen.getResources().getResourceEntryName(icon), BitmapFactory.decodeResource(mapScreen.getResources(), icon));
            }
        }

        Intent details = tap(mapScreen, redLion);
        assertEquals(DetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(1, details.getIntExtra("com.cynoria.guru.POSITION", -1));

        // 2 and 3 are GoogleMap.MAP_TYPE_SATELLITE and GoogleMap.MAP_TYPE_TERRAIN.
        mapScreen.findViewById(R.id.btn_show_satellite).performClick();
        assertEquals(2, map.getMapType());
        mapScreen.findViewById(R.id.btn_show_terrain).performClick();
        assertEquals(3, map.getMapType());
    }

    @Test
    public void whereAmIFramesTheGeocodedArea() throws Exception {
        MainActivity home = MainActivityTest.startHome();
        home.findViewById(R.id.btn_show_location).performClick();
        OnMapActivity mapScreen = Robolectric.buildActivity(OnMapActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        LatLngBounds bounds = map(mapScreen, R.id.map).getCameraBounds();
        // The camera bounds are the geocoded area's corners, and the action bar title puts two
        // spaces before the region name.
        assertEquals(new LatLng(51.2868, -0.5104), bounds.southwest);
        assertEquals(new LatLng(51.6919, 0.3340), bounds.northeast);
        assertEquals("  London", mapScreen.getActionBar().getTitle().toString());
        // Tapping the first marker's info window opens LocalityActivity.
        Intent locality = tap(mapScreen, map(mapScreen, R.id.map).getMarkers().get(0));
        assertEquals(LocalityActivity.class.getName(), locality.getComponent().getClassName());
    }

    @Test
    public void aPlacesDetailsMapShowsTheUserAndThePlace() throws Exception {
        GenericListActivity list = PlacesTest.openList(0);
        list.findViewById(R.id.btn_show_content2).performClick();
        DetailsActivity details = PlacesTest.details(list, 0);
        // A details map holds two markers, the device position first and the place second, both
        // inside the camera bounds.
        GoogleMap map = map(details, R.id.detailmap);
        List<Marker> markers = map.getMarkers();
        assertEquals(2, markers.size());
        assertEquals(new LatLng(Device.LATITUDE, Device.LONGITUDE), markers.get(0).getPosition());
        assertEquals(new LatLng(51.5060, -0.1255), markers.get(1).getPosition());
        assertFramed(map);
    }
}
