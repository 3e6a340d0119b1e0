package io.priredex.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;

/**
 * Streaming recommendations from TMDB for the home screen. The list is refetched when the period
 * of the day (manhã/tarde/noite) changes, when it gets old, or when the key, region, installed
 * services or language change; in between, the shown picks rotate by the hour inside the list.
 *
 * Only active with a TMDB API key configured — see Prefs.
 */
final class Recs {
    private static final String API = "https://api.themoviedb.org/3";
    private static final String IMAGES = "https://image.tmdb.org/t/p/original";

    /** Longest a list is kept before it is fetched again. */
    private static final long LIST_EVERY = 6 * 3600_000L;
    private static final int CACHE_VERSION = 3;

    /** Day periods. */
    private static final int MANHA = 0, TARDE = 1, NOITE = 2;

    /** Themed captions, indexed by period. */
    static final String[] PERIOD_LABEL = {"PARA ESTA MANHÃ", "PARA ESTA TARDE", "PARA ESTA NOITE"};
    static final String[] PERIOD_LABEL_RU = {"ЭТИМ УТРОМ", "СЕГОДНЯ ДНЁМ", "СЕГОДНЯ ВЕЧЕРОМ"};
    static final String[] PERIOD_LABEL_EN = {"THIS MORNING", "THIS AFTERNOON", "TONIGHT"};
    static final String[] PERIOD_LABEL_ES = {"PARA ESTA MAÑANA", "PARA ESTA TARDE", "PARA ESTA NOCHE"};
    static final String[] PERIOD_LABEL_DE = {"HEUTE MORGEN", "HEUTE NACHMITTAG", "HEUTE ABEND"};

    /**
     * Streaming services and the TV's own apps for them:
     * [provider-name match, app id, package]. When several match, the one with its app
     * installed wins.
     */
    private static final String[][] SERVICES = {
            {"netflix", "netflix", "com.netflix.ninja"},
            {"prime video", "prime", "com.amazon.amazonvideo.livingroom"},
            {"disney", "disney", "com.disney.disneyplus"},
            {"hulu", "hulu", "com.hulu.livingroomplus"},
            {"paramount", "paramount", "com.cbs.ott"},
            {"peacock", "peacock", "com.peacocktv.peacockandroid"},
            {"globoplay", "globoplay", "com.globo.globotv"},
            {"max", "max", "com.wbd.stream"},
            {"max", "max", "com.hbo.hbonow"},
            {"apple tv", "appletv", "com.apple.atve.androidtv.appletv"},
    };

    /** Display names by app id: "Netflix" instead of "netflix". */
    private static final Map<String, String> SERVICE_NAME = new HashMap<>();

    static {
        SERVICE_NAME.put("netflix", "Netflix");
        SERVICE_NAME.put("prime", "Prime Video");
        SERVICE_NAME.put("disney", "Disney+");
        SERVICE_NAME.put("hulu", "Hulu");
        SERVICE_NAME.put("paramount", "Paramount+");
        SERVICE_NAME.put("peacock", "Peacock");
        SERVICE_NAME.put("globoplay", "Globoplay");
        SERVICE_NAME.put("max", "Max");
        SERVICE_NAME.put("appletv", "Apple TV");
    }

    /** Region for the provider lookups. Hardcoded to BR for now. */
    private static final String REGION = "BR";

    /** Portuguese names for English TMDB genre names. */
    private static final String[][] GENRES_PT = {
            {"Action & Adventure", "Ação e Aventura"}, {"Sci-Fi & Fantasy", "Ficção Científica e Fantasia"},
            {"War & Politics", "Guerra e Política"}, {"Kids", "Infantil"},
            {"News", "Notícias"}, {"Soap", "Novela"}, {"Talk", "Entrevistas"},
    };

    /** Spanish names for English TMDB genre names. */
    private static final String[][] GENRES_ES = {
            {"Action & Adventure", "Acción y Aventura"}, {"Sci-Fi & Fantasy", "Ciencia ficción y Fantasía"},
            {"War & Politics", "Guerra y Política"}, {"Kids", "Infantil"},
            {"News", "Noticias"}, {"Soap", "Telenovela"}, {"Talk", "Entrevistas"},
    };

    /** German names for English TMDB genre names. */
    private static final String[][] GENRES_DE = {
            {"Action & Adventure", "Action & Abenteuer"}, {"War & Politics", "Krieg & Politik"},
            {"Kids", "Kinder"}, {"News", "Nachrichten"},
            {"Soap", "Seifenoper"}, {"Talk", "Talkshow"},
    };

    /** Decoded backdrops by path, oldest first; loadImage keeps only a few. */
    private final Map<String, Backdrop> images = new LinkedHashMap<>();

    /** Backdrops with a load in flight, so they aren't queued twice. */
    private final Set<String> pending = new HashSet<>();

