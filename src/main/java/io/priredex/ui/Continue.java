/*
 * Keeps a "continue watching" list of at most MAX titles in a JSON file in app storage, and
 * estimates each title's progress from how long the streaming app that opened it stayed in the
 * foreground. opened() runs on its own thread: it loads the list, counts any span still pending
 * for that title, moves the title to the front, trims the list, fetches a title logo if none is
 * stored, and saves. settle() counts every pending span, drops movies watched past 92% of their
 * runtime, and saves only when something changed. load and save are synchronized on the class, and
 * save writes a temp file that is then renamed over the real one. foreground() adds up
 * RESUMED-to-PAUSED spans from usage events, or falls back to capped wall-clock time.
 */
package io.priredex.ui;

import android.app.AppOpsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * "Continuar assistindo": cada obra é guardada com o tempo de relógio em que abriu. O progresso é o
 * tempo de tela: somamos quanto tempo o app de streaming que a abriu ficou em primeiro plano desde
 * então (UsageStatsManager). Um filme visto quase inteiro some da lista sozinho.
 *
 * Ao abrir, a conta fica pendente; ela fecha quando a Ui volta (settle) ou quando a mesma obra é
 * aberta de novo.
 */
final class Continue {

    /**
     * opened() inserts at index 0 and then cuts from the end, so the least recently opened titles
     * are the ones dropped.
     */
    static final int MAX = 8;
    private static final String TITLE_LOGO = "https://image.tmdb.org/t/p/w500";

    private Continue() {}

    /**
     * openedAt is when the latest open began, at is when it was last touched, watched is the
     * foreground milliseconds counted so far, and pending means the span since openedAt has not
     * been counted yet.
     */
    static final class Item {
        String kind, name, pkg, url, backdrop, logo;
        int id, runtime;
        long openedAt, at, watched;
        boolean pending;

        /**
         * remove() matches entries against this "kind:id" form.
         */
        String key() { return kind + ":" + id; }
        String backdropUrl() { return backdrop == null || backdrop.isEmpty() ? null : Tmdb.BACKDROP + backdrop; }
        String logoUrl() { return logo == null || logo.isEmpty() ? null : TITLE_LOGO + logo; }

        /** 0..1: com o runtime, tempo de tela dividido por ele; sem o runtime, % de um padrão por tipo. */
        float progress() {
            int minutes = runtime > 0 ? runtime : ("movie".equals(kind) ? 110 : 45);
            // The 60000L literal makes the product a long, so a large runtime cannot overflow int.
            long length = minutes * 60000L;
            // Series wrap around each default length, so progress restarts per episode. For
            // example, a series with no runtime uses 45 min = 2,700,000 ms, and watched =
            // 3,000,000 gives 300,000, which is about 0.11.
            long mine = "movie".equals(kind) ? Math.min(watched, length) : watched % length;
            // The clamp keeps the result between 0.04 and 0.97, so a fresh title is never 0 and a
            // long one never reaches 1.
            return Math.max(0.04f, Math.min(0.97f, (float) mine / length));
        }
    }

    private static File file(Context context) {
        return new File(context.getFilesDir(), "continue.json");
    }

