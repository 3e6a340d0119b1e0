package io.priredex.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.media.tv.TvInputManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.Choreographer;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

final class HomeView extends ViewGroup implements Choreographer.FrameCallback, HomeData.Listener, Recs.Listener {

    private static final float MARGIN = 80f;
    private static final float CAPSULE_TOP = 46f;
    private static final float CAPSULE_H = 68f;
    private static final float SHIFT = 560f;
    private static final float ROW_TOP = 540f;
    private static final float ROW_H = 126f;
    private static final float ROW_TITLE = 518f;
    private static final float BUTTON = 56f;
    private static final float GRID_TOP = 196f;
    private static final float GRID_W = 300f;
    private static final float GRID_H = 169f;
    private static final float GRID_GAP = 40f;
    private static final float GRID_ROW = GRID_H + 70f;
    private static final int GRID = 9;
    private static final int WIDGETS = 8;
    private static final int CONT = 8;

    private static final float CARDS_TOP = 708f;
    private static final float CARDS_H = 300f;
    private static final float HERO_TITLE_W = 900f;
    private static final float CONTENT_R = 1840f;

    private static final float TILE_MAX_W = 270f;
    private static final float TILE_RADIUS = 22f;
    private static final float TILE_GAP = 48f;
    private static final float FOCUS_GROW = 0.2f;

    private static final float SHADOW_BLUR = 26f;
    private static final float DEEP_BLUR = 30f;
    private static final float SHELF_PAD = 40f;
    private static final float GRID_RADIUS = 22f;
    private static final float WIGGLE_DEG = 1.5f;
    private static final long WIGGLE_MS = 300;
    private static final int VISIBLE_ROWS = 3;
    private static final int UP_COLOR = 0xFF30D158;
    private static final int DOWN_COLOR = 0xFFFF453A;

    private static final String[] TABS = {"Explorar", "Filmes", "Séries"};
    private static final String[] TABS_RU = {"Обзор", "Фильмы", "Сериалы"};
    private static final String[] TABS_EN = {"Explore", "Movies", "Shows"};
    private static final String[] TABS_ES = {"Explorar", "Películas", "Series"};
    private static final String[] TABS_DE = {"Entdecken", "Filme", "Serien"};
    /**
     * Entries line up by index with the tab name arrays; index 0 has no kind filter.
     */
    private static final String[] TAB_KIND = {null, "movie", "tv"};

    private static final float C_SHIFT = 300f;
    private static final float C_CARD_H = 231f;

    private static final float L_TALL_W = 320f;
    private static final float L_CARDS_TOP = 262f;
    private static final float L_CARD_H = 442f;
    private static final float L_CARD_GAP = 40f;
    private static final float L_DATE_BASE = 330f;
    private static final float L_CLOCK_BASE = 540f;
    private static final float L_QUOTES_BASE = 694f;
    private static final float L_WEATHER_BASE = 626f;
    private static final float L_TITLE_BASE = 130f;
    private static final float L_TABBAR_TOP = 158f;
    private static final float L_TABBAR_H = 68f;
    private static final float L_PLATTER_TOP = 814f;
    private static final float L_BUTTON_GAP = 20f;
    private static final float L_BUTTON = 68f;
    private static final float L_BUTTON_CY = 103f;
    private static final float L_TILE_H = 126f;
    private static final int L_INK = 0xFF1D1D1F;
    private static final int L_DIM = 0xFF6E6E73;
    private static final int L_FAINT = 0xFF8E8E93;
    private static final long HOLD_MS = 500;

    // Layer ids.
    private static final int SKY = 0;
    private static final int HERO = 1;
    private static final int STATUS = 2;
    private static final int PLATTER = 3;
    private static final int TILES = 4;
    private static final int DRAWER = 5;
    private static final int SHEET = 6;
    private static final int TOAST = 7;
    private static final int Z_DRAWER = 3;
    private static final int Z_SHELF = 2;
    private static final int Z_CARDS = 5;
    private static final int Z_TOP = 4;
    private static final int Z_CONT = 10;
    private static final int Z_HERO = 1;
    private static final int Z_STATUS = 0;

