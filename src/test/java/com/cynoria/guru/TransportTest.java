/*
 * Robolectric tests for the train, bus and tube screens reached from the grid, each run with the
 * device set to one fixed position. A test opens a list screen through openTransport and checks
 * the text of its rows by column key. It then follows a row or a map marker to the next screen and
 * checks the intent that screen starts or the departures it shows. Rows are read only after the
 * list has an adapter, because the lists get their adapters after the screen is built. The
 * waiting, tapping and reading are done by helpers in PlacesTest, MapsTest, ContentTest and
 * Device.
 */
package com.cynoria.guru;

import static org.junit.Assert.assertEquals;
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
public class TransportTest {

    @Before
    public void device() throws Exception {
        // Runs before every test, so each test starts from the same coordinates that the fixed
        // station, stop and departure lists below are checked against.
        Device.setUp(Device.LATITUDE, Device.LONGITUDE);
    }

    /**
     * Opens cell `cell` behind grid button 1 as an activity of type T and returns it once list
     * view `list` has rows. The tests below use cell 0 for trains, 1 for buses and 2 for tube.
     */
    static <T extends android.app.Activity> T openTransport(int cell, Class<T> type, int list) throws Exception {
        return PlacesTest.waitForRows(GridActivityTest.openButton(1, cell, type), list);
    }


    @Test
    public void trainStationsNearbyAreListedAndMappedAndARowShowsItsDepartures() throws Exception {
        TrainListActivity stations = openTransport(0, TrainListActivity.class, R.id.listStationsView);
        // assertEquals on lists also compares order, so this checks that Charing Cross comes first
        // and the rest follow in this order, not only which stations appear.
        assertEquals(List.of("London Charing Cross", "London Waterloo", "London Victoria", "London Blackfriars"), PlacesTest.column(stations, R.id.listStationsView, "station_name"));
        // The leading space is part of the expected text; row 0 is Charing Cross, so its code is
        // read from the first entry.
        assertEquals(" Station code: CHX", PlacesTest.column(stations, R.id.listStationsView, "station_code").get(0));

        OnMapActivity map = MapsTest.openMap(stations, R.id.btn_train_show_map);
        // Five markers against the four rows listed above; the test fixes that count.
        assertEquals(5, MapsTest.map(map, R.id.map).getMarkers().size());
        // Tapping Waterloo's marker must start the departures screen with the station's list
        // position, 1, as its extra; the default of -1 makes a missing extra fail the check.
        Intent waterloo = MapsTest.tap(map, MapsTest.marker(MapsTest.map(map, R.id.map), "London Waterloo"));
        assertEquals(TrainsDetailsActivity.class.getName(), waterloo.getComponent().getClassName());
        assertEquals(1, waterloo.getIntExtra("com.cynoria.guru.TRAIN_STATION", -1));

        // Position 1 is Waterloo, the same station the marker tap picked.
        TrainsDetailsActivity board = ContentTest.tapRow(stations, R.id.listStationsView, 1, TrainsDetailsActivity.class);
        // The board's list has no adapter until its departures have loaded, so the rows are read
        // only after this wait.
        Device.waitFor(() -> ((ListView) board.findViewById(R.id.listTrainsView)).getAdapter() != null);
        List<String> departures = PlacesTest.column(board, R.id.listTrainsView, "train_line1");
        assertEquals(8, departures.size());
        assertTrue(departures.get(0), departures.get(0).contains("London Waterloo to "));
        // The operator line can land in train_line3 or in train_line2, so both columns are joined
        // before the check. This needs column to return a list that accepts addAll. Passing the
        // list as the message prints it when the check fails.
        List<String> operators = PlacesTest.column(board, R.id.listTrainsView, "train_line3");
        operators.addAll(PlacesTest.column(board, R.id.listTrainsView, "train_line2"));
        assertTrue(operators.toString(), operators.contains("Operated by South Western Railway"));
    }

    @Test
    public void operatorsWithoutANameShowTheirCodeAndAStationWithNoTrainsListsNone() throws Exception {
        TrainListActivity stations = openTransport(0, TrainListActivity.class, R.id.listStationsView);
        TrainsDetailsActivity waterloo = ContentTest.tapRow(stations, R.id.listStationsView, 1, TrainsDetailsActivity.class);
        Device.waitFor(() -> ((ListView) waterloo.findViewById(R.id.listTrainsView)).getAdapter() != null);
        List<String> operators = PlacesTest.column(waterloo, R.id.listTrainsView, "train_line2");
        operators.addAll(PlacesTest.column(waterloo, R.id.listTrainsView, "train_line3"));
        // ZZ has no operator name, so its code is shown in its place, next to a named operator on
        // the same board.
        assertTrue(operators.toString(), operators.contains("Operated by ZZ") && operators.contains("Operated by South Western Railway"));

        // Position 3 is Blackfriars, which has no trains.
        TrainsDetailsActivity blackfriars = ContentTest.tapRow(stations, R.id.listStationsView, 3, TrainsDetailsActivity.class);
        // There may be no adapter to wait for when nothing loads. The test waits, sleeps half a
        // second and waits again, so a late load has time to finish before the list is read.
        Device.waitFor(() -> true);
        Thread.sleep(500);
        Device.waitFor(() -> true);
        ListView none = (ListView) blackfriars.findViewById(R.id.listTrainsView);
        // Either outcome counts as no trains: the list never got an adapter, or it got one with
        // zero rows.
        assertTrue(none.getAdapter() == null || none.getAdapter().getCount() == 0);
    }

