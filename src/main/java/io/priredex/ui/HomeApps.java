package io.priredex.ui;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.Drawable;
import android.media.tv.TvContract;
import android.media.tv.TvInputInfo;
import android.media.tv.TvInputManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The curated home shelf, the drawer rows, and everything that turns a
 *  package name into an item, a tile or a launch intent. */
final class HomeApps {
   static final int APP = 0, LIVE_TV = 1, INPUT = 2, ALL_APPS = 3, SETTINGS = 4,
         ANDROID_SETTINGS = 5,   // TV Settings, from the drawer row
         INPUTS = 7,
         EXPLORE = 8,
         SLEEP_TIMER = 9;   // launches the timer app

   /** The timer app's packages, tried in order by the Timer action. */
   static final String[] TIMER_PKGS = {"com.velnelix.arhisense", "com.velnelix.lightspeed.timer"};

   /** The timer app's activity, launched by the Timer action. */
   static final String TIMER_ACTIVITY = "com.velnelix.arhisense.TimerActivity";

   static final class Item {
      int kind;
      String key;      // focus id, logo slug or tile cache key
      String label;
      String pkg;      // APP only
      String symbol;   // the glyph drawn for a shortcut
      String inputId, number;   // INPUT only
      Bitmap tile;     // 384×216 card
      Bitmap logo;     // shelf apps: the logo, trimmed, full color
      float logoInk;   // share of opaque pixels in that logo
      float logoScale = 1f;   // draw size of the logo
      Bitmap logoDark; // non-null: a dark variant of the logo
      boolean connected = true;   // HDMI only: the input reports connected
   }

   static final int TILE_W = 384, TILE_H = 216;   // 16:9 cards
   static final int MAX_SHELF = 8;

   // The curated shelf: slug, label, package, brand color (hex RGB), logo
   // recipe ("", "tint" or "play") and the logo's draw scale.
   private static final String[][] SHELF = {
         {"netflix", "Netflix", "com.netflix.ninja", "E50914", "", "1"},
         {"youtube", "YouTube", "com.google.android.youtube.tv", "FF0033", "play", "1"},
         {"prime", "Prime Video", "com.amazon.amazonvideo.livingroom", "1A98FF", "tint", "0.96"},
         {"disney", "Disney+", "com.disney.disneyplus", "1838C8", "", "1"},
         {"max", "Max", "com.wbd.stream", "6C3BE0", "", "1.32"},
         {"max", "HBO Max", "com.hbo.hbonow", "6C3BE0", "", "1.32"},   // same identity
         {"appletv", "Apple TV", "com.apple.atve.androidtv.appletv", "B8BCC6", "", "1.1"},
         {"hulu", "Hulu", "com.hulu.livingroomplus", "1CE783", "", "1"},
         {"paramount", "Paramount+", "com.cbs.ott", "0064FF", "", "1"},
         {"paramount", "Paramount+", "com.cbs.ca", "0064FF", "", "1"},
         {"peacock", "Peacock", "com.peacocktv.peacockandroid", "6E55DC", "", "1"},
         {"globoplay", "Globoplay", "com.globo.globotv", "FF5A1F", "tint", "1"},
         {"spotify", "Spotify", "com.spotify.tv.android", "1DB954", "", "1"},
   };

   /** Live TV apps, tried in order when no tuner input opens. */
   static final String[] LIVE_TV_APPS = {
         "com.tcl.tv",
         "com.google.android.tv",
         "com.mediatek.wwtv.tvcenter",
         "com.sony.dtv.tvx",
   };

   /** Launcher apps hidden from the drawer and the shelf candidates. */
   private static final java.util.Set<String> HIDDEN = new java.util.HashSet<>(
         java.util.Arrays.asList(
               "com.google.android.play.games",
               "com.tcl.t_solo",
               "com.tcl.waterfall.overseas",
               "com.tcl.dashboard",
               "com.tcl.ocean.instructions",
               "com.tcl.guard",
               "com.homwee.factory",
               "com.mstar.android.tv.disclaimercustomization",
               "com.homwee.chtvmanager",
               "com.homwee.multiscreenshare",
               "com.xiaomi.mitv.manualhelp",
               "com.google.android.videos",
               "com.disney.starplus",
               "com.tcl.exhibit"));

   private static final Map<String, Bitmap> TILES = new HashMap<>();   // shared by the rows
   private static final Map<String, Bitmap> LOGOS = new HashMap<>();   // trimmed originals

   private HomeApps() {}

   // --- selection ---

   static List<Item> shelf(Context c, boolean fetch) {
      List<Item> items = new ArrayList<>();
      PackageManager pm = c.getPackageManager();
      for (String pkg : shelfPackages(c)) {
         if (items.size() >= MAX_SHELF) break;
         Intent launch = launchIntent(pm, pkg);
         if (launch == null) continue;
         // ri may be null even when a launch intent exists; the labels below fall back to the
         // package name.
         ResolveInfo ri = pm.resolveActivity(launch, 0);
         String[] k = known(pkg);
         Item it = new Item();
         it.kind = APP;
         it.pkg = pkg;
         // a custom logo overrides the shelf's own art
         Bitmap custom = CustomTiles.get(pkg) == null ? null
               : CustomTiles.logo(c, pkg, fetch);
         if (custom != null) {
            it.key = "custom:" + pkg;
            it.label = k != null ? k[1] : ri != null ? String.valueOf(ri.loadLabel(pm)) : pkg;
            it.logo = custom;
            it.logoInk = ink(custom);
            // logos that are not much wider than tall draw larger
            it.logoScale = custom.getWidth() < custom.getHeight() * 1.6f ? 1.4f : 1f;
         } else if (k == null) {
            it.key = pkg;
            it.label = ri != null ? String.valueOf(ri.loadLabel(pm)) : pkg;
            it.tile = appTile(c, null, pkg, 0);   // banner or icon card
         } else {
            it.key = k[0];
            it.label = k[1];
            // the brand's logo: shipped in assets or derived from its banner
            it.logo = shelfLogo(c, k[0], k[2], k[4], fetch);
            // no logo yet: a tile washed in the brand color
            if (it.logo == null) {
               // Brand colors are six hex digits; OR-ing in 0xFF000000 makes them opaque, e.g.
               // "E50914" becomes 0xFFE50914.
               it.tile = appTile(c, k[0], k[2], 0xFF000000 | Integer.parseInt(k[3], 16));
            }
            if (it.logo != null) it.logoInk = ink(it.logo);
            it.logoDark = ownLogoCached(c, k[0] + "-dark");   // dark variant from assets, or null
            it.logoScale = Float.parseFloat(k[5]);
         }
         items.add(it);
      }
      return items;
   }

