package io.priredex.ui;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import java.io.IOException;
import java.util.Locale;

/** Fonts and small text helpers shared by the launcher surfaces. */
final class Ui {
    /** Inter Variable; opsz is the optical size, wght the stroke weight. */
    private static final String FONT = "fonts/InterVariable.ttf";

    static Typeface thin;
    static Typeface light;
    static Typeface displayMedium;
    static Typeface displaySemibold;
    static Typeface regular;
    static Typeface medium;
    static Typeface semibold;

    private static boolean loaded;

    /** True below Android 12 (API 31). */
    static final boolean LEGACY = android.os.Build.VERSION.SDK_INT < 31;

    static final Locale RU = new Locale("ru", "RU");
    static final Locale PT = new Locale("pt", "BR");

    /** The language the launcher speaks, from Prefs or, on "auto", the system locale. */
    static volatile String language = language();
    static volatile boolean en = "en".equals(language);
    static volatile boolean es = "es".equals(language);
    static volatile boolean de = "de".equals(language);
    static volatile boolean ru = "ru".equals(language);

    private static String language() {
        String chosen = Prefs.language();
        if (!chosen.equals("auto")) return chosen;
        String os = java.util.Locale.getDefault().getLanguage();
        return "pt".equals(os) || "es".equals(os) || "de".equals(os) || "ru".equals(os) ? os : "en";
    }

    /** Call after storing a new language. */
    static void applyLanguage() {
        language = language();
        // The flags are reassigned one by one, so a reader on another thread may briefly see a mix
        // of the old and new language.
        en = "en".equals(language);
        es = "es".equals(language);
        de = "de".equals(language);
        ru = "ru".equals(language);
    }

    private Ui() {
    }

    /** Opens each weight once. Safe to call from any activity's {@code onCreate}. */
    static synchronized void init(Context context) {
        if (loaded) return;
        // Set before loading, so a font failure does not lead to repeated attempts. Loading
        // happens under the class lock.
        loaded = true;
        AssetManager assets = context.getAssets();
        thin = font(assets, 32, 200);
        light = font(assets, 32, 300);
        displayMedium = font(assets, 32, 500);
        displaySemibold = font(assets, 32, 600);
        regular = font(assets, 14, 400);
        medium = font(assets, 14, 500);
        semibold = font(assets, 14, 600);
    }

    /**
     * Uses the variable font when it is present; a missing or malformed file falls back to
     * the system face at the same weight.
     */
    private static Typeface font(AssetManager assets, int opticalSize, int weight) {
        if (has(assets, FONT)) {
            try {
                Typeface variable = new Typeface.Builder(assets, FONT)
                        .setFontVariationSettings("'opsz' " + opticalSize + ", 'wght' " + weight)
                        .build();
                if (variable != null) return variable;
            } catch (RuntimeException ignored) {
                // Malformed font — fall through to the system face.
            }
        }
        // Without the asset, the optical size is lost and only the weight carries over.
        return Typeface.create(Typeface.DEFAULT, weight, false);
    }

    private static boolean has(AssetManager assets, String path) {
        try {
            java.io.InputStream stream = assets.open(path);
            boolean present = stream != null;
            if (stream != null) stream.close();
            return present;
        } catch (IOException missing) {
            return false;
        }
    }

    static Paint text(Typeface face, float sizePx, int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        paint.setTypeface(face);
        paint.setTextSize(sizePx);
        paint.setColor(color);
        return paint;
    }

    /** Monospaced digits, so countdowns and temperatures do not wander as they change. */
    static Paint numbers(Typeface face, float sizePx, int color) {
        Paint paint = text(face, sizePx, color);
        paint.setFontFeatureSettings("'tnum'");
        return paint;
    }

    /** Scratch bounds shared by the measuring helpers; guarded by itself. */
    private static final Rect BOUNDS = new Rect();

    /** Height of an uppercase letter above the baseline. */
    static float cap(Paint paint) {
        synchronized (BOUNDS) {
            // "H8" covers both cap height and digit height, so the result takes the taller of the
            // two. top is negative above the baseline, hence the negation.
            paint.getTextBounds("H8", 0, 2, BOUNDS);
            return -BOUNDS.top;
        }
    }

    /** Half the cap height, for centring text vertically on a point. */
    static float halfCap(Paint paint) {
        return cap(paint) / 2f;
    }

