/*
 * STAND-IN (test/dev only): the analytics server of SecLib's Configuration.Env, on
 * 127.0.0.1:18083. GET /config answers the remote configuration (the links where events are
 * submitted, with and without a known user); POST /events/user and /events/anonymous take the
 * JSON array of events (gzip or plain) and store them with the subject they were sent for.
 * GET /stub/uploads lists what is stored, so that getUploads() reads the running server's store
 * whichever class loader or process started it.
 */
package com.ixvoza.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

public final class AnalyticsServer {

    public static final int PORT = 18083;
    private static final String BASE = "http://127.0.0.1:" + PORT;
    private static final String RELS = "http://a42.ixvoza.com/rels/sec/";

    /** One upload received: the subject (user) header, anonymous or not, and the JSON array */
    public static final class Upload {
        public final String subject;
        public final boolean anonymous;
        public final String events;

        Upload(String subject, boolean anonymous, String events) {
            this.subject = subject;
            this.anonymous = anonymous;
            this.events = events;
        }
    }

    private static HttpServer sServer;
    private static final List<Upload> sUploads = new ArrayList<Upload>();

    private AnalyticsServer() {
    }

    public static synchronized void start() {
        if (sServer == null) {
            sServer = Servers.start(PORT, AnalyticsServer::serve);
        }
    }

    public static synchronized void stop() {
        if (sServer != null) {
            sServer.stop(0);
            sServer = null;
        }
    }

    /** The uploads the running server has stored, oldest first */
    public static List<Upload> getUploads() {
        List<Upload> uploads = new ArrayList<Upload>();
        for (String line : fetch("/stub/uploads").split("\n")) {
            String[] fields = line.split("\t", 3);
            if (fields.length == 3) {
                uploads.add(new Upload(fields[0].length() == 0 ? null : fields[0], Boolean.parseBoolean(fields[1]), fields[2]));
            }
        }
        return uploads;
    }

    private static String fetch(String path) {
        try {
            return get(path);
        } catch (IOException e) {
            // the server used was another process's and has gone: serve from here
            start();
            try {
                return get(path);
            } catch (IOException again) {
                throw new IllegalStateException("Analytics stand-in not reachable on " + PORT, again);
            }
        }
    }

    private static String get(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(BASE + path).openConnection();
        try {
            if (connection.getResponseCode() != 200) {
                throw new IllegalStateException("Port " + PORT + " is not the analytics stand-in");
            }
            return read(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }

    private static void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status;
        String body = "";
        String method = exchange.getRequestMethod();
        if ("GET".equals(method) && path.equals("/config")) {
            status = 200;
            body = "{\"links\":{"
                    + "\"" + RELS + "submit-events\":{\"href\":\"" + BASE + "/events/user\"},"
                    + "\"" + RELS + "submit-events-anonymously\":{\"href\":\"" + BASE + "/events/anonymous\"}}}";
            exchange.getResponseHeaders().set("Cache-Control", "max-age=86400");
        } else if ("GET".equals(method) && path.equals("/stub/uploads")) {
            status = 200;
            StringBuilder list = new StringBuilder();
            synchronized (AnalyticsServer.class) {
                for (Upload upload : sUploads) {
                    list.append(upload.subject == null ? "" : upload.subject).append('\t').append(upload.anonymous)
                            .append('\t').append(upload.events.replace('\n', ' ')).append('\n');
                }
            }
            body = list.toString();
        } else if ("POST".equals(method) && path.startsWith("/events/")) {
            InputStream in = exchange.getRequestBody();
            if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                in = new GZIPInputStream(in);
            }
            String events = read(in).trim();
            if (events.startsWith("[") && events.endsWith("]")) {
                synchronized (AnalyticsServer.class) {
                    sUploads.add(new Upload(exchange.getRequestHeaders().getFirst("x-vf-trace-subject-id"),
                            path.endsWith("/anonymous"), events));
                }
                status = 204;
            } else {
                status = 400;
            }
        } else {
            status = 404;
        }
        byte[] out = body.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        OutputStream os = exchange.getResponseBody();
        os.write(out);
        os.close();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}
