/*
 * All account state (tokens, sessions, lists, ratings) lives only in this instance's maps and is
 * lost with it. The real services keep accounts and serve live data.
 */
package io.priredex.device;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

/**
 * Stand-in for the outside hosts the app fetches from (device side, not the app): TMDB's API,
 * images and approval page, Open-Meteo's forecast and geocoding, Binance's tickers, Wikidata,
 * and any https logo. One loopback server; requests arrive as /host/path. Answers are computed
 * from the request and the small catalogue in servers.json.
 */
public final class Servers {

    private static final String NOT_FOUND = "The resource you requested could not be found.";

    private final HttpServer server;
    private final JSONObject data;
    private final Map<Integer, JSONObject> titles = new HashMap<>();   // movies by id, shows by -id
    private final Map<Integer, JSONObject> people = new HashMap<>();

    // TMDB account state.
    private final Map<String, Boolean> tokens = new HashMap<>();
    private final Set<String> sessions = new LinkedHashSet<>();
    private final Map<String, Set<String>> accountLists = new HashMap<>();   // watchlist/favorite -> kind:id
    private final Map<String, Double> ratings = new LinkedHashMap<>();       // kind:id or tv:id:s:e
    private final Map<Integer, JSONObject> userLists = new LinkedHashMap<>();
    private final List<String> log = new ArrayList<>();
    private final Map<String, Runnable> onAsked = new HashMap<>();