    // Per-app tile colors: two gradient stops and a style flag.
    private static final Map<String, int[]> TILE_STYLE = new HashMap<>();

    static {
        TILE_STYLE.put("netflix", new int[] { 0xFF0A0A0A, 0xFF000000, 0 });
        TILE_STYLE.put("youtube", new int[] { 0xFF1C1C1E, 0xFF09090A, 0 });
        TILE_STYLE.put("globoplay", new int[] { 0xFFFF8A1F, 0xFFFF2D5A, 1 });
        TILE_STYLE.put("prime", new int[] { 0xFF2AA8FF, 0xFF0A68D4, 1 });
        TILE_STYLE.put("disney", new int[] { 0xFF173584, 0xFF08143F, 0 });
        TILE_STYLE.put("max", new int[] { 0xFF5C30E8, 0xFF221684, 0 });
        TILE_STYLE.put("appletv", new int[] { 0xFF1C1C1E, 0xFF000000, 0 });
    }

    /**
     * A single thread runs all loads in order, shared by every instance of this view.
     */
    private static final ExecutorService LOADER = Executors.newSingleThreadExecutor();
    private static final int COLUMNS = 5;
    private static final int CONT_COLUMNS = 4;

    private static final float LIFT_GROW = 0.08f;
    private static final long FADE_MS = 800;
    private static final long NIGHT_MS = 2000;
    private static final int WHITE = 0xFFF5F5F7;

    private static final int INK = 0xFF1C1C1E;
    private static final long TOAST_MS = 6000;

    private static final int SMOKE = 0xFF111113;

    private final Scene scene = new Scene();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Spoken spoken = new Spoken(this, new Spoken.Source() {
        @Override
        public void items(List<Integer> ids) {
            a11yItems(ids);
        }

        @Override
        public String text(int id) {
            return a11yText(id);
        }

        @Override
        public boolean bounds(int id, Rect out) {
            return a11yBounds(id, out);
        }

        @Override
        public int focused() {
            return a11yFocused();
        }

        @Override
        public void focus(int id) {
            a11yFocus(id);
        }

        @Override
        public void click(int id) {
            // The id is ignored here; activation acts on whatever item currently has focus, so the
            // focus call is expected to run first.
            activate();
        }

        // Ids are zone * 1000 + index + 1; continue-watching items are not clickable.
        @Override
        public boolean clickable(int id) {
            // This relies on ids never being zero or negative, since Java division truncates
            // toward zero and id 0 would map to zone 0.
            return (id - 1) / 1000 != CONT;
        }
    });
    private final RectF a11yRect = new RectF();

    private int w, h;
    private float k = 1f;
    private long lastNanos;
    private boolean running;
    private boolean idle;
    private long lastStep;
    private long resumedAt;
    private boolean motionDirty = true;

    private int zone = 2;
    private String clockText = "";
    private String dateText = "";

    private LinearGradient cardSheen;
    private float cardSheenH;
    private String weatherLine = "";
    private long weatherLineAt = -1L;
    private int weatherLinePrefs = -1;
    private String weatherLineLanguage = "";
    private long clockMinute = -1L;
    /**
     * These arrays are fixed at 360 by 360 and 144 by 144 pixels, so any bitmap copied into them
     * must match those sizes.
     */
    private final int[] glassNight = new int[360 * 360];
    private final int[] frostNight = new int[144 * 144];

    private final int[] neutralGlassPx = new int[360 * 360];
    private final int[] neutralFrostPx = new int[144 * 144];

    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint imagePaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    private Paint hourPaint;
    private Paint hourTemp;
    private Paint metaPaint;
    private Paint tipPaint;
    private final Paint shadow = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadowSoft = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadowDeep = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint halo = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Shadows shadows = new Shadows();

    /**
     * Keyed weakly so a shader is dropped once its bitmap is no longer referenced elsewhere.
     */
    private final Map<Bitmap, BitmapShader> imageShaders = new WeakHashMap<>();

