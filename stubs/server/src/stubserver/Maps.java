// Part of the replacement web server (stubs/server): maps.googleapis.com, the geocoding and
// places services, answered from data/geocode.json (addresses and areas) and data/places.json.
package stubserver;

import java.io.IOException;
import java.util.ArrayList;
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
        switch (request.path) {
            case "/maps/api/geocode/json":
                return StubServer.Reply.json(reverseGeocode(request.param("latlng", "")));
            case "/maps/api/place/autocomplete/json":
                return StubServer.Reply.json(autocomplete(request.param("input", "")));
            case "/maps/api/place/details/json":
                return StubServer.Reply.json(details(request.param("placeid", "")));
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
    static Map<String, Object> details(String placeId) throws IOException {
        for (String file : new String[] {"places.json", "geocode.json"}) {
            for (Map<String, Object> r : StubServer.list(file)) {
                if (placeId.equals(r.get("place_id"))) {
                    return status("OK", "result", r);
                }
            }
        }
        return status(placeId.isEmpty() ? "INVALID_REQUEST" : "NOT_FOUND", "html_attributions", new ArrayList<>());
    }

    static Map<String, Object> status(String status, String key, Object value) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("html_attributions", new ArrayList<>());
        m.put(key, value);
        m.put("status", status);
        return m;
    }
}
