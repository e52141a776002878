/*
 * Stand-in for the operator's SyncML server, which cannot be had here. A small SyncML 1.2 server on
 * 127.0.0.1:18081 that takes the client's WBXML messages over HTTP POST (decoded and encoded with
 * kXML2's SyncML code pages), authenticates the sync account (basic, or MD5 with a nonce, as the
 * client sends it), answers the SyncHdr and every command with its Status, stores the contacts sent
 * per account, sends back in its own Sync what the phone lacks or has stale (over as many messages
 * as the client's MaxMsgSize needs), records the client's Map and keeps the anchors, asking for a
 * slow sync when they do not match. It keeps copies of an account's contacts for the snapshots of
 * the web-service stand-in; a copy put back is what each of the account's phones holds after its
 * next sync (what a phone sends then is not taken, what the copy lacks is deleted on the phone).
 */
package com.ixvoza.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.kxml2.wap.WbxmlParser;
import org.kxml2.wap.WbxmlSerializer;
import org.kxml2.wap.syncml.SyncML;
import org.xmlpull.v1.XmlPullParser;

public class SyncMLServer {
    public static final int PORT = 18081;
    private static HttpServer server;

    /** user -> password */
    public static final Map<String, String> accounts = new HashMap<>();
    /** user -> (guid -> item) */
    public static final Map<String, Map<String, Item>> stores = new HashMap<>();
    /** user/device/database -> state of that client database */
    private static final Map<String, Client> clients = new HashMap<>();
    /** device -> nonce for its next MD5 credential */
    private static final Map<String, String> nonces = new HashMap<>();
    private static final Map<String, Session> sessions = new HashMap<>();
    private static int nextVersion = 1;
    private static final Map<String, Integer> quotas = new HashMap<>();
    /** user -> the changes the client sent in its last session ("Add luid", "Replace luid", "Delete luid") */
    public static final Map<String, List<String>> received = new HashMap<>();
    /** user -> time of the last session that sent its Sync */
    private static final Map<String, Long> lastSyncs = new HashMap<>();

    public static class Item {
        public String data;
        public String type;
        int version;
    }

    private static class Client {
        String anchor;
        /** luid -> guid, and the version of each item that the client holds */
        final Map<String, String> luids = new LinkedHashMap<>();
        final Map<String, Integer> versions = new HashMap<>();
        /** the account's contacts were put back from a copy since this database's last sync */
        boolean restored;
    }

    private static class Session {
        String user;
        int msgId;
        int alert;
        String serverDb, clientDb;
        Client client;
        boolean serverSyncSent;
        boolean serverSyncStarted;
        int maxMsgSize;
        boolean syncReceived;
        final Map<String, String> sentGuids = new HashMap<>();
    }

    public static synchronized void start() throws Exception {
        if (server == null) {
            server = Servers.start(PORT, SyncMLServer::handle);
        }
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    static synchronized void addAccount(String user, String password) {
        accounts.put(user, password);
    }

    /** Limits the number of contacts the account may hold; an item past it is refused (420, device full). */
    public static synchronized void setQuota(String user, int items) {
        quotas.put(user, items);
    }

    /** Loses what the server knew of the account's devices (anchors and mappings), as after a server reset. */
    public static synchronized void forgetDevices(String user) {
        clients.keySet().removeIf(key -> key.startsWith(user + "/"));
    }

    public static synchronized Map<String, Item> store(String user) {
        return stores.computeIfAbsent(user, u -> new LinkedHashMap<>());
    }

    /** A copy of the account's contacts, as a snapshot keeps them. */
    public static synchronized Map<String, Item> copy(String user) {
        Map<String, Item> copy = new LinkedHashMap<>();
        for (Map.Entry<String, Item> e : store(user).entrySet()) {
            copy.put(e.getKey(), copyOf(e.getValue()));
        }
        return copy;
    }

    /** The item as a new version: a phone that holds an older one is sent it again. */
    private static Item copyOf(Item item) {
        Item copy = new Item();
        copy.data = item.data;
        copy.type = item.type;
        copy.version = nextVersion++;
        return copy;
    }

    /** Puts a copy back as the account's contacts: the next sync of each of its phones makes it hold exactly them. */
    public static synchronized void restore(String user, Map<String, Item> copy) {
        Map<String, Item> store = store(user);
        store.clear();
        for (Map.Entry<String, Item> e : copy.entrySet()) {
            store.put(e.getKey(), copyOf(e.getValue()));
        }
        for (Map.Entry<String, Client> e : clients.entrySet()) {
            if (e.getKey().startsWith(user + "/")) {
                e.getValue().restored = true;
            }
        }
    }

    /** Time of the account's last backup, or null when it has none */
    public static synchronized Long lastSync(String user) {
        return lastSyncs.get(user);
    }

    /** A change made on the server's side: the next two-way sync sends the item to the client again. */
    public static synchronized void edit(String user, String guid, String data) {
        Item item = store(user).get(guid);
        item.data = data;
        item.version = nextVersion++;
    }

    private static void handle(HttpExchange exchange) {
        try {
            byte[] body = readAll(exchange.getRequestBody());
            byte[] answer;
            synchronized (SyncMLServer.class) {
                answer = answer(parse(body));
            }
            exchange.getResponseHeaders().set("Content-Type", "application/vnd.syncml+wbxml");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                exchange.sendResponseHeaders(500, -1);
            } catch (Exception ignored) {
            }
        } finally {
            exchange.close();
        }
    }

