/*
 * Stand-in for the app's REST server, the one HEOServer's BaseURL points at. It serves the paths
 * HEOServer calls, under /v1/ on 127.0.0.1, keeps everything in memory and computes every answer
 * from what clients sent before. Its mails are lines on stdout, also kept in outbox.
 *
 * Start (README): mvn -q test-compile exec:java -Dexec.mainClass=com.prinevio.heo.stubserver.StubServer
 *     -Dexec.classpathScope=test -Dexec.arguments=<port>[,<min-version>]
 */
package com.prinevio.heo.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class StubServer {
    /** Page size of every paged list. */
    private static final int PAGE = 20;

    /** Every mail sent, one line each, oldest first. */
    public final List<String> outbox = Collections.synchronizedList(new ArrayList<>());

    private final HttpServer http;
    private final String minVersion;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final Random random = new Random();
    private final List<Route> routes = new ArrayList<>();
    private int lastId;

    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, User> tokens = new HashMap<>();
    private final Map<Integer, Club> clubs = new LinkedHashMap<>();
    private final List<Conversation> conversations = new ArrayList<>();
    private final List<Notice> notices = new ArrayList<>();
    private final Map<String, byte[]> imageFiles = new HashMap<>();

    ////////// MODEL //////////
    private static class User {
        int id;
        String name, email, title, password, imageUrl, phone, city, address, occupation, school, keyword;
        String activationToken;
        boolean activated;
        boolean receiveChat = true, receiveClub = true;
        int chatCount;
        Map<String, String> device = new HashMap<>();
    }

    private static class Club {
        int id;
        String name, description, imageUrl, passcode;
        User owner;
        Set<User> members = new LinkedHashSet<>();
        Set<User> admins = new HashSet<>();
        List<Post> posts = new ArrayList<>();
        List<Event> events = new ArrayList<>();
        Instant created = Instant.now(), updated = created;
    }

    private static class Post {
        int id;
        User user;
        String type, content;
        List<Image> images = new ArrayList<>();
        Set<User> likes = new LinkedHashSet<>();
        List<Comment> comments = new ArrayList<>();
        Set<Integer> complaints = new HashSet<>();
        Instant created = Instant.now();
    }

    private static class Comment {
        int id;
        User user;
        String content;
        Instant created = Instant.now();
    }

    private static class Event {
        int id;
        User user;
        String title, description, venue;
        Instant start, end;
        Set<User> attendees = new LinkedHashSet<>();
        List<Image> images = new ArrayList<>();
        Instant created = Instant.now(), updated = created;
    }

    private static class Image {
        int id;
        String url;
        Instant created = Instant.now();
    }

    private static class Conversation {
        int id;
        User a, b;
        List<Message> messages = new ArrayList<>();
        Instant created = Instant.now(), updated = created;

        User other(User me) {
            return a == me ? b : a;
        }
    }

    private static class Message {
        int id;
        User user;
        String content;
        Image image;
        boolean read;
        Instant created = Instant.now();
    }

    private static class Notice {
        int id, sourceId, clubId;
        User to, from;
        String sourceType, message, eventType;
        boolean read;
        Instant created = Instant.now();
    }

    ////////// PLUMBING //////////
    /** A refusal: its code and message become the answer's meta. */
    private static class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** One request: the caller (null on open paths), its parameters and the ids in its path. */
    private static class Call {
        User me;
        String token;
        Map<String, String> params = new HashMap<>();
        int[] ids;

        int id(int i) {
            return ids[i];
        }

        String str(String name) {
            return params.get(name);
        }

        String need(String name, String message) {
            String value = params.get(name);
            if (value == null || value.trim().isEmpty()) throw new Fail(400, message);
            return value;
        }

        int num(String name, int fallback) {
            String value = params.get(name);
            if (value == null || value.isEmpty()) return fallback;
            try {
                return Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
                throw new Fail(400, name + " must be a number.");
            }
        }

        boolean flag(String name) {
            return "true".equalsIgnoreCase(params.get(name));
        }
    }

    private interface Handler {
        Map<String, Object> handle(Call c);
    }

    private static class Route {
        String method;
        Pattern pattern;
        boolean open;
        Handler handler;
    }

    private StubServer(int port, String minVersion) throws IOException {
        this.minVersion = minVersion;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        routes();
    }

    /** Starts a server on 127.0.0.1:port (0 picks a free port) with no minimum app version. */
    public static StubServer start(int port) {
        return start(port, null);
    }

    /** Starts a server whose app/force_update asks apps older than minVersion to update. */
    public static StubServer start(int port, String minVersion) {
        try {
            StubServer server = new StubServer(port, minVersion);
            server.http.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The prefix HEOServer's BaseURL should hold, e.g. "http://127.0.0.1:8080/v1/". */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/v1/";
    }

    public void stop() {
        http.stop(0);
    }

    /** Arguments: port (default 8080), then an optional minimum app version. Runs until killed. */
    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        StubServer server = start(port, args.length > 1 ? args[1] : null);
        System.out.println("StubServer listening at " + server.baseUrl());
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if (method.equals("GET") && path.startsWith("/v1/images/")) {
                byte[] bytes = imageFiles.get(path.substring("/v1/images/".length()));
                if (bytes != null) {
                    send(ex, 200, path.endsWith(".png") ? "image/png" : "image/jpeg", bytes);
                    return;
                }
            }
            Map<String, Object> answer;
            try {
                answer = route(ex, method, path);
            } catch (Fail f) {
                answer = map("meta", map("code", f.code, "error_message", f.getMessage()));
            }
            int code = (Integer) ((Map<?, ?>) answer.get("meta")).get("code");
            // Codes that are not HTTP statuses (4061: not activated) go out as 403.
            int status = code >= 100 && code <= 599 ? code : 403;
            send(ex, status, "application/json; charset=utf-8", gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            Map<String, Object> answer = map("meta", map("code", 500, "error_message", "Server error: " + e));
            send(ex, 500, "application/json; charset=utf-8", gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
        }
    }

    private Map<String, Object> route(HttpExchange ex, String method, String path) throws IOException {
        if (!path.startsWith("/v1/")) throw new Fail(404, "No such path.");
        Call c = new Call();
        parseForm(ex.getRequestURI().getRawQuery(), c.params);
        if (method.equals("POST") || method.equals("PUT")) {
            parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), c.params);
        }
        for (Route r : routes) {
            Matcher m = r.pattern.matcher(path.substring(4));
            if (!r.method.equals(method) || !m.matches()) continue;
            c.ids = new int[m.groupCount()];
            for (int i = 0; i < c.ids.length; i++) c.ids[i] = Integer.parseInt(m.group(i + 1));
            if (!r.open) {
                c.token = ex.getRequestHeaders().getFirst("X-Access-Token");
                c.me = c.token == null ? null : tokens.get(c.token);
                if (c.me == null) throw new Fail(401, "Please sign in again.");
            }
            return r.handler.handle(c);
        }
        throw new Fail(404, "No such path.");
    }

    private static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    /** Registers a path that needs X-Access-Token; each {} in it is a numeric id. */
    private void on(String method, String path, Handler handler) {
        Route r = new Route();
        r.method = method;
        r.pattern = Pattern.compile(path.replace("{}", "(\\d+)"));
        r.handler = handler;
        routes.add(r);
    }

    /** Registers a path that goes without a token. */
    private void open(String method, String path, Handler handler) {
        on(method, path, handler);
        routes.get(routes.size() - 1).open = true;
    }

    ////////// ANSWERS //////////
    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    private static Map<String, Object> answer(int code, Object... keysAndValues) {
        Map<String, Object> m = map("meta", map("code", code));
        m.putAll(map(keysAndValues));
        return m;
    }

    private static Map<String, Object> ok(Object... keysAndValues) {
        return answer(200, keysAndValues);
    }

    private static Map<String, Object> created(Object... keysAndValues) {
        return answer(201, keysAndValues);
    }

    /** ISO 8601 in UTC to the second, e.g. "2026-12-17T10:00:00Z". */
    private static String iso(Instant t) {
        return t.truncatedTo(ChronoUnit.SECONDS).toString();
    }

    /** A page of 20 from the offset parameter, with has_more. */
    private static <T> Map<String, Object> offsetPage(Call c, String key, List<T> all, Function<T, Object> json) {
        int offset = Math.max(0, c.num("offset", 0));
        List<Object> page = all.stream().skip(offset).limit(PAGE).map(json).collect(Collectors.toList());
        return ok(key, page, "has_more", offset + PAGE < all.size());
    }

    /** Newest first (highest id first); last_id gives the items older than it; 20 a page, with has_more. */
    private static <T> Map<String, Object> cursorPage(Call c, String key, List<T> all, Function<T, Integer> idOf,
            Function<T, Object> json) {
        int lastId = c.num("last_id", Integer.MAX_VALUE);
        List<T> older = all.stream().filter(t -> idOf.apply(t) < lastId)
                .sorted(Comparator.comparing(idOf).reversed()).collect(Collectors.toList());
        List<Object> page = older.stream().limit(PAGE).map(json).collect(Collectors.toList());
        return ok(key, page, "has_more", older.size() > PAGE);
    }

    private Map<String, Object> userJson(User u) {
        return map("id", u.id, "name", u.name, "email", u.email, "profile_image_url", u.imageUrl);
    }

    /** UserDetailObject; isAdmin is for the given club (false without one). */
    private Map<String, Object> detailJson(User u, Club club) {
        Map<String, Object> m = userJson(u);
        m.putAll(map("phone", u.phone, "city", u.city, "address", u.address, "title", u.title,
                "occupation", u.occupation, "school", u.school, "keyword", u.keyword,
                "isAdmin", club != null && club.admins.contains(u)));
        return m;
    }

    private Map<String, Object> clubJson(Club c, User me) {
        return map("id", c.id, "name", c.name, "description", c.description, "club_image_url", c.imageUrl,
                "members_count", c.members.size(), "is_owner", c.owner == me, "is_admin", c.admins.contains(me),
                "created_at", iso(c.created), "updated_at", iso(c.updated));
    }

    private Map<String, Object> imageJson(Image i) {
        return map("id", i.id, "image_url", i.url, "created_at", iso(i.created), "updated_at", iso(i.created));
    }

    private Map<String, Object> postJson(Post p, Club club, User me) {
        return map("id", p.id, "post_type", p.type, "content", p.content, "comments_count", p.comments.size(),
                "likes_count", p.likes.size(), "created_at", iso(p.created), "updated_at", iso(p.created),
                "images", p.images.stream().map(this::imageJson).collect(Collectors.toList()),
                "user", detailJson(p.user, club), "liked", p.likes.contains(me));
    }

    private Map<String, Object> commentJson(Comment c, Club club) {
        return map("id", c.id, "content", c.content, "user", detailJson(c.user, club),
                "created_at", iso(c.created), "updated_at", iso(c.created));
    }

    private Map<String, Object> eventJson(Event e, Club club, User me) {
        return map("id", e.id, "title", e.title, "description", e.description, "venue", e.venue,
                "start_date", iso(e.start), "end_date", iso(e.end), "attendees_count", e.attendees.size(),
                "images_count", e.images.size(), "is_attending", e.attendees.contains(me),
                "user", detailJson(e.user, club), "created_at", iso(e.created), "updated_at", iso(e.updated));
    }

    private Map<String, Object> messageJson(Message m) {
        return map("id", m.id, "user", detailJson(m.user, null), "content", m.content,
                "image", m.image == null ? null : imageJson(m.image),
                "created_at", iso(m.created), "updated_at", iso(m.created));
    }

    private Map<String, Object> conversationJson(Conversation v, User me) {
        User other = v.other(me);
        long unread = v.messages.stream().filter(m -> m.user == other && !m.read).count();
        Message last = v.messages.isEmpty() ? null : v.messages.get(v.messages.size() - 1);
        return map("id", v.id, "unread_count", (int) unread, "last_message", last == null ? null : messageJson(last),
                "interlocutor", detailJson(other, null), "created_at", iso(v.created), "updated_at", iso(v.updated));
    }

    private Map<String, Object> noticeJson(Notice n) {
        return map("id", n.id, "source_id", n.sourceId, "read", n.read, "source_type", n.sourceType,
                "message", n.message, "event_type", n.eventType, "source_user", detailJson(n.from, null),
                "source_club_id", n.clubId, "created_at", iso(n.created), "updated_at", iso(n.created));
    }

    ////////// HELPERS //////////
    private int nextId() {
        return ++lastId;
    }

    private String newToken(User u) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, u);
        return token;
    }

    private void mail(String to, String text) {
        String line = "MAIL to " + to + ": " + text;
        System.out.println(line);
        outbox.add(line);
    }

    private void sendActivation(User u) {
        u.activationToken = UUID.randomUUID().toString().replace("-", "");
        mail(u.email, "Activate your account: " + baseUrl() + "users/activate?token=" + u.activationToken);
    }

    private User userByEmail(String email) {
        for (User u : users.values()) {
            if (email != null && u.email.equalsIgnoreCase(email.trim())) return u;
        }
        return null;
    }

    /** Decodes a Base64 image (plain, MIME or data: URL), keeps it and gives its record. */
    private Image saveImage(String base64) {
        String s = base64.trim();
        int comma = s.indexOf("base64,");
        if (comma >= 0) s = s.substring(comma + "base64,".length());
        byte[] bytes;
        try {
            bytes = Base64.getMimeDecoder().decode(s);
        } catch (IllegalArgumentException e) {
            throw new Fail(400, "The image could not be read.");
        }
        if (bytes.length == 0) throw new Fail(400, "The image could not be read.");
        Image image = new Image();
        image.id = nextId();
        boolean png = bytes.length > 3 && bytes[0] == (byte) 0x89 && bytes[1] == 'P';
        String name = image.id + (png ? ".png" : ".jpg");
        imageFiles.put(name, bytes);
        image.url = baseUrl() + "images/" + name;
        return image;
    }

    private void notify(User to, User from, String sourceType, int sourceId, int clubId, String eventType, String message) {
        Notice n = new Notice();
        n.id = nextId();
        n.to = to;
        n.from = from;
        n.sourceType = sourceType;
        n.sourceId = sourceId;
        n.clubId = clubId;
        n.eventType = eventType;
        n.message = message;
        notices.add(n);
    }

    /** The club of the path, which the caller must be a member of. */
    private Club memberClub(Call c) {
        Club club = clubs.get(c.id(0));
        if (club == null) throw new Fail(404, "This club does not exist.");
        if (!club.members.contains(c.me)) throw new Fail(403, "You are not a member of this club.");
        return club;
    }

    private Club adminClub(Call c) {
        Club club = memberClub(c);
        if (!club.admins.contains(c.me)) throw new Fail(403, "Only an admin of this club can do this.");
        return club;
    }

    private Post post(Club club, int id) {
        for (Post p : club.posts) if (p.id == id) return p;
        throw new Fail(404, "This post does not exist.");
    }

    private Event event(Club club, int id) {
        for (Event e : club.events) if (e.id == id) return e;
        throw new Fail(404, "This event does not exist.");
    }

    private User clubMember(Club club, int userId) {
        User u = users.get(userId);
        if (u == null || !club.members.contains(u)) throw new Fail(404, "This user is not a member of this club.");
        return u;
    }

    /** Compares dotted versions by number, e.g. "1.10" is newer than "1.9". */
    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\D+"), y = b.split("\\D+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length && !x[i].isEmpty() ? Integer.parseInt(x[i]) : 0;
            int q = i < y.length && !y[i].isEmpty() ? Integer.parseInt(y[i]) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }

    /** Reads title, venue, description and the two dates (the app sends "yyyy-MM-dd'T'HH:mm'Z'"). */
    private void readEvent(Call c, Event e) {
        Instant start, end;
        try {
            start = OffsetDateTime.parse(c.need("start_date", "An event needs a start date.")).toInstant();
            end = OffsetDateTime.parse(c.need("end_date", "An event needs an end date.")).toInstant();
        } catch (java.time.format.DateTimeParseException ex) {
            throw new Fail(400, "The event's dates could not be read.");
        }
        if (end.isBefore(start)) throw new Fail(400, "An event cannot end before it starts.");
        e.title = c.str("title");
        e.venue = c.str("venue");
        e.description = c.str("description");
        e.start = start;
        e.end = end;
        e.updated = Instant.now();
    }

    ////////// ROUTES //////////
    private void routes() {
        // APP
        open("GET", "app/force_update", c -> {
            String version = c.str("version");
            return ok("force_update", minVersion != null && version != null && compareVersions(version, minVersion) < 0);
        });

        // ACCOUNT
        open("POST", "users/sign_up", c -> {
            String email = c.need("email", "Please give an email address.").trim();
            String name = c.need("name", "Please give your name.");
            String password = c.need("password", "Please give a password.");
            if (userByEmail(email) != null) throw new Fail(409, "An account with this email already exists.");
            User u = new User();
            u.id = nextId();
            u.name = name;
            u.email = email;
            u.title = c.str("title");
            u.password = password;
            if (c.str("profile_image") != null) u.imageUrl = saveImage(c.str("profile_image")).url;
            users.put(u.id, u);
            sendActivation(u);
            return created();
        });
        // The link of the activation mail; the app never calls it.
        open("GET", "users/activate", c -> {
            for (User u : users.values()) {
                if (u.activationToken != null && u.activationToken.equals(c.str("token"))) {
                    u.activated = true;
                    u.activationToken = null;
                    return ok();
                }
            }
            throw new Fail(404, "This activation link is not valid.");
        });
        open("POST", "users/resend_activation_email", c -> {
            User u = userByEmail(c.str("email"));
            if (u == null) throw new Fail(404, "No account uses this email.");
            if (u.activated) throw new Fail(400, "This account is already activated.");
            sendActivation(u);
            return ok();
        });
        open("POST", "users/sign_in", c -> {
            User u = userByEmail(c.str("email"));
            if (u == null || !u.password.equals(c.str("password"))) throw new Fail(401, "Wrong email or password.");
            if (!u.activated) throw new Fail(4061, "Please activate your account from the mail we sent you.");
            return ok("user", userJson(u), "access_token", newToken(u));
        });
        open("POST", "users/forgot_password", c -> {
            User u = userByEmail(c.str("email"));
            if (u == null) throw new Fail(404, "No account uses this email.");
            u.password = Long.toString(Math.abs(random.nextLong()), 36).substring(0, 8);
            mail(u.email, "Your new password: " + u.password);
            return ok();
        });
        on("POST", "users/sign_out", c -> {
            tokens.remove(c.token);
            return ok();
        });
        on("POST", "users/register_device", c -> {
            c.me.device = new HashMap<>(c.params);
            return ok("access_token", c.token);
        });
        on("GET", "users/profile", c -> ok("user", detailJson(c.me, null)));
        on("PUT", "users/profile", c -> {
            User u = c.me;
            u.name = c.need("name", "Please give your name.");
            if (c.str("title") != null) u.title = c.str("title");
            if (c.str("city") != null) u.city = c.str("city");
            if (c.str("occupation") != null) u.occupation = c.str("occupation");
            if (c.str("phone") != null) u.phone = c.str("phone");
            if (c.str("school") != null) u.school = c.str("school");
            if (c.str("keyword") != null) u.keyword = c.str("keyword");
            if (c.str("address") != null) u.address = c.str("address");
            if (c.flag("profile_image_changed")) {
                u.imageUrl = saveImage(c.need("profile_image", "Please give the new photo.")).url;
            }
            return ok();
        });
        on("POST", "users/password", c -> {
            if (!c.me.password.equals(c.str("old_password"))) throw new Fail(400, "The current password is wrong.");
            c.me.password = c.need("new_password", "Please give a new password.");
            tokens.remove(c.token);
            return ok("access_token", newToken(c.me));
        });
        on("GET", "settings", c -> ok("receive_chat_notification", c.me.receiveChat,
                "receive_club_notification", c.me.receiveClub));
        on("PUT", "settings", c -> {
            if (c.str("receive_chat_notification") != null) c.me.receiveChat = c.flag("receive_chat_notification");
            if (c.str("receive_club_notification") != null) c.me.receiveClub = c.flag("receive_club_notification");
            return ok();
        });

        // CLUB
        on("POST", "clubs", c -> {
            Club club = new Club();
            club.id = nextId();
            club.name = c.need("name", "A club needs a name.");
            club.description = c.str("description");
            if (c.str("club_image") != null) club.imageUrl = saveImage(c.str("club_image")).url;
            do {
                club.passcode = String.format("%06d", random.nextInt(1000000));
            } while (clubByPasscode(club.passcode) != null);
            club.owner = c.me;
            club.members.add(c.me);
            club.admins.add(c.me);
            clubs.put(club.id, club);
            return created("id", club.id);
        });
        on("GET", "clubs/joined", c -> offsetPage(c, "clubs",
                clubs.values().stream().filter(k -> k.members.contains(c.me)).collect(Collectors.toList()),
                k -> clubJson(k, c.me)));
        on("POST", "clubs/passcode", c -> {
            Club club = clubByPasscode(c.str("passcode"));
            if (club == null) throw new Fail(404, "No club has this passcode.");
            return ok("club", clubJson(club, c.me));
        });
        on("GET", "clubs/{}", c -> ok("club", clubJson(memberClub(c), c.me)));
        on("PUT", "clubs/{}", c -> {
            Club club = adminClub(c);
            club.name = c.need("name", "A club needs a name.");
            club.description = c.str("description");
            if (c.flag("club_image_changed")) {
                club.imageUrl = saveImage(c.need("club_image", "Please give the new image.")).url;
            }
            club.updated = Instant.now();
            return ok();
        });
        on("DELETE", "clubs/{}", c -> {
            Club club = memberClub(c);
            if (club.owner != c.me) throw new Fail(403, "Only the owner can delete this club.");
            clubs.remove(club.id);
            return ok();
        });
        on("GET", "clubs/{}/passcode", c -> ok("passcode", memberClub(c).passcode));
        on("POST", "clubs/{}/join", c -> {
            Club club = clubs.get(c.id(0));
            if (club == null) throw new Fail(404, "This club does not exist.");
            if (!club.passcode.equals(c.str("passcode"))) throw new Fail(403, "Wrong passcode.");
            if (club.members.contains(c.me)) throw new Fail(400, "You are already a member of this club.");
            club.members.add(c.me);
            return ok();
        });
        on("POST", "clubs/{}/leave", c -> {
            Club club = memberClub(c);
            if (club.owner == c.me) throw new Fail(403, "The owner cannot leave the club; delete it instead.");
            club.members.remove(c.me);
            club.admins.remove(c.me);
            return ok();
        });

        // CLUB MEMBER
        on("GET", "clubs/{}/members", c -> {
            Club club = memberClub(c);
            return ok("members", club.members.stream().filter(u -> !club.admins.contains(u))
                    .map(u -> detailJson(u, club)).collect(Collectors.toList()));
        });
        on("GET", "clubs/{}/admins", c -> {
            Club club = memberClub(c);
            return ok("admins", club.members.stream().filter(club.admins::contains)
                    .map(u -> detailJson(u, club)).collect(Collectors.toList()));
        });
        on("GET", "clubs/{}/members/search", c -> {
            Club club = memberClub(c);
            String keyword = c.str("keyword") == null ? "" : c.str("keyword").toLowerCase();
            String type = c.str("type") == null ? "" : c.str("type");
            List<User> found = club.members.stream()
                    .filter(u -> searchFields(u, type).stream().anyMatch(f -> f != null && f.toLowerCase().contains(keyword)))
                    .collect(Collectors.toList());
            return offsetPage(c, "members", found, u -> detailJson(u, club));
        });
        on("DELETE", "clubs/{}/members/{}", c -> {
            Club club = adminClub(c);
            User u = clubMember(club, c.id(1));
            if (u == club.owner) throw new Fail(403, "The owner cannot be removed from the club.");
            club.members.remove(u);
            club.admins.remove(u);
            return ok();
        });
        on("POST", "clubs/{}/admins/add", c -> {
            Club club = adminClub(c);
            club.admins.add(clubMember(club, c.num("user_id", 0)));
            return ok();
        });
        on("POST", "clubs/{}/admins/remove", c -> {
            Club club = adminClub(c);
            User u = clubMember(club, c.num("user_id", 0));
            if (u == club.owner) throw new Fail(403, "The owner always stays an admin.");
            club.admins.remove(u);
            return ok();
        });

        // CLUB POST
        on("POST", "clubs/{}/posts", c -> {
            Club club = memberClub(c);
            Post p = new Post();
            p.type = c.str("post_type") == null ? "member" : c.str("post_type");
            if (!p.type.equals("member") && !p.type.equals("official")) throw new Fail(400, "post_type must be member or official.");
            if (p.type.equals("official") && !club.admins.contains(c.me)) {
                throw new Fail(403, "Only an admin can publish an official post.");
            }
            if (c.str("images") != null) {
                JsonElement images;
                try {
                    images = JsonParser.parseString(c.str("images"));
                } catch (RuntimeException e) {
                    throw new Fail(400, "images must be a JSON array of Base64 strings.");
                }
                if (!images.isJsonArray()) throw new Fail(400, "images must be a JSON array of Base64 strings.");
                for (JsonElement image : images.getAsJsonArray()) p.images.add(saveImage(image.getAsString()));
            }
            p.id = nextId();
            p.user = c.me;
            p.content = c.str("content");
            club.posts.add(p);
            return created("id", p.id);
        });
        on("GET", "clubs/{}/posts", c -> {
            Club club = memberClub(c);
            return cursorPage(c, "posts", club.posts, p -> p.id, p -> postJson(p, club, c.me));
        });
        on("GET", "clubs/{}/posts/official", c -> {
            Club club = memberClub(c);
            List<Post> official = club.posts.stream().filter(p -> p.type.equals("official")).collect(Collectors.toList());
            return cursorPage(c, "posts", official, p -> p.id, p -> postJson(p, club, c.me));
        });
        on("GET", "clubs/{}/posts/{}", c -> {
            Club club = memberClub(c);
            return ok("post", postJson(post(club, c.id(1)), club, c.me));
        });
        on("DELETE", "clubs/{}/posts/{}", c -> {
            Club club = memberClub(c);
            Post p = post(club, c.id(1));
            if (p.user != c.me && !club.admins.contains(c.me)) {
                throw new Fail(403, "Only the author or an admin can delete this post.");
            }
            club.posts.remove(p);
            return ok();
        });
        on("GET", "clubs/{}/posts/{}/like", c -> {
            Club club = memberClub(c);
            return ok("likes", post(club, c.id(1)).likes.stream().map(u -> detailJson(u, club)).collect(Collectors.toList()));
        });
        on("POST", "clubs/{}/posts/{}/like", c -> {
            Club club = memberClub(c);
            Post p = post(club, c.id(1));
            if (p.likes.add(c.me) && p.user != c.me) {
                notify(p.user, c.me, "Post", p.id, club.id, "like", c.me.name + " liked your post.");
            }
            return ok();
        });
        on("DELETE", "clubs/{}/posts/{}/like", c -> {
            Club club = memberClub(c);
            post(club, c.id(1)).likes.remove(c.me);
            return ok();
        });
        on("POST", "clubs/{}/posts/{}/complain", c -> {
            Club club = memberClub(c);
            post(club, c.id(1)).complaints.add(c.me.id);
            return ok();
        });
        on("POST", "clubs/{}/posts/{}/comments", c -> {
            Club club = memberClub(c);
            Post p = post(club, c.id(1));
            Comment comment = new Comment();
            comment.id = nextId();
            comment.user = c.me;
            comment.content = c.need("content", "A comment needs some text.");
            p.comments.add(comment);
            if (p.user != c.me) {
                notify(p.user, c.me, "Post", p.id, club.id, "comment", c.me.name + " commented on your post.");
            }
            return created("id", comment.id);
        });
        on("GET", "clubs/{}/posts/{}/comments", c -> {
            Club club = memberClub(c);
            return cursorPage(c, "comments", post(club, c.id(1)).comments, k -> k.id, k -> commentJson(k, club));
        });
        on("DELETE", "clubs/{}/posts/{}/comments/{}", c -> {
            Club club = memberClub(c);
            Post p = post(club, c.id(1));
            Comment comment = p.comments.stream().filter(k -> k.id == c.id(2)).findFirst()
                    .orElseThrow(() -> new Fail(404, "This comment does not exist."));
            if (comment.user != c.me && !club.admins.contains(c.me)) {
                throw new Fail(403, "Only the author or an admin can delete this comment.");
            }
            p.comments.remove(comment);
            return ok();
        });

        // CLUB EVENT
        on("POST", "clubs/{}/events", c -> {
            Club club = memberClub(c);
            Event e = new Event();
            readEvent(c, e);
            e.id = nextId();
            e.user = c.me;
            club.events.add(e);
            for (User u : club.members) {
                if (u != c.me) notify(u, c.me, "Event", e.id, club.id, "event", c.me.name + " created the event " + e.title + ".");
            }
            return created("id", e.id);
        });
        on("GET", "clubs/{}/events/future", c -> {
            Club club = memberClub(c);
            Instant now = Instant.now();
            List<Event> future = club.events.stream().filter(e -> e.end.isAfter(now))
                    .sorted(Comparator.comparing((Event e) -> e.start).thenComparing(e -> e.id)).collect(Collectors.toList());
            return offsetPage(c, "events", future, e -> eventJson(e, club, c.me));
        });
        on("GET", "clubs/{}/events/past", c -> {
            Club club = memberClub(c);
            Instant now = Instant.now();
            List<Event> past = club.events.stream().filter(e -> !e.end.isAfter(now))
                    .sorted(Comparator.comparing((Event e) -> e.end).thenComparing(e -> e.id).reversed()).collect(Collectors.toList());
            return offsetPage(c, "events", past, e -> eventJson(e, club, c.me));
        });
        on("GET", "clubs/{}/events/{}", c -> {
            Club club = memberClub(c);
            return ok("event", eventJson(event(club, c.id(1)), club, c.me));
        });
        on("PUT", "clubs/{}/events/{}", c -> {
            Club club = memberClub(c);
            Event e = event(club, c.id(1));
            if (e.user != c.me && !club.admins.contains(c.me)) throw new Fail(403, "Only the creator or an admin can edit this event.");
            readEvent(c, e);
            return ok("id", e.id);
        });
        on("DELETE", "clubs/{}/events/{}", c -> {
            Club club = memberClub(c);
            Event e = event(club, c.id(1));
            if (e.user != c.me && !club.admins.contains(c.me)) throw new Fail(403, "Only the creator or an admin can delete this event.");
            club.events.remove(e);
            return ok();
        });
        on("POST", "clubs/{}/events/{}/join", c -> {
            event(memberClub(c), c.id(1)).attendees.add(c.me);
            return ok();
        });
        on("POST", "clubs/{}/events/{}/leave", c -> {
            event(memberClub(c), c.id(1)).attendees.remove(c.me);
            return ok();
        });
        on("GET", "clubs/{}/events/{}/attendees", c -> {
            Club club = memberClub(c);
            return ok("attendees", event(club, c.id(1)).attendees.stream().map(u -> detailJson(u, club)).collect(Collectors.toList()));
        });
        on("GET", "clubs/{}/events/{}/images", c -> ok("images",
                event(memberClub(c), c.id(1)).images.stream().map(this::imageJson).collect(Collectors.toList())));
        on("POST", "clubs/{}/events/{}/images", c -> {
            Event e = event(memberClub(c), c.id(1));
            e.images.add(saveImage(c.need("image", "Please give an image.")));
            return created();
        });
        on("DELETE", "clubs/{}/events/{}/images/{}", c -> {
            Event e = event(adminClub(c), c.id(1));
            if (!e.images.removeIf(i -> i.id == c.id(2))) throw new Fail(404, "This image does not exist.");
            return ok();
        });

        // MESSAGE
        on("POST", "conversations", c -> {
            User other = users.get(c.num("user_id", 0));
            if (other == null) throw new Fail(404, "This user does not exist.");
            if (other == c.me) throw new Fail(400, "You cannot start a conversation with yourself.");
            for (Conversation v : conversations) {
                if ((v.a == c.me && v.b == other) || (v.a == other && v.b == c.me)) return ok("id", v.id);
            }
            Conversation v = new Conversation();
            v.id = nextId();
            v.a = c.me;
            v.b = other;
            conversations.add(v);
            return created("id", v.id);
        });
        on("GET", "conversations", c -> {
            List<Conversation> mine = conversations.stream().filter(v -> v.a == c.me || v.b == c.me)
                    .sorted(Comparator.comparing(StubServer::lastActivity).reversed()).collect(Collectors.toList());
            return offsetPage(c, "conversations", mine, v -> conversationJson(v, c.me));
        });
        on("POST", "conversations/{}/messages", c -> {
            Conversation v = conversation(c);
            Message m = new Message();
            m.content = c.str("content") == null || c.str("content").isEmpty() ? null : c.str("content");
            if (c.str("image") != null && !c.str("image").isEmpty()) m.image = saveImage(c.str("image"));
            if (m.content == null && m.image == null) throw new Fail(400, "A message needs text or an image.");
            m.id = nextId();
            m.user = c.me;
            v.messages.add(m);
            v.updated = m.created;
            v.other(c.me).chatCount++;
            return created("id", m.id);
        });
        on("GET", "conversations/{}/messages", c -> {
            Conversation v = conversation(c);
            for (Message m : v.messages) if (m.user != c.me) m.read = true;
            return cursorPage(c, "messages", v.messages, m -> m.id, this::messageJson);
        });

        // NOTIFICATION
        on("GET", "notifications", c -> cursorPage(c, "notifications",
                notices.stream().filter(n -> n.to == c.me).collect(Collectors.toList()), n -> n.id, this::noticeJson));
        on("GET", "notifications/chat_count", c -> ok("count", c.me.chatCount));
        on("POST", "notifications/reset_chat_count", c -> {
            c.me.chatCount = 0;
            return ok();
        });
        on("GET", "notifications/notifications_count", c -> ok("count",
                (int) notices.stream().filter(n -> n.to == c.me && !n.read).count()));
        on("POST", "notifications/reset_notifications_count", c -> {
            notices.stream().filter(n -> n.to == c.me).forEach(n -> n.read = true);
            return ok();
        });
    }

    private Club clubByPasscode(String passcode) {
        for (Club club : clubs.values()) if (club.passcode.equals(passcode)) return club;
        return null;
    }

    /** The fields members/search looks in: the one named by type, or all of them. */
    private static List<String> searchFields(User u, String type) {
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("name", u.name);
        fields.put("title", u.title);
        fields.put("occupation", u.occupation);
        fields.put("email", u.email);
        fields.put("phone", u.phone);
        fields.put("city", u.city);
        fields.put("address", u.address);
        fields.put("school", u.school);
        fields.put("keyword", u.keyword);
        return fields.containsKey(type) ? Collections.singletonList(fields.get(type)) : new ArrayList<>(fields.values());
    }

    /** Ids grow with time, so the newest id in a conversation tells its last activity. */
    private static int lastActivity(Conversation v) {
        return v.messages.isEmpty() ? v.id : v.messages.get(v.messages.size() - 1).id;
    }

    private Conversation conversation(Call c) {
        for (Conversation v : conversations) {
            if (v.id == c.id(0)) {
                if (v.a != c.me && v.b != c.me) throw new Fail(403, "This conversation is not yours.");
                return v;
            }
        }
        throw new Fail(404, "This conversation does not exist.");
    }
}
