/*
 * Stand-in for the app's cloud API server (accounts, profiles, friends, neighbours, cloud videos,
 * live frames, chunked uploads, AR layers, speed-cam database, insurers, billing). Paths and
 * parameters follow com.ixrinor.pro.api.Api. State lives in memory, files in a temp folder.
 * Every answer is HTTP 200 with JSON (errors as {"error":{"_code":CODE, field:CODE}}), except the
 * binary downloads. The purchase check stands for a licence server and always refuses.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CloudHandler implements HttpHandler {

    /** Same key and layout as com.ixrinor.pro.utils.Crypt: Base64(IV16 || AES-128-CBC-PKCS5(JSON)). */
    private static final String INFO_KEY = "ixrinor.pro.vi.k";
    /** System property naming the speed-cam SQLite file; default src/main/assets/speed_cams.sqlite. */
    public static final String SPEED_CAMS_DB_PROPERTY = "standin.speedcams.db";
    private static final int CHUNK = 512 * 1024;
    private static final long MB = 1024L * 1024;
    private static final long GB = 1024 * MB;
    private static final int FREE_STORAGE_GB = 5;
    /** System property: each account's cloud space in bytes (5 GB when unset). */
    public static final String STORAGE_PROPERTY = "standin.cloud.bytes";
    /** Each account's cloud space in bytes; a test or the property may make it small to fill the cloud. */
    public volatile long storageBytes = Long.getLong(STORAGE_PROPERTY, FREE_STORAGE_GB * GB);
    private static final double NEIGHBOUR_RADIUS_KM = 5;
    private static final long NEIGHBOUR_TTL_MS = 5 * 60 * 1000;
    private static final long GUEST_TOKEN_TTL_MS = 12 * 60 * 60 * 1000;

    private final StandInServer server;
    private final File dir;

    private long nextUserId = 1;
    private int nextVideoId = 1;
    private long nextFriendshipId = 1;
    private final Map<Long, User> users = new LinkedHashMap<>();
    private final Map<String, Token> tokens = new LinkedHashMap<>();
    private final Map<Long, Friendship> friendships = new LinkedHashMap<>();
    private final Map<Integer, Video> videos = new LinkedHashMap<>();
    private final Map<String, Upload> uploads = new LinkedHashMap<>();
    private final Map<String, Live> lives = new LinkedHashMap<>();
    /** Decrypted video infos, in arrival order. */
    public final List<Map<String, Object>> videoInfos = new ArrayList<>();
    /** Pushes the real server would send, per receiving user id: {channel, data}. */
    public final Map<Long, List<Map<String, Object>>> pushes = new LinkedHashMap<>();

    static class User {
        long id;
        // a new account has the app's default badge
        String email, password, nickname, signature, badge = "car_camonroad", gender = "NOT_SET";
        boolean cycleRecording, allowSearch;
        String insuranceCompany, insuranceContract, insuranceSurname;
        double lat, lng;
        long positionTime;
        String positionName, positionBadge, positionMessage;
    }

    static class Token {
        long userId;
        long expires; // 0 = until logout
    }

    static class Friendship {
        long id, from, to, updated;
        boolean approved;
    }

    static class Video {
        int id;
        long owner;
        String uuid, timezone, location, md5;
        long timestamp; // seconds
        int duration;
        boolean isProtected, isPublic;
        File file;
        List<Map<String, Object>> geopoints = new ArrayList<>();
    }

    static class Upload {
        String guid, md5;
        long owner, size, received;
        Map<String, String> meta = new LinkedHashMap<>();
        File file;
    }

    static class Live {
        long owner;
        File dir;
        int frames, networks;
        boolean finished;
        List<Map<String, Object>> geopoints = new ArrayList<>();
        Map<String, String> meta = new LinkedHashMap<>();
    }

    public CloudHandler(StandInServer server) throws IOException {
        this.server = server;
        this.dir = Files.createTempDirectory("standin-cloud").toFile();
        dir.deleteOnExit();
    }

    // ---------------------------------------------------------------------------------------------
    // HTTP plumbing

    static class Part {
        String name, fileName;
        byte[] data;
    }

    static class Req {
        String method, path, language = "";
        Map<String, List<String>> params = new LinkedHashMap<>();
        Map<String, List<Part>> files = new LinkedHashMap<>();

        String get(String name) {
            List<String> v = params.get(name);
            return v == null || v.isEmpty() ? null : v.get(0);
        }

        String get(String name, String def) {
            String v = get(name);
            return v == null ? def : v;
        }

        boolean flag(String name) {
            String v = get(name, "0");
            return v.equals("1") || v.equalsIgnoreCase("true");
        }

        double num(String name, double def) {
            try {
                return Double.parseDouble(get(name));
            } catch (Exception e) {
                return def;
            }
        }

        boolean russian() {
            return language.toLowerCase().startsWith("ru");
        }

        void add(String name, String value) {
            params.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
        }
    }

    /** A reply: JSON object, or raw bytes with a content type. */
    static class Reply {
        Map<String, Object> json;
        byte[] bytes;
        String type;
        int code = 200;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Req req = parse(ex);
            synchronized (this) {
                reply = dispatch(req);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = new Reply();
            reply.json = error("UNKNOWN_ERROR");
        }
        byte[] body = reply.json != null ? Json.write(reply.json).getBytes(StandardCharsets.UTF_8) : reply.bytes;
        ex.getResponseHeaders().set("Content-Type", reply.json != null ? "application/json; charset=utf-8" : reply.type);
        ex.sendResponseHeaders(reply.code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
        ex.close();
    }

    private static Req parse(HttpExchange ex) throws IOException {
        Req req = new Req();
        req.method = ex.getRequestMethod();
        req.path = ex.getRequestURI().getPath();
        String lang = ex.getRequestHeaders().getFirst("Accept-Language");
        req.language = lang == null ? "" : lang;
        parseUrlEncoded(req, ex.getRequestURI().getRawQuery());
        byte[] body = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (body.length > 0 && type != null) {
            if (type.toLowerCase().startsWith("multipart/")) {
                parseMultipart(req, body, type);
            } else if (type.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
                parseUrlEncoded(req, new String(body, StandardCharsets.UTF_8));
            }
        }
        return req;
    }

    private static void parseUrlEncoded(Req req, String s) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            req.add(decode(k), decode(v));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s; // the app does not encode every query value
        }
    }

    /** Splits a multipart/form-data body; text parts become params, parts with a file name files. */
    static void parseMultipart(Req req, byte[] body, String contentType) {
        String boundary = null;
        for (String p : contentType.split(";")) {
            p = p.trim();
            if (p.toLowerCase().startsWith("boundary=")) {
                boundary = p.substring(9).replace("\"", "");
            }
        }
        if (boundary == null) {
            return;
        }
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start += 2; // CRLF after the delimiter
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headersEnd < 0) {
                break;
            }
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), headersEnd);
            if (next < 0) {
                break;
            }
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            Part part = new Part();
            part.data = Arrays.copyOfRange(body, headersEnd + 4, next);
            for (String line : headers.split("\r\n")) {
                if (line.toLowerCase().startsWith("content-disposition")) {
                    part.name = headerParam(line, "name");
                    part.fileName = headerParam(line, "filename");
                }
            }
            if (part.name != null) {
                if (part.fileName == null) {
                    req.add(part.name, new String(part.data, StandardCharsets.UTF_8));
                } else {
                    req.files.computeIfAbsent(part.name, k -> new ArrayList<>()).add(part);
                }
            }
            pos = next + 2;
        }
    }

    private static String headerParam(String line, String name) {
        for (String p : line.split(";")) {
            p = p.trim();
            if (p.startsWith(name + "=")) {
                String v = p.substring(name.length() + 1);
                return v.startsWith("\"") && v.endsWith("\"") && v.length() > 1 ? v.substring(1, v.length() - 1) : v;
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    // ---------------------------------------------------------------------------------------------
    // Replies

    private static Reply json(Map<String, Object> map) {
        Reply r = new Reply();
        r.json = map;
        return r;
    }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    /** {"error":{"_code":code, field1:code1, ...}} */
    private static Map<String, Object> error(String code, Object... fields) {
        Map<String, Object> e = obj(fields);
        Map<String, Object> err = new LinkedHashMap<>();
        err.put("_code", code);
        err.putAll(e);
        return obj("error", err);
    }

    private static Reply fail(String code, Object... fields) {
        return json(error(code, fields));
    }

    private static Reply ok() {
        return json(obj());
    }

    // ---------------------------------------------------------------------------------------------
    // Dispatch

    private Reply dispatch(Req r) throws Exception {
        String p = r.path;
        if (p.length() > 1 && p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        // Open to everyone
        switch (p) {
            case "/api/user/check_email": return checkEmail(r);
            case "/api/user/register": return register(r);
            case "/api/user/login": return login(r);
            case "/api/insurance/companies": return insurers(r);
            case "/api/features": return features();
            case "/api/layers": return layers(r);
            case "/api/layers/markers": return markers(r);
            case "/api/layers/db": return speedCamsDb(r);
            case "/api/products/storage": return storageProducts(r);
            case "/api/products/pro": return proProducts(r);
            default:
        }
        if (p.startsWith("/media/") || p.startsWith("/p/")) {
            return media(p);
        }
        if (p.equals("/mobile/pages/privacy_policy")) {
            return privacyPolicy();
        }
        if (p.equals("/api/neighbours")) {
            return neighbours(r);
        }
        // Signed-in user required
        String token = r.get("token");
        if (token == null || token.isEmpty()) {
            return fail("ERROR_TOKEN_NOT_FOUND");
        }
        User u = userOf(token);
        if (u == null) {
            return fail("ERROR_INVALID_TOKEN");
        }
        switch (p) {
            case "/api/user/logout": tokens.remove(token); return ok();
            case "/api/user": return json(userJson(u, null));
            case "/api/user/update": return updateUser(r, u);
            case "/api/user/status": u.signature = r.get("signature", ""); return ok();
            case "/api/user/gender": return gender(r, u);
            case "/api/user/badge": return badge(r, u);
            case "/api/user/nickname": return nickname(r, u);
            case "/api/user/cycle_recording": u.cycleRecording = r.flag("cycle_recording"); return ok();
            case "/api/user/allow_search": u.allowSearch = r.flag("allow_search_in_my_videos"); return ok();
            case "/api/user/password": return password(r, u);
            case "/api/user/delete": return deleteUser(r, u);
            case "/api/ping": return ok();
            case "/api/storage": return json(storageJson(u));
            case "/api/insurance": return insurance(r, u);
            case "/api/videos": return videoList(r, u);
            case "/api/videos/delete": return deleteVideo(r, u);
            case "/api/videos/protect": return protect(r, u);
            case "/api/videos/public": return publicVideo(r, u);
            case "/api/videos/geopoints": return geopoints(r, u);
            case "/api/videos/info": return videoInfo(r, u);
            case "/api/videos/info_list": return videoInfoList(r, u);
            case "/api/videos/finished": return videoFinished(r, u);
            case "/api/frames": return frames(r, u);
            case "/api/upload/continue": return uploadContinue(u);
            case "/api/upload/servers": return uploadServers(r, u);
            case "/api/upload/init": return uploadInit(r, u);
            case "/api/upload/chunk": return uploadChunk(r, u);
            case "/api/upload/cancel": return uploadCancel(r, u);
            case "/api/friends": return friends(u);
            case "/api/friends/search": return search(r, u);
            case "/api/friends/request": return friendRequest(r, u);
            case "/api/friends/accept": return friendAccept(r, u);
            case "/api/friends/remove": return friendRemove(r, u);
            case "/api/friends/route": return sendRoute(r, u);
            case "/api/friends/wink": return wink(r, u);
            case "/api/purchases": return purchased(r);
            case "/api/purchases/check": return checkPurchases(r);
            case "/api/coins/cashout": return cashOut(r, u);
            default: return fail("UNKNOWN_ERROR");
        }
    }

    private User userOf(String token) {
        Token t = tokens.get(token);
        if (t == null) {
            return null;
        }
        if (t.expires != 0 && t.expires < System.currentTimeMillis()) {
            tokens.remove(token);
            return null;
        }
        return users.get(t.userId);
    }

    // ---------------------------------------------------------------------------------------------
    // Accounts and profile

    private User byEmail(String email) {
        for (User u : users.values()) {
            if (u.email.equalsIgnoreCase(email)) {
                return u;
            }
        }
        return null;
    }

    private static boolean validEmail(String e) {
        return e.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    private Reply checkEmail(Req r) {
        String email = r.get("email", "").trim();
        if (email.isEmpty()) {
            return fail("NOT_EMPTY", "email", "NOT_EMPTY");
        }
        if (!validEmail(email)) {
            return fail("INVALID_FORMAT", "email", "INVALID_FORMAT");
        }
        return json(obj("exists", byEmail(email) != null));
    }

    private Reply register(Req r) {
        String email = r.get("email", "").trim();
        String pass = r.get("password", "");
        String pass2 = r.get("password2", "");
        Map<String, Object> errors = new LinkedHashMap<>();
        if (email.isEmpty()) {
            errors.put("email", "NOT_EMPTY");
        } else if (!validEmail(email)) {
            errors.put("email", "INVALID_FORMAT");
        } else if (byEmail(email) != null) {
            errors.put("email", "ERROR_ACCOUNT_EXISTS");
        }
        if (pass.isEmpty()) {
            errors.put("password", "NOT_EMPTY");
        } else if (pass.length() < 6) {
            errors.put("password", "INVALID_VALUE");
        }
        if (!pass.equals(pass2)) {
            errors.put("password2", "ERROR_PASSWORDS_NOT_MATCH");
        }
        if (!errors.isEmpty()) {
            return fieldErrors(errors);
        }
        User u = new User();
        u.id = nextUserId++;
        u.email = email;
        u.password = pass;
        users.put(u.id, u);
        return json(userJson(u, newToken(u, true)));
    }

    private static Reply fieldErrors(Map<String, Object> errors) {
        Map<String, Object> err = new LinkedHashMap<>();
        err.put("_code", errors.values().iterator().next());
        err.putAll(errors);
        return json(obj("error", err));
    }

    private Reply login(Req r) {
        String email = r.get("email", "").trim();
        User u = byEmail(email);
        if (u == null) {
            return fail("ERROR_USER_NOT_FOUND", "email", "ERROR_USER_NOT_FOUND");
        }
        if (!u.password.equals(r.get("password", ""))) {
            return fail("INVALID_VALUE", "password", "INVALID_VALUE");
        }
        // remember = 0 is a guest sign-in: the token lapses after a while
        return json(userJson(u, newToken(u, r.flag("remember"))));
    }

    private String newToken(User u, boolean remember) {
        Token t = new Token();
        t.userId = u.id;
        t.expires = remember ? 0 : System.currentTimeMillis() + GUEST_TOKEN_TTL_MS;
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, t);
        return token;
    }

    private Map<String, Object> guyJson(User u) {
        return obj("id", u.id, "first_name", null, "mid_name", null, "last_name", null, "region", null,
                "signature", u.signature, "nickname", u.nickname, "badge", u.badge, "gender", u.gender);
    }

    private Map<String, Object> userJson(User u, String token) {
        Map<String, Object> m = guyJson(u);
        m.put("email", u.email);
        if (token != null) {
            m.put("token", token);
        }
        m.put("confirmed", true);
        m.put("cryptocoins_balance", 0.0);
        m.put("cryptocoins_locked_for_cashout", 0.0);
        m.put("cryptocoins_cashout_price_per_coin", 1.0);
        m.put("is_premium", false);
        m.put("allow_search_in_my_videos", u.allowSearch);
        m.putAll(storageJson(u));
        m.put("insurance_company_alias", u.insuranceCompany);
        m.put("insurance_contract_id", u.insuranceContract);
        m.put("insurance_contract_surname", u.insuranceSurname);
        return m;
    }

    private long usedBytes(User u) {
        long used = 0;
        for (Video v : videos.values()) {
            if (v.owner == u.id && v.file != null) {
                used += v.file.length();
            }
        }
        return used;
    }

    /** In MB, as the app reads them (it divides by 1024 to show GB). */
    private Map<String, Object> storageJson(User u) {
        return obj("storage_total", (int) (storageBytes / MB), "storage_used", (int) ((usedBytes(u) + MB - 1) / MB),
                "cycle_recording", u.cycleRecording);
    }

    private static boolean validGender(String g) {
        return g != null && (g.equals("MALE") || g.equals("FEMALE") || g.equals("NOT_SET"));
    }

    private Reply updateUser(Req r, User u) {
        String gender = r.get("gender");
        if (gender != null && !validGender(gender)) {
            return fail("INVALID_VALUE");
        }
        if (r.get("signature") != null) {
            u.signature = r.get("signature");
        }
        if (gender != null) {
            u.gender = gender;
        }
        if (r.get("badge") != null) {
            u.badge = r.get("badge");
        }
        return ok();
    }

    private Reply gender(Req r, User u) {
        String g = r.get("gender");
        if (!validGender(g)) {
            return fail("INVALID_VALUE");
        }
        u.gender = g;
        return ok();
    }

    private Reply badge(Req r, User u) {
        String b = r.get("badge", "");
        if (b.isEmpty()) {
            return fail("NOT_EMPTY");
        }
        u.badge = b.endsWith(".png") ? b.substring(0, b.length() - 4) : b;
        return ok();
    }

    private boolean nickTaken(String nick, User except) {
        for (User o : users.values()) {
            if (o != except && o.nickname != null && o.nickname.equalsIgnoreCase(nick)) {
                return true;
            }
        }
        return false;
    }

    private Reply nickname(Req r, User u) {
        String nick = r.get("nickname", "").trim();
        if (nick.isEmpty()) {
            return fail("NOT_EMPTY", "nickname", "NOT_EMPTY");
        }
        if (nick.length() > 20) {
            return fail("TOO_LONG", "nickname", "TOO_LONG");
        }
        if (nickTaken(nick, u)) {
            List<Object> suggestions = new ArrayList<>();
            for (int i = 1; suggestions.size() < 3; i++) {
                String s = nick + (i < 10 ? "_" + i : String.valueOf(u.id * 10 + i));
                if (!nickTaken(s, u)) {
                    suggestions.add(s);
                }
            }
            Map<String, Object> m = error("INVALID_VALUE", "nickname", "INVALID_VALUE");
            m.put("suggestions", suggestions);
            return json(m);
        }
        u.nickname = nick;
        return ok();
    }

    private Reply password(Req r, User u) {
        String next = r.get("new_password", "");
        Map<String, Object> errors = new LinkedHashMap<>();
        if (!u.password.equals(r.get("password", ""))) {
            errors.put("password", "INCORRECT_CURRENT_PASSWORD");
        }
        if (next.length() < 6) {
            errors.put("new_password", next.isEmpty() ? "NOT_EMPTY" : "INVALID_VALUE");
        }
        if (!next.equals(r.get("new_password2", ""))) {
            errors.put("new_password2", "ERROR_PASSWORDS_NOT_MATCH");
        }
        if (!errors.isEmpty()) {
            return fieldErrors(errors);
        }
        u.password = next;
        return ok();
    }

    private Reply deleteUser(Req r, User u) {
        if (!u.password.equals(r.get("password", ""))) {
            return fail("INCORRECT_CURRENT_PASSWORD", "password", "INCORRECT_CURRENT_PASSWORD");
        }
        users.remove(u.id);
        tokens.values().removeIf(t -> t.userId == u.id);
        friendships.values().removeIf(f -> f.from == u.id || f.to == u.id);
        videos.values().removeIf(v -> {
            if (v.owner == u.id && v.file != null) {
                v.file.delete();
            }
            return v.owner == u.id;
        });
        uploads.values().removeIf(up -> up.owner == u.id);
        return ok();
    }

    // ---------------------------------------------------------------------------------------------
    // Insurers

    private static final String[][] INSURERS = {
            // alias, English title, Russian title
            {"alpha", "Alpha Insurance", "\u0410\u043b\u044c\u0444\u0430 \u0421\u0442\u0440\u0430\u0445\u043e\u0432\u0430\u043d\u0438\u0435"},
            {"north", "North Mutual", "\u0421\u0435\u0432\u0435\u0440\u043d\u043e\u0435 \u0432\u0437\u0430\u0438\u043c\u043d\u043e\u0435"},
            {"shield", "Shield Auto", "\u0429\u0438\u0442 \u0410\u0432\u0442\u043e"},
    };

    private Reply insurers(Req r) {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < INSURERS.length; i++) {
            list.add(obj("id", i + 1, "alias", INSURERS[i][0], "title", INSURERS[i][r.russian() ? 2 : 1]));
        }
        return json(obj("companies", list));
    }

    private Reply insurance(Req r, User u) {
        String company = r.get("company", "");
        String contract = r.get("contract_id", "").trim();
        String surname = r.get("surname", "").trim();
        Map<String, Object> errors = new LinkedHashMap<>();
        boolean known = false;
        for (String[] ins : INSURERS) {
            known |= ins[0].equals(company);
        }
        if (!known) {
            errors.put("company", company.isEmpty() ? "NOT_EMPTY" : "INVALID_VALUE");
        }
        if (contract.isEmpty()) {
            errors.put("contract_id", "NOT_EMPTY");
        }
        if (surname.isEmpty()) {
            errors.put("surname", "NOT_EMPTY");
        }
        if (!errors.isEmpty()) {
            return fieldErrors(errors);
        }
        u.insuranceCompany = company;
        u.insuranceContract = contract;
        u.insuranceSurname = surname;
        return json(obj("insurance_company_alias", company, "insurance_contract_id", contract,
                "insurance_contract_surname", surname));
    }

    // ---------------------------------------------------------------------------------------------
    // Cloud videos

    private Map<String, Object> videoJson(Video v) {
        SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat time = new SimpleDateFormat("HH:mm:ss");
        TimeZone tz = TimeZone.getTimeZone(v.timezone == null ? "UTC" : v.timezone);
        date.setTimeZone(tz);
        time.setTimeZone(tz);
        Date d = new Date(v.timestamp * 1000);
        Live live = lives.get(v.uuid);
        return obj("id", v.id, "uuid", v.uuid,
                "public_url", v.isPublic ? server.getUrl() + "/p/" + v.uuid : null,
                "date", date.format(d), "time", time.format(d), "timezone", tz.getID(),
                "location", v.location, "duration", v.duration,
                "image", live != null && live.frames > 0 ? server.getUrl() + "/media/" + v.uuid + ".jpg" : null,
                "video", server.getUrl() + "/media/" + v.uuid + ".mp4",
                "has_geopoints", !v.geopoints.isEmpty(), "bad_driving_reports", badDrivingReports(live),
                "is_protected", v.isProtected, "is_processing", false, "timestamp", v.timestamp);
    }

    /** The seconds the app reported with the end of the live video, e.g. "12,40". */
    private static List<Object> badDrivingReports(Live live) {
        List<Object> seconds = new ArrayList<>();
        String s = live == null ? null : live.meta.get("bad_driving_reports");
        if (s != null && !s.isEmpty()) {
            seconds.addAll(Arrays.asList(s.split(",")));
        }
        return seconds;
    }

    private Reply videoList(Req r, User u) {
        List<Video> own = new ArrayList<>();
        for (Video v : videos.values()) {
            if (v.owner == u.id) {
                own.add(v);
            }
        }
        own.sort((a, b) -> Long.compare(b.timestamp, a.timestamp));
        int offset = (int) Math.max(0, r.num("offset", 0));
        int limit = (int) Math.max(0, r.num("limit", 20));
        List<Object> page = new ArrayList<>();
        for (int i = offset; i < own.size() && i < offset + limit; i++) {
            page.add(videoJson(own.get(i)));
        }
        return json(obj("videos", page, "timestamp", String.valueOf(System.currentTimeMillis() / 1000)));
    }

    private Video ownVideo(User u, Integer id, String uuid) {
        for (Video v : videos.values()) {
            if (v.owner == u.id && (id != null ? v.id == id : v.uuid.equals(uuid))) {
                return v;
            }
        }
        return null;
    }

    private Reply deleteVideo(Req r, User u) {
        Video v = ownVideo(u, (int) r.num("id", -1), null);
        if (v == null) {
            return fail("RECORD_NOT_EXISTS");
        }
        videos.remove(v.id);
        if (v.file != null) {
            v.file.delete();
        }
        return ok();
    }

    private Reply protect(Req r, User u) {
        Video v = ownVideo(u, null, r.get("uuid", ""));
        if (v == null) {
            return fail("RECORD_NOT_EXISTS");
        }
        v.isProtected = r.flag("protect");
        return ok();
    }

    private Reply publicVideo(Req r, User u) {
        Video v = ownVideo(u, null, r.get("uuid", ""));
        if (v == null) {
            return fail("RECORD_NOT_EXISTS");
        }
        v.isPublic = true;
        return json(obj("uuid", v.uuid, "public_url", server.getUrl() + "/p/" + v.uuid));
    }

    private Reply geopoints(Req r, User u) {
        Video v = ownVideo(u, (int) r.num("id", -1), null);
        if (v == null) {
            return fail("RECORD_NOT_EXISTS");
        }
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> g : v.geopoints) {
            Map<String, Object> m = new LinkedHashMap<>(g);
            Object created = g.get("created");
            m.put("created", f.format(new Date(created instanceof Number ? ((Number) created).longValue() : 0)));
            list.add(m);
        }
        return json(obj("geopoints", list));
    }

    /** the feature flags: the promo banner points at this server's cloud page and banner image */
    private Reply features() {
        String params = "{\"app_id\":\"\",\"app_url\":\"" + server.getUrl() + "/\",\"back_color\":-1,"
                + "\"banner\":\"" + server.getUrl() + "/media/banner.png\"}";
        return json(obj("features", Arrays.asList(obj("alias", "banner", "enabled", true, "params", params))));
    }

    private Reply media(String p) throws IOException {
        String name = p.substring(p.lastIndexOf('/') + 1);
        String uuid = name.contains(".") ? name.substring(0, name.indexOf('.')) : name;
        Reply reply = new Reply();
        reply.bytes = new byte[0];
        reply.type = "application/octet-stream";
        reply.code = 404;
        if (name.equals("banner.png")) {
            java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(320, 50, java.awt.image.BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics2D g = image.createGraphics();
            g.setColor(new java.awt.Color(0x1565C0));
            g.fillRect(0, 0, 320, 50);
            g.dispose();
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            javax.imageio.ImageIO.write(image, "png", out);
            reply.bytes = out.toByteArray();
            reply.type = "image/png";
            reply.code = 200;
            return reply;
        }
        if (name.endsWith(".jpg")) {
            Live live = lives.get(uuid);
            File[] frames = live == null ? null : live.dir.listFiles();
            if (frames != null && frames.length > 0) {
                Arrays.sort(frames);
                reply.bytes = Files.readAllBytes(frames[0].toPath());
                reply.type = "image/jpeg";
                reply.code = 200;
            }
            return reply;
        }
        for (Video v : videos.values()) {
            if (v.uuid.equals(uuid) && (p.startsWith("/media/") || v.isPublic) && v.file != null) {
                reply.bytes = Files.readAllBytes(v.file.toPath());
                reply.type = "video/mp4";
                reply.code = 200;
            }
        }
        return reply;
    }

    /** The privacy policy the sign-up dialog shows. */
    private static Reply privacyPolicy() {
        Reply reply = new Reply();
        reply.bytes = ("Privacy policy\n\n"
                + "We keep your e-mail address, nickname and the videos, pictures and positions you send,"
                + " only to run your account, your cloud and the neighbours you choose to see.\n"
                + "We sell none of it and share none of it with others.\n"
                + "Deleting your account deletes all of it.\n").getBytes(StandardCharsets.UTF_8);
        reply.type = "text/plain; charset=utf-8";
        return reply;
    }

    // ---------------------------------------------------------------------------------------------
    // Live frames and encrypted infos

    private Live live(String guid, User u) {
        Live live = lives.get(guid);
        if (live == null) {
            live = new Live();
            live.owner = u.id;
            live.dir = new File(dir, "frames-" + guid.replaceAll("[^A-Za-z0-9-]", "_"));
            live.dir.mkdirs();
            lives.put(guid, live);
        }
        return live;
    }

    private Reply frames(Req r, User u) throws IOException {
        String guid = r.get("guid", "");
        List<Part> frames = r.files.get("frame");
        if (guid.isEmpty() || frames == null || frames.isEmpty()) {
            return fail("NO_DATA");
        }
        Live live = live(guid, u);
        for (Part f : frames) {
            Files.write(new File(live.dir, f.fileName.replaceAll("[^0-9]", "") + ".jpg").toPath(), f.data);
            live.frames++;
        }
        Object geo = parseJsonOrNull(r.get("geopoints"));
        if (geo instanceof List) {
            for (Object g : (List<?>) geo) {
                if (g instanceof Map) {
                    live.geopoints.add(castMap(g));
                }
            }
        }
        Object nets = parseJsonOrNull(r.get("networks"));
        if (nets instanceof List) {
            live.networks += ((List<?>) nets).size();
        }
        for (String key : new String[]{"timezone", "width", "height", "orientation", "convert_to_mph", "has_subtitles"}) {
            if (r.get(key) != null) {
                live.meta.put(key, r.get(key));
            }
        }
        return ok();
    }

    private Reply videoFinished(Req r, User u) {
        String guid = r.get("guid", "");
        if (guid.isEmpty()) {
            return fail("NOT_EMPTY");
        }
        Live live = live(guid, u);
        live.finished = true;
        live.meta.put("is_frontal", r.get("is_frontal", ""));
        live.meta.put("bad_driving_reports", r.get("bad_driving_reports", ""));
        return ok();
    }

    /** Decrypts a string made by the app's utils.Crypt; null when it is not one. */
    static Map<String, Object> decryptInfo(String info) {
        try {
            byte[] all = Base64.getDecoder().decode(info.trim());
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(INFO_KEY.getBytes(StandardCharsets.US_ASCII), "AES"),
                    new IvParameterSpec(Arrays.copyOfRange(all, 0, 16)));
            Object json = Json.parse(new String(cipher.doFinal(all, 16, all.length - 16), StandardCharsets.UTF_8));
            if (json instanceof Map && ((Map<?, ?>) json).get("uuid") != null) {
                return castMap(json);
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    private Reply videoInfo(Req r, User u) {
        Map<String, Object> info = decryptInfo(r.get("info", ""));
        if (info == null) {
            return fail("INVALID_VALUE");
        }
        info.put("user_id", u.id);
        videoInfos.add(info);
        return ok();
    }

    private Reply videoInfoList(Req r, User u) {
        Object list = parseJsonOrNull(r.get("infos"));
        if (!(list instanceof List)) {
            return fail("INVALID_FORMAT");
        }
        List<Map<String, Object>> decrypted = new ArrayList<>();
        for (Object s : (List<?>) list) {
            Map<String, Object> info = s instanceof String ? decryptInfo((String) s) : null;
            if (info == null) {
                return fail("INVALID_VALUE");
            }
            info.put("user_id", u.id);
            decrypted.add(info);
        }
        videoInfos.addAll(decrypted);
        return ok();
    }

    // ---------------------------------------------------------------------------------------------
    // Chunked upload

    private int nextChunk(Upload up) {
        return (int) Math.min(CHUNK, up.size - up.received);
    }

    private Map<String, Object> uploadJson(Upload up) {
        return obj("guid", up.guid, "server", server.getUrl(), "from_byte", up.received, "chunk_size", nextChunk(up));
    }

    private Video storedVideo(String guid) {
        for (Video v : videos.values()) {
            if (v.uuid.equals(guid)) {
                return v;
            }
        }
        return null;
    }

    private Reply uploadContinue(User u) {
        List<Object> list = new ArrayList<>();
        for (Upload up : uploads.values()) {
            if (up.owner == u.id) {
                list.add(uploadJson(up));
            }
        }
        return json(obj("videos", list));
    }

    private Reply uploadServers(Req r, User u) {
        Object guids = parseJsonOrNull(r.get("guids"));
        if (!(guids instanceof List)) {
            return fail("INVALID_FORMAT");
        }
        List<Object> upload = new ArrayList<>();
        List<Object> dont = new ArrayList<>();
        for (Object g : (List<?>) guids) {
            String guid = String.valueOf(g);
            Video stored = storedVideo(guid);
            Upload open = uploads.get(guid);
            if (stored != null && stored.owner == u.id) {
                dont.add(guid);
            } else if (open != null && open.owner == u.id) {
                upload.add(uploadJson(open));
            } else {
                upload.add(obj("guid", guid, "server", server.getUrl(), "from_byte", 0, "chunk_size", 0));
            }
        }
        return json(obj("upload", upload, "dont_upload", dont));
    }

    private Reply uploadInit(Req r, User u) throws IOException {
        String guid = r.get("id", "");
        long size = (long) r.num("file_size", 0);
        if (guid.isEmpty()) {
            return fail("NOT_EMPTY", "id", "empty id");
        }
        if (size <= 0) {
            return fail("INVALID_FILE", "file", "empty file");
        }
        if (storedVideo(guid) != null) {
            return fail("INVALID_VALUE", "id", "video already uploaded");
        }
        Upload up = uploads.get(guid);
        if (up != null && up.owner != u.id) {
            return fail("INVALID_VALUE", "id", "id in use");
        }
        if (up == null) {
            if (usedBytes(u) + size > storageBytes) {
                return fail("NOT_ENOUGH_STORAGE");
            }
            up = new Upload();
            up.guid = guid;
            up.owner = u.id;
            up.file = new File(dir, "upload-" + guid.replaceAll("[^A-Za-z0-9-]", "_") + ".mp4");
            Files.write(up.file.toPath(), new byte[0]);
            uploads.put(guid, up);
        }
        up.size = size;
        up.md5 = r.get("md5", "");
        for (Map.Entry<String, List<String>> e : r.params.entrySet()) {
            if (!e.getKey().equals("token") && !e.getKey().equals("sign") && !e.getKey().equals("v")) {
                up.meta.put(e.getKey(), e.getValue().get(0));
            }
        }
        return json(uploadJson(up));
    }

    private Reply uploadChunk(Req r, User u) throws Exception {
        Upload up = uploads.get(r.get("id", ""));
        if (up == null || up.owner != u.id) {
            return fail("RECORD_NOT_EXISTS");
        }
        List<Part> files = r.files.get("file");
        byte[] data = files == null || files.isEmpty() ? null : files.get(0).data;
        long from = (long) r.num("from_byte", -1);
        if (data == null || from != up.received || data.length != nextChunk(up) || data.length == 0) {
            Map<String, Object> m = error("UPLOADING_RESTART_REQUIRED");
            m.putAll(uploadJson(up));
            return json(m);
        }
        try (RandomAccessFile f = new RandomAccessFile(up.file, "rw")) {
            f.seek(from);
            f.write(data);
            f.setLength(from + data.length);
        }
        up.received += data.length;
        if (up.received < up.size) {
            return json(uploadJson(up));
        }
        if (!up.md5.isEmpty() && !up.md5.equalsIgnoreCase(md5(up.file))) {
            // the assembled file is not the client's file: start again from the beginning
            up.received = 0;
            Map<String, Object> m = error("UPLOADING_RESTART_REQUIRED");
            m.putAll(uploadJson(up));
            return json(m);
        }
        uploads.remove(up.guid);
        Video v = new Video();
        v.id = nextVideoId++;
        v.owner = u.id;
        v.uuid = up.guid;
        v.file = up.file;
        v.md5 = md5(up.file);
        v.timezone = up.meta.get("timezone");
        v.location = up.meta.get("location");
        long ts = (long) num(up.meta.get("timestamp"), System.currentTimeMillis());
        v.timestamp = ts > 100000000000L ? ts / 1000 : ts;
        v.duration = (int) num(up.meta.get("duration"), 0);
        Object geo = parseJsonOrNull(up.meta.get("geopoints"));
        if (geo instanceof List) {
            for (Object g : (List<?>) geo) {
                if (g instanceof Map) {
                    v.geopoints.add(castMap(g));
                }
            }
        }
        videos.put(v.id, v);
        return json(obj("guid", up.guid, "server", server.getUrl(), "from_byte", up.size, "chunk_size", 0));
    }

    private Reply uploadCancel(Req r, User u) {
        Object guids = parseJsonOrNull(r.get("guids"));
        if (!(guids instanceof List)) {
            return fail("INVALID_FORMAT");
        }
        for (Object g : (List<?>) guids) {
            Upload up = uploads.get(String.valueOf(g));
            if (up != null && up.owner == u.id) {
                uploads.remove(up.guid);
                up.file.delete();
            }
        }
        return ok();
    }

    /**
     * A live stream's meta as sent (with is_frontal and bad_driving_reports once finished) and its
     * frame count under "frames", for checks; null when none came.
     */
    public synchronized Map<String, String> getLive(String guid) {
        Live live = lives.get(guid);
        if (live == null) {
            return null;
        }
        Map<String, String> meta = new LinkedHashMap<>(live.meta);
        meta.put("frames", String.valueOf(live.frames));
        meta.put("finished", String.valueOf(live.finished));
        return meta;
    }

    /** The assembled file of a finished upload, for checks; null when there is none. */
    public synchronized File getUploadedFile(String guid) {
        Video v = storedVideo(guid);
        return v == null ? null : v.file;
    }

    // ---------------------------------------------------------------------------------------------
    // Friends, pushes and neighbours

    private Friendship between(long a, long b) {
        for (Friendship f : friendships.values()) {
            if ((f.from == a && f.to == b) || (f.from == b && f.to == a)) {
                return f;
            }
        }
        return null;
    }

    private Map<String, Object> friendJson(User other, User me) {
        Map<String, Object> m = guyJson(other);
        Friendship f = between(me.id, other.id);
        String relation = f == null ? "NONE" : f.approved ? "FRIEND" : f.from == me.id ? "REQUESTED" : "RECEIVED";
        m.put("friendship_id", f == null ? 0 : f.id);
        m.put("is_approved", f != null && f.approved ? 1 : 0);
        m.put("relation", relation);
        m.put("updated", f == null ? 0 : f.updated);
        return m;
    }

    private void push(long userId, String channel, Map<String, Object> data) {
        pushes.computeIfAbsent(userId, k -> new ArrayList<>()).add(obj("channel", channel, "data", data));
    }

    private Reply friends(User u) {
        List<Friendship> incoming = new ArrayList<>();
        List<Object> friends = new ArrayList<>();
        for (Friendship f : friendships.values()) {
            if (f.approved && (f.from == u.id || f.to == u.id)) {
                friends.add(friendJson(users.get(f.from == u.id ? f.to : f.from), u));
            } else if (!f.approved && f.to == u.id) {
                incoming.add(f);
            }
        }
        incoming.sort((a, b) -> Long.compare(b.updated, a.updated));
        List<Object> requests = new ArrayList<>();
        for (Friendship f : incoming) {
            requests.add(friendJson(users.get(f.from), u));
        }
        return json(obj("friends", friends, "requests", requests));
    }

    private Reply search(Req r, User u) {
        String q = r.get("query", "").trim().toLowerCase();
        List<Object> found = new ArrayList<>();
        if (!q.isEmpty()) {
            for (User o : users.values()) {
                if (o != u && ((o.nickname != null && o.nickname.toLowerCase().contains(q)) || o.email.equalsIgnoreCase(q))) {
                    found.add(friendJson(o, u));
                }
            }
        }
        return json(obj("users", found));
    }

    private Reply friendRequest(Req r, User u) {
        User other = users.get((long) r.num("user_id", -1));
        if (other == null) {
            return fail("RECORD_NOT_EXISTS");
        }
        if (other == u) {
            return fail("INVALID_VALUE");
        }
        Friendship f = between(u.id, other.id);
        if (f == null) {
            f = new Friendship();
            f.id = nextFriendshipId++;
            f.from = u.id;
            f.to = other.id;
            f.updated = System.currentTimeMillis();
            friendships.put(f.id, f);
            push(other.id, "friendship", obj("nickname", u.nickname, "user_id", u.id, "friendship_id", f.id,
                    "badge", u.badge, "gender", u.gender, "action_type", "request"));
        } else if (!f.approved && f.to == u.id) {
            // they asked first: asking back accepts
            return accept(f, u);
        }
        return json(obj("friend", friendJson(other, u)));
    }

    private Reply accept(Friendship f, User u) {
        f.approved = true;
        f.updated = System.currentTimeMillis();
        User other = users.get(f.from);
        push(other.id, "friendship", obj("nickname", u.nickname, "user_id", u.id, "friendship_id", f.id,
                "badge", u.badge, "gender", u.gender, "action_type", "accept"));
        return json(obj("friend", friendJson(other, u)));
    }

    private Reply friendAccept(Req r, User u) {
        Friendship f = friendships.get((long) r.num("friendship_id", -1));
        if (f == null || f.to != u.id) {
            return fail("RECORD_NOT_EXISTS");
        }
        if (f.approved) {
            return json(obj("friend", friendJson(users.get(f.from), u)));
        }
        return accept(f, u);
    }

    private Reply friendRemove(Req r, User u) {
        Friendship f = friendships.get((long) r.num("friendship_id", -1));
        if (f == null || (f.from != u.id && f.to != u.id)) {
            return fail("RECORD_NOT_EXISTS");
        }
        friendships.remove(f.id);
        return json(obj("friend", friendJson(users.get(f.from == u.id ? f.to : f.from), u)));
    }

    private Reply sendRoute(Req r, User u) {
        User to = users.get((long) r.num("user_id", -1));
        if (to == null) {
            return fail("RECORD_NOT_EXISTS");
        }
        if (r.get("lat") == null || r.get("lng") == null) {
            return fail("NO_DATA");
        }
        push(to.id, "route", obj("s_n", r.get("sender_name", u.nickname), "e_l_n", r.get("end_name", ""),
                "lat", r.num("lat", 0), "lng", r.num("lng", 0),
                "b_d", r.get("badge_data"), "b_t", r.get("badge_type", "LOCAL")));
        return ok();
    }

    private Reply wink(Req r, User u) {
        User to = users.get((long) r.num("user_id", -1));
        if (to == null) {
            return fail("RECORD_NOT_EXISTS");
        }
        push(to.id, "wink", obj("nickname", r.get("sender_name", u.nickname)));
        return ok();
    }

    static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Stores the caller's position and returns other users seen near it lately. */
    private Reply neighbours(Req r) {
        String token = r.get("token");
        User u = token == null ? null : userOf(token);
        if (u == null) {
            u = users.get((long) r.num("user_id", -1));
        }
        if (u == null) {
            return fail(token == null ? "ERROR_TOKEN_NOT_FOUND" : "ERROR_INVALID_TOKEN");
        }
        if (r.get("lat") == null || r.get("lng") == null) {
            return fail("NO_DATA");
        }
        long now = System.currentTimeMillis();
        u.lat = r.num("lat", 0);
        u.lng = r.num("lng", 0);
        u.positionTime = now;
        u.positionName = r.get("name", u.nickname);
        u.positionBadge = r.get("badge", u.badge);
        u.positionMessage = r.get("message", "");
        List<Object> near = new ArrayList<>();
        for (User o : users.values()) {
            if (o != u && o.positionTime > now - NEIGHBOUR_TTL_MS
                    && distanceKm(u.lat, u.lng, o.lat, o.lng) <= NEIGHBOUR_RADIUS_KM) {
                near.add(obj("id", String.valueOf(o.id), "lat", o.lat, "lng", o.lng, "name", o.positionName,
                        "badge", o.positionBadge, "message", o.positionMessage));
            }
        }
        return json(obj("neighbours", near));
    }

    // ---------------------------------------------------------------------------------------------
    // AR layers and speed cams

    private static final int SPEED_CAMS_LAYER = 1;
    private static final Object[][] LAYERS = {
            // id, alias, English title, Russian title, markers in file, radius km, update distance km
            {1, "speed_cams", "Speed cameras", "\u041a\u0430\u043c\u0435\u0440\u044b \u0441\u043a\u043e\u0440\u043e\u0441\u0442\u0438", true, 5f, 3f},
            {3, "fuel", "Fuel stations", "\u0410\u0417\u0421", false, 3f, 1f},
            {4, "parking", "Parking", "\u041f\u0430\u0440\u043a\u043e\u0432\u043a\u0438", false, 1.5f, 0.5f},
            {5, "service", "Car service", "\u0410\u0432\u0442\u043e\u0441\u0435\u0440\u0432\u0438\u0441", false, 3f, 1f},
    };
    private static final String[] FUEL_GROUPS = {"shell", "lukoil", "neste", "tatneft", "rosneft"};

    static File speedCamsFile() {
        return new File(System.getProperty(SPEED_CAMS_DB_PROPERTY, "src/main/assets/speed_cams.sqlite"));
    }

    private Reply layers(Req r) {
        List<Object> list = new ArrayList<>();
        File db = speedCamsFile();
        long now = System.currentTimeMillis() / 1000;
        for (Object[] l : LAYERS) {
            boolean inFile = (Boolean) l[4];
            list.add(obj("id", l[0], "alias", l[1], "is_switchable", !inFile, "markers_in_file", inFile,
                    "updated", inFile && db.exists() ? db.lastModified() / 1000 : now,
                    "radius", l[5], "update_distance", l[6], "title", l[r.russian() ? 3 : 2],
                    "badge_small", server.getUrl() + "/media/map_layers/" + l[0] + "/badge_small.png",
                    "badge_big", server.getUrl() + "/media/map_layers/" + l[0] + "/badge_big.png",
                    "icon", server.getUrl() + "/media/map_layers/" + l[0] + "/icon.png",
                    "text_go_to", r.russian() ? "\u0415\u0434\u0443 \u043a %s" : "Going to %s",
                    "text_go_through", r.russian() ? "\u0415\u0434\u0443 \u0447\u0435\u0440\u0435\u0437 %s" : "Going via %s"));
        }
        return json(obj("layers", list));
    }

    /**
     * Markers sit on a fixed grid (every 0.01 degree); each requested layer gets the grid points
     * inside its radius around the given position, at most 50.
     */
    private Reply markers(Req r) {
        Object req = parseJsonOrNull(r.get("layers"));
        if (!(req instanceof List) || r.get("lat") == null || r.get("lng") == null) {
            return fail("INVALID_FORMAT");
        }
        double lat = r.num("lat", 0);
        double lng = r.num("lng", 0);
        List<Object> result = new ArrayList<>();
        for (Object o : (List<?>) req) {
            Map<String, Object> p = castMap(o);
            int id = ((Number) p.getOrDefault("id", -1)).intValue();
            double radius = ((Number) p.getOrDefault("radius", 1)).doubleValue();
            Object[] layer = null;
            for (Object[] l : LAYERS) {
                if ((Integer) l[0] == id && id != SPEED_CAMS_LAYER) {
                    layer = l;
                }
            }
            if (layer == null) {
                continue;
            }
            String title = (String) layer[r.russian() ? 3 : 2];
            List<Object> data = new ArrayList<>();
            double step = 0.01;
            int span = (int) Math.ceil(radius / 111.0 / step / Math.max(0.1, Math.cos(Math.toRadians(lat)))) + 1;
            long ci = Math.round(lat / step);
            long cj = Math.round(lng / step);
            for (long i = ci - span; i <= ci + span && data.size() < 50; i++) {
                for (long j = cj - span; j <= cj + span && data.size() < 50; j++) {
                    double mLat = Math.round(i * step * 1e6) / 1e6;
                    double mLng = Math.round(j * step * 1e6) / 1e6;
                    if (distanceKm(lat, lng, mLat, mLng) > radius) {
                        continue;
                    }
                    long n = Math.abs(i * 31 + j) % 1000;
                    data.add(obj("id", id + ":" + i + ":" + j, "lat", mLat, "lng", mLng, "title", title + " " + n,
                            "map_layer_id", id, "map_badge_id", id, "badge_name", layer[1],
                            "badge_small", server.getUrl() + "/media/map_layers/" + id + "/badge_small.png",
                            "badge_big", server.getUrl() + "/media/map_layers/" + id + "/badge_big.png",
                            "group", id == 3 ? FUEL_GROUPS[(int) (n % FUEL_GROUPS.length)] : null));
                }
            }
            result.add(obj("id", id, "title", title, "data", data));
        }
        return json(obj("markers", result));
    }

    private Reply speedCamsDb(Req r) throws IOException {
        File db = speedCamsFile();
        if ((int) r.num("layer_id", -1) != SPEED_CAMS_LAYER || !db.isFile()) {
            return fail("RECORD_NOT_EXISTS");
        }
        Reply reply = new Reply();
        reply.bytes = Files.readAllBytes(db.toPath());
        reply.type = "application/octet-stream";
        return reply;
    }

    // ---------------------------------------------------------------------------------------------
    // Billing and coins

    private static final Object[][] STORAGE_PRODUCTS = {{4, "storage_1gb", "1 GB"}, {1, "storage_10gb", "10 GB"}, {2, "storage_50gb", "50 GB"}, {3, "storage_100gb", "100 GB"}};
    private static final Object[][] PRO_PRODUCTS = {{7, "pro_month", "1 month"}, {8, "pro_year", "12 months"}, {9, "com.camonroad.pro", "PRO"}};

    private static Reply products(Req r, Object[][] products) {
        if (!"google_play".equals(r.get("store"))) {
            return fail("UNKNOWN_APP_STORE");
        }
        List<Object> list = new ArrayList<>();
        for (Object[] p : products) {
            list.add(obj("id", p[0], "product_id", p[1], "value", p[2]));
        }
        return json(obj("products", list));
    }

    private Reply storageProducts(Req r) {
        return products(r, STORAGE_PRODUCTS);
    }

    private Reply proProducts(Req r) {
        return products(r, PRO_PRODUCTS);
    }

    /** The licence check: no purchase is ever confirmed here. */
    private Reply purchased(Req r) {
        if (!"google_play".equals(r.get("store"))) {
            return fail("UNKNOWN_APP_STORE");
        }
        int id = (int) r.num("product_id", 0);
        boolean known = id == -666;
        for (Object[] p : STORAGE_PRODUCTS) {
            known |= (Integer) p[0] == id;
        }
        for (Object[] p : PRO_PRODUCTS) {
            known |= (Integer) p[0] == id;
        }
        return fail(known ? "INVALID_PURCHASE" : "PRODUCT_NOT_EXISTS");
    }

    /** No order is known to the licence check, and the check itself is refused. */
    private Reply checkPurchases(Req r) {
        if (!"google_play".equals(r.get("store"))) {
            return fail("UNKNOWN_APP_STORE");
        }
        Object orders = parseJsonOrNull(r.get("orders"));
        if (!(orders instanceof List)) {
            return fail("INVALID_FORMAT");
        }
        Map<String, Object> m = error("INVALID_PURCHASE");
        m.put("known", new ArrayList<>());
        m.put("unknown", orders);
        return json(m);
    }

    private Reply cashOut(Req r, User u) {
        double amount = r.num("amount", 0);
        Object payment = parseJsonOrNull(r.get("payment"));
        if (!(payment instanceof Map) || ((Map<?, ?>) payment).get("paymentType") == null) {
            return fail("INVALID_FORMAT");
        }
        double balance = 0; // coins are never credited by this stand-in
        if (amount <= 0 || amount > balance) {
            return fail("INVALID_VALUE");
        }
        return ok();
    }

    // ---------------------------------------------------------------------------------------------
    // Helpers

    private static double num(String s, double def) {
        try {
            return Double.parseDouble(s);
        } catch (Exception e) {
            return def;
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> castMap(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>();
    }

    private static Object parseJsonOrNull(String s) {
        if (s == null || s.trim().isEmpty()) {
            return null;
        }
        try {
            return Json.parse(s);
        } catch (RuntimeException e) {
            return null;
        }
    }

    static String md5(File f) throws Exception {
        MessageDigest md = MessageDigest.getInstance("MD5");
        byte[] digest = md.digest(Files.readAllBytes(f.toPath()));
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /** Minimal JSON reader/writer: objects to LinkedHashMap, arrays to ArrayList, numbers to Long/Double. */
    static class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static Object parse(String text) {
            Json j = new Json(text);
            Object v = j.value();
            j.ws();
            if (j.i != text.length()) {
                throw new IllegalArgumentException("trailing characters");
            }
            return v;
        }

        private void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }

        private Object value() {
            ws();
            if (i >= s.length()) {
                throw new IllegalArgumentException("end of input");
            }
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                ws();
                if (s.charAt(i) == '}') {
                    i++;
                    return m;
                }
                while (true) {
                    ws();
                    String k = string();
                    ws();
                    expect(':');
                    m.put(k, value());
                    ws();
                    if (s.charAt(i) == ',') {
                        i++;
                    } else {
                        expect('}');
                        return m;
                    }
                }
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                ws();
                if (s.charAt(i) == ']') {
                    i++;
                    return l;
                }
                while (true) {
                    l.add(value());
                    ws();
                    if (s.charAt(i) == ',') {
                        i++;
                    } else {
                        expect(']');
                        return l;
                    }
                }
            }
            if (c == '"') {
                return string();
            }
            if (s.startsWith("true", i)) {
                i += 4;
                return true;
            }
            if (s.startsWith("false", i)) {
                i += 5;
                return false;
            }
            if (s.startsWith("null", i)) {
                i += 4;
                return null;
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
                i++;
            }
            String n = s.substring(start, i);
            if (n.isEmpty()) {
                throw new IllegalArgumentException("unexpected " + c);
            }
            if (n.contains(".") || n.contains("e") || n.contains("E")) {
                return Double.parseDouble(n);
            }
            return Long.parseLong(n);
        }

        private void expect(char c) {
            if (i >= s.length() || s.charAt(i) != c) {
                throw new IllegalArgumentException("expected " + c);
            }
            i++;
        }

        private String string() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            while (s.charAt(i) != '"') {
                char c = s.charAt(i++);
                if (c == '\\') {
                    char e = s.charAt(i++);
                    switch (e) {
                        case 'n': sb.append('\n'); break;
                        case 't': sb.append('\t'); break;
                        case 'r': sb.append('\r'); break;
                        case 'b': sb.append('\b'); break;
                        case 'f': sb.append('\f'); break;
                        case 'u': sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                        default: sb.append(e);
                    }
                } else {
                    sb.append(c);
                }
            }
            i++;
            return sb.toString();
        }

        static String write(Object v) {
            StringBuilder sb = new StringBuilder();
            write(sb, v);
            return sb.toString();
        }

        private static void write(StringBuilder sb, Object v) {
            if (v == null) {
                sb.append("null");
            } else if (v instanceof Map) {
                sb.append('{');
                String sep = "";
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    sb.append(sep);
                    write(sb, String.valueOf(e.getKey()));
                    sb.append(':');
                    write(sb, e.getValue());
                    sep = ",";
                }
                sb.append('}');
            } else if (v instanceof List) {
                sb.append('[');
                String sep = "";
                for (Object o : (List<?>) v) {
                    sb.append(sep);
                    write(sb, o);
                    sep = ",";
                }
                sb.append(']');
            } else if (v instanceof Number || v instanceof Boolean) {
                sb.append(v);
            } else {
                sb.append('"');
                for (char c : v.toString().toCharArray()) {
                    switch (c) {
                        case '"': sb.append("\\\""); break;
                        case '\\': sb.append("\\\\"); break;
                        case '\n': sb.append("\\n"); break;
                        case '\r': sb.append("\\r"); break;
                        case '\t': sb.append("\\t"); break;
                        default:
                            if (c < 0x20) {
                                sb.append(String.format("\\u%04x", (int) c));
                            } else {
                                sb.append(c);
                            }
                    }
                }
                sb.append('"');
            }
        }
    }
}
