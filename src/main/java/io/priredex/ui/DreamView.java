/*
 * Draws a screensaver view that cycles through the recommender's showcase photographs and overlays
 * a refractive clock, date, weather and price quotes. start() registers listeners and runs two
 * main-thread loops: a Choreographer callback that invalidates at roughly 22 fps, and a one-minute
 * tick that refreshes data and asks for the next decode. stop() undoes both and bumps a generation
 * counter, so work that finishes later on the single worker thread is discarded. Photo decoding
 * (prepareNext) and glass-mask building (buildGlass) run on that worker and post their results
 * back to the main thread, where advance() moves slides through the prepared, incoming and current
 * slots. onDraw then layers the fallback scene or black, the drifting photos, the recorded corner
 * chrome, the glass clock and the captions.
 */
package io.priredex.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RuntimeShader;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.Choreographer;
import android.view.View;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

//
// The screensaver: the recommender's showcase photographs drifting under a
// refractive glass clock, with the date, weather and quotes in the corner.
// Until the first photograph is decoded (or when there is none), a fallback
// scene with a centred clock, weather and quotes strip is shown instead.
//
final class DreamView extends View implements Choreographer.FrameCallback,
        HomeData.Listener, Recs.Listener {

    /**
     * Target size handed to Backdrop.photo for each decode. place() scales a photo by its own
     * width, so a 2112-wide photo on a 1920-wide view gets a base factor of 1920/2112 ≈ 0.909
     * before zoom.
     */
    private static final int PW = 2112, PH = 1188;        // decoded photo size

    /**
     * Animated background for the fallback. Its palette and motion are set in the constructor, and
     * drawFallback advances and draws it.
     */
    private final Scene scene = new Scene(false);

    // Photos
    private static final float ZOOM = 0.10f;              // scale 1 → 1.10
    /**
     * A slide stays current for at least SHOW_MS before a prepared successor starts fading in over
     * FADE_MS. place() spreads the drift over the sum, 33 s, so the outgoing slide keeps moving
     * through the crossfade. If the successor is late, the drift clamps and stops at its end pose.
     */
    private static final long SHOW_MS = 30_000, FADE_MS = 3_000;
    /**
     * current is on screen, incoming is fading in above it, and prepared is decoded and waiting.
     * Each holds at most one slide, and advance() is the only place that moves slides between
     * them.
     */
    private Slide current, incoming, prepared;

    // The first photograph fades in over FIRST_MS, above the fallback backdrop.
    private static final long FIRST_MS = 1_600;
    /**
     * firstAt is the uptime at which the first slide became current; both the intro fade and
     * drawCaptions' first-caption test use it. lastFrame holds Choreographer nanoseconds for the
     * frame throttle and is reset to 0 by start() so the first frame always invalidates.
     */
    private long firstAt, lastFrame;
    /**
     * Set by start() when the showcase is empty, and by prepareNext() when no candidate is left
     * and nothing is showing. onDraw clears it once the first photo's intro fade reaches 1.
     */
    private boolean fallback;                             // serving the fallback backdrop
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One thread runs photo decodes and glass builds in submission order. onDetachedFromWindow
     * shuts it down, and start() replaces it if so.
     */
    private ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * decoding keeps prepareNext to one decode in flight. running gates the tick, the frame
     * callback and advance().
     */
    private boolean decoding, running;
    /**
     * slides numbers each new Slide and seeds its zoom and pan direction. generation is bumped by
     * stop(); async callbacks compare it with the value captured at submission and drop results
     * from an earlier session.
     */
    private int slides, generation;

    // Rendering
    private final Recording content = Recording.create("clock"); // fallback clock, weather and quotes
    /**
     * Re-recorded by onDraw while chromeDirty, which minute changes, data updates, a new glass and
     * size changes all set.
     */
    private final Recording chrome = Recording.create("corner"); // corner date, weather and quotes
    /**
     * Random phase of up to 300 s added to the scene's time, so the sky does not start from the
     * same state each session.
     */
    private final float timeOffset = (float) (Math.random() * 300);
    /**
     * Uptime at start(); drawFallback measures sky time and content drift from it.
     */
    private long startedAt;

    /**
     * With this period the content's horizontal sine completes one cycle in 600 s and its vertical
     * sine one cycle in 300 s.
     */
    private static final double DRIFT_PERIOD_S = 600;     // fallback content drift period

    /**
     * Reused by drawPhoto for every photo draw instead of allocating per frame.
     */
    private final Matrix matrix = new Matrix();
    private final Paint photoPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

    /**
     * Created in onSizeChanged because every size is scaled to the view width. They are null
     * before the first layout, which onDraw's viewWidth check keeps from being reached.
     */
    private Paint datePaint, clockPaint, weatherPaint, weatherDim, quotePaint, stalePaint;
    private Paint cornerDate, cornerQuote, cornerStale, cornerClock;
    private Paint labelPaint, metaPaint;
    private TextPaint titlePaint;

    private int viewWidth, viewHeight;
    /**
     * Uptime of the last scene.advance; drawFallback advances the sky at most every 100 ms.
     */
    private long lastSky;
    /**
     * View width over the 1920-px reference layout, e.g. 0.5 on a 960-wide view. Every layout
     * constant and text size is multiplied by it.
     */
    private float scale = 1;

    // The clock text is re-read once a minute; the recordings are redrawn when dirty.
    private long minute = -1;
    private String clock = "", date = "";
    private boolean dirty = true, chromeDirty = true;

    /**
     * Built asynchronously by buildGlass. While it is null, recordChrome draws a plain text clock
     * and drawGlass draws nothing.
     */
    private Glass glass;
    /**
     * Set as soon as a build is queued, so onDraw does not queue another each frame. A finished
     * build is accepted only if this still matches its text.
     */
    private String glassFor = "";                         // the clock text the glass was built for

    /**
     * Minute tick: refreshes stale data and prefetches showcase images. It marks both recordings
     * dirty so prices and staleness text are redrawn, and retries prepareNext in case an earlier
     * attempt had nothing to decode. It reposts itself until stop() removes it.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (!running) return;
            data.refreshIfStale();
            recs.refreshIfStale();
            recs.prefetchAll();
            dirty = chromeDirty = true;
            prepareNext();
            handler.postDelayed(this, 60_000);
        }
    };

    /**
     * Shared data sources; the view listens to both while running and reads weather, prices and
     * showcase picks from them.
     */
    private final HomeData data;
    private final Recs recs;
    private RuntimeShader glassShader;

    /**
     * One showcase photograph with its caption recording and drift parameters. When the same pick
     * repeats, consecutive slides share image and frost, which is why advance() and stop() check
     * identity before recycling.
     */
    private static final class Slide {
        long startedAt;
        final Recording caption = Recording.create("caption");
        final Recs.Pick pick;
        final Bitmap image;                   // the scrimmed photograph
        final Bitmap frost;                   // the frosted copy the glass refracts
        final BitmapShader shader;            // the frost, clamp-edged
        /**
         * Brightness measured by Backdrop.photo for the caption zone and the clock zone. Reused
         * slides copy them from their anchor.
         */
        final float lightCaption, lightClock;
        final boolean zoomIn;
        final float panX, panY;               // drift direction

        /**
         * Derives the drift from seed. Seed 0 zooms in and pans (+0.8, -0.6); seed 1 zooms out
         * with (+0.8, +0.6); seed 3 zooms out with (-0.8, -0.6), since 3/2 is odd and 3 is
         * divisible by 3.
         */
        Slide(Recs.Pick pick, Bitmap image, Bitmap frost, float lightCaption, float lightClock, int seed) {
            this.pick = pick;
            this.image = image;
            this.frost = frost;
            this.shader = new BitmapShader(frost, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            Frost.filter(this.shader, BitmapShader.FILTER_MODE_LINEAR);
            this.lightCaption = lightCaption;
            this.lightClock = lightClock;
            zoomIn = seed % 2 == 0;
            panX = (seed / 2) % 2 == 0 ? 0.8f : -0.8f;
            panY = seed % 3 == 0 ? -0.6f : 0.6f;
        }
    }

    /**
     * Loads the data singletons, configures the fallback scene and compiles the glass shader once.
     * The shader's inputs (photos, masks) and uniforms are bound later by bindPhotos, buildGlass
     * and drawGlass.
     */
    DreamView(Context context) {
        super(context);
        data = HomeData.get(context);
        recs = Recs.get(context);
        Shaders.dream(scene.palette);
        scene.setMotion(0.4f, 0.32f);
        scene.applyPalette();
        content.setUseCompositingLayer(true, null);
        try {
            // AGSL: for each pixel it reads coverage from the cover mask and returns transparent
            // where there is none. It decodes the slope mask's red and green into a normal in [-1,
            // 1] and its blue into height, then samples the blended photos displaced by normal ×
            // refraction, splitting red and blue by 20% of that offset where the bend exceeds
            // 0.02. It boosts saturation by 1.15, adds a lift that fades from 0.18 at the ink top
            // to 0.07 at its bottom, adds rim and glow highlights lit from the upper left, and
            // returns premultiplied colour scaled by coverage and alpha.
            glassPaint.setShader(glassShader = new RuntimeShader(
                    "uniform shader imageA;\n"
                    + "uniform shader imageB;\n"
                    + "uniform shader slope;\n"
                    + "uniform shader cover;\n"
                    + "uniform float3 placeA;\n"
                    + "uniform float3 placeB;\n"
                    + "uniform float mixB;\n"
                    + "uniform float2 origin;\n"
                    + "uniform float2 ink;\n"
                    + "uniform float refraction;\n"
                    + "uniform float specular;\n"
                    + "uniform float alpha;\n"
                    + "half3 photo(float2 p) {\n"
                    + "  half3 a = imageA.eval((p - placeA.xy) / placeA.z).rgb;\n"
                    + "  if (mixB <= 0.0) { return a; }\n"
                    + "  return mix(a, imageB.eval((p - placeB.xy) / placeB.z).rgb, half(mixB));\n"
                    + "}\n"
                    + "half4 main(float2 xy) {\n"
                    + "  float2 local = xy - origin;\n"
                    + "  half a = cover.eval(local).a;\n"
                    + "  if (a <= 0.0) { return half4(0.0); }\n"
                    + "  half3 s = slope.eval(local).rgb;\n"
                    + "  float2 n = (float2(s.r, s.g) - 0.5) * 2.0;\n"
                    + "  float bend = length(n);\n"
                    + "  float height = float(s.b);\n"
                    + "  float2 p = xy + n * refraction;\n"
                    + "  half3 bg;\n"
                    + "  if (bend > 0.02) {\n"
                    + "    float2 ca = n * (refraction * 0.2);\n"
                    + "    bg = half3(photo(p + ca).r, photo(p).g, photo(p - ca).b);\n"
                    + "  } else {\n"
                    + "    bg = photo(p);\n"
                    + "  }\n"
                    + "  half l = dot(bg, half3(0.2126, 0.7152, 0.0722));\n"
                    + "  bg = mix(half3(l), bg, 1.15);\n"
                    + "  float ty = clamp((local.y - ink.x) / ink.y, 0.0, 1.0);\n"
                    + "  half3 col = bg * 0.86 + half3(0.07 + 0.11 * (1.0 - ty));\n"
                    + "  float2 dir = n / max(bend, 0.001);\n"
                    + "  float2 L = float2(-0.447, -0.894);\n"
                    + "  float facing = clamp(-dot(dir, L), 0.0, 1.0);\n"
                    + "  float back = clamp(dot(dir, L), 0.0, 1.0);\n"
                    + "  float edge = smoothstep(0.05, 0.35, bend);\n"
                    + "  float rim = (1.0 - smoothstep(0.5, 0.6, height)) * edge;\n"
                    + "  float glow = (1.0 - smoothstep(0.5, 0.86, height)) * edge;\n"
                    + "  col += half3((rim * (0.28 + 0.9 * facing + 0.45 * back) + glow * (0.05 + 0.1 * facing)) * specular);\n"
                    + "  col *= half(1.0 - 0.1 * back * bend * (1.0 - rim));\n"
                    + "  half k = a * half(alpha);\n"
                    + "  return half4(col * k, k);\n"
                    + "}\n"));
        } catch (RuntimeException | LinkageError e) {
            // RuntimeShader is absent before API 33, where referencing it fails with a
            // LinkageError; compilation errors surface as runtime exceptions. Either way
            // glassShader stays null, so recordChrome draws a plain clock, buildGlass skips
            // building masks and drawGlass returns early.
            AppLog.i("glass clock unavailable: " + e.getMessage());
            glassShader = null;
        }
        black.setColor(0xFF000000);
        shadowPaint.setColor(0xFF000000);
    }

    // --- Lifecycle ---

    void start() {
        // Idempotent; a second call while running does nothing.
        if (running) return;
        running = true;
        if (worker.isShutdown()) worker = Executors.newSingleThreadExecutor();
        startedAt = clock();
        lastFrame = 0;
        // Posters that failed in an earlier session get another chance.
        failed.clear();
        // Show the fallback scene when no showcase exists yet; otherwise onDraw shows black until
        // the first decode lands.
        fallback = recs.showcase().isEmpty();
        data.addListener(this);
        recs.addListener(this);
        data.refreshIfStale();
        recs.refreshIfStale();
        recs.prefetchAll();
        // Starts the first decode so a slide can be current as early as possible.
        prepareNext();
        handler.postDelayed(tick, 60_000);
        Choreographer.getInstance().postFrameCallback(this);
        invalidate();                 // the fallback clock draws immediately
    }

    void stop() {
        if (!running) return;
        running = false;
        // Invalidates pending decodes and glass builds. decoding is cleared so the next start()
        // can prepare at once, even if the old task is still running; its result is recycled when
        // it arrives.
        generation++;
        decoding = false;
        Choreographer.getInstance().removeFrameCallback(this);
        handler.removeCallbacks(tick);
        data.removeListener(this);
        recs.removeListener(this);
        // The slides' bitmaps are recycled after a short delay.
        Set<Bitmap> recyclable = new HashSet<>();
        for (Slide slide : new Slide[]{current, incoming, prepared}) {
            if (slide != null) { recyclable.add(slide.image); recyclable.add(slide.frost); }
        }
        if (!recyclable.isEmpty()) {
            handler.postDelayed(() -> {
                for (Bitmap bitmap : recyclable) bitmap.recycle();
            }, 1000);
        }
        prepared = incoming = current = null;
        // Clearing glassFor makes the next onDraw rebuild the glass for the current clock text.
        glass = null;
        slides = 0;
        glassFor = "";
    }

    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Interrupts any queued decode or glass build; start() creates a fresh executor if the
        // view is started again.
        worker.shutdownNow();
    }

    /**
     * Weather or prices changed: both recordings are redrawn on the next frame.
     */
    @Override public void onData() { dirty = chromeDirty = true; invalidate(); }

    /**
     * A changed showcase may give prepareNext a new candidate.
     */
    @Override public void onRecs() {
        if (running) prepareNext();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        viewWidth = w; viewHeight = h;
        // E.g. a 1280-wide view gives scale 0.667, so the 200-px corner clock becomes about 133
        // px.
        scale = w / 1920f;
        scene.setSize(w, h);
        content.setPosition(0, 0, viewWidth, viewHeight);
        chrome.setPosition(0, 0, viewWidth, viewHeight);

        datePaint = Ui.text(Ui.semibold, 36 * scale, 0xD9FFFFFF);
        datePaint.setTextAlign(Paint.Align.CENTER);
        clockPaint = Ui.numbers(Ui.thin, 280 * scale, 0xF2FFFFFF);
        clockPaint.setTextAlign(Paint.Align.CENTER);
        clockPaint.setLetterSpacing(-0.01f);
        weatherPaint = Ui.numbers(Ui.medium, 30 * scale, 0xC7FFFFFF);
        weatherDim = Ui.numbers(Ui.regular, 28 * scale, 0x80FFFFFF);
        quotePaint = Ui.numbers(Ui.medium, 24 * scale, 0x99FFFFFF);
        stalePaint = Ui.text(Ui.regular, 20 * scale, 0x59FFFFFF);
        stalePaint.setTextAlign(Paint.Align.CENTER);

        cornerDate = Ui.numbers(Ui.semibold, 30 * scale, 0xEBFFFFFF);
        cornerQuote = Ui.numbers(Ui.regular, 23 * scale, 0xC7FFFFFF);
        cornerStale = Ui.text(Ui.medium, 21 * scale, 0x99FFFFFF);
        cornerClock = Ui.numbers(Ui.displaySemibold, CLOCK_SIZE * scale, 0xF2FFFFFF);

        labelPaint = Ui.text(Ui.medium, 25 * scale, 0xB8FFFFFF);
        labelPaint.setLetterSpacing(0.10f);
        titlePaint = new TextPaint(Ui.text(Ui.displayMedium, 76 * scale, 0xFFFFFFFF));
        titlePaint.setLetterSpacing(0.005f);
        metaPaint = Ui.text(Ui.medium, 29 * scale, 0xC7FFFFFF);
        metaPaint.setLetterSpacing(0.014f);

        // Only the paints drawn over photographs get the soft drop shadow; the fallback paints
        // have none.
        for (Paint p : new Paint[]{cornerDate, cornerQuote, cornerStale, cornerClock,
                labelPaint, titlePaint, metaPaint}) {
            p.setShadowLayer(18 * scale, 0, 2 * scale, 0x66000000);
        }
        // The masks were built at the old scale, so the glass is rebuilt on the next frame.
        glassFor = "";
        dirty = chromeDirty = true;
        // Captions are recordings sized to the view, so every live slide is re-recorded.
        for (Slide slide : new Slide[]{current, incoming, prepared}) if (slide != null) recordCaption(slide);
    }

    /** Posters that failed to load or decode, kept out of the rotation. */
    private final Set<String> failed = new HashSet<>();

    /**
     * Decode the next showcased poster off-thread: cycle forward through the
     * showcase from wherever the newest slide sits, skipping anything that
     * failed. Never prepare twice.
     */
    private void prepareNext() {
        // Returns when stopped, when a decode is in flight, or when a slide already waits in
        // prepared.
        if (!running || decoding || prepared != null) return;
        List<Recs.Pick> showcase = recs.showcase();
        if (showcase.isEmpty()) return;
        // The newest slide is incoming during a crossfade, otherwise current. Rotation continues
        // after its position; if it is no longer in the showcase, rotation restarts at index 0.
        Slide anchor = incoming != null ? incoming : current;
        int start = 0;
        if (anchor != null) {
            for (int i = 0; i < showcase.size(); i++) {
                if (Recs.key(showcase.get(i)).equals(Recs.key(anchor.pick))) {
                    start = i + 1;
                    break;
                }
            }
        }
        Recs.Pick pick = null;
        // Tries each index once, wrapping. With showcase A, B, C and anchor B, start is 2, so C, A
        // and B are tried in that order.
        for (int i = 0; i < showcase.size() && pick == null; i++) {
            Recs.Pick candidate = showcase.get((start + i) % showcase.size());
            if (!failed.contains(Recs.key(candidate))) pick = candidate;
        }
        // Every pick has failed: nothing can be shown, so fall back if no photo is on screen.
        if (pick == null) {
            if (current == null) fallback = true;
            return;
        }
        // The only candidate is the one already showing: reuse its bitmaps.
        if (anchor != null && Recs.key(pick).equals(Recs.key(anchor.pick))) {
            prepared = newSlide(pick, anchor.image, anchor.frost, anchor.lightCaption, anchor.lightClock);
            return;
        }
        // A null file marks the pick failed and recurses. Each call adds one key to failed, so the
        // recursion ends within the showcase size.
        File file = recs.readyImage(pick);
        if (file == null) {
            failed.add(Recs.key(pick));
            prepareNext();
            return;
        }
        // Set before submitting so a prepareNext from onRecs or the tick returns early meanwhile.
        decoding = true;
        int at = generation;
        Recs.Pick chosen = pick;
        worker.execute(() -> {
            float[] light = new float[2];
            Bitmap[] bitmaps = null;
            try {
                // Backdrop.photo fills light with caption and clock brightness; the first bitmap
                // is then darkened by withScrims and passed through Backdrop.gpu.
                bitmaps = Backdrop.photo(file, PW, PH, light);
                bitmaps[0] = Backdrop.gpu(withScrims(bitmaps[0], light[0], light[1]));
            } catch (Exception | OutOfMemoryError e) {
                AppLog.i("screensaver: photo for \u201c" + chosen.title + "\u201d: " + e.getMessage());
            }
            Bitmap[] decoded = bitmaps;
            // Results are applied on the main thread, where all slide state is read and written.
            handler.post(() -> {
                // Result from an earlier session: its bitmaps are recycled and it leaves decoding
                // alone, which stop() already cleared.
                if (generation != at) {
                    if (decoded != null) for (Bitmap bitmap : decoded) bitmap.recycle();
                    return;
                }
                decoding = false;
                if (decoded == null) {
                    failed.add(Recs.key(chosen));
                    prepareNext();
                    return;
                }
                // invalidate() makes the next onDraw call advance(), which can promote this slide.
                prepared = newSlide(chosen, decoded[0], decoded[1], light[0], light[1]);
                invalidate();
            });
        });
    }

    /**
     * Captions need the view size; before the first layout, onSizeChanged records them instead.
     */
    private Slide newSlide(Recs.Pick pick, Bitmap image, Bitmap frost, float lightCaption, float lightClock) {
        Slide slide = new Slide(pick, image, frost, lightCaption, lightClock, slides++);
        if (viewWidth > 0) recordCaption(slide);
        return slide;
    }

    /** State machine: prepared → current, then prepared → incoming → current. */
    private void advance(long now) {
        // First slide: promoted immediately without waiting for SHOW_MS. firstAt starts the intro
        // fade, and another decode begins for the next slide.
        if (current == null) {
            if (prepared == null) return;
            current = prepared;
            prepared = null;
            current.startedAt = now;
            firstAt = now;                       // the first fade-in runs from here
            bindPhotos();
            prepareNext();
            return;
        }
        // A slide is promoted to incoming only once current has shown for SHOW_MS and a successor
        // is ready; until then current stays on screen.
        if (incoming == null && prepared != null && now >= current.startedAt + SHOW_MS) {
            incoming = prepared;
            prepared = null;
            incoming.startedAt = now;
            bindPhotos();
            return;
        }
        // Crossfade finished: incoming becomes current. The outgoing bitmaps are recycled unless
        // they are shared with the new current by reuse.
        if (incoming != null && now >= incoming.startedAt + FADE_MS) {
            Slide outgoing = current;
            current = incoming;
            incoming = null;
            bindPhotos();
            if (outgoing.image != current.image) {
                Bitmap image = outgoing.image, frost = outgoing.frost;
                handler.postDelayed(() -> {
                    image.recycle();
                    frost.recycle();
                }, 1000);
            }
            // Starts decoding the slide after this one.
            prepareNext();
        }
    }

    // --- Glass & captions ---

    private static final class Glass {
        final String text;
        /**
         * Red and green store the normal as 128 ± 127, blue the blurred coverage, and alpha is
         * opaque.
         */
        final Bitmap slope;     // RG=normal, B=height
        final Bitmap cover;     // a=coverage (what the shader reveals)
        final Bitmap shadow;    // blurred coverage for the drop shadow
        /**
         * Top-left of the mask bitmaps in view pixels; the shader's origin uniform subtracts it to
         * index the masks.
         */
        final int x, y;
        /**
         * inkTop equals the padding, so the shader's vertical tint spans exactly the glyphs'
         * height.
         */
        final float inkTop, inkHeight;    // vertical span of the ink (px)

        Glass(String text, Bitmap slope, Bitmap cover, Bitmap shadow, int x, int y,
              float inkTop, float inkHeight) {
            this.text = text; this.slope = slope; this.cover = cover; this.shadow = shadow;
            this.x = x; this.y = y; this.inkTop = inkTop; this.inkHeight = inkHeight;
        }
    }

    /** Layout positions in 1920-wide reference pixels, multiplied by scale. */
    private static final float MARGIN = 80, META_BASE = 1008, DATE_BASE = 92,
            CLOCK_TOP = 120, CLOCK_SIZE = 200, RIGHT = 1840, TITLE_W = 900, QUOTES_GAP = 52;

    /** Each slide's placement: translation x, y and scale. */
    private final float[] placeA = new float[3], placeB = new float[3];

    /** Bind the slides' frost shaders to the glass. */
    private void bindPhotos() {
        // Without an incoming slide, imageB is bound to current too, so the shader always has an
        // input; mixB is 0 then.
        if (glassShader == null || current == null) return;
        glassShader.setInputShader("imageA", current.shader);
        glassShader.setInputShader("imageB", (incoming != null ? incoming : current).shader);
    }

    /** One slide's drift placement: translation x, y and scale. */
    private void place(Slide slide, long now, float[] out) {
        // p runs 0 → 1 over 33 s and is reversed for zoom-out slides. Translation keeps the zoomed
        // photo covering the view: on a 1920-wide view at p = 1 with panX 0.8, scale is 1.1 and x
        // is 1920 × 0.05 × (0.8 − 1) = −19.2.
        float p = Ui.clamp((now - slide.startedAt) / (float) (SHOW_MS + FADE_MS));
        if (!slide.zoomIn) p = 1 - p;
        float scale = 1 + ZOOM * p;
        out[0] = viewWidth * (scale - 1) / 2 * (slide.panX * p - 1);
        out[1] = viewHeight * (scale - 1) / 2 * (slide.panY * p - 1);
        out[2] = viewWidth / (float) slide.image.getWidth() * scale;   // Cover scale ⇒ source px → view px
    }

    private void drawPhoto(Canvas canvas, Slide slide, float[] place, float alpha) {
        // Skips draws that would round to alpha 0 or 1.
        if (alpha <= 0.004f) return;
        // Scale first, then translate, so the placement offsets are in view pixels.
        matrix.setScale(place[2], place[2]);
        matrix.postTranslate(place[0], place[1]);
        photoPaint.setAlpha(Math.round(Math.min(1, alpha) * 255));
        canvas.drawBitmap(slide.image, matrix, photoPaint);
    }

    @Override public void doFrame(long frameTimeNanos) {
        if (!running) return;
        // Frames closer than 45 ms are skipped. At 60 Hz every third frame, 50 ms apart, passes,
        // giving about 20–22 redraws per second.
        if (frameTimeNanos - lastFrame >= 45_000_000) {   // ~22 fps
            lastFrame = frameTimeNanos;
            invalidate();
        }
        // Reposts itself every vsync until running is cleared; stop() also removes the pending
        // callback.
        Choreographer.getInstance().postFrameCallback(this);
    }

    // --- Drawing ---

    private long clock() { return SystemClock.uptimeMillis(); }

    /** Draw one frame: fallback or black ← photos ← corner chrome ← glass clock ← captions. */
    @Override
    protected void onDraw(Canvas canvas) {
        // Paints and layout depend on onSizeChanged having run.
        if (viewWidth == 0) return;
        long now = clock();
        long wall = System.currentTimeMillis();
        long wallMinute = wall / 60_000;
        // Clock and date are reformatted once per wall-clock minute, which also marks both
        // recordings for redrawing.
        if (wallMinute != minute) {
            minute = wallMinute;
            clock = Ui.clock(wall);
            date = Ui.date(wall);
            dirty = chromeDirty = true;
        }
        // After stop() the view still draws its last state but slides stop moving between slots.
        if (running) advance(now);

        // Requests the mask build; the old glass keeps drawing until the new one arrives.
        if (!glassFor.equals(clock)) buildGlass(clock);   // ~1×/min, off the frame path

        // The photographs fade in over the fallback, which fades out beneath them.
        float intro = current == null ? 0 : fadeIn(now - firstAt, FIRST_MS);
        if (current == null || intro < 1) {
            // The fallback fades out as the first photo fades in. Without it, black stands under
            // the photo.
            if (fallback) drawFallback(canvas, now, current == null ? 1 : 1 - intro);
            else canvas.drawRect(0, 0, viewWidth, viewHeight, black);  // before anything is decoded
        }
        if (current == null) return;
        // Once the intro completes, the fallback stays off for the rest of the session unless
        // prepareNext sets it again.
        if (fallback && intro >= 1) fallback = false;

        place(current, now, placeA);
        float mix = incoming == null ? 0 : fadeIn(now - incoming.startedAt, FADE_MS);
        // After the intro, current draws fully opaque; the incoming slide is drawn above it at the
        // crossfade's mix.
        drawPhoto(canvas, current, placeA, intro);
        if (incoming != null) {
            place(incoming, now, placeB);
            drawPhoto(canvas, incoming, placeB, mix);
        }

        // Order matters: the chrome carries the glass's shadow, so it goes under the glass, and
        // the captions go on top.
        if (chromeDirty) recordChrome();
        chrome.setAlpha(intro);
        chrome.draw(canvas);
        drawGlass(canvas, intro, mix);
        drawCaptions(canvas, now);
    }

    /**
     * Negative elapsed clamps to 0, which lets callers delay a fade by subtracting an offset. At t
     * = 0.25 it returns 0.15625, and at t = 0.5 it returns 0.5.
     */
    private static float fadeIn(long elapsed, long duration) {
        float t = Ui.clamp((float) elapsed / duration);
        return t * t * (3 - 2 * t);     // smoothstep
    }

    /** Darkens the photograph behind the caption (bottom left) and the corner
     *  clock (top right); the strength follows the measured brightness of each zone. */
    private static Bitmap withScrims(Bitmap bitmap, float captionLum, float clockLum) {
        // Paints straight onto the given bitmap, so it must be mutable.
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.DITHER_FLAG);
        // Bright zones get darker scrims: the clock zone uses base 0.42, the caption zone base
        // 0.5.
        float caption = scrimStrength(captionLum, 0.5f);
        float clock = scrimStrength(clockLum, 0.42f);
        // Caption band: bottom-anchored vertical gradient.
        paint.setShader(new LinearGradient(0, height, 0, height * 0.42f, new int[]{
                black(caption * 0.55f), black(0.33f * caption), black(0.11f * caption), 0},
                new float[]{0, 0.35f, 0.70f, 1}, Shader.TileMode.CLAMP));
        // Band from 42% height to the bottom, darkest at the bottom edge at 55% of the caption
        // strength.
        canvas.drawRect(0, height * 0.42f, width, height, paint);
        // Corner wash behind the caption block.
        float cornerRadius = width * 0.70f;
        // Radial wash centred on the bottom-left corner with radius 70% of the width. The matrix
        // squashes it vertically to 0.62 about that corner, making a quarter ellipse.
        RadialGradient corner = new RadialGradient(0, height, cornerRadius, new int[]{
                black(caption), black(caption * 0.55f), black(caption * 0.15f), 0},
                new float[]{0, 0.40f, 0.72f, 1}, Shader.TileMode.CLAMP);
        Matrix ellipse = new Matrix();
        ellipse.setScale(1, 0.62f, 0, height);
        corner.setLocalMatrix(ellipse);
        paint.setShader(corner);
        // The rectangle just bounds that quarter ellipse: it is cornerRadius wide and 0.62 ×
        // cornerRadius tall.
        canvas.drawRect(0, height - 0.62f * cornerRadius, cornerRadius, height, paint);
        // Top band.
        paint.setShader(new LinearGradient(0, 0, 0, height * 0.30f, new int[]{
                black(0.30f), black(0.075f), 0}, new float[]{0, 0.45f, 1}, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, width, height * 0.30f, paint);
        // Quadrant wash under the clock + date block.
        float cx = width * 0.86f, cy = height * 0.15f, radius = width * 0.36f;
        RadialGradient quadrant = new RadialGradient(cx, cy, radius, new int[]{
                black(clock), black(clock * 0.6f), black(clock * 0.15f), 0},
                new float[]{0, 0.42f, 0.75f, 1}, Shader.TileMode.CLAMP);
        Matrix shape = new Matrix();
        shape.setScale(1, 0.72f, cx, cy);
        quadrant.setLocalMatrix(shape);
        paint.setShader(quadrant);
        canvas.drawRect(width * 0.5f, 0, width, cy + radius * 0.72f, paint);
        return bitmap;
    }

    /**
     * Packs a clamped alpha into the top byte with black RGB, e.g. 0.5 → 128 << 24 = 0x80000000.
     */
    private static int black(float alpha) { return Math.round(Math.max(0, Math.min(1, alpha)) * 255) << 24; }

    private static float scrimStrength(float luminance, float base) {
        // Shifts base by 0.9 × (luminance − 0.3), limited to [base − 0.1, 0.78]. For base 0.5:
        // luminance 0.3 gives 0.5, luminance 0.7 gives 0.86 capped to 0.78, and luminance 0 gives
        // 0.23 raised to 0.4.
        return Math.max(base - 0.1f, Math.min(0.78f, base + (luminance - 0.3f) * 0.9f));
    }

    /** Records the corner: date and weather, the clock's shadow (or a plain clock
     *  without the glass), and the quotes strip below it. */
    private void recordChrome() {
        // Recording is wrapped in try/finally so endRecording runs even if drawing throws.
        Canvas canvas = chrome.beginRecording(viewWidth, viewHeight);
        try {
            float right = RIGHT * scale;
            // Date + weather: one right-anchored line, weather to the right of the date.
            float cursor;
            HomeData.Weather weather = data.weather;
            // Laid out right to left: the temperature flush with the right edge, the icon 10 px to
            // its left, then the date 26 px further left.
            if (!Double.isNaN(weather.temp) && Prefs.weather()) {
                String temperature = HomeData.degrees(weather.temp);
                float temperatureWidth = cornerDate.measureText(temperature);
                canvas.drawText(temperature, right - temperatureWidth, DATE_BASE * scale, cornerDate);
                float iconRight = right - (temperatureWidth + 10 * scale);
                String icon = Symbols.weather(weather.code, weather.isDay);
                float iconSize = 30 * scale, iconWidth = Symbols.width(getContext(), icon, iconSize);
                Symbols.draw(getContext(), canvas, icon, iconRight - iconWidth / 2,
                        DATE_BASE * scale - Ui.halfCap(cornerDate), iconSize, 0xEBFFFFFF);
                cursor = iconRight - (iconWidth + 26 * scale);
            } else {
                cursor = right;
            }
            canvas.drawText(date, cursor - cornerDate.measureText(date), DATE_BASE * scale, cornerDate);
            Glass glass = this.glass;
            // With glass, only its blurred shadow goes here (alpha 140, 6 px down), and drawGlass
            // adds the glass later. Without it, the text is placed so its ink's right edge sits at
            // right and its ink top at CLOCK_TOP.
            if (glass != null && glassShader != null) {
                shadowPaint.setAlpha(140);
                canvas.drawBitmap(glass.shadow, glass.x, glass.y + 6 * scale, shadowPaint);
            } else {
                Rect bounds = new Rect();
                cornerClock.getTextBounds(clock, 0, clock.length(), bounds);
                canvas.drawText(clock, right - bounds.right, CLOCK_TOP * scale - bounds.top, cornerClock);
            }
            // The quotes strip: brand marks + rates, right-anchored like the date line.
            float quoteY = (Ui.cap(cornerClock) / scale + CLOCK_TOP + QUOTES_GAP) * scale;
            float quoteCap = Ui.cap(cornerQuote), quoteGap = 7 * scale, sep = 26 * scale;
            int[] shown = HomeData.active();
            String[] labels = new String[HomeData.coinCount()];
            float[] glyphs = new float[labels.length];
            // First pass sums the gaps, glyph widths and label widths; the second pass draws from
            // right − width, so the strip ends at the right edge.
            float width = (labels.length - 1) * sep;
            for (int i = 0; i < labels.length; i++) {
                labels[i] = HomeData.compact(data.prices[shown[i]]);
                glyphs[i] = Glyphs.width(getContext(), HomeData.COINS[shown[i]], quoteCap);
                width += glyphs[i] + quoteGap + cornerQuote.measureText(labels[i]);
            }
            float quoteStart = right - width, quoteCursor = quoteStart;
            for (int i = 0; i < labels.length; i++) {
                Glyphs.coin(getContext(), canvas, HomeData.COINS[shown[i]], quoteCursor + glyphs[i] / 2,
                        quoteY - quoteCap / 2, quoteCap, 0xA6FFFFFF);
                quoteCursor += glyphs[i] + quoteGap;
                canvas.drawText(labels[i], quoteCursor, quoteY, cornerQuote);
                quoteCursor += cornerQuote.measureText(labels[i]) + sep;
            }
            // The staleness text sits 24 px left of the strip; an empty result draws nothing.
            String staleness = HomeData.staleness(data.pricesAt, 300_000);
            if (!staleness.isEmpty() && labels.length > 0) {
                canvas.drawText(staleness, quoteStart - 24 * scale - cornerStale.measureText(staleness),
                        quoteY, cornerStale);
            }
        } finally {
            chrome.endRecording();
        }
        // Cleared only after a complete recording.
        chromeDirty = false;
    }

    /**
     * Field initializers run before the constructor body, so the constructor can set its shader
     * even though it is declared here.
     */
    private final Paint glassPaint = new Paint();
    private final Paint black = new Paint();
    private final Paint shadowPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    /** The refractive clock over the photographs. */
    private void drawGlass(Canvas canvas, float alpha, float mix) {
        Glass glass = this.glass;
        // Needs built masks and a compiled shader; near-zero alpha skips the draw.
        if (glass == null || glassShader == null || alpha <= 0.004f) return;
        // The frost shaders are sampled at six times the photo placement's scale.
        glassShader.setFloatUniform("placeA", placeA[0], placeA[1], placeA[2] * 6);
        // Without an incoming slide, placeB repeats placeA, and mixB 0 makes the shader skip
        // imageB.
        float[] second = incoming != null ? placeB : placeA;
        glassShader.setFloatUniform("placeB", second[0], second[1], second[2] * 6);
        glassShader.setFloatUniform("mixB", incoming == null ? 0 : mix);
        glassShader.setFloatUniform("origin", glass.x, glass.y);
        glassShader.setFloatUniform("ink", glass.inkTop, glass.inkHeight);
        // A normal of length 1 shifts the sampled photo by 14 reference pixels.
        glassShader.setFloatUniform("refraction", scale * 14);
        glassShader.setFloatUniform("specular", 1);
        glassShader.setFloatUniform("alpha", alpha);
        // Covers exactly the mask bitmaps; pixels with zero coverage come out transparent.
        canvas.drawRect(glass.x, glass.y, glass.x + glass.cover.getWidth(), glass.y + glass.cover.getHeight(),
                glassPaint);
    }

    /** Builds the glass masks for this clock text on the worker. */
    private void buildGlass(String text) {
        // Recorded before any early return so onDraw does not call again each frame for the same
        // text.
        glassFor = text;
        // Without a shader or text, no masks are built; the chrome is re-recorded so its plain
        // clock shows the new time.
        if (glassShader == null || text.isEmpty()) {
            chromeDirty = true;
            return;
        }
        // Opaque white without a shadow, so the rendered alpha is pure glyph coverage.
        Paint paint = new Paint(cornerClock);
        paint.clearShadowLayer();
        paint.setColor(0xFFFFFFFF);
        // Values are captured here so the worker does not read fields the main thread may change.
        float scale = this.scale;
        float right = scale * RIGHT;
        float top = scale * CLOCK_TOP;
        int at = generation;
        worker.execute(() -> {
            Glass built = makeGlass(text, paint, right, top, scale);
            handler.post(() -> {
                // A build is dropped if stop() ran or the minute changed while it was in progress.
                if (at == generation && text.equals(glassFor)) {
                    glass = built;
                    // The masks line up 1:1 with view pixels, so nearest sampling reads each texel
                    // unfiltered.
                    glassShader.setInputShader("slope", nearest(built.slope));
                    glassShader.setInputShader("cover", nearest(built.cover));
                    // The chrome must be re-recorded to draw the new glass's shadow in place of
                    // the plain clock.
                    chromeDirty = true;
                    invalidate();
                }
            });
        });
    }

    private static BitmapShader nearest(Bitmap bitmap) {
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Frost.filter(shader, BitmapShader.FILTER_MODE_NEAREST);
        return shader;
    }

    /** Renders the clock text and derives its coverage, slope (normal + height)
     *  and shadow masks from blurred copies of its alpha. */
    private static Glass makeGlass(String text, Paint paint, float right, float top, float scale) {
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        // 40 scaled px of margin on every side give the blurs room to fall off before the bitmap
        // edge.
        int pad = Math.round(40 * scale);
        int width = bounds.width() + pad * 2;
        int height = pad * 2 + bounds.height();
        Bitmap cover = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Draws the ink with its top-left at (pad, pad).
        new Canvas(cover).drawText(text, pad - bounds.left, pad - bounds.top, paint);
        int size = width * height;
        int[] pixels = new int[size];
        cover.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] alpha = new int[size];
        for (int i = 0; i < size; i++) {
            // Coverage 0–255 is scaled ×16 to 0–4080, so the integer box blurs keep fractional
            // precision.
            alpha[i] = (pixels[i] >>> 24) * 16;
        }
        // soft (radius 6, at least 2) shapes the bevel; wide (radius 12, at least 3) makes the
        // shadow.
        int[] soft = blur(alpha, width, height, Math.max(2, Math.round(6 * scale)), 3);
        int[] wide = blur(alpha, width, height, Math.max(3, Math.round(12 * scale)), 3);
        // The steepest gradient normalizes the slope.
        float steepest = 1;
        for (int y = 1; y < height - 1; y++) {
            for (int x = 1; x < width - 1; x++) {
                int at = y * width + x;
                float dx = soft[at + 1] - soft[at - 1];
                float dy = soft[at + width] - soft[at - width];
                steepest = Math.max(steepest, (float) Math.sqrt(dx * dx + dy * dy));
            }
        }
        int[] slope = new int[size];
        int[] shadow = new int[size];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int at = y * width + x;
                float dx = x > 0 && x < width - 1 ? soft[at + 1] - soft[at - 1] : 0;
                float dy = 0;
                if (y > 0 && y < height - 1) {
                    dy = soft[at + width] - soft[at - width];
                }
                // Gradients are normalised by the steepest one: dx = steepest / 2 gives
                // round(63.5) + 128 = 192, and a flat area gives 128. Border pixels use zero
                // gradient.
                int red = Math.round(dx * 127 / steepest) + 128;
                int green = Math.round(dy * 127 / steepest) + 128;
                // Blue returns soft to the 0–255 range as height; alpha is 0xff so the bitmap is
                // opaque.
                slope[at] = Math.min(255, soft[at] / 16) | (red << 16 | 0xff000000 | green << 8);
                shadow[at] = Math.min(255, wide[at] / 16) << 24;
            }
        }
        // Places the ink's right edge at right and its top at top, offset by the padding.
        int x = Math.round(right - bounds.width()) - pad;
        int y = Math.round(top) - pad;
        return new Glass(text, Bitmap.createBitmap(slope, width, height, Bitmap.Config.ARGB_8888), cover,
                Bitmap.createBitmap(shadow, width, height, Bitmap.Config.ARGB_8888), x, y, pad,
                Math.max(1, bounds.height()));
    }

    /** Repeated horizontal + vertical box blur. */
    private static int[] blur(int[] source, int width, int height, int radius, int passes) {
        // Works on a copy, leaving the source intact. Three horizontal-then-vertical passes
        // approximate a Gaussian.
        int[] result = source.clone();
        int[] scratch = new int[source.length];
        for (int pass = 0; pass < passes; pass++) {
            box(result, scratch, width, height, radius, true);
            box(scratch, result, width, height, radius, false);
        }
        return result;
    }

    private static void box(int[] in, int[] out, int width, int height, int radius, boolean horizontal) {
        int length = horizontal ? width : height;
        int lines = horizontal ? height : width;
        // step moves along a line, stride moves between lines: rows for horizontal passes, columns
        // for vertical ones.
        int step = horizontal ? 1 : width;
        int stride = horizontal ? width : 1;
        int span = radius * 2 + 1;
        for (int line = 0; line < lines; line++) {
            int base = line * stride;
            int sum = 0;
            // Primes the window with samples 0…radius; positions outside the line count as zero.
            for (int j = 0; j <= radius && j < length; j++) {
                sum += in[j * step + base];
            }
            for (int j = 0; j < length; j++) {
                // Rounded average over the full span even at the ends, so values fade toward zero
                // near the edges. For radius 2, output 0 averages in[0..2] over 5.
                out[j * step + base] = (span / 2 + sum) / span;
                // Slides the window one sample: adds the sample entering at the front and drops
                // the one leaving at the back.
                int enter = j + radius + 1;
                int leave = j - radius;
                if (enter < length) {
                    sum += in[enter * step + base];
                }
                if (leave >= 0) {
                    sum -= in[leave * step + base];
                }
            }
        }
    }

    /** Records a slide's caption: period label, title (two lines at most) and meta line. */
    private void recordCaption(Slide slide) {
        Canvas canvas = slide.caption.beginRecording(viewWidth, viewHeight);
        try {
            // Laid out from the bottom up: the meta baseline at META_BASE, the title's last
            // baseline 58 px above it, and the label 30 px above the title's cap top.
            float left = MARGIN * scale;
            float metaY = META_BASE * scale;
            float titleBottom = metaY - scale * 58;
            String title = slide.pick.title == null ? "" : slide.pick.title;
            // At most two lines within 900 scaled px; longer titles end in an ellipsis.
            StaticLayout layout = StaticLayout.Builder.obtain(title, 0, title.length(), titlePaint,
                            Math.round(scale * TITLE_W))
                    .setMaxLines(2).setEllipsize(TextUtils.TruncateAt.END).setAlignment(Layout.Alignment.ALIGN_NORMAL)
                    .setIncludePad(false).build();
            // Places the last line's baseline at titleBottom, whether the title has one line or
            // two.
            float titleTop = titleBottom - layout.getLineBaseline(layout.getLineCount() - 1);
            float capTop = layout.getLineBaseline(0) + titleTop - Ui.cap(titlePaint);
            canvas.drawText(Recs.periodLabel(), left, capTop - scale * 30, labelPaint);
            canvas.save();
            // Shifts by the first glyph's left bearing so the title's ink aligns with the label
            // and meta at the margin.
            canvas.translate(left - Ui.leftBearing(titlePaint, title), titleTop);
            layout.draw(canvas);
            canvas.restore();
            if (slide.pick.meta != null && !slide.pick.meta.isEmpty()) {
                canvas.drawText(slide.pick.meta, left, metaY, metaPaint);
            }
        } finally {
            slide.caption.endRecording();
        }
        slide.caption.setPosition(0, 0, viewWidth, viewHeight);
    }

    private void drawCaptions(Canvas canvas, long now) {
        // Local copy so the method reads one consistent incoming slide.
        Slide incoming = this.incoming;
        if (incoming == null) {
            // Only the first slide's caption animates in: it waits 700 ms, then fades over 900 ms
            // while rising 14 px. At 1150 ms it is at alpha 0.5, 7 px low.
            float alpha = current.startedAt == firstAt ? fadeIn(now - firstAt - 700, 900) : 1;
            current.caption.setAlpha(alpha);
            current.caption.setTranslationY(scale * 14 * (1 - alpha));
            current.caption.draw(canvas);
            return;
        }
        long elapsed = now - incoming.startedAt;
        // The outgoing caption fades out linearly over 500 ms.
        float leaving = 1 - Ui.clamp(elapsed / 500f);
        if (leaving > 0.004f) {
            current.caption.setAlpha(leaving);
            current.caption.setTranslationY(0);
            current.caption.draw(canvas);
        }
        // The new caption starts at 1300 ms and is fully in at 2200 ms, before the 3000 ms
        // crossfade ends; between 500 and 1300 ms no caption shows.
        float arriving = fadeIn(elapsed - 1300, 900);
        if (arriving > 0.004f) {
            incoming.caption.setAlpha(arriving);
            incoming.caption.setTranslationY(scale * 14 * (1 - arriving));
            incoming.caption.draw(canvas);
        }
    }

    /** The fallback: the scene plus the drifting clock, weather and quotes. */
    private void drawFallback(Canvas canvas, long now, float alpha) {
        // Seconds since start(); both the sky and the drift use it.
        float seconds = (now - startedAt) / 1000f;
        if (now - lastSky >= 100) {
            lastSky = now;
            scene.advance(timeOffset + seconds);
        }
        scene.drawBackground(canvas);
        // Content is re-recorded only after a minute change or new data; otherwise just its
        // transform changes.
        if (dirty) {
            Canvas recording = content.beginRecording(viewWidth, viewHeight);
            try {
                drawContent(recording);
            } finally {
                content.endRecording();
            }
            dirty = false;
        }
        // Lissajous drift: x swings ±40 px over 600 s, y swings ±26 px at twice that rate. At 150
        // s the phase is π/2, so x is at +40 px.
        double phase = seconds * (2 * Math.PI) / DRIFT_PERIOD_S;
        content.setTranslationX((float) (scale * 40 * Math.sin(phase)));
        content.setTranslationY((float) (scale * 26 * Math.sin(phase * 2 + 0.7)));
        content.setAlpha(alpha);
        content.draw(canvas);
    }

    private void drawContent(Canvas canvas) {
        float center = viewWidth / 2f;
        float cap = Ui.cap(clockPaint);
        // Centres the clock's cap height vertically, raised 10 px; the date goes 34 px above the
        // cap top.
        float baseline = viewHeight * 0.5f + cap / 2 - scale * 10;
        canvas.drawText(date, center, baseline - cap - scale * 34, datePaint);
        canvas.drawText(clock, center, baseline, clockPaint);
        HomeData.Weather weather = data.weather;
        if (!Double.isNaN(weather.temp) && Prefs.weather()) {
            float weatherY = baseline + scale * 76;
            String icon = Symbols.weather(weather.code, weather.isDay);
            String temperature = HomeData.degrees(weather.temp);
            String range;
            // Each locale flag picks its own high/low format; the last branch covers every other
            // locale.
            if (Ui.ru) {
                range = "\u041c\u0430\u043a\u0441. " + HomeData.degrees(weather.max) + "  \u041c\u0438\u043d. "
                        + HomeData.degrees(weather.min);
            } else if (Ui.en) {
                range = "H:" + HomeData.degrees(weather.max) + "  L:" + HomeData.degrees(weather.min);
            } else if (Ui.de) {
                range = "H:" + HomeData.degrees(weather.max) + "  T:" + HomeData.degrees(weather.min);
            } else {
                range = "M\u00e1x. " + HomeData.degrees(weather.max) + "  M\u00edn. " + HomeData.degrees(weather.min);
            }
            float iconWidth = Symbols.width(getContext(), icon, scale * 32);
            // The icon, a 12 px gap, the temperature, an 18 px gap and the range are measured
            // together and centred.
            float start = center - (scale * 12 + iconWidth + weatherPaint.measureText(temperature) + scale * 18
                    + weatherDim.measureText(range)) / 2;
            Symbols.draw(getContext(), canvas, icon, start + iconWidth / 2, weatherY - Ui.halfCap(weatherPaint),
                    scale * 32, 0xC7FFFFFF);
            float textX = start + (iconWidth + scale * 12);
            canvas.drawText(temperature, textX, weatherY, weatherPaint);
            canvas.drawText(range, textX + (weatherPaint.measureText(temperature) + scale * 18), weatherY, weatherDim);
        }
        float quoteCap = Ui.cap(quotePaint);
        float sep = scale * 56;
        float quoteGap = 10 * scale;
        int[] shown = HomeData.active();
        int count = HomeData.coinCount();
        String[] labels = new String[count];
        // The strip's total width is summed first so it can be centred, with 56 px between
        // entries.
        float width = (count - 1) * sep;
        for (int i = 0; i < count; i++) {
            labels[i] = HomeData.price(data.prices[shown[i]]);
            width += Glyphs.width(getContext(), HomeData.COINS[shown[i]], quoteCap) + quoteGap
                    + quotePaint.measureText(labels[i]);
        }
        // The strip sits 92 px above the bottom, and any staleness note goes 38 px below it.
        float quoteY = viewHeight - scale * 92;
        float cursor = center - width / 2;
        for (int i = 0; i < count; i++) {
            float glyph = Glyphs.width(getContext(), HomeData.COINS[shown[i]], quoteCap);
            Glyphs.coin(getContext(), canvas, HomeData.COINS[shown[i]], cursor + glyph / 2, quoteY - quoteCap / 2,
                    quoteCap, 0x80FFFFFF);
            float textX = cursor + (glyph + quoteGap);
            canvas.drawText(labels[i], textX, quoteY, quotePaint);
            cursor = textX + (quotePaint.measureText(labels[i]) + sep);
        }
        String staleness = HomeData.staleness(data.pricesAt, 300_000);
        if (!staleness.isEmpty() && count > 0) {
            canvas.drawText(Ui.tr("cota\u00e7\u00f5es de ", "prices from ") + staleness, center,
                    quoteY + scale * 38, stalePaint);
        }
    }
}
