/* Stand-in (stubs/, see README): one local HTTP server for the Dropbox API and Google geocoding, and the https routing to it. */
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executors;

/**
 * Local stand-in for api.dropboxapi.com, content.dropboxapi.com (Dropbox API v2, files kept under a folder)
 * and maps.googleapis.com (geocoding from stubs/addresses.tsv). {@link #start(File)} routes all https
 * URLs of the JVM: those three hosts go to the local server, any other host fails with an IOException.
 * State lives in System properties because test class loaders (Robolectric sandboxes) may load this class
 * more than once while the URL stream handler factory can be set only once per JVM.
 */
public final class StubServer {
    public static final String PORT = "stubs.port", ROOT = "stubs.dropbox.root";
    private static final Set<String> HOSTS = Set.of("api.dropboxapi.com", "content.dropboxapi.com", "maps.googleapis.com");
    private static final Gson GSON = new Gson();

    private StubServer() {}

    /** Starts the server and the https routing once per JVM; every call sets the Dropbox root folder. */
    public static synchronized void start(File dropboxRoot) {
        synchronized (System.getProperties()) { // shared by all class loaders
            dropboxRoot.mkdirs();
            System.setProperty(ROOT, dropboxRoot.getAbsolutePath());
            if (System.getProperty(PORT) != null) return;
            System.setProperty("java.awt.headless", "true");
            try {
                HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
                server.setExecutor(Executors.newFixedThreadPool(3, r -> {
                    Thread t = new Thread(r, "stub-server");
                    t.setDaemon(true);
                    return t;
                }));
                server.createContext("/", StubServer::handle);
                Thread starter = new Thread(server::start); // the dispatcher thread inherits daemon status
                starter.setDaemon(true);
                starter.start();
                starter.join();
                URL.setURLStreamHandlerFactory(p -> "https".equals(p) ? new Router() : null);
                System.setProperty(PORT, String.valueOf(server.getAddress().getPort()));
            } catch (IOException | InterruptedException e) {
                throw new IllegalStateException("stub server failed to start", e);
            }
        }
    }

    public static File dropboxRoot() {
        return new File(System.getProperty(ROOT));
    }

    /** https handler: the stubbed hosts go to the local server over plain http. */
    static final class Router extends URLStreamHandler {
        @Override protected URLConnection openConnection(URL u) throws IOException {
            if (!HOSTS.contains(u.getHost().toLowerCase())) throw new IOException("no route to " + u.getHost());
            return new URL("http", "127.0.0.1", Integer.parseInt(System.getProperty(PORT)), u.getFile()).openConnection();
        }
        @Override protected URLConnection openConnection(URL u, Proxy p) throws IOException {
            return openConnection(u);
        }
        @Override protected int getDefaultPort() {
            return 443;
        }
        @Override protected InetAddress getHostAddress(URL u) {
            return null; // no DNS look-ups for URL.equals/hashCode
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/maps/api/geocode/json")) {
                geocode(ex);
            } else if (!ex.getRequestMethod().equals("POST")) {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/2/files/list_folder")) {
                listFolder(ex, GSON.fromJson(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), JsonObject.class));
            } else if (path.matches("/2/files/(upload|download|get_thumbnail)")) {
                content(ex, path.substring(9), GSON.fromJson(ex.getRequestHeaders().getFirst("Dropbox-API-Arg"), JsonObject.class));
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static File file(String dbxPath) {
        if (Arrays.asList(dbxPath.split("/")).contains("..")) throw new IllegalArgumentException("bad path " + dbxPath);
        return new File(dropboxRoot(), dbxPath);
    }

    private static void content(HttpExchange ex, String op, JsonObject arg) throws IOException {
        String path = arg.get("path").getAsString();
        File f = file(path);
        if (op.equals("upload")) {
            // Every upload overwrites an existing file, and mode, autorename and client_modified
            // are ignored, whereas Dropbox's default add mode answers a conflict error for an
            // existing path.
            f.getParentFile().mkdirs();
            try (InputStream in = ex.getRequestBody()) {
                Files.write(f.toPath(), in.readAllBytes());
            }
            send(ex, 200, "application/json", json(metadata(f, path)));
            return;
        }
        if (!f.isFile()) {
            pathError(ex, f.exists() ? "not_file" : "not_found");
            return;
        }
        byte[] body = op.equals("get_thumbnail") ? thumbnail(f, arg) : Files.readAllBytes(f.toPath());
        if (body == null) {
            JsonObject err = new JsonObject();
            err.addProperty(".tag", "unsupported_image");
            error(ex, "unsupported_image/..", err);
            return;
        }
        ex.getResponseHeaders().set("Dropbox-API-Result", new String(json(metadata(f, path)), StandardCharsets.US_ASCII));
        send(ex, 200, "application/octet-stream", body);
    }

    private static byte[] thumbnail(File f, JsonObject arg) throws IOException {
        BufferedImage src;
        try {
            src = ImageIO.read(f);
        } catch (IOException e) {
            src = null;
        }
        if (src == null) return null;
        int box = 64;
        if (arg.has("size")) {
            // Only the width in the size tag is used, as a square box, so w128h64 fits the image
            // within 128 by 128 rather than the 128 by 64 Dropbox would use, and the mode argument
            // is ignored.
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("w(\\d+)h\\d+").matcher(arg.get("size").getAsString());
            if (m.matches()) box = Integer.parseInt(m.group(1));
        }
        double scale = Math.min(1.0, Math.min((double) box / src.getWidth(), (double) box / src.getHeight()));
        int w = Math.max(1, (int) Math.round(src.getWidth() * scale)), h = Math.max(1, (int) Math.round(src.getHeight() * scale));
        BufferedImage dst = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = dst.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, w, h);
        g.drawImage(src, 0, 0, w, h, null);
        g.dispose();
        boolean png = arg.has("format") && "png".equals(arg.get("format").getAsString());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(dst, png ? "png" : "jpeg", out);
        return out.toByteArray();
    }