    static synchronized Recs get(Context context) {
        if (instance == null) instance = new Recs(context.getApplicationContext());
        return instance;
    }

    /** Trims the decoded images of the instance, if one was ever created. */
    static synchronized void trimLoaded() {
        if (instance != null) instance.trim();
    }

    /** The current list of picks. */
    private volatile List<Pick> picks = new ArrayList<>();
    private final List<Listener> listeners = new ArrayList<>();

    private final Context context;
    private static Recs instance;

    private final SharedPreferences cache;
    private final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());

    private volatile int period = -1;
    private volatile long listAt, keyStamp;
    private volatile boolean fetching, light;

    /** Last failure and when it happened, so a broken run isn't retried right away. */
    private volatile String error = "";
    private volatile long failedAt;
    private static final long RETRY_EVERY = 10 * 60_000L;

    private Recs(Context context) {
        this.context = context;
        cache = context.getSharedPreferences("recs", Context.MODE_PRIVATE);
        // The version key is rewritten right after clearing, so the clear happens once per version
        // change, not on every start.
        if (cache.getInt("version", 0) != CACHE_VERSION) {
            // A cache from another version is dropped whole.
            cache.edit().clear().putInt("version", CACHE_VERSION).apply();
        }
        try {
            String raw = cache.getString("picks", null);
            if (raw != null) picks = parse(new JSONArray(raw));
            period = cache.getInt("period", -1);
            listAt = cache.getLong("listAt", 0);
            // Without a stored language, it falls back to the boolean "english" key, then to "pt".
            listLanguage = cache.getString("language",
                    cache.getBoolean("english", false) ? "en" : "pt");
            keyStamp = cache.getLong("keyStamp", 0);
        } catch (Exception ignored) {
        }
    }

    /** The language the current list was fetched in. */
    private volatile String listLanguage = "";

    private static final int TARDE_HOUR = 12, NOITE_HOUR = 18;

    /** Listeners are told on the main thread whenever a fetch ends or a backdrop gets ready. */
    void addListener(Listener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /** True when there's a TMDB key. */
    static boolean hasKey(Context context) {
        return !Prefs.tmdbKey().isEmpty();
    }

    /** The last run's status as written by writeStatus; empty without a key or a status file. */
    static org.json.JSONObject status(Context context) {
        java.io.File file = new java.io.File(context.getFilesDir(), "recs-status.json");
        if (!file.exists() || !hasKey(context)) return new org.json.JSONObject();
        try (java.io.FileInputStream in = new java.io.FileInputStream(file)) {
            return new org.json.JSONObject(read(in));
        } catch (Exception e) {
            return new org.json.JSONObject();
        }
    }

    private void writeStatus() {
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(
                new java.io.File(context.getFilesDir(), "recs-status.json"))) {
            out.write(new org.json.JSONObject()
                    .put("count", picks.size())
                    .put("error", error)
                    .put("at", System.currentTimeMillis())
                    .toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignored) {
        }
    }

    /** Last error — empty when the run was fine. */
    String error() {
        return error;
    }

    /** Themed caption for the current period. */
    static String periodLabel() {
        final String[] labels = Ui.ru ? PERIOD_LABEL_RU : Ui.es ? PERIOD_LABEL_ES
                : Ui.de ? PERIOD_LABEL_DE : Ui.en ? PERIOD_LABEL_EN : PERIOD_LABEL;
        return labels[period(System.currentTimeMillis())];
    }

    private static int period(long at) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(at);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        // Hours 5–11 are morning, 12–17 afternoon, and 18–4 night, so midnight to 4 a.m. still
        // counts as night.
        return hour >= 5 && hour < TARDE_HOUR ? MANHA : hour >= TARDE_HOUR && hour < NOITE_HOUR ? TARDE : NOITE;
    }

    /** Up to three picks for right now (empty without a key or data). */
    List<Pick> now() {
        return now(null);
    }

    /** Up to three picks for right now, of the given kind (movie/tv) when one is asked for.
     *  Detailed picks count only when their service app is installed. */
    List<Pick> now(String wantedKind) {
        List<Pick> pool = new ArrayList<>();
        if (!hasKey(context)) return pool;
        // Installed state per package, looked up once per call.
        Map<String, Boolean> installed = new HashMap<>();
        for (Pick p : picks) {
            if (wantedKind != null && !wantedKind.equals(p.kind)) continue;
            // A detailed pick with no package has no app on this TV, so it is left out. Picks not
            // yet detailed stay in the pool so they can be shown and then detailed.
            if (p.detailed && (p.pkg == null
                    || !installed.computeIfAbsent(p.pkg, this::installed))) continue;
            pool.add(p);
        }
        if (pool.isEmpty()) return pool;
        long epoch = System.currentTimeMillis() / 3_600_000L;
        // Rotates by the hour; at most one title per franchise.
        List<Pick> out = new ArrayList<>();
        java.util.Set<String> seen = new java.util.HashSet<>();
        for (int i = 0; i < pool.size() && out.size() < 3; i++) {
            // The start moves by 3 every hour, so each hour shows the next three entries of the
            // pool. With a pool of 10 in epoch hour 5, the indices are 15%10=5, 6, 7. Taking the
            // product in long keeps it from overflowing int.
            Pick p = pool.get((int) ((3L * epoch + i) % pool.size()));
            // Titles sharing a franchise are skipped. Because of this, fewer than three picks can
            // come back even when the pool has three or more.
            if (seen.add(franchise(p.title))) out.add(p);
        }
        return out;
    }

    /** The title up to the first colon or " - ", lowercased, so sequels count as one. */
    private static String franchise(String title) {
        String t = title == null ? "" : title.toLowerCase(Locale.ROOT);
        int cut = t.indexOf(':');
        if (cut < 0) cut = t.indexOf(" - ");
        // A colon or " - " at position 0 doesn't cut, so the whole title is kept as the key.
        return (cut > 0 ? t.substring(0, cut) : t).trim();
    }

    /** Nome legível do serviço ("Netflix", "Prime Video"). */
    static String serviceName(Pick pick) {
        return pick == null || pick.app == null ? "" : SERVICE_NAME.containsKey(pick.app)
                ? SERVICE_NAME.get(pick.app) : pick.app;
    }

    /** The decoded backdrop for this pick, or null while it's being loaded — listeners are
     *  told once it's ready. */
    Backdrop backdrop(Pick pick) {
        if (pick == null || pick.backdrop == null) return null;
        String key = pick.backdrop;
        synchronized (images) {
            Backdrop got = images.get(key);
            if (got != null) return got;
            // Still on the way from an earlier call?
            if (!pending.add(key)) return null;
        }
        ioExecutor.execute(() -> {
            try {
                loadImage(pick);
            } finally {
                // The key is removed from pending even when loadImage throws or returns early, so
                // a later call can retry.
                synchronized (images) {
                    pending.remove(key);
                }
            }
        });
        return null;
    }

    private boolean hasImage(Pick pick) {
        return pick.backdrop != null && imageFile(pick).exists();
    }

    /** Downloaded backdrop file, in cacheDir/recs, named after the image path. */
    private File imageFile(Pick pick) {
        File dir = new File(context.getCacheDir(), "recs");
        return new File(dir, pick.backdrop.replace("/", ""));
    }

    void refreshIfStale() {
        if (!hasKey(context) || fetching) return;
        long now = System.currentTimeMillis();
        long stamp = sourceStamp();
        boolean keyChanged = stamp != keyStamp;                     // key, region or services changed
        long sinceFail = now - failedAt;
        // A recent failure blocks retries for RETRY_EVERY (10 minutes), unless the key, region or
        // services changed. A negative sinceFail means the clock went back, and then the pause is
        // skipped.
        if (!keyChanged && failedAt != 0 && sinceFail >= 0 &&
                sinceFail < RETRY_EVERY) return;                    // failed recently

        // The list is refetched on a new period, when old, empty, or in another language.
        int currentPeriod = period(now);
        // now < listAt treats a clock set backwards as stale, so a list never lives on because its
        // timestamp is in the future.
        boolean listStale = keyChanged || currentPeriod != period ||
                now - listAt > LIST_EVERY || now < listAt || picks.isEmpty() ||
                !listLanguage.equals(Ui.language);
        // Details and images of the shown picks are fetched even with the list intact.
        boolean artStale = false;
        // Every shown pick is checked. One lacking details or a downloaded backdrop is enough to
        // queue a run, even when the list itself is fresh.
        for (Pick p : wanted()) artStale |= !p.detailed || !hasImage(p);
        if (!listStale && !artStale) return;

        // keyStamp and fetching are set before queuing, on the calling thread. A second call made
        // before the task starts then returns early and doesn't queue another run.
        keyStamp = stamp;
        fetching = true;
        ioExecutor.execute(() -> {
            try {
                // currentPeriod was taken before queuing, so the stored period matches the time the
                // staleness was judged.
                // listAt is cleared first and set again only by a list fetch that succeeds, so a
                // failed one leaves the list stale even though keyStamp already holds the new key
                // and services.
                if (listStale) {
                    listAt = 0;
                    fetchList(currentPeriod);
                }
                int attempted = 0, stillFailed = 0;
                String lastMiss = "";
                for (Pick p : wanted()) {
                    attempted++;
                    try {
                        if (!p.detailed) fetchDetails(p);
                        if (p.pkg != null) download(p);
                    } catch (Exception e) {
                        stillFailed++;
                        lastMiss = e.getMessage() != null ? e.getMessage() : e.toString();
                    }
                }
                save();
                // Only a run where every pick failed counts as a failure.
                if (attempted > 0 && stillFailed == attempted)
                    throw new IOException(lastMiss);
                error = "";
                failedAt = 0;
            } catch (Exception e) {
                error = e.getMessage() != null ? e.getMessage() : e.toString();
                failedAt = System.currentTimeMillis();
                AppLog.i("recommendations: " + error);
            } finally {
                fetching = false;
                writeStatus();
                notifyListeners();
            }
        });
    }

    /** Switches the mode backdrops are made in; the decoded ones are dropped when it changes. */
    void setLight(boolean light) {
        if (light == this.light) return;
        this.light = light;
        synchronized (images) {
            images.clear();
        }
    }

    /** The screensaver's deck: the shown picks first, then every other detailed pick whose
     *  service app is installed — only those with a downloaded backdrop, one per franchise. */
    List<Pick> showcase() {
        List<Pick> deck = new ArrayList<>();
        if (!hasKey(context)) return deck;
        java.util.Set<String> seen = new java.util.HashSet<>();
        for (Pick p : wanted()) {
            if (hasImage(p) && seen.add(franchise(p.title))) deck.add(p);
        }
        Map<String, Boolean> installed = new HashMap<>();
        for (Pick p : picks) {
            if (p.detailed && p.pkg != null && installed.computeIfAbsent(p.pkg, this::installed)
                    && hasImage(p) && seen.add(franchise(p.title))) deck.add(p);
        }
        return deck;
    }

    /** The downloaded backdrop file, or null while it isn't there yet. */
    File readyImage(Pick pick) {
        return hasImage(pick) ? imageFile(pick) : null;
    }

    /** Fetches details and backdrops for every pick that still lacks them. */
    void prefetchAll() {
        if (!hasKey(context) || fetching) return;
        long sinceFail = System.currentTimeMillis() - failedAt;
        if (failedAt != 0 && sinceFail >= 0 && sinceFail < RETRY_EVERY) return;
        List<Pick> missing = new ArrayList<>();
        for (Pick p : picks)
            if (!p.detailed || p.pkg != null && !hasImage(p)) missing.add(p);
        if (missing.isEmpty()) return;
        fetching = true;
        ioExecutor.execute(() -> {
            try {
                int failed = 0;
                String lastMiss = "";
                for (Pick p : missing) {
                    try {
                        if (!p.detailed) fetchDetails(p);
                        if (p.pkg != null) download(p);
                    } catch (Exception e) {
                        failed++;
                        lastMiss = e.getMessage() != null ? e.getMessage() : e.toString();
                    }
                }
                save();
                // Everything failed: record it, and hold off retries for a while.
                if (failed == missing.size()) {
                    error = lastMiss;
                    failedAt = System.currentTimeMillis();
                    AppLog.i("recommendations (screensaver): " + lastMiss);
                }
            } finally {
                fetching = false;
                notifyListeners();
            }
        });
    }

    /** The picks shown right now — mixed, movies and series — without repeats. */
    List<Pick> wanted() {
        List<Pick> want = new ArrayList<>();
        java.util.Set<String> seen = new java.util.HashSet<>();
        // null first, so the mixed picks lead, then movies, then series, each deduplicated by
        // kind:id.
        for (String kind : new String[]{null, "movie", "tv"}) {
            for (Pick p : now(kind)) {
                if (seen.add(key(p))) want.add(p);
            }
        }
        return want;
    }

    static String key(Pick pick) {
        return pick.kind + ":" + pick.id;
    }

    private void notifyListeners() {
        main.post(() -> {
            // Iterating over a copy lets a listener add or remove listeners during onRecs.
            for (Listener l : new ArrayList<>(listeners)) l.onRecs();
        });
    }

    interface Listener {
        void onRecs();
    }

    // --- fetching --------------------------------------------------------------

    /**
     * Builds the list for the given period: this week's trending titles available on the TV's
     * services, then recent releases on those services, movies and series alternating.
     */
    private void fetchList(int newPeriod) throws Exception {
        // TMDB providers in the region that map to an app on this TV.
        Map<Integer, String[]> services = new HashMap<>();
        JSONArray providers = get("/watch/providers/movie?language=" + lang() +
                "&watch_region=" + REGION).getJSONArray("results");
        for (int i = 0; i < providers.length(); i++) {
            org.json.JSONObject provider = providers.getJSONObject(i);
            int id = provider.getInt("provider_id");
            String name = provider.optString("provider_name");
            String app = Providers.app(context, id, name);
            // Only providers that Providers.app maps to an app on this TV take part. Their ids
            // become the with_watch_providers filter.
            if (app != null) services.put(id, new String[]{name, name, app});
        }
        if (services.isEmpty())
            throw new IOException("none of the TV's streaming services are on TMDB");

        StringBuilder ids = new StringBuilder();
        for (int id : services.keySet())
            ids.append(ids.length() == 0 ? "" : "|").append(id);
        String available = "&language=" + lang() + "&watch_region=" + REGION +
                "&with_watch_monetization_types=flatrate" +
                "&include_adult=false&sort_by=popularity.desc" +
                "&with_watch_providers=" + URLEncoder.encode(ids.toString(), "UTF-8");

        // Trending this week: the first 20 of each kind, kept when a service app plays them.
        List<Pick> trendMovies = new ArrayList<>(), trendShows = new ArrayList<>();
        for (String kind : new String[]{"movie", "tv"}) {
            JSONArray results = get("/trending/" + kind + "/week?language=" + lang())
                    .getJSONArray("results");
            List<Pick> pool = new ArrayList<>();
            for (int i = 0; i < results.length() && i < 20; i++) {
                add(pool, results.getJSONObject(i), kind);
            }
            for (Pick pick : pool) {
                try {
                    fetchDetails(pick);
                } catch (Exception ignored) {
                    // A trending pick whose details fail is dropped, not kept half-filled.
                    continue;                                // skip this pick
                }
                // Trending picks are kept only when fetchDetails found a service app for them.
                if (pick.pkg != null) (kind.equals("movie") ? trendMovies : trendShows).add(pick);
            }
        }

        // Recent releases on the TV's services.
        JSONArray fresh = get("/discover/movie?vote_count.gte=30" +
                "&primary_release_date.gte=" + day(-365) + "&primary_release_date.lte=" + day(0) + available)
                .getJSONArray("results");
        JSONArray aired = get("/discover/tv?vote_count.gte=20" +
                "&air_date.gte=" + day(-90) + "&air_date.lte=" + day(0) + available)
                .getJSONArray("results");
        List<Pick> freshMovies = new ArrayList<>(), freshShows = new ArrayList<>();
        for (int i = 0; i < fresh.length(); i++) add(freshMovies, fresh.getJSONObject(i), "movie");
        for (int i = 0; i < aired.length(); i++) add(freshShows, aired.getJSONObject(i), "tv");

        java.util.ArrayList<Pick> raw = new java.util.ArrayList<>();
        java.util.HashSet<String> marked = new java.util.HashSet<>();
        // The shared marked set stops a title that is both trending and recent from appearing
        // twice. Each alternate call adds up to 24 more picks, so the list holds at most 48.
        alternate(raw, marked, trendMovies, trendShows, 24);
        alternate(raw, marked, freshMovies, freshShows, raw.size() + 24);
        // On an empty result the old picks and period are kept, and the run counts as failed.
        if (raw.isEmpty()) throw new IOException("TMDB returned no recommendations");
        picks = raw;
        period = newPeriod;
        listAt = System.currentTimeMillis();
        // Picks are swapped before period and listAt change. A reader may briefly see the new list
        // with the old stamp, which only causes one more staleness check.
        listLanguage = Ui.language;
    }

    private static String lang() {
        return Ui.ru ? "ru-RU" : Ui.es
                ? ("ES".equals(java.util.Locale.getDefault().getCountry()) ? "es-ES" : "es-MX")
                : Ui.de ? "de-DE" : Ui.en ? "en-US" : "pt-BR";
    }

    /** Appends movies and shows alternately, skipping duplicates, up to cap entries. */
    private static void alternate(List<Pick> raw, Set<String> seen, List<Pick> movies, List<Pick> shows, int cap) {
        for (int i = 0; i < Math.max(movies.size(), shows.size()) && raw.size() < cap; i++) {
            // The movie goes first at each index, and the cap is checked again before the show is
            // added. So an odd cap ends on a movie.
            if (i < movies.size() && seen.add(key(movies.get(i)))) raw.add(movies.get(i));
            if (i < shows.size() && raw.size() < cap && seen.add(key(shows.get(i))))
                raw.add(shows.get(i));
        }
    }

    /** The date offsetDays from today, in TMDB's format. */
    private static String day(int offsetDays) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, offsetDays);
        return String.format(Locale.US, "%04d-%02d-%02d",
                c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    private static void add(List<Pick> out, org.json.JSONObject raw, String kind) {
        String backdrop = raw.optString("backdrop_path", "");
        // optString turns a JSON null into the text "null", so that text is treated like a missing
        // backdrop.
        if (backdrop.isEmpty() || "null".equals(backdrop)) return;  // without a backdrop, it doesn't enter
        Pick p = new Pick();
        p.id = raw.optInt("id");
        p.kind = kind;
        p.title = raw.optString(kind.equals("movie") ? "title" : "name");
        p.backdrop = backdrop;
        out.add(p);
    }

    /** Fills in title, backdrop, service and the meta line (kind, genre, length, service). */
    private void fetchDetails(Pick pick) throws Exception {
        // Images without text, in the screen's language, or in English.
        org.json.JSONObject d = get("/" + pick.kind + "/" + pick.id +
                "?language=" + lang() + "&append_to_response=watch/providers,images" +
                "&include_image_language=null," + Ui.language + ",en");

        pick.title = title(pick, d);

        // Keep the old backdrop when there's no better one.
        String art = bestBackdrop(d.optJSONObject("images"));
        // A null from bestBackdrop (no images, or none with a path) keeps the path from the list
        // endpoint.
        if (art != null) pick.backdrop = art;

        List<String> meta = new ArrayList<>();
        org.json.JSONArray genres = d.optJSONArray("genres");
        if (pick.kind.equals("tv")) meta.add(Ui.tr("Série", "Series"));
        if (genres != null && genres.length() > 0) {
            String genre = genres.getJSONObject(0).optString("name");
            meta.add(Ui.en ? genre : genre(genre));
        }
        if (pick.kind.equals("movie")) {
            int minutes = d.optInt("runtime");
            if (minutes > 0 && Ui.ru) meta.add(minutes >= 60
                    ? (minutes / 60) + " ч " + (minutes % 60) + " мин" : minutes + " мин");
            else if (minutes > 0 && Ui.en) meta.add(minutes >= 60
                    ? (minutes / 60) + "h " + (minutes % 60) + "m" : minutes + "m");
            else if (minutes > 0) meta.add(minutes >= 60
                    ? (minutes / 60) + " h " + (minutes % 60) + " min" : minutes + " min");
        } else {
            int seasons = d.optInt("number_of_seasons");
            if (seasons > 0 && Ui.ru) meta.add(Russian.count(seasons, "сезон", "сезона", "сезонов"));
            else if (seasons > 0 && Ui.en) meta.add(seasons + (seasons == 1 ? " season" : " seasons"));
            else if (seasons > 0 && Ui.de) meta.add(seasons + (seasons == 1 ? " Staffel" : " Staffeln"));
            else if (seasons > 0)
                meta.add(seasons + (seasons == 1 ? " temporada" : " temporadas"));
        }

        // Subscription (flatrate) providers in the region; the first one with an app on the TV wins.
        org.json.JSONObject providers = d.optJSONObject("watch/providers");
        org.json.JSONObject regional = providers == null || providers.optJSONObject("results") == null ? null
                : providers.optJSONObject("results").optJSONObject(REGION);
        org.json.JSONArray available = regional == null ? null : regional.optJSONArray("flatrate");
        // The loop stops at the first provider with an app, because pick.app is then non-null. A
        // pick already holding an app isn't changed.
        if (available != null) for (int i = 0; i < available.length() && pick.app == null; i++) {
            org.json.JSONObject provider = available.getJSONObject(i);
            String app = Providers.app(context, provider.optInt("provider_id"), provider.optString("provider_name"));
            String[] service = app == null ? null :
                    new String[]{provider.optString("provider_name"), provider.optString("provider_name"), app};
            if (service != null) {
                pick.app = service[1];
                pick.pkg = service[2];
            }
        }
        if (pick.app != null)
            meta.add(SERVICE_NAME.containsKey(pick.app) ? SERVICE_NAME.get(pick.app) : pick.app);

        pick.meta = String.join(" · ", meta);
        pick.detailed = true;
    }

    /** The title in the screen's language. When TMDB has no translation it sends the original
     *  title; unless that's in the screen's language or English, the English title is used. */
    private String title(Pick pick, org.json.JSONObject withScreenLanguage) {
        String key = pick.kind.equals("movie") ? "title" : "name";
        String title = withScreenLanguage.optString(key, pick.title);
        // Falls back to the title already on the pick when the details lack one. An empty title is
        // returned as is, with no second request.
        if (Ui.en || title.isEmpty()) return title;
        boolean untouched = title.equals(withScreenLanguage.optString("original_" + key));
        String original = withScreenLanguage.optString("original_language");
        // A second request in English is made only when the title is untranslated and its original
        // language is neither the screen's nor English.
        if (!untouched || Ui.language.equals(original) || "en".equals(original)) return title;
        try {
            org.json.JSONObject english = get("/" + pick.kind + "/" + pick.id + "?language=en-US");
            String englishTitle = english.optString(key);
            return englishTitle.isEmpty() ? title : englishTitle;
        } catch (Exception ignored) {
            return title;
        }
    }

    private static String genre(String english) {
        if (Ui.ru) return Russian.text(english);
        for (String[] pair : (Ui.es ? GENRES_ES : Ui.de ? GENRES_DE : GENRES_PT)) if (pair[0].equalsIgnoreCase(english)) return pair[1];
        return english;
    }

    /**
     * Picks the backdrop path: images without text first, then the widest up to 1920 (wider ones
     * lose a little), then the best voted.
     */
    private static String bestBackdrop(org.json.JSONObject images) {
        org.json.JSONArray backdrops = images == null ? null : images.optJSONArray("backdrops");
        String best = null;
        double bestScore = -1;
        for (int i = 0; backdrops != null && i < backdrops.length(); i++) {
            org.json.JSONObject image = backdrops.optJSONObject(i);
            if (image == null) continue;
            String path = image.optString("file_path", "");
            if (path.isEmpty()) continue;
            boolean noText = image.isNull("iso_639_1");
            int width = image.optInt("width");
            // The no-text bonus of 10,000,000 outweighs any width score, so a textless image
            // always beats one with text. Widths up to 1920 earn 100 per pixel, and each pixel
            // past 1920 costs 1. So 3840 scores 192000 - 1920 = 190080, still above 1280's 128000.
            // The vote average only breaks near-ties.
            double score = (noText ? 10_000_000 : 0) + 100 * Math.min(width, 1920) - Math.max(0, width - 1920)
                    + image.optDouble("vote_average", 0);
            if (score > bestScore) {
                best = image.optString("file_path");
                bestScore = score;
            }
        }
        return best;
    }

    /**
     * The SERVICES entry for a provider name: the first match with its app installed, else the
     * first match.
     */
    private String[] service(String providerName) {
        // "max" only as a whole word.
        String name = providerName.toLowerCase(Locale.ROOT);
        String[] fallback = null;
        for (String[] s : SERVICES) {
            boolean match = s[0].equals("max") ? name.matches(".*\\bmax\\b.*") : name.contains(s[0]);
            if (!match) continue;
            if (installed(s[2])) return s;
            if (fallback == null) fallback = s;
        }
        return fallback;
    }

    private boolean installed(String pkg) {
        return HomeApps.launchIntent(context.getPackageManager(), pkg) != null;
    }

    /**
     * A hash of what the list depends on: key, region, installed service apps and the provider
     * settings. When it changes, the list is fetched again.
     */
    private long sourceStamp() {
        // Multiplying by 31 before each addition makes the stamp depend on order. An uninstalled
        // service adds 0, so installing or removing any listed app changes the stamp.
        long h = Prefs.tmdbKey().hashCode() * 31L + REGION.hashCode();
        for (String[] s : SERVICES) h = h * 31L + (installed(s[2]) ? s[2].hashCode() : 0);
        return h * 31L + Prefs.providersStamp();
    }

    private org.json.JSONObject get(String path) throws IOException, org.json.JSONException {
        String key = readKey();
        if (key == null) throw new IOException("no TMDB key");

        // A classic key goes in the query; a JWT ("eyJ") goes as a Bearer header.
        boolean jwt = key.startsWith("eyJ");
        String url = API + path + (jwt ? "" :
                (path.contains("?") ? "&" : "?") + "api_key=" + URLEncoder.encode(key, "UTF-8"));
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setConnectTimeout(8000);
        con.setReadTimeout(8000);
        con.setRequestProperty("Accept", "application/json");
        if (jwt) con.setRequestProperty("Authorization", "Bearer " + key);
        try {
            int status = con.getResponseCode();
            // 401 gets its own message so the status file shows a bad key, not a generic HTTP
            // error.
            if (status == 401) throw new IOException("TMDB rejected the key");
            if (status != 200) throw new IOException("TMDB returned HTTP " + status);
            return new org.json.JSONObject(read(con.getInputStream()));
        } finally {
            con.disconnect();
        }
    }

    /** The API key from the settings, or null when there's none. */
    private String readKey() {
        String key = Prefs.tmdbKey();
        return key.isEmpty() ? null : key;
    }

    /** Downloads the backdrop into a ".part" file and renames it when complete. */
    private void download(Pick pick) throws IOException {
        File file = imageFile(pick);
        // Existing files are not downloaded again, so download is cheap to call for every shown
        // pick.
        if (file.exists()) return;
        file.getParentFile().mkdirs();
        File partial = new File(file.getPath() + ".part");

        HttpURLConnection con =
                (HttpURLConnection) new URL(IMAGES + pick.backdrop).openConnection();
        con.setConnectTimeout(8000);
        con.setReadTimeout(20000);
        try (InputStream in = con.getInputStream(); FileOutputStream out = new FileOutputStream(partial)) {
            byte[] buffer = new byte[16 * 1024];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        } catch (IOException e) {
            // Only IOExceptions remove the .part file. A file left by any other failure is later
            // removed by prune after ten minutes.
            partial.delete();                              // no half-downloaded files left behind
            throw e;
        } finally {
            con.disconnect();
        }
        // prune runs only after a successful rename, so the disk cap is enforced on every new
        // image.
        if (!partial.renameTo(file)) throw new IOException("couldn't save the image");
        prune(file.getParentFile());
    }

    /** Downloads, decodes and makes the backdrop, then tells the listeners. */
    private void loadImage(Pick pick) {
        synchronized (images) {
            if (images.containsKey(pick.backdrop)) return;   // already loaded
        }
        File file = imageFile(pick);
        try {
            download(pick);
            // Measure first, then decode subsampled to no less than 1920 wide.
            BitmapFactory.Options measure = new BitmapFactory.Options();
            measure.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getPath(), measure);

            BitmapFactory.Options decode = new BitmapFactory.Options();
            decode.inSampleSize = 1;
            while (measure.outWidth / (decode.inSampleSize * 2) >= 1920) decode.inSampleSize *= 2;

            Bitmap source = BitmapFactory.decodeFile(file.getPath(), decode);
            if (source == null) throw new IOException("unreadable image");
            AppLog.i("backdrop “" + pick.title + "”: "
                    + measure.outWidth + "×" + measure.outHeight);

            boolean wantLight = light;
            Backdrop backdrop = Backdrop.make(source, wantLight);
            // The mode may flip while Backdrop.make runs. A backdrop made for the old mode is
            // discarded, not cached, because setLight already cleared the map for the new mode.
            if (wantLight != light) return;                  // the mode changed meanwhile
            synchronized (images) {
                images.put(pick.backdrop, backdrop);
                // Drop the oldest ones over the cap.
                int cap = wantLight ? 10 : 4;
                while (images.size() > cap) images.remove(images.keySet().iterator().next());
            }
            notifyListeners();
        } catch (IOException | RuntimeException | OutOfMemoryError e) {
            // A decode or memory failure deletes the downloaded file, so the next call downloads
            // it again instead of failing on the same bytes.
            file.delete();                                   // don't keep a broken file
            AppLog.i("recommendation image: " + e.getMessage());
        }
    }

    /** Drops decoded backdrops of picks that aren't shown right now. */
    void trim() {
        java.util.Set<String> keep = new java.util.HashSet<>();
        for (Pick p : now(null)) {
            if (p.backdrop != null) keep.add(p.backdrop);
        }
        synchronized (images) {
            // Only in-memory bitmaps are dropped. Files on disk are untouched.
            images.keySet().retainAll(keep);
        }
    }

    /** Most backdrop files kept on disk; the oldest go first. */
    private static final int MAX_IMAGES = 24;

    /** Deletes ".part" files older than ten minutes and the oldest files over MAX_IMAGES. */
    private static void prune(File dir) {
        long limit = System.currentTimeMillis() - 10 * 60_000L;
        File[] partials = dir.listFiles((d, name) -> name.endsWith(".part"));
        for (int i = 0; partials != null && i < partials.length; i++) {
            // Only .part files older than ten minutes are removed, so a download still in progress
            // keeps its partial file.
            if (partials[i].lastModified() < limit) partials[i].delete();
        }
        File[] files = dir.listFiles((d, name) -> !name.endsWith(".part"));
        if (files == null || files.length <= MAX_IMAGES) return;
        Arrays.sort(files, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
        for (int i = 0; i < files.length - MAX_IMAGES; i++) {
            // Only the oldest files.length - MAX_IMAGES are deleted. With 30 files and MAX_IMAGES
            // 24, the six oldest by lastModified go and the 24 newest stay.
            files[i].delete();
        }
    }

    private void save() {
        try {
            JSONArray out = new JSONArray();
            for (Pick p : picks)
                out.put(new org.json.JSONObject().put("id", p.id).put("kind", p.kind)
                        .put("title", p.title).put("backdrop", p.backdrop).put("meta", p.meta)
                        .put("app", p.app == null ? "" : p.app).put("pkg", p.pkg == null ? "" : p.pkg)
                        .put("detailed", p.detailed));
            cache.edit().putString("picks", out.toString()).putInt("period", period)
                    .putLong("listAt", listAt).putString("language", listLanguage)
                    .putLong("keyStamp", keyStamp).putInt("version", CACHE_VERSION).apply();
        } catch (Exception ignored) {
        }
    }

    private static List<Pick> parse(JSONArray array) {
        List<Pick> out = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            org.json.JSONObject o = array.optJSONObject(i);
            if (o == null) continue;
            Pick p = new Pick();
            p.id = o.optInt("id");
            p.kind = o.optString("kind");
            p.title = o.optString("title");
            p.backdrop = o.optString("backdrop");
            p.meta = o.optString("meta");
            // Null app and package are stored as "" by save and turned back into null here.
            p.app = o.optString("app").isEmpty() ? null : o.optString("app");
            p.pkg = o.optString("pkg").isEmpty() ? null : o.optString("pkg");
            p.detailed = o.optBoolean("detailed");
            out.add(p);
        }
        return out;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // The loop stops at -1. A read of 0 also stops it, which for blocking streams happens only
        // at the end.
        for (int n; (n = in.read(buffer)) > 0; ) b.write(buffer, 0, n);
        return b.toString(StandardCharsets.UTF_8.name());
    }

    static final class Pick {
        int id;
        String kind, title;
        /** TMDB image path of the backdrop. */
        String backdrop;
        /** Info line: kind, genre, length or seasons, service. */
        String meta = "";
        /** App id of the streaming service ("netflix"). */
        String app;
        /** Package of the TV app that plays the title. */
        String pkg;
        /** Whether the details were fetched. */
        boolean detailed;
    }
}
