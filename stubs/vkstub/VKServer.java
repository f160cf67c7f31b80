/*
 * Stand-in for the VK API (api.vk.com/method/..., oauth.vk.com/token), which can't be reached
 * here. It is not VK: a small server on the JDK's HTTP server at 127.0.0.1 and a free port, written
 * from the app's own calls. Every answer is computed from stubs/vk-data.json and from what earlier
 * calls changed (tokens, added, deleted and restored tracks, joined groups). It also serves the
 * bytes of the files the data points at: pictures as generated PNGs, other files as generated
 * bytes of the size the data gives them.
 */
package vkstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VKServer {

    /** An API error: answered as {"error":{"error_code":code,"error_msg":msg}}. */
    static class ApiError extends Exception {
        final int code;

        ApiError(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    private final HttpServer server;
    private final JSONObject data;
    /**
     * Tokens are kept only in this map, so a new server knows none of the tokens an earlier one
     * gave out, and no token is ever revoked.
     */
    private final Map<String, Integer> tokens = new HashMap<>();
    private final Map<String, String> captchas = new HashMap<>();
    private final Map<String, JSONObject> deleted = new HashMap<>();

    private VKServer(String dataFile) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        // each call on its own thread, as a real server takes them: a client that reads only a
        // file's length holds no one else up
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** Starts a stand-in with fresh data from stubs/vk-data.json (or the file in -Dvk.data). */
    public static VKServer start() throws IOException, JSONException {
        return new VKServer(System.getProperty("vk.data", "stubs/vk-data.json"));
    }

    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
            params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            if (path.startsWith("/files/") || path.startsWith("/pictures/")) {
                serveFile(exchange, path);
                return;
            }
            JSONObject answer;
            synchronized (this) {
                if (path.equals("/token")) {
                    answer = token(params);
                } else if (path.startsWith("/method/")) {
                    answer = method(path.substring("/method/".length()), params);
                } else {
                    send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                    return;
                }
            }
            // Every "{base}" in an answer becomes this server's own address, so links in the data
            // point here and not at VK's hosts.
            send(exchange, 200, "application/json; charset=utf-8",
                    answer.toString().replace("{base}", address()).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> params = new LinkedHashMap<>();
        if (query == null || query.isEmpty())
            return params;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Pictures are PNGs in a colour of their name; other files are bytes of their listed size. */
    private void serveFile(HttpExchange exchange, String path) throws IOException, JSONException {
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (path.startsWith("/pictures/")) {
            BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            // Each picture, the captcha included, is one flat 64×64 colour, so unlike a VK captcha
            // it shows no text to type; the key comes from the account in the data.
            Color color = Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.5f, 0.8f);
            for (int x = 0; x < 64; x++)
                for (int y = 0; y < 64; y++)
                    image.setRGB(x, y, color.getRGB());
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            send(exchange, 200, "image/png", png.toByteArray());
            return;
        }
        JSONObject files = data.getJSONObject("files");
        if (!files.has(name)) {
            send(exchange, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
            return;
        }
        long size = files.getLong(name);
        // The bytes are made up from the file's name and have only the listed length, so no file
        // served here is real media.
        exchange.sendResponseHeaders(200, size);
        try (OutputStream out = exchange.getResponseBody()) {
            byte[] chunk = new byte[8192];
            for (int i = 0; i < chunk.length; i++)
                chunk[i] = (byte) (name.charAt(i % name.length()) + i);
            for (long left = size; left > 0; left -= chunk.length)
                out.write(chunk, 0, (int) Math.min(chunk.length, left));
        }
    }

    /** The password grant: a token for the right login and password, a captcha where the account asks one. */
    private JSONObject token(Map<String, String> params) throws JSONException {
        JSONObject account = null;
        JSONArray accounts = data.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++)
            if (accounts.getJSONObject(i).getString("login").equals(params.get("username")))
                account = accounts.getJSONObject(i);
        if (account != null && account.has("captcha_key")) {
            String sid = params.get("captcha_sid");
            boolean solved = sid != null && account.getString("captcha_key").equals(params.get("captcha_key"))
                    && account.getString("login").equals(captchas.remove(sid));
            if (!solved) {
                sid = String.valueOf(100000 + captchas.size() + tokens.size());
                captchas.put(sid, account.getString("login"));
                return new JSONObject().put("error", "need_captcha").put("captcha_sid", sid)
                        .put("captcha_img", "{base}/pictures/captcha" + sid + ".png");
            }
        }
        if (!"password".equals(params.get("grant_type")) || account == null
                || !account.getString("password").equals(params.get("password")))
            return new JSONObject().put("error", "invalid_client")
                    .put("error_description", "Username or password is incorrect");
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, account.getInt("user_id"));
        return new JSONObject().put("access_token", token).put("expires_in", 0).put("user_id", account.getInt("user_id"));
    }

    private JSONObject method(String name, Map<String, String> params) throws JSONException {
        try {
            Integer me = tokens.get(params.get("access_token"));
            if (me == null && !name.equals("users.get"))
                throw new ApiError(5, "User authorization failed: invalid access_token.");
            // VK caps one execute at 25 API calls; this stub runs every call the script makes.
            Object response = name.equals("execute") ? new Script(params.get("code"), me).run() : call(name, params, me);
            return new JSONObject().put("response", response);
        } catch (ApiError e) {
            return new JSONObject().put("error", new JSONObject().put("error_code", e.code).put("error_msg", e.getMessage()));
        } catch (RuntimeException e) {
            return new JSONObject().put("error", new JSONObject().put("error_code", 100).put("error_msg", "One of the parameters specified was missing or invalid: " + e));
        }
    }

    Object call(String name, Map<String, String> p, Integer me) throws JSONException, ApiError {
        int owner = p.containsKey("owner_id") ? Integer.parseInt(p.get("owner_id")) : me == null ? 0 : me;
        // Only the parameters read below change an answer; v and lang, which set the answer format
        // and language on VK, are ignored here.
        switch (name) {
            case "users.get": {
                List<Integer> ids = new ArrayList<>();
                if (p.containsKey("user_ids")) {
                    for (String id : p.get("user_ids").split(","))
                        if (!id.trim().isEmpty())
                            ids.add(Integer.parseInt(id.trim()));
                } else if (me != null) {
                    ids.add(me);
                } else {
                    throw new ApiError(113, "Invalid user id");
                }
                JSONArray users = new JSONArray();
                for (int id : ids)
                    if (find("users", id) != null)
                        users.put(user(find("users", id), p.get("fields")));
                return users;
            }
            case "audio.get":
                return page(owned("audios", owner), p);
            case "video.get":
                if (p.containsKey("videos")) {
                    JSONArray items = new JSONArray();
                    for (String key : p.get("videos").split(","))
                        if (byKey("videos", key) != null)
                            items.put(byKey("videos", key));
                    return page(items, p);
                }
                return page(owned("videos", owner), p);
            case "photos.getAll":
                return page(owned("photos", owner), p);
            case "docs.get":
                return page(owned("docs", owner), p);
            case "audio.search":
                // Search here is a case-insensitive substring match in the data's order, with no
                // ranking as on VK; an absent q matches every item.
                return page(search("audios", p.get("q"), "artist", "title"), p);
            case "video.search":
                return page(search("videos", p.get("q"), "title", "description"), p);
            case "photos.search":
                return page(search("photos", p.get("q"), "text"), p);
            case "audio.getById":
                return byKeys("audios", p.get("audios"));
            case "docs.getById":
                return byKeys("docs", p.get("docs"));
            case "audio.add": {
                JSONObject audio = byKey("audios", p.get("owner_id") + "_" + p.get("audio_id"));
                if (audio == null)
                    throw new ApiError(15, "Access denied");
                int id = 0;
                JSONArray audios = data.getJSONArray("audios");
                for (int i = 0; i < audios.length(); i++)
                    id = Math.max(id, audios.getJSONObject(i).getInt("id"));
                JSONObject copy = new JSONObject(audio.toString()).put("id", id + 1).put("owner_id", me);
                insertFirst(audios, copy);
                return id + 1;
            }
            case "audio.delete": {
                String key = p.get("owner_id") + "_" + p.get("audio_id");
                JSONObject audio = byKey("audios", key);
                if (audio == null || audio.getInt("owner_id") != me)
                    throw new ApiError(15, "Access denied");
                remove(data.getJSONArray("audios"), audio);
                deleted.put(key, audio);
                return 1;
            }
            case "audio.restore": {
                JSONObject audio = deleted.remove(p.get("owner_id") + "_" + p.get("audio_id"));
                if (audio == null)
                    throw new ApiError(15, "Access denied");
                insertFirst(data.getJSONArray("audios"), audio);
                return audio;
            }
            case "audio.getRecommendations": {
                int userId = p.containsKey("user_id") ? Integer.parseInt(p.get("user_id")) : me;
                List<String> own = new ArrayList<>();
                JSONArray mine = owned("audios", userId);
                for (int i = 0; i < mine.length(); i++)
                    own.add(song(mine.getJSONObject(i)));
                JSONArray items = new JSONArray();
                for (JSONObject audio : distinct())
                    if (!own.contains(song(audio)))
                        items.put(audio);
                return page(items, p);
            }
            case "audio.getPopular": {
                List<JSONObject> songs = distinct();
                final Map<String, Integer> copies = new HashMap<>();
                JSONArray audios = data.getJSONArray("audios");
                for (int i = 0; i < audios.length(); i++)
                    copies.merge(song(audios.getJSONObject(i)), 1, Integer::sum);
                // Popularity here is only how many copies of a song the data holds, with the most
                // copies first.
                songs.sort((a, b) -> copies.get(song(b)) - copies.get(song(a)));
                return new JSONArray(songs);
            }
            case "friends.get": {
                JSONArray items = new JSONArray();
                for (int id : friends(me))
                    items.put(user(find("users", id), p.get("fields")));
                return page(items, p);
            }
            case "friends.getOnline": {
                JSONArray ids = new JSONArray();
                for (int id : friends(me))
                    if (find("users", id).optInt("online") == 1)
                        ids.put(id);
                return ids;
            }
            case "friends.getRequests": {
                boolean out = "1".equals(p.get("out"));
                JSONArray ids = new JSONArray();
                JSONArray requests = data.getJSONArray("requests");
                for (int i = 0; i < requests.length(); i++)
                    if (requests.getJSONArray(i).getInt(out ? 0 : 1) == me)
                        ids.put(requests.getJSONArray(i).getInt(out ? 1 : 0));
                return page(ids, p);
            }
            case "friends.getSuggestions": {
                List<Integer> mine = friends(me);
                List<Integer> seen = new ArrayList<>();
                JSONArray items = new JSONArray();
                for (int friend : mine)
                    for (int id : friends(friend))
                        if (id != me && !mine.contains(id) && !seen.contains(id)) {
                            seen.add(id);
                            items.put(user(find("users", id), p.get("fields")));
                        }
                return page(items, p);
            }
            case "groups.get": {
                JSONArray items = new JSONArray();
                JSONArray groups = data.getJSONArray("groups");
                for (int i = 0; i < groups.length(); i++) {
                    JSONObject group = groups.getJSONObject(i);
                    if (members(group).contains(me))
                        items.put("1".equals(p.get("extended")) ? group(group, p.get("fields")) : group.get("id"));
                }
                return page(items, p);
            }
            case "groups.isMember":
                return members(group(p.get("group_id"))).contains(me) ? 1 : 0;
            // Joining never waits for approval as a closed VK group would: anyone who is not
            // banned is added at once.
            case "groups.join":
                if (ids(group(p.get("group_id")), "banned").contains(me))
                    throw new ApiError(15, "Access denied: you are banned from this group");
                if (!members(group(p.get("group_id"))).contains(me))
                    group(p.get("group_id")).getJSONArray("members").put(me);
                return 1;
            // Nothing is recorded; the call only answers 1.
            case "stats.trackVisitor":
                return 1;
            default:
                throw new ApiError(3, "Unknown method passed");
        }
    }

    private JSONObject find(String list, int id) throws JSONException {
        JSONArray items = data.getJSONArray(list);
        for (int i = 0; i < items.length(); i++)
            if (items.getJSONObject(i).getInt("id") == id)
                return items.getJSONObject(i);
        return null;
    }

    /** The item "OWNER_ID" + "_" + "ID" of a list, or null. */
    private JSONObject byKey(String list, String key) throws JSONException {
        JSONArray items = data.getJSONArray(list);
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (key.trim().equals(item.getInt("owner_id") + "_" + item.getInt("id")))
                return item;
        }
        return null;
    }

    private JSONArray byKeys(String list, String keys) throws JSONException {
        JSONArray items = new JSONArray();
        for (String key : keys.split(","))
            if (byKey(list, key) != null)
                items.put(byKey(list, key));
        return items;
    }

    private JSONArray owned(String list, int owner) throws JSONException {
        JSONArray items = data.getJSONArray(list);
        JSONArray result = new JSONArray();
        for (int i = 0; i < items.length(); i++)
            if (items.getJSONObject(i).getInt("owner_id") == owner)
                result.put(items.getJSONObject(i));
        return result;
    }

    private JSONArray search(String list, String q, String... fields) throws JSONException {
        JSONArray items = data.getJSONArray(list);
        JSONArray result = new JSONArray();
        String query = q == null ? "" : q.toLowerCase();
        for (int i = 0; i < items.length(); i++)
            for (String field : fields)
                if (items.getJSONObject(i).optString(field).toLowerCase().contains(query)) {
                    result.put(items.getJSONObject(i));
                    break;
                }
        return result;
    }

    /** {"count": all, "items": the part that offset and count (default 100) ask for}. */
    private static JSONObject page(JSONArray items, Map<String, String> p) throws JSONException {
        int offset = p.containsKey("offset") ? Integer.parseInt(p.get("offset")) : 0;
        int count = p.containsKey("count") ? Integer.parseInt(p.get("count")) : 100;
        JSONArray part = new JSONArray();
        for (int i = offset; i < items.length() && i < offset + count; i++)
            part.put(items.get(i));
        return new JSONObject().put("count", items.length()).put("items", part);
    }

    private static String song(JSONObject audio) {
        return (audio.optString("artist") + " - " + audio.optString("title")).toLowerCase();
    }

    /** One track for each artist and title, the first copy found. */
    private List<JSONObject> distinct() throws JSONException {
        List<JSONObject> songs = new ArrayList<>();
        List<String> seen = new ArrayList<>();
        JSONArray audios = data.getJSONArray("audios");
        for (int i = 0; i < audios.length(); i++)
            if (!seen.contains(song(audios.getJSONObject(i)))) {
                seen.add(song(audios.getJSONObject(i)));
                songs.add(audios.getJSONObject(i));
            }
        return songs;
    }

    private static void insertFirst(JSONArray list, JSONObject item) throws JSONException {
        for (int i = list.length(); i > 0; i--)
            list.put(i, list.get(i - 1));
        list.put(0, item);
    }

    private static void remove(JSONArray list, JSONObject item) {
        for (int i = 0; i < list.length(); i++)
            if (list.opt(i) == item) {
                list.remove(i);
                return;
            }
    }

    private List<Integer> friends(int id) throws JSONException {
        List<Integer> ids = new ArrayList<>();
        JSONArray pairs = data.getJSONArray("friends");
        for (int i = 0; i < pairs.length(); i++) {
            JSONArray pair = pairs.getJSONArray(i);
            if (pair.getInt(0) == id)
                ids.add(pair.getInt(1));
            else if (pair.getInt(1) == id)
                ids.add(pair.getInt(0));
        }
        return ids;
    }

    private JSONObject group(String id) throws JSONException, ApiError {
        JSONObject group = id == null ? null : find("groups", Integer.parseInt(id));
        if (group == null)
            throw new ApiError(125, "Invalid group id");
        return group;
    }

    private static List<Integer> members(JSONObject group) throws JSONException {
        return ids(group, "members");
    }

    /** The ids in a group's list ("members", "banned"); none where it has no such list. */
    private static List<Integer> ids(JSONObject group, String key) throws JSONException {
        List<Integer> ids = new ArrayList<>();
        JSONArray list = group.optJSONArray(key);
        for (int i = 0; list != null && i < list.length(); i++)
            ids.add(list.getInt(i));
        return ids;
    }

    /** id, first and last name, and those of the asked fields that the user has. */
    private static JSONObject user(JSONObject user, String fields) throws JSONException {
        JSONObject result = new JSONObject().put("id", user.getInt("id"))
                .put("first_name", user.getString("first_name")).put("last_name", user.getString("last_name"));
        if (fields != null)
            for (String field : fields.split(","))
                if (user.has(field.trim()))
                    result.put(field.trim(), user.get(field.trim()));
        return result;
    }

    private static JSONObject group(JSONObject group, String fields) throws JSONException {
        JSONObject result = new JSONObject().put("id", group.getInt("id")).put("name", group.getString("name"))
                .put("screen_name", "club" + group.getInt("id")).put("photo_50", group.getString("photo_50"))
                .put("photo_100", group.getString("photo_100"));
        if (fields != null && Arrays.asList(fields.split(",")).contains("members_count"))
            result.put("members_count", group.getJSONArray("members").length());
        return result;
    }

    /**
     * The part of VKScript the app sends to "execute": statements ending in ';', "return EXPR",
     * and expressions of JSON literals and API.section.method({...}) calls, followed by .field and
     * [index]. Array arguments are passed on as comma-separated lists.
     */
    class Script {
        private final String code;
        private final Integer me;
        private int pos;

        Script(String code, Integer me) throws ApiError {
            if (code == null)
                throw new ApiError(100, "code is undefined");
            this.code = code;
            this.me = me;
        }

        /**
         * Only the part of VKScript described above is read: there is no var, if, while or
         * operator, all of which VK's execute accepts.
         */
        Object run() throws JSONException, ApiError {
            while (skip() < code.length()) {
                if (code.startsWith("return", pos)) {
                    pos += "return".length();
                    return expression();
                }
                expression();
                if (skip() < code.length() && code.charAt(pos) == ';')
                    pos++;
            }
            return null;
        }

        private int skip() {
            while (pos < code.length() && Character.isWhitespace(code.charAt(pos)))
                pos++;
            return pos;
        }

        private void expect(char c) throws ApiError {
            if (skip() >= code.length() || code.charAt(pos) != c)
                throw new ApiError(12, "Unable to compile code: '" + c + "' expected at " + pos);
            pos++;
        }

        private String word() {
            skip();
            int start = pos;
            while (pos < code.length() && (Character.isLetterOrDigit(code.charAt(pos)) || code.charAt(pos) == '_'))
                pos++;
            return code.substring(start, pos);
        }

        private Object expression() throws JSONException, ApiError {
            Object value = primary();
            while (skip() < code.length()) {
                if (code.charAt(pos) == '.') {
                    pos++;
                    String field = word();
                    value = value instanceof JSONObject ? ((JSONObject) value).opt(field) : null;
                } else if (code.charAt(pos) == '[') {
                    pos++;
                    int index = Integer.parseInt(word());
                    expect(']');
                    value = value instanceof JSONArray ? ((JSONArray) value).opt(index) : null;
                } else {
                    break;
                }
            }
            return value;
        }

        private Object primary() throws JSONException, ApiError {
            char c = skip() < code.length() ? code.charAt(pos) : ';';
            if (c == '{') {
                pos++;
                JSONObject object = new JSONObject();
                while (skip() < code.length() && code.charAt(pos) != '}') {
                    String key = String.valueOf(primary());
                    expect(':');
                    object.put(key, expression());
                    if (skip() < code.length() && code.charAt(pos) == ',')
                        pos++;
                }
                expect('}');
                return object;
            }
            if (c == '[') {
                pos++;
                JSONArray array = new JSONArray();
                while (skip() < code.length() && code.charAt(pos) != ']') {
                    array.put(expression());
                    if (skip() < code.length() && code.charAt(pos) == ',')
                        pos++;
                }
                expect(']');
                return array;
            }
            if (c == '"') {
                int end = code.indexOf('"', pos + 1);
                String text = code.substring(pos + 1, end);
                pos = end + 1;
                return text;
            }
            String word = word();
            if (word.isEmpty())
                throw new ApiError(12, "Unable to compile code: unexpected '" + c + "' at " + pos);
            if (!word.equals("API"))
                return word.matches("\\d+") ? (Object) Integer.parseInt(word) : word;
            expect('.');
            String section = word();
            expect('.');
            String method = section + "." + word();
            expect('(');
            Map<String, String> params = new HashMap<>();
            if (skip() < code.length() && code.charAt(pos) != ')') {
                Object args = expression();
                if (args instanceof JSONObject) {
                    JSONObject object = (JSONObject) args;
                    for (java.util.Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        Object value = object.get(key);
                        params.put(key, value instanceof JSONArray ? join((JSONArray) value) : String.valueOf(value));
                    }
                }
            }
            expect(')');
            return call(method, params, me);
        }

        private String join(JSONArray array) {
            StringBuilder list = new StringBuilder();
            for (int i = 0; i < array.length(); i++)
                list.append(i == 0 ? "" : ",").append(array.opt(i));
            return list.toString();
        }
    }
}
