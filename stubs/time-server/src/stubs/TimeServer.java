/*
 * Stand-in for the Telvofen time server, which can't be had here (issue 5). It serves the calls
 * the app makes (docs in shared/docs/server-api.md) over HTTP and HTTPS on localhost, under any
 * base path: the availability text, ServerCapabilities, Register, Unregister, ForgotCredentials,
 * the timekeeper calls, SearchValidation, the three synchronizations of validations, entries and
 * capture, GetEntries, GetValidationForEntries, AddCaptureExclusions and SynchronizeContacts.
 * Users, timekeepers, clients, matters, narratives, user fields, settings and contacts come from
 * data.json beside this folder's src/; what devices send (entries, templates, private narratives,
 * proposed entries, captured times, exclusions) is kept in memory and comes back in later calls.
 * A body sent deflated (zlib, Content-Encoding: deflate) is answered deflated. A wrong password,
 * an unknown registration or a bad token is refused with 401; an expired IDM token with 401 and
 * "the access token expired" in WWW-Authenticate; a validation cursor from before reloadData()
 * with 430. An entry sent with other values than the copy changed here since the device's last
 * sync is a conflict: that copy stays and goes back with "conflicted": true. Test hooks change
 * entries and validations, add captured items, read what devices sent, and make every call fail.
 */
package stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.SSLContext;

public final class TimeServer {
    private static final Set<String> METHODS = Set.of("ServerCapabilities", "Register", "Unregister",
            "ForgotCredentials", "SelectTimekeeper", "GetRecentTimekeepers", "SearchTimekeeper",
            "SearchValidation", "SynchronizeValidation", "SynchronizeEntries", "GetEntries",
            "GetValidationForEntries", "SynchronizeCapture", "AddCaptureExclusions", "SynchronizeContacts");
    private static final String BASE_PATH = "/api/";

    /** A stored record: the change number it was last written at, its owner and its JSON. */
    private static final class Item {
        final long ref;
        final String owner;
        final ObjectNode node;

        Item(long ref, String owner, ObjectNode node) {
            this.ref = ref;
            this.owner = owner;
            this.node = node;
        }
    }

    private static final class Registration {
        String id, deviceId, accessToken, timekeeper;
        JsonNode user;
        boolean idm;
    }

    /** A refusal with its status code (401, 400, 430). */
    private static final class Refusal extends RuntimeException {
        final int code;
        final boolean expired;

        Refusal(int code, String message, boolean expired) {
            super(message);
            this.code = code;
            this.expired = expired;
        }
    }

    private final Path dataFile;
    private final TokenEndpoint idp;
    private final HttpServer http;
    private final HttpsServer https;
    private final List<String> calls = new ArrayList<>();
    private JsonNode data;
    /** Change counter behind valref, entryref and autoref. */
    private long ref;
    /** A valref older than this was issued before the validations were rebuilt. */
    private long rebuiltAt;
    private long exclusionIds;
    private final Map<String, Item> validations = new LinkedHashMap<>();
    private final Map<String, Item> entries = new LinkedHashMap<>();
    private final Map<String, Item> templates = new LinkedHashMap<>();
    private final Map<String, Item> proposedEntries = new LinkedHashMap<>();
    private final Map<String, Item> capturedTimes = new LinkedHashMap<>();
    private final List<ObjectNode> exclusions = new ArrayList<>();
    private final Map<String, Registration> registrations = new HashMap<>();
    private final Map<String, Deque<String>> recentTimekeepers = new HashMap<>();

    TimeServer(Path dataFile, TokenEndpoint idp, SSLContext tls) throws IOException {
        this.dataFile = dataFile;
        this.idp = idp;
        loadData();
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
        http = HttpServer.create(address, 0);
        https = Http.https(address, tls);
        http.createContext("/", this::handle);
        https.createContext("/", this::handle);
        http.start();
        https.start();
    }

    /** The HTTPS base URL, e.g. https://localhost:40123/api/ */
    public String url() {
        return root() + BASE_PATH.substring(1);
    }

    /** The same server over plain HTTP, e.g. http://localhost:40124/api/ */
    public String httpUrl() {
        return "http://localhost:" + http.getAddress().getPort() + BASE_PATH;
    }

    /** The HTTPS root, e.g. https://localhost:40123/ (time-cloud-mobile adds v8/api/mobile). */
    public String root() {
        return "https://localhost:" + https.getAddress().getPort() + "/";
    }

