/*
 * Stand-in for the app's backend, which is not available: the payload, device, login, geofence,
 * location, notification and commerce API, and the file server for assets, images, tutorial and
 * module zips. It runs in process on a free localhost port (JDK HttpServer plus Gson) for the
 * tests and the start, keeps its state in memory and reads its data from stubs/backend/data:
 * partnerclients.json, sandboxcodes.json, users.json, files/ (served as is; "x.png.color" holding
 * "#RRGGBB [WxH]" stands for a solid-colour x.png made on request), tutorial/ and modules/ (folders
 * zipped on request).
 */
package com.cyretra.essenzaapp.stub.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class BackendServer {

    private static final String[] CARD_FIELDS = {"card_number", "cvv", "expiration_month", "expiration_year", "zipcode"};

    private final Path dataDir;
    private final HttpServer http;
    private final ExecutorService executor;
    private final String baseUrl;

    // data: client id -> {"PartnerClient", "AppSettings", "Geofences"}; sandbox code -> client id; users
    private final Map<Integer, JsonObject> clients = new LinkedHashMap<>();
    private final Map<String, Integer> sandboxCodes = new HashMap<>();
    private final List<JsonObject> users = new ArrayList<>();

    // state, guarded by this
    private final Map<String, Device> devicesByInstallation = new HashMap<>();
    private final Map<String, Device> devicesByEuid = new HashMap<>();
    private final List<JsonObject> regionEvents = new ArrayList<>();
    private final List<JsonObject> locationUpdates = new ArrayList<>();
    private final List<JsonObject> notificationOpens = new ArrayList<>();
    private volatile boolean approvePayments;

    /** A device kept per installation id; roles is a comma list without spaces. */
    private static final class Device {
        String euid = UUID.randomUUID().toString();
        String installationId;
        int partnerClientId;
        String roles = "Everyone";
        int unreadCount;
        String token;
        String lastRefreshed = Instant.now().toString();
        JsonObject user;

        JsonObject toJson() {
            JsonObject o = new JsonObject();
            o.addProperty("EssenzaUniqueId", euid);
            o.addProperty("Roles", roles);
            o.addProperty("UnreadNotificationCount", unreadCount);
            o.addProperty("NotificationDeviceToken", token);
            o.addProperty("LastRefreshed", lastRefreshed);
            return o;
        }
    }

    private static final class HttpError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private BackendServer(Path dataDir) throws IOException {
        this.dataDir = dataDir.toAbsolutePath().normalize();
        loadData();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        baseUrl = "http://127.0.0.1:" + http.getAddress().getPort();
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "BackendServer");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/api/", this::handleApi);
        http.createContext("/files/", this::handleFile);
        http.start();
    }

    /** Starts on a free port with the data in stubs/backend/data under the working directory (or a parent of it). */
    public static BackendServer start() {
        Path dir = Paths.get("").toAbsolutePath();
        for (int i = 0; i < 4 && dir != null; i++, dir = dir.getParent()) {
            Path data = dir.resolve("stubs/backend/data");
            if (Files.isDirectory(data)) return start(data);
        }
        throw new IllegalStateException("stubs/backend/data not found from " + Paths.get("").toAbsolutePath());
    }

    public static BackendServer start(Path dataDir) {
        try {
            return new BackendServer(dataDir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** "http://127.0.0.1:{port}/api/" */
    public String getApiBaseUrl() { return baseUrl + "/api/"; }

    /** "http://127.0.0.1:{port}/files", the payload's FileServerUrl */
    public String getFileServerUrl() { return baseUrl + "/files"; }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** Billing declines until a test approves. */
    public void approvePayments(boolean approve) { approvePayments = approve; }

    /** Recorded {"EssenzaUniqueId","RegionId","Transition"} bodies. */
    public synchronized List<JsonObject> getRegionEvents() { return copies(regionEvents); }

    /** Recorded LocationUpdate bodies, EssenzaUniqueId set from the path. */
    public synchronized List<JsonObject> getLocationUpdates() { return copies(locationUpdates); }

    /** Recorded {"NotificationId","EssenzaUniqueId"}. */
    public synchronized List<JsonObject> getNotificationOpens() { return copies(notificationOpens); }

    /** The kept device (EssenzaUniqueId, Roles, UnreadNotificationCount, NotificationDeviceToken, LastRefreshed) plus
     * InstallationId, PartnerClientId and User (the logged-in user or JSON null); null when unknown. */
    public synchronized JsonObject getDevice(String euid) {
        Device d = euid == null ? null : devicesByEuid.get(euid.toLowerCase());
        if (d == null) return null;
        JsonObject o = d.toJson();
        o.addProperty("InstallationId", d.installationId);
        o.addProperty("PartnerClientId", d.partnerClientId);
        o.add("User", d.user == null ? JsonNull.INSTANCE : d.user.deepCopy());
        return o;
    }

    private static List<JsonObject> copies(List<JsonObject> list) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : list) out.add(o.deepCopy());
        return Collections.unmodifiableList(out);
    }

    private void loadData() throws IOException {
        for (JsonElement e : readJson("partnerclients.json").getAsJsonArray()) {
            JsonObject entry = e.getAsJsonObject();
            clients.put(entry.getAsJsonObject("PartnerClient").get("ID").getAsInt(), entry);
        }
        for (Map.Entry<String, JsonElement> e : readJson("sandboxcodes.json").getAsJsonObject().entrySet()) {
            sandboxCodes.put(e.getKey().toUpperCase(), e.getValue().getAsInt());
        }
        for (JsonElement e : readJson("users.json").getAsJsonArray()) users.add(e.getAsJsonObject());
    }

    private JsonElement readJson(String name) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(dataDir.resolve(name)), StandardCharsets.UTF_8));
    }

    // ---- API ----

    private void handleApi(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().substring("/api/".length());
            if (path.endsWith("/")) path = path.substring(0, path.length() - 1);
            String[] p = path.split("/");
            boolean get = "GET".equals(ex.getRequestMethod());
            boolean post = "POST".equals(ex.getRequestMethod());
            JsonElement answer;
            synchronized (this) {
                answer = route(ex, p, get, post);
            }
            send(ex, 200, answer == null ? null : answer.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
        } catch (HttpError e) {
            sendError(ex, e.status, e.getMessage());
        } catch (IllegalStateException | UnsupportedOperationException | NullPointerException | ClassCastException
                | com.google.gson.JsonParseException | NumberFormatException e) {
            sendError(ex, 400, "Bad request: " + e);
        } catch (RuntimeException e) {
            e.printStackTrace();
            sendError(ex, 500, e.toString());
        } finally {
            ex.close();
        }
    }

    private JsonElement route(HttpExchange ex, String[] p, boolean get, boolean post) throws IOException {
        if (get && p.length == 3 && p[0].equals("partnerclients") && p[2].equals("payload")) {
            int id;
            try {
                id = Integer.parseInt(p[1]);
            } catch (NumberFormatException e) {
                throw new HttpError(404, "Unknown partner client " + p[1]);
            }
            JsonObject entry = clients.get(id);
            if (entry == null) throw new HttpError(404, "Unknown partner client " + id);
            checkKeys(ex, entry);
            return payload(entry, query(ex).get("installationId"));
        }
        if (get && p.length == 3 && p[0].equals("sandbox") && p[2].equals("payload")) {
            Integer id = sandboxCodes.get(p[1].toUpperCase());
            if (id == null || !clients.containsKey(id)) throw new HttpError(404, "Unknown sandbox code " + p[1]);
            return payload(clients.get(id), query(ex).get("installationId"));
        }
        if (post && p.length == 2 && p[0].equals("devices") && p[1].equals("roles")) {
            JsonObject body = body(ex);
            Device d = device(string(body, "EssenzaUniqueId"));
            List<String> roles = splitRoles(d.roles);
            for (String r : strings(body.get("AddRoles"))) {
                if (!containsIgnoreCase(roles, r)) roles.add(r);
            }
            for (String r : strings(body.get("RemoveRoles"))) roles.removeIf(x -> x.equalsIgnoreCase(r));
            d.roles = String.join(",", roles);
            return d.toJson();
        }
        if (p.length >= 2 && p[0].equals("devices")) {
            Device d = device(p[1]);
            String action = p.length == 3 ? p[2] : "";
            if (get && p.length == 2) return d.toJson();
            if (post && action.equals("refresh")) {
                d.lastRefreshed = Instant.now().toString();
                return d.toJson();
            }
            if (post && action.equals("unreadcount")) {
                d.unreadCount = body(ex).get("UnreadNotificationCount").getAsInt();
                return null;
            }
            if (post && action.equals("token")) {
                d.token = string(body(ex), "NotificationDeviceToken");
                return d.toJson();
            }
            if (get && action.equals("geofences")) {
                boolean beacons = !"false".equalsIgnoreCase(query(ex).get("includeBeacons"));
                JsonArray out = new JsonArray();
                JsonArray fences = clients.get(d.partnerClientId).getAsJsonArray("Geofences");
                if (fences != null) {
                    for (JsonElement f : fences) {
                        if (beacons || !f.getAsJsonObject().get("IsBeacon").getAsBoolean()) out.add(f.deepCopy());
                    }
                }
                return out;
            }
            if (post && (action.equals("regionevents") || action.equals("locations"))) {
                JsonObject body = body(ex);
                body.addProperty("EssenzaUniqueId", d.euid);
                (action.equals("regionevents") ? regionEvents : locationUpdates).add(body);
                return null;
            }
        }
        if (post && p.length == 1 && p[0].equals("login")) {
            JsonObject body = body(ex);
            String claims = string(body, "Claims");
            JsonObject result = new JsonObject();
            JsonObject user = null;
            for (JsonObject u : users) {
                if (claims != null && claims.equalsIgnoreCase(string(u, "name"))) user = u;
            }
            result.addProperty("success", user != null);
            if (user == null) return result;
            JsonObject userData = user.has("data") ? user.getAsJsonObject("data").deepCopy() : new JsonObject();
            userData.addProperty("UserName", string(user, "name"));
            result.add("userData", userData);
            Device d = devicesByEuid.get(String.valueOf(string(body, "RequestId")).toLowerCase());
            if (d != null) {
                d.user = user.deepCopy();
                List<String> roles = splitRoles(d.roles);
                for (String r : splitRoles(string(user, "roles"))) {
                    if (!containsIgnoreCase(roles, r)) roles.add(r);
                }
                d.roles = String.join(",", roles);
            }
            return result;
        }
        if (post && p.length == 3 && p[0].equals("notifications") && p[2].equals("opened")) {
            int id;
            try {
                id = Integer.parseInt(p[1]);
            } catch (NumberFormatException e) {
                throw new HttpError(404, "Unknown notification " + p[1]);
            }
            Device d = device(string(body(ex), "EssenzaUniqueId"));
            JsonObject open = new JsonObject();
            open.addProperty("NotificationId", id);
            open.addProperty("EssenzaUniqueId", d.euid);
            notificationOpens.add(open);
            return null;
        }
        if (post && p.length == 2 && p[0].equals("commerce") && p[1].equals("transactions")) {
            boolean keysKnown = false;
            for (JsonObject entry : clients.values()) keysKnown |= keysMatch(ex, entry);
            if (!keysKnown) throw new HttpError(401, "Wrong APIKey or APIPhoneSecret");
            JsonObject body = body(ex);
            for (String field : CARD_FIELDS) {
                if (decodeField(string(body, field)).isEmpty()) throw new HttpError(400, "Missing or empty " + field);
            }
            JsonObject result = new JsonObject();
            result.addProperty("Success", approvePayments);
            result.addProperty("Message", approvePayments ? "Approved" : "Declined");
            if (approvePayments) result.addProperty("TransactionId", UUID.randomUUID().toString());
            return result;
        }
        throw new HttpError(404, "No such endpoint: " + ex.getRequestMethod() + " " + ex.getRequestURI().getPath());
    }

    private JsonObject payload(JsonObject entry, String installationId) {
        if (installationId == null || installationId.isEmpty()) throw new HttpError(400, "installationId missing");
        Device d = devicesByInstallation.get(installationId);
        if (d == null) {
            d = new Device();
            d.installationId = installationId;
            devicesByInstallation.put(installationId, d);
            devicesByEuid.put(d.euid, d);
        }
        d.partnerClientId = entry.getAsJsonObject("PartnerClient").get("ID").getAsInt();

        // the user's roles are the device's roles (which gained the user's own roles at login)
        JsonObject user = new JsonObject();
        user.addProperty("id", d.user == null ? "" : string(d.user, "id"));
        user.addProperty("name", d.user == null ? "" : string(d.user, "name"));
        user.addProperty("roles", d.roles);
        if (d.user != null && d.user.has("data")) user.add("data", d.user.get("data").deepCopy());

        JsonObject payload = new JsonObject();
        payload.add("PartnerClient", entry.get("PartnerClient").deepCopy());
        payload.add("User", user);
        payload.add("Device", d.toJson());
        payload.addProperty("FileServerUrl", getFileServerUrl());
        payload.add("AppSettings", entry.get("AppSettings").deepCopy());
        return payload;
    }

    private Device device(String euid) {
        Device d = euid == null ? null : devicesByEuid.get(euid.toLowerCase());
        if (d == null) throw new HttpError(404, "Unknown device " + euid);
        return d;
    }

    private static boolean keysMatch(HttpExchange ex, JsonObject entry) {
        JsonObject client = entry.getAsJsonObject("PartnerClient");
        return string(client, "APIKey").equals(ex.getRequestHeaders().getFirst("APIKey"))
                && string(client, "APIPhoneSecret").equals(ex.getRequestHeaders().getFirst("APIPhoneSecret"));
    }

    private static void checkKeys(HttpExchange ex, JsonObject entry) {
        if (!keysMatch(ex, entry)) throw new HttpError(401, "Wrong APIKey or APIPhoneSecret");
    }

    /** "enc:" + Base64(UTF-8) -> the text; "" when missing, not encoded or not Base64. */
    private static String decodeField(String value) {
        if (value == null || !value.startsWith("enc:")) return "";
        try {
            return new String(Base64.getDecoder().decode(value.substring(4).trim()), StandardCharsets.UTF_8).trim();
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    private static JsonObject body(HttpExchange ex) throws IOException {
        byte[] bytes;
        try (InputStream in = ex.getRequestBody()) {
            bytes = in.readAllBytes();
        }
        String text = new String(bytes, StandardCharsets.UTF_8).trim();
        return text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> out = new HashMap<>();
        String q = ex.getRequestURI().getRawQuery();
        if (q == null) return out;
        for (String pair : q.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                out.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return out;
    }

    private static String string(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static List<String> strings(JsonElement e) {
        List<String> out = new ArrayList<>();
        if (e != null && e.isJsonArray()) {
            for (JsonElement s : e.getAsJsonArray()) out.add(s.getAsString().trim());
        }
        return out;
    }

    private static List<String> splitRoles(String roles) {
        List<String> out = new ArrayList<>();
        if (roles == null) return out;
        for (String r : roles.split(",")) {
            if (!r.trim().isEmpty()) out.add(r.trim());
        }
        return out;
    }

    private static boolean containsIgnoreCase(List<String> list, String s) {
        for (String x : list) {
            if (x.equalsIgnoreCase(s)) return true;
        }
        return false;
    }

    // ---- files ----

    private void handleFile(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().substring("/files".length()); // "/images/hero-2.png"
            if (!"GET".equals(ex.getRequestMethod())) {
                sendError(ex, 405, "GET only");
                return;
            }
            Path zipFolder = zipFolder(path);
            if (zipFolder != null) {
                send(ex, 200, zip(zipFolder), "application/zip");
                return;
            }
            Path file = inside(dataDir.resolve("files"), path);
            if (file != null && !path.endsWith(".color") && Files.isRegularFile(file)) {
                send(ex, 200, Files.readAllBytes(file), contentType(path));
                return;
            }
            Path color = inside(dataDir.resolve("files"), path + ".color");
            if (color != null && path.endsWith(".png") && Files.isRegularFile(color)) {
                send(ex, 200, png(color), "image/png");
                return;
            }
            sendError(ex, 404, "No such file: " + path);
        } catch (RuntimeException e) {
            e.printStackTrace();
            sendError(ex, 500, e.toString());
        } finally {
            ex.close();
        }
    }

    /** The folder a known zip path is made from: a module's Path + PackageName -> data/modules/{ModuleID}/;
     * a tutorial zip location "/tutorial/x.zip" -> data/tutorial/x/. Null for anything else. */
    private Path zipFolder(String path) {
        if (!path.endsWith(".zip")) return null;
        for (JsonObject entry : clients.values()) {
            for (JsonElement m : entry.getAsJsonObject("PartnerClient").getAsJsonArray("Modules")) {
                JsonObject module = m.getAsJsonObject();
                if (path.equals(string(module, "Path") + string(module, "PackageName"))) {
                    return existing(dataDir.resolve("modules").resolve(module.get("ModuleID").getAsString()));
                }
            }
            if (path.equals(string(entry.getAsJsonObject("AppSettings"), "HelpTutorialZipFileLocation"))) {
                return existing(inside(dataDir, path.substring(0, path.length() - ".zip".length())));
            }
        }
        return null;
    }

    private static Path existing(Path dir) {
        return dir != null && Files.isDirectory(dir) ? dir : null;
    }

    /** base + relative, or null if it would leave base. */
    private static Path inside(Path base, String relative) {
        Path p = base.resolve(relative.replaceFirst("^/+", "")).normalize();
        return p.startsWith(base) ? p : null;
    }

    /** Zips the plain files of a folder; "x.png.color" goes in as a generated x.png. */
    private static byte[] zip(Path folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        List<Path> files;
        try (Stream<Path> walk = Files.walk(folder)) {
            files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Path f : files) {
                String name = folder.relativize(f).toString().replace('\\', '/');
                boolean placeholder = name.endsWith(".png.color");
                zip.putNextEntry(new ZipEntry(placeholder ? name.substring(0, name.length() - ".color".length()) : name));
                zip.write(placeholder ? png(f) : Files.readAllBytes(f));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** A solid PNG from a "#RRGGBB [WxH]" file (64x64 by default). */
    private static byte[] png(Path colorFile) throws IOException {
        String[] spec = new String(Files.readAllBytes(colorFile), StandardCharsets.UTF_8).trim().split("\\s+");
        int rgb = Integer.parseInt(spec[0].replace("#", ""), 16);
        int w = 64;
        int h = 64;
        if (spec.length > 1) {
            String[] size = spec[1].toLowerCase().split("x");
            w = Integer.parseInt(size[0]);
            h = Integer.parseInt(size[1]);
        }
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int[] pixels = new int[w * h];
        java.util.Arrays.fill(pixels, rgb);
        image.setRGB(0, 0, w, h, pixels, 0, w);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static String contentType(String path) {
        String p = path.toLowerCase();
        if (p.endsWith(".png")) return "image/png";
        if (p.endsWith(".css")) return "text/css; charset=utf-8";
        if (p.endsWith(".js")) return "application/javascript; charset=utf-8";
        if (p.endsWith(".html")) return "text/html; charset=utf-8";
        if (p.endsWith(".json")) return "application/json; charset=utf-8";
        return "application/octet-stream";
    }

    // ---- responses ----

    private static void sendError(HttpExchange ex, int status, String message) throws IOException {
        JsonObject o = new JsonObject();
        o.add("Message", new JsonPrimitive(message == null ? "" : message));
        send(ex, status, o.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    /** A null body answers with no content. */
    private static void send(HttpExchange ex, int status, byte[] body, String contentType) throws IOException {
        if (body != null) ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