    private final Matrix imageMatrix = new Matrix();
    private final Paint imageFill = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rim = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint sheen = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint veil = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint tileFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint changePaint;
    private Paint pricePaint;
    private final Path clip = new Path();
    private final RectF tmp = new RectF();
    private final RectF cell = new RectF();
    private final RectF screen = new RectF();
    private final TextPaint fitPaint = new TextPaint();
    private final RectF gridCell = new RectF();

    private LinearGradient[] tileShaders = new LinearGradient[0];
    private LinearGradient[] lightSheens = new LinearGradient[0];
    private LinearGradient[] lightRims = new LinearGradient[0];
    private float[] lightShaderW = new float[0];
    private LinearGradient tileGlow;
    private float tileShaderH;
    private Shader lightGradient;
    private Shader nightGradient;

    private final Map<String, Bitmap> crispLogos = new HashMap<>();
    private final PorterDuffColorFilter whiteLogo = new PorterDuffColorFilter(
            0xFFFFFFFF, PorterDuff.Mode.SRC_IN);

    private Quotes quotes;
    private List<Recs.Pick> cards = new ArrayList<>();
    private final Spring[] topFocus = new Spring[6];
    private final RectF[] topRects = new RectF[6];
    private final Spring[] cardFocus = new Spring[3];
    private final RectF[] cardRects = new RectF[3];

    private final List<HomeApps.Item> lightButtons = new ArrayList<>();

    private final Map<String, Bitmap> contImages = new HashMap<>();

    private List<HomeApps.Item> shelf = new ArrayList<>();
    private Spring[] tileFocus = new Spring[0];
    private RectF[] tileRects = new RectF[0];
    private final RectF platterRect = new RectF();

    private int liftIndex = -1;

    private Spring[] tileSlide = new Spring[0];

    private final Spring moveLift = new Spring(0.3f, 0.72f, 0f);

    private boolean okDown;
    private boolean holdArmed;

    private final Runnable holdStart = () -> {
        // Both flags must still hold when the delay expires, so releasing OK or disarming before
        // then cancels the menu.
        if (okDown && holdArmed) {
            appMenu();
        }
    };

    private List<HomeApps.Item> statusItems = new ArrayList<>();
    private Spring[] statusFocus = new Spring[0];
    private RectF[] statusRects = new RectF[0];
    private boolean statusDirty;

    private final RectF capsuleRect = new RectF();
    private float capsuleInfoW;
    private Paint capsuleText;

    private List<Recs.Pick> picks = new ArrayList<>();
    private int heroSlide = 1;

    private long bgFadeAt;
    private Backdrop bgFrom, bgTo;
    private Hero hero;

    private final RectF heroButton = new RectF();

    private final int[] frostMix = new int[144 * 144];

    private List<HomeApps.Item> drawerItems = new ArrayList<>();
    private Spring[] drawerFocus = new Spring[0];
    private RectF[] drawerRects = new RectF[0];
    private int drawerInputs;
    private Paint drawerLabel;
    private boolean drawerWasMoving;

    private final RectF weatherCard = new RectF();

    private final RectF quotesCard = new RectF();

    private final Spring drawer = new Spring(0.46f, 0.92f, 0f);

    private List<Continue.Item> contItems = new ArrayList<>();
    private Spring[] contFocus = new Spring[0];
    private RectF[] contRects = new RectF[0];
    private LinearGradient contFade;
    private float contFadeH;

    private final Spring cont = new Spring(0.46f, 0.92f, 0f);

    private List<HomeApps.Item> others = new ArrayList<>();
    private Spring[] gridFocus = new Spring[0];

    private final Spring sheet = new Spring(0.38f, 0.9f, 0f);

    private final Spring scroll = new Spring(0.34f, 1.0f, 0f);
    private final RectF focusedCell = new RectF();

    private final Spring heroFocus = new Spring(0.28f, 0.85f, 0f);

    private Paint sheetTitle;