    // ---- the SyncML rules ----

    static byte[] answer(Node msg) throws Exception {
        Node hdr = msg.child("SyncHdr");
        Node body = msg.child("SyncBody");
        String sessionId = hdr.text("SessionID");
        String device = hdr.text("Source", "LocURI");
        String key = device + "/" + sessionId;
        Session session = sessions.get(key);
        // the client's first message opens a new session, even under a session id it used before
        if (session == null || "1".equals(hdr.text("MsgID"))) {
            session = new Session();
            sessions.put(key, session);
        }
        Out out = new Out();
        out.header(hdr, ++session.msgId);
        String maxMsgSize = hdr.text("Meta", "MaxMsgSize");
        if (maxMsgSize != null) {
            session.maxMsgSize = Integer.parseInt(maxMsgSize.trim());
        }

        String hdrStatus;
        String challengeType = null;
        if (session.user != null) {
            hdrStatus = "200";
        } else {
            Node cred = hdr.child("Cred");
            String user = authenticate(cred, hdr, device);
            if (user != null) {
                session.user = user;
                hdrStatus = "212";
            } else {
                hdrStatus = cred == null ? "407" : "401";
                String type = cred == null ? null : cred.text("Meta", "Type");
                challengeType = type != null && type.contains("basic") ? "syncml:auth-basic" : "syncml:auth-md5";
            }
        }
        out.status(hdr.text("MsgID"), "0", "SyncHdr", hdr.text("Target", "LocURI"), device, hdrStatus);
        if (challengeType != null) {
            String nonce = Base64.getEncoder().encodeToString(UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8));
            nonces.put(device, nonce);
            out.s.startTag(null, "Chal").startTag(null, "Meta");
            out.leaf("Type", challengeType);
            out.leaf("Format", "b64");
            if (challengeType.endsWith("md5")) {
                out.leaf("NextNonce", nonce);
            }
            out.s.endTag(null, "Meta").endTag(null, "Chal");
        }
        out.s.endTag(null, "Status");

