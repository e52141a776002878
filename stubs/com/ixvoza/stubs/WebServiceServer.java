/*
 * STAND-IN (test/dev only): a small web-service server on 127.0.0.1:18080 in place of the
 * operator's account and backup web services that the app's connectors call
 * (J/app/service/ws/connector, servicefactory.xml). It keeps accounts, PINs, tokens, snapshots and
 * report settings in memory (with SyncMLServer, one operator backend: a subscriber's sync account
 * is the SyncML server's, its report counts and its snapshots copy the contacts backed up there)
 * and answers in the XML that the response handlers parse (J/app/service/ws/responsehandler).
 * Encrypted fields use the app's Blowfish convention (BlowFishTool with the configured
 * BlowfishPrivateKey).
 * Under /stub/ it lets tests read and set what it holds (the PIN "sent by SMS", the number the
 * mobile network identifies, an account's password, the operator's version check, a subscriber made
 * by the operator, an account made on the operator's own web portal), so that the static methods
 * below reach the running server whichever class loader or process started it.
 */
package com.ixvoza.stubs;

import com.dalvato.app.AppConfig;
import com.dalvato.tools.encryption.BlowFishTool;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class WebServiceServer {

    public static final int PORT = 18080;

    /** Operators served: the MCC of a SIM gives its operator and country calling code */
    private static final Map<String, String[]> OPCOS = new LinkedHashMap<String, String[]>();
    static {
        OPCOS.put("262", new String[] { "DE", "49" });
        OPCOS.put("234", new String[] { "GB", "44" });
        OPCOS.put("222", new String[] { "IT", "39" });
        OPCOS.put("214", new String[] { "ES", "34" });
        OPCOS.put("204", new String[] { "NL", "31" });
    }

    /** Handler codes (the exact texts the Vodafone*ResponseHandler classes compare) */
    private static final String CODE_WRONG_CREDENTIALS = "POL4112|POL4112003";
    private static final String CODE_EMAIL_IN_USE = "POL2742|POL2742057";
    private static final String CODE_UNKNOWN_USER = "SVC2740006";
    /** A wrong or missing PIN: the code the sign-up, generate-password and operator-account handlers map to a wrong PIN */
    private static final String CODE_PIN_REFUSED = "SVC2741013";
    private static final String CODE_BAD_REQUEST = "SVC0001";

    /** One subscriber's account */
    private static final class Account {
        final String msisdn;
        final String id;
        String email;
        String password;
        final String syncUsername;
        final String syncPassword;
        final String crid;
        boolean tcAccepted = true;
        /** Made by the app's sign-up, or R2WEB_FEDERATED when made on the operator's web portal */
        String type = "FULL_FEDERATED";
        final long created = System.currentTimeMillis();
        List<String> reportTypes = new ArrayList<String>(Arrays.asList("EMAIL"));
        String frequency = "WEEK";
        long reportStart = System.currentTimeMillis();
        final List<Snapshot> snapshots = new ArrayList<Snapshot>();

        Account(String msisdn, String email, String password) {
            this.msisdn = msisdn;
            this.email = email;
            this.password = password;
            this.id = "ind" + Math.abs(msisdn.hashCode());
            this.syncUsername = "ab" + msisdn;
            this.syncPassword = Long.toHexString(new Random().nextLong());
            this.crid = UUID.randomUUID().toString();
            // one operator backend: the subscriber's sync account is the SyncML server's
            SyncMLServer.addAccount(syncUsername, syncPassword);
        }
    }

    /** A copy of the subscriber's backed-up contacts */
    private static final class Snapshot {
        final String id = String.valueOf(++sSnapshotIds);
        final long date = System.currentTimeMillis();
        final Map<String, SyncMLServer.Item> contacts;

        Snapshot(Map<String, SyncMLServer.Item> contacts) {
            this.contacts = contacts;
        }
    }

    private static HttpServer sServer;
    private static final Map<String, Account> sAccounts = new LinkedHashMap<String, Account>();
    private static final Map<String, String> sPins = new LinkedHashMap<String, String>();
    /** token -> msisdn: discovery tokens and SSO tokens */
    private static final Map<String, String> sTokens = new LinkedHashMap<String, String>();
    private static final Map<String, String> sBasicAuth = new LinkedHashMap<String, String>();
    private static String sNetworkMsisdn = "4917012345678";
    private static final Random sRandom = new Random();
    private static int sSnapshotIds = 1000;
    /** The operator's version check: the current version, a mandatory update, service shut down, registration closed */
    private static String sCurrentVersion = "1.0";
    private static boolean sMandatory;
    private static boolean sShutdown;
    private static boolean sCloseRegistration;

    private WebServiceServer() {
    }

    public static synchronized void start() {
        if (sServer == null) {
            sServer = Servers.start(PORT, WebServiceServer::serve);
        }
    }

    public static synchronized void stop() {
        if (sServer != null) {
            sServer.stop(0);
            sServer = null;
        }
    }

    /** Sets the number the mobile network identifies the phone by (header enrichment off wifi) */
    public static void setNetworkMsisdn(String msisdn) {
        fetch("/stub/network?msisdn=" + encode(msisdn));
    }

    /** The PIN last sent by SMS to the number, or null */
    public static String getSentPin(String msisdn) {
        String pin = fetch("/stub/pin?msisdn=" + encode(msisdn));
        return pin.length() == 0 ? null : pin;
    }

    /** The account's current password, or null when the number has no account */
    public static String getPassword(String msisdn) {
        String password = fetch("/stub/password?msisdn=" + encode(msisdn));
        return password.length() == 0 ? null : password;
    }

    /** Sets the operator's version check (defaults "1.0", false, false, false) */
    public static void setVersionCheck(String current, boolean mandatory, boolean shutdown, boolean closeRegistration) {
        fetch("/stub/version?current=" + encode(current) + "&mandatory=" + mandatory + "&shutdown=" + shutdown
                + "&closeRegistration=" + closeRegistration);
    }

    /** Creates an account on the operator's own web portal (not by the app's sign-up) */
    public static void createPortalAccount(String msisdn, String password) {
        fetch("/stub/portal?msisdn=" + encode(msisdn) + "&password=" + encode(password));
    }

    /** A subscriber of the number, as the operator's shop makes one: the sync user name and password its log-in hands the app */
    public static String[] addSubscriber(String msisdn) {
        return fetch("/stub/subscriber?msisdn=" + encode(msisdn)).split("\n");
    }

    private static String stub(String path, Map<String, List<String>> query) {
        Account account = sAccounts.get(normalize(first(query, "msisdn", "")));
        if (path.equals("/stub/network")) {
            if (query.containsKey("msisdn")) {
                sNetworkMsisdn = first(query, "msisdn", "");
            }
            return sNetworkMsisdn;
        } else if (path.equals("/stub/pin")) {
            String pin = sPins.get(normalize(first(query, "msisdn", "")));
            return pin == null ? "" : pin;
        } else if (path.equals("/stub/password")) {
            return account == null ? "" : account.password;
        } else if (path.equals("/stub/version")) {
            sCurrentVersion = first(query, "current", sCurrentVersion);
            sMandatory = Boolean.parseBoolean(first(query, "mandatory", "false"));
            sShutdown = Boolean.parseBoolean(first(query, "shutdown", "false"));
            sCloseRegistration = Boolean.parseBoolean(first(query, "closeRegistration", "false"));
            return sCurrentVersion;
        } else if (path.equals("/stub/portal")) {
            Account portal = new Account(normalize(first(query, "msisdn", "")), "", first(query, "password", ""));
            portal.type = "R2WEB_FEDERATED";
            portal.tcAccepted = false;
            sAccounts.put(portal.msisdn, portal);
            return "";
        } else if (path.equals("/stub/subscriber")) {
            if (account == null) {
                account = new Account(normalize(first(query, "msisdn", "")), "", newPassword());
                sAccounts.put(account.msisdn, account);
            }
            return account.syncUsername + "\n" + account.syncPassword;
        }
        return null;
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
                throw new IllegalStateException("Web-service stand-in not reachable on " + PORT, again);
            }
        }
    }

    private static String get(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + PORT + path).openConnection();
        try {
            if (connection.getResponseCode() != 200) {
                throw new IllegalStateException("Port " + PORT + " is not the web-service stand-in");
            }
            return read(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (IOException e) {
            return s;
        }
    }

    // ------------------------------------------------------------------ dispatch

    private static void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String body = read(exchange.getRequestBody());
            Map<String, List<String>> query = parseForm(exchange.getRequestURI().getRawQuery());
            Map<String, List<String>> form = isForm(exchange) ? parseForm(body) : new LinkedHashMap<String, List<String>>();
            String path = exchange.getRequestURI().getPath().toLowerCase(Locale.ROOT);
            String action = first(form, "action", first(query, "action", "")).toLowerCase(Locale.ROOT);
            synchronized (WebServiceServer.class) {
                String stub = path.startsWith("/stub/") ? stub(path, query) : null;
                reply = stub != null ? new Reply(200, stub)
                        : route(path, action, exchange.getRequestHeaders(), query, form, body);
            }
        } catch (RuntimeException e) {
            reply = fault(500, "SVC2743", "Internal error: " + e);
        }
        byte[] out = reply.body.getBytes("UTF-8");
        for (Map.Entry<String, String> header : reply.headers.entrySet()) {
            exchange.getResponseHeaders().add(header.getKey(), header.getValue());
        }
        exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=utf-8");
        exchange.sendResponseHeaders(reply.status, out.length == 0 ? -1 : out.length);
        OutputStream os = exchange.getResponseBody();
        os.write(out);
        os.close();
    }

    private static Reply route(String path, String action, Headers headers, Map<String, List<String>> query,
            Map<String, List<String>> form, String body) {
        String last = path.replaceAll("/+$", "");
        last = last.substring(last.lastIndexOf('/') + 1);
        if (action.contains("setreportsettings")) {
            return setReportSettings(form);
        } else if (action.contains("getreportsettings")) {
            return getReportSettings(form);
        } else if (action.contains("report")) {
            return getReport(form);
        } else if (action.contains("create") && action.contains("snapshot")) {
            return createSnapshot(form);
        } else if (action.contains("snapshot") && !last.contains("restore")) {
            return getSnapshots(form);
        } else if (last.contains("restore")) {
            return restoreSnapshot(form);
        } else if (last.contains("version")) {
            return version(headers, query);
        } else if (last.contains("discover")) {
            return discover(headers);
        } else if (last.contains("notify")) {
            return notifyLogin(query);
        } else if (last.contains("prepare")) {
            return prepare(form);
        } else if (path.contains("credential") || last.contains("password") || last.contains("reset")) {
            return generatePassword(path, headers, body);
        } else if (last.contains("opco")) {
            return opcoAccount(headers, body);
        } else if (last.contains("signup") || last.contains("individual")) {
            return signUp(headers, body);
        } else if (last.contains("pin")) {
            return resendPin(form);
        } else if (last.contains("auth") || last.contains("login")) {
            return ssoAuth(headers, body);
        } else if (last.contains("email")) {
            return addEmail(form);
        } else if (last.contains("validate")) {
            return validate(form);
        } else if (last.contains("migrat")) {
            return migration(form);
        } else if (last.contains("appstatus")) {
            return appStatus(headers);
        }
        return fault(400, "SVC0002", "Unknown service " + path);
    }

    // ------------------------------------------------------------------ services

    private static Reply version(Headers headers, Map<String, List<String>> query) {
        if (!"checkClientVersion".equals(first(query, "cmd", ""))) {
            return fault(400, CODE_BAD_REQUEST, "cmd missing");
        }
        String mccmnc = headers.getFirst("x-mccmnc");
        String mcc = mccmnc != null && mccmnc.length() >= 3 ? mccmnc.substring(0, 3) : "";
        String[] opco = OPCOS.get(mcc);
        String client = headers.getFirst("x-vf-trace-source-version");
        boolean update = client != null && compareVersions(client, sCurrentVersion) < 0;
        StringBuilder xml = new StringBuilder(xmlHead()).append("<version-check>")
                .append(el("status", update ? "210" : "200"))
                .append(el("mandatory", String.valueOf(sMandatory)))
                .append(el("opcosupported", String.valueOf(opco != null)))
                .append(el("shutdown", String.valueOf(sShutdown)))
                .append(el("close-registration", String.valueOf(sCloseRegistration)))
                .append(el("description", update ? "A new version is available" : ""))
                .append(el("version", sCurrentVersion))
                .append(el("cc", opco == null ? "" : opco[1]))
                .append("<oplist>");
        for (String[] served : OPCOS.values()) {
            xml.append(el("opco", served[0]));
        }
        xml.append("</oplist></version-check>");
        String login = "ws" + mcc;
        String password = sBasicAuth.get(login);
        if (password == null) {
            password = Long.toHexString(sRandom.nextLong());
            sBasicAuth.put(login, password);
        }
        Reply reply = new Reply(200, xml.toString());
        String basic = Base64.getEncoder().encodeToString((login + ":" + password).getBytes());
        reply.headers.put("x-vox-auth", BlowFishTool.encrypt(basic, key()));
        return reply;
    }

    private static Reply discover(Headers headers) {
        boolean wifi = Boolean.parseBoolean(headers.getFirst("x-wifi"));
        String msisdn = normalize(wifi ? headers.getFirst("x-global-msisdn") : sNetworkMsisdn);
        if (msisdn.length() == 0) {
            return new Reply(200, xmlHead() + "<discover>" + el("result", "-1")
                    + "<error type=\"150000\" subtype=\"23\">MSISDN missing</error></discover>");
        }
        Account account = sAccounts.get(msisdn);
        if (wifi) {
            sendPin(msisdn);
        }
        String token = newToken(msisdn);
        String opco = opcoOf(msisdn);
        return new Reply(200, xmlHead() + "<discover>"
                + el("result", "0")
                + el("encryptedMsisdn", BlowFishTool.encrypt(msisdn, key()))
                + el("accountExists", String.valueOf(account != null))
                + el("opco", opco)
                + el("tcAccepted", String.valueOf(account != null && account.tcAccepted))
                + el("tcCheckbox", "true")
                + el("AccountType", account != null ? account.type : "WEB_FEDERATED")
                + el("accountBlocked", "false")
                + el("implicit", String.valueOf(!wifi))
                + el("emailneeded", String.valueOf(account == null || isEmpty(account.email)))
                // a number the network identifies and that has no account signs up without a password
                + el("pwdgen", String.valueOf(!wifi && account == null))
                + el("token", token)
                + el("id", account != null ? account.id : "")
                + "</discover>");
    }

    private static Reply ssoAuth(Headers headers, String body) {
        Map<String, List<String>> form = parseForm(body);
        String msisdn = normalize(first(form, "username", headers.getFirst("vf-gig-ci-identifier")));
        String password = first(form, "password", "");
        Account account = sAccounts.get(msisdn);
        if (account == null) {
            return fault(401, CODE_WRONG_CREDENTIALS, "Unknown user");
        }
        boolean implicit = password.length() == 0 && msisdn.equals(normalize(sNetworkMsisdn));
        if (!implicit && !password.equals(account.password)) {
            return fault(401, CODE_WRONG_CREDENTIALS, "Wrong credentials");
        }
        String token = newToken(msisdn);
        return new Reply(200, xmlHead() + "<authentication>" + el("token", token) + "</authentication>");
    }

    private static Reply signUp(Headers headers, String body) {
        String msisdn = normalize(tag(body, "msisdn", 1));
        String password = unescape(tag(body, "password", 1));
        String email = decode(tag(body, "address", 1));
        boolean implicit = msisdn.equals(normalize(sNetworkMsisdn))
                && headers.getFirst("vf-gig-security-token-value") == null;
        if (msisdn.length() == 0 || (password.length() == 0 && !implicit)) {
            return fault(400, CODE_BAD_REQUEST, "msisdn and password needed");
        }
        Reply refused = checkPin(msisdn, headers);
        if (refused != null) {
            return refused;
        }
        if (sAccounts.containsKey(msisdn)) {
            return fault(403, "POL2742|POL2742056", "Account exists");
        }
        if (!isEmpty(email) && findByEmail(email) != null) {
            return fault(403, CODE_EMAIL_IN_USE, "Email already in use");
        }
        // on the mobile network without a password (pwdgen) the password is generated and sent by SMS
        Account account = new Account(msisdn, email, password.length() == 0 ? newPassword() : password);
        sAccounts.put(msisdn, account);
        sPins.remove(msisdn);
        Reply reply = new Reply(201, xmlHead() + "<individual>" + el("individualId", account.crid)
                + el("username", msisdn) + "</individual>");
        reply.headers.put("x-vf-sso-auth-token", newToken(msisdn));
        return reply;
    }

    private static Reply resendPin(Map<String, List<String>> form) {
        String msisdn = sTokens.get(first(form, "token", ""));
        if (msisdn == null) {
            return new Reply(200, xmlHead() + "<sendpin>" + el("result", "-1")
                    + "<error type=\"150000\" subtype=\"55\">Invalid token</error></sendpin>");
        }
        sendPin(msisdn);
        return new Reply(200, xmlHead() + "<sendpin>" + el("result", "0") + "</sendpin>");
    }

    private static Reply prepare(Map<String, List<String>> form) {
        String msisdn = sTokens.get(first(form, "token", ""));
        Account account = msisdn == null ? null : sAccounts.get(msisdn);
        if (account == null) {
            return new Reply(200, xmlHead() + "<prepare><error type=\"150000\" subtype=\"55\">Invalid token</error></prepare>");
        }
        Reply reply = new Reply(200, xmlHead() + "<prepare>"
                + el("SyncUsername", account.syncUsername)
                + el("SyncPassword", account.syncPassword)
                + el("EmailMissed", String.valueOf(isEmpty(account.email)))
                + "</prepare>");
        reply.headers.put("x-crid", account.crid);
        return reply;
    }

    private static Reply notifyLogin(Map<String, List<String>> query) {
        String encrypted = first(query, "msisdn", "");
        String msisdn = encrypted.length() == 0 ? "" : normalize(BlowFishTool.decrypt(encrypted, key()));
        if (!sAccounts.containsKey(msisdn)) {
            return new Reply(200, xmlHead() + "<notify>" + el("result", "-1")
                    + "<error type=\"150000\" subtype=\"52\">Login not found</error></notify>");
        }
        return new Reply(200, xmlHead() + "<notify>" + el("result", "0")
                + el("value", first(query, "status", "")) + "</notify>");
    }

    private static Reply generatePassword(String path, Headers headers, String body) {
        Account account = byIdOrMsisdn(path, tag(body, "msisdn", 1));
        if (account == null) {
            return fault(400, CODE_UNKNOWN_USER, "Unknown user");
        }
        Reply refused = checkPin(account.msisdn, headers);
        if (refused != null) {
            return refused;
        }
        return sendNewPassword(account);
    }

    /** A new password for the account, sent to its email address when it has one, else by SMS */
    private static Reply sendNewPassword(Account account) {
        account.password = newPassword();
        sPins.remove(account.msisdn);
        return new Reply(201, xmlHead() + "<individual>" + el("individualId", account.id) + el("version", "1")
                + (isEmpty(account.email) ? "<msisdns>" + el("msisdn", account.msisdn) + "</msisdns>"
                        : "<emails><email>" + el("address", account.email) + "</email></emails>")
                + "</individual>");
    }

    private static Reply opcoAccount(Headers headers, String body) {
        String msisdn = normalize(tag(body, "msisdn", 1));
        if (msisdn.length() == 0) {
            return fault(400, CODE_BAD_REQUEST, "msisdn needed");
        }
        Reply refused = checkPin(msisdn, headers);
        if (refused != null) {
            return refused;
        }
        Account account = sAccounts.get(msisdn);
        if (account == null) {
            account = new Account(msisdn, "", newPassword());
            sAccounts.put(msisdn, account);
        }
        // an account of the operator's web portal now has the backup service too, and a new password sent
        account.type = "FULL_FEDERATED";
        return sendNewPassword(account);
    }

    private static Reply addEmail(Map<String, List<String>> form) {
        String email = first(form, "email", "").trim();
        String msisdn = sTokens.get(first(form, "token", ""));
        Account account = msisdn != null ? sAccounts.get(msisdn) : login(form);
        if (account == null) {
            return result("addemail", -1, "150000", "70", "Wrong credentials");
        }
        if (email.length() == 0) {
            return result("addemail", -1, "150000", "2005", "Blank email");
        }
        Account owner = findByEmail(email);
        if (owner != null && owner != account) {
            return result("addemail", -1, "250000", "1019", "Email already in use");
        }
        account.email = email;
        return result("addemail", 0, null, null, null);
    }

    private static Reply validate(Map<String, List<String>> form) {
        Account account = login(form);
        if (account == null) {
            return result("validate", -1, "150000", "70", "Wrong credentials");
        }
        Reply reply = result("validate", 0, null, null, null);
        reply.headers.put("x-crid", account.crid);
        return reply;
    }

    private static Reply migration(Map<String, List<String>> form) {
        String msisdn = normalize(first(form, "MSISDN", ""));
        String password = first(form, "SyncPwd", "");
        if (msisdn.length() == 0 || password.length() == 0) {
            return result("migration", -1, "150000", "2", "Missing parameter");
        }
        Account account = sAccounts.get(msisdn);
        if (account == null) {
            account = new Account(msisdn, "", password);
            sAccounts.put(msisdn, account);
        } else if (!password.equals(account.password) && !password.equals(account.syncPassword)) {
            return result("migration", -1, "150000", "70", "Wrong credentials");
        }
        return new Reply(200, xmlHead() + "<migration>" + el("result", "0") + el("code", "0")
                + el("ssotoken", newToken(msisdn)) + "</migration>");
    }

    /**
     * The subscriber's status with the backup service, as SyncAppStatusManager reads it: a number in
     * plain text. The subscriber is the number the mobile network identifies; on wifi (the device id
     * sent) none is, which is unauthorized. A number without an account is not found (1: the app
     * clears its own account, imports the SIM and backs up); an account's subscriber is served (51
     * from a phone that sends its IMEI, else 50).
     */
    private static Reply appStatus(Headers headers) {
        if (headers.getFirst("x-vox-deviceid") != null || isEmpty(sNetworkMsisdn)) {
            return new Reply(401, "");
        }
        Account account = sAccounts.get(normalize(sNetworkMsisdn));
        return new Reply(200, account == null ? "1" : isEmpty(headers.getFirst("tmo-imei")) ? "50" : "51");
    }

    private static Reply getReport(Map<String, List<String>> form) {
        Account account = login(form);
        if (account == null) {
            return result("report", -1, "150000", "70", "Wrong credentials");
        }
        // the backed-up address book of the SyncML server, one operator backend with this one
        Long last = SyncMLServer.lastSync(account.syncUsername);
        return new Reply(200, xmlHead() + "<report>" + el("result", "0")
                + el("nbContacts", String.valueOf(SyncMLServer.store(account.syncUsername).size()))
                + el("lastSyncDate", utc(last != null ? last : account.created)) + "</report>");
    }

    private static Reply getReportSettings(Map<String, List<String>> form) {
        Account account = login(form);
        if (account == null) {
            return result("reportsettings", -1, "150000", "70", "Wrong credentials");
        }
        StringBuilder xml = new StringBuilder(xmlHead()).append("<reportsettings>").append(el("result", "0"))
                .append(el("frequency", account.frequency));
        for (String type : account.reportTypes) {
            xml.append(el("value", type));
        }
        xml.append(el("startDate", utc(account.reportStart))).append("</reportsettings>");
        return new Reply(200, xml.toString());
    }

    private static Reply setReportSettings(Map<String, List<String>> form) {
        Account account = login(form);
        if (account == null) {
            return result("reportsettings", -1, "150000", "70", "Wrong credentials");
        }
        List<String> types = form.get("reportType");
        if (types == null || types.isEmpty()) {
            return result("reportsettings", -1, "150000", "2", "Missing parameter");
        }
        for (String type : types) {
            if (!Arrays.asList("NONE", "NOTIF", "EMAIL").contains(type)) {
                return result("reportsettings", -1, "150000", "3", "Wrong parameter");
            }
        }
        account.reportTypes = new ArrayList<String>(types);
        account.reportStart = System.currentTimeMillis();
        return result("reportsettings", 0, null, null, null);
    }

    private static Reply createSnapshot(Map<String, List<String>> form) {
        Account account = login(form);
        if (account == null) {
            return result("snapshot", -1, "150000", "70", "Wrong credentials");
        }
        account.snapshots.add(new Snapshot(SyncMLServer.copy(account.syncUsername)));
        return result("snapshot", 0, null, null, null);
    }

    private static Reply getSnapshots(Map<String, List<String>> form) {
        Account account = login(form);
        if (account == null) {
            return result("snapshots", -1, "150000", "70", "Wrong credentials");
        }
        StringBuilder xml = new StringBuilder(xmlHead()).append("<snapshots>").append(el("result", "0"));
        for (Snapshot snapshot : account.snapshots) {
            xml.append("<snapshot>").append(el("id", snapshot.id)).append(el("snapshotDate", utc(snapshot.date)))
                    .append(el("snapshotSize", String.valueOf(snapshot.contacts.size())))
                    .append(el("snapshotType", "MANUAL")).append("</snapshot>");
        }
        return new Reply(200, xml.append("</snapshots>").toString());
    }

    private static Reply restoreSnapshot(Map<String, List<String>> form) {
        Account account = login(form);
        if (account == null) {
            return result("restore", -1, "150000", "70", "Wrong credentials");
        }
        String id = first(form, "snapshotId", "");
        for (Snapshot snapshot : account.snapshots) {
            if (snapshot.id.equals(id)) {
                // the phone's sync that follows brings back exactly the snapshot's contacts
                SyncMLServer.restore(account.syncUsername, snapshot.contacts);
                return result("restore", 0, null, null, null);
            }
        }
        return result("restore", -1, "150000", "120", "Snapshot not found");
    }

    // ------------------------------------------------------------------ helpers

    private static final class Reply {
        final int status;
        final String body;
        final Map<String, String> headers = new LinkedHashMap<String, String>();

        Reply(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    private static Reply fault(int status, String code, String text) {
        return new Reply(status, xmlHead() + "<fault>" + el("code", code) + el("description", text) + "</fault>");
    }

    private static Reply result(String root, int result, String type, String subtype, String message) {
        StringBuilder xml = new StringBuilder(xmlHead()).append('<').append(root).append('>')
                .append(el("result", String.valueOf(result)));
        if (type != null) {
            xml.append("<error type=\"").append(type).append("\" subtype=\"").append(subtype).append("\">")
                    .append(escape(message)).append("</error>");
        }
        return new Reply(200, xml.append("</").append(root).append('>').toString());
    }

    /** The account of the login/password pair: number or sync user name, password or sync password */
    private static Account login(Map<String, List<String>> form) {
        String login = first(form, "login", "");
        String password = first(form, "password", "");
        for (Account account : sAccounts.values()) {
            boolean user = login.equals(account.syncUsername) || normalize(login).equals(account.msisdn)
                    || (!isEmpty(account.email) && login.equalsIgnoreCase(account.email));
            if (user && password.length() > 0
                    && (password.equals(account.syncPassword) || password.equals(account.password))) {
                return account;
            }
        }
        return null;
    }

    private static Reply checkPin(String msisdn, Headers headers) {
        String pin = headers.getFirst("vf-gig-security-token-value");
        String expected = sPins.get(msisdn);
        boolean implicit = msisdn.equals(normalize(sNetworkMsisdn));
        if (pin == null ? !implicit : !pin.equals(expected)) {
            return fault(401, CODE_PIN_REFUSED, "PIN not valid");
        }
        return null;
    }

    private static void sendPin(String msisdn) {
        sPins.put(msisdn, String.format(Locale.ROOT, "%04d", sRandom.nextInt(10000)));
    }

    private static String newToken(String msisdn) {
        String token = UUID.randomUUID().toString().replace("-", "");
        sTokens.put(token, msisdn);
        return token;
    }

    private static String newPassword() {
        return "Pw" + (100000 + sRandom.nextInt(900000));
    }

    private static Account findByEmail(String email) {
        for (Account account : sAccounts.values()) {
            if (email.equalsIgnoreCase(account.email)) {
                return account;
            }
        }
        return null;
    }

    private static Account byIdOrMsisdn(String path, String msisdn) {
        for (Account account : sAccounts.values()) {
            if (path.contains("/" + account.id.toLowerCase(Locale.ROOT) + "/")
                    || account.msisdn.equals(normalize(msisdn))) {
                return account;
            }
        }
        return null;
    }

    private static String opcoOf(String msisdn) {
        for (String[] served : OPCOS.values()) {
            if (msisdn.startsWith(served[1])) {
                return served[0];
            }
        }
        return "";
    }

    /** Digits only, without a leading + or 00 */
    static String normalize(String msisdn) {
        if (msisdn == null) {
            return "";
        }
        String digits = msisdn.replaceAll("[^0-9]", "");
        return digits.startsWith("00") ? digits.substring(2) : digits;
    }

    private static String key() {
        return AppConfig.BLOWFISH_PRIVATE_KEY;
    }

    private static String utc(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? toInt(x[i]) : 0, q = i < y.length ? toInt(y[i]) : 0;
            if (p != q) {
                return p < q ? -1 : 1;
            }
        }
        return 0;
    }

    private static int toInt(String s) {
        try {
            return Integer.parseInt(s.replaceAll("[^0-9]", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String xmlHead() {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
    }

    private static String el(String name, String value) {
        return "<" + name + ">" + escape(value) + "</" + name + ">";
    }

    private static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String unescape(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'")
                .replace("&amp;", "&");
    }

    /** Text of the n-th (1-based) element of that name that holds text */
    private static String tag(String xml, String name, int n) {
        Matcher m = Pattern.compile("<(?:\\w+:)?" + name + ">([^<]*)</(?:\\w+:)?" + name + ">").matcher(xml);
        String found = "";
        int count = 0;
        while (m.find()) {
            found = m.group(1);
            if (++count >= n) {
                break;
            }
        }
        return count > 0 ? found : "";
    }

    private static boolean isForm(HttpExchange exchange) {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        return type != null && type.contains("x-www-form-urlencoded");
    }

    private static Map<String, List<String>> parseForm(String data) {
        Map<String, List<String>> map = new LinkedHashMap<String, List<String>>();
        if (data != null) {
            for (String pair : data.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) {
                    String name = decode(pair.substring(0, i));
                    List<String> values = map.get(name);
                    if (values == null) {
                        values = new ArrayList<String>();
                        map.put(name, values);
                    }
                    values.add(decode(pair.substring(i + 1)));
                }
            }
        }
        return map;
    }

    private static String first(Map<String, List<String>> map, String name, String fallback) {
        for (Map.Entry<String, List<String>> entry : map.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(name) && !entry.getValue().isEmpty()) {
                return entry.getValue().get(0);
            }
        }
        return fallback == null ? "" : fallback;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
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