    @Test
    public void busStopsNearbyAreListedAndARowShowsItsDepartures() throws Exception {
        BusListActivity stops = openTransport(1, BusListActivity.class, R.id.listStopsView);
        assertEquals(List.of("Parliament Street N", "Horse Guards Parade SW", "Westminster Station E", "Trafalgar Square / Charing Cross Stn S"), PlacesTest.column(stops, R.id.listStopsView, "stop_name"));
        OnMapActivity map = MapsTest.openMap(stops, R.id.btn_bus_show_map);
        assertEquals(5, MapsTest.map(map, R.id.map).getMarkers().size());
        Intent horseGuards = MapsTest.tap(map, MapsTest.marker(MapsTest.map(map, R.id.map), "Horse Guards Parade SW"));
        assertEquals(BusDetailActivity.class.getName(), horseGuards.getComponent().getClassName());
        // Horse Guards Parade SW is row 1, and its marker passes that position.
        assertEquals(1, horseGuards.getIntExtra("com.cynoria.guru.BUS_STOP", -1));

        BusDetailActivity board = ContentTest.tapRow(stops, R.id.listStopsView, 0, BusDetailActivity.class);
        // The bus board reuses the id listStopsView for its own departures list.
        Device.waitFor(() -> ((ListView) board.findViewById(R.id.listStopsView)).getAdapter() != null);
        // A route number may appear in either line, so the text of both columns is joined into one
        // string and searched for 88 and 11.
        String lines = PlacesTest.column(board, R.id.listStopsView, "bus_line1").toString() + PlacesTest.column(board, R.id.listStopsView, "bus_line2");
        assertTrue(lines, lines.contains("88") && lines.contains("11"));
        board.findViewById(R.id.btn_show_stop_website).performClick();
        // The website button starts the next screen with the page for row 0's stop as its location
        // extra.
        assertEquals("http://m.countdown.tfl.gov.uk/arrivals/72841", shadowOf(board).getNextStartedActivity().getStringExtra("com.cynoria.guru.NEXTMENULOCATION"));
    }

    @Test
    public void departureBoardsLeftWhileLoadingCloseTheirDialogAndStopTheirLoad() throws Exception {
        TrainListActivity stations = openTransport(0, TrainListActivity.class, R.id.listStationsView);
        ((ListView) stations.findViewById(R.id.listStationsView)).performItemClick(null, 1, 1);
        // The click just before starts the board for position 1 without passing a row view. The
        // intent it started is read back from the list screen and handed, with the board's list
        // id, to Device.leftWhileLoading.
        Device.leftWhileLoading(TrainsDetailsActivity.class, shadowOf(stations).getNextStartedActivity(), R.id.listTrainsView);
        BusListActivity stops = openTransport(1, BusListActivity.class, R.id.listStopsView);
        ((ListView) stops.findViewById(R.id.listStopsView)).performItemClick(null, 0, 0);
        // The same check for the bus board, here opened from row 0.
        Device.leftWhileLoading(BusDetailActivity.class, shadowOf(stops).getNextStartedActivity(), R.id.listStopsView);
    }

    @Test
    public void tubeStationsNearbyShowTheirLinesAndMap() throws Exception {
        TubeListActivity tube = openTransport(2, TubeListActivity.class, R.id.listTubeView);
        assertEquals(List.of("Westminster", "Charing Cross", "Embankment", "St. James's Park"), PlacesTest.column(tube, R.id.listTubeView, "tube_name"));
        // The line names are compared in lower case, so the check holds however they are
        // capitalised.
        assertTrue(PlacesTest.column(tube, R.id.listTubeView, "tube_lines").get(0).toLowerCase().contains("jubilee"));
        OnMapActivity map = MapsTest.openMap(tube, R.id.btn_tube_show_map);
        assertEquals(5, MapsTest.map(map, R.id.map).getMarkers().size());
        MapsTest.assertFramed(MapsTest.map(map, R.id.map));
    }
}