    private static void listFolder(HttpExchange ex, JsonObject arg) throws IOException {
        String path = arg.get("path").getAsString().replaceAll("/+$", "");
        // Paths resolve through the local file system, so on a case-sensitive one a path differing
        // only in case misses, while Dropbox paths are case-insensitive.
        File dir = file(path);
        if (!dir.isDirectory()) {
            pathError(ex, dir.exists() ? "not_folder" : "not_found");
            return;
        }
        File[] children = dir.listFiles();
        Arrays.sort(children);
        JsonArray entries = new JsonArray();
        // Unlike Dropbox, recursive and the other list_folder options are ignored, so only the
        // direct children are listed, in file-name order.
        for (File c : children) {
            String p = path + "/" + c.getName();
            if (c.isFile()) {
                entries.add(metadata(c, p));
            } else {
                JsonObject m = new JsonObject();
                m.addProperty(".tag", "folder");
                m.addProperty("name", c.getName());
                m.addProperty("id", "id:" + Integer.toHexString(p.toLowerCase().hashCode()));
                m.addProperty("path_lower", p.toLowerCase());
                m.addProperty("path_display", p);
                entries.add(m);
            }
        }
        JsonObject r = new JsonObject();
        r.add("entries", entries);
        // Dropbox may split a listing over several pages through cursor and has_more; here every
        // listing is a single page with a fixed cursor.
        r.addProperty("cursor", "c1");
        r.addProperty("has_more", false);
        send(ex, 200, "application/json", json(r));
    }

    private static JsonObject metadata(File f, String path) {
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        String time = fmt.format(new Date(f.lastModified() / 1000 * 1000));
        JsonObject m = new JsonObject();
        m.addProperty(".tag", "file");
        m.addProperty("name", f.getName());
        m.addProperty("id", "id:" + Integer.toHexString(path.toLowerCase().hashCode()));
        m.addProperty("client_modified", time);
        m.addProperty("server_modified", time);
        m.addProperty("rev", String.format("%012x", f.lastModified() & 0xffffffffffffL));
        m.addProperty("size", f.length());
        m.addProperty("path_lower", path.toLowerCase());
        m.addProperty("path_display", path);
        return m;
    }

    private static void pathError(HttpExchange ex, String tag) throws IOException {
        JsonObject inner = new JsonObject(), err = new JsonObject();
        inner.addProperty(".tag", tag);
        err.addProperty(".tag", "path");
        err.add("path", inner);
        error(ex, "path/" + tag + "/..", err);
    }

    private static void error(HttpExchange ex, String summary, JsonObject err) throws IOException {
        JsonObject r = new JsonObject();
        r.addProperty("error_summary", summary);
        r.add("error", err);
        send(ex, 409, "application/json", json(r));
    }

    private static void geocode(HttpExchange ex) throws IOException {
        String address = null, raw = ex.getRequestURI().getRawQuery();
        for (String kv : raw == null ? new String[0] : raw.split("&")) {
            if (kv.startsWith("address=")) address = URLDecoder.decode(kv.substring(8), StandardCharsets.UTF_8).trim();
        }
        JsonArray results = new JsonArray();
        File table = new File(System.getProperty("user.dir"), "stubs/addresses.tsv");
        for (String line : Files.readAllLines(table.toPath(), StandardCharsets.UTF_8)) {
            String[] cols = line.split("\t");
            // Unlike the geocoding service, only an exact match of the whole trimmed address
            // against the first column counts, and at most one result comes back, with just
            // formatted_address and geometry.location; anything else gives ZERO_RESULTS.
            if (line.startsWith("#") || cols.length < 3 || !cols[0].trim().equals(address)) continue;
            JsonObject loc = new JsonObject(), geometry = new JsonObject(), result = new JsonObject();
            loc.addProperty("lat", Double.parseDouble(cols[1].trim()));
            loc.addProperty("lng", Double.parseDouble(cols[2].trim()));
            geometry.add("location", loc);
            result.addProperty("formatted_address", cols[0].trim());
            result.add("geometry", geometry);
            results.add(result);
            break;
        }
        JsonObject r = new JsonObject();
        r.add("results", results);
        r.addProperty("status", results.size() > 0 ? "OK" : "ZERO_RESULTS");
        send(ex, 200, "application/json; charset=UTF-8", GSON.toJson(r).getBytes(StandardCharsets.UTF_8));
    }

    /** JSON with non-ASCII characters escaped, so it can also travel in an HTTP header. */
    private static byte[] json(JsonObject o) {
        StringBuilder sb = new StringBuilder();
        for (char c : GSON.toJson(o).toCharArray()) {
            if (c < 0x80) sb.append(c);
            else sb.append(String.format("\\u%04x", (int) c));
        }
        return sb.toString().getBytes(StandardCharsets.US_ASCII);
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