    /** The methods called so far, in order. */
    public synchronized List<String> calls() {
        return new ArrayList<>(calls);
    }

    /** The entries stored so far, as last sent. */
    public synchronized List<JsonNode> entries() {
        List<JsonNode> list = new ArrayList<>();
        entries.values().forEach(item -> list.add(item.node.deepCopy()));
        return list;
    }

    /** Reads the data file again and rebuilds the validations; older cursors get 430. */
    public synchronized void reloadData() throws IOException {
        loadData();
        rebuiltAt = ref;
    }

    /** Test hook: a field of a stored entry changed on the server, sent to devices at their next sync. */
    public synchronized void changeEntry(String id, String field, Object value) {
        Item item = entries.get(id);
        entries.put(id, new Item(++ref, item.owner, item.node.deepCopy().set(field, Http.JSON.valueToTree(value))));
    }

    /** Test hook: an item captured on the server (a proposed entry, by its uid) for a timekeeper, sent at the next capture sync. */
    public synchronized void capture(String timekeeper, String json) throws IOException {
        ObjectNode node = (ObjectNode) Http.JSON.readTree(json);
        proposedEntries.put(node.path("uid").asText(), new Item(++ref, timekeeper, node));
    }

    /** Test hook: a time captured on the server (by its id, for the proposed entry its entryuid names), sent at the next capture sync. */
    public synchronized void captureTime(String timekeeper, String json) throws IOException {
        ObjectNode node = (ObjectNode) Http.JSON.readTree(json);
        capturedTimes.put(node.path("id").asText(), new Item(++ref, timekeeper, node));
    }

    /** The proposed entries and the exclusions stored so far. */
    public synchronized List<JsonNode> proposedEntries() {
        List<JsonNode> list = new ArrayList<>();
        proposedEntries.values().forEach(item -> list.add(item.node.deepCopy()));
        return list;
    }

    public synchronized List<JsonNode> exclusions() {
        return new ArrayList<>(exclusions);
    }

    /** Test hook: while not 0, every method call is answered with this status, as a failing server does. */
    public volatile int failWith;

    /** Test hook: a validation changed on the server (a null name deletes it), sent at the next sync. */
    public synchronized void changeValidation(String type, String id, String name, String list) {
        ObjectNode node = item(type, id, name);
        if (list != null) node.put("list", list);
        addValidation(++ref, node);
    }

    void stop() {
        http.stop(0);
        https.stop(0);
    }

    private void loadData() throws IOException {
        data = Http.JSON.readTree(dataFile.toFile());
        long at = ++ref;
        validations.values().removeIf(item -> !"pnc".equals(item.node.path("fieldkey").asText()));
        for (JsonNode tk : data.path("timekeepers")) {
            addValidation(at, item("tk", tk.path("id").asText(), tk.path("name").asText()));
        }
        for (JsonNode user : data.path("users")) {
            addValidation(at, item("op", user.path("operator").asText(), user.path("name").asText()));
        }
        for (JsonNode client : data.path("clients")) {
            addValidation(at, links(item("cl", client.path("id").asText(), client.path("name").asText())
                    .put("iswalled", false).put("isrestricted", false), client));
        }
        for (JsonNode matter : data.path("matters")) {
            addValidation(at, links(item("ma", matter.path("id").asText(), matter.path("name").asText())
                    .put("list", matter.path("client").asText()).put("iswalled", false).put("isrestricted", false), matter));
        }
        for (JsonNode narrative : data.path("narratives")) {
            addValidation(at, item("nc", narrative.path("id").asText(), narrative.path("name").asText())
                    .put("note", narrative.path("note").asText()));
        }
        for (JsonNode field : data.path("userfields")) {
            int level = field.path("level").asInt(1);
            String id = field.path("id").asText();
            addValidation(at, item("l" + level, id, field.path("type").asText("ListField"))
                    .put("note", field.path("caption").asText()));
            for (JsonNode value : field.path("values")) {
                addValidation(at, item("u" + level, value.path("id").asText(), value.path("name").asText())
                        .put("list", id).put("isdefault", value.path("default").asBoolean(false)));
            }
        }
        data.path("settings").fields().forEachRemaining(setting ->
                addValidation(at, item("settings", setting.getKey(), setting.getValue().asText())));
    }

