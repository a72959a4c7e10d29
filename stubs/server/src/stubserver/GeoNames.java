// Part of the replacement web server (stubs/server): api.geonames.org, Wikipedia articles within
// the radius (km) of a point, nearest first, at most maxRows, from data/wikipedia.json.
package stubserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class GeoNames implements StubServer.Service {
    @Override
    public StubServer.Reply handle(StubServer.Request request) throws IOException {
        if (!request.path.equals("/findNearbyWikipediaJSON")) {
            return StubServer.Reply.notFound();
        }
        // Only lat, lng, radius and maxRows are read here, and the username parameter, which the
        // real GeoNames web service needs on every request, is not checked.
        double lat = request.number("lat", 0);
        double lng = request.number("lng", 0);
        double radiusKm = request.number("radius", 10);
        int maxRows = (int) request.number("maxRows", 5);
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> article : StubServer.list("wikipedia.json")) {
            double km = StubServer.metres(lat, lng, StubServer.num(article, "lat"), StubServer.num(article, "lng")) / 1000;
            if (km <= radiusKm) {
                Map<String, Object> a = new LinkedHashMap<>(article);
                a.put("distance", String.format("%.4f", km));
                found.add(a);
            }
        }
        found.sort(Comparator.comparingDouble(a -> Double.parseDouble((String) a.get("distance"))));
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("geonames", new ArrayList<>(found.subList(0, Math.min(maxRows, found.size()))));
        return StubServer.Reply.json(reply);
    }
}
