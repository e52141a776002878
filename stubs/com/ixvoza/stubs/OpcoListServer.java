/*
 * STAND-IN (test/dev only) for the operator-list server that the link app's ContactsService fetches
 * (res/values/link.xml link_opco_list_url). An HTTP server on 127.0.0.1:18082 holding the list of
 * enabled operators: GET (any path) answers it as
 * {"timestamp": "...", "enabled_opcos": [{"name", "country", "mcc", "mnc"}, ...]};
 * PUT or POST of a JSON in that form replaces the list, and the timestamp becomes the time of the
 * change. It starts with the list of src/main/assets/enabled_opcos.json, when that file is there.
 */
package com.ixvoza.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class OpcoListServer {

    public static final int PORT = 18082;

    private static HttpServer server;
    private static JSONArray opcos = new JSONArray();
    private static String timestamp = "";

    private OpcoListServer() {
    }

    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        File initial = new File("src/main/assets/enabled_opcos.json");
        if (initial.isFile()) {
            try {
                setList(new JSONObject(new String(Files.readAllBytes(initial.toPath()), StandardCharsets.UTF_8)));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
        // when another class loader (Robolectric sandbox) serves it, its list is changed through PUT
        server = Servers.start(PORT, OpcoListServer::handle);
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** Replaces the list held with the enabled_opcos of a JSON in the served form. */
    public static synchronized void setList(JSONObject list) throws JSONException {
        JSONArray in = list.optJSONArray("enabled_opcos");
        JSONArray out = new JSONArray();
        for (int i = 0; in != null && i < in.length(); i++) {
            JSONObject o = in.getJSONObject(i);
            out.put(new JSONObject().put("name", o.optString("name")).put("country", o.optString("country"))
                    .put("mcc", o.optString("mcc")).put("mnc", o.optString("mnc")));
        }
        opcos = out;
        timestamp = list.has("timestamp") ? list.optString("timestamp") : String.valueOf(System.currentTimeMillis() / 1000);
    }

    private static synchronized String listJson() throws JSONException {
        return new JSONObject().put("timestamp", timestamp).put("enabled_opcos", opcos).toString();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        int status;
        String body = "";
        try {
            String method = exchange.getRequestMethod();
            if ("GET".equals(method)) {
                status = 200;
                body = listJson();
            } else if ("PUT".equals(method) || "POST".equals(method)) {
                JSONObject list = new JSONObject(read(exchange.getRequestBody()));
                list.remove("timestamp");
                setList(list);
                status = 200;
                body = listJson();
            } else {
                status = 405;
            }
        } catch (JSONException e) {
            status = 400;
            body = String.valueOf(e.getMessage());
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) > 0; ) {
            buffer.write(chunk, 0, n);
        }
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }
}
