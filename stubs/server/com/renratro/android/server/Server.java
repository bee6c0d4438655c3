/*
 * Stand-in for the app's server. The real server commands phones, so it is not rebuilt: this is
 * a small plain program on 127.0.0.1 that speaks just enough of the protocol for the app (shapes:
 * notes/jobs.md section 2; the app's content producers and response handlers decide them).
 * Every request is a POST to one URL and is dispatched on its request-type header. It keeps what
 * it is sent in memory, answers from that, serves the setup flow from stubs/server/flow.xml and
 * prints one line per request. It grants no subscription: no sub_level unless a test sets one.
 */
package com.renratro.android.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Server {

    public static final int DEFAULT_PORT = 8642;
    static final String OK = "<asyncml><response/></asyncml>";

    /** One status-update record: type is the operation, subject the ack status. */
    public record Ack(String type, String subject, String content, String timestamp) {}

    /** What the server holds for one account-identifier. */
    public static final class Account {
        String pin, email;
        final List<String> endpoints = new ArrayList<>();
        final Map<String, String> properties = new LinkedHashMap<>();
        final Map<String, String> overrides = new LinkedHashMap<>();
        final List<Ack> acks = new ArrayList<>();
        final List<String> locations = new ArrayList<>();
        final List<String> logLines = new ArrayList<>();

        public synchronized String pin() { return pin; }
        public synchronized String email() { return email; }
        /** The properties the app sent (merged over all exchanges). */
        public synchronized Map<String, String> properties() { return new LinkedHashMap<>(properties); }
        public synchronized List<Ack> acks() { return new ArrayList<>(acks); }
        public synchronized List<String> locations() { return new ArrayList<>(locations); }
        public synchronized List<String> logLines() { return new ArrayList<>(logLines); }
    }

    private final HttpServer http;
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final List<String> lines = new CopyOnWriteArrayList<>();
    private final AtomicLong sessions = new AtomicLong();
    private Long subLevel;
    private String[] nextPropertyError;   // {requestType, message, operation}
    private String nextFlowError;

    private Server(HttpServer http) { this.http = http; }

    public static Server start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        Server server = new Server(http);
        http.createContext("/", server::handle);
        http.start();
        return server;
    }

    public void stop() { http.stop(0); }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        start(port);
        System.out.println("server: listening on http://127.0.0.1:" + port + "/");
        Thread.currentThread().join();
    }

    // ---- hooks for tests

    /** The printed lines, one per request. */
    public List<String> lines() { return Collections.unmodifiableList(lines); }

    /** The account for an account-identifier (or an e-mail it was provisioned with), or null. */
    public synchronized Account account(String id) { return find(id); }

    /** A server-side value sent back on every property exchange of this account. */
    public synchronized void setProperty(String account, String name, String value) {
        Account a = get(account);
        synchronized (a) { a.overrides.put(name, value); }
    }

    /** An account another phone has already provisioned with this e-mail and PIN. */
    public synchronized void provision(String email, String pin) {
        Account a = get(email);
        synchronized (a) { a.email = email; a.pin = pin; }
    }

    /** Makes the next request of the given type (e.g. property-exchange-sync) answer an error element. */
    public synchronized void failNextPropertyExchange(String requestType, String message, String operation) {
        nextPropertyError = new String[] {requestType, message, operation};
    }

    /** Makes the next property-download answer an error element with this message. */
    public synchronized void failNextFlowDownload(String message) { nextFlowError = message; }

    /** Sends sub_level on provision replies; null (the default) sends none. */
    public synchronized void setSubLevel(Long level) { subLevel = level; }

    // ---- dispatch

    private void handle(HttpExchange ex) throws IOException {
        String type = header(ex, "request-type");
        String id = header(ex, "account-identifier");
        String body = read(ex);
        String reply;
        synchronized (this) {
            Account a = get(id);
            String[] out = {OK, ""};   // reply body, summary
            switch (type == null ? "" : type) {
                case "property-exchange-anonymous", "property-exchange", "property-exchange-sync" ->
                    out = propertyExchange(type, a, body);
                case "property-download" -> out = flowDownload(body);
                case "provision" -> out = provision(ex, a);
                case "password-change" -> out = passwordChange(ex, a, body);
                case "status-update" -> out = statusUpdate(a, body);
                case "sync" -> out = sync(ex, a, body);
                default -> out[1] = "(unknown request type) " + body.length() + " bytes";
            }
            reply = out[0];
            log("server: " + type + " " + id + " " + out[1]);
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    }

    private String[] propertyExchange(String type, Account a, String body) {
        Map<String, String> got = new LinkedHashMap<>();
        for (Map<String, String> attrs : elements(body, "property")) {
            if (attrs.containsKey("name")) got.put(attrs.get("name"), attrs.get("value"));
        }
        String seen = "property-exchange-sync".equals(type) ? phoneState(got) : "got " + got.size() + " properties";
        String[] err = nextPropertyError;
        if (err != null && err[0].equals(type)) {
            nextPropertyError = null;
            return new String[] {"<asyncml><error message=\"" + esc(err[1]) + "\""
                    + (err[2] == null ? "" : " operation=\"" + esc(err[2]) + "\"") + "/></asyncml>",
                    seen + ", answered error '" + err[1] + "' operation " + err[2]};
        }
        StringBuilder sb = new StringBuilder("<asyncml><response>");
        Map<String, String> echo;
        synchronized (a) {
            a.properties.putAll(got);
            echo = new LinkedHashMap<>(a.overrides);
        }
        echo.forEach((k, v) -> sb.append("<property name=\"").append(esc(k))
                .append("\" value=\"").append(esc(v)).append("\"/>"));
        sb.append("</response></asyncml>");
        return new String[] {sb.toString(), seen + ", answered " + echo};
    }

    /** The phone's state as a property-exchange-sync reports it. */
    private static String phoneState(Map<String, String> p) {
        return "setup " + onOff(p.get("INSTALLED_USER")) + ", lock " + onOff(p.get("CURRENT_LOCKSTATUS"))
                + ", wipe " + onOff(p.get("DATA_WIPED")) + ", location " + onOff(p.get("LOCATIONCHECK_ON"))
                + ", interval " + p.get("GPS_INTERVAL") + " min, battery " + p.get("GPS_BATTERY");
    }

    private static String onOff(String flag) {
        return "1".equals(flag) ? "on" : "0".equals(flag) ? "off" : flag;
    }

    private String[] flowDownload(String body) {
        List<Map<String, String>> req = elements(body, "prop-download");
        String name = req.isEmpty() ? null : req.get(0).get("name");
        if (nextFlowError != null) {
            String msg = nextFlowError;
            nextFlowError = null;
            return new String[] {"<asyncml><error message=\"" + esc(msg) + "\"/></asyncml>",
                    "flow " + name + ", answered error '" + msg + "'"};
        }
        String flow = loadFlow();
        if (flow == null) {
            return new String[] {"<asyncml><error message=\"No flow file\"/></asyncml>",
                    "flow " + name + ", no flow.xml found"};
        }
        return new String[] {flow, "flow " + name + ", answered " + elements(flow, "application-screen").size() + " screens"};
    }

    private String[] provision(HttpExchange ex, Account a) {
        String pin = header(ex, "password"), email = header(ex, "email-address");
        String endpoint = header(ex, "endpoint-identifier");
        boolean accountExists, endpointExists, ok;
        String session = null;
        synchronized (a) {
            accountExists = a.pin != null;
            endpointExists = a.endpoints.contains(endpoint);
            ok = !accountExists || a.pin.equals(pin);
            if (ok) {
                if (!accountExists) a.pin = pin;
                if (email != null) a.email = email;
                if (!endpointExists) a.endpoints.add(endpoint);
                session = "session-" + sessions.incrementAndGet();
            }
        }
        var h = ex.getResponseHeaders();
        h.set("account-exists", Boolean.toString(accountExists));
        h.set("endpoint-exists", Boolean.toString(endpointExists));
        h.set("authenticated", Boolean.toString(ok));
        if (ok) h.set("security-session-identifier", session);
        if (ok && subLevel != null) h.set("sub_level", subLevel.toString());
        String summary = (accountExists ? "existing" : "new") + " account, email " + a.email()
                + (ok ? ", authenticated, session " + session : ", wrong PIN")
                + (ok && subLevel != null ? ", sub_level " + subLevel : "");
        return new String[] {ok ? OK : "<asyncml><error message=\"Wrong PIN\"/></asyncml>", summary};
    }

    private String[] passwordChange(HttpExchange ex, Account a, String body) {
        String old = header(ex, "password"), neu = body.trim();
        synchronized (a) {
            if (a.pin == null || !a.pin.equals(old) || neu.isEmpty()) {
                String why = a.pin == null ? "No such account" : neu.isEmpty() ? "Empty PIN" : "Wrong PIN";
                return new String[] {"<asyncml><error message=\"" + why + "\" operation=\"2\"/></asyncml>",
                        "refused: " + why};
            }
            a.pin = neu;
        }
        return new String[] {OK, "PIN changed"};
    }

    private String[] statusUpdate(Account a, String body) {
        List<String> got = new ArrayList<>();
        for (Map<String, String> s : elements(body, "status")) {
            Ack ack = new Ack(s.get("type"), s.get("subject"), s.get("content"), s.get("timestamp"));
            if ("SendLogs".equals(ack.type()) && "success".equals(ack.subject())) {
                // LoggerUtil.sendLogsToServer: the app's log, one line per line of content.
                String text = ack.content() == null ? "" : ack.content();
                List<String> logs = text.isEmpty() ? List.of() : List.of(text.split("\r?\n"));
                synchronized (a) { a.logLines.addAll(logs); }
                got.add("logs " + logs.size() + " lines");
                continue;
            }
            synchronized (a) { a.acks.add(ack); }
            got.add(ack.type() + " " + ack.subject() + " '" + ack.content() + "'");
        }
        return new String[] {OK, "ack " + (got.isEmpty() ? "(none) " + body : String.join("; ", got))};
    }

    /** A location upload (data-type location): one record per fix, kept as "lat,lon" (printed with its provider). */
    private String[] sync(HttpExchange ex, Account a, String body) {
        String dataType = header(ex, "data-type");
        if (!"location".equals(dataType)) return new String[] {OK, "(unknown data type " + dataType + ") " + body.length() + " bytes"};
        List<String> got = new ArrayList<>(), shown = new ArrayList<>();
        for (Map<String, String> l : elements(body, "location")) {
            got.add(l.get("latitude") + "," + l.get("longitude"));
            shown.add(got.get(got.size() - 1) + " by " + l.get("provider"));
        }
        synchronized (a) { a.locations.addAll(got); }
        return new String[] {OK, "location " + (got.isEmpty() ? "(none)" : String.join("; ", shown))};
    }

    // ---- helpers

    /** The account for an id, found by key or by the e-mail it was provisioned with. */
    private Account find(String id) {
        String key = id == null ? "anonymous" : id;
        Account a = accounts.get(key);
        if (a == null) {
            for (Account b : accounts.values()) if (key.equals(b.email)) return b;
        }
        return a;
    }

    private Account get(String id) {
        Account a = find(id);
        if (a == null) accounts.put(id == null ? "anonymous" : id, a = new Account());
        return a;
    }

    private void log(String line) {
        lines.add(line);
        System.out.println(line);
    }

    private static String header(HttpExchange ex, String name) {
        return ex.getRequestHeaders().getFirst(name);
    }

    private static String read(HttpExchange ex) throws IOException {
        Charset cs = StandardCharsets.UTF_8;
        String ct = header(ex, "Content-Type");
        Matcher m = ct == null ? null : Pattern.compile("charset=([\\w.-]+)").matcher(ct);
        if (m != null && m.find()) {
            try { cs = Charset.forName(m.group(1)); } catch (RuntimeException ignored) { }
        }
        try (InputStream in = ex.getRequestBody()) { return new String(in.readAllBytes(), cs); }
    }

    private String loadFlow() {
        for (Path p : List.of(Path.of("stubs", "server", "flow.xml"), Path.of("flow.xml"))) {
            try {
                if (Files.isRegularFile(p)) return stripComments(Files.readString(p, StandardCharsets.UTF_8));
            } catch (IOException ignored) { }
        }
        try (InputStream in = Server.class.getResourceAsStream("flow.xml")) {
            return in == null ? null : stripComments(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            return null;
        }
    }

    private static String stripComments(String xml) {
        return xml.replaceAll("(?s)<!--.*?-->", "").replaceAll("(?s)<\\?xml.*?\\?>", "").trim();
    }

    private static final Pattern ATTR = Pattern.compile("([\\w:.-]+)\\s*=\\s*\"([^\"]*)\"");

    /** The attributes of every element with this name (a plain scan, which also reads CDATA text). */
    static List<Map<String, String>> elements(String xml, String name) {
        List<Map<String, String>> out = new ArrayList<>();
        Matcher m = Pattern.compile("<" + Pattern.quote(name) + "(\\s[^>]*)?/?>").matcher(xml);
        while (m.find()) {
            Map<String, String> attrs = new LinkedHashMap<>();
            Matcher a = ATTR.matcher(m.group(1) == null ? "" : m.group(1));
            while (a.find()) attrs.put(a.group(1), unesc(a.group(2)));
            out.add(attrs);
        }
        return out;
    }

    static String esc(String s) {
        return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    static String unesc(String s) {
        Matcher m = Pattern.compile("&(#x[0-9a-fA-F]+|#[0-9]+|lt|gt|quot|apos|amp);").matcher(s);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String e = m.group(1);
            String r = switch (e) {
                case "lt" -> "<";
                case "gt" -> ">";
                case "quot" -> "\"";
                case "apos" -> "'";
                case "amp" -> "&";
                default -> new String(Character.toChars(e.startsWith("#x")
                        ? Integer.parseInt(e.substring(2), 16) : Integer.parseInt(e.substring(1))));
            };
            m.appendReplacement(sb, Matcher.quoteReplacement(r));
        }
        return m.appendTail(sb).toString();
    }
}