    /**
     * A missing file gives an empty list. On a read or parse error the error is logged and the
     * entries parsed before the failure are still returned.
     */
    static synchronized List<Item> load(Context context) {
        List<Item> out = new ArrayList<>();
        File f = file(context);
        if (!f.exists()) return out;
        try (FileInputStream in = new FileInputStream(f)) {
            JSONArray arr = new JSONArray(Tmdb.readAll(in));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                Item item = new Item();
                item.kind = o.optString("kind", "movie");
                item.id = o.optInt("id");
                item.name = o.optString("name");
                item.pkg = o.optString("pkg");
                // The default is null rather than "" so that a stored item without a url keeps url
                // null. opened() keeps the old url when it is handed null.
                item.url = o.optString("url", null);
                item.backdrop = o.optString("backdrop");
                item.logo = o.optString("logo");
                item.runtime = o.optInt("runtime");
                item.openedAt = o.optLong("openedAt");
                item.at = o.optLong("at");
                item.watched = o.optLong("watched");
                item.pending = o.optBoolean("pending");
                // Entries without a positive id or a package are dropped, because foreground()
                // needs the package.
                if (item.id > 0 && !item.pkg.isEmpty()) out.add(item);
            }
        } catch (Exception e) {
            AppLog.i("continue: " + e.getMessage());
        }
        return out;
    }

    private static synchronized void save(Context context, List<Item> list) {
        JSONArray arr = new JSONArray();
        try {
            for (Item i : list) {
                // JSONObject.put with a null value removes the key, so a null url is left out and
                // load reads it back as null.
                arr.put(new JSONObject()
                        .put("kind", i.kind).put("id", i.id).put("name", i.name).put("pkg", i.pkg)
                        .put("url", i.url).put("backdrop", i.backdrop).put("logo", i.logo)
                        .put("runtime", i.runtime).put("openedAt", i.openedAt).put("at", i.at)
                        .put("watched", i.watched).put("pending", i.pending));
            }
            File f = file(context);
            // Writing to a separate file first means a failed write leaves the previous
            // continue.json in place.
            File tmp = new File(f.getPath() + ".tmp");
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                out.write(arr.toString().getBytes(StandardCharsets.UTF_8));
            }
            // A failed rename only logs, and the earlier list stays on disk.
            if (!tmp.renameTo(f)) AppLog.i("continue: couldn't save");
        } catch (Exception e) {
            AppLog.i("continue: " + e.getMessage());
        }
    }

    /** Chamado quando abre uma obra: fecha a conta pendente dela, põe no topo, limita a lista. */
    static void opened(Context context, String kind, int id, String name, String backdrop, int runtime,
                       String pkg, String url) {
        // The application context lets the thread outlive the caller without keeping it alive.
        Context ctx = context.getApplicationContext();
        // The method returns at once, so a load() that runs right after may not see this open yet.
        new Thread(() -> {
            List<Item> list = load(ctx);
            Item item = null;
            for (Item i : list) if (i.kind.equals(kind) && i.id == id) item = i;
            if (item == null) {
                item = new Item();
                item.kind = kind;
                item.id = id;
            } else {
                list.remove(item);
            }
            long now = System.currentTimeMillis();
            // The earlier span must be counted with the old pkg and openedAt before the next lines
            // overwrite them.
            if (item.pending) {
                item.watched += foreground(ctx, item.pkg, item.openedAt, now);
            }
            item.name = name;
            item.pkg = pkg;
            if (url != null) item.url = url;
            // Empty strings and the text "null" never replace a stored backdrop.
            if (backdrop != null && !backdrop.isEmpty() && !"null".equals(backdrop)) item.backdrop = backdrop;
            if (runtime > 0) item.runtime = runtime;
            item.at = now;
            item.openedAt = now;
            item.pending = true;
            // The item goes to the front, then the list is trimmed to MAX.
            list.add(0, item);
            while (list.size() > MAX) list.remove(list.size() - 1);
            // The logo is looked up once per item. titleLogo returns "" on failure, so the next
            // open tries again.
            if (item.logo == null || item.logo.isEmpty()) {
                item.logo = titleLogo(kind, id);
            }
            save(ctx, list);
        }).start();
    }

    /** Chamado quando a Ui volta: fecha a conta de quem ainda estava pendurado. */
    static List<Item> settle(Context context) {
        // This runs on the caller's thread, including the usage-stats queries. The loop walks
        // backwards so that removing by index does not skip entries.
        List<Item> list = load(context);
        long now = System.currentTimeMillis();
        boolean changed = false;
        for (int i = list.size() - 1; i >= 0; i--) {
            Item item = list.get(i);
            if (!item.pending) continue;
            item.watched += foreground(context, item.pkg, item.openedAt, now);
            item.pending = false;
            changed = true;
            // Without a runtime a movie is assumed to last 110 min. That puts the 92% cut at
            // 6,072,000 ms; with 120 min it is 6,624,000 ms.
            int minutes = item.runtime > 0 ? item.runtime : 110;
            // Only movies are removed here, so series stay in the list however much was watched.
            if ("movie".equals(item.kind) && item.watched >= minutes * 60000L * 0.92f) {
                list.remove(i); // filme terminou de verdade
            }
        }
        // The list is only written back when at least one pending span was counted.
        if (changed) save(context, list);
        return list;
    }

    static void remove(Context context, String key) {
        List<Item> list = load(context);
        // Every entry with that key is removed, and the list is saved even if nothing matched.
        for (int i = list.size() - 1; i >= 0; i--) if (list.get(i).key().equals(key)) list.remove(i);
        save(context, list);
    }

    /** Quanto tempo esse app ficou em primeiro plano entre from..to (sem acesso ao uso: o intervalo, até 3 h). */
    static long foreground(Context context, String pkg, long from, long to) {
        if (to <= from) return 0;
        // Without usage access the whole interval counts, capped at 3 h. A 5 h gap therefore
        // yields 10,800,000 ms.
        if (!usageAccess(context)) return Math.min(to - from, 3 * 3600000L);
        UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        if (usm == null) return 0;
        // opened = -1 means no RESUMED event is waiting for its PAUSED.
        long total = 0, opened = -1;
        UsageEvents events = usm.queryEvents(from, to);
        UsageEvents.Event e = new UsageEvents.Event();
        while (events.hasNextEvent()) {
            events.getNextEvent(e);
            if (!pkg.equals(e.getPackageName())) continue;
            int type = e.getEventType();
            if (type == UsageEvents.Event.ACTIVITY_RESUMED) {
                // A second RESUMED before any PAUSED is ignored, so the span keeps its first
                // start.
                if (opened < 0) opened = e.getTimeStamp();
            } else if (type == UsageEvents.Event.ACTIVITY_PAUSED) {
                // A PAUSED with no RESUMED before it in the window adds nothing, so time spent in
                // the foreground before from is not counted.
                if (opened >= 0) total += e.getTimeStamp() - opened;
                opened = -1;
            }
        }
        // If the app is still resumed at the end of the window, the span is closed at to.
        if (opened >= 0) total += to - opened; // ainda está assistindo
        return total;
    }

    private static boolean usageAccess(Context context) {
        AppOpsManager ops = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        // The check uses this app's own uid and package and is true only for MODE_ALLOWED.
        return ops != null && ops.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
    }

    /** Logo do título no TMDB, de preferência no idioma da Ui; vazio se não houver. */
    private static String titleLogo(String kind, int id) {
        try {
            JSONObject images = Tmdb.get("/" + kind + "/" + id + "/images?include_image_language="
                    + Ui.language + ",en,null");
            JSONArray logos = images.optJSONArray("logos");
            if (logos == null || logos.length() == 0) return "";
            JSONObject pick = logos.getJSONObject(0);
            for (int i = 0; i < logos.length(); i++) {
                if (Ui.language.equals(logos.getJSONObject(i).optString("iso_639_1"))) {
                    pick = logos.getJSONObject(i);
                    break;
                }
            }
            return pick.optString("file_path", "");
        } catch (Exception e) {
            // Any network or JSON failure yields "", the same as having no logo.
            return "";
        }
    }
}
