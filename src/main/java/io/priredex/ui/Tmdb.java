/*
 * Wraps the TMDB v3 HTTP API for the app. get() serves JSON through a 30-minute in-memory LRU map
 * and a per-route-TTL file cache under cache/tmdb, and falls back to an expired file when the
 * network call fails; post() and call() make the raw requests with the key from Prefs. titles()
 * turns result arrays into Title cards and skips items without an image. Sign-in keeps a session
 * id, account id and username in the "tmdb" SharedPreferences; visitors' watchlist, seen titles
 * and seen episodes live in that same file. get() only uses the disk layer after init() has set
 * the cache directory; before that, caching is in memory only.
 */
package io.priredex.ui;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Cliente do TMDB v3: catálogo, conta e listas locais. */
final class Tmdb {

    static final String API = "https://api.themoviedb.org/3";
    static final String POSTER = "https://image.tmdb.org/t/p/w342";
    static final String LOGO = "https://image.tmdb.org/t/p/w92";
    static final String REGION = "BR";

    private Tmdb() {}

    /**
     * call() throws an IOException when this is false, so it is the check to make before any
     * request.
     */
    static boolean hasKey() { return !Prefs.tmdbKey().isEmpty(); }

    /** Idioma do app controla o idioma de capa/sinopse do TMDB. */
    static String lang() {
        // Any language code not listed here falls back to en-US, so catalogue text for it comes
        // back in English.
        switch (Ui.language) {
            case "de": return "de-DE";
            case "es": return "es-ES";
            case "pt": return "pt-BR";
            case "ru": return "ru-RU";
            default: return "en-US";
        }
    }
    static final String BACKDROP = "https://image.tmdb.org/t/p/w1280";
    static final String PROFILE = "https://image.tmdb.org/t/p/w185";

    /** TTL do cache em disco por tipo de rota (0 = não grava em disco). */
    private static long ttl(String path) {
        // The first matching rule wins, and path here already carries the language parameter. For
        // example "/tv/1/season/2?language=pt-BR" gets 7 days, "/movie/top_rated" gets 7 days, and
        // "/movie/550" matches nothing and gets 12 hours. A return of 0 makes get() skip the disk
        // entirely.
        if (path.contains("session_id")) return 0;                        // rotas com sessão: nunca vão pro disco
        if (path.startsWith("/search/")) return 3_600_000L;               // 1h
        if (path.startsWith("/trending/") || path.startsWith("/discover/")
            || path.contains("/now_playing") || path.contains("/upcoming")
            || path.contains("/airing_today") || path.contains("/on_the_air")
            || path.contains("/recommendations")) return 3 * 3_600_000L;  // 3h
        if (path.contains("/images") || path.startsWith("/person/")
            || path.startsWith("/collection/") || path.contains("/season/")
            || path.startsWith("/watch/providers")
            || path.contains("/top_rated")) return 7 * 24 * 3_600_000L;   // 7d
        return 12 * 3_600_000L;                                           // 12h
    }

