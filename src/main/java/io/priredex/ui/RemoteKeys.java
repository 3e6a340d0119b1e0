package io.priredex.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.tv.TvContract;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.InputDevice;
import android.view.KeyEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lets the configurable buttons of the brand remote do something useful. The {@code remote.json}
 * config names them with stable ids — {@code s<scancode>} for a key seen as a raw scan code,
 * {@code k<keycode>} for a key code — plus a default action. On Vestel and TCL sets the known keys
 * are offered when no config is on disk.
 */
final class RemoteKeys {
    private RemoteKeys() {}

    static final boolean VESTEL = is("Vestel");
    static final boolean TCL = is("TCL");

    private static boolean is(String name) {
        return name.equalsIgnoreCase(Build.MANUFACTURER) || name.equalsIgnoreCase(Build.BRAND);
    }

    /** One configurable button, for the Settings list. */
    static final class Button {
        final String id;
        final String name;
        final String dflt;
        Button(String id, String name, String dflt) {
            this.id = id; this.name = name; this.dflt = dflt;
        }
    }

    private static final Object LOCK = new Object();
    private static List<Button> cached;
    private static String cachedRemote = "";
    private static long cachedStamp = Long.MIN_VALUE;

    /**
     * The configurable buttons, read from {@code remote.json}'s {@code buttons} array; entries with
     * {@code kind != "configurable"} are skipped. With no config on disk the known buttons of
     * Vestel and TCL sets are offered. Re-reads the file only when its mtime or size changes.
     *
     * Locked so that {@code cached}, {@code cachedStamp} and {@code cachedRemote} stay consistent
     * across threads.
     */
    static List<Button> buttons(Context context) {
        synchronized (LOCK) {
            File file = new File(TvConfig.dir(context), "remote.json");
            // Cheap change check: a new mtime or size gives a new stamp, so the file is re-read.
            // Long.MIN_VALUE as the starting stamp plus the null check on cached force the first
            // read.
            long stamp = file.lastModified() * 31 + file.length();
            if (cached != null && stamp == cachedStamp) return cached;
            // The stamp is stored before parsing, so a file that fails to parse is not retried
            // until it changes on disk.
            cachedStamp = stamp;
            List<Button> out = new ArrayList<>();
            String text = TvConfig.read(file);
            // Reset so a config that loses its "remote" field, or disappears, leaves no stale name
            // behind.
            cachedRemote = "";
            if (text != null) {
                try {
                    JSONObject root = new JSONObject(text);
                    cachedRemote = root.optString("remote");
                    JSONArray buttons = root.getJSONArray("buttons");
                    for (int i = 0; i < buttons.length(); i++) {
                        JSONObject b = buttons.getJSONObject(i);
                        if (!"configurable".equals(b.optString("kind"))) continue;
                        String id;
                        // "scan" wins over "key" when an entry has both, so that entry's id is
                        // only ever the scan-code form.
                        if (b.has("scan")) id = "s" + b.getInt("scan");
                        else if (b.has("key")) id = "k" + b.getInt("key");
                        else continue;
                        // With no "name" the id doubles as the label. A missing "default" gives
                        // "", which onKey treats as no action.
                        out.add(new Button(id, b.optString("name", id), b.optString("default")));
                    }
                } catch (Exception e) {
                    AppLog.i("remote.json not read: " + e.getMessage());
                    // A malformed entry anywhere drops the whole list, so buttons parsed before
                    // the error are not offered.
                    out.clear();
                }
            }
            // Config on disk is the source of truth (empty = nothing to offer). No config yet: offer the
            // buttons of the known models.
            if (text == null && VESTEL) {
                // Only used when the file is missing or unreadable. An existing config with no
                // configurable buttons gives an empty list here.
                out.add(new Button("k265", Ui.tr("Botão Netflix", "Netflix button"), "com.netflix.ninja"));
            } else if (text == null && TCL) {
                out.add(new Button("k4062", Ui.tr("Botão Netflix", "Netflix button"), "com.netflix.ninja"));
                out.add(new Button("k190", Ui.tr("Botão YouTube", "YouTube button"), "com.google.android.youtube.tv"));
                out.add(new Button("k4099", Ui.tr("Botão Prime Video", "Prime Video button"), "com.amazon.amazonvideo.livingroom"));
                out.add(new Button("k4020", Ui.tr("Botão TCL Channel", "TCL Channel button"), ""));
            }
            // The same list object is returned to every caller until the stamp changes, so callers
            // should not modify it.
            cached = out;
            return out;
        }
    }

