/*
 * Reads config.json from the pushed folder in the app's files directory and copies its settings
 * into Prefs. Package names, button keys, actions, provider ids, logo names and colours are
 * checked against regular expressions first. apply skips the file when a stamp of its content
 * matches the one saved in the settings preferences. Fields are then stored one after another
 * until one throws.
 */
package io.priredex.ui;

import android.content.Context;

import java.io.File;

/**
 * Applies a pushed {@code config.json} from the app's files directory. Fields the file
 * omits keep their current values, and the same file is applied only once.
 */
final class TvConfig {

    private TvConfig() {
    }

    static File dir(Context context) {
        return new File(context.getFilesDir(), "pushed");
    }

    /** File names a push may use. */
    static boolean allowedName(String name) {
        // The PNG pattern forbids a leading dot and any slash, so ../x.png is refused. The stem is
        // 1 to 64 characters.
        return name.equals("config.json") || name.equals("remote.json")
                || name.matches("[A-Za-z0-9_-][A-Za-z0-9_.-]{0,63}\\.(png|PNG)");
    }

    /** A remote button key: {@code s} or {@code k} followed by up to six digits. */
    static boolean validButton(String key) {
        // s12 and k123456 pass; s and k1234567 fail.
        return key.matches("[sk][0-9]{1,6}");
    }

    /** Actions a button may be bound to. */
    static boolean validAction(String action) {
        return action.isEmpty() || action.equals("home") || action.equals("settings")
                || action.equals("live") || action.equals("tmdb:explore") || action.equals("tmdb:watchlist")
                || action.matches("input:[A-Za-z0-9_.$/]{1,200}") || validPackage(action);
    }

    static boolean validPackage(String name) {
        // Needs at least two dot-separated segments, each starting with a letter: a.b passes, a
        // single word fails.
        return name.matches("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+");
    }

    static String read(File file) {
        if (!file.isFile()) return null;
        try (java.io.InputStream stream = new java.io.FileInputStream(file)) {
            // Files over 1 MiB are cut to their first 1,048,576 bytes, which also keeps the int
            // cast from overflowing.
            int length = (int) Math.min(file.length(), 1024 * 1024);
            byte[] data = new byte[length];
            int read = 0;
            // A read may return fewer bytes than asked, so it loops. Only the bytes actually read
            // are decoded.
            while (read < length) {
                int n = stream.read(data, read, length - read);
                if (n <= 0) break;
                read += n;
            }
            return new String(data, 0, read, java.nio.charset.StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            return null;
        }
    }

    /**
     * Apply {@code config.json} when its content changes, and only then.
     *
     * <p>Every field is optional.
     */
    static boolean apply(Context context) {
        String json = read(new File(dir(context), "config.json"));
        android.content.SharedPreferences meta = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // A text of 40 characters with hash 123 gives the stamp 123:40.
        String stamp = json == null ? "" : json.hashCode() + ":" + json.length();
        // Compare a stamp of the content, so the same file is applied only once.
        if (stamp.equals(meta.getString("configStamp", ""))) return false;
        // The stamp is saved before parsing, so a file that fails is not retried until its content
        // changes.
        meta.edit().putString("configStamp", stamp).apply();
        if (json == null) return false;

        try {
            org.json.JSONObject root = new org.json.JSONObject(json);

            org.json.JSONArray shelf = root.optJSONArray("shelf");
            // An array whose entries are all invalid still stores an empty list.
            if (shelf != null) Prefs.setShelf(packages(shelf));

            org.json.JSONArray hidden = root.optJSONArray("hidden_apps");
            if (hidden != null) Prefs.setHidden(packages(hidden));

            org.json.JSONObject city = root.optJSONObject("city");
            // getDouble throws on a non-numeric value, which ends the whole apply.
            if (city != null && city.has("latitude") && city.has("longitude"))
                Prefs.setCity(city.optString("name"), String.valueOf(city.getDouble("latitude")),
                        String.valueOf(city.getDouble("longitude")));

            // A wrong type here throws. Every later field is then skipped, while earlier ones stay
            // stored.
            if (root.has("tmdb_key")) Prefs.setTmdbKey(root.getString("tmdb_key"));
            if (root.has("theme")) Prefs.setTheme(root.getString("theme"));
            if (root.has("temperature")) Prefs.setTemperature(root.getString("temperature"));
            if (root.has("weather")) Prefs.setWeather(root.getBoolean("weather"));

            org.json.JSONObject buttons = root.optJSONObject("buttons");
            if (buttons != null) for (java.util.Iterator<String> keys = buttons.keys(); keys.hasNext();) {
                String key = keys.next();
                String action = buttons.optString(key);
                // A bad key or action skips only this entry.
                if (validButton(key) && validAction(action)) Prefs.setButton(key, action);
                else AppLog.i("config.json: button " + key + " skipped");
            }

            org.json.JSONObject providers = root.optJSONObject("providers");
            if (providers != null) for (java.util.Iterator<String> keys = providers.keys(); keys.hasNext();) {
                String provider = keys.next();
                String app = providers.optString(provider);
                if (provider.matches("[0-9]{1,7}")
                        && (app.isEmpty() || app.equals("off") || validPackage(app)))
                    Prefs.setProvider(provider, app);
            }

            org.json.JSONObject tiles = root.optJSONObject("app_tiles");
            if (tiles != null) for (java.util.Iterator<String> keys = tiles.keys(); keys.hasNext();) {
                String pkg = keys.next();
                org.json.JSONObject tile = tiles.optJSONObject(pkg);
                String logo = tile == null ? "" : tile.optString("logo");
                String color = tile == null ? "" : tile.optString("color");
                // A non-object entry leaves tile null, so ok is false and the entry is skipped.
                boolean ok = (logo.isEmpty() || logo.startsWith("https://") || allowedName(logo))
                        && tile != null && validPackage(pkg);
                if (ok && (color.isEmpty() || color.matches("#[0-9A-Fa-f]{6}")))
                    Prefs.setTile(pkg, logo, color);
            }

            if (root.has("show_all_providers")) Prefs.setShowAllProviders(root.getBoolean("show_all_providers"));

            AppLog.i("config.json applied");
            return true;
        } catch (Exception e) {
            // A malformed field stops the rest from being applied; this line is the only trace.
            AppLog.i("config.json not applied: " + e.getMessage());
            return false;
        }
    }

    /**
     * Entries are trimmed, and invalid ones are dropped without a log line; array order is kept.
     */
    private static java.util.List<String> packages(org.json.JSONArray array) {
        java.util.List<String> values = new java.util.ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            String value = array.optString(i).trim();
            if (validPackage(value)) values.add(value);
        }
        return values;
    }
}
