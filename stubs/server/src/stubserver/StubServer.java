// The replacement web server (stubs/server): stands in for the web services the app calls, on
// this machine, with the JDK alone. stubs/hosts maps each service's host name to 127.0.0.1; the
// server listens there on port 80 and, with the self-signed stubs/keystore.p12, on 443, picks the
// service by the Host header and computes each answer from the request and the data files in
// stubs/server/data.
package stubserver;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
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
import java.util.concurrent.ExecutorService;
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
    private static final ExecutorService WORKERS = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stubserver");
        t.setDaemon(true);
        return t;
    });
    private static boolean started;

    static {
        SERVICES.put("maps.googleapis.com", new Maps());
        SERVICES.put("content.cynoria.example", new Content());
        SERVICES.put("www.eventbriteapi.com", new Events());
        SERVICES.put("api.songkick.com", new Events());
        SERVICES.put("data.police.uk", new LocalInfo());
        SERVICES.put("ratings.food.gov.uk", new LocalInfo());
        SERVICES.put("transportapi.com", new Transport());
        SERVICES.put("api.geonames.org", new GeoNames());
        SERVICES.put("education.data.gov.uk", new Schools());
    }

    private StubServer() {
    }

    /** Starts the server once per JVM; later calls do nothing. */
    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        listen(new ServerSocket(), Integer.getInteger("stubserver.http", 80));
        listen(tls().getServerSocketFactory().createServerSocket(), Integer.getInteger("stubserver.https", 443));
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

    /**
     * Accepts connections on 127.0.0.1 at the port. The server reads the request line itself
     * rather than through com.sun.net.httpserver, which refuses the raw '|' that the app's
     * Places URLs carry between types.
     */
    private static void listen(ServerSocket socket, int port) throws IOException {
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress("127.0.0.1", port));
        Thread acceptor = new Thread(() -> {
            while (true) {
                try {
                    Socket connection = socket.accept();
                    WORKERS.execute(() -> exchange(connection));
                } catch (IOException e) {
                    return;
                }
            }
        }, "stubserver");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Answers one GET request and closes the connection. */
    private static void exchange(Socket connection) {
        try (Socket c = connection) {
            BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.ISO_8859_1));
            // The method is never checked, so every method is answered as a GET, and a request
            // body is left unread.
            String[] requestLine = String.valueOf(in.readLine()).split(" ");
            String host = "";
            for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) {
                if (header.regionMatches(true, 0, "Host:", 0, 5)) {
                    host = header.substring(5).trim().replaceFirst(":\\d+$", "");
                }
            }
            Reply reply;
            try {
                String target = requestLine[1];
                int q = target.indexOf('?');
                Service service = SERVICES.get(host);
                reply = service == null ? Reply.notFound()
                        : service.handle(new Request(q < 0 ? target : target.substring(0, q), q < 0 ? null : target.substring(q + 1)));
            } catch (Exception e) {
                reply = new Reply(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
            OutputStream out = c.getOutputStream();
            // Every answer closes the connection, and every status other than 200 carries the
            // reason phrase Error.
            out.write(("HTTP/1.1 " + reply.status + (reply.status == 200 ? " OK" : " Error") + "\r\nContent-Type: " + reply.type
                    + "\r\nContent-Length: " + reply.body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(reply.body);
            out.flush();
        } catch (IOException e) {
            // the client went away
        }
    }

    /** A data file of stubs/server/data, parsed. */
    static Object data(String name) throws IOException {
        return Json.parse(new String(Files.readAllBytes(DATA.resolve(name)), StandardCharsets.UTF_8));
    }

    /** A file of stubs/server/data as it is, or a 404 where there is none. */
    static Reply file(String name, String type) throws IOException {
        Path file = DATA.resolve(name);
        return Files.isRegularFile(file) ? new Reply(200, type, Files.readAllBytes(file)) : Reply.notFound();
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