    private static ObjectNode item(String type, String id, String name) {
        // The app reads the first key of each item as its type.
        return Http.JSON.createObjectNode().put("fieldkey", type).put("id", id).put("name", name);
    }

    /** The user fields that a client or matter of data.json brings onto its entries, e.g. "R1L=TASK". */
    private static ObjectNode links(ObjectNode node, JsonNode source) {
        return source.has("links") ? node.put("links", source.path("links").asText()) : node;
    }

    private void addValidation(long at, ObjectNode node) {
        validations.put(key(node), new Item(at, node.path("list").asText(null), node));
    }

    /** type/id, or type/list/id for user field values and private narratives, whose ids repeat. */
    private static String key(ObjectNode node) {
        String type = node.path("fieldkey").asText();
        boolean listed = type.startsWith("u") || "pnc".equals(type);
        return type + "/" + (listed ? node.path("list").asText() + "/" : "") + node.path("id").asText();
    }

    private void handle(HttpExchange ex) throws IOException {
        synchronized (this) {
            try {
                String path = ex.getRequestURI().getPath();
                String method = path.substring(path.lastIndexOf('/') + 1);
                if (METHODS.contains(method) && failWith != 0) {
                    Http.text(ex, failWith, "Server error");
                } else if (METHODS.contains(method)) {
                    calls.add(method);
                    serve(ex, method);
                } else if ("GET".equals(ex.getRequestMethod())) {
                    Http.text(ex, 200, "Mobile Client plug-in version: " + data.path("version").asText() + ".");
                } else {
                    Http.text(ex, 404, "Unknown method " + method);
                }
            } catch (Refusal refusal) {
                if (refusal.expired) {
                    Http.headerAsWritten(ex.getResponseHeaders(), "WWW-Authenticate",
                            "Bearer error=\"invalid_token\", error_description=\"The access token expired\"");
                }
                Http.text(ex, refusal.code, refusal.getMessage());
            } catch (RuntimeException e) {
                e.printStackTrace();
                Http.text(ex, 500, String.valueOf(e));
            } finally {
                ex.close();
            }
        }
    }

