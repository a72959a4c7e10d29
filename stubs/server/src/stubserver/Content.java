// Part of the replacement web server (stubs/server): the app's own content server (server_path).
// It answers from the files under data/content; a name ending in .gz is that file gzipped, read
// from the .json file of the same name.
package stubserver;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

final class Content implements StubServer.Service {
    @Override
    public StubServer.Reply handle(StubServer.Request request) throws IOException {
        Path file = StubServer.DATA.resolve("content").resolve(request.path.substring(1));
        if (Files.isRegularFile(file)) {
            return new StubServer.Reply(200, type(file.toString()), Files.readAllBytes(file));
        }
        String name = file.getFileName().toString();
        if (name.endsWith(".gz")) {
            Path json = file.resolveSibling(name.substring(0, name.length() - 3) + ".json");
            if (Files.isRegularFile(json)) {
                return new StubServer.Reply(200, "application/gzip", StubServer.gzip(Files.readAllBytes(json)));
            }
        }
        return StubServer.Reply.notFound();
    }

    private static String type(String name) {
        return name.endsWith(".json") ? "application/json; charset=utf-8"
                : name.endsWith(".png") ? "image/png"
                : name.endsWith(".jpg") ? "image/jpeg"
                : name.endsWith(".xml") ? "application/rss+xml; charset=utf-8"
                : name.endsWith(".html") ? "text/html; charset=utf-8"
                : "application/octet-stream";
    }
}