        boolean isFinal = body.child("Final") != null;
        for (Node cmd : body.kids) {
            if (cmd.name.equals("Final") || cmd.name.equals("Status")) {
                continue;
            }
            if (session.user == null) {
                out.status(hdr.text("MsgID"), cmd.text("CmdID"), cmd.name, null, null, "407");
                out.s.endTag(null, "Status");
                continue;
            }
            command(session, device, hdr.text("MsgID"), cmd, out);
        }
        // the server's Sync goes out over as many messages as the client's MaxMsgSize asks for
        boolean serverSyncNow = session.user != null && session.client != null && !session.serverSyncSent
                && (isFinal && body.child("Sync") != null || session.serverSyncStarted) && sendsToClient(session.alert);
        if (serverSyncNow) {
            serverSync(session, out);
        }
        if (session.user == null || (serverSyncNow ? session.serverSyncSent : isFinal)) {
            out.s.startTag(null, "Final").endTag(null, "Final");
        }
        if (session.user == null) {
            sessions.remove(key);
        }
        return out.finish();
    }

    private static String authenticate(Node cred, Node hdr, String device) throws Exception {
        if (cred == null || cred.text("Data") == null) {
            return null;
        }
        String type = cred.text("Meta", "Type");
        if (type != null && type.contains("basic")) {
            String pair = new String(Base64.getDecoder().decode(cred.text("Data").trim()), StandardCharsets.UTF_8);
            int colon = pair.indexOf(':');
            if (colon < 0) {
                return null;
            }
            String user = pair.substring(0, colon);
            String password = accounts.get(user);
            return password != null && password.equals(pair.substring(colon + 1)) ? user : null;
        }
        String user = hdr.text("Source", "LocName");
        String password = user == null ? null : accounts.get(user);
        String nonce = nonces.get(device);
        if (password == null || nonce == null) {
            return null;
        }
        String nonceText = new String(Base64.getDecoder().decode(nonce), StandardCharsets.UTF_8);
        return md5Credential(user, password, nonceText).equals(cred.text("Data").trim()) ? user : null;
    }

    /** OMA SyncML MD5 credential: b64(md5(b64(md5(user:password)):nonce)). */
    public static String md5Credential(String user, String password, String nonce) throws Exception {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        String inner = Base64.getEncoder().encodeToString(md5.digest((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
        return Base64.getEncoder().encodeToString(md5.digest((inner + ":" + nonce).getBytes(StandardCharsets.UTF_8)));
    }

    private static boolean sendsToClient(int alert) {
        return alert == 200 || alert == 201 || alert == 204 || alert == 205 || alert == 206 || alert == 207
                || alert == 209 || alert == 210;
    }

    private static void command(Session session, String device, String msgRef, Node cmd, Out out) throws Exception {
        String cmdId = cmd.text("CmdID");
        switch (cmd.name) {
        case "Alert": {
            int code = Integer.parseInt(cmd.text("Data").trim());
            Node item = cmd.child("Item");
            if (code == 222 || item == null) {
                out.status(msgRef, cmdId, "Alert", null, null, "200");
                out.s.endTag(null, "Status");
                return;
            }
            session.serverDb = item.text("Target", "LocURI");
            session.clientDb = item.text("Source", "LocURI");
            String last = item.text("Meta", "Anchor", "Last");
            String next = item.text("Meta", "Anchor", "Next");
            session.client = clients.computeIfAbsent(session.user + "/" + device + "/" + session.serverDb, k -> new Client());
            boolean normal = code == 200 || code == 202 || code == 204 || code == 206 || code == 207 || code == 209;
            boolean anchorsMatch = session.client.anchor != null && session.client.anchor.equals(last);
            String status = "200";
            if (normal && !anchorsMatch) {
                status = "508";
                code = 201;
            }
            // after a restore a slow sync keeps what the phone holds mapped, to replace or delete it
            if (code == 201 && !session.client.restored || code == 203 || code == 205) {
                session.client.luids.clear();
                session.client.versions.clear();
            }
            if (code == 203 || code == 208) {
                store(session.user).clear();
            }
            session.alert = code;
            String serverLast = session.client.anchor;
            session.client.anchor = next;
            out.status(msgRef, cmdId, "Alert", session.serverDb, session.clientDb, status);
            out.s.startTag(null, "Item").startTag(null, "Data").startTag(null, "Anchor");
            out.leaf("Next", next);
            out.s.endTag(null, "Anchor").endTag(null, "Data").endTag(null, "Item");
            out.s.endTag(null, "Status");
            out.s.startTag(null, "Alert");
            out.leaf("CmdID", Integer.toString(++out.cmdId));
            out.leaf("Data", Integer.toString(code));
            out.s.startTag(null, "Item");
            out.locUri("Target", session.clientDb);
            out.locUri("Source", session.serverDb);
            out.s.startTag(null, "Meta").startTag(null, "Anchor");
            if (serverLast != null) {
                out.leaf("Last", serverLast);
            }
            out.leaf("Next", next);
            out.s.endTag(null, "Anchor").endTag(null, "Meta");
            out.s.endTag(null, "Item").endTag(null, "Alert");
            return;
        }
        case "Sync": {
            out.status(msgRef, cmdId, "Sync", cmd.text("Target", "LocURI"), cmd.text("Source", "LocURI"), "200");
            out.s.endTag(null, "Status");
            Map<String, Item> store = store(session.user);
            List<String> log = received.computeIfAbsent(session.user, u -> new ArrayList<>());
            if (!session.syncReceived) {
                log.clear();
                session.syncReceived = true;
                lastSyncs.put(session.user, System.currentTimeMillis());
            }
            for (Node change : cmd.kids) {
                if (!change.name.equals("Add") && !change.name.equals("Replace") && !change.name.equals("Delete")) {
                    continue;
                }
                String type = change.text("Meta", "Type");
                for (Node item : change.all("Item")) {
                    String luid = item.text("Source", "LocURI");
                    if (luid == null) {
                        luid = item.text("Target", "LocURI");
                    }
                    log.add(change.name + " " + luid);
                    String guid = session.client.luids.get(luid);
                    String code;
                    if (session.client.restored) {
                        // the restored contacts stand: an item they lack is mapped to none, to be deleted on the phone
                        if (change.name.equals("Delete")) {
                            session.client.luids.remove(luid);
                        } else if (guid == null || !store.containsKey(guid)) {
                            session.client.luids.put(luid, UUID.randomUUID().toString());
                        }
                        code = "200";
                    } else if (change.name.equals("Delete")) {
                        code = guid != null && store.remove(guid) != null ? "200" : "211";
                        session.client.luids.remove(luid);
                    } else {
                        String data = item.text("Data");
                        String itemType = item.text("Meta", "Type");
                        code = "200";
                        if (guid == null || !store.containsKey(guid)) {
                            guid = findSame(session, store, data);
                            code = guid != null && change.name.equals("Replace") ? "200" : "201";
                            if (guid == null) {
                                guid = UUID.randomUUID().toString();
                            }
                        }
                        Integer quota = quotas.get(session.user);
                        if (!store.containsKey(guid) && quota != null && store.size() >= quota) {
                            out.status(msgRef, change.text("CmdID"), change.name, null, luid, "420");
                            out.s.endTag(null, "Status");
                            continue;
                        }
                        Item stored = store.computeIfAbsent(guid, g -> new Item());
                        stored.data = data;
                        stored.type = itemType != null ? itemType : type;
                        stored.version = nextVersion++;
                        session.client.luids.put(luid, guid);
                        session.client.versions.put(guid, stored.version);
                    }
                    out.status(msgRef, change.text("CmdID"), change.name, null, luid, code);
                    out.s.endTag(null, "Status");
                }
            }
            return;
        }
        case "Map": {
            for (Node mapItem : cmd.all("MapItem")) {
                String guid = mapItem.text("Target", "LocURI");
                String luid = mapItem.text("Source", "LocURI");
                Item item = store(session.user).get(guid);
                if (item != null) {
                    session.client.luids.put(luid, guid);
                    session.client.versions.put(guid, item.version);
                }
            }
            out.status(msgRef, cmdId, "Map", cmd.text("Target", "LocURI"), cmd.text("Source", "LocURI"), "200");
            out.s.endTag(null, "Status");
            return;
        }
        default:
            // Put (device info), Get and the rest are taken as they are.
            out.status(msgRef, cmdId, cmd.name, null, null, "200");
            out.s.endTag(null, "Status");
        }
    }

    /** A slow sync sends every item again: one whose data the server already holds unmapped is matched, not doubled. */
    private static String findSame(Session session, Map<String, Item> store, String data) {
        for (Map.Entry<String, Item> e : store.entrySet()) {
            if (e.getValue().data != null && e.getValue().data.equals(data) && !session.client.luids.containsValue(e.getKey())) {
                return e.getKey();
            }
        }
        return null;
    }

    private static void serverSync(Session session, Out out) throws Exception {
        session.serverSyncStarted = true;
        // about half of the client's message size for the items, the rest for statuses and markup
        int budget = session.maxMsgSize > 0 ? session.maxMsgSize / 2 : Integer.MAX_VALUE;
        Map<String, Item> store = store(session.user);
        Map<String, String> guidToLuid = new HashMap<>();
        for (Map.Entry<String, String> e : session.client.luids.entrySet()) {
            guidToLuid.put(e.getValue(), e.getKey());
        }
        out.s.startTag(null, "Sync");
        out.leaf("CmdID", Integer.toString(++out.cmdId));
        out.locUri("Target", session.clientDb);
        out.locUri("Source", session.serverDb);
        for (Map.Entry<String, Item> e : store.entrySet()) {
            String luid = guidToLuid.get(e.getKey());
            Integer held = session.client.versions.get(e.getKey());
            if (luid != null && held != null && held >= e.getValue().version || session.sentGuids.containsKey(e.getKey())) {
                continue;
            }
            budget -= 100 + (e.getValue().data == null ? 0 : e.getValue().data.length());
            if (budget < 0) {
                out.s.endTag(null, "Sync");
                return;
            }
            session.sentGuids.put(e.getKey(), luid);
            String cmd = luid == null ? "Add" : "Replace";
            out.s.startTag(null, cmd);
            out.leaf("CmdID", Integer.toString(++out.cmdId));
            out.s.startTag(null, "Meta");
            out.leaf("Type", e.getValue().type != null ? e.getValue().type : "text/x-vcard");
            out.s.endTag(null, "Meta");
            out.s.startTag(null, "Item");
            if (luid != null) {
                out.locUri("Target", luid);
            }
            out.locUri("Source", e.getKey());
            out.leaf("Data", e.getValue().data);
            out.s.endTag(null, "Item").endTag(null, cmd);
            if (luid != null) {
                session.client.versions.put(e.getKey(), e.getValue().version);
            }
        }
        for (Map.Entry<String, String> e : new ArrayList<>(session.client.luids.entrySet())) {
            if (!store.containsKey(e.getValue())) {
                out.s.startTag(null, "Delete");
                out.leaf("CmdID", Integer.toString(++out.cmdId));
                out.s.startTag(null, "Item");
                out.locUri("Target", e.getKey());
                out.s.endTag(null, "Item").endTag(null, "Delete");
                session.client.luids.remove(e.getKey());
            }
        }
        session.serverSyncSent = true;
        session.client.restored = false;
        out.s.endTag(null, "Sync");
    }

    // ---- WBXML in and out ----

    /** An element of a decoded message: its name, text (or opaque data as UTF-8) and children. */
    public static class Node {
        public final String name;
        public String text;
        public final List<Node> kids = new ArrayList<>();

        Node(String name) {
            this.name = name;
        }

        public Node child(String childName) {
            for (Node kid : kids) {
                if (kid.name.equals(childName)) {
                    return kid;
                }
            }
            return null;
        }

        public List<Node> all(String childName) {
            List<Node> found = new ArrayList<>();
            for (Node kid : kids) {
                if (kid.name.equals(childName)) {
                    found.add(kid);
                }
            }
            return found;
        }

        public String text(String... path) {
            Node node = this;
            for (String step : path) {
                node = node.child(step);
                if (node == null) {
                    return null;
                }
            }
            return node.text;
        }
    }

    public static Node parse(byte[] wbxml) throws Exception {
        WbxmlParser parser = SyncML.createParser();
        parser.setInput(new ByteArrayInputStream(wbxml), null);
        List<Node> stack = new ArrayList<>();
        Node root = null;
        for (int event = parser.nextToken(); event != XmlPullParser.END_DOCUMENT; event = parser.nextToken()) {
            if (event == XmlPullParser.START_TAG) {
                Node node = new Node(parser.getName());
                if (stack.isEmpty()) {
                    root = node;
                } else {
                    stack.get(stack.size() - 1).kids.add(node);
                }
                stack.add(node);
            } else if (event == XmlPullParser.END_TAG) {
                stack.remove(stack.size() - 1);
            } else if (!stack.isEmpty() && (event == XmlPullParser.TEXT || event == XmlPullParser.CDSECT)) {
                append(stack.get(stack.size() - 1), parser.getText());
            } else if (!stack.isEmpty() && event == WbxmlParser.WAP_EXTENSION && parser.getWapExtensionData() instanceof byte[]) {
                append(stack.get(stack.size() - 1), new String((byte[]) parser.getWapExtensionData(), StandardCharsets.UTF_8));
            }
        }
        return root;
    }

    private static void append(Node node, String text) {
        node.text = node.text == null ? text : node.text + text;
    }

    private static class Out {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final WbxmlSerializer s = SyncML.createSerializer();
        int cmdId;

        Out() throws Exception {
            s.setOutput(bytes, null);
            s.startDocument("UTF-8", null);
            s.startTag(null, "SyncML");
        }

        void header(Node clientHdr, int msgId) throws Exception {
            s.startTag(null, "SyncHdr");
            leaf("VerDTD", "1.2");
            leaf("VerProto", "SyncML/1.2");
            leaf("SessionID", clientHdr.text("SessionID"));
            leaf("MsgID", Integer.toString(msgId));
            locUri("Target", clientHdr.text("Source", "LocURI"));
            locUri("Source", clientHdr.text("Target", "LocURI"));
            s.endTag(null, "SyncHdr");
            s.startTag(null, "SyncBody");
        }

        /** Opens a Status; the caller adds what follows Data and closes it. */
        void status(String msgRef, String cmdRef, String cmd, String targetRef, String sourceRef, String code) throws Exception {
            s.startTag(null, "Status");
            leaf("CmdID", Integer.toString(++cmdId));
            leaf("MsgRef", msgRef);
            leaf("CmdRef", cmdRef);
            leaf("Cmd", cmd);
            if (targetRef != null) {
                leaf("TargetRef", targetRef);
            }
            if (sourceRef != null) {
                leaf("SourceRef", sourceRef);
            }
            leaf("Data", code);
        }

        void locUri(String tag, String uri) throws Exception {
            s.startTag(null, tag);
            leaf("LocURI", uri);
            s.endTag(null, tag);
        }

        void leaf(String tag, String text) throws Exception {
            s.startTag(null, tag);
            if (text != null) {
                s.text(text);
            }
            s.endTag(null, tag);
        }

        byte[] finish() throws Exception {
            s.endTag(null, "SyncBody");
            s.endTag(null, "SyncML");
            s.endDocument();
            return bytes.toByteArray();
        }
    }

    private static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
