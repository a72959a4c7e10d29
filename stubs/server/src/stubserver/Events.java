// Part of the replacement web server (stubs/server): www.eventbriteapi.com (event search) and
// api.songkick.com (metro areas near a point, a metro area's upcoming concerts), answered from
// data/eventbrite.json and data/songkick.json. Dates are kept as days from today.
package stubserver;

import java.io.IOException;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Events implements StubServer.Service {

    @Override
    public StubServer.Reply handle(StubServer.Request request) throws IOException {
        switch (request.path) {
            case "/v3/events/search":
                return StubServer.Reply.json(eventbrite(request));
            case "/api/3.0/search/locations.json":
                return StubServer.Reply.json(metroAreas(request.param("location", "")));
            case "/api/3.0/events.json":
                return StubServer.Reply.json(concerts(request.param("location", "")));
            default:
                return StubServer.Reply.notFound();
        }
    }

    /** Events whose venue is within location.within of the point, of the organizer and categories asked for, soonest first. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> eventbrite(StubServer.Request request) throws IOException {
        Map<String, Object> data = (Map<String, Object>) StubServer.data("eventbrite.json");
        double lat = request.number("location.latitude", 0);
        double lng = request.number("location.longitude", 0);
        String within = request.param("location.within", "10mi");
        double metres = Double.parseDouble(within.replaceAll("[a-z]", "")) * (within.endsWith("km") ? 1000 : 1609.34);
        String organizer = request.param("organizer.id", "");
        List<String> categories = Arrays.asList(request.param("categories", "").split(","));
        Map<String, Object> venues = new LinkedHashMap<>();
        for (Map<String, Object> v : (List<Map<String, Object>>) data.get("venues")) {
            venues.put((String) v.get("id"), v);
        }
        List<Map<String, Object>> events = new ArrayList<>();
        ZonedDateTime today = LocalDate.now(ZoneOffset.UTC).atTime(19, 0).atZone(ZoneOffset.UTC);
        for (Map<String, Object> e : (List<Map<String, Object>>) data.get("events")) {
            Map<String, Object> venue = (Map<String, Object>) venues.get(e.get("venue_id"));
            double d = StubServer.metres(lat, lng, Double.parseDouble((String) StubServer.at(venue, "address", "latitude")),
                    Double.parseDouble((String) StubServer.at(venue, "address", "longitude")));
            if (d > metres || (!organizer.isEmpty() && !organizer.equals(e.get("organizer_id")))
                    || (!categories.get(0).isEmpty() && !categories.contains(e.get("category_id")))) {
                continue;
            }
            ZonedDateTime start = today.plusDays((long) StubServer.num(e, "days_from_now"));
            Map<String, Object> event = new LinkedHashMap<>(e);
            event.remove("days_from_now");
            event.remove("hours");
            event.put("start", time(start));
            event.put("end", time(start.plusHours((long) StubServer.num(e, "hours"))));
            event.put("venue", venue);
            Map<String, Object> org = new LinkedHashMap<>();
            org.put("id", e.get("organizer_id"));
            org.put("name", StubServer.at(data, "organizers", (String) e.get("organizer_id")));
            event.put("organizer", org);
            Map<String, Object> category = new LinkedHashMap<>();
            category.put("id", e.get("category_id"));
            category.put("name", StubServer.at(data, "categories", (String) e.get("category_id")));
            category.put("short_name", category.get("name"));
            event.put("category", category);
            events.add(event);
        }
        events.sort(Comparator.comparing(e -> (String) StubServer.at(e, "start", "utc")));
        Map<String, Object> pagination = new LinkedHashMap<>();
        pagination.put("object_count", events.size());
        pagination.put("page_number", 1);
        pagination.put("page_size", 50);
        // All matches go in this one page even past 50, while Eventbrite splits its results over
        // pages.
        pagination.put("page_count", 1);
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("pagination", pagination);
        reply.put("events", events);
        return reply;
    }

    private static Map<String, Object> time(ZonedDateTime t) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("timezone", "Europe/London");
        m.put("utc", t.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'")));
        // The local time is written as the UTC clock time, though the timezone says Europe/London,
        // so it differs from Eventbrite whenever London is ahead of UTC.
        m.put("local", t.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")));
        return m;
    }

    /** Songkick metro areas within 100 km of "geo:lat,lng", nearest first. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> metroAreas(String location) throws IOException {
        String[] point = location.replace("geo:", "").split(",");
        double lat = Double.parseDouble(point[0]);
        double lng = Double.parseDouble(point[1]);
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> m : (List<Map<String, Object>>) StubServer.at(StubServer.data("songkick.json"), "metroAreas")) {
            if (StubServer.metres(lat, lng, StubServer.num(m, "lat"), StubServer.num(m, "lng")) <= 100000) {
                Map<String, Object> country = new LinkedHashMap<>();
                country.put("displayName", m.get("country"));
                Map<String, Object> city = new LinkedHashMap<>(m);
                city.remove("id");
                city.put("country", country);
                Map<String, Object> entry = new LinkedHashMap<>();
                entry.put("city", city);
                entry.put("metroArea", metro(m));
                found.add(entry);
            }
        }
        found.sort(Comparator.comparingDouble(e -> StubServer.metres(lat, lng, StubServer.num(e, "city", "lat"), StubServer.num(e, "city", "lng"))));
        return resultsPage("location", found);
    }

    /** The upcoming concerts of the metro area "sk:id", soonest first. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> concerts(String location) throws IOException {
        long id = Long.parseLong(location.replace("sk:", ""));
        Map<String, Object> data = (Map<String, Object>) StubServer.data("songkick.json");
        Map<Object, Map<String, Object>> metros = new LinkedHashMap<>();
        for (Map<String, Object> m : (List<Map<String, Object>>) data.get("metroAreas")) {
            metros.put(((Number) m.get("id")).longValue(), m);
        }
        Map<Object, Map<String, Object>> venues = new LinkedHashMap<>();
        for (Map<String, Object> v : (List<Map<String, Object>>) data.get("venues")) {
            venues.put(((Number) v.get("id")).longValue(), v);
        }
        List<Map<String, Object>> found = new ArrayList<>();
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        for (Map<String, Object> e : (List<Map<String, Object>>) data.get("events")) {
            Map<String, Object> v = venues.get(((Number) e.get("venueId")).longValue());
            long days = (long) StubServer.num(e, "days_from_now");
            if (((Number) v.get("metroAreaId")).longValue() != id || days < 0) {
                continue;
            }
            String date = today.plusDays(days).toString();
            Map<String, Object> start = new LinkedHashMap<>();
            start.put("date", date);
            start.put("time", e.get("time"));
            start.put("datetime", date + "T" + e.get("time") + "+0000");
            Map<String, Object> artist = new LinkedHashMap<>();
            artist.put("displayName", e.get("artist"));
            artist.put("id", e.get("id"));
            artist.put("uri", "http://www.songkick.com/artists/" + id(e.get("id")));
            Map<String, Object> performance = new LinkedHashMap<>();
            performance.put("displayName", e.get("artist"));
            performance.put("billing", "headline");
            performance.put("billingIndex", 1);
            performance.put("artist", artist);
            Map<String, Object> venue = new LinkedHashMap<>();
            venue.put("id", v.get("id"));
            venue.put("displayName", v.get("displayName"));
            venue.put("lat", v.get("lat"));
            venue.put("lng", v.get("lng"));
            venue.put("uri", "http://www.songkick.com/venues/" + id(v.get("id")));
            venue.put("metroArea", metro(metros.get(id)));
            Map<String, Object> where = new LinkedHashMap<>();
            where.put("city", v.get("city"));
            where.put("lat", v.get("lat"));
            where.put("lng", v.get("lng"));
            Map<String, Object> event = new LinkedHashMap<>();
            event.put("id", e.get("id"));
            event.put("displayName", e.get("artist") + " at " + v.get("displayName") + " (" + date + ")");
            event.put("type", e.get("type"));
            event.put("status", "ok");
            event.put("popularity", e.get("popularity"));
            event.put("uri", "http://www.songkick.com/concerts/" + id(e.get("id")));
            event.put("start", start);
            event.put("performance", List.of(performance));
            event.put("location", where);
            event.put("venue", venue);
            found.add(event);
        }
        found.sort(Comparator.comparing(e -> (String) StubServer.at(e, "start", "datetime")));
        return resultsPage("event", found);
    }

    private static String id(Object number) {
        return Long.toString(((Number) number).longValue());
    }

    private static Map<String, Object> metro(Map<String, Object> m) {
        Map<String, Object> metro = new LinkedHashMap<>();
        metro.put("id", m.get("id"));
        metro.put("displayName", m.get("displayName"));
        metro.put("lat", m.get("lat"));
        metro.put("lng", m.get("lng"));
        metro.put("uri", "http://www.songkick.com/metro_areas/" + id(m.get("id")));
        return metro;
    }

    private static Map<String, Object> resultsPage(String key, List<Map<String, Object>> found) {
        Map<String, Object> results = new LinkedHashMap<>();
        if (!found.isEmpty()) {
            results.put(key, found);
        }
        Map<String, Object> page = new LinkedHashMap<>();
        page.put("status", "ok");
        page.put("results", results);
        // Every match is on this single page even past 50, while Songkick pages its results.
        page.put("perPage", 50);
        page.put("page", 1);
        page.put("totalEntries", found.size());
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("resultsPage", page);
        return reply;
    }
}