   /** Shelf row for a package in the curated list, or null. */
   private static String[] known(String pkg) {
      for (String[] k : SHELF) if (k[2].equals(pkg)) return k;
      return null;
   }

   /** The shelf's package order: the saved editor arrangement if there is one,
    *  else the curated order as found on the device. The shelf caps at eight. */
   static List<String> shelfPackages(Context c) {
      List<String> saved = Prefs.shelf();
      // A saved arrangement is returned as is, without the launchable check or the MAX_SHELF cap;
      // shelf() applies both itself.
      if (saved != null) return saved;
      List<String> pkgs = new ArrayList<>();
      PackageManager pm = c.getPackageManager();
      for (String[] k : SHELF)
         if (pkgs.size() < MAX_SHELF && launchIntent(pm, k[2]) != null) pkgs.add(k[2]);
      return pkgs;
   }

   /** Editor candidates, curated brands first, then every other launchable app
    *  A→Z. Returns [package, label] pairs. */
   static List<String[]> shelfCandidates(Context c) {
      PackageManager pm = c.getPackageManager();
      List<String[]> out = new ArrayList<>();
      java.util.Set<String> seen = new java.util.HashSet<>();
      // "seen" is shared with the loop below, so a curated package is never listed again among the
      // rest.
      for (String[] k : SHELF)   // entries sharing a package appear once
         if (launchIntent(pm, k[2]) != null && seen.add(k[2])) out.add(new String[] {k[2], k[1]});
      List<String[]> rest = new ArrayList<>();
      for (String[] app : launchable(c)) {
         if (app[0].equals(c.getPackageName()) || HIDDEN.contains(app[0]) || !seen.add(app[0])) continue;
         rest.add(app);
      }
      rest.sort((a, b) -> a[1].toLowerCase(Locale.ROOT).compareTo(b[1].toLowerCase(Locale.ROOT)));
      out.addAll(rest);
      return out;
   }

   static List<Item> shortcuts(Context c) {
      List<Item> items = new ArrayList<>();
      if (liveTv(c) != null) items.add(shortcut(LIVE_TV, "live", Ui.tr("TV ao Vivo", "Live TV"), "tv"));
      items.addAll(inputs(c));
      items.add(shortcut(ALL_APPS, "all", Ui.tr("Todos os Apps", "All Apps"), "apps"));
      return items;
   }

   private static Item shortcut(int kind, String key, String label, String symbol) {
      Item it = new Item();
      it.kind = kind;
      it.key = key;
      it.label = label;
      it.symbol = symbol;
      return it;
   }

   static Item action(int kind, String key, String label, String symbol) {
      return shortcut(kind, key, label, symbol);
   }

   /** The home's own settings shortcut. */
   static Item settings() {
      return shortcut(SETTINGS, "settings", Ui.tr("Ajustes", "Settings"), "settings");
   }

   /** The timer app to launch (null if none installed): the first package in
    *  TIMER_PKGS that is installed. */
   static String timerPkg(Context c) {
      for (String pkg : TIMER_PKGS) {
         try {
            c.getPackageManager().getPackageInfo(pkg, 0);
            return pkg;
         } catch (Exception e) {}
      }
      return null;
   }

   /** Drawer rows: all apps, home settings, TV settings, then the sleep timer
    *  when its app is installed. */
   static List<Item> drawerShortcuts(Context c) {
      List<Item> items = new ArrayList<>();
      items.add(shortcut(ALL_APPS, "all", Ui.tr("Todos os Apps", "All Apps"), "apps"));
      items.add(shortcut(SETTINGS, "settings", Ui.tr("Ajustes do Início", "Home Settings"), "settings"));
      // the system Settings app
      items.add(shortcut(ANDROID_SETTINGS, "tv-settings", Ui.tr("Ajustes da TV", "TV Settings"), "tv_settings"));
      if (timerPkg(c) != null)
         items.add(shortcut(SLEEP_TIMER, "timer", Ui.tr("Timer", "Sleep timer"), "bedtime"));
      return items;
   }

   /** An app item whose key is its package. */
   static Item app(String key, String label) {
      Item it = new Item();
      it.kind = APP;
      it.pkg = key;
      it.key = key;
      it.label = label;
      return it;
   }

   /** Live TV (when available) and every HDMI input, connected or not. */
   static List<Item> allInputs(Context c) {
      List<Item> items = new ArrayList<>();
      if (liveTv(c) != null) items.add(shortcut(LIVE_TV, "live", Ui.tr("TV ao Vivo", "Live TV"), "tv"));
      items.addAll(inputs(c, true));
      return items;
   }

   private static List<Item> inputs(Context c) { return inputs(c, false); }

   private static List<Item> inputs(Context c, boolean all) {
      List<Item> items = new ArrayList<>();
      TvInputManager mgr = (TvInputManager) c.getSystemService(Context.TV_INPUT_SERVICE);
      if (mgr == null) return items;
      List<TvInputInfo> roots = new ArrayList<>();
      Map<String, String> cables = new HashMap<>();   // parent input id -> child input's label
      try {
         for (TvInputInfo info : mgr.getTvInputList()) {
            // Child inputs (with a parent id) are devices behind an HDMI port; only their label is
            // kept, keyed by the port.
            if (info.getType() != TvInputInfo.TYPE_HDMI) continue;
            if (info.getParentId() == null) roots.add(info);
            else cables.put(info.getParentId(), String.valueOf(info.loadLabel(c)).trim());
         }
      } catch (RuntimeException e) { return items; }
      // Sorting by id gives the fallback numbers i + 1 a stable order when a label has no digit.
      Collections.sort(roots, (a, b) -> a.getId().compareTo(b.getId()));
      // Only the first single digit counts: "HDMI 12" yields 1.
      Pattern digit = Pattern.compile("(\\d)");
      for (int i = 0; i < roots.size(); i++) {
         TvInputInfo info = roots.get(i);
         Matcher m = digit.matcher(String.valueOf(info.loadLabel(c)));
         int n = m.find() ? Integer.parseInt(m.group(1)) : (i + 1);
         int state = TvInputManager.INPUT_STATE_DISCONNECTED;
         // When the state query throws, the input counts as disconnected and is dropped unless all
         // inputs are asked for.
         try { state = mgr.getInputState(info.getId()); } catch (RuntimeException e) {}
         if (!all && state != TvInputManager.INPUT_STATE_CONNECTED) continue;   // unplugged: not worth a row
         CharSequence custom = null;
         try { custom = info.loadCustomLabel(c); } catch (RuntimeException e) {}
         String cable = cables.containsKey(info.getId()) ? cables.get(info.getId()) : "";
         String label = custom != null && custom.length() > 0 ? custom.toString()
               : (cable.isEmpty() || state != TvInputManager.INPUT_STATE_CONNECTED)
               ? "HDMI " + n : cable;   // unlabeled but connected to a named device: its name
         // user-named or device-named rows get the symbol of what they are
         String symbol = state != TvInputManager.INPUT_STATE_CONNECTED && custom == null
               ? "hdmi" : deviceSymbol(label);
         Item it = shortcut(INPUT, "hdmi" + n, label, symbol);
         it.inputId = info.getId();
         it.number = String.valueOf(n);
         it.connected = state == TvInputManager.INPUT_STATE_CONNECTED;
         items.add(it);
      }
      // Numbers are compared as strings; this orders correctly only while they are single digits,
      // which the digit pattern guarantees for labels that have one.
      Collections.sort(items, (a, b) -> a.number.compareTo(b.number));
      return items;
   }

