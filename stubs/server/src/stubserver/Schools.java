// Part of the replacement web server (stubs/server): education.data.gov.uk, the schools whose
// labels match the query (as phaseOfEducation.label=Primary) inside min/max lat and long, a page
// (_page from 0, _pageSize) at a time, from data/schools.json.
package stubserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Schools implements StubServer.Service {
    @Override
    public StubServer.Reply handle(StubServer.Request request) throws IOException {
        if (!request.path.equals("/doc/school.json")) {
            return StubServer.Reply.notFound();
        }
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> school : StubServer.list("schools.json")) {
            double lat = StubServer.num(school, "lat");
            double lng = StubServer.num(school, "lng");
            boolean keep = lat >= request.number("min-lat", -90) && lat <= request.number("max-lat", 90)
                    && lng >= request.number("min-long", -180) && lng <= request.number("max-long", 180);
            // Only keys ending in .label act as property filters here; the Linked Data API also
            // filters on other property paths given as query keys, but this stub only copies those
            // into the next link.
            for (Map.Entry<String, String> q : request.query.entrySet()) {
                if (q.getKey().endsWith(".label")) {
                    keep &= q.getValue().equals(StubServer.at(school, q.getKey().split("\\.")[0], "label"));
                }
            }
            if (keep) {
                found.add(school);
            }
        }
        int size = (int) request.number("_pageSize", 10);
        int page = (int) request.number("_page", 0);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("itemsPerPage", size);
        result.put("page", page);
        result.put("startIndex", page * size + 1);
        result.put("items", new ArrayList<>(found.subList(Math.min(page * size, found.size()), Math.min(page * size + size, found.size()))));
        if (found.size() > page * size + size) {
            StringBuilder next = new StringBuilder("http://education.data.gov.uk/doc/school.json?_page=" + (page + 1));
            request.query.forEach((k, v) -> next.append(k.equals("_page") ? "" : "&" + k + "=" + v.replace(' ', '+')));
            result.put("next", next.toString());
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("format", "linked-data-api");
        reply.put("result", result);
        return StubServer.Reply.json(reply);
    }
}