    private void serve(HttpExchange ex, String method) throws IOException {
        if ("ServerCapabilities".equals(method)) {
            Http.json(ex, 200, capabilities());
            return;
        }
        byte[] bytes = Http.body(ex);
        JsonNode body;
        try {
            body = bytes.length == 0 ? Http.JSON.createObjectNode() : Http.JSON.readTree(bytes);
        } catch (IOException e) {
            throw new Refusal(400, "Bad JSON: " + e.getMessage(), false);
        }
        ObjectNode reply = Http.JSON.createObjectNode();
        if ("Register".equals(method)) {
            reply = register(ex, body);
        } else if ("ForgotCredentials".equals(method)) {
            JsonNode user = user("login", body.path("operator").asText());
            reply.put("success", user != null);
            reply.put("message", user != null ? "Instructions to reset your password were sent to "
                    + user.path("email").asText() : "There is no user " + body.path("operator").asText());
        } else {
            Registration reg = authorize(ex.getRequestHeaders());
            switch (method) {
                case "Unregister":
                    registrations.remove(reg.id);
                    break;
                case "SelectTimekeeper":
                    selectTimekeeper(reg, body.path("timekeeper").asText());
                    break;
                case "GetRecentTimekeepers":
                    reply.set("validation", recentTimekeepers(reg, body.path("searchlimit").asInt(5)));
                    break;
                case "SearchTimekeeper":
                    reply.set("validation", page(find(reg, "tk", body.path("contains").asText(""), null), body));
                    break;
                case "SearchValidation":
                    searchValidation(reg, body, reply);
                    break;
                case "SynchronizeValidation":
                    synchronizeValidation(reg, body, reply);
                    break;
                case "SynchronizeEntries":
                    long since = body.path("entryref").asLong(-1);
                    // An entry changed here since the device's cursor and sent with other values is
                    // a conflict: the server copy stays and goes back flagged.
                    Set<String> conflicts = new LinkedHashSet<>();
                    for (JsonNode entry : body.path("entries")) {
                        Item stored = entries.get(entry.path("id").asText());
                        if (stored != null && since != -1 && stored.ref > since && !stored.node.equals(normalized(entry))) {
                            conflicts.add(entry.path("id").asText());
                        } else {
                            store(entries, "id", entry, reg);
                        }
                    }
                    body.path("templates").forEach(template -> store(templates, "id", template, reg));
                    reply.put("entryref", ref);
                    ArrayNode changedEntries = changed(entries, since, reg);
                    for (int i = 0; i < changedEntries.size(); i++) {
                        if (conflicts.contains(changedEntries.get(i).path("id").asText())) {
                            changedEntries.set(i, ((ObjectNode) changedEntries.get(i).deepCopy()).put("conflicted", true));
                        }
                    }
                    reply.set("entries", changedEntries);
                    reply.set("templates", changed(templates, since, reg));
                    break;
                case "GetEntries":
                    reply.set("entries", byIds(entries, body.path("entries"), reg));
                    reply.set("templates", byIds(templates, body.path("entries"), reg));
                    break;
                case "GetValidationForEntries":
                    reply.set("validation", validationsFor(body));
                    break;
                case "SynchronizeCapture":
                    long autoref = body.path("autoref").asLong(-1);
                    body.path("proposedentries").forEach(entry -> store(proposedEntries, "uid", entry, reg));
                    body.path("capturedtimes").forEach(time -> store(capturedTimes, "id", time, reg));
                    reply.put("autoref", ref);
                    reply.set("proposedentries", changed(proposedEntries, autoref, reg));
                    reply.set("capturedtimes", changed(capturedTimes, autoref, reg));
                    break;
                case "AddCaptureExclusions":
                    ArrayNode added = reply.putArray("exclusions");
                    for (JsonNode exclusion : body.path("exclusions")) {
                        ObjectNode stored = ((ObjectNode) exclusion.deepCopy()).put("exclusionid", ++exclusionIds);
                        stored.put("operator", reg.user.path("operator").asText());
                        exclusions.add(stored);
                        added.addObject().put("batchid", exclusion.path("batchid").asText()).put("exclusionid", exclusionIds);
                    }
                    break;
                case "SynchronizeContacts":
                    reply.set("contacts", reg.user.path("contacts").deepCopy());
                    break;
                default:
                    throw new Refusal(404, "Unknown method " + method, false);
            }
        }
        Http.json(ex, 200, reply);
    }

    private ObjectNode capabilities() {
        ObjectNode capabilities = data.path("capabilities").deepCopy();
        capabilities.put("Version", data.path("version").asText());
        return capabilities;
    }

    private JsonNode user(String field, String value) {
        for (JsonNode user : data.path("users")) {
            if (user.path(field).asText().equalsIgnoreCase(value) && !value.isEmpty()) return user;
        }
        return null;
    }

    private List<String> timekeepers(JsonNode user) {
        List<String> list = new ArrayList<>();
        user.path("timekeepers").forEach(tk -> list.add(tk.asText()));
        return list;
    }

    private ObjectNode register(HttpExchange ex, JsonNode body) {
        Headers headers = ex.getRequestHeaders();
        JsonNode user;
        String token = body.path("authtoken").asText("");
        if (!token.isEmpty()) {
            JsonNode claims = idp.verify(token);
            user = claims == null || expired(claims) ? null : user("email", claims.path("email").asText());
        } else {
            String login = body.has("operator") ? body.path("operator").asText() : body.path("username").asText();
            user = user("login", login);
            boolean valid = user != null && user.has("password")
                    && user.path("password").asText().equals(body.path("password").asText())
                    && user.path("domain").asText("").equalsIgnoreCase(body.path("domain").asText(""));
            user = valid ? user : null;
        }
        if (user == null) throw new Refusal(401, "Invalid username or password", false);
        Registration reg = new Registration();
        reg.id = UUID.randomUUID().toString();
        reg.deviceId = body.path("deviceid").asText(headers.getFirst("Client_Id"));
        reg.accessToken = UUID.randomUUID().toString();
        reg.user = user;
        reg.idm = "idm".equals(body.path("authtype").asText());
        List<String> timekeepers = timekeepers(user);
        reg.timekeeper = timekeepers.size() == 1 ? timekeepers.get(0) : "";
        registrations.put(reg.id, reg);
        ObjectNode reply = Http.JSON.createObjectNode();
        reply.put("registrationid", reg.id);
        reply.put("access_token", reg.accessToken);
        reply.put("timekeeper", reg.timekeeper);
        reply.put("database", data.path("database").asText());
        reply.put("operator", user.path("operator").asText());
        return reply;
    }

