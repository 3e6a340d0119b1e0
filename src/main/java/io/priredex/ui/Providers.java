/*
 * Builds the region's streaming provider list from two Tmdb listings and links each provider to an
 * Android TV app that can be launched. region() fetches, merges, sorts and caches the list for six
 * hours. usable() filters that list through off() and app(). app() checks a per-provider override
 * from Prefs before falling back to the name table in officialApp(), and installed() treats a
 * package as present when HomeApps gives it a launch intent.
 */
package io.priredex.ui;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class Providers {
    private static List<Provider> cached;
    private static long cachedAt;
    static final class Provider { final int id; final String name, logo; final int priority;
        Provider(int i,String n,String l,int p){id=i;name=n;logo=l;priority=p;} }
    /**
     * Each row holds a lowercase name fragment and then candidate packages, tried left to right;
     * rows are scanned top to bottom, so an earlier row wins when several fragments match one
     * name.
     */
    private static final String[][] APPS = {
        {"netflix","com.netflix.ninja"},{"amazon prime video","com.amazon.amazonvideo.livingroom"},
        {"prime video","com.amazon.amazonvideo.livingroom"},{"disney plus","com.disney.disneyplus"},
        {"disney+","com.disney.disneyplus"},{"max","com.wbd.stream","com.hbo.hbonow"},
        {"apple tv","com.apple.atve.androidtv.appletv"},{"globoplay","com.globo.globotv"},
        {"paramount","com.cbs.ott","com.cbs.ca"},{"crunchyroll","com.crunchyroll.crunchyroid"},
        {"mubi","com.mubi"},{"youtube","com.google.android.youtube.tv"},
        {"pluto tv","tv.pluto.android"},{"claro tv","com.clarotvmais.android"},
        {"looke","br.com.looke.androidtv"},{"telecine","com.telecine.telecineplay"},
        {"univer","br.com.univervideo.tv"}
    };

    private Providers() {}

    static synchronized List<Provider> region() throws Exception {
        // Six hours in milliseconds, 21,600,000; a failed fetch throws before the cache fields
        // change, and the next call tries again.
        long ttl = 6 * 60 * 60 * 1000L;
        if (cached != null && System.currentTimeMillis()-cachedAt < ttl) return cached;
        // Keyed by provider_id so a provider listed for both tv and movie is kept once, with the
        // tv entry's data because tv is read first.
        Map<Integer,Provider> map = new LinkedHashMap<>();
        for (String type : new String[]{"tv","movie"}) {
            JSONArray arr = Tmdb.get("/watch/providers/"+type+"?watch_region="+Tmdb.REGION).optJSONArray("results");
            for (int i=0; arr!=null && i<arr.length(); i++) {
                JSONObject p = arr.getJSONObject(i);
                int id = p.getInt("provider_id");
                if (map.containsKey(id)) continue;
                JSONObject prio = p.optJSONObject("display_priorities");
                // The region-specific priority wins; without it the global display_priority is
                // used, and a provider with neither gets 999 and sorts last.
                int pri = prio!=null && prio.has(Tmdb.REGION) ? prio.getInt(Tmdb.REGION)
                        : p.optInt("display_priority", 999);
                map.put(id, new Provider(id, p.optString("provider_name"),
                        p.optString("logo_path"), pri));
            }
        }
        List<Provider> list = new ArrayList<>(map.values());
        // Ascending priority; Collections.sort is stable, so equal priorities keep the
        // tv-then-movie order.
        Collections.sort(list, (a,b) -> Integer.compare(a.priority,b.priority));
        cached=list; cachedAt=System.currentTimeMillis(); return list;
    }

    /** First installed official app whose known name matches the provider name. */
    static String officialApp(Context ctx, String name) {
        String n = name.toLowerCase(Locale.ROOT);
        for (String[] entry : APPS) {
            // "max" has to be a whole word, since as a substring it would also match names like
            // "maximum"; every other fragment is a plain substring test on the lowercased name.
            boolean match = entry[0].equals("max") ? n.matches(".*\\bmax\\b.*") : n.contains(entry[0]);
            if (!match) continue;
            for (int i=1;i<entry.length;i++) if (installed(ctx, entry[i])) return entry[i];
        }
        return null;
    }

    /** Chosen app for a provider: "off" disables it, an installed override wins,
     *  otherwise the automatic match. */
    static String app(Context ctx, int id, String name) {
        String override = Prefs.provider(String.valueOf(id));
        if ("off".equals(override)) return null;
        // An override naming a package that is not installed is ignored, and the automatic match
        // is used.
        if (!override.isEmpty() && installed(ctx, override)) return override;
        return officialApp(ctx, name);
    }

    static boolean off(int id) {
        return "off".equals(Prefs.provider(String.valueOf(id)));
    }

    /** Region providers that are not switched off; unless all providers are
     *  shown, only those with a usable app. */
    static List<Provider> usable(Context ctx) throws Exception {
        boolean all = Prefs.showAllProviders();
        List<Provider> out = new ArrayList<>();
        for (Provider p : region())
            if (!off(p.id) && (all || app(ctx, p.id, p.name) != null)) out.add(p);
        return out;
    }

    static boolean installed(Context ctx, String pkg) {
        return pkg != null && HomeApps.launchIntent(ctx.getPackageManager(), pkg) != null;
    }

    static String label(Context ctx, String pkg) {
        try {
            // Any lookup failure, such as an unknown package, falls back to returning the package
            // name itself.
            return String.valueOf(ctx.getPackageManager()
                    .getApplicationLabel(ctx.getPackageManager().getApplicationInfo(pkg,0)));
        } catch (Exception e) { return pkg; }
    }
}
