package com.garvolin.stubs;

/*
 * Stands in for the app's backend (Services.getBaseUrl(), https://api.backend.example), which can't be reached here:
 * a small HTTP server on 127.0.0.1 that answers the RestService calls the app's jobs make. Every answer is computed
 * from what the app sent before (accounts, X-AUTH-TOKENs, stories, posts, turns, votes, unlocks, followers, chat,
 * inventory) plus the fixed data in /backend-data.json (languages, genres, tutorial stories, shop, starting coins).
 * Point the app at it with -Dgarvolin.backendUrl=<url()>.
 */

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class BackendServer implements HttpHandler {

    private static final int MAX_RUNNING_STORIES = 5;   // without upgrade REMOVE_STORY_LIMIT
    private static final int MAX_CO_AUTHORS = 2;        // 9 with upgrade EXTEND_AUTHOR_LIMIT
    private static final int MAX_CO_AUTHORS_EXTENDED = 9;
    private static final int UNLOCK_COST = 5;
    private static final int MAX_POSTS = 28;            // the 28th post ends the story
    private static final int MAX_POST_LENGTH = 260;     // 300 with booster EXTENDER, none in SOLO stories
    private static final int EXTENDED_POST_LENGTH = 300;
    private static final int TURN_HOURS = 24;           // a post earns one coin per 4 hours left of the turn
    private static final int PAGE = 20;

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private final JsonObject data;
    private final HttpServer http;
    private final ExecutorService executor;

    private final Map<String, Account> accounts = new LinkedHashMap<>(); // by lower-case username
    private final Map<String, Account> tokens = new HashMap<>();         // X-AUTH-TOKEN -> account
    private final Map<String, Story> stories = new LinkedHashMap<>();    // by id, in creation order
    private final Map<String, byte[]> photos = new HashMap<>();
    private final Set<String> storeTokens = new HashSet<>();             // confirmed store purchases
    private final Set<String> orders = new HashSet<>();                  // purchase orders issued, not yet used
    private final List<String> abuseReports = new ArrayList<>();
    private int lastStoryId;
    private long lastUuidTime;

    private static class Account {
        String username, email, password, photo, facebookId, googleId, storyLocale, pushToken, userAgent;
        boolean ageConfirmed;
        int coins;
        Map<String, Integer> boosters = new TreeMap<>();
        Set<String> upgrades = new LinkedHashSet<>();
        Set<String> following = new LinkedHashSet<>();
    }

    private static class Story {
        String id, creator, title, type, locale, genre, cover, magicWord, previousBoosterId, onTurn;
        boolean withoutIntroduction, privateStory, published;
        int authorMax;
        long turnStart;
        List<String> authors = new ArrayList<>();
        List<String> winners;
        Map<String, Integer> authorsCoins = new LinkedHashMap<>();
        List<JsonObject> posts = new ArrayList<>();
        List<JsonObject> messages = new ArrayList<>();
        Set<String> voters = new HashSet<>();
        Set<String> unlockedBy = new HashSet<>();
        Map<String, String> readingStates = new HashMap<>();
    }

    /** An answer with an HTTP error status and an ErrorResponse body. */
    private static class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    public static BackendServer start() {
        try (Reader in = new InputStreamReader(BackendServer.class.getResourceAsStream("/backend-data.json"),
                StandardCharsets.UTF_8)) {
            return new BackendServer(new JsonParser().parse(in).getAsJsonObject());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private BackendServer(JsonObject data) throws IOException {
        this.data = data;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this);
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** The account as the app sees itself (validateToken's user) plus password, boosters and upgrades; null if unknown. */
    public synchronized JsonObject user(String username) {
        Account a = account(username);
        if (a == null) {
            return null;
        }
        JsonObject o = userJson(a, a);
        o.addProperty("password", a.password);
        o.add("boosters", GSON.toJsonTree(a.boosters));
        o.add("upgrades", GSON.toJsonTree(a.upgrades));
        return o;
    }

    /** The latest story with this id or title as viewer (its creator when null) sees it; null if unknown. */
    public synchronized JsonObject story(String idOrTitle, String viewer) {
        Story found = null;
        for (Story s : stories.values()) {
            if (s.id.equals(idOrTitle) || s.title.equals(idOrTitle)) {
                found = s;
            }
        }
        return found == null ? null : storyJson(found, account(viewer == null ? found.creator : viewer));
    }

    /** Reported story ids, "storyId/postTimestamp" for reported posts. */
    public synchronized List<String> abuseReports() {
        return new ArrayList<>(abuseReports);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        int status = 200;
        byte[] out;
        String type = "application/json; charset=utf-8";
        try {
            Req r = new Req(ex);
            Object result;
            synchronized (this) {
                result = route(r);
            }
            if (result instanceof byte[]) {
                out = (byte[]) result;
                type = "image/jpeg";
            } else {
                out = result == null ? new byte[0] : GSON.toJson((JsonElement) result).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Fail f) {
            status = f.status;
            out = errorBody(f.status, f.getMessage());
        } catch (RuntimeException e) {
            status = 400;
            out = errorBody(400, "Bad request: " + e);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        if (out.length > 0) {
            ex.getResponseBody().write(out);
        }
        ex.close();
    }

    private byte[] errorBody(int status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("errorCode", status);
        o.addProperty("message", message);
        return GSON.toJson(o).getBytes(StandardCharsets.UTF_8);
    }

    private Object route(Req r) {
        // Calls made before there is an X-AUTH-TOKEN
        if (r.is("GET", "photos/*")) {
            return need(photos.get(r.p[1]), "No such photo");
        }
        if (r.is("GET", "languages")) {
            return data.get("languages");
        }
        if (r.is("GET", "stories/genres")) {
            return data.get("genres");
        }
        if (r.is("GET", "stories/writingDummy") || r.is("GET", "stories/readingDummy")) {
            return data.get(r.p[1]);
        }
        if (r.is("GET", "users/usernameAvailable/*")) {
            return value(account(r.p[2]) == null);
        }
        if (r.is("GET", "users/emailAvailable/*")) {
            return value(byEmail(r.p[2]) == null);
        }
        if (r.is("POST", "users/recoverPassword")) {
            need(byEmail(r.param("email")), "No account with this e-mail");
            return null;
        }
        if (r.is("POST", "login")) {
            Account a = account(r.param("username"));
            if (a == null) {
                a = byEmail(r.param("username"));
            }
            if (a == null || a.password == null || !a.password.equals(r.param("password"))) {
                throw new Fail(401, "Wrong username or password");
            }
            return signIn(r, a);
        }
        if (r.is("POST", "fbLogin") || r.is("POST", "googleLogin")) {
            boolean facebook = r.p[0].equals("fbLogin");
            String id = required(r.param(facebook ? "facebookAccessToken" : "googleAccessToken"));
            for (Account a : accounts.values()) {
                if (id.equals(facebook ? a.facebookId : a.googleId)) {
                    return signIn(r, a);
                }
            }
            throw new Fail(404, "No account for this " + (facebook ? "Facebook" : "Google") + " user");
        }
        if (r.is("POST", "users")) {
            return createAccount(r, r.partJson("jsonUser"), null, null);
        }
        if (r.is("POST", "users/fbCreateAccount")) {
            JsonObject j = r.json();
            return createAccount(r, j, required(str(j, "facebookAccessToken")), null);
        }
        if (r.is("POST", "users/googleCreateAccount")) {
            JsonObject j = r.json();
            return createAccount(r, j, null, required(str(j, "googleAccessToken")));
        }

        final Account me = r.token == null ? null : tokens.get(r.token);
        if (me == null) {
            throw new Fail(401, "Missing or unknown X-AUTH-TOKEN");
        }
        final String u = me.username;

        // Account
        if (r.is("GET", "users/validateToken")) {
            JsonObject o = new JsonObject();
            o.add("user", userJson(me, me));
            o.addProperty("followingCount", me.following.size());
            o.addProperty("followersCount", followers(me).size());
            o.addProperty("androidVersion", r.ex.getRequestHeaders().getFirst("CLIENT-VERSION"));
            r.ex.getResponseHeaders().set("X-AUTH-TOKEN", r.token);
            return o;
        }
        if (r.is("POST", "logout")) {
            tokens.remove(r.token);
            return null;
        }
        if (r.is("POST", "users/storyLocale")) {
            me.storyLocale = required(r.param("storyLocale"));
            return null;
        }
        if (r.is("POST", "users/pushNotificationToken")) {
            me.pushToken = r.param("pushNotificationToken");
            me.userAgent = r.param("userAgent");
            return null;
        }
        if (r.is("POST", "users/confirmAge")) {
            me.ageConfirmed = true;
            return null;
        }
        if (r.is("POST", "users/password")) {
            if (me.password == null || !me.password.equals(r.param("oldPassword"))) {
                throw new Fail(403, "Wrong password");
            }
            me.password = required(r.param("newPassword"));
            r.ex.getResponseHeaders().set("X-AUTH-TOKEN", r.token);
            return null;
        }
        if (r.is("POST", "users/photo")) {
            me.photo = required(storePhoto(r.parts.get("photo")));
            return value(me.photo);
        }

        // Users and friends
        if (r.is("GET", "users/usernameLike/*")) {
            String term = r.p[2].toLowerCase(Locale.ROOT);
            return usersJson(accounts.values().stream().filter(a -> a != me
                    && a.username.toLowerCase(Locale.ROOT).contains(term)).limit(PAGE).collect(Collectors.toList()), me);
        }
        if (r.is("GET", "users/profile/*")) {
            return profile(need(account(r.p[2]), "No such user"), me);
        }
        if (r.is("GET", "users/byFacebookIds")) {
            List<String> ids = r.params.getOrDefault("facebookIds", Collections.emptyList());
            return usersJson(accounts.values().stream().filter(a -> ids.contains(a.facebookId))
                    .collect(Collectors.toList()), me);
        }
        if (r.is("GET", "friends")) {
            return usersJson(me.following.stream().map(this::account).collect(Collectors.toList()), me);
        }
        if (r.is("GET", "friends/followers")) {
            return usersJson(followers(me), me);
        }
        if (r.is("POST", "friends/*")) {
            Account a = need(account(r.p[1]), "No such user");
            check(a != me, "You cannot follow yourself");
            me.following.add(a.username);
            return userJson(a, me);
        }
        if (r.is("DELETE", "friends/*")) {
            if (!me.following.remove(need(account(r.p[1]), "No such user").username)) {
                throw new Fail(404, "You do not follow this user");
            }
            return null;
        }

        // Lists of stories
        if (r.is("GET", "stories/current")) {
            return storiesJson(myTurnFirst(select(s -> !s.published && s.authors.contains(u)), u), me);
        }
        if (r.is("GET", "stories/myMove")) {
            return storiesJson(select(s -> !s.published && u.equals(s.onTurn)
                    && !("RANDOM".equals(s.type) && u.equals(s.creator))), me);
        }
        if (r.is("GET", "stories/voted")) {
            return storiesJson(select(s -> s.voters.contains(u)), me);
        }
        if (r.is("GET", "stories/unlocked")) {
            return storiesJson(select(s -> s.unlockedBy.contains(u)), me);
        }
        if (r.is("GET", "stories/random/*")) {
            return storiesJson(select(s -> "RANDOM".equals(s.type) && !s.published && r.p[2].equals(s.locale)
                    && !s.authors.contains(u) && s.authors.size() < s.authorMax), me);
        }
        if (r.is("GET", "stories/titleLike/*")) {
            String term = r.p[2].toLowerCase(Locale.ROOT);
            return storiesJson(select(s -> !s.privateStory && s.title.toLowerCase(Locale.ROOT).contains(term)), me);
        }
        if (r.is("GET", "stories/popularForLocale/*/*") || r.is("GET", "stories/popularForLocale/*/genre/*/*")) {
            String genre = r.p.length == 6 && !r.p[4].isEmpty() ? r.p[4] : null;
            List<Story> list = select(s -> s.published && !s.privateStory && r.p[2].equals(s.locale)
                    && (genre == null || genre.equals(s.genre)));
            Collections.reverse(list); // newest first among equal votes
            list.sort(Comparator.comparingInt((Story s) -> -s.voters.size()));
            int from = 0;
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).id.equals(r.p[r.p.length - 1])) {
                    from = i + 1;
                }
            }
            return storiesJson(list.subList(from, Math.min(list.size(), from + PAGE)), me);
        }

        // Writing
        if (r.is("POST", "stories/V020")) {
            return createStory(r, me);
        }
        if (r.is("POST", "posts/V020")) {
            JsonObject j = r.json();
            Story s = story(str(j, "storyId"));
            addPost(s, me, str(j, "text"), str(j, "boosterId"), str(j, "nextMagicWord"),
                    j.has("finished") && j.get("finished").getAsBoolean());
            return storyJson(s, me);
        }
        if (r.is("PUT", "posts")) {
            JsonObject j = r.json();
            Story s = story(str(j, "storyId"));
            JsonObject last = s.posts.isEmpty() ? null : s.posts.get(s.posts.size() - 1);
            check(!s.published && last != null && u.equals(str(last, "creatorUsername"))
                    && str(last, "timestamp").equals(str(j, "timestamp")), "Only your last post can be edited");
            checkText(s, str(j, "text"), str(last, "boosterId"));
            last.addProperty("text", str(j, "text"));
            return storyJson(s, me);
        }

        // Chat
        if (r.p[0].equals("messages")) {
            JsonObject j = r.is("POST", "messages") ? r.json() : null;
            Story s = story(j != null ? str(j, "storyId") : r.param("storyId"));
            check(s.authors.contains(u), "Only the story's authors can use its chat");
            List<JsonObject> m = s.messages;
            if (j != null) {
                JsonObject msg = new JsonObject();
                msg.addProperty("timestamp", timeUuid());
                msg.addProperty("storyId", s.id);
                msg.addProperty("text", required(str(j, "text")));
                msg.addProperty("creatorUsername", u);
                msg.addProperty("photoTmb", me.photo);
                m.add(msg);
            }
            String since = j != null ? str(j, "lastTimestamp") : r.param("timestamp");
            if (r.is("GET", "messages/last") || since == null) {
                return GSON.toJsonTree(m.subList(Math.max(0, m.size() - PAGE), m.size()));
            }
            if (r.is("GET", "messages/previous")) {
                int end = countBefore(m, since, false);
                return GSON.toJsonTree(m.subList(Math.max(0, end - PAGE), end));
            }
            if (r.is("GET", "messages/next") || j != null) {
                return GSON.toJsonTree(m.subList(countBefore(m, since, true), m.size()));
            }
        }

        // One story
        if (r.p[0].equals("stories") && r.p.length >= 2) {
            Story s = story(r.p[1]);
            if (r.is("GET", "stories/*/content")) {
                check(!s.privateStory || s.authors.contains(u), "This story is private");
                return storyJson(s, me);
            }
            if (r.is("POST", "stories/*/vote")) {
                if (!s.voters.remove(u)) {
                    s.voters.add(u);
                }
                return storyJson(s, me);
            }
            if (r.is("POST", "stories/*/join")) {
                check("RANDOM".equals(s.type) && !s.published && !s.authors.contains(u), "This story cannot be joined");
                check(s.authors.size() < s.authorMax, "This story has no free place");
                checkStoryLimit(me);
                s.authors.add(u);
                if (s.authors.size() >= s.authorMax) {
                    s.type = "RANDOM_CLOSED";
                }
                passTurn(s, str(s.posts.get(s.posts.size() - 1), "creatorUsername"));
                return storyJson(s, me);
            }
            if (r.is("POST", "stories/*/forceContinue")) {
                check(u.equals(s.creator) && "RANDOM".equals(s.type) && s.authors.size() > 1,
                        "The story cannot continue before an author joins");
                s.type = "RANDOM_CLOSED";
                return storyJson(s, me);
            }
            if (r.is("POST", "stories/*/leave")) {
                check(!s.published && s.authors.contains(u) && !u.equals(s.creator), "You cannot leave this story");
                removeAuthor(s, u);
                return null;
            }
            if (r.is("POST", "stories/*/rejectInvite")) {
                check(!s.published && "USERNAME".equals(s.type) && s.authors.contains(u) && !u.equals(s.creator)
                        && !s.authorsCoins.containsKey(u), "You cannot reject this invitation");
                removeAuthor(s, u);
                return null;
            }
            if (r.is("POST", "stories/*/kickOut/*")) {
                Account a = need(account(r.p[3]), "No such user");
                check(u.equals(s.creator) && !s.published && a != me && s.authors.contains(a.username),
                        "Only the creator can kick out one of the story's co-authors");
                removeAuthor(s, a.username);
                return null;
            }
            if (r.is("POST", "stories/*/unlockCurrent") || r.is("POST", "stories/*/unlockPublished")) {
                check(!s.authors.contains(u) && !s.unlockedBy.contains(u), "The story is already unlocked");
                check(me.coins >= UNLOCK_COST, "Not enough coins");
                me.coins -= UNLOCK_COST;
                s.unlockedBy.add(u);
                return storyJson(s, me);
            }
            if (r.is("POST", "stories/*/reading")) {
                s.readingStates.put(u, required(r.param("readingState")));
                return storyJson(s, me);
            }
            if (r.is("POST", "stories/*/readnext")) {
                if (!"FINISHED".equals(s.readingStates.get(u))) {
                    s.readingStates.put(u, "IN_PROGRES");
                }
                return null;
            }
            if (r.is("POST", "stories/*/abuse")) {
                abuseReports.add(s.id);
                return null;
            }
            if (r.is("POST", "stories/*/abuse/*")) {
                if (s.posts.stream().noneMatch(p -> r.p[3].equals(str(p, "timestamp")))) {
                    throw new Fail(404, "No such post");
                }
                abuseReports.add(s.id + "/" + r.p[3]);
                return null;
            }
            if (r.is("POST", "stories/*/private/*")) {
                check(u.equals(s.creator) && s.published, "Only the creator of a published story can change its privacy");
                s.privateStory = Boolean.parseBoolean(r.p[3]);
                return null;
            }
            if (r.is("POST", "stories/*/share")) {
                return value(url() + "story/" + s.id);
            }
            if (r.is("DELETE", "stories/*")) {
                check(u.equals(s.creator), "Only the creator can delete the story");
                if (!s.published) {
                    check(s.authors.size() == 1, "The story already has other authors");
                    me.coins -= s.authorsCoins.getOrDefault(u, 0);
                }
                stories.remove(s.id);
                return null;
            }
        }

        // Inventory and shop
        if (r.is("GET", "inventory")) {
            JsonObject o = new JsonObject();
            o.add("boosters", GSON.toJsonTree(me.boosters));
            o.add("upgrades", GSON.toJsonTree(me.upgrades));
            return o;
        }
        if (r.is("GET", "inventory/shop")) {
            JsonObject o = new JsonObject();
            for (String kind : new String[]{"boosters", "upgrades", "sales"}) {
                o.add(kind, data.get(kind));
            }
            return o;
        }
        if (r.is("POST", "inventory/booster/*")) {
            JsonObject booster = need(item("boosters", r.p[2]), "No such booster");
            int quantity = Integer.parseInt(required(r.param("quantity")));
            int cost = booster.get("coins").getAsInt() * quantity;
            if (quantity < 1) {
                throw new Fail(400, "The quantity must be at least 1");
            }
            check(cost <= me.coins, "Not enough coins");
            me.coins -= cost;
            me.boosters.merge(r.p[2], quantity, Integer::sum);
            return userJson(me, me);
        }
        if (r.is("POST", "inventory/purchaseOrder/*")) {
            if (item("upgrades", r.p[2]) == null) {
                need(item("sales", r.p[2]), "No such product");
            }
            check(!me.upgrades.contains(r.p[2]), "You already own this upgrade");
            String order = u + ":" + r.p[2] + ":" + UUID.randomUUID();
            orders.add(order);
            return value(order);
        }
        if (r.is("POST", "inventory/upgrade/*")) {
            need(item("upgrades", r.p[2]), "No such upgrade");
            checkPurchase(u, r);
            me.upgrades.add(r.p[2]);
            return value(r.p[2]);
        }
        if (r.is("POST", "inventory/sale/*")) {
            JsonObject sale = need(item("sales", r.p[2]), "No such sale");
            checkPurchase(u, r);
            me.coins += sale.get("coins").getAsInt();
            return value(me.coins);
        }
        throw new Fail(404, "Unknown call " + r.method + " " + String.join("/", r.p));
    }

    // Accounts

    private JsonObject createAccount(Req r, JsonObject j, String facebookId, String googleId) {
        String username = required(str(j, "username"));
        String email = str(j, "email");
        if (account(username) != null) {
            throw new Fail(409, "The username is already taken");
        }
        if (email != null && byEmail(email) != null) {
            throw new Fail(409, "The e-mail is already registered");
        }
        Account a = new Account();
        a.username = username;
        a.email = email;
        a.password = facebookId == null && googleId == null ? required(str(j, "password")) : null;
        a.facebookId = facebookId;
        a.googleId = googleId;
        a.storyLocale = str(j, "storyLocale") == null ? "en" : str(j, "storyLocale");
        a.pushToken = str(j, "pushNotificationToken");
        a.userAgent = str(j, "userAgent");
        a.coins = data.get("startCoins").getAsInt();
        a.photo = storePhoto(r.parts.get("photo"));
        accounts.put(username.toLowerCase(Locale.ROOT), a);
        return signIn(r, a);
    }

    private JsonObject signIn(Req r, Account a) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, a);
        r.ex.getResponseHeaders().set("X-AUTH-TOKEN", token);
        return userJson(a, a);
    }

    private Account account(String username) {
        return username == null ? null : accounts.get(username.toLowerCase(Locale.ROOT));
    }

    private Account byEmail(String email) {
        for (Account a : accounts.values()) {
            if (a.email != null && a.email.equalsIgnoreCase(email)) {
                return a;
            }
        }
        return null;
    }

    private List<Account> followers(Account a) {
        return accounts.values().stream().filter(x -> x.following.contains(a.username)).collect(Collectors.toList());
    }

    private String storePhoto(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        String name = (photos.size() + 1) + ".jpg";
        photos.put(name, bytes);
        return url() + "photos/" + name;
    }

    private JsonObject profile(Account a, Account viewer) {
        JsonObject o = new JsonObject();
        o.add("user", userJson(a, viewer));
        o.add("currentStories", storiesJson(myTurnFirst(select(s -> !s.published && s.authors.contains(a.username)),
                a.username), viewer));
        o.add("publishedStories", storiesJson(select(s -> s.published && s.authors.contains(a.username)
                && (a == viewer || !s.privateStory)), viewer));
        o.addProperty("followersCount", followers(a).size());
        o.addProperty("followingCount", a.following.size());
        return o;
    }

    // Stories

    private Story story(String id) {
        return need(id == null ? null : stories.get(id), "No such story");
    }

    private List<Story> select(Predicate<Story> filter) {
        return stories.values().stream().filter(filter).collect(Collectors.toList());
    }

    private static List<Story> myTurnFirst(List<Story> list, String username) {
        list.sort(Comparator.comparing((Story s) -> !username.equals(s.onTurn)));
        return list;
    }

    private void checkStoryLimit(Account a) {
        check(a.upgrades.contains("REMOVE_STORY_LIMIT")
                        || select(s -> !s.published && s.authors.contains(a.username)).size() < MAX_RUNNING_STORIES,
                "You already take part in " + MAX_RUNNING_STORIES + " running stories");
    }

    private JsonObject createStory(Req r, Account me) {
        JsonObject j = r.partJson("jsonStory");
        JsonObject first = j.getAsJsonArray("posts").get(0).getAsJsonObject();
        String title = required(str(j, "title"));
        checkStoryLimit(me);
        int maxCoAuthors = me.upgrades.contains("EXTEND_AUTHOR_LIMIT") ? MAX_CO_AUTHORS_EXTENDED : MAX_CO_AUTHORS;
        List<String> coAuthors = new ArrayList<>();
        if (j.has("authors") && !"SOLO".equals(str(j, "type"))) {
            for (JsonElement e : j.getAsJsonArray("authors")) {
                Account a = need(account(str(e.getAsJsonObject(), "username")), "No such user");
                if (a != me && !coAuthors.contains(a.username)) {
                    coAuthors.add(a.username);
                }
            }
        }
        check(coAuthors.size() <= maxCoAuthors, "A story can have at most " + maxCoAuthors + " co-authors");
        Story s = new Story();
        s.id = String.valueOf(lastStoryId + 1);
        s.creator = me.username;
        s.title = title;
        s.type = "SOLO".equals(str(j, "type")) ? "SOLO" : coAuthors.isEmpty() ? "RANDOM" : "USERNAME";
        s.authorMax = "SOLO".equals(s.type) ? 1 : 1 + maxCoAuthors;
        s.locale = me.storyLocale;
        s.genre = str(j, "genre");
        s.withoutIntroduction = j.has("withoutIntroduction") && j.get("withoutIntroduction").getAsBoolean();
        s.authors.add(me.username);
        s.authors.addAll(coAuthors);
        s.onTurn = me.username;
        s.turnStart = System.currentTimeMillis();
        addPost(s, me, str(first, "text"), str(first, "boosterId"), str(first, "nextMagicWord"), false);
        s.cover = storePhoto(r.parts.get("photo"));
        lastStoryId++;
        stories.put(s.id, s);
        return storyJson(s, me);
    }

    private void addPost(Story s, Account me, String text, String booster, String nextMagicWord, boolean finish) {
        String u = me.username;
        check(!s.published, "The story is already finished");
        check(u.equals(s.onTurn), "It is not your turn");
        check(!("RANDOM".equals(s.type) && u.equals(s.creator) && !s.posts.isEmpty()),
                "The story is waiting for authors to join");
        check(!finish || u.equals(s.creator), "Only the creator can end the story");
        checkText(s, text, booster);
        if (booster != null) {
            int owned = me.boosters.getOrDefault(booster, 0);
            check(owned > 0, "You have no " + booster + " booster");
            me.boosters.put(booster, owned - 1);
        }
        int coins = coinsLeft(s);
        JsonObject p = new JsonObject();
        p.addProperty("timestamp", timeUuid());
        p.addProperty("storyId", s.id);
        p.addProperty("text", text);
        p.addProperty("creatorUsername", u);
        p.addProperty("boosterId", booster);
        p.addProperty("coins", coins);
        p.addProperty("magicWord", s.magicWord);
        p.addProperty("nextMagicWord", nextMagicWord);
        p.addProperty("finished", false);
        s.posts.add(p);
        s.authorsCoins.merge(u, coins, Integer::sum);
        me.coins += coins;
        s.previousBoosterId = booster;
        s.magicWord = "SHAKESPEARE".equals(booster) ? nextMagicWord : null;
        if (finish || s.posts.size() >= MAX_POSTS) {
            publish(s, p);
        } else {
            passTurn(s, u);
        }
    }

    private void checkText(Story s, String text, String booster) {
        if (text == null || text.trim().isEmpty()) {
            throw new Fail(400, "The post is empty");
        }
        int max = "EXTENDER".equals(booster) ? EXTENDED_POST_LENGTH : MAX_POST_LENGTH;
        if (!"SOLO".equals(s.type) && text.length() > max) {
            throw new Fail(400, "A post can have at most " + max + " characters");
        }
    }

    /** Ends the story: the authors who earned most coins in it win, each gets the prize booster. */
    private void publish(Story s, JsonObject lastPost) {
        s.published = true;
        s.onTurn = null;
        int best = s.authors.stream().mapToInt(a -> s.authorsCoins.getOrDefault(a, 0)).max().orElse(0);
        s.winners = s.authors.stream().filter(a -> s.authorsCoins.getOrDefault(a, 0) == best).collect(Collectors.toList());
        String prize = data.get("winnerBooster").getAsString();
        for (String w : s.winners) {
            account(w).boosters.merge(prize, 1, Integer::sum);
        }
        lastPost.addProperty("finished", true);
        lastPost.addProperty("wonBooster", prize);
    }

    /** Round-robin: the turn goes to the author after the given one. */
    private static void passTurn(Story s, String from) {
        s.onTurn = s.authors.get((s.authors.indexOf(from) + 1) % s.authors.size());
        s.turnStart = System.currentTimeMillis();
    }

    private static void removeAuthor(Story s, String username) {
        int i = s.authors.indexOf(username);
        s.authors.remove(i);
        if (username.equals(s.onTurn)) {
            s.onTurn = s.authors.get(i % s.authors.size());
            s.turnStart = System.currentTimeMillis();
        }
    }

    private static int hoursLeft(Story s) {
        return (int) Math.max(1, TURN_HOURS - (System.currentTimeMillis() - s.turnStart) / 3600000L);
    }

    private static int coinsLeft(Story s) {
        return (hoursLeft(s) + 3) / 4;
    }

    // JSON views

    private JsonObject userJson(Account a, Account viewer) {
        JsonObject o = new JsonObject();
        o.addProperty("username", a.username);
        o.addProperty("email", a.email);
        o.addProperty("photo", a.photo);
        o.addProperty("photoTmb", a.photo);
        o.addProperty("facebookId", a.facebookId);
        o.addProperty("googleId", a.googleId);
        o.addProperty("storyLocale", a.storyLocale);
        o.addProperty("pushNotificationToken", a.pushToken);
        o.addProperty("userAgent", a.userAgent);
        o.addProperty("coins", a.coins);
        o.addProperty("ageConfirmed", a.ageConfirmed);
        o.addProperty("currentStoriesCount", select(s -> !s.published && s.authors.contains(a.username)).size());
        o.addProperty("publishedStoriesCount", select(s -> s.published && s.authors.contains(a.username)).size());
        o.addProperty("followersCount", followers(a).size());
        o.addProperty("followingCount", a.following.size());
        o.addProperty("friend", viewer.following.contains(a.username));
        return o;
    }

    private JsonArray usersJson(Collection<Account> list, Account viewer) {
        JsonArray array = new JsonArray();
        for (Account a : list) {
            array.add(userJson(a, viewer));
        }
        return array;
    }

    private JsonObject storyJson(Story s, Account viewer) {
        String v = viewer.username;
        JsonObject o = new JsonObject();
        o.addProperty("id", s.id);
        o.addProperty("creator", s.creator);
        o.addProperty("title", s.title);
        o.addProperty("type", s.type);
        o.addProperty("locale", s.locale);
        o.addProperty("genre", s.genre);
        o.addProperty("coverPhoto", s.cover);
        o.addProperty("coverPhotoTmb", s.cover);
        o.addProperty("withoutIntroduction", s.withoutIntroduction);
        o.addProperty("privateStory", s.privateStory);
        o.addProperty("published", s.published);
        o.addProperty("votes", s.voters.size());
        o.addProperty("voted", s.voters.contains(v));
        o.addProperty("unlocked", s.authors.contains(v) || s.unlockedBy.contains(v));
        o.addProperty("readingState", s.readingStates.getOrDefault(v, "UNKNOWN"));
        List<Account> authors = s.authors.stream().map(this::account).collect(Collectors.toList());
        o.add("authors", usersJson(authors, viewer));
        o.add("authorsCoins", GSON.toJsonTree(s.authorsCoins));
        o.addProperty("authorMaxCount", s.authorMax);
        o.addProperty("nextPostNr", s.posts.size() + 1);
        o.addProperty("magicWord", s.magicWord);
        o.addProperty("previousBoosterId", s.previousBoosterId);
        if (s.published) {
            o.add("storyWinners", GSON.toJsonTree(s.winners));
        } else {
            o.addProperty("usernameOnTurn", s.onTurn);
            o.addProperty("hoursLeft", hoursLeft(s));
            o.addProperty("coinsLeft", coinsLeft(s));
        }
        o.add("posts", GSON.toJsonTree(s.posts));
        return o;
    }

    private JsonArray storiesJson(List<Story> list, Account viewer) {
        JsonArray array = new JsonArray();
        for (Story s : list) {
            array.add(storyJson(s, viewer));
        }
        return array;
    }

    private static JsonObject value(Object value) {
        JsonObject o = new JsonObject();
        o.add("value", GSON.toJsonTree(value));
        return o;
    }

    private JsonObject item(String kind, String id) {
        for (JsonElement e : data.getAsJsonArray(kind)) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    // Helpers

    private static String str(JsonObject j, String key) {
        return j.has(key) && !j.get(key).isJsonNull() ? j.get(key).getAsString() : null;
    }

    private static <T> T need(T value, String message) {
        if (value == null) {
            throw new Fail(404, message);
        }
        return value;
    }

    private static String required(String value) {
        if (value == null || value.trim().isEmpty()) {
            throw new Fail(400, "A required value is missing");
        }
        return value;
    }

    /** The store data must carry an order issued to the user for this product; order and store token count once. */
    private void checkPurchase(String u, Req r) {
        JsonObject purchase;
        try {
            purchase = new JsonParser().parse(required(r.param("storeToken"))).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new Fail(400, "Invalid purchase data");
        }
        String order = str(purchase, "developerPayload");
        String token = str(purchase, "purchaseToken");
        check(order != null && order.startsWith(u + ":" + r.p[2] + ":") && orders.contains(order),
                "No purchase order for this product");
        check(token != null && !storeTokens.contains(token), "Invalid purchase token");
        orders.remove(order);
        storeTokens.add(token);
    }

    private static void check(boolean condition, String message) {
        if (!condition) {
            throw new Fail(403, message);
        }
    }

    /** A time-based (version 1) UUID, as the app reads post and chat timestamps with UUID.timestamp(). */
    private String timeUuid() {
        long t = Math.max(System.currentTimeMillis() * 10000L + 0x01B21DD213814000L, lastUuidTime + 1);
        lastUuidTime = t;
        long msb = (t << 32) | ((t >>> 16) & 0xFFFF0000L) | 0x1000L | ((t >>> 48) & 0x0FFFL);
        return new UUID(msb, 0x8000000000000000L | 0x1234L).toString();
    }

    /** How many messages are older than the timestamp (or as old, with orSame). */
    private static int countBefore(List<JsonObject> messages, String timestamp, boolean orSame) {
        long t = UUID.fromString(timestamp).timestamp();
        int n = 0;
        for (JsonObject m : messages) {
            long mt = UUID.fromString(str(m, "timestamp")).timestamp();
            if (mt < t || orSame && mt == t) {
                n++;
            }
        }
        return n;
    }

    /** One request: method, path segments, query/form parameters, multipart parts, body and X-AUTH-TOKEN. */
    private static class Req {
        final HttpExchange ex;
        final String method;
        final String[] p;
        final byte[] body;
        final String token;
        final Map<String, List<String>> params = new HashMap<>();
        final Map<String, byte[]> parts = new HashMap<>();

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath().substring(1);
            p = (path.endsWith("/") ? path.substring(0, path.length() - 1) : path).split("/", -1);
            body = ex.getRequestBody().readAllBytes();
            token = ex.getRequestHeaders().getFirst("X-AUTH-TOKEN");
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            form(ex.getRequestURI().getRawQuery());
            if (type.startsWith("application/x-www-form-urlencoded")) {
                form(new String(body, StandardCharsets.UTF_8));
            }
            if (type.startsWith("multipart/form-data")) {
                String all = new String(body, StandardCharsets.ISO_8859_1);
                String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
                Pattern name = Pattern.compile("name=\"([^\"]*)\"");
                for (String part : all.split(Pattern.quote(boundary))) {
                    int head = part.indexOf("\r\n\r\n");
                    Matcher m = name.matcher(head < 0 ? "" : part.substring(0, head));
                    if (m.find()) {
                        parts.put(m.group(1), part.substring(head + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
                    }
                }
            }
        }

        private void form(String encoded) {
            if (encoded == null || encoded.isEmpty()) {
                return;
            }
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                params.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
            }
        }

        /** Whether this is the given call; "*" in the pattern stands for one path segment. */
        boolean is(String m, String pattern) {
            String[] pp = pattern.split("/", -1);
            if (!method.equals(m) || pp.length != p.length) {
                return false;
            }
            for (int i = 0; i < pp.length; i++) {
                if (!pp[i].equals("*") && !pp[i].equals(p[i])) {
                    return false;
                }
            }
            return true;
        }

        String param(String key) {
            List<String> values = params.get(key);
            return values == null ? null : values.get(0);
        }

        JsonObject json() {
            return new JsonParser().parse(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        }

        JsonObject partJson(String name) {
            byte[] part = parts.get(name);
            if (part == null) {
                throw new Fail(400, "Part " + name + " is missing");
            }
            return new JsonParser().parse(new String(part, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }
}
