// Part of the replacement web server (stubs/server): data.police.uk (neighbourhoods, forces,
// teams, events, street crimes by month and point) and ratings.food.gov.uk (food hygiene ratings
// by name, address, business type and distance), answered from data/police.json and
// data/hygiene.json. Crime months are kept as months before this one.
package stubserver;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class LocalInfo implements StubServer.Service {

    /** How near a point a street's crimes are reported. */
    static final double CRIME_METRES = 300;

    @Override
    public StubServer.Reply handle(StubServer.Request request) throws IOException {
        if (request.path.startsWith("/enhanced-search/")) {
            return StubServer.Reply.json(hygiene(request.path.substring("/enhanced-search/".length()).split("/")));
        }
        Object reply = police(request);
        return reply == null ? StubServer.Reply.notFound() : StubServer.Reply.json(reply);
    }

    @SuppressWarnings("unchecked")
    static Object police(StubServer.Request request) throws IOException {
        Map<String, Object> data = (Map<String, Object>) StubServer.data("police.json");
        List<Map<String, Object>> neighbourhoods = (List<Map<String, Object>>) data.get("neighbourhoods");
        String[] path = request.path.replaceFirst("^/api/", "").split("/");
        switch (path[0]) {
            case "locate-neighbourhood": {
                String[] point = request.param("q", "0,0").split(",");
                double lat = Double.parseDouble(point[0]);
                double lng = Double.parseDouble(point[1]);
                for (Map<String, Object> n : neighbourhoods) {
                    List<Number> b = (List<Number>) n.get("bounds");
                    // A point is placed by the first neighbourhood whose lat/lng box holds it,
                    // while the police API uses each neighbourhood's boundary polygon.
                    if (lat >= b.get(0).doubleValue() && lng >= b.get(1).doubleValue() && lat <= b.get(2).doubleValue() && lng <= b.get(3).doubleValue()) {
                        Map<String, Object> m = new LinkedHashMap<>();
                        m.put("force", n.get("force"));
                        m.put("neighbourhood", n.get("id"));
                        return m;
                    }
                }
                return null;
            }
            case "forces":
                for (Map<String, Object> f : (List<Map<String, Object>>) data.get("forces")) {
                    if (path.length > 1 && path[1].equals(f.get("id"))) {
                        return f;
                    }
                }
                return null;
            case "crimes-street-dates": {
                // Only the four months before this one are listed, each without the
                // stop-and-search force list the police API gives with every month.
                List<Object> months = new ArrayList<>();
                for (int ago = 1; ago <= 4; ago++) {
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("date", month(ago));
                    months.add(m);
                }
                return months;
            }
            case "crimes-at-location":
                return crimes(data, request.param("date", ""), request.number("lat", 0), request.number("lng", 0));
            default:
                for (Map<String, Object> n : neighbourhoods) {
                    if (path.length >= 2 && path[0].equals(n.get("force")) && path[1].equals(n.get("id"))) {
                        if (path.length == 2) {
                            Map<String, Object> copy = new LinkedHashMap<>(n);
                            copy.remove("people");
                            copy.remove("events");
                            copy.remove("bounds");
                            return copy;
                        }
                        return path[2].equals("people") ? n.get("people") : path[2].equals("events") ? n.get("events") : null;
                    }
                }
                return null;
        }
    }

    private static String month(int monthsAgo) {
        return YearMonth.now(ZoneOffset.UTC).minusMonths(monthsAgo).toString();
    }

    /** The crimes of the month on the street nearest the point, within CRIME_METRES. */
    @SuppressWarnings("unchecked")
    private static List<Object> crimes(Map<String, Object> data, String month, double lat, double lng) {
        Map<String, Object> nearest = null;
        double best = CRIME_METRES;
        for (Map<String, Object> p : (List<Map<String, Object>>) data.get("crime_points")) {
            double d = StubServer.metres(lat, lng, StubServer.num(p, "latitude"), StubServer.num(p, "longitude"));
            if (d <= best) {
                best = d;
                nearest = p;
            }
        }
        List<Object> crimes = new ArrayList<>();
        if (nearest == null) {
            return crimes;
        }
        int n = 0;
        for (Map<String, Object> c : (List<Map<String, Object>>) nearest.get("crimes")) {
            n++;
            if (!month((int) StubServer.num(c, "months_ago")).equals(month)) {
                continue;
            }
            Map<String, Object> street = new LinkedHashMap<>();
            street.put("id", nearest.get("id"));
            street.put("name", nearest.get("street"));
            Map<String, Object> location = new LinkedHashMap<>();
            location.put("latitude", String.valueOf(nearest.get("latitude")));
            location.put("longitude", String.valueOf(nearest.get("longitude")));
            location.put("street", street);
            Map<String, Object> crime = new LinkedHashMap<>();
            crime.put("category", c.get("category"));
            crime.put("location_type", "Force");
            crime.put("location", location);
            crime.put("context", "");
            crime.put("id", StubServer.num(nearest, "id") * 100 + n);
            crime.put("month", month);
            if (c.get("outcome") != null) {
                Map<String, Object> outcome = new LinkedHashMap<>();
                outcome.put("category", c.get("outcome"));
                outcome.put("date", month);
                crime.put("outcome_status", outcome);
            }
            crimes.add(crime);
        }
        return crimes;
    }

    /**
     * The establishments whose name and address hold the first two segments ("^" for any), of the
     * business type in the fourth ("0" or "^" for any), nearest the longitude and latitude first,
     * a page of the given size.
     */
    @SuppressWarnings("unchecked")
    static Map<String, Object> hygiene(String[] segments) throws IOException {
        String name = URLDecoder.decode(segments[0], StandardCharsets.UTF_8).toLowerCase(Locale.ROOT);
        String address = URLDecoder.decode(segments[1], StandardCharsets.UTF_8).toLowerCase(Locale.ROOT);
        String type = segments[3];
        double lng = Double.parseDouble(segments[5]);
        double lat = Double.parseDouble(segments[6]);
        int page = Integer.parseInt(segments[7]);
        int size = Integer.parseInt(segments[8]);
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> e : (List<Map<String, Object>>) StubServer.data("hygiene.json")) {
            String where = (e.get("AddressLine1") + " " + e.get("AddressLine3") + " " + e.get("PostCode")).toLowerCase(Locale.ROOT);
            if ((name.equals("^") || String.valueOf(e.get("BusinessName")).toLowerCase(Locale.ROOT).contains(name))
                    && (address.equals("^") || where.contains(address))
                    && (type.equals("0") || type.equals("^") || type.equals(e.get("BusinessTypeID")))) {
                found.add(e);
            }
        }
        found.sort(Comparator.comparingDouble(e -> StubServer.metres(lat, lng, StubServer.num(e, "Geocode", "Latitude"), StubServer.num(e, "Geocode", "Longitude"))));
        List<Map<String, Object>> shown = found.subList(Math.min((page - 1) * size, found.size()), Math.min(page * size, found.size()));
        Map<String, Object> header = new LinkedHashMap<>();
        header.put("ExtractDate", java.time.LocalDate.now(ZoneOffset.UTC).toString());
        header.put("ItemCount", Integer.toString(found.size()));
        header.put("ReturnCode", "Success");
        header.put("PageNumber", Integer.toString(page));
        header.put("PageSize", Integer.toString(size));
        header.put("PageCount", Integer.toString((found.size() + size - 1) / size));
        Map<String, Object> collection = new LinkedHashMap<>();
        collection.put("EstablishmentDetail", shown.isEmpty() ? null : new ArrayList<>(shown));
        Map<String, Object> establishments = new LinkedHashMap<>();
        establishments.put("Header", header);
        establishments.put("EstablishmentCollection", collection);
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("FHRSEstablishment", establishments);
        return reply;
    }
}
