/*
 * A stand-in for the installer server, written from the calls of SwypeServerConnection: sign-in
 * (?req=auth), the download URL (?req=dlurl), the package download, the licence request
 * (?req=license) and the install result (?req=result). Sign-in is a plain stand-in with the
 * accounts of its settings; as a licence server it always refuses and makes no licence.
 *
 * Start: java stubs/InstallerServer.java [stubs/server.properties]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InstallerServer implements HttpHandler {

    private static final String COOKIE_NAME = "session";
    private static final Pattern ESN = Pattern.compile("[0-9]{15}|[0-9A-Fa-f]{14}");

    private final Properties settings;
    private final File folder;
    private final Map<String, String> sessions = new ConcurrentHashMap<String, String>();   // session id -> user
    private final Map<String, Integer> downloads = new ConcurrentHashMap<String, Integer>(); // user -> downloads
    /** The install result that each session reported, "true" or "false". */
    public final Map<String, String> results = new ConcurrentHashMap<String, String>();
    private HttpServer server;

    public InstallerServer(Properties settings, File folder) {
        this.settings = settings;
        this.folder = folder;
    }

    public static Properties load(File file) throws IOException {
        Properties settings = new Properties();
        InputStream in = new FileInputStream(file);
        try {
            settings.load(in);
        } finally {
            in.close();
        }
        return settings;
    }

    /** Listens on loopback; port 0 takes a free one. Returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        File file = new File(args.length > 0 ? args[0] : "stubs/server.properties");
        InstallerServer stub = new InstallerServer(load(file), file.getAbsoluteFile().getParentFile());
        int port = stub.start(Integer.parseInt(stub.settings.getProperty("port", "8089")));
        System.out.println("Installer server stand-in at http://127.0.0.1:" + port + "/android/installer/");
    }

    public void handle(HttpExchange ex) throws IOException {
        Map<String, String> query = params(ex.getRequestURI().getRawQuery());
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String req = query.get("req");
        String session = session(ex);
        if ("auth".equals(req)) {
            auth(ex, body);
        } else if (session == null) {
            send(ex, 403, "No session");
        } else if ("dlurl".equals(req)) {
            downloadUrl(ex, body, session);
        } else if ("license".equals(req)) {
            System.out.println("Licence request of " + sessions.get(session) + " refused");
            send(ex, 403, "No licence");
        } else if ("result".equals(req)) {
            results.put(session, String.valueOf(query.get("success")));
            System.out.println("Install result of " + sessions.get(session) + ": " + query.get("success"));
            send(ex, 200, "OK");
        } else if (ex.getRequestURI().getPath().startsWith("/packages/")) {
            sendPackage(ex, ex.getRequestURI().getPath().substring("/packages/".length()));
        } else {
            send(ex, 404, "Not found");
        }
    }

    private void auth(HttpExchange ex, String body) throws IOException {
        String user = field(body, "username");
        String account = user == null ? null : settings.getProperty("account." + user);
        if (account == null || !account.substring(0, account.lastIndexOf(',')).equals(field(body, "password"))) {
            send(ex, 401, "Wrong user name or password");
            return;
        }
        String esn = field(body, "esn");
        if (esn == null || !ESN.matcher(esn).matches()) {
            send(ex, 416, "Improper device id");
            return;
        }
        int allowed = Integer.parseInt(account.substring(account.lastIndexOf(',') + 1).trim());
        if (downloadsOf(user) >= allowed) {
            send(ex, 413, "Download limit reached");
            return;
        }
        String id = UUID.randomUUID().toString().replace("-", "");
        sessions.put(id, user);
        ex.getResponseHeaders().add("Set-Cookie", COOKIE_NAME + "=" + id + "; Path=/");
        send(ex, 200, "OK");
    }

    private void downloadUrl(HttpExchange ex, String body, String session) throws IOException {
        String version = field(body, "installerVersion");
        if (version == null || Integer.parseInt(version) < Integer.parseInt(settings.getProperty("minInstallerVersion", "0"))) {
            send(ex, 417, "Installer expired");
            return;
        }
        String file = settings.getProperty("package." + field(body, "screenWidth") + "x" + field(body, "screenHeight"));
        if (file == null) {
            send(ex, 415, "No package for this screen size");
            return;
        }
        String user = sessions.get(session);
        downloads.put(user, downloadsOf(user) + 1);
        String url = "http://" + ex.getRequestHeaders().getFirst("Host") + "/packages/" + file;
        send(ex, 200, "{\"url\":\"" + url + "\",\"size\":" + new File(folder, file).length() + "}\n");
    }

    private void sendPackage(HttpExchange ex, String name) throws IOException {
        if (!settings.containsValue(name) || !new File(folder, name).isFile()) {
            send(ex, 404, "Not found");
            return;
        }
        byte[] data = Files.readAllBytes(new File(folder, name).toPath());
        ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        ex.sendResponseHeaders(200, data.length);
        OutputStream os = ex.getResponseBody();
        os.write(data);
        os.close();
    }

    private int downloadsOf(String user) {
        Integer count = downloads.get(user);
        return count == null ? 0 : count.intValue();
    }

    // the known session that the request's cookie names, or null
    private String session(HttpExchange ex) {
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        if (cookie == null || !cookie.startsWith(COOKIE_NAME + "=")) return null;
        String id = cookie.substring(COOKIE_NAME.length() + 1);
        return sessions.containsKey(id) ? id : null;
    }

    // the string value of a member of a flat JSON object, or null
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : null;
    }

    private static Map<String, String> params(String query) {
        Map<String, String> params = new HashMap<String, String>();
        if (query == null) return params;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    private static void send(HttpExchange ex, int status, String text) throws IOException {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(status, data.length);
        OutputStream os = ex.getResponseBody();
        os.write(data);
        os.close();
    }
}
