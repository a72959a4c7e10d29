package com.cynoria.guru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class PlaceRulesTest {

    static Place place(String name, float km, float rating, int order) {
        Place p = new Place();
        p.name = name;
        p.score = km;
        p.rating = rating;
        p.order = order;
        return p;
    }

    static List<String> names(PlacesList list) {
        List<String> names = new ArrayList<>();
        for (Place p : list.results) {
            names.add(p.name);
        }
        return names;
    }

    @Test
    public void listsSortByDistanceNearestFirstByRatingBestFirstAndBackByOrder() {
        PlacesList list = new PlacesList();
        list.results.add(place("far", 2.5f, 4.0f, 0));
        list.results.add(place("near", 0.3f, 3.2f, 1));
        list.results.add(place("middle", 1.1f, 4.8f, 2));
        list.sortByScore();
        assertEquals(List.of("near", "middle", "far"), names(list));
        list.sortByRating();
        assertEquals(List.of("middle", "far", "near"), names(list));
        list.sortByOrder();
        assertEquals(List.of("far", "near", "middle"), names(list));
        list.reset();
        assertEquals(-1, list.results.get(2).order);
    }

    static PlaceInDetails.OpeningHours.Periods period(int day, String open, String close) {
        PlaceInDetails.OpeningHours.Periods p = new PlaceInDetails.OpeningHours.Periods();
        p.open = new PlaceInDetails.OpeningHours.Periods.Period();
        p.open.day = day;
        p.open.time = open;
        p.close = new PlaceInDetails.OpeningHours.Periods.Period();
        p.close.day = day;
        p.close.time = close;
        return p;
    }

    @Test
    public void openingTimesShowEachDaysHoursWithTheMinutesOfNoonAndClosedDays() {
        PlaceInDetails.OpeningHours hours = new PlaceInDetails.OpeningHours();
        hours.periods = new ArrayList<>();
        hours.periods.add(period(1, "1230", "1445"));
        hours.periods.add(period(1, "1800", "2230"));
        hours.periods.add(period(2, "0930", "1230"));
        String[] days = PlacesOpeningTimes.Format(hours).split("<br/>");
        assertEquals("&nbsp;Closed", days[0]);
        assertEquals("12:30-&nbsp;2:45&nbsp;pm&nbsp;&nbsp;&nbsp;6:00-10:30&nbsp;pm", days[1]);
        assertEquals("&nbsp;9:30-12:30&nbsp;pm&nbsp;&nbsp;", days[2]);

        hours.periods.clear();
        assertNull(PlacesOpeningTimes.Format(hours));
    }
}
