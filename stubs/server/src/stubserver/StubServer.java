// The replacement web server (stubs/server): stands in for the web services the app calls, on
// this machine. stubs/hosts maps each service's host name to 127.0.0.1; the server listens there
// on port 80 and, with the self-signed stubs/keystore.p12, on 443, picks the service by the Host
// header and computes each answer from the request and the data files in stubs/server/data.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {

    /** One replaced web service: answers a request to its host. */
    interface Service {
        Reply handle(Request request) throws IOException;
    }

    /** A request: its path and its decoded query parameters. */
    static final class Request {
        final String path;
        final Map<String, String> query = new LinkedHashMap<>();

        Request(String path, String rawQuery) {
            this.path = path;
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    int eq = pair.indexOf('=');
                    String key = eq < 0 ? pair : pair.substring(0, eq);
                    String value = eq < 0 ? "" : pair.substring(eq + 1);
                    query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
                }
            }
        }

        String param(String name, String otherwise) {
            String v = query.get(name);
            return v == null || v.isEmpty() ? otherwise : v;
        }

        double number(String name, double otherwise) {
            try {
                return Double.parseDouble(param(name, ""));
            } catch (NumberFormatException e) {
                return otherwise;
            }
        }
    }

    /** An answer: status, content type and body. */
    static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply json(Object value) {
            return new Reply(200, "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
        }

        static Reply notFound() {
            return new Reply(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    static final Path DATA = Paths.get(System.getProperty("stubserver.data", "stubs/server/data"));
    private static final Map<String, Service> SERVICES = new HashMap<>();
    private static boolean started;

    static {
        SERVICES.put("maps.googleapis.com", new Maps());
        SERVICES.put("content.cynoria.example", new Content());
    }

    private StubServer() {
    }

    /** Starts the server once per JVM; later calls do nothing. */
    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        InetSocketAddress http = new InetSocketAddress("127.0.0.1", Integer.getInteger("stubserver.http", 80));
        InetSocketAddress https = new InetSocketAddress("127.0.0.1", Integer.getInteger("stubserver.https", 443));
        HttpServer plain = HttpServer.create(http, 0);
        HttpsServer secure = HttpsServer.create(https, 0);
        secure.setHttpsConfigurator(new HttpsConfigurator(tls()));
        for (HttpServer server : new HttpServer[] {plain, secure}) {
            server.createContext("/", StubServer::exchange);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stubserver");
                t.setDaemon(true);
                return t;
            }));
            server.start();
        }
        started = true;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stub server listening on 127.0.0.1:80 and :443");
        Thread.currentThread().join();
    }

    private static SSLContext tls() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("stubserver.keystore", "stubs/keystore.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private static void exchange(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            Service service = SERVICES.get(host);
            reply = service == null ? Reply.notFound()
                    : service.handle(new Request(ex.getRequestURI().getPath(), ex.getRequestURI().getRawQuery()));
        } catch (Exception e) {
            reply = new Reply(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }

    /** A data file of stubs/server/data, parsed. */
    static Object data(String name) throws IOException {
        return Json.parse(new String(Files.readAllBytes(DATA.resolve(name)), StandardCharsets.UTF_8));
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> list(String name) throws IOException {
        return (List<Map<String, Object>>) data(name);
    }

    static byte[] gzip(byte[] bytes) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(buffer)) {
            out.write(bytes);
        }
        return buffer.toByteArray();
    }

    /** Great-circle distance in metres. */
    static double metres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** A value inside nested maps, by keys. */
    @SuppressWarnings("unchecked")
    static Object at(Object value, String... keys) {
        for (String key : keys) {
            if (!(value instanceof Map)) {
                return null;
            }
            value = ((Map<String, Object>) value).get(key);
        }
        return value;
    }

    static double num(Object value, String... keys) {
        Object v = at(value, keys);
        return v instanceof Number ? ((Number) v).doubleValue() : 0;
    }
}
