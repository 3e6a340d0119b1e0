package io.priredex.ui;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings persistence. Writers bump {@link #version}.
 */
final class Prefs {
    private static Context app;

    /** Bumped by writers; observers poll it between frames to notice changes. */
    static volatile int version;

    private Prefs() {}

    /** The content language: "ru", "pt", "es", "de", "en", or "auto" when none is saved. */
    static String language() {
        // Before init, this reads as "auto" instead of touching the preferences.
        String value = app == null ? "auto" : sharedPrefs().getString("language", "auto");
        value = value.trim().toLowerCase(java.util.Locale.ROOT);
        // Prefix matching also accepts region forms such as "pt-br" after lowercasing.
        if (value.startsWith("ru")) return "ru";
        if (value.startsWith("pt")) return "pt";
        if (value.startsWith("es")) return "es";
        if (value.startsWith("de")) return "de";
        if (value.startsWith("en")) return "en";
        return "auto";
    }

    /** Sets the language and switches to it immediately. */
    static void setLanguage(String language) {
        put("language", language);
        Ui.applyLanguage();
    }

    /** The temperature units the weather row shows: "C" or "F" (unset is Celsius, anything else "auto"). */
    static String temperature() {
        String value = sharedPrefs().getString("temperature", "C").trim().toUpperCase(java.util.Locale.ROOT);
        if (value.startsWith("F")) return "F";
        if (value.startsWith("C")) return "C";
        return "auto";
    }

    /** Saves the temperature units: "C" or "F". */
    static void setTemperature(String temperature) {
        put("temperature", temperature);
    }

    /** The theme override: "light" or "dark" ("auto" otherwise). */
    static String theme() {
        String value = sharedPrefs().getString("theme", "auto");
        return value.equals("light") || value.equals("dark") ? value : "auto";
    }

    /** Saves the theme override: "light" or "dark". */
    static void setTheme(String theme) {
        put("theme", theme);
    }

    private static SharedPreferences sharedPrefs() {
        return app.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    static void init(Context app) {
        Prefs.app = app.getApplicationContext();
        Ui.applyLanguage();
    }

    static String city() {
        return sharedPrefs().getString("city", "Rio de Janeiro").trim();
    }

    static String latitude() {
        return sharedPrefs().getString("latitude", "-22.9068");
    }

    static String longitude() {
        return sharedPrefs().getString("longitude", "-43.1729");
    }

    /** Su propia clave TMDB; vacio si no hay. */
    static String tmdbKey() {
        String key = app == null ? "" : sharedPrefs().getString("tmdb_key", "");
        // Whitespace-only keys count as unset, and saved keys come back trimmed.
        return key.trim().isEmpty() ? "" : key.trim();
    }

    /** Guarda la clave TMDB propia ("" la borra). */
    static void setTmdbKey(String key) {
        put("tmdb_key", key == null ? "" : key.trim());
    }

    static void setCity(String city, String latitude, String longitude) {
        sharedPrefs().edit()
                .putString("city", city)
                .putString("latitude", latitude)
                .putString("longitude", longitude)
                .apply();
        // The three city fields are saved in one edit, so observers polling version never see a
        // mix of old and new values.
        version++;
    }

    private static void put(String key, String value) {
        sharedPrefs().edit().putString(key, value).apply();
        // version is bumped after apply(). Readers in the same process see the new value through
        // SharedPreferences' memory copy.
        version++;
    }

    private static void put(String key, boolean value) {
        sharedPrefs().edit().putBoolean(key, value).apply();
        version++;
    }

    static boolean weather() {
        return sharedPrefs().getBoolean("weather", true);
    }

    static void setWeather(boolean on) {
        put("weather", on);
    }

    static boolean quotes() {
        return sharedPrefs().getBoolean("quotes", false);
    }

    static void setQuotes(boolean on) {
        put("quotes", on);
    }

    /** Firma de toda configuracion de servicios de streaming: cambia cuando cambia cualquier
     *  eleccion de proveedor. */
    static int providersStamp() {
        int hash = 0;
        for (java.util.Map.Entry<String, ?> entry : sharedPrefs().getAll().entrySet()) {
            if (entry.getKey().startsWith("provider.")) {
                // Only "provider." keys feed the stamp, so other settings never change it.
                hash = hash * 31 + (entry.getKey() + "=" + entry.getValue()).hashCode();
            }
        }
        return hash;
    }

    static boolean coin(int id) {
        return sharedPrefs().getBoolean("coin" + id, true);
    }

    static void setCoin(int id, boolean on) {
        put("coin" + id, on);
    }

    /**
     * The ordered shelf. {@code null} when no shelf has been saved yet.
     */
    static java.util.List<String> shelf() {
        // An empty string here returns an empty list rather than null. Saving an empty shelf
        // therefore still counts as "saved".
        String csv = sharedPrefs().getString("shelf", null);
        if (csv == null) {
            return null;
        }
        java.util.List<String> ids = new java.util.ArrayList<>();
        for (String id : csv.split(",")) {
            if (!id.isEmpty()) {
                ids.add(id);
            }
        }
        return ids;
    }

    /** Saves the shelf order: one comma-separated string, the order it is drawn in. */
    static void setShelf(java.util.List<String> ids) {
        StringBuilder csv = new StringBuilder();
        for (String id : ids) {
            csv.append(csv.length() == 0 ? "" : ",").append(id);
        }
        put("shelf", csv.toString());
    }

    /** The hidden ids, stored as one comma-separated string. */
    static java.util.Set<String> hidden() {
        // An unset or empty value produces a set holding just "".
        return new java.util.HashSet<>(java.util.Arrays.asList(
                sharedPrefs().getString("hidden", "").split(",")));
    }

    static void setHidden(java.util.List<String> ids) {
        put("hidden", String.join(",", ids));
    }

    /** Stored under tile.<package> as "logo|color"; "" when both are empty. */
    static String tile(String pkg) {
        return sharedPrefs().getString("tile." + pkg, "");
    }

    static void setTile(String pkg, String logo, String color) {
        boolean empty = (logo == null || logo.trim().isEmpty())
                && (color == null || color.trim().isEmpty());
        // When both are blank the value is ""; otherwise it is "logo|color", with each part
        // trimmed.
        put("tile." + pkg, empty
                ? ""
                : (logo == null ? "" : logo.trim()) + "|" + (color == null ? "" : color.trim()));
    }

    /** The provider setting stored under provider.<id>; "" when unset. */
    static String provider(String id) {
        return sharedPrefs().getString("provider." + id, "");
    }

    static void setProvider(String id, String app) {
        put("provider." + id, app == null ? "" : app);
    }

    static boolean showAllProviders() {
        return sharedPrefs().getBoolean("showAllProviders", false);
    }

    static void setShowAllProviders(boolean on) {
        put("showAllProviders", on);
    }

    // Remote button keys live in a private file, not in the shared preferences.

    private static java.io.File keysFile() {
        return new java.io.File(app.getFilesDir(), "remote-keys.txt");
    }

    /** Escribe por archivo temporal y rename, para no dejar un archivo a medio escribir. */
    private static boolean writeKeys(String text) {
        java.io.File tmp = new java.io.File(app.getFilesDir(),
                "remote-keys." + android.os.Process.myPid() + ".tmp");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(tmp)) {
            out.write(text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            // Sync antes del rename.
            out.getFD().sync();
        } catch (java.io.IOException e) {
            tmp.delete();
            return false;
        }
        // renameTo replaces the keys file in one step. Readers see either the old contents or the
        // new, never a half-written file.
        return tmp.renameTo(keysFile());
    }

    private static final java.util.Map<String, String> buttons = new java.util.HashMap<>();

    // MIN_VALUE: la primera lectura siempre compara distinto.
    private static long keysStamp = Long.MIN_VALUE;

    static java.util.Map<String, String> buttons() {
        synchronized (buttons) {
            java.io.File file = keysFile();
            // Combines modification time and length. The file is reread only when either changes,
            // and a missing file yields 0.
            long stamp = file.lastModified() * 31 + file.length();
            if (stamp != keysStamp) {
                keysStamp = stamp;
                buttons.clear();
                if (file.isFile()) {
                    try (java.io.BufferedReader in = new java.io.BufferedReader(
                            new java.io.FileReader(file))) {
                        for (String line; (line = in.readLine()) != null; ) {
                            int eq = line.indexOf('=');
                            // Only lines with "=" after at least two characters are kept. Text
                            // after the first "=" is the value and may itself contain "=".
                            if (eq > 1) buttons.put(line.substring(0, eq), line.substring(eq + 1));
                        }
                    } catch (java.io.IOException ignored) {
                    }
                }
            }
            // Returns a copy, so callers such as setButton can change it without touching the
            // cache.
            return new java.util.HashMap<>(buttons);
        }
    }

    /** The user's own key for a remote button; null when absent. */
    static String button(String name) {
        return buttons().get(name);
    }

    static void setButton(String name, String value) {
        java.util.Map<String, String> all = buttons();
        // A null value removes the button. The whole file is then rewritten from the remaining
        // entries.
        if (value == null) all.remove(name);
        else all.put(name, value);
        StringBuilder text = new StringBuilder();
        for (java.util.Map.Entry<String, String> entry : all.entrySet()) {
            text.append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
        }
        // Solo cuenta como cambio si la escritura salio bien.
        if (writeKeys(text.toString())) version++;
    }
}