    /** GET JSON com cache em duas camadas: memória + disco em cache/.
     *  Rotas com session_id não são gravadas em disco. */
    static JSONObject get(String path) throws IOException, JSONException {
        // The language parameter is added unless the caller already set one, using "&" after an
        // existing query. "/movie/550" becomes "/movie/550?language=en-US". The result is the key
        // for both cache layers, so each language is cached separately.
        String p = path + (path.contains("language=") ? "" : (path.contains("?") ? "&" : "?") + "language=" + lang());
        long t0 = System.currentTimeMillis();
        synchronized (CACHE) {
            Object[] e = CACHE.get(p);
            // A memory hit younger than 30 minutes returns the stored JSONObject itself, with no
            // network or disk access.
            if (e != null && t0 - (long) e[0] < TTL) return (JSONObject) e[1];
        }
        long ttl = ttl(p);
        // The file name is the hex hash of the full key joined to the key's length. f stays null
        // before init() and for session routes, which turns off both the disk read and the stale
        // fallback.
        File f = disk == null || ttl == 0 ? null : new File(disk, Integer.toHexString(p.hashCode()) + "-" + p.length() + ".json");
        // A fresh disk copy is put back into memory stamped with t0, so the 30-minute memory
        // window restarts from now.
        if (f != null && f.isFile() && t0 - f.lastModified() < ttl) {
            try {
                JSONObject o = new JSONObject(Tmdb.readAll(new FileInputStream(f)));
                synchronized (CACHE) { CACHE.put(p, new Object[]{t0, o}); }
                return o;
            } catch (IOException | JSONException ignored) {}
        }
        String body;
        // A missing TMDB key also ends up here as an IOException, so without a key any cached file
        // is still served.
        try { body = call("GET", p, null); }
        catch (IOException net) {                       // offline: serve o disco mesmo vencido
            // The stale copy is not put into memory, so the next get() tries the network again.
            // When f is null, the network error is rethrown.
            if (f != null && f.isFile()) try {
                return new JSONObject(Tmdb.readAll(new FileInputStream(f)));
            } catch (IOException | JSONException ignored) {}
            throw net;
        }
        JSONObject r = new JSONObject(body);
        synchronized (CACHE) { CACHE.put(p, new Object[]{t0, r}); }
        // The raw body is written rather than the parsed object. The file's lastModified then
        // gives its age for both ttl() and prune().
        if (f != null) try (FileOutputStream o = new FileOutputStream(f)) {
            o.write(body.getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {}
        return r;
    }

    /** pressão de memória: a camada de disco em cache/ continua servindo. */
    static void trimMemory() { synchronized (CACHE) { CACHE.clear(); } }

    // cache em cache/tmdb
    private static final long TTL = 30 * 60_000L;                       // memória: [t0, JSONObject]
    /**
     * Access order (true) lets each get() move an entry to the recent end. removeEldestEntry then
     * evicts the least recently used entry once there are more than 60.
     */
    private static final Map<String, Object[]> CACHE = new LinkedHashMap<String, Object[]>(64, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, Object[]> e) { return size() > 60; }
    };
    /**
     * The quota applies to the whole cache/tmdb directory and is enforced only by prune() when
     * init() runs.
     */
    private static final long DISK_MAX = 24 * 1024 * 1024;              // cota do cache/tmdb
    /**
     * Stays null until init(). get() treats null as "no disk layer".
     */
    private static File disk;

    /** cria cache/tmdb e poda arquivos > 14d ou > 24 MB (mais antigos primeiro). Chamado uma vez. */
    static synchronized void init(android.content.Context c) {
        // Repeat calls return here, so the prune thread starts only once per process.
        if (disk != null) return;
        disk = new File(c.getApplicationContext().getCacheDir(), "tmdb");
        disk.mkdirs();
        // Pruning lists and deletes files, so it runs off the caller's thread. get() can use the
        // directory at the same time.
        new Thread(Tmdb::prune, "tmdb-prune").start();
    }

    private static void prune() {
        File[] fs = disk.listFiles();
        if (fs == null) return;
        // keep is 18 MB. Once the total passes 24 MB, files are deleted down to 18 MB, which
        // leaves 6 MB of headroom before the next prune has work to do.
        long now = System.currentTimeMillis(), total = 0, keep = DISK_MAX - 6 * 1024 * 1024;
        List<File> live = new ArrayList<>();
        for (File f : fs) {
            // Files older than 14 days are deleted whatever the total size and do not count toward
            // it.
            if (now - f.lastModified() > 14 * 24 * 3_600_000L) { f.delete(); continue; }
            total += f.length();
            live.add(f);
        }
        if (total <= DISK_MAX) return;
        // Oldest first by lastModified. With 30 MB of live files, the oldest are deleted one by
        // one until the running total is at or below 18 MB.
        live.sort((a, b) -> Long.compare(a.lastModified(), b.lastModified()));
        for (File f : live) {                       // remove os mais antigos até ficar abaixo do alvo
            if (total <= keep) break;
            total -= f.length();
            f.delete();
        }
    }

    // POST com JSON de resposta
    static JSONObject post(String path, JSONObject body) throws IOException, JSONException {
        // A null body is sent as "{}", so every POST carries a JSON body and Content-Type header.
        return new JSONObject(call("POST", path, body == null ? "{}" : body.toString()));
    }

    /** requisição genérica. v4 (token JWT) vai no header; chave v3 no query param. */
    private static String call(String method, String path, String jsonBody) throws IOException {
        String key = Prefs.tmdbKey();
        if (key.isEmpty()) throw new IOException(Ui.tr("sem chave do TMDB", "no TMDB key"));
        // A key starting with "eyJ" goes in an Authorization Bearer header. Any other key is
        // appended as the api_key query parameter.
        boolean bearer = key.startsWith("eyJ");
        String url = API + path
            + (bearer ? "" : (path.contains("?") ? "&" : "?") + "api_key=" + URLEncoder.encode(key, "UTF-8"));
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Connect times out after 8 s and read after 10 s. Both surface as IOException, which
        // get() answers with the stale disk copy.
        c.setConnectTimeout(8000);
        c.setReadTimeout(10000);
        c.setRequestMethod(method);
        c.setRequestProperty("Accept", "application/json");
        if (bearer) c.setRequestProperty("Authorization", "Bearer " + key);
        if (jsonBody != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json;charset=utf-8");
            // The body must be written before getResponseCode(), which sends the request.
            try (OutputStream o = c.getOutputStream()) { o.write(jsonBody.getBytes(StandardCharsets.UTF_8)); }
        }
        int code = c.getResponseCode();
        // For error statuses the body comes from the error stream, which can be null; the body is
        // then "".
        InputStream is = code < 400 ? c.getInputStream() : c.getErrorStream();
        String body = is == null ? "" : readAll(is);
        c.disconnect();
        // For a 404 whose JSON has a status_message, the error reads "TMDB 404: " followed by that
        // message. An unparsable body leaves only a trailing ": ".
        if (code >= 400) throw new IOException("TMDB " + code + (body.isEmpty() ? "" :
                ": " + new JSONObjectSafe(body).message()));
        return body;
    }

    static String readAll(InputStream in) throws IOException { return new String(readBytes(in), StandardCharsets.UTF_8); }

    static byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        byte[] b = new byte[16384];
        // Reads until read() no longer returns a positive count, then closes the stream itself.
        // Callers such as get() therefore pass streams they never close.
        for (int n; (n = in.read(b)) > 0; ) o.write(b, 0, n);
        in.close();
        return o.toByteArray();
    }