    private Paint labelPaint;
    private Paint buttonPaint;
    private Paint rowTitle;
    private Paint cardDim;
    private Paint cardDimRight;
    private Paint cardText;
    private Paint cardTitle;
    private Paint clockPaint;
    private Paint quotePaint;
    private Paint staleQuote;
    private Paint lCardMeta;
    private Paint lCardTitle;
    private Paint lClock;
    private Paint lClockQuote;
    private Paint lDate;
    private Paint lQuote;
    private Paint lTab;
    private Paint lTabOn;
    private Paint lTip;
    private Paint lTitle;
    private Paint lWeather;

    private TextPaint gridLabel;
    private TextPaint contName;

    private final ArrayDeque<String> toasts = new ArrayDeque<>();

    private TextPaint toastPaint;

    private StaticLayout toast;

    private long toastAt;

    private boolean contDirty;

    private final Activity activity;

    private final HomeData data;

    private final Click click;

    private final SharedPreferences ui;

    private String[] gridLabels;

    private boolean drawerDirty;

    private final Layer sky;

    private final Layer status;

    private final Layer tiles;

    private final Layer contLayer;

    private final Layer toastLayer;

    private final Recs recs;

    private final TvInputManager tvInputs;

    private TextPaint titlePaint;

    private boolean gridDirty;

    private boolean tilesDirty;

    private final Layer heroLayer;

    private final Layer platter;

    private final Layer drawerLayer;

    private final Layer sheetLayer;

    private boolean reorderAnim;
    private List<HomeApps.Item> reorderOrigin;
    private long reorderAt;

    private boolean backDown;

    private int tab;
    private int statusIndex, widgetIndex, shelfIndex, gridIndex, contIndex, drawerIndex, topIndex;
    private int pickIndex, cardIndex;
    private boolean heroDirty;
    private Hero heroFrom;
    private long heroFadeAt;

    private boolean nightTarget;

    private boolean okHeld, sheetOpen, drawerOpen, reordering;
    private float wiggle;
    private Paint bigTemp;

    private float night;

    private float nightFrom;
    private boolean nightPair;
    private long nightAt;
    private String nowTemp;
    private String highLow;
    private String staleText;
    private String sunriseText;
    private String sunsetText;
    private String weatherTitle;
    private String textLanguage;
    private HomeData.Weather textWeather;
    private long textPricesAt = -1L;
    private long textMinute = -1L;
    private int textPrefs = -1;
    private final String[] hourText = new String[6];
    private final String[] hourTempText = new String[6];
    private final String[] priceText = new String[HomeData.COINS.length];
    private final String[] changeText = new String[HomeData.COINS.length];

    private int veilColor;
    private ColorFilter veilFilter;
    private float veilAmount = -1f;
    private final Runnable reloadSoon = this::reload;

    private final TvInputManager.TvInputCallback inputCallback =
            new TvInputManager.TvInputCallback() {
                @Override
                public void onInputStateChanged(String inputId, int state) {
                    reloadSoon();
                }

                @Override
                public void onInputAdded(String inputId) {
                    reloadSoon();
                }

                @Override
                public void onInputRemoved(String inputId) {
                    reloadSoon();
                }
            };

    private final Runnable tick = new Runnable() {

        @Override
        public void run() {
            // The guard stops a tick that was already dispatched from doing work or rescheduling
            // itself after pause cleared running.
            if (!running) {
                return;
            }
            wake();
            data.refreshIfStale();
            recs.refreshIfStale();
            updatePalette();
            checkNight(true);
            updatePicks();
            // Rescheduling at the end keeps one 15 second chain alive only while running; pause
            // removes it and resume starts a fresh one.
            handler.postDelayed(this, 15000L);
        }
    };

    private final Snapshot weatherSnapshot = new Snapshot();
    private final Snapshot quotesSnapshot = new Snapshot();