    /** Left side bearing of the first character, for text that is drawn starting at a left edge. */
    static float leftBearing(Paint paint, String label) {
        if (label.isEmpty()) return 0f;
        synchronized (BOUNDS) {
            paint.getTextBounds(label, 0, 1, BOUNDS);
            return BOUNDS.left;
        }
    }

    /** Scales the alpha of a colour held as 0xAARRGGBB. */
    static int alpha(int color, float value) {
        int a = Math.round(((color >>> 24) & 0xff) * Math.max(0f, Math.min(1f, value)));
        // Only the alpha byte is scaled: 0x80FFFFFF at 0.5 becomes 0x40FFFFFF. The value is
        // clamped to 0..1 first.
        return (a << 24) | (color & 0x00ffffff);
    }

    static float clamp(float value) {
        return Math.max(0f, Math.min(1f, value));
    }

    /** Picks the text for the current language from the Portuguese and English ones. */
    static String tr(String portuguese, String english) {
        // German and Russian are looked up from the English text; only Spanish can be passed in
        // directly, through the other overload.
        return Ui.de ? German.text(english) : Ui.ru ? Russian.text(english) : Ui.es ? Spanish.text(english) : Ui.en ? english : portuguese;
    }

    /** Same, with the Spanish text given directly. */
    static String tr(String portuguese, String english, String spanish) {
        return Ui.de ? German.text(english) : Ui.ru ? Russian.text(english) : Ui.es ? spanish : Ui.en ? english : portuguese;
    }

    static Locale locale() {
        return Ui.ru ? Ui.RU : Ui.es ? spanish() : Ui.de ? german() : Ui.en ? Locale.US : PT;
    }

    private static Locale spanish() {
        java.util.Locale current = java.util.Locale.getDefault();
        return "es".equals(current.getLanguage()) ? current : new java.util.Locale("es", "ES");
    }

    private static Locale german() {
        java.util.Locale current = java.util.Locale.getDefault();
        return "de".equals(current.getLanguage()) ? current : java.util.Locale.GERMANY;
    }

    /** Short clock: 12-hour without AM/PM in English, 24-hour otherwise. */
    static String clock(long millis) {
        return Ui.en
                ? new java.text.SimpleDateFormat("h:mm", java.util.Locale.US).format(new java.util.Date(millis))
                : new java.text.SimpleDateFormat("HH:mm", locale()).format(new java.util.Date(millis));
    }

    /** Cache of formatted strings, keyed by kind, language and value. */
    private static final java.util.HashMap<String, String> FORMATTED = new java.util.HashMap<>();

    static String time(long millis) {
        return once("time", millis, () -> Ui.en
                ? new java.text.SimpleDateFormat("h:mm a", java.util.Locale.US).format(new java.util.Date(millis))
                : new java.text.SimpleDateFormat("H:mm", locale()).format(new java.util.Date(millis)));
    }

    /** Computes a string once per key; the cache is cleared when it grows past 200 entries. */
    static String once(String prefix, double key, java.util.function.Supplier<String> compute) {
        // The language is part of the key, so switching language does not return cached text in
        // the old language.
        String slot = prefix + '|' + Ui.language + '|' + key;
        synchronized (FORMATTED) {
            String hit = FORMATTED.get(slot);
            if (hit == null) {
                // The whole cache is dropped rather than evicted, so the next lookups all
                // recompute.
                if (FORMATTED.size() > 200) FORMATTED.clear();
                hit = compute.get();
                FORMATTED.put(slot, hit);
            }
            return hit;
        }
    }

    static String date(long millis) {
        return Ui.ru ? new java.text.SimpleDateFormat("EEEE, d MMMM", locale()).format(new java.util.Date(millis))
                : Ui.en ? new java.text.SimpleDateFormat("EEEE, MMMM d", java.util.Locale.US).format(new java.util.Date(millis))
                : new java.text.SimpleDateFormat(Ui.de ? "EEEE, d. MMMM" : "EEEE, d 'de' MMMM", locale()).format(new java.util.Date(millis));
    }

    /** An open arc spinning at {@code progress} (0..1), drawn in {@code paint}. */
    static void spinner(Canvas canvas, float cx, float cy, float radius, float progress, Paint paint) {
        // OVAL is shared without a lock, so this is meant for the UI thread only.
        OVAL.set(cx - radius, cy - radius, cx + radius, cy + radius);
        // progress 0.25 starts the arc at 90°. It always spans 270°, leaving a quarter gap.
        canvas.drawArc(OVAL, (progress * 360f) % 360f, 270f, false, paint);
    }

    private static final RectF OVAL = new RectF();
}
