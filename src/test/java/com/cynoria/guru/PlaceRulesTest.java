/*
 * Plain JUnit tests, without Robolectric, of the list and formatting rules. They cover PlacesList
 * sorting by distance, rating, original order and date, then GeoNames and school sorting when
 * values are close or missing. The weekly opening-times text from PlacesOpeningTimes.Format is
 * checked as well. Helpers build bare Place, school item and opening period objects with only the
 * fields the tests set.
 */
package com.cynoria.guru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class PlaceRulesTest {

    /**
     * The km argument goes into score, the field sortByScore is checked against below.
     */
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
        // Scores 2.5, 0.3 and 1.1 sort nearest first to near, middle, far. Ratings 4.0, 3.2 and
        // 4.8 sort best first to middle, far, near. Orders 0, 1 and 2 restore far, near, middle.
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
        // Only the entry at index 2 is checked after reset, and its order must be -1.
        list.reset();
        assertEquals(-1, list.results.get(2).order);
    }

    static EducationData.Item school(String name, String type, String phase) {
        EducationData.Item item = new EducationData.Item();
        item.label = name;
        if (type != null) {
            item.typeOfEstablishment = new EducationData.Label();
            item.typeOfEstablishment.label = type;
        }
        if (phase != null) {
            item.phaseOfEducation = new EducationData.Label();
            item.phaseOfEducation.label = phase;
        }
        return item;
    }

    @Test
    public void sortsKeepOneOrderWhenValuesLieCloseOrAreMissing() {
        // Titles are added as c, b, a with scores 0.516, 0.508 and 0.5; a, b, c is both ascending
        // score and alphabetical title, so the check holds whether these close scores tie or not.
        GeoNames wiki = new GeoNames();
        wiki.geonames = new ArrayList<>();
        for (String title : new String[] {"c", "b", "a"}) {
            GeoNames.Geonames article = new GeoNames.Geonames();
            article.title = title;
            article.score = 0.5f + ("c".equals(title) ? 0.016f : "b".equals(title) ? 0.008f : 0f);
            wiki.geonames.add(article);
        }
        wiki.sortByScore();
        assertEquals(List.of("a", "b", "c"), List.of(wiki.geonames.get(0).title, wiki.geonames.get(1).title, wiki.geonames.get(2).title));

        PlacesList places = new PlacesList();
        for (String name : new String[] {"a", "b", "c"}) {
            places.results.add(place(name, 0, 0, 0));
        }
        // a gets the later date, c the earlier and b none, so the expected c, a, b puts earlier
        // dates first and a missing date last.
        places.results.get(0).date_from = "2024/05/01";
        places.results.get(2).date_from = "2024/03/01";
        places.sortByDate();
        assertEquals(List.of("c", "a", "b"), names(places));

        EducationData.Lists schools = new EducationData.Lists();
        schools.result = new EducationData.ListResult();
        // Types Free school, none and Academy sort to z, x, y, and phases none, Primary and
        // Nursery sort to z, y, x: alphabetical, with a missing label last in both.
        schools.result.items = new ArrayList<>(List.of(school("x", "Free school", null), school("y", null, "Primary"), school("z", "Academy", "Nursery")));
        schools.sortByType();
        assertEquals(List.of("z", "x", "y"), List.of(schools.result.items.get(0).label, schools.result.items.get(1).label, schools.result.items.get(2).label));
        schools.sortByPhase();
        assertEquals(List.of("z", "y", "x"), List.of(schools.result.items.get(0).label, schools.result.items.get(1).label, schools.result.items.get(2).label));
    }

    /**
     * Open and close share the given day; a period that runs past midnight moves close.day
     * afterwards, as late does.
     */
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
        // Index i of the split text is day i, so day 0 with no period reads Closed. 1230 shows as
        // 12:30 and 1445 as a padded 2:45 pm, the suffix following the closing time only. 1800 to
        // 0200 reads 6:00- 2:00 am under day 5, and day 6 stays Closed.
        hours.periods.add(period(1, "1230", "1445"));
        hours.periods.add(period(1, "1800", "2230"));
        hours.periods.add(period(2, "0930", "1230"));
        PlaceInDetails.OpeningHours.Periods late = period(5, "1800", "0200");
        late.close.day = 6;
        hours.periods.add(late);
        String[] days = PlacesOpeningTimes.Format(hours).split("<br/>");
        assertEquals("&nbsp;Closed", days[0]);
        assertEquals("12:30-&nbsp;2:45&nbsp;pm&nbsp;&nbsp;&nbsp;6:00-10:30&nbsp;pm", days[1]);
        assertEquals("&nbsp;9:30-12:30&nbsp;pm&nbsp;&nbsp;", days[2]);
        assertEquals("&nbsp;6:00-&nbsp;2:00&nbsp;am&nbsp;&nbsp;", days[5]);
        assertEquals("&nbsp;Closed", days[6]);

        // With no periods at all Format returns null rather than seven Closed days.
        hours.periods.clear();
        assertNull(PlacesOpeningTimes.Format(hours));
    }
}