    /** Item de catálogo unificado (filme, série ou pessoa), já no formato dos cards. */
    static final class Title {
        /**
         * For a person, poster holds profile_path, backdrop is "", year holds known_for_department
         * and vote holds popularity.
         */
        final String kind, name, poster, backdrop, year;
        final double vote;
        final int id;
        /**
         * Only titles() fills these; Titles rebuilt by local() keep the empty defaults.
         */
        String overview = "", lang = "", date = "";           // date = data completa
        int[] genres = new int[0];                            // ids dos gêneros
        Title(String kind, int id, String name, String poster, String backdrop, String year, double vote) {
            this.kind = kind; this.id = id; this.name = name; this.poster = poster;
            this.backdrop = backdrop; this.year = year; this.vote = vote;
        }
        /**
         * A movie with id 550 gives "movie:550". Local lists and the seen cache match items by
         * this string.
         */
        String key() { return kind + ":" + id; }              // chave canônica (lista/vistos/watchlist)
    }

    /** Lê o array "results" do TMDB já filtrando itens sem capa. Cada item pode trazer
     *  o próprio "media_type"; defaultType vale para endpoints que não o enviam. */
    static List<Title> titles(JSONObject root, String defaultType) { return titles(root, "results", defaultType); }

    /** como titles(root, defaultType) mas lendo o array indicado por field. */
    static List<Title> titles(JSONObject root, String field, String defaultType) {
        // A missing array yields an empty list. Null entries, media types other than movie, tv and
        // person, and entries without an image are skipped.
        List<Title> out = new ArrayList<>();
        JSONArray a = root.optJSONArray(field);
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o == null) continue;
            String type = o.optString("media_type", defaultType);
            if ("person".equals(type)) {
                String poster = o.optString("profile_path", "");
                // org.json returns the string "null" for a JSON null, so that is treated like a
                // missing path.
                if (poster.isEmpty() || "null".equals(poster)) continue;
                out.add(new Title("person", o.optInt("id"), o.optString("name"), poster, "",
                        o.optString("known_for_department", ""), o.optDouble("popularity", 0)));
                continue;
            }
            if (!"movie".equals(type) && !"tv".equals(type)) continue;    // item fora de filme/série
            String poster = o.optString("poster_path", "");
            if (poster.isEmpty() || "null".equals(poster)) continue;
            // Movies use title and release_date; series use name and first_air_date.
            String name = o.optString(type.equals("movie") ? "title" : "name");
            String date = o.optString(type.equals("movie") ? "release_date" : "first_air_date", "");
            Title item = new Title(type, o.optInt("id"), name, poster, o.optString("backdrop_path", ""),
                    date.length() >= 4 ? date.substring(0, 4) : "", o.optDouble("vote_average", 0));
            item.overview = o.optString("overview", "");
            item.lang = o.optString("original_language", "");
            item.date = date;
            JSONArray g = o.optJSONArray("genre_ids");
            // genre_ids are copied in order. Non-integer entries become 0 through optInt.
            if (g != null) { item.genres = new int[g.length()]; for (int k = 0; k < g.length(); k++) item.genres[k] = g.optInt(k); }
            out.add(item);
        }
        return out;
    }

    // ── conta: autenticação + listas (v3 + session id) ──
    private static SharedPreferences sp(Context c) { return c.getSharedPreferences("tmdb", Context.MODE_PRIVATE); }

    static String session(Context c) { return sp(c).getString("session", ""); }

    static int account(Context c) { return sp(c).getInt("account", 0); }

    static String accountName(Context c) { return sp(c).getString("name", ""); }

    /**
     * Both a session id and a non-zero account id are required. A half-written state counts as
     * signed out.
     */
    static boolean signedIn(Context c) { return !session(c).isEmpty() && account(c) != 0; }

    /** passo 1 do login: token de requisição → tela de autorização no navegador. */
    static String requestToken() throws IOException, JSONException {
        // The token has to be approved by the user on the TMDB site before finishSignIn() can
        // exchange it.
        return new JSONObject(call("GET", "/authentication/token/new", null)).getString("request_token");
    }

    /** passo 2 (após o usuário autorizar no site): vira sessão. Retorna false se ainda não autorizou. */
    static boolean finishSignIn(Context c, String requestToken) throws IOException, JSONException {
        String sid;
        // Until the token is approved, the request fails with an HTTP error. Any IOException here,
        // network errors included, is reported as false and not thrown.
        try { sid = post("/authentication/session/new", new JSONObject().put("request_token", requestToken))
                .optString("session_id"); }
        catch (IOException notAuthorized) { return false; }
        if (sid.isEmpty()) return false;
        // Account id and username are fetched before anything is saved. If getInt("id") throws, no
        // session is stored.
        JSONObject me = new JSONObject(call("GET", "/account?session_id=" + sid, null));
        sp(c).edit().putString("session", sid).putInt("account", me.getInt("id"))
                .putString("name", me.optString("username")).apply();
        return true;
    }

    static void signOut(Context c) {
        String sid = session(c);
        // clear() empties the whole "tmdb" file: the visitor lists "list" and "seen" and the
        // seen-episode set, as well as the session.
        sp(c).edit().clear().apply();
        // Local state is cleared first. The server-side session delete runs on its own thread, and
        // its failures are ignored.
        if (!sid.isEmpty()) new Thread(() -> {
            try { call("DELETE", "/authentication/session", new JSONObject().put("session_id", sid).toString()); }
            catch (Exception ignored) {}
        }).start();
    }

    // ── listas ──
    static java.util.List<Title> watchlist(Context c) throws IOException, JSONException {
        // Visitors get the local "list" array, newest first.
        if (!signedIn(c)) return local(c, "list");
        java.util.List<Title> out = new java.util.ArrayList<>();
        // The URL uses "tv" and "movies", while the Title kind uses "movie". Series are listed
        // first, then movies, with no page parameter.
        for (String type : new String[]{"tv", "movies"}) {
            JSONObject r = new JSONObject(call("GET", "/account/" + account(c) + "/watchlist/" + type
                    + "?session_id=" + session(c) + "&language=" + lang() + "&sort_by=created_at.desc", null));
            out.addAll(titles(r, type.equals("tv") ? "tv" : "movie"));
        }
        return out;
    }

    static boolean inWatchlist(Context c, String kind, int id) {
        if (!signedIn(c)) return localHas(c, "list", kind + ":" + id);
        try {
            // Any failure, network or parse, reports the title as not in the watchlist.
            JSONObject r = new JSONObject(call("GET", "/" + kind + "/" + id + "/account_states?session_id=" + session(c), null));
            return r.optBoolean("watchlist");
        } catch (Exception ignored) { return false; }
    }

    static void setWatchlist(Context c, Title t, boolean on) throws IOException, JSONException {
        if (!signedIn(c)) { localSet(c, "list", t, on); return; }
        post("/account/" + account(c) + "/watchlist?session_id=" + session(c),
                new JSONObject().put("media_type", t.kind).put("media_id", t.id).put("watchlist", on));
    }

    // ── avaliação + estados ──
    static void rate(Context c, Title t, int stars) throws IOException, JSONException {
        post("/" + t.kind + "/" + t.id + "/rating?session_id=" + session(c), new JSONObject().put("value", stars));
    }
    /** favorite + watchlist + rated do TMDB v3 de um título de uma vez. Visitante: {}. */
    static JSONObject states(Context c, String kind, int id) {
        // Visitors and failed requests both get an empty object, so ratingOf() returns 0 for them.
        if (!signedIn(c)) return new JSONObject();
        try { return new JSONObject(call("GET", "/" + kind + "/" + id + "/account_states?session_id=" + session(c), null)); }
        catch (Exception e) { return new JSONObject(); }
    }
    /**
     * "rated" is an object only when the title has a rating; any other value gives 0. A value of
     * 7.5 rounds to 8.
     */
    static int ratingOf(JSONObject st) { JSONObject r = st.optJSONObject("rated"); return r == null ? 0 : (int) Math.round(r.optDouble("value")); }
    static void setFavorite(Context c, Title t, boolean on) throws IOException, JSONException {
        post("/account/" + account(c) + "/favorite?session_id=" + session(c),
                new JSONObject().put("media_type", t.kind).put("media_id", t.id).put("favorite", on));
    }
    static void unrate(Context c, Title t) throws IOException {
        // The response body is discarded. Only an HTTP error or network failure surfaces, as
        // IOException.
        call("DELETE", "/" + t.kind + "/" + t.id + "/rating?session_id=" + session(c), null);
    }
    /** nota um episódio (série→temporada→episódio da API v3). */
    static void rateEpisode(Context c, int showId, int season, int episode, int stars) throws IOException, JSONException {
        // The episode path nests series id, season number and episode number; stars is sent as
        // "value".
        post("/tv/" + showId + "/season/" + season + "/episode/" + episode + "/rating?session_id=" + session(c),
                new JSONObject().put("value", stars));
    }

    // ── conta v3, só leitura ──
    static java.util.List<Title> accountList(Context c, String kind) throws IOException, JSONException {
        java.util.List<Title> out = new java.util.ArrayList<>();
        // kind becomes the path segment between the account id and the media type. Both media
        // types are fetched as in watchlist().
        if (!signedIn(c)) return out;                                   // visitante: lista vazia
        for (String type : new String[]{"tv", "movies"}) {
            JSONObject r = new JSONObject(call("GET", "/account/" + account(c) + "/" + kind + "/" + type
                    + "?session_id=" + session(c) + "&language=" + lang() + "&sort_by=created_at.desc", null));
            out.addAll(titles(r, type.equals("tv") ? "tv" : "movie"));
        }
        return out;
    }
    /** nomes+ids das listas personalizadas do usuário ([id, name, count]). */
    static java.util.List<String[]> lists(Context c) throws IOException, JSONException {
        java.util.List<String[]> out = new java.util.ArrayList<>();
        JSONArray a = new JSONObject(call("GET", "/account/" + account(c) + "/lists?session_id=" + session(c), null))
                .optJSONArray("results");
        for (int i = 0; a != null && i < a.length(); i++) {
            // getJSONObject throws on a non-object entry, unlike titles(), which skips it.
            JSONObject l = a.getJSONObject(i);
            // Each entry is {id, name, item_count}, all as strings. A missing count becomes "0".
            out.add(new String[]{String.valueOf(l.getInt("id")), l.optString("name"), String.valueOf(l.optInt("item_count"))});
        }
        return out;
    }
    /** cria uma lista no TMDB v3 → id. */
    static String createList(Context c, String name) throws IOException, JSONException {
        // The new list's numeric list_id comes back as a string, the same form as the ids from
        // lists().
        return String.valueOf(post("/list?session_id=" + session(c),
                new JSONObject().put("name", name).put("description", "").put("language", "pt")).getInt("list_id"));
    }

    /** adiciona um item numa lista do usuário no TMDB v3. */
    static void addToList(Context c, String listId, int mediaId) throws IOException, JSONException {
        // Only media_id is sent, with no media type.
        post("/list/" + listId + "/add_item?session_id=" + session(c), new JSONObject().put("media_id", mediaId));
    }

    /**
     * Seen titles are always local, even when signed in.
     */
    static java.util.List<Title> seen(Context c) { return local(c, "seen"); }

    // ── episódios vistos: um conjunto "showId:temporada:episódio" no prefs ──
    static boolean episodeSeen(Context c, int showId, int season, int episode) {
        // Keys look like "1399:1:3" for series, season and episode.
        return sp(c).getStringSet("episodes", new HashSet<>()).contains(showId + ":" + season + ":" + episode);
    }

    static void setEpisodeSeen(Context c, int showId, int season, int episode, boolean on) {
        // The set from getStringSet is copied because Android does not allow changing that
        // instance in place.
        Set<String> s = new HashSet<>(sp(c).getStringSet("episodes", new HashSet<>()));
        String key = showId + ":" + season + ":" + episode;
        if (on) s.add(key); else s.remove(key);
        sp(c).edit().putStringSet("episodes", s).apply();
    }

    // ── vistos ──
    // cache em memória sincronizado com o prefs: reconstruído quando o JSON salvo muda.
    private static final Set<String> SEEN = new HashSet<>();
    /**
     * Holds the raw JSON that SEEN was last built from. It starts null, so the first isSeen() call
     * always builds the set.
     */
    private static String seenRaw;

    static boolean isSeen(Context c, String kind, int id) {
        String raw = sp(c).getString("seen", "[]");
        synchronized (SEEN) {
            // Every localSet() rewrites the "seen" string, so the next call sees a different
            // string and rebuilds the set.
            if (!raw.equals(seenRaw)) {                  // conteúdo mudou: reconstrói o cache
                SEEN.clear();
                for (Title t : local(c, "seen")) SEEN.add(t.key());
                seenRaw = raw;
            }
            return SEEN.contains(kind + ":" + id);
        }
    }

    static void setSeen(Context c, Title t, boolean on) { localSet(c, "seen", t, on); }

    // listas locais (visitante), até 200 itens, mais recentes primeiro
    private static java.util.List<Title> local(Context c, String field) {
        java.util.List<Title> out = new java.util.ArrayList<>();
        try {
            // On malformed JSON the loop stops at the bad entry. Items parsed before it are still
            // returned.
            JSONArray a = new JSONArray(sp(c).getString(field, "[]"));
            for (int i = 0; i < a.length(); i++) { JSONObject o = a.getJSONObject(i);
                out.add(new Title(o.getString("kind"), o.getInt("id"), o.optString("name"),
                        o.optString("poster"), o.optString("backdrop"), o.optString("year"), o.optDouble("vote", 0))); }
        } catch (JSONException ignored) {}
        return out;
    }
    private static boolean localHas(Context c, String field, String key) {
        for (Title t : local(c, field)) if (t.key().equals(key)) return true;
        return false;
    }
    private static void localSet(Context c, String field, Title t, boolean on) {
        java.util.List<Title> cur = local(c, field);
        // Removing any entry with the same key and then adding at index 0 moves a re-added title
        // to the front without duplicates.
        cur.removeIf(x -> x.key().equals(t.key()));
        if (on) cur.add(0, t);
        JSONArray a = new JSONArray();
        try {
            // Only the first 200 entries are written, so the oldest drop off the end. Overview,
            // date and genres are not stored.
            for (Title x : cur.subList(0, Math.min(cur.size(), 200)))
                a.put(new JSONObject().put("kind", x.kind).put("id", x.id).put("name", x.name)
                        .put("poster", x.poster).put("backdrop", x.backdrop).put("year", x.year).put("vote", x.vote));
        } catch (JSONException ignored) {}
        sp(c).edit().putString(field, a.toString()).apply();
    }

    /**
     * Pulls status_message out of an error body without throwing. It returns "" for an unparsable
     * body or a missing field.
     */
    private static final class JSONObjectSafe {
        private final String body;

        JSONObjectSafe(String b) { body = b; }

        String message() {
            try { return new JSONObject(body).optString("status_message", ""); }
            catch (JSONException e) { return ""; }
        }
    }
}