    /** The registration a call's headers name, in the app's Basic, IDM or OAuth form. */
    private Registration authorize(Headers headers) {
        String prefix = data.path("capabilities").path("HeaderPrefix").asText("dte-");
        String accessToken = bearer(headers.getFirst(prefix + "Authorization"));
        Registration reg = null;
        if (accessToken != null) {
            for (Registration r : registrations.values()) {
                if (r.accessToken.equals(accessToken) && Objects.equals(r.deviceId, headers.getFirst(prefix + "Client_Id"))) reg = r;
            }
        } else {
            reg = registrations.get(String.valueOf(headers.getFirst(prefix + "Registration-Id")));
            if (reg != null && !Objects.equals(reg.deviceId, headers.getFirst(prefix + "Device-Id"))) reg = null;
        }
        if (reg == null) throw new Refusal(401, "Unknown registration", false);
        if (reg.idm) {
            JsonNode claims = idp.verify(bearer(headers.getFirst("Authorization")));
            if (claims == null || !claims.path("email").asText().equalsIgnoreCase(reg.user.path("email").asText())) {
                throw new Refusal(401, "Invalid token", false);
            }
            if (expired(claims)) throw new Refusal(401, "The access token expired", true);
        }
        return reg;
    }

    private static String bearer(String header) {
        return header != null && header.startsWith("Bearer ") ? header.substring(7) : null;
    }

    private static boolean expired(JsonNode claims) {
        return claims.path("exp").asLong() < System.currentTimeMillis() / 1000;
    }

    private void selectTimekeeper(Registration reg, String timekeeper) {
        if (!timekeepers(reg.user).contains(timekeeper)) {
            throw new Refusal(400, "Timekeeper " + timekeeper + " is not available to this user", false);
        }
        reg.timekeeper = timekeeper;
        Deque<String> recent = recentTimekeepers.computeIfAbsent(reg.user.path("login").asText(), k -> new ArrayDeque<>());
        recent.remove(timekeeper);
        recent.addFirst(timekeeper);
    }

    /** The ones chosen last first, then the user's others. */
    private ArrayNode recentTimekeepers(Registration reg, int limit) {
        Set<String> ids = new LinkedHashSet<>(recentTimekeepers.getOrDefault(reg.user.path("login").asText(), new ArrayDeque<>()));
        ids.addAll(timekeepers(reg.user));
        ArrayNode list = Http.JSON.createArrayNode();
        for (String id : ids) {
            Item item = validations.get("tk/" + id);
            if (item != null && list.size() < limit) list.add(item.node);
        }
        return list;
    }

    private boolean visible(Item item, Registration reg) {
        String type = item.node.path("fieldkey").asText();
        String id = item.node.path("id").asText();
        switch (type) {
            case "tk":
                return timekeepers(reg.user).contains(id);
            case "op":
                return id.equals(reg.user.path("operator").asText());
            case "pnc":
                return timekeepers(reg.user).contains(item.owner);
            default:
                return true;
        }
    }

    /** Live validations of one type whose id or name holds the text, and whose list is the given one. */
    private List<ObjectNode> find(Registration reg, String type, String contains, String list) {
        List<ObjectNode> found = new ArrayList<>();
        String text = contains.toLowerCase();
        for (Item item : validations.values()) {
            ObjectNode node = item.node;
            if (node.path("fieldkey").asText().equalsIgnoreCase(type) && node.hasNonNull("name") && visible(item, reg)
                    && (node.path("id").asText().toLowerCase().contains(text) || node.path("name").asText().toLowerCase().contains(text))
                    && (list == null || list.equals(node.path("list").asText(null)))) {
                found.add(node);
            }
        }
        return found;
    }

    private static ArrayNode page(List<ObjectNode> found, JsonNode request) {
        int limit = request.path("searchlimit").asInt(25);
        int from = request.path("searchpage").asInt(0) * limit;
        ArrayNode page = Http.JSON.createArrayNode();
        for (int i = from; i < Math.min(found.size(), from + limit); i++) page.add(found.get(i));
        return page;
    }