   static String deviceSymbol(String label) {
      String needle = label == null ? "" : label.toLowerCase(Locale.ROOT);
      // Rows are tried in order and substrings match anywhere, so "playstation" hits the gamepad
      // row before "play" could match the streaming row, and any label containing "tv" that no
      // earlier row claimed lands on the last row.
      for (String[] rule : DEVICE_WORDS)
         for (int i = 1; i < rule.length; i++)
            if (needle.contains(rule[i])) return rule[0];
      return "hdmi";   // anything else keeps the generic plug
   }

   /** Name fragments that identify the device behind an HDMI input, first
    *  match wins; the first entry of each row is the symbol it maps to. */
   private static final String[][] DEVICE_WORDS = {
         {"gamepad", "playstation", "ps5", "ps4", "ps3", "xbox", "nintendo",
               "switch", "steam deck", "console", "game"},
         {"play", "apple tv", "chromecast", "fire tv", "firetv", "roku",
               "shield", "mi box", "tv box", "tvbox", "stick", "streaming",
               "google tv", "android tv"},
         {"speaker", "soundbar", "sound bar", "receiver", "denon", "yamaha",
               "marantz", "onkyo", "bose", "sonos", "jbl", "audio", "home theater"},
         {"tv", "cable", "set-top", "decoder", "decodificador", "tuner",
               "sky", "claro", "vivo"},
   };

   // --- the drawer rows ---

   /** "Others": launchable apps not already on the shelf, A→Z, followed by
    *  this app's own settings tile. Live TV apps, this app and hidden ones
    *  are left out. */
   static List<Item> others(Context c) {
      PackageManager pm = c.getPackageManager();
      java.util.Set<String> exclude = new java.util.HashSet<>();
      // apps that are on the shelf are left out: the first MAX_SHELF launchable ones, as shelf()
      // shows them
      List<String> shelf = shelfPackages(c);
      int shown = 0;
      for (String pkg : shelf)
         if (shown < MAX_SHELF && launchIntent(pm, pkg) != null && exclude.add(pkg)) shown++;
      exclude.addAll(java.util.Arrays.asList(LIVE_TV_APPS));
      exclude.add(c.getPackageName());
      exclude.addAll(HIDDEN);
      exclude.addAll(Prefs.hidden());   // apps the user hid
      java.util.List<Item> out = new java.util.ArrayList<>();
      java.util.Set<String> seen = new java.util.HashSet<>();
      for (String[] app : launchable(c)) {
         String pkg = app[0];
         if (exclude.contains(pkg) || !seen.add(pkg)) continue;
         Item it = new Item();
         it.kind = APP;
         it.pkg = pkg;
         it.key = pkg;
         it.label = app[1];
         it.tile = appTile(c, null, pkg, 0);
         out.add(it);
      }
      Collections.sort(out, (a, b) -> a.label.toLowerCase(Locale.ROOT).compareTo(b.label.toLowerCase(Locale.ROOT)));
      // TILES is guarded by the class lock, the same one appTile and symbolTile hold as
      // synchronized static methods.
      synchronized (HomeApps.class) {
         // drop cached package tiles of apps no longer listed
         TILES.keySet().removeIf(k -> k.contains(".") && !seen.contains(k));
      }
      out.add(special(c, SETTINGS, "priredex-settings", "Lightspeed", "sparkles"));
      return out;
   }

   private static Item special(Context c, int kind, String key, String label, String symbol) {
      Item it = shortcut(kind, key, label, symbol);
      it.tile = symbolTile(c, key, symbol);
      return it;
   }

   // --- launching ---

   /** Starts the item's target, scaling up from the given rectangle of a view.
    *  Returns false when there is nothing to open. */
   static boolean open(Activity c, Item it, View from, int x, int y, int w, int h) {
      Intent intent;
      switch (it.kind) {
         case APP: intent = launchIntent(c.getPackageManager(), it.pkg); break;
         case LIVE_TV: intent = liveTv(c); break;
         case INPUT:
            intent = new Intent(Intent.ACTION_VIEW,
                  TvContract.buildChannelUriForPassthroughInput(it.inputId));
            break;
         case SETTINGS: intent = new Intent().setComponent(new ComponentName(c, SettingsActivity.class)); break;
         case ANDROID_SETTINGS: intent = new Intent(android.provider.Settings.ACTION_SETTINGS); break;
         case EXPLORE: intent = new Intent().setComponent(new ComponentName(c, ExploreActivity.class)); break;
         case SLEEP_TIMER: {
            String pkg = timerPkg(c);
            if (pkg == null) return false;
            intent = new Intent().setComponent(new ComponentName(pkg, TIMER_ACTIVITY));
            break;
         }
         default: return false;
      }
      if (intent == null) return false;
      // Applies only to app launches, so a running app's task is reset to its launch state rather
      // than resumed on whatever screen it was on.
      if (it.kind == APP)
         intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      // The scale-up animation is given at least a 1×1 start rectangle even for a zero-sized view.
      int wd = Math.max(w, 1), hd = Math.max(h, 1);
      try {
         c.startActivity(intent, ActivityOptions
               .makeScaleUpAnimation(from, x, y, wd, hd).toBundle());
         return true;
      } catch (ActivityNotFoundException | SecurityException e) {
         AppLog.i("couldn't open " + it.label + ": " + e.getMessage());
         return false;
      }
   }

