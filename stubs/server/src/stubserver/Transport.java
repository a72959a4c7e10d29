// Part of the replacement web server (stubs/server): transportapi.com, train stations, bus stops
// and tube stations near a point, and live departures for a station or stop worked out from the
// timetables in data/transport.json (first and last times of day and a frequency) for London's
// time now.
package stubserver;

import java.io.IOException;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Transport implements StubServer.Service {

    /** How many departures a live board lists. */
    static final int BOARD = 8;

    @Override
    public StubServer.Reply handle(StubServer.Request request) throws IOException {
        // app_id and app_key are never read, though the real Transport API requires them on every
        // request.
        String[] path = request.path.replaceFirst("^/v3/uk/", "").split("/");
        if (path.length == 3 && path[1].equals("stations") || path.length == 3 && path[1].equals("stops")) {
            return StubServer.Reply.json(near(path[0], request));
        }
        if (path.length == 4 && path[3].equals("live.json")) {
            Map<String, Object> live = live(path[0], path[2]);
            return live == null ? StubServer.Reply.notFound() : StubServer.Reply.json(live);
        }
        return StubServer.Reply.notFound();
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> places(String mode) throws IOException {
        return (List<Map<String, Object>>) StubServer.at(StubServer.data("transport.json"), mode);
    }

    /** The stations or stops of the mode nearest lat/lon, with their distance in metres, rpp a page. */
    static Map<String, Object> near(String mode, StubServer.Request request) throws IOException {
        double lat = request.number("lat", 0);
        double lon = request.number("lon", 0);
        int page = (int) request.number("page", 1);
        int rpp = (int) request.number("rpp", 10);
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> p : places(mode)) {
            Map<String, Object> item = new LinkedHashMap<>(p);
            item.remove("services");
            item.put("mode", mode);
            item.put("distance", Math.round(StubServer.metres(lat, lon, StubServer.num(p, "latitude"), StubServer.num(p, "longitude"))));
            found.add(item);
        }
        found.sort(Comparator.comparingDouble(p -> StubServer.num(p, "distance")));
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("request_time", now().toOffsetDateTime().toString());
        reply.put("searchlat", lat);
        reply.put("searchlon", lon);
        reply.put("page", page);
        reply.put("rpp", rpp);
        reply.put("total", found.size());
        reply.put(mode.equals("bus") ? "stops" : "stations",
                new ArrayList<>(found.subList(Math.min((page - 1) * rpp, found.size()), Math.min(page * rpp, found.size()))));
        return reply;
    }

    /** The next departures from the station code or stop atcocode, soonest first. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> live(String mode, String code) throws IOException {
        for (Map<String, Object> p : places(mode)) {
            if (!code.equals(p.get("station_code")) && !code.equals(p.get("atcocode"))) {
                continue;
            }
            ZonedDateTime now = now();
            List<Map<String, Object>> board = new ArrayList<>();
            for (Map<String, Object> s : (List<Map<String, Object>>) p.get("services")) {
                int every = (int) StubServer.num(s, "every");
                // today's timetable, then tomorrow's, so that late at night the first trains show
                for (int day = 0, n = 0; day < 2 && n < BOARD; day++) {
                    ZonedDateTime t = now.toLocalDate().plusDays(day).atTime(LocalTime.parse((String) s.get("first"))).atZone(now.getZone());
                    ZonedDateTime last = t.with(LocalTime.parse((String) s.get("last")));
                    for (; n < BOARD && !t.isAfter(last); t = t.plusMinutes(every)) {
                        if (!t.isBefore(now)) {
                            board.add(departure(mode, s, t, now));
                            n++;
                        }
                    }
                }
            }
            board.sort(Comparator.comparing(d -> (ZonedDateTime) d.get("at")));
            List<Map<String, Object>> soonest = new ArrayList<>(board.subList(0, Math.min(BOARD, board.size())));
            soonest.forEach(d -> d.remove("at"));
            Map<String, Object> departures = new LinkedHashMap<>();
            departures.put("all", soonest);
            Map<String, Object> reply = new LinkedHashMap<>();
            reply.put("request_time", now().toOffsetDateTime().toString());
            if (mode.equals("train")) {
                reply.put("station_code", p.get("station_code"));
                reply.put("station_name", p.get("name"));
            } else {
                reply.put("atcocode", p.get("atcocode"));
                reply.put("name", p.get("name"));
            }
            reply.put("departures", departures);
            return reply;
        }
        return null;
    }

    private static Map<String, Object> departure(String mode, Map<String, Object> service, ZonedDateTime t, ZonedDateTime now) {
        String hhmm = t.format(DateTimeFormatter.ofPattern("HH:mm"));
        long minutes = java.time.Duration.between(now, t).toMinutes();
        Map<String, Object> d = new LinkedHashMap<>(service);
        d.remove("first");
        d.remove("last");
        d.remove("every");
        d.put("at", t);
        d.put("mode", mode);
        d.put("aimed_departure_time", hhmm);
        d.put("expected_departure_time", hhmm);
        d.put("source", "Timetable");
        if (mode.equals("train")) {
            d.put("origin_name", service.get("origin"));
            d.put("destination_name", service.get("destination"));
            // Every train is ON TIME and its expected time equals its aimed time from the
            // timetable, whereas the real live board reports delays and changes from live data.
            d.put("status", "ON TIME");
            d.put("best_departure_estimate_mins", minutes);
        } else {
            d.put("best_departure_estimate", hhmm);
        }
        return d;
    }

    private static ZonedDateTime now() {
        return ZonedDateTime.now(ZoneId.of("Europe/London"));
    }
}
