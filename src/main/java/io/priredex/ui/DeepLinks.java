/*
 * Finds links that open a TMDB title directly inside streaming apps by asking Wikidata. It first
 * searches for the entity whose TMDB-id property matches the id, then reads that entity's claims
 * and builds one URL per app package from the platform ids it finds. Results are kept in two
 * layers: an in-process map, and a SharedPreferences entry of the form "timestamp|json" that is
 * trusted for 30 days. A failed lookup returns an empty map and caches nothing. open() sends
 * ACTION_VIEW with the link, limited to one package.
 */
package io.priredex.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.Normalizer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Link direto pra obra em cada app de streaming, dado o id do TMDB. A Wikidata guarda o id do TMDB
 * junto com os ids de várias plataformas: pergunta a ela quais códigos são desse id.
 */
final class DeepLinks {

    private DeepLinks() {}

    /**
     * CACHE is only touched inside synchronized (CACHE). The network lookup runs outside the lock,
     * so two threads can resolve the same key at once, and the later put wins. In-memory entries
     * never expire while the process lives.
     */
    private static final Map<String, Map<String, String>> CACHE = new HashMap<>();
    private static final String UA = "Lightspeed/1.0 (https://tv-launcher.example)";

    /** pacote -> link direto. Vazio se a internet morreu antes de saber. */
    static Map<String, String> find(Context context, String kind, int id, String title) {
        String key = kind + ":" + id;
        synchronized (CACHE) {
            // Every caller gets the same cached map instance.
            if (CACHE.containsKey(key)) return CACHE.get(key);
        }
        // resolve uma vez e guarda no disco por 30 dias
        SharedPreferences store = context.getSharedPreferences("deeplinks", Context.MODE_PRIVATE);
        String saved = store.getString(key, null);
        if (saved != null) {
            // If the stored text has no '|', indexOf gives -1 and substring throws. The catch
            // below then falls through to a fresh lookup.
            int bar = saved.indexOf('|');
            try {
                // 30 days is 2,592,000,000 ms. The 30L keeps the arithmetic in long.
                if (System.currentTimeMillis() - Long.parseLong(saved.substring(0, bar))
                        < 30L * 24 * 3600 * 1000) {
                    Map<String, String> out = new HashMap<>();
                    JSONObject cached = new JSONObject(saved.substring(bar + 1));
                    for (Iterator<String> it = cached.keys(); it.hasNext(); ) {
                        String app = it.next();
                        out.put(app, cached.getString(app));
                    }
                    synchronized (CACHE) { CACHE.put(key, out); }
                    return out;
                }
            } catch (Exception ignored) {}
        }
        Map<String, String> out = new HashMap<>();
        try {
            // The search property depends on the kind: movies use one, and everything else uses
            // the other.
            String property = kind.equals("movie") ? "P4947" : "P4983";
            JSONArray hits = new JSONObject(get("https://www.wikidata.org/w/api.php?action=query&list=search"
                    + "&format=json&srsearch=haswbstatement:" + property + "=" + id)).getJSONObject("query")
                    .getJSONArray("search");
            // With no hit the map stays empty but is still cached in memory and on disk like a
            // success, because no exception was thrown.
            if (hits.length() > 0) {
                // The title of the first search hit is the entity id that the EntityData URL
                // needs.
                String qid = hits.getJSONObject(0).getString("title");
                JSONObject claims = new JSONObject(get("https://www.wikidata.org/wiki/Special:EntityData/" + qid
                        + ".json")).getJSONObject("entities").getJSONObject(qid).getJSONObject("claims");
                String slug = slug(title);
                boolean film = kind.equals("movie");
                // Each claim that is present adds one package-to-URL entry. A claim that is absent
                // adds nothing.
                String netflix = value(claims, "P1874"); // id de filme/série da Netflix
                if (netflix != null) out.put("com.netflix.ninja", "https://www.netflix.com/title/" + netflix);
                String disney = value(claims, film ? "P7595" : "P7596");
                if (disney != null) out.put("com.disney.disneyplus",
                        "https://www.disneyplus.com/" + (film ? "movies/" : "series/") + slug + "/" + disney);
                String apple = value(claims, film ? "P9586" : "P9751");
                if (apple != null) out.put("com.apple.atve.androidtv.appletv",
                        "https://tv.apple.com/" + (film ? "movie/" : "show/") + slug + "/" + apple);
                String max = value(claims, "P8298"); // id do HBO Max
                // One id produces links for two packages.
                if (max != null) {
                    out.put("com.wbd.stream", "https://play.max.com/" + max);
                    out.put("com.hbo.hbonow", "https://play.hbomax.com/" + max); // HBO Max clássica
                }
                String prime = value(claims, "P8055");
                if (prime != null) out.put("com.amazon.amazonvideo.livingroom",
                        "https://app.primevideo.com/detail?gti=" + prime);
            }
        } catch (Exception e) {
            AppLog.i("deep link " + key + ": " + e.getMessage());
            // Returning here skips both cache writes.
            return out; // não guarda: tenta de novo na próxima vez
        }
        synchronized (CACHE) { CACHE.put(key, out); }
        try {
            JSONObject cached = new JSONObject();
            for (Map.Entry<String, String> e : out.entrySet()) cached.put(e.getKey(), e.getValue());
            // apply() writes in the background. Any JSON error is ignored, and the in-memory copy
            // is still kept.
            store.edit().putString(key, System.currentTimeMillis() + "|" + cached).apply();
        } catch (Exception ignored) {}
        return out;
    }

    /** Tenta entregar o link direto ao app dono dele. false = não abriu. */
    static boolean open(Context context, String pkg, String link) {
        // A null link means this package had no entry in find()'s map.
        if (link == null) return false;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link))
                .setPackage(pkg).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // a Netflix recebe a origem no extra "source"
        if (pkg.equals("com.netflix.ninja")) intent.putExtra("source", "30");
        // If no activity in that package handles the URL, the method returns false without trying
        // to start one.
        if (intent.resolveActivity(context.getPackageManager()) == null) return false;
        try {
            context.startActivity(intent);
            AppLog.i("deep link -> " + link);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Only the first claim is read. Its datavalue's value is returned only when it is a string.
     */
    private static String value(JSONObject claims, String property) {
        JSONArray list = claims.optJSONArray(property);
        if (list == null || list.length() == 0) return null;
        JSONObject datavalue = list.optJSONObject(0).optJSONObject("mainsnak").optJSONObject("datavalue");
        Object value = datavalue == null ? null : datavalue.opt("value");
        return value instanceof String ? (String) value : null;
    }

    /** Slug no feitio de Disney+ e Apple TV: tira acento, vira traço. */
    private static String slug(String title) {
        String ascii = Normalizer.normalize(title == null ? "" : title, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-")
                .replaceAll("(^-|-$)", "");
        return ascii.isEmpty() ? "x" : ascii;
    }

    /**
     * This sends the User-Agent and Accept headers with 6 s connect and 8 s read timeouts. An HTTP
     * error makes getInputStream throw, and the exception reaches find()'s catch, so nothing is
     * cached.
     */
    private static String get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(6000);
        connection.setReadTimeout(8000);
        connection.setRequestProperty("User-Agent", UA);
        connection.setRequestProperty("Accept", "application/json");
        try {
            return Tmdb.readAll(connection.getInputStream());
        } finally {
            // The connection is released even when the read fails.
            connection.disconnect();
        }
    }
}