   static Intent liveTv(Context c) {
      PackageManager pm = c.getPackageManager();
      // with the MediaTek TV center installed and a tuner input known, open
      // the tuner's passthrough channel in that app
      String tuner = tunerInput(c);
      Intent tvCenter = launchIntent(pm, "com.mediatek.wwtv.tvcenter");
      // The tuner's passthrough channel is opened in the TV center app's own launch component, not
      // any handler.
      if (tvCenter != null && tuner != null)
         return new Intent(Intent.ACTION_VIEW,
               android.media.tv.TvContract.buildChannelUriForPassthroughInput(tuner))
               .setComponent(tvCenter.getComponent());
      // otherwise: the tuner input's channel list, if something handles it
      if (tuner != null) {
         Intent guide = new Intent(Intent.ACTION_VIEW,
               android.media.tv.TvContract.buildChannelsUriForInput(tuner));
         // Returned only if some activity resolves the channel list, else the fallbacks below
         // apply.
         if (guide.resolveActivity(pm) != null) return guide;
      }
      if (tvCenter != null) return tvCenter;
      for (String pkg : LIVE_TV_APPS) {
         Intent intent = launchIntent(pm, pkg);
         if (intent != null) return intent;
      }
      return null;
   }

   /** The tuner input's id: a non-passthrough tuner input, preferring a system
    *  app's one whose id contains "/HW", then any system one, then any. Null
    *  when there is none. */
   static String tunerInput(Context c) {
      TvInputManager mgr = (TvInputManager) c.getSystemService(Context.TV_INPUT_SERVICE);
      if (mgr == null) return null;
      String system = null;
      String any = null;
      try {
         for (TvInputInfo info : mgr.getTvInputList()) {
            if (info.getType() != TvInputInfo.TYPE_TUNER || info.isPassthroughInput()) continue;
            if (info.getServiceInfo() != null && info.getServiceInfo().applicationInfo != null
                  && (info.getServiceInfo().applicationInfo.flags
                        & android.content.pm.ApplicationInfo.FLAG_SYSTEM) != 0) {
               // A system tuner whose id contains "/HW" returns at once; any other system tuner is
               // remembered only if it is the first.
               if (info.getId().contains("/HW")) return info.getId();   // a hardware tuner wins outright
               if (system == null) system = info.getId();
            }
            if (any == null) any = info.getId();
         }
      } catch (RuntimeException e) {}
      return system != null ? system : any;
   }

