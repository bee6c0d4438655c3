/*
 * Stand-in for the app's server. The real server commands phones, so it is not rebuilt: this is
 * a small plain program on 127.0.0.1 that speaks just enough of the protocol for the app, in the
 * shapes the app's content producers and response handlers use.
 * Every request is a POST to one URL and is dispatched on its request-type header. It keeps what
 * it is sent in memory, answers from that, serves the setup flow from stubs/server/flow.xml and
 * prints one line per request. It grants no subscription: it sends no sub_level.
 */
package com.renratro.android.server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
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
    public static final class Ack {
        private final String type;
        private final String subject;
        private final String content;

        Ack(String type, String subject, String content) {
            this.type = type;
            this.subject = subject;
            this.content = content;
        }

        public String type() {
            return type;
        }

        public String subject() {
            return subject;
        }

        public String content() {
            return content;
        }
    }

    /** What the server holds for one account-identifier. */
    public static final class Account {
        String pin, email;
        final List<String> endpoints = new ArrayList<>();
        final Map<String, String> properties = new LinkedHashMap<>();
        final Map<String, String> overrides = new LinkedHashMap<>();
        final List<Ack> acks = new ArrayList<>();
        final List<String> locations = new ArrayList<>();

        public synchronized String pin() { return pin; }
        /** The properties the app sent (merged over all exchanges). */
        public synchronized Map<String, String> properties() { return new LinkedHashMap<>(properties); }
        public synchronized List<Ack> acks() { return new ArrayList<>(acks); }
        public synchronized List<String> locations() { return new ArrayList<>(locations); }
    }

    private final HttpServer http;
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final List<String> lines = new CopyOnWriteArrayList<>();
    private final AtomicLong sessions = new AtomicLong();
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
                case "property-exchange-anonymous":
                case "property-exchange":
                case "property-exchange-sync":
                    out = propertyExchange(type, a, body);
                    break;
                case "property-download":
                    out = flowDownload(body);
                    break;
                case "provision":
                    out = provision(ex, a);
                    break;
                case "password-change":
                    out = passwordChange(ex, a, body);
                    break;
                case "status-update":
                    out = statusUpdate(a, body);
                    break;
                case "sync":
                    out = sync(ex, a, body);
                    break;
                default:
                    out = unhandled("request type " + type);
                    break;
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
        for (Map.Entry<String, String> e : echo.entrySet()) {
            sb.append("<property name=\"").append(esc(e.getKey()))
                    .append("\" value=\"").append(esc(e.getValue())).append("\"/>");
        }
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
        Headers h = ex.getResponseHeaders();
        h.set("account-exists", Boolean.toString(accountExists));
        h.set("endpoint-exists", Boolean.toString(endpointExists));
        h.set("authenticated", Boolean.toString(ok));
        if (ok) h.set("security-session-identifier", session);
        String summary = (accountExists ? "existing" : "new") + " account, email " + a.email
                + (ok ? ", authenticated, session " + session : ", wrong PIN");
        return new String[] {ok ? OK : "<asyncml><error message=\"Wrong PIN\"/></asyncml>", summary};
    }

    private String[] passwordChange(HttpExchange ex, Account a, String body) {
        String oldPin = header(ex, "password"), newPin = body.trim();
        synchronized (a) {
            if (a.pin == null || !a.pin.equals(oldPin) || newPin.isEmpty()) {
                String why = a.pin == null ? "No such account" : newPin.isEmpty() ? "Empty PIN" : "Wrong PIN";
                return new String[] {"<asyncml><error message=\"" + why + "\" operation=\"2\"/></asyncml>",
                        "refused: " + why};
            }
            a.pin = newPin;
        }
        return new String[] {OK, "PIN changed"};
    }

    private String[] statusUpdate(Account a, String body) {
        List<String> got = new ArrayList<>();
        for (Map<String, String> s : elements(body, "status")) {
            Ack ack = new Ack(s.get("type"), s.get("subject"), s.get("content"));
            if ("SendLogs".equals(ack.type()) && "success".equals(ack.subject())) {
                // LoggerUtil.sendLogsToServer: the app's log, one line per line of content.
                String text = ack.content() == null ? "" : ack.content();
                got.add("logs " + (text.isEmpty() ? 0 : text.split("\r?\n").length) + " lines");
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
        if (!"location".equals(dataType)) return unhandled("data type " + dataType);
        List<String> got = new ArrayList<>(), shown = new ArrayList<>();
        for (Map<String, String> l : elements(body, "location")) {
            got.add(l.get("latitude") + "," + l.get("longitude"));
            shown.add(got.get(got.size() - 1) + " by " + l.get("provider"));
        }
        synchronized (a) { a.locations.addAll(got); }
        return new String[] {OK, "location " + (got.isEmpty() ? "(none)" : String.join("; ", shown))};
    }

    /** The error reply to what this stand-in does not handle. */
    private static String[] unhandled(String what) {
        return new String[] {"<asyncml><error message=\"Unhandled " + esc(what) + "\"/></asyncml>", "unhandled " + what};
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
        try (InputStream in = ex.getRequestBody()) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
    }

    /** The setup flow, read from stubs/server/flow.xml below the directory the phone runs in. */
    private String loadFlow() {
        try {
            return stripComments(Files.readString(Path.of("stubs", "server", "flow.xml"), StandardCharsets.UTF_8));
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
            String r;
            if (e.equals("lt")) {
                r = "<";
            } else if (e.equals("gt")) {
                r = ">";
            } else if (e.equals("quot")) {
                r = "\"";
            } else if (e.equals("apos")) {
                r = "'";
            } else if (e.equals("amp")) {
                r = "&";
            } else {
                r = new String(Character.toChars(e.startsWith("#x")
                        ? Integer.parseInt(e.substring(2), 16) : Integer.parseInt(e.substring(1))));
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(r));
        }
        return m.appendTail(sb).toString();
    }
}
