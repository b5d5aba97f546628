// Stand-in for the app's web API server (the FbbApi roots WEB_ROOT / ERP_TRIMMED_ROOT): a local HTTP
// server on 127.0.0.1 that speaks the app's wire format (form field "source" = {"config":{...}} and
// multipart POSTs, replies {"success":true,"result":...} or {"error":true,"errorMessage":...}) and
// serves downloads by GET. Content comes from a data folder (see ApiState); uploads go to a work folder.
package com.alvolor.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.json.JSONObject;

/**
 * Usage in tests: {@code ApiServer s = new ApiServer(); String root = s.start(dataFolder);} then
 * {@code System.setProperty("fbb.api.root", root)} before FbbApi is loaded, and {@code s.stop()}.
 * Start command: {@code java -cp target/classes:<android-all.jar> com.alvolor.stubs.server.ApiServer
 * stubs/server-data [port] [workFolder]}.
 */
public class ApiServer {

    /** Thrown by endpoint code; becomes {"error":true,"errorMessage":...}. */
    public static class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public ApiError(String message) {
            super(message);
        }
    }

    private static final Pattern PARAM = Pattern.compile("[;\\s]%s=\"([^\"]*)\"");
    private static final long ZIP_ENTRY_TIME = 1577836800000L; // fixed so archive sizes are stable

    private final int requestedPort;
    private HttpServer server;
    private ExecutorService executor;
    private String root;
    private File dataFolder;
    private File workFolder;
    private File unicodeMapsFolder;
    private ApiState state;
    private boolean verbose;
    private boolean temporaryWorkFolder;
    private final Map<String, byte[]> zipCache = new ConcurrentHashMap<String, byte[]>();

    /** Listens on a free port. */
    public ApiServer() {
        this(0);
    }

    /** Listens on the given port (0 = any free port). */
    public ApiServer(int port) {
        this.requestedPort = port;
    }

    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    /** Folder holding &lt;language&gt;.json maps in the app's unicodeToAsciiMaps format. */
    public void setUnicodeMapsFolder(File folder) {
        this.unicodeMapsFolder = folder;
    }

    public String start(File dataFolder) throws IOException {
        return start(dataFolder, null);
    }

    /** Starts serving dataFolder; uploads are written under workFolder (a new temp folder if null). */
    public synchronized String start(File dataFolder, File workFolder) throws IOException {
        if (server != null) {
            throw new IllegalStateException("already started on " + root);
        }
        this.dataFolder = dataFolder.getCanonicalFile();
        temporaryWorkFolder = workFolder == null;
        this.workFolder = (workFolder != null ? workFolder : Files.createTempDirectory("fbb-api-work").toFile()).getCanonicalFile();
        this.workFolder.mkdirs();
        state = new ApiState(this, this.dataFolder);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort), 0);
        root = "http://127.0.0.1:" + server.getAddress().getPort();
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return root;
    }

    /** Stops listening; a work folder the server created itself is deleted with its uploads. */
    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
        if (temporaryWorkFolder && workFolder.exists()) {
            try (java.util.stream.Stream<java.nio.file.Path> paths = Files.walk(workFolder.toPath())) {
                paths.sorted(java.util.Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            } catch (IOException ignored) {
                // leftovers stay in the temp folder
            }
        }
    }

    /** Root URL such as http://127.0.0.1:8080, the value for the fbb.api.root property. */
    public String getRoot() {
        return root;
    }

    public File getWorkFolder() {
        return workFolder;
    }

    /** Endpoint state, for tests that check what the app sent (records, devices, favourites...). */
    public ApiState getState() {
        return state;
    }

    // ------------------------------------------------------------------ HTTP

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if ("GET".equals(exchange.getRequestMethod())) {
                serveGet(exchange, path);
            } else if ("POST".equals(exchange.getRequestMethod())) {
                byte[] body = readAll(exchange.getRequestBody());
                if (path.equals("/inputtools/request")) {
                    send(exchange, 200, "application/json", state.transliterate(parseForm(body)).toString());
                } else {
                    servePost(exchange, path, body);
                }
            } else {
                send(exchange, 405, "text/plain", "method not allowed");
            }
        } catch (Exception ex) {
            log("500 " + path + " " + ex);
            send(exchange, 500, "text/plain", String.valueOf(ex));
        }
    }

    private void servePost(HttpExchange exchange, String path, byte[] body) throws Exception {
        String endpoint = path.replaceFirst("^/(apiV1|apiMpmbV1)/", "");
        if (endpoint.equals(path) || endpoint.contains("/")) {
            send(exchange, 404, "text/plain", "no such endpoint");
            return;
        }
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
        JSONObject reply = new JSONObject();
        try {
            JSONObject config;
            if (contentType != null && contentType.toLowerCase().startsWith("multipart/form-data")) {
                Map<String, String> fields = new LinkedHashMap<String, String>();
                parseMultipart(body, boundaryOf(contentType), fields, files);
                config = new JSONObject(fields);
            } else {
                String source = parseForm(body).get("source");
                JSONObject sourceJson = source == null ? new JSONObject() : new JSONObject(source);
                config = sourceJson.optJSONObject("config") != null ? sourceJson.optJSONObject("config") : new JSONObject();
            }
            Object result = state.call(endpoint, config, files);
            reply.put("success", true);
            reply.put("result", result == null ? new JSONObject() : result);
        } catch (Exception ex) {
            reply = new JSONObject();
            reply.put("error", true);
            reply.put("errorMessage", ex instanceof ApiError ? ex.getMessage() : String.valueOf(ex));
        }
        log("POST " + path + " -> " + (reply.has("success") ? "success" : reply.optString("errorMessage")));
        send(exchange, 200, "application/json; charset=utf-8", reply.toString());
    }

    private void serveGet(HttpExchange exchange, String path) throws Exception {
        if (path.startsWith("/_stub/records/")) {
            send(exchange, 200, "application/json", state.getRecords(path.substring("/_stub/records/".length())).toString());
            return;
        }
        File file = path.startsWith("/apiV1/getTrendingWorkImage/") ? state.workImageFile(path) : resolve(path);
        byte[] data = null;
        if (file != null && file.isFile()) {
            data = Files.readAllBytes(file.toPath());
        } else if (path.endsWith(".zip")) {
            data = zipOfFolder(path.substring(0, path.length() - 4));
        }
        if (data == null) {
            log("GET " + path + " -> 404");
            send(exchange, 404, "text/plain", "not found");
            return;
        }
        log("GET " + path + " -> " + data.length + " bytes");
        String lower = path.toLowerCase();
        String type = lower.endsWith(".png") ? "image/png" : lower.endsWith(".jpg") || lower.endsWith(".jpeg") ? "image/jpeg"
                : lower.endsWith(".gif") ? "image/gif" : lower.endsWith(".zip") ? "application/zip"
                : lower.endsWith(".json") ? "application/json" : "application/octet-stream";
        send(exchange, 200, type, data);
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        send(exchange, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    void log(String message) {
        if (verbose) {
            System.out.println("[api] " + message);
        }
    }

    // ------------------------------------------------------------------ request parsing

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static Map<String, String> parseForm(byte[] body) throws IOException {
        Map<String, String> form = new LinkedHashMap<String, String>();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static String boundaryOf(String contentType) {
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (!m.find()) {
            throw new ApiError("multipart request without boundary");
        }
        return m.group(1);
    }

    /** Splits a multipart/form-data body into text fields and files (by field name). */
    static void parseMultipart(byte[] body, String boundary, Map<String, String> fields, Map<String, byte[]> files) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 >= body.length || (body[start] == '-' && body[start + 1] == '-')) {
                break;
            }
            int headersEnd = indexOf(body, headerEnd, start);
            int next = headersEnd < 0 ? -1 : indexOf(body, delimiter, headersEnd + 4);
            if (next < 0) {
                throw new ApiError("malformed multipart body");
            }
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            byte[] data = Arrays.copyOfRange(body, headersEnd + 4, Math.max(headersEnd + 4, next - 2));
            String name = headerParam(headers, "name");
            String filename = headerParam(headers, "filename");
            if (name != null && filename != null) {
                files.put(name, data);
            } else if (name != null) {
                fields.put(name, new String(data, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static String headerParam(String headers, String param) {
        Matcher m = Pattern.compile(String.format(PARAM.pattern(), param)).matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ------------------------------------------------------------------ files (work folder over data folder)

    /** The file a URL path names, looked up in work/www first, then data/www; null if absent or outside. */
    File resolve(String urlPath) {
        for (File base : new File[]{new File(workFolder, "www"), new File(dataFolder, "www")}) {
            try {
                File file = new File(base, urlPath).getCanonicalFile();
                if (file.getPath().startsWith(base.getCanonicalPath() + File.separator) && file.exists()) {
                    return file;
                }
            } catch (IOException ignored) {
                // unreadable path: try the next base
            }
        }
        return null;
    }

    /** Writes an upload under work/www and returns its URL path. */
    String saveFile(String urlPath, byte[] data) throws IOException {
        File file = new File(new File(workFolder, "www"), urlPath);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
        for (String folder : zipCache.keySet()) {
            if (urlPath.startsWith(folder + "/")) {
                zipCache.remove(folder);
            }
        }
        return urlPath;
    }

    File getWorkFile(String name) {
        return new File(workFolder, name);
    }

    File getUnicodeMapFile(String language) {
        String name = language.toLowerCase() + ".json";
        File[] candidates = {
                unicodeMapsFolder != null ? new File(unicodeMapsFolder, name) : null,
                System.getProperty("fbb.api.unicodeMaps") != null ? new File(System.getProperty("fbb.api.unicodeMaps"), name) : null,
                new File(dataFolder, "unicodeToAsciiMaps/" + name),
                new File("src/main/assets/unicodeToAsciiMaps/" + name)};
        for (File candidate : candidates) {
            if (candidate != null && candidate.isFile()) {
                return candidate;
            }
        }
        return null;
    }

    /** Zips the folder a ".zip" URL names (work files override data files), flat, entries sorted. */
    byte[] zipOfFolder(String folderPath) throws IOException {
        if (zipCache.containsKey(folderPath) || folderPath.contains("..")) {
            return zipCache.get(folderPath);
        }
        Map<String, File> entries = new TreeMap<String, File>();
        for (File base : new File[]{new File(dataFolder, "www"), new File(workFolder, "www")}) {
            File[] children = new File(base, folderPath).listFiles();
            if (children != null) {
                for (File child : children) {
                    if (child.isFile()) {
                        entries.put(child.getName(), child);
                    }
                }
            }
        }
        if (entries.isEmpty()) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        for (Map.Entry<String, File> entry : entries.entrySet()) {
            ZipEntry zipEntry = new ZipEntry(entry.getKey());
            zipEntry.setTime(ZIP_ENTRY_TIME);
            zip.putNextEntry(zipEntry);
            zip.write(Files.readAllBytes(entry.getValue().toPath()));
            zip.closeEntry();
        }
        zip.close();
        zipCache.put(folderPath, bytes.toByteArray());
        return bytes.toByteArray();
    }

    /** Width and height of an image file (PNG, JPEG, GIF...), read from its header; null if it is not one. */
    int[] imageSize(File file) {
        try (ImageInputStream in = ImageIO.createImageInputStream(file)) {
            Iterator<ImageReader> readers = in == null ? null : ImageIO.getImageReaders(in);
            if (readers == null || !readers.hasNext()) {
                return null;
            }
            ImageReader reader = readers.next();
            reader.setInput(in);
            return new int[]{reader.getWidth(0), reader.getHeight(0)};
        } catch (IOException | RuntimeException ex) {
            return null;
        }
    }

    // ------------------------------------------------------------------ start command

    /** Arguments: dataFolder [port, default 8080] [workFolder, default a temp folder]. */
    public static void main(String[] args) throws Exception {
        File data = new File(args.length > 0 ? args[0] : "stubs/server-data");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
        final ApiServer apiServer = new ApiServer(port);
        apiServer.setVerbose(true);
        String root = apiServer.start(data, args.length > 2 ? new File(args[2]) : null);
        System.out.println("API stand-in listening on " + root + " (data " + apiServer.dataFolder + ", uploads "
                + apiServer.workFolder + ")");
        System.out.println("Point the app at it with -Dfbb.api.root=" + root);
        Runtime.getRuntime().addShutdownHook(new Thread(apiServer::stop));
    }
}