    Servers() throws IOException {
        try (InputStream in = Servers.class.getResourceAsStream("/servers.json")) {
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            String recent = LocalDate.now().minusDays(20).toString();
            for (String kind : new String[] {"movies", "shows"}) {
                JSONArray list = data.getJSONArray(kind);
                for (int i = 0; i < list.length(); i++) {
                    JSONObject t = list.getJSONObject(i);
                    boolean movie = kind.equals("movies");
                    String date = movie ? "release_date" : "first_air_date";
                    if (t.getString(date).equals("recent")) t.put(date, recent);
                    titles.put(movie ? t.getInt("id") : -t.getInt("id"), t);
                }
            }
            JSONArray list = data.getJSONArray("people");
            for (int i = 0; i < list.length(); i++) people.put(list.getJSONObject(i).getInt("id"), list.getJSONObject(i));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    int port() {
        return server.getAddress().getPort();
    }

    void stop() {
        server.stop(0);
    }

    /** The requests served so far, as "METHOD host/path?query body". */
    public synchronized List<String> requests() {
        return new ArrayList<>(log);
    }

    /** Runs {@code then} once, when a request holding {@code text} arrives, before it is answered. */
    public synchronized void whenAsked(String text, Runnable then) {
        onAsked.put(text, then);
    }

    /** Approves a sign-in token, as the user does on the approval page. */
    synchronized boolean approve(String token) {
        if (!tokens.containsKey(token)) return false;
        tokens.put(token, true);
        return true;
    }

    // ---- plumbing -----------------------------------------------------------------------------

    private static final class Reply {
        final int code;
        final String type;
        final byte[] body;

        Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    private static Reply json(int code, Object body) {
        return new Reply(code, "application/json;charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Reply tmdbError(int code, int status, String message) throws JSONException {
        return json(code, new JSONObject().put("success", false).put("status_code", status).put("status_message", message));
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        String raw = exchange.getRequestURI().getRawPath();
        String query = exchange.getRequestURI().getRawQuery();
        String method = exchange.getRequestMethod();
        byte[] body = exchange.getRequestBody().readAllBytes();
        int slash = raw.indexOf('/', 1);
        String host = slash < 0 ? raw.substring(1) : raw.substring(1, slash);
        String path = slash < 0 ? "/" : raw.substring(slash);
        String text = new String(body, StandardCharsets.UTF_8);
        synchronized (this) {
            String line = method + " " + host + path + (query == null ? "" : "?" + query) + (text.isEmpty() ? "" : " " + text);
            log.add(line);
            for (String key : new ArrayList<>(onAsked.keySet())) if (line.contains(key)) onAsked.remove(key).run();
            try {
                reply = route(host, path, params(query), method, text,
                        exchange.getRequestHeaders().getFirst("Authorization"));
            } catch (JSONException | RuntimeException e) {
                reply = json(500, "{\"error\":\"" + e.getClass().getSimpleName() + "\"}");
            }
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private static Map<String, String> params(String query) {
        Map<String, String> map = new LinkedHashMap<>();
        if (query == null) return map;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    private Reply route(String host, String path, Map<String, String> q, String method, String body, String auth)
            throws JSONException, IOException {
        switch (host) {
            case "api.themoviedb.org":
                if (!path.startsWith("/3/")) return tmdbError(404, 34, NOT_FOUND);
                if (!authorized(q.get("api_key"), auth))
                    return tmdbError(401, 7, "Invalid API key: You must be granted a valid key.");
                return tmdb(path.substring(2), q, method, body.isEmpty() ? new JSONObject() : new JSONObject(body));
            case "image.tmdb.org":
                return image(path);
            case "www.themoviedb.org":
                return approvePage(path);
            case "api.open-meteo.com":
                return forecast(q);
            case "geocoding-api.open-meteo.com":
                return geocode(q);
            case "api.binance.com":
                return tickers(q);
            case "www.wikidata.org":
                return wikidata(path, q);
            default:
                // Any path on an unlisted host gets a 200 answer with a 320 by 120 solid PNG,
                // never a 404, whatever that host would really send.
                return png(320, 120, path);   // any other host: a logo
        }
    }

    /** A v3 key is 32 hex digits; a v4 read token is a JWT, which starts "eyJ". */
    private static boolean authorized(String key, String auth) {
        // Only the shape is checked: any 32 hex digits, or any bearer token starting eyJ, passes.
        // TMDB accepts only keys and tokens that it issued.
        if (auth != null && auth.startsWith("Bearer ")) return auth.substring(7).startsWith("eyJ");
        return key != null && key.matches("[0-9a-fA-F]{32}");
    }

    // ---- TMDB ---------------------------------------------------------------------------------

    private Reply tmdb(String path, Map<String, String> q, String method, JSONObject body) throws JSONException {
        String[] p = path.substring(1).split("/");
        String session = q.getOrDefault("session_id", "");
        if (p[0].equals("authentication")) return authentication(p, method, body);
        if (p[0].equals("account") || p[0].equals("list")) {
            if (!sessions.contains(session))
                return tmdbError(401, 3, "Authentication failed: You do not have permissions to access the service.");
            return p[0].equals("account") ? account(p, q, method, body) : list(p, body);
        }
        switch (p[0]) {
            case "trending":
                return page(select(p[1], t -> true, byPopularity()), q);
            case "discover":
                return page(select(p[1], t -> discovers(t, q), byPopularity()), q);
            case "search":
                return search(p[1], q.getOrDefault("query", ""), q);
            case "collection": {
                JSONObject c = data.getJSONObject("collections").optJSONObject(p[1]);
                if (c == null) return tmdbError(404, 34, NOT_FOUND);
                JSONArray parts = new JSONArray();
                JSONArray ids = c.getJSONArray("parts");
                for (int i = 0; i < ids.length(); i++) parts.put(item(titles.get(ids.getInt(i)), "movie"));
                return json(200, new JSONObject().put("id", Integer.parseInt(p[1])).put("name", c.getString("name")).put("parts", parts));
            }
            case "watch":
                return json(200, new JSONObject().put("results", providers(offering(p[2]))));
            case "person":
                return person(p[1]);
            case "movie":
            case "tv":
                break;
            default:
                return tmdbError(404, 34, NOT_FOUND);
        }
        String kind = p[0];
        boolean movie = kind.equals("movie");
        if (p.length == 2 && !p[1].matches("\\d+")) return page(select(kind, t -> catalogue(p[1], t), catalogueOrder(p[1])), q);
        JSONObject t = p[1].matches("\\d+") ? titles.get(movie ? Integer.parseInt(p[1]) : -Integer.parseInt(p[1])) : null;
        if (t == null) return tmdbError(404, 34, NOT_FOUND);
        if (p.length == 2) return json(200, details(t, kind, q.getOrDefault("append_to_response", "")));
        String key = kind + ":" + t.getInt("id");
        switch (p[2]) {
            case "recommendations":
                return page(ids(t.optJSONArray("recommendations"), kind), q);
            case "reviews":
                return json(200, reviews(t));
            case "images":
                return json(200, images(t));
            case "account_states":
                if (!sessions.contains(session)) return tmdbError(401, 3, "Authentication failed.");
                Double rated = ratings.get(key);
                return json(200, new JSONObject().put("id", t.getInt("id"))
                        .put("favorite", has("favorite", key)).put("watchlist", has("watchlist", key))
                        .put("rated", rated == null ? (Object) false : new JSONObject().put("value", rated)));
            case "rating":
                if (!sessions.contains(session)) return tmdbError(401, 3, "Authentication failed.");
                // Any value is stored as given. TMDB rejects ratings outside 0.5 to 10 or not in
                // steps of 0.5.
                if (method.equals("DELETE")) ratings.remove(key);
                else ratings.put(key, body.getDouble("value"));
                return json(200, new JSONObject().put("success", true).put("status_code", 1).put("status_message", "Success."));
            case "season":
                return season(t, p, method, body, session);
            default:
                return tmdbError(404, 34, NOT_FOUND);
        }
    }

    private Reply authentication(String[] p, String method, JSONObject body) throws JSONException {
        String what = p.length > 1 ? p[1] + (p.length > 2 ? "/" + p[2] : "") : "";
        switch (what) {
            case "token/new": {
                // The token is given an expiry an hour ahead, but nothing here ever checks it.
                // TMDB request tokens lapse after 60 minutes.
                String token = UUID.randomUUID().toString().replace("-", "");
                tokens.put(token, false);
                return json(200, new JSONObject().put("success", true).put("request_token", token)
                        .put("expires_at", LocalDateTime.now().plusMinutes(60).toString()));
            }
            case "session/new": {
                String token = body.optString("request_token");
                // A token becomes approved through approve() or the approval page alone, with no
                // sign-in, which TMDB requires before it approves a token.
                if (!Boolean.TRUE.equals(tokens.get(token))) return tmdbError(401, 17, "Session denied.");
                tokens.remove(token);
                String session = UUID.randomUUID().toString().replace("-", "");
                sessions.add(session);
                return json(200, new JSONObject().put("success", true).put("session_id", session));
            }
            case "session":
                if (method.equals("DELETE") && sessions.remove(body.optString("session_id")))
                    return json(200, new JSONObject().put("success", true));
                return tmdbError(404, 6, "Invalid id: The pre-requisite id is invalid or not found.");
            default:
                return tmdbError(404, 34, NOT_FOUND);
        }
    }

    private Reply account(String[] p, Map<String, String> q, String method, JSONObject body) throws JSONException {
        // Every session gets the same account, id 1, named tv-viewer, and any account id in the
        // path is ignored. TMDB answers with the signed-in user's own account.
        if (p.length == 1) return json(200, new JSONObject().put("id", 1).put("username", "tv-viewer"));
        String what = p.length > 2 ? p[2] : "";
        if (method.equals("POST") && (what.equals("watchlist") || what.equals("favorite"))) {
            String key = body.getString("media_type") + ":" + body.getInt("media_id");
            Set<String> set = accountLists.computeIfAbsent(what, k -> new LinkedHashSet<>());
            set.remove(key);
            if (body.optBoolean(what)) set.add(key);
            return json(201, new JSONObject().put("success", true).put("status_code", 1).put("status_message", "Success."));
        }
        if (what.equals("lists")) {
            JSONArray results = new JSONArray();
            for (Map.Entry<Integer, JSONObject> e : userLists.entrySet())
                results.put(new JSONObject().put("id", e.getKey()).put("name", e.getValue().getString("name"))
                        .put("item_count", e.getValue().getJSONArray("items").length()));
            return json(200, new JSONObject().put("page", 1).put("results", results).put("total_pages", 1).put("total_results", results.length()));
        }
        if (p.length < 4) return tmdbError(404, 34, NOT_FOUND);
        String kind = p[3].equals("movies") ? "movie" : "tv";
        List<JSONObject> items = new ArrayList<>();
        if (what.equals("rated")) {
            for (Map.Entry<String, Double> e : ratings.entrySet()) {
                String[] k = e.getKey().split(":");
                if (k.length == 2 && k[0].equals(kind)) items.add(0, item(title(kind, Integer.parseInt(k[1])), kind).put("rating", e.getValue()));
            }
        } else {
            for (String key : accountLists.getOrDefault(what, new LinkedHashSet<>())) {
                String[] k = key.split(":");
                if (k[0].equals(kind)) items.add(0, item(title(kind, Integer.parseInt(k[1])), kind));
            }
        }
        return page(items, q);
    }

    private Reply list(String[] p, JSONObject body) throws JSONException {
        if (p.length == 1) {
            int id = 8000 + userLists.size() + 1;
            userLists.put(id, new JSONObject().put("name", body.getString("name")).put("items", new JSONArray()));
            return json(201, new JSONObject().put("success", true).put("list_id", id));
        }
        // The action part of the path is never read, so any /list/{id}/... request adds media_id
        // to that list. On TMDB, the same paths also remove items or clear the list.
        JSONObject list = userLists.get(Integer.parseInt(p[1]));
        if (list == null) return tmdbError(404, 34, NOT_FOUND);
        list.getJSONArray("items").put(body.getInt("media_id"));
        return json(201, new JSONObject().put("success", true).put("status_code", 12).put("status_message", "The item/record was updated successfully."));
    }

    private boolean has(String list, String key) {
        return accountLists.getOrDefault(list, new LinkedHashSet<>()).contains(key);
    }

    private JSONObject title(String kind, int id) {
        return titles.get(kind.equals("movie") ? id : -id);
    }

    private interface Filter {
        boolean keep(JSONObject title) throws JSONException;
    }

    private List<JSONObject> select(String kind, Filter filter, Comparator<JSONObject> order) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        List<JSONObject> source = new ArrayList<>();
        for (Map.Entry<Integer, JSONObject> e : titles.entrySet()) {
            boolean movie = e.getKey() > 0;
            if (kind.equals("all") || kind.equals(movie ? "movie" : "tv")) source.add(e.getValue());
        }
        source.sort(order);
        for (JSONObject t : source) if (filter.keep(t)) found.add(item(t, t.has("title") ? "movie" : "tv"));
        return found;
    }

    private static Comparator<JSONObject> byPopularity() {
        return Comparator.comparingInt((JSONObject t) -> t.optInt("vote_count")).reversed();
    }

    private static Comparator<JSONObject> catalogueOrder(String list) {
        return list.equals("top_rated")
                ? Comparator.comparingDouble((JSONObject t) -> t.optDouble("vote_average")).reversed()
                : byPopularity();
    }

    private static String date(JSONObject t) {
        return t.has("title") ? t.optString("release_date") : t.optString("first_air_date");
    }

    private static boolean catalogue(String list, JSONObject t) {
        String recentFrom = LocalDate.now().minusDays(60).toString();
        switch (list) {
            case "now_playing":
            case "airing_today":
                return date(t).compareTo(recentFrom) >= 0;
            case "upcoming":
                return date(t).compareTo(LocalDate.now().minusDays(30).toString()) >= 0;
            case "on_the_air":
                return !t.optString("status").equals("Ended");
            case "top_rated":
            case "popular":
                return true;
            default:
                return false;
        }
    }

    private boolean discovers(JSONObject t, Map<String, String> q) throws JSONException {
        String d = date(t);
        for (String key : new String[] {"primary_release_date", "air_date", "first_air_date"}) {
            if (q.containsKey(key + ".gte") && d.compareTo(q.get(key + ".gte")) < 0) return false;
            if (q.containsKey(key + ".lte") && d.compareTo(q.get(key + ".lte")) > 0) return false;
        }
        if (t.optInt("vote_count") < Integer.parseInt(q.getOrDefault("vote_count.gte", "0"))) return false;
        if (q.containsKey("with_keywords") && !anyOf(t.optJSONArray("keywords"), q.get("with_keywords"))) return false;
        if (q.containsKey("with_watch_providers")) {
            boolean offered = false;
            for (String type : q.getOrDefault("with_watch_monetization_types", "flatrate|free|ads|rent|buy").split("[|,]"))
                offered |= anyOf(t.getJSONObject("providers").optJSONArray(type), q.get("with_watch_providers"));
            if (!offered) return false;
        }
        return true;
    }

    /** The ids of the providers that offer any title of {@code kind}, in any way. */
    private JSONArray offering(String kind) throws JSONException {
        JSONArray ids = new JSONArray();
        for (JSONObject t : titles.values()) {
            if (!kind.equals(t.has("title") ? "movie" : "tv")) continue;
            JSONObject offers = t.getJSONObject("providers");
            for (Iterator<String> types = offers.keys(); types.hasNext(); ) {
                JSONArray list = offers.getJSONArray(types.next());
                for (int i = 0; i < list.length(); i++) ids.put(list.getInt(i));
            }
        }
        return ids;
    }

    /** Whether the array holds any of the ids in a "1|2" or "1,2" list. */
    private static boolean anyOf(JSONArray ids, String wanted) throws JSONException {
        if (ids == null) return false;
        for (String w : wanted.split("[|,]"))
            for (int i = 0; i < ids.length(); i++) if (String.valueOf(ids.getInt(i)).equals(w.trim())) return true;
        return false;
    }

    private List<JSONObject> ids(JSONArray ids, String kind) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            JSONObject t = titles.get(ids.getInt(i));
            if (t == null) t = titles.get(-ids.getInt(i));
            if (t != null) found.add(item(t, t.has("title") ? "movie" : "tv"));
        }
        return found;
    }

    private Reply search(String kind, String query, Map<String, String> q) throws JSONException {
        String needle = query.trim().toLowerCase(Locale.ROOT);
        List<JSONObject> found = new ArrayList<>();
        if (needle.isEmpty()) return page(found, q);
        if (!kind.equals("person")) {
            for (JSONObject t : select(kind.equals("multi") ? "all" : kind, x -> true, byPopularity())) {
                String name = t.optString("title", t.optString("name"));
                if (name.toLowerCase(Locale.ROOT).contains(needle)) found.add(t);
            }
        }
        if (kind.equals("person") || kind.equals("multi")) {
            for (JSONObject person : people.values())
                if (person.getString("name").toLowerCase(Locale.ROOT).contains(needle)) found.add(personItem(person));
        }
        return page(found, q);
    }

    private Reply page(List<JSONObject> items, Map<String, String> q) throws JSONException {
        int size = 20;
        int pages = Math.max(1, (items.size() + size - 1) / size);
        int page = Math.max(1, Integer.parseInt(q.getOrDefault("page", "1")));
        JSONArray results = new JSONArray();
        for (int i = (page - 1) * size; i < Math.min(items.size(), page * size); i++) results.put(items.get(i));
        return json(200, new JSONObject().put("page", page).put("results", results)
                .put("total_pages", pages).put("total_results", items.size()));
    }

    /** A title as the lists show it. */
    private JSONObject item(JSONObject t, String kind) throws JSONException {
        boolean movie = kind.equals("movie");
        int id = t.getInt("id");
        JSONObject o = new JSONObject().put("id", id).put("media_type", kind)
                .put(movie ? "title" : "name", t.getString(movie ? "title" : "name"))
                .put(movie ? "original_title" : "original_name", t.getString(movie ? "title" : "name"))
                .put(movie ? "release_date" : "first_air_date", date(t))
                .put("original_language", t.getString("original_language"))
                .put("poster_path", "/p" + id + ".jpg").put("backdrop_path", "/b" + id + ".jpg")
                .put("vote_average", t.getDouble("vote_average")).put("vote_count", t.getInt("vote_count"))
                .put("popularity", t.getInt("vote_count") / 100.0)
                .put("overview", t.getString("overview")).put("genre_ids", t.getJSONArray("genre_ids"));
        return o;
    }

    private static JSONObject personItem(JSONObject person) throws JSONException {
        return new JSONObject().put("id", person.getInt("id")).put("media_type", "person")
                .put("name", person.getString("name")).put("profile_path", "/h" + person.getInt("id") + ".jpg")
                .put("known_for_department", person.getString("known_for_department"))
                .put("popularity", person.getDouble("popularity"));
    }

    private JSONArray providers(JSONArray ids) throws JSONException {
        JSONArray all = data.getJSONArray("providers");
        JSONArray out = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject p = all.getJSONObject(i);
            if (ids != null && !anyOf(ids, String.valueOf(p.getInt("provider_id")))) continue;
            out.put(new JSONObject().put("provider_id", p.getInt("provider_id")).put("provider_name", p.getString("provider_name"))
                    .put("logo_path", p.getString("logo_path")).put("display_priority", p.getInt("priority"))
                    .put("display_priorities", new JSONObject().put("BR", p.getInt("priority"))));
        }
        return out;
    }

    private JSONObject details(JSONObject t, String kind, String append) throws JSONException {
        boolean movie = kind.equals("movie");
        int id = t.getInt("id");
        JSONObject o = item(t, kind);
        o.remove("media_type");
        o.remove("genre_ids");
        JSONArray genres = new JSONArray();
        JSONArray genreIds = t.getJSONArray("genre_ids");
        for (int i = 0; i < genreIds.length(); i++)
            genres.put(new JSONObject().put("id", genreIds.getInt(i)).put("name", data.getJSONObject("genres").getString(String.valueOf(genreIds.getInt(i)))));
        o.put("genres", genres).put("tagline", t.optString("tagline"));
        JSONArray cast = new JSONArray();
        JSONArray ids = t.getJSONArray("cast");
        for (int i = 0; i < ids.length(); i++) {
            JSONObject person = people.get(ids.getJSONArray(i).getInt(0));
            String role = ids.getJSONArray(i).getString(1);
            JSONObject c = new JSONObject().put("id", person.getInt("id")).put("name", person.getString("name"))
                    .put("profile_path", "/h" + person.getInt("id") + ".jpg");
            if (movie) c.put("character", role);
            else c.put("roles", new JSONArray().put(new JSONObject().put("character", role)));
            cast.put(c);
        }
        if (movie) {
            o.put("runtime", t.getInt("runtime"));
            if (t.has("collection")) {
                String cid = String.valueOf(t.getInt("collection"));
                o.put("belongs_to_collection", new JSONObject().put("id", t.getInt("collection"))
                        .put("name", data.getJSONObject("collections").getJSONObject(cid).getString("name")));
            }
        } else {
            JSONArray seasons = new JSONArray();
            JSONArray s = t.getJSONArray("seasons");
            for (int i = 0; i < s.length(); i++) {
                JSONObject season = s.getJSONObject(i);
                seasons.put(new JSONObject().put("id", id * 100 + season.getInt("season_number"))
                        .put("season_number", season.getInt("season_number")).put("name", season.getString("name"))
                        .put("air_date", season.getString("air_date"))
                        .put("poster_path", "/q" + id + "_" + season.getInt("season_number") + ".jpg")
                        .put("episode_count", season.getJSONArray("episodes").length()));
            }
            o.put("seasons", seasons).put("number_of_seasons", s.length()).put("status", t.getString("status"))
                    .put("episode_run_time", new JSONArray().put(t.getInt("episode_run_time")))
                    .put("last_episode_to_air", new JSONObject().put("runtime", t.getInt("episode_run_time")))
                    .put("next_episode_to_air", JSONObject.NULL)
                    .put("created_by", new JSONArray().put(new JSONObject().put("name", t.getString("created_by"))))
                    .put("networks", new JSONArray().put(new JSONObject().put("name", t.getString("network"))));
        }
        for (String part : append.split(",")) {
            switch (part) {
                case "watch/providers": {
                    // Only a BR entry is built, where TMDB lists every region that has offers.
                    JSONObject br = new JSONObject().put("link", "https://www.themoviedb.org/" + kind + "/" + id + "/watch");
                    JSONObject offers = t.getJSONObject("providers");
                    for (String type : new String[] {"flatrate", "free", "ads", "rent", "buy"})
                        if (offers.has(type)) br.put(type, providers(offers.getJSONArray(type)));
                    o.put("watch/providers", new JSONObject().put("results", new JSONObject().put("BR", br)));
                    break;
                }
                case "recommendations": {
                    JSONArray results = new JSONArray();
                    for (JSONObject r : ids(t.optJSONArray("recommendations"), kind)) results.put(r);
                    o.put("recommendations", new JSONObject().put("page", 1).put("results", results).put("total_pages", 1));
                    break;
                }
                case "videos": {
                    JSONArray videos = new JSONArray();
                    if (t.has("trailer"))
                        videos.put(new JSONObject().put("site", "YouTube").put("type", "Trailer").put("key", t.getString("trailer")).put("name", "Trailer"));
                    o.put("videos", new JSONObject().put("results", videos));
                    break;
                }
                case "reviews":
                    o.put("reviews", reviews(t));
                    break;
                case "keywords": {
                    JSONArray list = new JSONArray();
                    JSONArray kw = t.optJSONArray("keywords");
                    for (int i = 0; kw != null && i < kw.length(); i++)
                        list.put(new JSONObject().put("id", kw.getInt(i)).put("name", data.getJSONObject("keywords").getString(String.valueOf(kw.getInt(i)))));
                    o.put("keywords", new JSONObject().put(movie ? "keywords" : "results", list));
                    break;
                }
                case "release_dates":
                    o.put("release_dates", new JSONObject().put("results", new JSONArray().put(new JSONObject().put("iso_3166_1", "BR")
                            .put("release_dates", new JSONArray().put(new JSONObject().put("certification", t.optString("certification")))))));
                    break;
                case "content_ratings":
                    o.put("content_ratings", new JSONObject().put("results", new JSONArray().put(new JSONObject()
                            .put("iso_3166_1", "BR").put("rating", t.optString("rating")))));
                    break;
                case "credits": {
                    JSONArray crew = new JSONArray();
                    if (t.has("director")) crew.put(new JSONObject().put("job", "Director").put("name", t.getString("director")));
                    o.put("credits", new JSONObject().put("cast", cast).put("crew", crew));
                    break;
                }
                case "aggregate_credits":
                    o.put("aggregate_credits", new JSONObject().put("cast", cast).put("crew", new JSONArray()));
                    break;
                case "images":
                    o.put("images", images(t));
                    break;
                default:
                    break;
            }
        }
        return o;
    }

    private static JSONObject reviews(JSONObject t) throws JSONException {
        JSONArray results = new JSONArray();
        JSONArray list = t.optJSONArray("reviews");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONArray r = list.getJSONArray(i);
            results.put(new JSONObject().put("author", r.getString(0)).put("content", r.getString(1))
                    .put("author_details", new JSONObject().put("rating", r.getInt(2))));
        }
        return new JSONObject().put("results", results);
    }

    private static JSONObject images(JSONObject t) throws JSONException {
        int id = t.getInt("id");
        return new JSONObject()
                .put("backdrops", new JSONArray().put(new JSONObject().put("file_path", "/b" + id + ".jpg")
                        .put("iso_639_1", JSONObject.NULL).put("width", 1920).put("vote_average", 5.5)))
                .put("logos", new JSONArray().put(new JSONObject().put("file_path", "/l" + id + ".png").put("iso_639_1", "en")));
    }

    private Reply season(JSONObject t, String[] p, String method, JSONObject body, String session) throws JSONException {
        JSONArray seasons = t.optJSONArray("seasons");
        JSONObject season = null;
        for (int i = 0; seasons != null && i < seasons.length(); i++)
            if (String.valueOf(seasons.getJSONObject(i).getInt("season_number")).equals(p[3])) season = seasons.getJSONObject(i);
        if (season == null) return tmdbError(404, 34, NOT_FOUND);
        int id = t.getInt("id"), n = season.getInt("season_number");
        if (p.length >= 7 && p[6].equals("rating")) {
            if (!sessions.contains(session)) return tmdbError(401, 3, "Authentication failed.");
            // The method is not read here. A DELETE with no value in its body makes getDouble
            // throw, which handle turns into the 500 reply. TMDB removes the episode rating
            // instead.
            ratings.put("tv:" + id + ":" + n + ":" + p[5], body.getDouble("value"));
            return json(201, new JSONObject().put("success", true).put("status_code", 1).put("status_message", "Success."));
        }
        JSONArray episodes = new JSONArray();
        JSONArray list = season.getJSONArray("episodes");
        for (int e = 0; e < list.length(); e++) {
            JSONArray ep = list.getJSONArray(e);
            // Every episode has vote_average 8.0, while TMDB gives each episode its own average.
            episodes.put(new JSONObject().put("id", id * 10000 + n * 100 + e + 1).put("episode_number", e + 1)
                    .put("season_number", n).put("name", ep.getString(0)).put("air_date", ep.getString(1))
                    .put("runtime", ep.getInt(2)).put("overview", ep.getString(3)).put("vote_average", 8.0)
                    .put("still_path", "/s" + id + "_" + n + "_" + (e + 1) + ".jpg"));
        }
        return json(200, new JSONObject().put("id", id * 100 + n).put("name", season.getString("name"))
                .put("season_number", n).put("air_date", season.getString("air_date"))
                .put("overview", season.getString("overview")).put("poster_path", "/q" + id + "_" + n + ".jpg")
                .put("episodes", episodes));
    }

    private Reply person(String id) throws JSONException {
        JSONObject person = id.matches("\\d+") ? people.get(Integer.parseInt(id)) : null;
        if (person == null) return tmdbError(404, 34, NOT_FOUND);
        JSONArray cast = new JSONArray(), crew = new JSONArray();
        for (JSONObject t : titles.values()) {
            String kind = t.has("title") ? "movie" : "tv";
            JSONArray c = t.getJSONArray("cast");
            for (int i = 0; i < c.length(); i++)
                if (c.getJSONArray(i).getInt(0) == person.getInt("id"))
                    cast.put(item(t, kind).put("character", c.getJSONArray(i).getString(1)));
            if (person.getString("name").equals(t.optString("director")))
                crew.put(item(t, kind).put("job", "Director").put("department", "Directing"));
        }
        JSONObject o = new JSONObject(person.toString()).put("profile_path", "/h" + person.getInt("id") + ".jpg")
                .put("deathday", JSONObject.NULL)
                .put("combined_credits", new JSONObject().put("cast", cast).put("crew", crew));
        return json(200, o);
    }

    // ---- images -------------------------------------------------------------------------------

    /** /t/p/{size}/{file}: a PNG of one solid colour per file, at the size asked. */
    private static Reply image(String path) throws IOException {
        String[] p = path.split("/");
        // Every requested file, .jpg names included, comes back as a PNG of one colour sized from
        // the path, not the photo TMDB would serve.
        if (p.length < 5 || !p[1].equals("t") || !p[2].equals("p")) return new Reply(404, "text/plain", new byte[0]);
        String file = p[4];
        char shape = file.length() > 1 ? file.charAt(0) : 'b';
        int width = p[3].equals("original") ? (shape == 'b' || shape == 's' ? 1920 : 1000) : Integer.parseInt(p[3].substring(1));
        int height;
        switch (shape) {
            case 'b': case 's': height = width * 9 / 16; break;
            case 'l': height = file.startsWith("l") && file.matches("l\\d+.*") ? width / 3 : width; break;
            default: height = width * 3 / 2;
        }
        return png(width, height, file);
    }

    private static Reply png(int width, int height, String seed) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int h = seed.hashCode();
        int color = 0x303030 | (h & 0x7F7F7F) + 0x202020;
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) image.setRGB(x, y, color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return new Reply(200, "image/png", out.toByteArray());
    }

    private Reply approvePage(String path) {
        String[] p = path.split("/");
        boolean ok = p.length == 3 && p[1].equals("authenticate") && approve(p[2]);
        String html = ok ? "<html><body>Approved.</body></html>" : "<html><body>Unknown request token.</body></html>";
        return new Reply(ok ? 200 : 404, "text/html;charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    // ---- Open-Meteo ---------------------------------------------------------------------------

    private Reply forecast(Map<String, String> q) throws JSONException {
        // The weather is computed from the point and the date, not observed. A point gets one
        // weather code for every hour, and daily maxima fall by 0.5 a day. Every variable is
        // returned whatever the request lists, whereas Open-Meteo returns only the variables asked
        // for.
        double lat = Double.parseDouble(q.get("latitude")), lon = Double.parseDouble(q.get("longitude"));
        ZoneId zone = zoneAt(lat, lon);
        LocalDateTime now = LocalDateTime.now(zone);
        DateTimeFormatter minutes = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm");
        // A mild climate that cools with latitude, warmest mid-afternoon.
        double base = 28 - Math.abs(lat) / 3;
        int code = new int[] {0, 1, 2, 3, 45, 61, 80, 95}[(int) Math.floorMod(Math.round(lat * 7 + lon * 3), 8L)];
        // Day length from the sun's declination on this day of the year, centred on noon.
        double declination = Math.toRadians(-23.44 * Math.cos(2 * Math.PI / 365 * (now.getDayOfYear() + 10)));
        double cosHour = -Math.tan(Math.toRadians(lat)) * Math.tan(declination);
        int halfDay = (int) Math.round(Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, cosHour)))) * 4);
        int rise = 12 * 60 - halfDay, set = 12 * 60 + halfDay;
        JSONObject daily = new JSONObject();
        JSONArray max = new JSONArray(), min = new JSONArray(), sunrise = new JSONArray(), sunset = new JSONArray(), days = new JSONArray();
        int forecastDays = Integer.parseInt(q.getOrDefault("forecast_days", "7"));
        for (int d = 0; d < forecastDays; d++) {
            LocalDate day = now.toLocalDate().plusDays(d);
            days.put(day.toString());
            max.put(round(base + 4 - d * 0.5));
            min.put(round(base - 5 + d * 0.3));
            sunrise.put(day.atStartOfDay().plusMinutes(rise).format(minutes));
            sunset.put(day.atStartOfDay().plusMinutes(set).format(minutes));
        }
        daily.put("time", days).put("temperature_2m_max", max).put("temperature_2m_min", min).put("sunrise", sunrise).put("sunset", sunset);
        JSONObject hourly = new JSONObject();
        JSONArray time = new JSONArray(), temps = new JSONArray(), codes = new JSONArray(), isDay = new JSONArray();
        LocalDateTime hour = now.toLocalDate().atStartOfDay();
        for (int i = 0; i < forecastDays * 24; i++, hour = hour.plusHours(1)) {
            time.put(hour.format(minutes));
            temps.put(round(temperature(base, hour.getHour())));
            codes.put(code);
            int m = hour.getHour() * 60;
            isDay.put(m >= rise && m < set ? 1 : 0);
        }
        hourly.put("time", time).put("temperature_2m", temps).put("weather_code", codes).put("is_day", isDay);
        int m = now.getHour() * 60 + now.getMinute();
        JSONObject current = new JSONObject().put("time", now.withSecond(0).withNano(0).format(minutes))
                .put("temperature_2m", round(temperature(base, now.getHour()))).put("weather_code", code)
                .put("is_day", m >= rise && m < set ? 1 : 0);
        return json(200, new JSONObject().put("latitude", lat).put("longitude", lon).put("timezone", zone.getId())
                .put("current", current).put("daily", daily).put("hourly", hourly));
    }

    private static double temperature(double base, int hour) {
        return base + 4 * Math.cos((hour - 15) / 24.0 * 2 * Math.PI);
    }

    private static double round(double v) {
        return Math.round(v * 10) / 10.0;
    }

    /** The zone of the known city nearest to the point, else GMT. */
    private ZoneId zoneAt(double lat, double lon) throws JSONException {
        // Any timezone parameter is ignored. The zone comes from the first catalogue city within
        // one degree of the point, else GMT, while Open-Meteo sets the zone from the request.
        JSONArray cities = data.getJSONArray("cities");
        for (int i = 0; i < cities.length(); i++) {
            JSONObject c = cities.getJSONObject(i);
            if (Math.abs(c.getDouble("latitude") - lat) < 1 && Math.abs(c.getDouble("longitude") - lon) < 1)
                return ZoneId.of(c.getString("timezone"));
        }
        return ZoneId.of("GMT");
    }

    private Reply geocode(Map<String, String> q) throws JSONException {
        String name = q.getOrDefault("name", "").trim().toLowerCase(Locale.ROOT);
        int count = Integer.parseInt(q.getOrDefault("count", "10"));
        JSONArray results = new JSONArray();
        JSONArray cities = data.getJSONArray("cities");
        for (int i = 0; i < cities.length() && results.length() < count && name.length() >= 2; i++) {
            JSONObject c = cities.getJSONObject(i);
            if (c.getString("name").toLowerCase(Locale.ROOT).startsWith(name)) results.put(new JSONObject(c.toString()));
        }
        JSONObject o = new JSONObject().put("generationtime_ms", 0.5);
        if (results.length() > 0) o.put("results", results);
        return json(200, o);
    }

    // ---- Binance and Wikidata -----------------------------------------------------------------

    private Reply tickers(Map<String, String> q) throws JSONException {
        // Any path on this host lands here. Each symbol gets only a fixed openPrice and lastPrice
        // from the catalogue, where Binance's ticker endpoints return live prices and more fields.
        JSONArray symbols = new JSONArray(q.getOrDefault("symbols", "[]"));
        JSONArray out = new JSONArray();
        JSONObject coins = data.getJSONObject("coins");
        for (int i = 0; i < symbols.length(); i++) {
            JSONArray price = coins.optJSONArray(symbols.getString(i));
            if (price == null) return json(400, new JSONObject().put("code", -1121).put("msg", "Invalid symbol."));
            out.put(new JSONObject().put("symbol", symbols.getString(i)).put("openPrice", String.format(Locale.ROOT, "%.8f", price.getDouble(0)))
                    .put("lastPrice", String.format(Locale.ROOT, "%.8f", price.getDouble(1))));
        }
        return json(200, out);
    }

    private Reply wikidata(String path, Map<String, String> q) throws JSONException {
        if (path.equals("/w/api.php")) {
            JSONArray search = new JSONArray();
            // Only srsearch is read, and only a haswbstatement whose property is P4947 is looked
            // up as a movie id. Any other property is taken as a show id, where Wikidata would run
            // a full search.
            String[] statement = q.getOrDefault("srsearch", "").replace("haswbstatement:", "").split("=");
            if (statement.length == 2) {
                JSONObject t = statement[0].equals("P4947") ? titles.get(Integer.parseInt(statement[1]))
                        : titles.get(-Integer.parseInt(statement[1]));
                if (t != null && t.has("wikidata")) search.put(new JSONObject().put("title", t.getString("wikidata")));
            }
            return json(200, new JSONObject().put("query", new JSONObject().put("search", search)));
        }
        String prefix = "/wiki/Special:EntityData/";
        if (path.startsWith(prefix) && path.endsWith(".json")) {
            String qid = path.substring(prefix.length(), path.length() - 5);
            for (JSONObject t : titles.values()) {
                if (!qid.equals(t.optString("wikidata"))) continue;
                JSONObject claims = new JSONObject();
                // Only the P1874 claim is ever returned. Wikidata's entity data also holds every
                // other claim, the labels and more.
                if (t.has("netflix"))
                    claims.put("P1874", new JSONArray().put(new JSONObject().put("mainsnak", new JSONObject()
                            .put("datavalue", new JSONObject().put("value", t.getString("netflix")).put("type", "string")))));
                return json(200, new JSONObject().put("entities", new JSONObject().put(qid, new JSONObject().put("claims", claims))));
            }
        }
        return json(404, new JSONObject().put("error", "not found"));
    }
}