    private void searchValidation(Registration reg, JsonNode body, ObjectNode reply) {
        ArrayNode found = reply.putArray("validation");
        ArrayNode related = reply.putArray("relatedvalidation");
        for (JsonNode filter : body.path("filters")) {
            ArrayNode page = page(find(reg, filter.path("fieldkey").asText(), filter.path("contains").asText(""),
                    filter.path("list").asText(null)), body);
            found.addAll(page);
            for (JsonNode node : page) {
                Item client = validations.get("cl/" + node.path("list").asText());
                if ("ma".equals(node.path("fieldkey").asText()) && client != null && body.path("sendrelatedvalidation").asBoolean(true)) {
                    related.add(client.node);
                }
            }
        }
    }

    private void synchronizeValidation(Registration reg, JsonNode body, ObjectNode reply) {
        long since = body.path("valref").asLong(-1);
        if (since != -1 && (since < rebuiltAt || since > ref)) {
            throw new Refusal(430, "The validations were rebuilt; reload them", false);
        }
        for (JsonNode code : body.path("narrativecodes")) {
            String owner = code.path("owner").asText(reg.timekeeper);
            ObjectNode node = item("pnc", code.path("id").asText(), code.path("id").asText())
                    .put("note", code.path("narrative").asText()).put("list", owner);
            if (code.path("tobedeleted").asBoolean(false)) node.putNull("name");
            validations.put(key(node), new Item(++ref, owner, node));
        }
        reply.put("valref", ref);
        reply.put("captureaccess", reg.user.path("captureaccess").asInt(0));
        ArrayNode list = reply.putArray("validation");
        for (Item item : validations.values()) {
            if (item.ref > since && visible(item, reg)) list.add(item.node);
        }
    }

    /** Keeps what a device sent; an item sent with autoref -1 (new to the server) gets its own. */
    private void store(Map<String, Item> map, String idKey, JsonNode sent, Registration reg) {
        ObjectNode node = normalized(sent);
        String owner = node.path("timekeeper").asText(reg.timekeeper);
        if (node.path(idKey).asText("").isEmpty()) return;
        long itemRef = ++ref;
        if (node.path("autoref").asLong(0) == -1) node.put("autoref", itemRef);
        map.put(node.path(idKey).asText(), new Item(itemRef, owner, node));
    }

    /** A copy of what a device sent; user fields come as a JSON string and go back as an object. */
    private static ObjectNode normalized(JsonNode sent) {
        ObjectNode node = sent.deepCopy();
        JsonNode userFields = node.get("userfields");
        if (userFields != null && !userFields.isObject()) {
            try {
                JsonNode parsed = userFields.isTextual() ? Http.JSON.readTree(userFields.asText()) : null;
                if (parsed != null && parsed.isObject()) node.set("userfields", parsed);
                else node.remove("userfields");
            } catch (IOException e) {
                node.remove("userfields");
            }
        }
        return node;
    }

    private ArrayNode changed(Map<String, Item> map, long since, Registration reg) {
        ArrayNode list = Http.JSON.createArrayNode();
        for (Item item : map.values()) {
            if (item.ref > since && item.owner.equals(reg.timekeeper)) list.add(item.node);
        }
        return list;
    }

    private ArrayNode byIds(Map<String, Item> map, JsonNode ids, Registration reg) {
        ArrayNode list = Http.JSON.createArrayNode();
        for (JsonNode id : ids) {
            Item item = map.get(id.asText());
            if (item != null && timekeepers(reg.user).contains(item.owner)) list.add(item.node);
        }
        return list;
    }

    /** The clients and matters that the named entries and proposed entries use. */
    private ArrayNode validationsFor(JsonNode body) {
        List<Item> used = new ArrayList<>();
        body.path("entries").forEach(id -> used.add(entries.get(id.asText())));
        body.path("proposedentries").forEach(id -> {
            used.add(proposedEntries.get(id.asText()));
            used.add(proposedEntries.get("{" + id.asText() + "}"));
        });
        Set<String> keys = new LinkedHashSet<>();
        for (Item item : used) {
            if (item == null) continue;
            keys.add("cl/" + item.node.path("client").asText());
            keys.add("cl/" + item.node.path("softclient").asText());
            keys.add("ma/" + item.node.path("matter").asText());
        }
        ArrayNode list = Http.JSON.createArrayNode();
        for (String key : keys) {
            Item item = validations.get(key);
            if (item != null) list.add(item.node);
        }
        return list;
    }
}
