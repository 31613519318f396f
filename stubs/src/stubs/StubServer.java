/*
 * Stand-in for the app's backend (not part of the app): a small local HTTPS server, JDK only, that answers for
 * www.platform.example, www.app-service.example and www.push-server.example on 127.0.0.1:443 (-Dstub.port=N moves it).
 * The JVM resolves those names to 127.0.0.1 through -Djdk.net.hosts.file=stubs/hosts and trusts the self-signed
 * certificate through -Djavax.net.ssl.trustStore=stubs/tls/truststore.p12 (password changeit, type PKCS12).
 *
 * Data: stubs/data/apps.json (apps by authcode: account name, layout config, content config, "format" json or xml),
 * stubs/data/interfaces.json (rows of each content interface), stubs/data/files/ (logo, picture, pdf, zip, web app page).
 * In data strings {q:NAME} becomes the value of query parameter NAME and {date:+N} the date today+N (yyyy-MM-dd).
 * URLs (host is not checked):
 *   GET  /accounts/app-designer/appbase/?interface=authenticate&authcode=X  layout config [ {...} ], [] if X is unknown
 *   GET  ...?interface=content&authcode=X(&mode=json)    content config: JSON array, or <structure><element>.. for xml apps
 *   GET  ...?interface=accountlist                       a row per app (name, subtitle, nextviewtype checkaccount, value=authcode)
 *   GET  ...?interface=NAME(&id=..)(&search=..)          rows of NAME; id keeps the row with that id, search filters name/subtitle
 *   POST ...?interface=upload (multipart/form-data)      stores the file under -Dstub.uploads (default target/stub-uploads)
 *   POST /accounts/vendor/analytics/index.php?tracking_id=..  counts a hit; GET ...index.php?stats=ID answers the count
 *   GET  /files/NAME                                     a file of stubs/data/files
 * Other query parameters (cbw, cbl, cbd, cbv, cbos, interface_parameter values) are accepted; the last value of a name wins.
 * Counts and last queries live in system properties, so all Robolectric sandbox class loaders of a JVM share one server.
 * Run alone from the repository root: java stubs/src/stubs/StubServer.java
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {
    private static final String JSON = "application/json; charset=utf-8";
    private static final File BASE = new File(System.getProperty("stub.dir", new File("stubs/data").isDirectory() ? "stubs" : "."));

    /** Starts the server once per JVM (port 443 unless -Dstub.port is set). */
    public static synchronized void start() {
        if (System.getProperty("stub.running") != null) {
            return;
        }
        try {
            char[] password = "changeit".toCharArray();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(new File(BASE, "tls/keystore.p12"))) {
                keyStore.load(in, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, password);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            // The JDK's TLS classes set themselves up once per JVM and fail under Robolectric when its Conscrypt provider
            // comes first (it rejects some curves): set them up here, with Conscrypt left out for that moment.
            Provider[] providers = Security.getProviders();
            for (Provider provider : providers) {
                if (provider.getName().equals("Conscrypt")) {
                    Security.removeProvider(provider.getName());
                }
            }
            try {
                ssl.createSSLEngine();
            } finally {
                for (int k = 0; k < providers.length; k++) {
                    if (Security.getProvider(providers[k].getName()) == null) {
                        Security.insertProviderAt(providers[k], k + 1);
                    }
                }
            }
            HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("stub.port", 443)), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            }));
            server.createContext("/", StubServer::handle);
            Thread starter = new Thread(server::start); // started from a daemon thread, the server threads are daemons too
            starter.setDaemon(true);
            starter.start();
            starter.join();
        } catch (BindException e) {
            if (!String.valueOf(e.getMessage()).contains("in use")) {
                throw new IllegalStateException("stub server could not start", e);
            }
            System.err.println("stub server: port in use, assuming a stub server already runs there");
        } catch (Exception e) {
            throw new IllegalStateException("stub server could not start", e);
        }
        System.setProperty("stub.running", "true");
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("stub server on https://127.0.0.1:" + Integer.getInteger("stub.port", 443) + "/, data in " + BASE.getAbsolutePath());
        Thread.currentThread().join();
    }

    /** Analytics hits received for this tracking id. */
    public static int analyticsHits(String trackingId) {
        return Integer.parseInt(System.getProperty("stub.hits." + trackingId, "0"));
    }

    /** Decoded query string of the last request for this interface name ("analytics" for analytics hits), or null; a Cookie header is added as "&Cookie=...". */
    public static String lastRequest(String interfaceName) {
        return System.getProperty("stub.last." + interfaceName);
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            StringBuilder decoded = new StringBuilder();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery(), decoded);
            if (path.startsWith("/files/")) {
                File file = new File(BASE, "data/files/" + new File(path).getName());
                send(ex, file.isFile() ? 200 : 404, type(file.getName()), file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0]);
            } else if (path.endsWith("/analytics/index.php")) {
                System.setProperty("stub.last.analytics", decoded.toString());
                String id = q.containsKey("stats") ? q.get("stats") : q.get("tracking_id");
                if (id != null && !q.containsKey("stats")) {
                    synchronized (System.getProperties()) {
                        System.setProperty("stub.hits." + id, String.valueOf(analyticsHits(id) + 1));
                    }
                }
                send(ex, id == null ? 400 : 200, "text/plain", id == null ? "tracking_id missing" : String.valueOf(analyticsHits(id)));
            } else {
                api(ex, q, decoded.toString());
            }
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", e.toString());
        }
    }

    @SuppressWarnings("unchecked")
    private static void api(HttpExchange ex, Map<String, String> q, String decoded) throws IOException {
        String name = q.getOrDefault("interface", "");
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        System.setProperty("stub.last." + name, cookie == null ? decoded : decoded + "&Cookie=" + cookie);
        Map<String, Object> apps = (Map<String, Object>) load("apps.json", q);
        Map<String, Object> app = (Map<String, Object>) apps.get(q.getOrDefault("authcode", ""));
        if (name.equals("authenticate")) {
            send(ex, 200, JSON, json(app == null ? new ArrayList<>() : Arrays.asList(app.get("layout"))));
        } else if (name.equals("content") && app != null && "xml".equals(app.get("format"))) {
            send(ex, 200, "text/xml; charset=utf-8", xml((List<Object>) app.get("content")));
        } else if (name.equals("content")) {
            send(ex, 200, JSON, json(app == null ? new ArrayList<>() : app.get("content")));
        } else if (name.equals("upload")) {
            upload(ex);
        } else if (name.equals("accountlist")) {
            List<Object> accounts = new ArrayList<>();
            for (Map.Entry<String, Object> e : apps.entrySet()) {
                if (!(e.getValue() instanceof Map)) {
                    continue; // the "_comment" line
                }
                Map<String, Object> row = new LinkedHashMap<>((Map<String, Object>) e.getValue());
                row.keySet().retainAll(Arrays.asList("name", "subtitle", "thumb"));
                row.put("id", e.getKey());
                row.put("nextviewtype", "checkaccount");
                row.put("value", e.getKey());
                accounts.add(row);
            }
            send(ex, 200, JSON, json(filter(accounts, q)));
        } else {
            List<Object> rows = (List<Object>) ((Map<String, Object>) load("interfaces.json", q)).get(name);
            send(ex, rows == null ? 404 : 200, JSON, json(rows == null ? new ArrayList<>() : filter(rows, q)));
        }
    }

    /** Rows with the requested id (if one is asked for) whose name or subtitle contains the search text, ignoring case. */
    @SuppressWarnings("unchecked")
    private static List<Object> filter(List<Object> rows, Map<String, String> q) {
        String search = q.getOrDefault("search", "").toLowerCase(Locale.ROOT);
        List<Object> out = new ArrayList<>();
        for (Object o : rows) {
            Map<String, Object> row = (Map<String, Object>) o;
            String text = (row.getOrDefault("name", "") + "\n" + row.getOrDefault("subtitle", "")).toLowerCase(Locale.ROOT);
            if ((!q.containsKey("id") || q.get("id").equals(row.get("id"))) && text.contains(search)) {
                out.add(row);
            }
        }
        return out;
    }

    /** Stores the file part of a multipart/form-data POST and answers its stored name and size. */
    private static void upload(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        int b = contentType.indexOf("boundary=");
        int at = text.indexOf("filename=\"");
        if (!ex.getRequestMethod().equals("POST") || b < 0 || at < 0) {
            send(ex, 400, JSON, "{\"status\":\"error\",\"message\":\"multipart/form-data POST with a file expected\"}");
            return;
        }
        String boundary = "--" + contentType.substring(b + 9).split(";")[0].replace("\"", "").trim();
        String fileName = text.substring(at + 10, text.indexOf('"', at + 10)).replaceAll("[^A-Za-z0-9._-]", "_");
        int start = text.indexOf("\r\n\r\n", at) + 4;
        int end = text.indexOf("\r\n" + boundary, start);
        File dir = new File(System.getProperty("stub.uploads", "target/stub-uploads"));
        dir.mkdirs();
        File file = new File(dir, System.currentTimeMillis() + "-" + fileName);
        Files.write(file.toPath(), Arrays.copyOfRange(body, start, end));
        send(ex, 200, JSON, "{\"status\":\"ok\",\"file\":\"" + file.getName() + "\",\"size\":" + (end - start) + "}");
    }

    private static Map<String, String> query(String raw, StringBuilder decoded) {
        Map<String, String> q = new LinkedHashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int i = pair.indexOf('=');
            if (!pair.isEmpty()) {
                String key = decode(i < 0 ? pair : pair.substring(0, i));
                q.put(key, i < 0 ? "" : decode(pair.substring(i + 1)));
                decoded.append(decoded.length() > 0 ? "&" : "").append(key).append('=').append(q.get(key));
            }
        }
        return q;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    /** Reads a data file, fills in {q:NAME} and {date:+N}, and parses it. */
    private static Object load(String name, Map<String, String> q) throws IOException {
        String text = new String(Files.readAllBytes(new File(BASE, "data/" + name).toPath()), StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("\\{(q|date):([^}]*)}").matcher(text);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String value = m.group(1).equals("q") ? q.getOrDefault(m.group(2), "") : LocalDate.now().plusDays(Integer.parseInt(m.group(2))).toString();
            m.appendReplacement(out, Matcher.quoteReplacement(value.replace("\\", "\\\\").replace("\"", "\\\"")));
        }
        m.appendTail(out);
        return new Parser(out.toString()).value();
    }

    private static String type(String fileName) {
        String ext = fileName.substring(fileName.lastIndexOf('.') + 1);
        return ext.equals("png") ? "image/png" : ext.equals("pdf") ? "application/pdf" : ext.equals("zip") ? "application/zip"
                : ext.equals("html") ? "text/html; charset=utf-8" : "application/octet-stream";
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static String xml(List<Object> rows) {
        StringBuilder b = new StringBuilder("<structure>");
        for (Object row : rows) {
            b.append("<element>");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) row).entrySet()) {
                String value = String.valueOf(e.getValue()).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
                b.append('<').append(e.getKey()).append('>').append(value).append("</").append(e.getKey()).append('>');
            }
            b.append("</element>");
        }
        return b.append("</structure>").toString();
    }

    private static String json(Object o) {
        StringJoiner j;
        if (o instanceof Map) {
            j = new StringJoiner(",", "{", "}");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                j.add(json(String.valueOf(e.getKey())) + ":" + json(e.getValue()));
            }
        } else if (o instanceof List) {
            j = new StringJoiner(",", "[", "]");
            for (Object item : (List<?>) o) {
                j.add(json(item));
            }
        } else if (o instanceof String) {
            j = new StringJoiner("", "\"", "\"");
            for (char c : ((String) o).toCharArray()) {
                j.add(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            }
        } else {
            return String.valueOf(o);
        }
        return j.toString();
    }

    /** Minimal JSON reader: objects (in order), arrays, strings, numbers, true, false, null. */
    private static final class Parser {
        private final String s;
        private int i;

        Parser(String s) {
            this.s = s;
        }

        Object value() {
            skip();
            char c = s.charAt(i);
            if (c == '"') {
                return string();
            }
            if (c != '{' && c != '[') {
                int start = i;
                while (i < s.length() && ",}] \t\r\n".indexOf(s.charAt(i)) < 0) {
                    i++;
                }
                String word = s.substring(start, i);
                return word.equals("null") ? null : word.matches("true|false") ? (Object) Boolean.valueOf(word) : new BigDecimal(word);
            }
            Map<String, Object> map = new LinkedHashMap<>();
            List<Object> list = new ArrayList<>();
            i++;
            skip();
            if (s.charAt(i) == '}' || s.charAt(i) == ']') {
                i++;
                return c == '{' ? map : list;
            }
            do {
                if (c == '{') {
                    skip();
                    String key = string();
                    skip();
                    i++; // the ':'
                    map.put(key, value());
                } else {
                    list.add(value());
                }
                skip();
            } while (s.charAt(i++) == ',');
            return c == '{' ? map : list;
        }

        private String string() {
            StringBuilder b = new StringBuilder();
            i++;
            for (char c = s.charAt(i++); c != '"'; c = s.charAt(i++)) {
                if (c == '\\') {
                    c = s.charAt(i++);
                    if (c == 'u') {
                        c = (char) Integer.parseInt(s.substring(i, i + 4), 16);
                        i += 4;
                    } else {
                        c = c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c;
                    }
                }
                b.append(c);
            }
            return b.toString();
        }

        private void skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }
    }
}