   static List<String[]> launchable(Context c) {
      PackageManager pm = c.getPackageManager();
      List<String[]> apps = new ArrayList<>();
      java.util.Set<String> seen = new java.util.HashSet<>();   // apps in both categories list once
      for (ResolveInfo ri : pm.queryIntentActivities(
            new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER), 0)) {
         String pkg = ri.activityInfo.packageName;
         if (seen.add(pkg)) apps.add(new String[] {pkg, String.valueOf(ri.loadLabel(pm))});
      }
      for (ResolveInfo ri : pm.queryIntentActivities(
            new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)) {
         String pkg = ri.activityInfo.packageName;
         // Plain-launcher system apps are skipped; system apps appear only through the leanback
         // category above.
         if ((ri.activityInfo.applicationInfo.flags
               & android.content.pm.ApplicationInfo.FLAG_SYSTEM) != 0) continue;
         if (seen.add(pkg)) apps.add(new String[] {pkg, String.valueOf(ri.loadLabel(pm))});
      }
      return apps;
   }

   static Intent launchIntent(PackageManager pm, String pkg) {
      // The leanback intent is preferred; the phone launcher intent is only a fallback.
      Intent i = pm.getLeanbackLaunchIntentForPackage(pkg);
      return i != null ? i : pm.getLaunchIntentForPackage(pkg);
   }

   // --- tiles: trimmed logos, cached in memory and on disk ---

   private static Bitmap shelfLogo(Context c, String key, String pkg, String recipe, boolean fetch) {
      // Lookups and stores lock LOGOS, but the derivation between them runs unlocked, so two
      // callers can derive the same logo and the later put wins.
      synchronized (LOGOS) {
         if (LOGOS.containsKey(key)) return LOGOS.get(key);
      }
      // a logo shipped in assets wins over a derived one
      Bitmap own = ownLogo(c, key);
      File cached = logoFile(c, key, pkg);
      // The miss marker sits next to the logo file name, so a package update or a LOGO_VERSION
      // bump changes both names and retries the derivation.
      File miss = new File(cached.getPath() + ".none");   // derived nothing: stop asking every launch
      Bitmap logo = own != null ? own
            : cached.exists() ? BitmapFactory.decodeFile(cached.getPath()) : null;
      if (logo == null) {
         if (miss.exists()) logo = null;
         else {
            // Without fetch, a logo not yet derived returns null and is not cached in memory, so a
            // later call with fetch still derives it.
            if (!fetch) return null;
            // derive the logo from the app's banner and cache the result
            logo = bannerLogo(c, pkg, recipe.equals("tint"), recipe.equals("play"));
            saveLogo(logo, cached, miss);
         }
      }
      if (logo != null) logo.setHasMipMap(true);
      synchronized (LOGOS) {
         // A null is stored too, so containsKey short-circuits later calls for keys that derived
         // nothing.
         LOGOS.put(key, logo);   // misses are cached too
      }
      return logo;
   }

   /** Stamped into every cache file name: bumping it re-derives every logo. */
   private static final int LOGO_VERSION = 2;

   /** The cache file of a derived logo, named by key, the package's last
    *  update time and LOGO_VERSION. */
   private static File logoFile(Context c, String key, String pkg) {
      // Stays 0 when the package is missing, giving a stable "-0-" file name.
      long stamp = 0;
      try { stamp = c.getPackageManager().getPackageInfo(pkg, 0).lastUpdateTime; }
      catch (PackageManager.NameNotFoundException e) {}   // uninstalled
      return new File(new File(c.getCacheDir(), "logos"),
            key + "-" + stamp + "-v" + LOGO_VERSION + ".png");
   }

   private static void saveLogo(Bitmap logo, File file, File miss) {
      File dir = file.getParentFile();
      dir.mkdirs();
      // Strips "-<stamp>-v<version>.png" to recover the key: for "max-123-v2.png" the
      // second-to-last '-' before "-v" ends the key "max".
      String key = file.getName().substring(0, file.getName().lastIndexOf('-',
            file.getName().lastIndexOf("-v") - 1));
      // Deletes every earlier file of this key, with any stamp or version and the miss marker, so
      // only the result written next remains.
      File[] old = dir.listFiles((d, n) -> n.matches(Pattern.quote(key) + "-\\d+-v\\d+\\.png(\\.none)?"));
      if (old != null) for (File f : old) f.delete();   // superseded versions
      // A miss writes an empty ".none" file; its existence alone is what shelfLogo checks.
      try (FileOutputStream out = new FileOutputStream(logo != null ? file : miss)) {
         if (logo != null) logo.compress(Bitmap.CompressFormat.PNG, 100, out);
      } catch (IOException e) {
         AppLog.i("logo not saved: " + e.getMessage());
      }
   }

   /** Share of sampled pixels that are mostly opaque, at least 0.08. */
   private static float ink(Bitmap b) {
      int w = b.getWidth(), h = b.getHeight(), n = 0, on = 0;
      // Samples about 96 columns by 48 rows whatever the size; a 300×100 logo steps 3 by 2.
      int sx = Math.max(1, w / 96), sy = Math.max(1, h / 48);
      for (int y = 0; y < h; y += sy) for (int x = 0; x < w; x += sx) {
         if ((b.getPixel(x, y) >>> 24) > 128) on++;
         n++;
      }
      // A zero-pixel bitmap reports 0.4; any sampled logo reports at least 0.08.
      return n == 0 ? 0.4f : Math.max(0.08f, (float) on / n);   // blank logo: never divide by it
   }

   private static final int BANNER_W = 768, BANNER_H = 432;   // 16:9

   /** Extracts the logo from an app's TV banner: estimates the backdrop from
    *  the banner's edges, keeps the pixels that differ from it with their
    *  color un-blended, and returns null when too little or too much remains. */
   private static Bitmap bannerLogo(Context c, String pkg, boolean tint, boolean play) {
      Drawable probe = bannerDrawable(c, pkg);
      if (probe == null) return null;
      // Drawn over an opaque dark card first, so a banner with transparency yields a known
      // backdrop instead of alpha the edge profiles would ignore.
      Bitmap src = Bitmap.createBitmap(BANNER_W, BANNER_H, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(src);
      canvas.drawColor(0xFF15161C);
      probe.setBounds(0, 0, BANNER_W, BANNER_H);
      probe.draw(canvas);
      int[] argb = new int[BANNER_W * BANNER_H];
      src.getPixels(argb, 0, BANNER_W, 0, 0, BANNER_W, BANNER_H);
      src.recycle();
      // average colors of a margin along each edge, per row and per column
      final int MARGIN = Math.round(BANNER_H * 0.03f);
      float[][] top = new float[BANNER_W][3], bottom = new float[BANNER_W][3];
      float[][] left = new float[BANNER_H][3], right = new float[BANNER_H][3];
      for (int y = 0; y < BANNER_H; y++) for (int s = 0; s < MARGIN; s++) {
         add(left[y], argb[y * BANNER_W + s], 1f / MARGIN);
         add(right[y], argb[y * BANNER_W + BANNER_W - 1 - s], 1f / MARGIN);
      }
      for (int x = 0; x < BANNER_W; x++) for (int s = 0; s < MARGIN; s++) {
         add(top[x], argb[s * BANNER_W + x], 1f / MARGIN);
         add(bottom[x], argb[(BANNER_H - 1 - s) * BANNER_W + x], 1f / MARGIN);
      }
      // smooth the edge profiles so stray pixels don't leak into the backdrop
      smooth(top, 41);
      smooth(bottom, 41);
      smooth(left, 25);
      smooth(right, 25);
      // Corners and centers are read after smoothing, so one stray pixel can't skew the backdrop
      // average.
      float[] tl = top[0], tr = top[BANNER_W - 1], bl = bottom[0], br = bottom[BANNER_W - 1];
      float[] mtop = top[BANNER_W / 2], mbot = bottom[BANNER_W / 2];
      float[] mlef = left[BANNER_H / 2], mrig = right[BANNER_H / 2];
      float[] mid = new float[3];   // the backdrop's average: corners and edge centers
      for (int ch = 0; ch < 3; ch++) mid[ch] = (tl[ch] + tr[ch] + bl[ch] + br[ch]
            + mtop[ch] + mbot[ch] + mlef[ch] + mrig[ch]) / 8f;
      float backdropLum = luminance(mid), backdropSat = saturation(mid);
      int[] out = new int[BANNER_W * BANNER_H];
      float[] ref = new float[3], px = new float[3];
      int painted = 0;
      for (int y = 0; y < BANNER_H; y++) {
         float vf = y / (BANNER_H - 1f);
         for (int x = 0; x < BANNER_W; x++) {
            // the backdrop at this pixel: a Coons patch over the four edge profiles
            float u = x / (BANNER_W - 1f), v = vf;
            for (int ch = 0; ch < 3; ch++) {
               // Coons patch: the blend of left/right plus the blend of top/bottom, minus the
               // bilinear blend of the four corners, so the surface meets every edge profile
               // exactly; at u=0, v=0 it reduces to left[0] + top[0] − tl.
               ref[ch] = ((1 - u) * left[y][ch] + u * right[y][ch])
                     + ((1 - v) * top[x][ch] + v * bottom[x][ch])
                     - (1 - u) * (1 - v) * tl[ch] - u * (1 - v) * tr[ch]
                     - (1 - u) * v * bl[ch] - u * v * br[ch];
            }
            int p = argb[y * BANNER_W + x];
            px[0] = ((p >> 16) & 0xFF) / 255f;
            px[1] = ((p >> 8) & 0xFF) / 255f;
            px[2] = (p & 0xFF) / 255f;
            float dr = px[0] - ref[0], dg = px[1] - ref[1], db = px[2] - ref[2];
            // Root-mean-square channel distance from the backdrop, in 0..1; a pure black pixel on
            // a pure white backdrop gives 1.
            float gap = (float) Math.sqrt((dr * dr + dg * dg + db * db) / 3f);
            // Coverage ramps from 0 at a gap of 0.07 to 1 at 0.22, so faint compression noise
            // stays backdrop and clear ink is fully opaque.
            float cov = smoothstep(0.07f, 0.22f, gap);
            if (cov <= 0.004f) continue;   // backdrop: stays transparent
            for (int ch = 0; ch < 3; ch++)
               px[ch] = clamp((px[ch] - (1 - cov) * ref[ch]) / cov);
            float lum = luminance(px), sat = saturation(px);
            // backdropLum, backdropSat and the thresholds below use the backdrop's overall average,
            // not the local patch value, so the recolor rule is the same for the whole banner.
            if (backdropLum > 0.6f && lum < 0.42f && sat < 0.3f) {
               // dark gray ink on a light backdrop turns white
               px[1] = px[2] = 1f;
               px[0] = 1f;
            } else if (tint && backdropLum <= 0.6f && backdropLum > 0.1f && backdropSat > 0.35f
                  && lum > 0.7f && sat < 0.25f) {
               // light gray ink on a colored backdrop takes the backdrop's hue
               vivid(ref, px);
            }
            // The coverage becomes the alpha, so edge pixels keep an anti-aliased fringe instead
            // of a hard cut.
            out[y * BANNER_W + x] = Math.round(cov * 255f) << 24
                  | Math.round(px[0] * 255f) << 16
                  | Math.round(px[1] * 255f) << 8
                  | Math.round(px[2] * 255f);
            if (cov > 0.5f) painted++;
         }
      }
      // Only pixels above half coverage count as painted; at 768×432 the 1% floor is about 3318
      // pixels and the 60% ceiling about 199066.
      float coverage = painted / (float) (BANNER_W * BANNER_H);
      if (coverage < 0.01f || coverage > 0.6f) return null;   // nearly empty or nearly all ink
      // Hole filling runs only for the "play" recipe.
      if (play) fillHoles(out, BANNER_W, BANNER_H);
      return trimLogo(Bitmap.createBitmap(out, BANNER_W, BANNER_H, Bitmap.Config.ARGB_8888));
   }

   /** The app's TV banner: the launch activity's banner resource at xxxhdpi
    *  when it has one, else the application banner. */
   private static Drawable bannerDrawable(Context c, String pkg) {
      PackageManager pm = c.getPackageManager();
      try {
         Intent launch = launchIntent(pm, pkg);
         if (launch != null && launch.getComponent() != null) {
            ActivityInfo a = pm.getActivityInfo(launch.getComponent(), 0);
            int res = a.getBannerResource();
            if (res != 0) {
               Resources r = pm.getResourcesForApplication(a.applicationInfo);
               TypedValue tv = new TypedValue();
               r.getValue(res, tv, true);   // the resource's file, for the log
               // The xxxhdpi density is asked for so the banner renders sharp at 768×432.
               Drawable d = r.getDrawableForDensity(res, DisplayMetrics.DENSITY_XXXHIGH, null);
               if (d != null) AppLog.i("TV banner for " + pkg + ": " + tv.string
                     + " (" + d.getIntrinsicWidth() + "×" + d.getIntrinsicHeight() + ")");
               return d;
            }
         }
         return pm.getApplicationBanner(pkg);
      } catch (PackageManager.NameNotFoundException | RuntimeException e) {
         return null;
      }
   }

   /** Fills transparent holes enclosed by the mark (not connected to the
    *  border) with white, when the ink around them is saturated and the hole
    *  is small. */
   private static void fillHoles(int[] argb, int w, int h) {
      // 0 = unvisited, 1 = transparent and reachable from the border, 2 = visited as part of an
      // enclosed hole.
      byte[] seen = new byte[argb.length];
      // Each pixel is pushed at most once because it is marked before pushing, so a stack as long
      // as the image can't overflow.
      int[] stack = new int[argb.length];
      int top = 0;
      for (int x = 0; x < w; x++) {   // seed transparency touching the border
         for (int i : new int[] {x, (h - 1) * w + x})
            if (seen[i] == 0 && (argb[i] >>> 24) < 128) { seen[i] = 1; stack[top++] = i; }
      }
      for (int y = 0; y < h; y++)
         for (int i : new int[] {y * w, y * w + w - 1})
            if (seen[i] == 0 && (argb[i] >>> 24) < 128) { seen[i] = 1; stack[top++] = i; }
      while (top > 0) {
         int i = stack[--top], x = i % w, y = i / w;
         for (int n : new int[] {x > 0 ? i - 1 : -1, x < w - 1 ? i + 1 : -1,
               y > 0 ? i - w : -1, y < h - 1 ? i + w : -1})
            if (n >= 0 && seen[n] == 0 && (argb[n] >>> 24) < 128) { seen[n] = 1; stack[top++] = n; }
      }
      // Any transparent pixel still unmarked here is enclosed by ink; each such region is flooded
      // once, breadth-first, reusing the stack as a queue.
      for (int i = 0; i < argb.length; i++) {
         if (seen[i] != 0 || (argb[i] >>> 24) >= 128) continue;
         // an enclosed hole: flood it, summing the saturation of the ink around it
         int size = 0;
         seen[i] = 2;
         stack[size++] = i;
         float sat = 0;
         int seeds = 0;
         for (int q = 0; q < size; q++) {
            int j = stack[q], x = j % w, y = j / w;
            for (int n : new int[] {x > 0 ? j - 1 : -1, x < w - 1 ? j + 1 : -1,
                  y > 0 ? j - w : -1, y < h - 1 ? j + w : -1}) {
               if (n < 0) continue;
               // Opaque neighbors are counted once per adjacent hole pixel, so an ink pixel
               // touching several hole pixels weighs more in the average.
               if ((argb[n] >>> 24) >= 128) {   // opaque neighbor
                  sat += saturation(new float[] {
                        ((argb[n] >> 16) & 0xFF) / 255f, ((argb[n] >> 8) & 0xFF) / 255f,
                        (argb[n] & 0xFF) / 255f});
                  seeds++;
               } else if (seen[n] == 0) { seen[n] = 2; stack[size++] = n; }
            }
         }
         // A hole is filled only when its rim averages over 45% saturation and it covers under 5%
         // of the image (16588 pixels at 768×432).
         if (seeds > 0 && sat / seeds > 0.45f && size < argb.length / 20)
            for (int q = 0; q < size; q++) argb[stack[q]] = 0xFFFFFFFF;
      }
   }

   /** Trims the logo and pads it by 2% of its longer side (at least 2px). */
   private static Bitmap trimLogo(Bitmap bmp) {
      Bitmap trimmed = trim(bmp);
      int w = trimmed.getWidth(), h = trimmed.getHeight();
      final int PAD = Math.max(2, Math.round(Math.max(w, h) * 0.02f));
      Bitmap out = Bitmap.createBitmap(w + 2 * PAD, h + 2 * PAD, Bitmap.Config.ARGB_8888);
      new Canvas(out).drawBitmap(trimmed, PAD, PAD, null);
      return out;
   }

   private static void add(float[] a, int argb, float w) {
      a[0] += ((argb >> 16) & 0xFF) / 255f * w;
      a[1] += ((argb >> 8) & 0xFF) / 255f * w;
      a[2] += (argb & 0xFF) / 255f * w;
   }

   /** Moving average of RGB along an edge profile, {@code radius} entries
    *  wide, shortened at the ends. */
   private static void smooth(float[][] profile, int radius) {
      // The window spans radius / 2 on each side, so 41 averages up to 41 entries and 25 up to 25,
      // fewer near the ends.
      int n = profile.length, r = radius / 2;
      float[][] src = new float[n][];
      // Averages read from a copy, so already-smoothed entries never feed later ones.
      for (int i = 0; i < n; i++) src[i] = profile[i].clone();
      for (int i = 0; i < n; i++) {
         float[] sum = new float[3];
         int count = 0;
         for (int j = Math.max(0, i - r); j <= Math.min(n - 1, i + r); j++) {
            for (int c = 0; c < 3; c++) sum[c] += src[j][c];
            count++;
         }
         for (int c = 0; c < 3; c++) profile[i][c] = sum[c] / count;
      }
   }

   private static float luminance(float[] rgb) {
      return 0.2126f * rgb[0] + 0.7152f * rgb[1] + 0.0722f * rgb[2];
   }

   private static float saturation(float[] rgb) {
      float max = Math.max(rgb[0], Math.max(rgb[1], rgb[2]));
      float min = Math.min(rgb[0], Math.min(rgb[1], rgb[2]));
      return max <= 0 ? 0 : (max - min) / max;
   }

   /** Writes into {@code out} the hue of {@code color}, at least 55%
    *  saturated and at full brightness. */
   private static void vivid(float[] color, float[] out) {
      float[] hsv = new float[3];
      Color.RGBToHSV(Math.round(color[0] * 255), Math.round(color[1] * 255),
            Math.round(color[2] * 255), hsv);
      hsv[1] = Math.max(hsv[1], 0.55f);
      hsv[2] = 1f;
      int rgb = Color.HSVToColor(hsv);
      out[0] = ((rgb >> 16) & 0xFF) / 255f;
      out[1] = ((rgb >> 8) & 0xFF) / 255f;
      out[2] = (rgb & 0xFF) / 255f;
   }

   private static float smoothstep(float lo, float hi, float x) {
      float t = clamp((x - lo) / (hi - lo));
      return t * t * (3 - 2 * t);
   }

   private static float clamp(float x) { return Math.max(0f, Math.min(1f, x)); }

   /** A cached tile for an app: its shipped logo on a brand glow when there is
    *  one, else its TV banner, else its icon on a dark card. */
   private static synchronized Bitmap appTile(Context c, String key, String pkg, int accent) {
      String k = key != null ? key : pkg;   // generated rows key by package
      // Tiles are cached by key for the process; a later change of logo or banner is not seen
      // until the entry is removed.
      if (TILES.containsKey(k)) return TILES.get(k);
      Bitmap logo = key == null ? null : ownLogo(c, key);
      Bitmap tile = logo != null ? logoTile(logo, accent) : bannerTile(c, pkg);
      if (tile == null) tile = iconTile(c, pkg);
      // Never null here: iconTile always returns at least the empty dark card.
      tile.setHasMipMap(true);
      TILES.put(k, tile);
      return tile;
   }

   /** The app's TV banner drawn on a tile, or null when it has none, so the
    *  caller can fall through to the icon. */
   private static Bitmap bannerTile(Context c, String pkg) {
      PackageManager pm = c.getPackageManager();
      Drawable banner = null;
      try {
         Intent launch = launchIntent(pm, pkg);
         if (launch != null && launch.getComponent() != null) {
            ActivityInfo a = pm.getActivityInfo(launch.getComponent(), 0);
            int res = a.getBannerResource();
            if (res != 0) banner = pm.getResourcesForApplication(a.applicationInfo)
                  .getDrawableForDensity(res, DisplayMetrics.DENSITY_XXXHIGH, null);   // same lookup as bannerDrawable
         }
         if (banner == null) banner = pm.getApplicationBanner(pkg);
      } catch (PackageManager.NameNotFoundException | RuntimeException e) { return null; }
      if (banner == null) return null;
      Bitmap tile = Bitmap.createBitmap(TILE_W, TILE_H, Bitmap.Config.ARGB_8888);
      Canvas c2 = new Canvas(tile);
      c2.drawColor(0xFF15161C);
      banner.setBounds(0, 0, TILE_W, TILE_H);
      banner.draw(c2);
      return tile;
   }

   /** The app's icon centered on a dark card: adaptive icons have their
    *  layers drawn and clipped to a rounded square. No icon leaves the card
    *  empty. */
   private static Bitmap iconTile(Context c, String pkg) {
      Bitmap tile = darkTile();
      Canvas cv = new Canvas(tile);
      Drawable icon = null;
      try {
         PackageManager pm = c.getPackageManager();
         ApplicationInfo info = pm.getApplicationInfo(pkg, 0);
         if (info.icon != 0) try {
            icon = pm.getResourcesForApplication(info)
                  .getDrawableForDensity(info.icon, DisplayMetrics.DENSITY_XXXHIGH, null);
         } catch (PackageManager.NameNotFoundException | RuntimeException e) {}
         if (icon == null) icon = pm.getApplicationIcon(info);
      } catch (PackageManager.NameNotFoundException e) {}
      if (icon == null) return tile;
      // Adaptive icons get a rounded square of 56% of the tile height, 121 px; other icons get
      // 46%, 99 px, since they carry their own padding.
      int side = Math.round(TILE_H * 0.56f);
      float l = (TILE_W - side) / 2f, t = (TILE_H - side) / 2f;
      if (icon instanceof AdaptiveIconDrawable) {
         AdaptiveIconDrawable adaptive = (AdaptiveIconDrawable) icon;
         Path shape = new Path();
         shape.addRoundRect(new RectF(l, t, l + side, t + side),
               side * 0.2237f, side * 0.2237f, Path.Direction.CW);
         cv.save();
         cv.clipPath(shape);
         // Layers are drawn a quarter side larger on every edge, so only their center shows
         // through the clip.
         int grow = side / 4;   // the layers extend past the visible shape
         for (Drawable layer : new Drawable[] {adaptive.getBackground(), adaptive.getForeground()}) {
            if (layer == null) continue;
            layer.setBounds(Math.round(l) - grow, Math.round(t) - grow,
                  Math.round(l) + side + grow, Math.round(t) + side + grow);
            layer.draw(cv);
         }
         cv.restore();
      } else {
         int full = Math.round(TILE_H * 0.46f);
         icon.setBounds((TILE_W - full) / 2, (TILE_H - full) / 2,
               (TILE_W + full) / 2, (TILE_H + full) / 2);
         icon.draw(cv);
      }
      return tile;
   }

   /** A symbol drawn on a dark card, cached by key. */
   private static synchronized Bitmap symbolTile(Context c, String key, String symbol) {
      if (TILES.containsKey(key)) return TILES.get(key);
      Bitmap tile = darkTile();
      Canvas cv = new Canvas(tile);
      Symbols.draw(c, cv, symbol, TILE_W / 2f, TILE_H / 2f, TILE_H * 0.36f, 0xF2FFFFFF);
      tile.setHasMipMap(true);
      TILES.put(key, tile);
      return tile;
   }

   private static Bitmap logoTile(Bitmap trimmed, int accent) {
      Bitmap tile = darkTile();
      Canvas cv = new Canvas(tile);
      Paint glow = new Paint();
      glow.setShader(new RadialGradient(TILE_W / 2f, TILE_H * 1.15f, TILE_W * 0.75f,
            Ui.alpha(accent, 0.38f), 0x00000000, Shader.TileMode.CLAMP));
      cv.drawRect(0, 0, TILE_W, TILE_H, glow);   // brand glow from below
      // wide wordmarks get a wider, lower box than compact marks
      boolean wide = trimmed.getWidth() > trimmed.getHeight() * 1.35f;
      // A mark is wide when its width exceeds 1.35 × its height; it then fits 238×91 instead of
      // 154×121.
      float maxH = TILE_H * (wide ? 0.42f : 0.56f), maxW = TILE_W * (wide ? 0.62f : 0.4f);
      float scale = Math.min(maxW / trimmed.getWidth(), maxH / trimmed.getHeight());
      float w = trimmed.getWidth() * scale, h = trimmed.getHeight() * scale;
      cv.drawBitmap(trimmed, null,
            new RectF((TILE_W - w) / 2f, (TILE_H - h) / 2f, (TILE_W + w) / 2f, (TILE_H + h) / 2f),
            new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
      return tile;
   }

   private static Bitmap darkTile() {
      Bitmap tile = Bitmap.createBitmap(TILE_W, TILE_H, Bitmap.Config.ARGB_8888);
      Paint wash = new Paint();
      wash.setShader(new LinearGradient(0, 0, 0, TILE_H,
            0xFF2B2E3A, 0xFF17191F, Shader.TileMode.CLAMP));
      new Canvas(tile).drawRect(0, 0, TILE_W, TILE_H, wash);
      return tile;
   }

   /** ownLogo, cached in memory, misses included. */
   private static Bitmap ownLogoCached(Context c, String key) {
      synchronized (LOGOS) {
         if (LOGOS.containsKey("own:" + key)) return LOGOS.get("own:" + key);
      }
      Bitmap own = ownLogo(c, key);
      synchronized (LOGOS) {
         LOGOS.put("own:" + key, own);
      }
      return own;
   }

   /** The logo shipped as assets/logos/<key>.png, trimmed and scaled to at
    *  most 512px on its longer side, or null when there is none. */
   private static Bitmap ownLogo(Context c, String key) {
      try {
         BitmapFactory.Options probe = new BitmapFactory.Options();
         probe.inJustDecodeBounds = true;
         try (InputStream in = c.getAssets().open("logos/" + key + ".png")) {
            BitmapFactory.decodeStream(in, null, probe);
         }
         // subsample by powers of two while the image stays at least 640px
         BitmapFactory.Options opts = new BitmapFactory.Options();
         opts.inSampleSize = 1;
         int longest = Math.max(probe.outWidth, probe.outHeight);
         while (longest / (opts.inSampleSize * 2) >= 640) opts.inSampleSize *= 2;
         Bitmap src;
         try (InputStream in = c.getAssets().open("logos/" + key + ".png")) {
            src = BitmapFactory.decodeStream(in, null, opts);
         }
         if (src == null) return null;
         Bitmap trimmed = trim(src);
         // A 750 px trimmed logo is scaled by 512/750 to 512; smaller ones are kept as they are.
         float shrink = Math.min(1f, 512f / Math.max(trimmed.getWidth(), trimmed.getHeight()));
         return shrink < 1f ? Bitmap.createScaledBitmap(trimmed,
               Math.max(1, Math.round(trimmed.getWidth() * shrink)),
               Math.max(1, Math.round(trimmed.getHeight() * shrink)), true) : trimmed;
      } catch (IOException e) { return null; }   // no such asset
   }

   /** Crops to the bounds of pixels with alpha above 10/255. */
   private static Bitmap trim(Bitmap src) {
      int w = src.getWidth(), h = src.getHeight();
      int minX = w, minY = h, maxX = -1, maxY = -1;
      int[] row = new int[w];
      for (int y = 0; y < h; y++) {
         src.getPixels(row, 0, w, 0, y, w, 1);
         for (int x = 0; x < w; x++) {
            if ((row[x] >>> 24) > 10) {
               if (x < minX) minX = x;
               if (x > maxX) maxX = x;
               if (y < minY) minY = y;
               // Rows are scanned top down, so the last row with ink is the bottom edge.
               maxY = y;
            }
         }
      }
      // A fully transparent image is returned uncropped, avoiding a zero-sized bitmap.
      if (maxX < 0) return src;   // fully transparent: left as is
      return Bitmap.createBitmap(src, minX, minY, maxX - minX + 1, maxY - minY + 1);
   }
}
