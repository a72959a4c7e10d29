// Part of the replacement web server (stubs/server): maps.googleapis.com, the geocoding and
// places services, answered from data/geocode.json (addresses and areas) and data/places.json.
package stubserver;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Maps implements StubServer.Service {

    /** How near an address must be to a point to be its street address. */
    static final double STREET_METRES = 1500;

    @Override
    public StubServer.Reply handle(StubServer.Request request) throws IOException {
        // No key parameter is checked on any path, whereas the real Maps services refuse a request
        // without a valid key and answer REQUEST_DENIED.
        switch (request.path) {
            case "/maps/api/geocode/json":
                return StubServer.Reply.json(reverseGeocode(request.param("latlng", "")));
            case "/maps/api/place/autocomplete/json":
                return StubServer.Reply.json(autocomplete(request.param("input", "")));
            case "/maps/api/place/details/json":
                return StubServer.Reply.json(details(request.param("placeid", "")));
            case "/maps/api/place/nearbysearch/json":
                return StubServer.Reply.json(nearby(request));
            case "/maps/api/place/textsearch/json":
                return StubServer.Reply.json(textSearch(request));
            case "/maps/api/place/photo":
                // maxwidth and maxheight are ignored and the stored image is sent unchanged,
                // whereas the real photo service requires one of them and scales the photo to it.
                return StubServer.file("photos/" + request.param("photoreference", "none") + ".png", "image/png");
            case "/maps/api/streetview":
                // Location, size and heading are ignored, so every request gets the same image,
                // whereas the real service renders the view at the requested place and size.
                return StubServer.file("photos/streetview.png", "image/png");
            default:
                return StubServer.Reply.notFound();
        }
    }

    /** The nearest street address, then every area whose bounds hold the point, smallest first. */
    static Map<String, Object> reverseGeocode(String latlng) throws IOException {
        String[] parts = latlng.split(",");
        if (parts.length != 2) {
            return status("INVALID_REQUEST", "results", new ArrayList<>());
        }
        double lat = Double.parseDouble(parts[0]);
        double lng = Double.parseDouble(parts[1]);
        Map<String, Object> street = null;
        double nearest = STREET_METRES;
        List<Map<String, Object>> areas = new ArrayList<>();
        for (Map<String, Object> r : StubServer.list("geocode.json")) {
            Object bounds = StubServer.at(r, "geometry", "bounds");
            if (bounds == null) {
                double d = StubServer.metres(lat, lng, StubServer.num(r, "geometry", "location", "lat"), StubServer.num(r, "geometry", "location", "lng"));
                if (d <= nearest) {
                    nearest = d;
                    street = r;
                }
            } else if (lat >= StubServer.num(bounds, "southwest", "lat") && lat <= StubServer.num(bounds, "northeast", "lat")
                    && lng >= StubServer.num(bounds, "southwest", "lng") && lng <= StubServer.num(bounds, "northeast", "lng")) {
                areas.add(r);
            }
        }
        areas.sort(Comparator.comparingDouble(Maps::size));
        if (street != null) {
            areas.add(0, street);
        }
        return status(areas.isEmpty() ? "ZERO_RESULTS" : "OK", "results", areas);
    }

    private static double size(Map<String, Object> area) {
        Object b = StubServer.at(area, "geometry", "bounds");
        return (StubServer.num(b, "northeast", "lat") - StubServer.num(b, "southwest", "lat"))
                * (StubServer.num(b, "northeast", "lng") - StubServer.num(b, "southwest", "lng"));
    }

    /** Addresses and areas whose description holds the input, as predictions. */
    static Map<String, Object> autocomplete(String input) throws IOException {
        // No limit is applied here, whereas the real autocomplete service returns at most five
        // predictions.
        List<Object> predictions = new ArrayList<>();
        String wanted = input.toLowerCase(Locale.ROOT);
        for (Map<String, Object> r : StubServer.list("geocode.json")) {
            String description = String.valueOf(r.get("formatted_address"));
            int offset = description.toLowerCase(Locale.ROOT).indexOf(wanted);
            if (!wanted.isEmpty() && offset >= 0) {
                Map<String, Object> p = new LinkedHashMap<>();
                p.put("description", description);
                p.put("place_id", r.get("place_id"));
                p.put("reference", r.get("place_id"));
                p.put("types", r.get("types"));
                Map<String, Object> match = new LinkedHashMap<>();
                match.put("offset", offset);
                match.put("length", wanted.length());
                p.put("matched_substrings", List.of(match));
                predictions.add(p);
            }
        }
        return status(predictions.isEmpty() ? "ZERO_RESULTS" : "OK", "predictions", predictions);
    }

    /** The place or address with the given place_id. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> details(String placeId) throws IOException {
        for (String file : new String[] {"places.json", "geocode.json"}) {
            for (Map<String, Object> r : StubServer.list(file)) {
                if (placeId.equals(r.get("place_id"))) {
                    Map<String, Object> hours = (Map<String, Object>) r.get("opening_hours");
                    if (hours != null) {
                        hours.put("open_now", openNow(hours));
                    }
                    return status("OK", "result", r);
                }
            }
        }
        return status(placeId.isEmpty() ? "INVALID_REQUEST" : "NOT_FOUND", "html_attributions", new ArrayList<>());
    }

    /** Places within the radius of the location that match type(s), keyword and name, most prominent first, 20 a page. */
    static Map<String, Object> nearby(StubServer.Request request) throws IOException {
        if (!request.param("pagetoken", "").isEmpty()) {
            String query = new String(Base64.getUrlDecoder().decode(request.param("pagetoken", "")), StandardCharsets.UTF_8);
            request = new StubServer.Request(request.path, query);
        }
        String[] location = request.param("location", "").split(",");
        if (location.length != 2) {
            return status("INVALID_REQUEST", "results", new ArrayList<>());
        }
        double lat = Double.parseDouble(location[0]);
        double lng = Double.parseDouble(location[1]);
        double radius = Math.min(request.number("radius", 50000), 50000);
        List<String> types = Arrays.asList(request.param("type", request.param("types", "")).split("\\|"));
        String keyword = request.param("keyword", "").toLowerCase(Locale.ROOT);
        String name = request.param("name", "").toLowerCase(Locale.ROOT);
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> p : StubServer.list("places.json")) {
            double d = StubServer.metres(lat, lng, StubServer.num(p, "geometry", "location", "lat"), StubServer.num(p, "geometry", "location", "lng"));
            String text = (p.get("name") + " " + p.get("types") + " " + p.get("vicinity")).toLowerCase(Locale.ROOT);
            if (d <= radius && (types.get(0).isEmpty() || !Collections.disjoint(types, (List<?>) p.get("types")))
                    && text.contains(keyword) && String.valueOf(p.get("name")).toLowerCase(Locale.ROOT).contains(name)) {
                found.add(listed(p, "vicinity"));
            }
        }
        // Prominence here is the rating alone, and rankby is never read; the real service ranks by
        // its own prominence measure, or by distance when rankby=distance is sent.
        found.sort(Comparator.comparingDouble(p -> -StubServer.num(p, "rating")));
        return page(found, request);
    }

    /** Places whose name, address or types hold every word of the query, within the radius, nearest first. */
    static Map<String, Object> textSearch(StubServer.Request request) throws IOException {
        // Without a location the search keeps only places within 50 km of 0,0. In the real text
        // search, location and radius are optional and only bias the results instead of excluding
        // places.
        String[] location = request.param("location", "0,0").split(",");
        double lat = Double.parseDouble(location[0]);
        double lng = Double.parseDouble(location[1]);
        double radius = Math.min(request.number("radius", 50000), 50000);
        String[] words = request.param("query", "").toLowerCase(Locale.ROOT).replace('+', ' ').trim().split("\\s+");
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> p : StubServer.list("places.json")) {
            String text = (p.get("name") + " " + p.get("formatted_address") + " " + p.get("types")).toLowerCase(Locale.ROOT).replace('_', ' ');
            boolean all = !words[0].isEmpty();
            for (String w : words) {
                all &= text.contains(w);
            }
            double d = StubServer.metres(lat, lng, StubServer.num(p, "geometry", "location", "lat"), StubServer.num(p, "geometry", "location", "lng"));
            if (all && d <= radius) {
                Map<String, Object> r = listed(p, "formatted_address");
                r.put("distance", d);
                found.add(r);
            }
        }
        found.sort(Comparator.comparingDouble(p -> StubServer.num(p, "distance")));
        found.forEach(p -> p.remove("distance"));
        return page(found, request);
    }

    /** A place as a search lists it: no reviews or contact details, opening hours as open now or not. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> listed(Map<String, Object> place, String address) {
        Map<String, Object> r = new LinkedHashMap<>();
        for (String key : new String[] {"place_id", "name", address, "geometry", "types", "rating", "user_ratings_total", "price_level", "photos"}) {
            if (place.containsKey(key)) {
                r.put(key, place.get(key));
            }
        }
        if (place.containsKey("opening_hours")) {
            Map<String, Object> hours = new LinkedHashMap<>();
            hours.put("open_now", openNow((Map<String, Object>) place.get("opening_hours")));
            r.put("opening_hours", hours);
        }
        return r;
    }

    /** Whether the opening hours' periods hold London's time now. */
    @SuppressWarnings("unchecked")
    private static boolean openNow(Map<String, Object> hours) {
        // Every place is judged in London time here, whereas the real service uses the place's own
        // local time.
        ZonedDateTime now = ZonedDateTime.now(ZoneId.of("Europe/London"));
        int minute = (now.getDayOfWeek().getValue() % 7) * 1440 + now.getHour() * 60 + now.getMinute();
        boolean open = false;
        for (Map<String, Object> period : (List<Map<String, Object>>) hours.get("periods")) {
            int from = weekMinute(period.get("open"));
            if (period.get("close") == null) {
                open = true;
                continue;
            }
            int to = weekMinute(period.get("close"));
            open |= from <= to ? minute >= from && minute < to : minute >= from || minute < to;
        }
        return open;
    }

    private static int weekMinute(Object time) {
        String hhmm = String.valueOf(StubServer.at(time, "time"));
        return (int) StubServer.num(time, "day") * 1440 + Integer.parseInt(hhmm.substring(0, 2)) * 60 + Integer.parseInt(hhmm.substring(2));
    }

    /** One page of 20 results, with a token for the next page when there is one. */
    private static Map<String, Object> page(List<Map<String, Object>> found, StubServer.Request request) {
        int page = (int) request.number("page", 0);
        List<Map<String, Object>> results = found.subList(Math.min(page * 20, found.size()), Math.min(page * 20 + 20, found.size()));
        Map<String, Object> reply = status(found.isEmpty() ? "ZERO_RESULTS" : "OK", "results", new ArrayList<>(results));
        // Pages go on for as long as results remain, and the token works at once; the real
        // searches stop after 60 results and their tokens become valid only after a short delay.
        if (found.size() > page * 20 + 20) {
            Map<String, String> next = new LinkedHashMap<>(request.query);
            next.remove("pagetoken");
            next.put("page", Integer.toString(page + 1));
            StringBuilder query = new StringBuilder();
            next.forEach((k, v) -> query.append(query.length() == 0 ? "" : "&").append(k).append('=').append(URLEncoder.encode(v, StandardCharsets.UTF_8)));
            reply.put("next_page_token", Base64.getUrlEncoder().encodeToString(query.toString().getBytes(StandardCharsets.UTF_8)));
        }
        return reply;
    }

    static Map<String, Object> status(String status, String key, Object value) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("html_attributions", new ArrayList<>());
        m.put(key, value);
        m.put("status", status);
        return m;
    }
}