    HomeView(Activity activity) {
        super(activity);
        this.activity = activity;
        data = HomeData.get(activity);
        recs = Recs.get(activity);
        click = new Click(activity);
        ui = activity.getSharedPreferences("home-ui", 0);
        tvInputs = (TvInputManager) activity.getSystemService("tv_input");
        setFocusable(true);
        sky = new Layer(activity, SKY);
        heroLayer = new Layer(activity, HERO);
        status = new Layer(activity, STATUS);
        platter = new Layer(activity, PLATTER);
        tiles = new Layer(activity, TILES);
        drawerLayer = new Layer(activity, DRAWER);
        contLayer = new Layer(activity, CONT);
        sheetLayer = new Layer(activity, SHEET);
        toastLayer = new Layer(activity, TOAST);
        // Every layer except sky and toast gets a hardware layer unless Ui.LEGACY is set, in which
        // case none do.
        for (View await : new View[] { heroLayer, status, platter, tiles, drawerLayer, contLayer,
                sheetLayer }) {
            await.setLayerType(
                    Ui.LEGACY ? View.LAYER_TYPE_NONE
                            : View.LAYER_TYPE_HARDWARE,
                    null);
        }
        for (View child : new View[] { sky, heroLayer, status, platter, tiles, drawerLayer,
                contLayer, sheetLayer, toastLayer }) {
            // Child layers are hidden from accessibility because this view exposes its own virtual
            // items through Spoken.
            child.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            addView(child);
        }
        setContentDescription("Lightspeed");
        drawerLayer.setVisibility(INVISIBLE);
        contLayer.setVisibility(INVISIBLE);

        for (int i = 0; i < topFocus.length; i++) {
            topFocus[i] = new Spring(0.26f, 0.85f, 0f);
            topRects[i] = new RectF();
        }
        for (int i = 0; i < cardFocus.length; i++) {
            cardFocus[i] = new Spring(0.32f, 0.78f, 0f);
            cardRects[i] = new RectF();
        }

        makeLightButtons();
        recs.setLight(true);
        checkNight(false);
        sheetLayer.setVisibility(INVISIBLE);
        scene.setMotion(0.6f, 0f);
        updatePalette();
        setShelf(HomeApps.shelf(activity, false));
        setStatusItems(statusList(activity));
        setDrawerItems(drawerList(activity));
    }

    // Debounces bursts of input changes into one reload.
    private void reloadSoon() {
        // Removing the pending run before posting restarts the 500 ms window, so several input
        // events within half a second cause a single reload after the last one.
        handler.removeCallbacks(reloadSoon);
        handler.postDelayed(reloadSoon, 500L);
    }

    void resume() {
        // Repeated resume calls are ignored so listeners, the input callback and the tick are
        // registered only once.
        if (running) {
            return;
        }
        running = true;
        checkNight(false);
        resumedAt = SystemClock.uptimeMillis();
        // Zeroing the frame timestamps makes the first frame after a pause start timing afresh
        // instead of stepping springs across the whole paused interval.
        lastNanos = 0L;
        lastStep = 0;
        data.addListener(this);
        recs.addListener(this);
        data.refreshIfStale();
        recs.refreshIfStale();
        if (tvInputs != null) {
            tvInputs.registerCallback(inputCallback, handler);
        }
        handler.postDelayed(tick, 15000L);
        reload();
        updatePalette();
        updatePicks();
        // Any sheet left open when the view was paused is closed on return, and the snap below
        // places it at its target without animating.
        if (sheetOpen) {
            closeSheet();
        }
        sheet.snap(sheet.target);
        motionDirty = true;
        invalidateAll();
        idle = false;
        // The frame callback is posted once here; pause removes it, and frames keep running only
        // while running stays true.
        Choreographer.getInstance().postFrameCallback(this);
        spoken.readAgain();
    }

    void pause() {
        // Pause is idempotent so destroy can call it even when the view is already paused.
        if (!running) {
            return;
        }
        running = false;
        // Cancelling the reorder without animation is requested here because no frames will run to
        // finish it.
        cancelReorder(true);
        // Dropping the pending hold runnable and its flags keeps a long press that began before
        // pause from opening the app menu later.
        handler.removeCallbacks(holdStart);
        holdArmed = false;
        okHeld = false;
        Choreographer.getInstance().removeFrameCallback(this);
        handler.removeCallbacks(tick);
        handler.removeCallbacks(reloadSoon);
        data.removeListener(this);
        recs.removeListener(this);
        if (tvInputs != null) {
            tvInputs.unregisterCallback(inputCallback);
        }
    }