    /** The remote name from the config, for the Settings screen ("" when no config is on disk). */
    static String remoteName(Context context) {
        // Called for its side effect of refreshing cachedRemote. The returned list is not needed
        // here.
        buttons(context); // make sure the file was read
        return cachedRemote;
    }

    /** Effective action for a button: the user's saved choice, else the default from the config. */
    static String action(Button button) {
        String saved = Prefs.button(button.id);
        return saved != null ? saved : button.dflt;
    }

    /**
     * Key filter. Intercepts only keys that carry a configured action — every other key falls
     * through to normal behavior. Runs the action on the first ACTION_DOWN and swallows the
     * repeats and the key-up of that key.
     */
    static boolean onKey(Context context, KeyEvent event) {
        int source = event.getSource();
        // Both bits of each source are checked, because SOURCE_GAMEPAD and SOURCE_JOYSTICK include
        // the class bits shared with other sources. A plain nonzero test would match too much.
        if ((source & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                || (source & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK) {
            return false;  // gamepads and joysticks are never treated as remote buttons
        }
        // Key code 4065 is looked up as key code 190.
        int keyCode = event.getKeyCode() == 4065 ? 190 : event.getKeyCode();
        String byScan = "s" + event.getScanCode();
        String byKey = "k" + keyCode;
        // A scan-code button is more specific than a key-code one: the physical button wins over
        // the keycode it produces.
        Button exact = null;
        Button keyMatch = null;
        for (Button b : buttons(context)) {
            // A scan-code match ends the search at once. A key-code match is only remembered, and
            // the first one in config order is kept, because a later scan-code entry can still
            // win.
            if (b.id.equals(byScan)) { exact = b; break; }
            if (b.id.equals(byKey) && keyMatch == null) keyMatch = b;
        }
        Button button = exact != null ? exact : keyMatch;
        if (button == null) return false;
        String action = action(button);
        // A button with no action is not swallowed, so the key keeps its normal behavior.
        if (action.isEmpty()) return false;
        // True is returned for every action of a matched key, so the repeats and the key-up never
        // reach the normal handling either, and the action runs once per press.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) run(context, action);
        return true;
    }

    /** Runs an action by starting its activity in a new task. */
    static void run(Context context, String action) {
        Intent intent = intent(context, action);
        AppLog.i("remote button -> " + action
                + (intent == null ? " (not available)" : ""));
        if (intent == null) return;
        try {
            // NEW_TASK is required because the context may not be an Activity. A target that
            // vanished or is not exported is ignored silently, since the log line was already
            // written.
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException | SecurityException ignored) {
        }
    }

    /**
     * The action as an Intent, or {@code null} when not available. Schemes:
     *   - {@code input:<id>}     — a passthrough TV input
     *   - {@code tmdb:explore}   — the TMDB Explore screen
     *   - {@code tmdb:watchlist} — the watchlist
     *   - {@code home}           — this app's Home
     *   - {@code live}           — system live TV
     *   - {@code settings}       — the system Settings
     * Anything else is treated as a package name.
     */
    static Intent intent(Context context, String action) {
        switch (action) {
            case "live":
                return HomeApps.liveTv(context);
            case "settings":
                return new Intent(Settings.ACTION_SETTINGS);
            case "tmdb:explore":
                return new Intent().setClassName(context, ExploreActivity.class.getName())
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            case "tmdb:watchlist":
                return new Intent().setClassName(context, ExploreActivity.class.getName())
                        .putExtra("section", "watchlist")
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            case "home":
                return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                        .setPackage(context.getPackageName());
            default:
                if (action.startsWith("input:")) {
                    // substring(6) drops the "input:" prefix. For example, "input:hdmi1" gives the
                    // passthrough channel URI of input "hdmi1".
                    Uri channel = TvContract.buildChannelUriForPassthroughInput(action.substring(6));
                    return new Intent(Intent.ACTION_VIEW).setDataAndType(channel, TvContract.Channels.CONTENT_ITEM_TYPE);
                }
                // An unknown action name that is not an installed package gives null here, which
                // run reports as not available.
                return launchIntent(context.getPackageManager(), action);
        }
    }

    private static Intent launchIntent(PackageManager pm, String pkg) {
        // Prefer the leanback launch entry, else the regular one.
        Intent intent = pm.getLeanbackLaunchIntentForPackage(pkg);
        return intent != null ? intent : pm.getLaunchIntentForPackage(pkg);
    }
}