    void destroy() {
        // Pausing first unregisters listeners and callbacks before the click resource is released.
        pause();
        click.release();
    }

    void reset(boolean animated) {
        wake();
        // With animation the reorder is allowed to settle visually; without it the tiles jump
        // straight back.
        cancelReorder(!animated);
        zone = 2;
        shelfIndex = 0;
        sheetOpen = false;
        drawerOpen = false;
        // Animated resets only move spring targets so frames carry them; otherwise springs snap
        // and retarget below also jumps.
        if (animated) {
            sheet.target = 0f;
            drawer.target = 0f;
            cont.target = 0f;
        } else {
            sheet.snap(0f);
            drawer.snap(0f);
            cont.snap(0f);
        }
        // Picks are refreshed only when the index actually changes and there are picks to show.
        if (pickIndex != 0 && !picks.isEmpty()) {
            pickIndex = 0;
            updatePicks();
        }
        if (tab != 0) {
            selectTab(0);
        }
        retarget(!animated);
        motionDirty = true;
    }

    private void makeLightButtons() {
        lightButtons.clear();
        lightButtons.add(HomeApps.action(8, "explore",
                Ui.tr("Explorar filmes e séries", "Explore movies and shows"), "play"));
        lightButtons.add(HomeApps.action(7, "inputs", Ui.tr("Entradas HDMI", "HDMI Inputs"), "hdmi"));
        lightButtons.add(HomeApps.action(4, "settings", Ui.tr("Configurações", "Settings"), "settings"));
    }

    private static String[] tabs() {
        // Language flags are checked in a fixed order, so Russian wins over Spanish, German and
        // English, and the Portuguese set is the fallback.
        return Ui.ru ? TABS_RU
                : Ui.es ? TABS_ES
                        : Ui.de ? TABS_DE
                                : Ui.en ? TABS_EN : TABS;
    }

    private static final class Hero {
        String label = "", title = "", meta = "";
        boolean clock, button;
        int dots, dot;
        StaticLayout titleLayout;

        /**
         * Dots, the button flag and the layout are ignored, so two heroes differing only in those
         * compare as the same text.
         */
        boolean sameText(Hero other) {
            return other != null && clock == other.clock
                    && label.equals(other.label)
                    && title.equals(other.title)
                    && meta.equals(other.meta);
        }
    }

    // Caches a drawing in a bitmap and repaints it only when its key changes.
    private static final class Snapshot {
        private Bitmap bitmap;
        private String key = "";

        void draw(Canvas canvas, RectF rect, String key, Consumer<Canvas> paint) {
            // Edges are rounded separately and the size taken from the rounded right and bottom,
            // so a rect at 10.4..20.6 becomes x 10, width 11, covering the same pixels it would on
            // screen.
            int x = Math.round(rect.left), y = Math.round(rect.top);
            // Width and height are clamped to at least one pixel because Bitmap.createBitmap
            // rejects zero or negative sizes, which an empty or inverted rect would give.
            int w = Math.max(1, Math.round(rect.right) - x);
            int h = Math.max(1, Math.round(rect.bottom) - y);
            if (bitmap == null || bitmap.getWidth() != w
                    || bitmap.getHeight() != h) {
                bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                // A new bitmap starts blank, so the key is cleared to force a repaint into it even
                // when the caller's key is unchanged.
                this.key = "";
            }
            // An unchanged key skips the paint callback entirely; callers must fold every input
            // that affects the drawing into the key, or stale content is shown.
            if (!key.equals(this.key)) {
                // Erasing first is required because the bitmap is reused across keys and the
                // painter may leave transparent areas untouched.
                bitmap.eraseColor(Color.TRANSPARENT);
                Canvas cached = new Canvas(bitmap);
                // Shifting by the rounded origin lets the painter draw in the same view
                // coordinates it would use directly, and the bitmap is later placed back at that
                // same origin.
                cached.translate(-x, -y);
                paint.accept(cached);
                this.key = key;
            }
            canvas.drawBitmap(bitmap, x, y, null);
        }
    }
}
