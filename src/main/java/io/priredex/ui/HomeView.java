package io.priredex.ui;

import android.accessibilityservice.AccessibilityServiceInfo;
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

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import android.content.Context;
import android.content.Intent;
import android.graphics.BlurMaskFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.Settings;
import android.text.Layout;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeProvider;
import java.util.Arrays;

final class HomeView extends ViewGroup implements Choreographer.FrameCallback, HomeData.Listener, Recs.Listener {

    /**
     * All sizes here are in a 1920-wide design space; layout and drawing multiply them by k, which
     * onSizeChanged sets to width / 1920, so on a 1280-wide screen MARGIN becomes 80 * 0.667 ≈ 53
     * px.
     */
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
    /**
     * Vertical pitch of one app-grid row: the 169 card plus 70 for its label, so row 2 starts 2 *
     * 239 = 478 below GRID_TOP before scrolling.
     */
    private static final float GRID_ROW = GRID_H + 70f;
    /**
     * Accessibility group and zone number for the app-grid cells, so their virtual ids run from
     * 9001 upward through a11yId.
     */
    private static final int GRID = 9;
    /**
     * Zone and accessibility group of the drawer's passive widget cards: index 0 is the weather
     * card and index 1 the quotes card.
     */
    private static final int WIDGETS = 8;
    /**
     * Layer kind for the continue-watching row, dispatched to drawContinue in Layer.onDraw. Layer
     * kinds and focus zones are separate number spaces, so sharing a value with WIDGETS does not
     * mix them.
     */
    private static final int CONT = 8;

    private static final float CARDS_TOP = 708f;
    private static final float CARDS_H = 300f;
    private static final float HERO_TITLE_W = 900f;
    private static final float CONTENT_R = 1840f;

    private static final float TILE_MAX_W = 270f;
    private static final float TILE_RADIUS = 22f;
    private static final float TILE_GAP = 48f;
    /**
     * Extra scale a fully focused shelf tile takes: zoom reaches 1 + 0.2 = 1.2, the size crispLogo
     * prepares logos for, so a focused logo draws close to 1:1.
     */
    private static final float FOCUS_GROW = 0.2f;

    private static final float SHADOW_BLUR = 26f;
    private static final float DEEP_BLUR = 30f;
    private static final float SHELF_PAD = 40f;
    private static final float GRID_RADIUS = 22f;
    /**
     * The lifted tile rocks by up to WIGGLE_DEG degrees either way, one full sine cycle every
     * WIGGLE_MS, computed in stepReorder.
     */
    private static final float WIGGLE_DEG = 1.5f;
    private static final long WIGGLE_MS = 300;
    /**
     * retargetGrid scrolls so the focused grid row always stays inside this many visible rows.
     */
    private static final int VISIBLE_ROWS = 3;
    private static final int UP_COLOR = 0xFF30D158;
    private static final int DOWN_COLOR = 0xFFFF453A;

    /**
     * Tab names per language; tabs() picks one array, and its index lines up with tab, topFocus
     * slots 0–2 and TAB_KIND.
     */
    private static final String[] TABS = {"Explorar", "Filmes", "Séries"};
    private static final String[] TABS_RU = {"Обзор", "Фильмы", "Сериалы"};
    private static final String[] TABS_EN = {"Explore", "Movies", "Shows"};
    private static final String[] TABS_ES = {"Explorar", "Películas", "Series"};
    private static final String[] TABS_DE = {"Entdecken", "Filme", "Serien"};
    /**
     * Kind passed to recs.now for each tab; the first tab passes null.
     */
    private static final String[] TAB_KIND = {null, "movie", "tv"};

    /**
     * Extra vertical shift used when the continue row and the drawer are open together;
     * updateMotion combines it with SHIFT.
     */
    private static final float C_SHIFT = 300f;
    private static final float C_CARD_H = 231f;

    /**
     * Layout of the top area, the round buttons and the shelf, in design units like the rest.
     */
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
    /**
     * How long OK must stay down before holdStart opens the item menu.
     */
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
    /**
     * Focus zones stored in zone; retarget lights the cell of only the current zone, and
     * accessibility ids group their nodes by these same numbers plus WIDGETS and GRID.
     */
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
        // Each entry is {top color, bottom color, logo tone}; drawShelfTile builds the gradient
        // from the first two and passes the tone to drawLogo, where 1 tints the logo with
        // whiteLogo and 0 leaves it as is.
        TILE_STYLE.put("netflix", new int[] { 0xFF0A0A0A, 0xFF000000, 0 });
        TILE_STYLE.put("youtube", new int[] { 0xFF1C1C1E, 0xFF09090A, 0 });
        TILE_STYLE.put("globoplay", new int[] { 0xFFFF8A1F, 0xFFFF2D5A, 1 });
        TILE_STYLE.put("prime", new int[] { 0xFF2AA8FF, 0xFF0A68D4, 1 });
        TILE_STYLE.put("disney", new int[] { 0xFF173584, 0xFF08143F, 0 });
        TILE_STYLE.put("max", new int[] { 0xFF5C30E8, 0xFF221684, 0 });
        TILE_STYLE.put("appletv", new int[] { 0xFF1C1C1E, 0xFF000000, 0 });
    }

    /**
     * One background thread for app lists, images, removals and saved order, so jobs run in submit
     * order; every result is posted back to handler before it touches view state.
     */
    private static final ExecutorService LOADER = Executors.newSingleThreadExecutor();
    /**
     * Columns of the app grid; moveGrid, retargetGrid, drawSheet and a11yBounds all derive row and
     * column from it.
     */
    private static final int COLUMNS = 5;
    /**
     * The continue row shows at most this many cards; setContinue drops the rest.
     */
    private static final int CONT_COLUMNS = 4;

    /**
     * Extra tile scale while lifted for reordering, added on top of FOCUS_GROW.
     */
    private static final float LIFT_GROW = 0.08f;
    /**
     * Duration of the backdrop and hero cross-fades, eased by fadeEase.
     */
    private static final long FADE_MS = 800;
    /**
     * Duration of the light-to-dark transition run by tickNight.
     */
    private static final long NIGHT_MS = 2000;
    private static final int WHITE = 0xFFF5F5F7;

    private static final int INK = 0xFF1C1C1E;
    /**
     * Each toast stays up this long; tickToast and drawToast time its fades against it.
     */
    private static final long TOAST_MS = 6000;

    private static final int SMOKE = 0xFF111113;

    /**
     * Shared glass and sky renderer; it holds the palette, glass images and frost, and each layer
     * sets its vertical offset while drawing.
     */
    private final Scene scene = new Scene();
    /**
     * Main-thread handler: background results, the slow tick, the OK hold and the debounced reload
     * all run through it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Virtual accessibility tree; its callbacks map node ids onto the same zone and index state
     * the D-pad uses.
     */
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
            // Ignores id and activates the current focus, so a click acts on whatever focus(id)
            // last moved the home's focus to.
            activate();
        }

        // Ids are zone * 1000 + index + 1; the widgets (zone 8, passive in activate) are not
        // clickable.
        @Override
        public boolean clickable(int id) {
            return (id - 1) / 1000 != WIDGETS;
        }
    });
    /**
     * Scratch rect for a11yBounds, reused on each query.
     */
    private final RectF a11yRect = new RectF();

    /**
     * View size in pixels; k is the design-to-pixel factor width / 1920, set in onSizeChanged.
     */
    private int w, h;
    private float k = 1f;
    /**
     * Timestamp of the previous frame; 0 makes the next frame step 1/60 s instead of the time
     * since the last one.
     */
    private long lastNanos;
    private boolean running;
    /**
     * True while the frame loop runs at its slow one-second cadence; wake() checks it to restart
     * at once.
     */
    private boolean idle;
    private long lastStep;
    private long resumedAt;
    /**
     * Makes the next frame run updateMotion even when no surface spring moved.
     */
    private boolean motionDirty = true;

    /**
     * Area holding D-pad focus: one of the Z_ values or WIDGETS.
     */
    private int zone = Z_SHELF;
    private String clockText = "";
    private String dateText = "";

    /**
     * Focus sheen for grid cards, rebuilt only when the card height changes.
     */
    private LinearGradient cardSheen;
    private float cardSheenH;
    /**
     * Composed weather line under the clock, with the data time, prefs version and language it was
     * built for; -1 and the empty language force the first build.
     */
    private String weatherLine = "";
    private long weatherLineAt = -1L;
    private int weatherLinePrefs = -1;
    private String weatherLineLanguage = "";
    /**
     * Minute index of clockText; -1 forces updateClock to rebuild the texts.
     */
    private long clockMinute = -1L;
    /**
     * These arrays hold one glass crop and one frost frame of a Backdrop, so any image copied into
     * them must match those sizes.
     */
    private final int[] glassNight = new int[Backdrop.GW * Backdrop.GH];
    /**
     * Blended frost frame that only bgTo can own; frostOf writes it for the current target alone.
     */
    private final int[] frostNight = new int[Backdrop.FW * Backdrop.FH];

    /**
     * Flat single-color glass and frost shown when there is no backdrop; neutralGlass fills both.
     */
    private final int[] neutralGlassPx = new int[Backdrop.GW * Backdrop.GH];
    private final int[] neutralFrostPx = new int[Backdrop.FW * Backdrop.FH];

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
    /**
     * Draws blurred round-rect shadows; every drop shadow in this view goes through it.
     */
    private final Shadows shadows = new Shadows();

    /**
     * Keyed weakly so a shader is dropped once its bitmap is no longer referenced elsewhere. The
     * shader references its bitmap, so it is held weakly too, and rebuilt when collected.
     */
    private final Map<Bitmap, WeakReference<BitmapShader>> imageShaders = new WeakHashMap<>();

    /**
     * Local matrix for legacy BitmapShader drawing, reused per call.
     */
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
    /**
     * Reusable path and rects so drawing allocates nothing. cell is written by drawShelfTile,
     * drawCard, drawDrawerTile and others and read right after, so any draw call in between
     * overwrites it.
     */
    private final Path clip = new Path();
    private final RectF tmp = new RectF();
    private final RectF cell = new RectF();
    private final RectF screen = new RectF();
    private final TextPaint fitPaint = new TextPaint();
    private final RectF gridCell = new RectF();

    /**
     * One gradient per shelf slot, created lazily in drawShelfTile; setShelf clears them and
     * reorder swaps them along with their tiles.
     */
    private LinearGradient[] tileShaders = new LinearGradient[0];
    /**
     * Sheen and rim gradients per recommendation card, plus the width each pair was built for.
     */
    private LinearGradient[] lightSheens = new LinearGradient[0];
    private LinearGradient[] lightRims = new LinearGradient[0];
    private float[] lightShaderW = new float[0];
    /**
     * Top glow added on focused styled tiles; built together with tileShaders for the same height.
     */
    private LinearGradient tileGlow;
    private float tileShaderH;
    /**
     * Fallback sky gradients when there is no backdrop; makePaints nulls lightGradient so it is
     * rebuilt at the new height.
     */
    private Shader lightGradient;
    private Shader nightGradient;

    /**
     * Pre-scaled logos keyed by item key, bitmap identity and tile width; cleared when the shelf
     * or its layout changes.
     */
    private final Map<String, Bitmap> crispLogos = new HashMap<>();
    /**
     * SRC_IN keeps each logo pixel's alpha and replaces its color, giving a one-color silhouette.
     */
    private final PorterDuffColorFilter whiteLogo = new PorterDuffColorFilter(
            0xFFFFFFFF, PorterDuff.Mode.SRC_IN);

    /**
     * Cached measured price labels for drawQuotes.
     */
    private Quotes quotes;
    /**
     * Recommendations for the selected tab, from recs.now; at most three are drawn and listed.
     */
    private List<Recs.Pick> cards = new ArrayList<>();
    /**
     * Six top-row slots: 0–2 are the tabs and 3–5 the round light buttons.
     */
    private final Spring[] topFocus = new Spring[6];
    private final RectF[] topRects = new RectF[6];
    /**
     * Three recommendation card slots, one wide and two tall, laid out in layoutLight.
     */
    private final Spring[] cardFocus = new Spring[3];
    private final RectF[] cardRects = new RectF[3];

    /**
     * Actions behind top-row slots 3–5, in that order.
     */
    private final List<HomeApps.Item> lightButtons = new ArrayList<>();

    /**
     * Images for continue cards keyed by URL, and installed icons keyed by "icon:" plus package;
     * only the main thread writes it.
     */
    private final Map<String, Bitmap> contImages = new HashMap<>();

    /**
     * shelf, tileFocus, tileSlide and tileRects are parallel arrays of one length; setShelf
     * rebuilds them together and reorder swaps them together.
     */
    private List<HomeApps.Item> shelf = new ArrayList<>();
    private Spring[] tileFocus = new Spring[0];
    private RectF[] tileRects = new RectF[0];
    /**
     * Rounded backing surface behind the shelf tiles, set in layoutShelf.
     */
    private final RectF platterRect = new RectF();

    /**
     * Slot of the tile lifted for reordering, or -1 when none.
     */
    private int liftIndex = -1;

    /**
     * Horizontal offset springs per tile that rest at 0; a swap seeds them with the distance moved
     * so tiles glide into their new slots.
     */
    private Spring[] tileSlide = new Spring[0];

    /**
     * Lift of the held tile from 0 to 1; drives its growth, deeper shadow and wiggle.
     */
    private final Spring moveLift = new Spring(0.3f, 0.72f, 0f);

    /**
     * Marks an OK press that began in this view, so a release without its press does nothing.
     */
    private boolean okDown;
    /**
     * Whether the current OK press may still open the menu; any other key or the release clears
     * it.
     */
    private boolean holdArmed;

    /**
     * Posted HOLD_MS after OK goes down; opens the menu only if the key is still down and the hold
     * still armed.
     */
    private final Runnable holdStart = () -> {
        if (okDown && holdArmed) {
            appMenu();
        }
    };

    /**
     * Status buttons with their parallel focus springs and rects.
     */
    private List<HomeApps.Item> statusItems = new ArrayList<>();
    private Spring[] statusFocus = new Spring[0];
    private RectF[] statusRects = new RectF[0];
    /**
     * Set when the status layer must repaint on the next frame.
     */
    private boolean statusDirty;

    /**
     * Capsule holding the status buttons and optional clock/weather text; capsuleInfoW is the
     * width of the text part.
     */
    private final RectF capsuleRect = new RectF();
    private float capsuleInfoW;
    private Paint capsuleText;

    /**
     * Recommendations browsed by the hero; pickIndex indexes it.
     */
    private List<Recs.Pick> picks = new ArrayList<>();
    /**
     * Direction of the last browse, +1 or -1.
     */
    private int heroSlide = 1;

    /**
     * Start of the backdrop cross-fade, 0 when none runs; bgFrom fades out while bgTo fades in.
     */
    private long bgFadeAt;
    private Backdrop bgFrom, bgTo;
    /**
     * What the hero shows now; heroFrom is the previous hero, kept until its fade ends.
     */
    private Hero hero;

    /**
     * Rect of the hero's button.
     */
    private final RectF heroButton = new RectF();

    /**
     * Scratch frame for cross-faded frost during a backdrop fade.
     */
    private final int[] frostMix = new int[Backdrop.FW * Backdrop.FH];

    private List<HomeApps.Item> drawerItems = new ArrayList<>();
    private Spring[] drawerFocus = new Spring[0];
    private RectF[] drawerRects = new RectF[0];
    /**
     * Count of leading input entries in drawerItems; the rest are shortcuts.
     */
    private int drawerInputs;
    private Paint drawerLabel;
    /**
     * Drawer motion state of the previous frame, used to repaint the platter once when motion
     * stops.
     */
    private boolean drawerWasMoving;

    private final RectF weatherCard = new RectF();

    private final RectF quotesCard = new RectF();

    /**
     * Drawer open spring, 0 closed to 1 open; cont and sheet work the same way for their surfaces.
     */
    private final Spring drawer = new Spring(0.46f, 0.92f, 0f);

    /**
     * Continue-watching items with their parallel focus springs and rects.
     */
    private List<Continue.Item> contItems = new ArrayList<>();
    private Spring[] contFocus = new Spring[0];
    private RectF[] contRects = new RectF[0];
    /**
     * Bottom shading gradient for continue cards, rebuilt when the card height changes.
     */
    private LinearGradient contFade;
    private float contFadeH;

    /**
     * Continue row open spring; updateMotion ignores it while there are no continue items.
     */
    private final Spring cont = new Spring(0.46f, 0.92f, 0f);

    /**
     * Apps for the All Apps grid, one focus spring per cell.
     */
    private List<HomeApps.Item> others = new ArrayList<>();
    private Spring[] gridFocus = new Spring[0];

    /**
     * Sheet open spring; its value is the grid's alpha and drives the home's fade under it.
     */
    private final Spring sheet = new Spring(0.38f, 0.9f, 0f);

    /**
     * Grid scroll measured in rows, not pixels; drawSheet multiplies it by GRID_ROW * k.
     */
    private final Spring scroll = new Spring(0.34f, 1.0f, 0f);
    /**
     * Scaled on-screen rect of the focused grid card, captured in drawSheet; anchors the grid menu
     * and app launch.
     */
    private final RectF focusedCell = new RectF();

    /**
     * Focus level of the hero button zone.
     */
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

    /**
     * Pending toasts, shown one at a time.
     */
    private final ArrayDeque<String> toasts = new ArrayDeque<>();

    private TextPaint toastPaint;

    /**
     * Laid-out current toast, or null when none is showing.
     */
    private StaticLayout toast;

    /**
     * Uptime at which the current toast appeared.
     */
    private long toastAt;

    /**
     * Set when the continue layer must repaint.
     */
    private boolean contDirty;

    private final Activity activity;

    private final HomeData data;

    private final Click click;

    private final SharedPreferences ui;

    /**
     * Ellipsized grid labels; null forces drawSheet to rebuild them, as after a resize or a new
     * list.
     */
    private String[] gridLabels;

    /**
     * Set when the drawer layer must repaint.
     */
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

    /**
     * reorderAnim keeps stepReorder running until springs settle; reorderOrigin is the shelf
     * before the lift, for Back; reorderAt times the wiggle.
     */
    private boolean reorderAnim;
    private List<HomeApps.Item> reorderOrigin;
    private long reorderAt;

    /**
     * Back was pressed in this view, so its release may act.
     */
    private boolean backDown;

    /**
     * Selected tab, 0 to 2.
     */
    private int tab;
    /**
     * Focused index within each zone; each is kept while its zone is not focused, so coming back
     * resumes there.
     */
    private int statusIndex, widgetIndex, shelfIndex, gridIndex, contIndex, drawerIndex, topIndex;
    private int pickIndex, cardIndex;
    private boolean heroDirty;
    private Hero heroFrom;
    private long heroFadeAt;

    /**
     * Whether it should be night; night animates toward this.
     */
    private boolean nightTarget;

    private boolean okHeld, sheetOpen, drawerOpen, reordering;
    private float wiggle;
    private Paint bigTemp;

    /**
     * 0 light to 1 dark; tone() blends every themed color and value by it.
     */
    private float night;

    /**
     * Value and time the night animation started from; nightAt 0 means no animation runs.
     */
    private float nightFrom;
    /**
     * True once the light/night glass pair has been handed to the scene for the current night
     * animation.
     */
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
    /**
     * Cache keys for refreshDrawerText's price strings; -1 forces the first build.
     */
    private long textPricesAt = -1L;
    private long textMinute = -1L;
    private int textPrefs = -1;
    /**
     * Drawer weather strings for up to six hours, built by refreshDrawerText.
     */
    private final String[] hourText = new String[6];
    private final String[] hourTempText = new String[6];
    private final String[] priceText = new String[HomeData.COINS.length];
    private final String[] changeText = new String[HomeData.COINS.length];

    /**
     * Last veil filter with the tint and quantized amount it was made for; -1 forces a new filter.
     */
    private int veilColor;
    private ColorFilter veilFilter;
    private float veilAmount = -1f;
    /**
     * Kept as one instance so removeCallbacks can cancel a pending debounced reload.
     */
    private final Runnable reloadSoon = this::reload;

    /**
     * Any input added, removed or changed schedules a debounced reload so the drawer lists current
     * inputs.
     */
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

    /**
     * Slow housekeeping every 15 s while running: refresh stale data, sky palette, night state and
     * picks.
     */
    private final Runnable tick = new Runnable() {

        @Override
        public void run() {
            if (!running) {
                return;
            }
            wake();
            data.refreshIfStale();
            recs.refreshIfStale();
            updatePalette();
            checkNight(true);
            updatePicks();
            // Reposts itself; pause removes it, and the running check stops a run already
            // dequeued.
            handler.postDelayed(this, 15000L);
        }
    };

    /**
     * Bitmap caches for the two drawer cards, used only in legacy mode.
     */
    private final Snapshot weatherSnapshot = new Snapshot();
    private final Snapshot quotesSnapshot = new Snapshot();

    /**
     * Builds layers and state; sizes, paints and layouts wait for onSizeChanged.
     */
    HomeView(Activity activity) {
        super(activity);
        this.activity = activity;
        data = HomeData.get(activity);
        recs = Recs.get(activity);
        click = new Click(activity);
        ui = activity.getSharedPreferences("home-ui", Context.MODE_PRIVATE);
        tvInputs = (TvInputManager) activity.getSystemService(Context.TV_INPUT_SERVICE);
        // Focusable so the view receives key events.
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
        // Layers that move or fade get hardware layers, so alpha and translation changes reuse the
        // rendered layer instead of repainting; legacy mode draws them directly.
        for (View layer : new View[] { heroLayer, status, platter, tiles, drawerLayer, contLayer,
                sheetLayer }) {
            layer.setLayerType(
                    Ui.LEGACY ? View.LAYER_TYPE_NONE
                            : View.LAYER_TYPE_HARDWARE,
                    null);
        }
        // Children are hidden from accessibility, since spoken exposes virtual nodes instead;
        // addView order is draw order, sky at the bottom and toast on top.
        for (View child : new View[] { sky, heroLayer, status, platter, tiles, drawerLayer,
                contLayer, sheetLayer, toastLayer }) {
            child.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            addView(child);
        }
        setContentDescription("Lightspeed");
        // Drawer, continue and sheet start hidden; updateMotion shows them once their springs
        // open.
        drawerLayer.setVisibility(INVISIBLE);
        contLayer.setVisibility(INVISIBLE);

        // Top-row and card springs exist from the start because those slot counts are fixed.
        for (int i = 0; i < topFocus.length; i++) {
            topFocus[i] = new Spring(0.26f, 0.85f, 0f);
            topRects[i] = new RectF();
        }
        for (int i = 0; i < cardFocus.length; i++) {
            cardFocus[i] = new Spring(0.32f, 0.78f, 0f);
            cardRects[i] = new RectF();
        }

        // Light buttons exist before the first layout; checkNight(false) snaps night so the first
        // frame has the right theme. The list setters run before paints exist, so layoutStatus
        // returns early and waits for onSizeChanged.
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
        handler.removeCallbacks(reloadSoon);
        handler.postDelayed(reloadSoon, 500L);
    }

    /**
     * Starts the frame loop, listeners and timers; a second call while running does nothing.
     */
    void resume() {
        if (running) {
            return;
        }
        running = true;
        checkNight(false);
        resumedAt = SystemClock.uptimeMillis();
        // Zero lastNanos so the first frame steps 1/60 s instead of the whole paused time.
        lastNanos = 0L;
        lastStep = 0;
        data.addListener(this);
        recs.addListener(this);
        data.refreshIfStale();
        recs.refreshIfStale();
        // Input callbacks arrive on the main handler.
        if (tvInputs != null) {
            tvInputs.registerCallback(inputCallback, handler);
        }
        // First slow tick in 15 s; data is refreshed right away above.
        handler.postDelayed(tick, 15000L);
        reload();
        updatePalette();
        updatePicks();
        // An open sheet is closed and its spring snapped shut so the home returns on its main
        // view.
        if (sheetOpen) {
            closeSheet();
        }
        sheet.snap(sheet.target);
        motionDirty = true;
        invalidateAll();
        idle = false;
        Choreographer.getInstance().postFrameCallback(this);
        // Asks the accessibility provider to read the screen again.
        spoken.readAgain();
    }

    /**
     * Removes every timer, callback and listener resume added; an active reorder snaps back
     * unsaved.
     */
    void pause() {
        if (!running) {
            return;
        }
        running = false;
        cancelReorder(true);
        handler.removeCallbacks(holdStart);
        holdArmed = false;
        okHeld = false;
        // Stops the frame loop; the running flag also makes a frame already queued return at once.
        Choreographer.getInstance().removeFrameCallback(this);
        handler.removeCallbacks(tick);
        handler.removeCallbacks(reloadSoon);
        data.removeListener(this);
        recs.removeListener(this);
        if (tvInputs != null) {
            tvInputs.unregisterCallback(inputCallback);
        }
    }

    /**
     * pause runs first so nothing reaches click after release.
     */
    void destroy() {
        pause();
        click.release();
    }

    /**
     * Returns focus to the first shelf tile, closes drawer, continue and sheet, and goes back to
     * the first tab and pick; animated springs glide, otherwise they snap.
     */
    void reset(boolean animated) {
        wake();
        cancelReorder(!animated);
        zone = Z_SHELF;
        shelfIndex = 0;
        sheetOpen = false;
        drawerOpen = false;
        if (animated) {
            sheet.target = 0f;
            drawer.target = 0f;
            cont.target = 0f;
        } else {
            sheet.snap(0f);
            drawer.snap(0f);
            cont.snap(0f);
        }
        if (pickIndex != 0 && !picks.isEmpty()) {
            pickIndex = 0;
            updatePicks();
        }
        if (tab != 0) {
            selectTab(0);
        }
        // Snaps focus springs when not animated so focus jumps along with the surfaces.
        retarget(!animated);
        motionDirty = true;
    }

    /**
     * Three fixed actions in top-row order: slots 3, 4, 5.
     */
    private void makeLightButtons() {
        lightButtons.clear();
        lightButtons.add(HomeApps.action(HomeApps.EXPLORE, "explore",
                Ui.tr("Explorar filmes e séries", "Explore movies and shows"), "play"));
        lightButtons.add(HomeApps.action(HomeApps.INPUTS, "inputs", Ui.tr("Entradas HDMI", "HDMI Inputs"), "hdmi"));
        lightButtons.add(HomeApps.action(HomeApps.SETTINGS, "settings", Ui.tr("Configurações", "Settings"), "settings"));
    }

    /**
     * Language flags are checked in this order; with none set, TABS is used.
     */
    private static String[] tabs() {
        return Ui.ru ? TABS_RU
                : Ui.es ? TABS_ES
                        : Ui.de ? TABS_DE
                                : Ui.en ? TABS_EN : TABS;
    }

    /**
     * Text and state of one hero frame; titleLayout is derived from title.
     */
    private static final class Hero {
        String label = "", title = "", meta = "";
        boolean clock, button;
        int dots, dot;
        StaticLayout titleLayout;

        /**
         * Compares clock mode and texts only; refreshHero checks dots, dot and button on top.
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
        /**
         * Cached bitmap for the rect last drawn, and the key its contents were drawn for.
         */
        private Bitmap bitmap;
        private String key = "";

        /**
         * Repaints the cached bitmap only on a new key or size, then blits it. Example: rect
         * (10.4, 20.6, 110.2, 60) gives x 10, y 21, w 100, h 39.
         */
        void draw(Canvas canvas, RectF rect, String key, Consumer<Canvas> paint) {
            int x = Math.round(rect.left), y = Math.round(rect.top);
            int w = Math.max(1, Math.round(rect.right) - x);
            int h = Math.max(1, Math.round(rect.bottom) - y);
            // A new bitmap has empty contents, so the key is cleared to force a repaint.
            if (bitmap == null || bitmap.getWidth() != w
                    || bitmap.getHeight() != h) {
                bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                this.key = "";
            }
            if (!key.equals(this.key)) {
                bitmap.eraseColor(Color.TRANSPARENT);
                Canvas cached = new Canvas(bitmap);
                // Translates so the callback draws in the same coordinates as the main canvas.
                cached.translate(-x, -y);
                paint.accept(cached);
                this.key = key;
            }
            canvas.drawBitmap(bitmap, x, y, null);
        }
    }


    /**
     * HomeData changed: re-derive palette and night, re-lay the status capsule since its weather
     * text width may change, and repaint the data-driven layers.
     */
    @Override public void onData() { wake(); updatePalette(); checkNight(true); layoutStatus(); drawerDirty = true; statusDirty = true; heroDirty = true; platter.invalidate(); }

    /**
     * New recommendations: update cards and backdrop.
     */
    @Override public void onRecs() { wake(); updatePicks(); }

    /**
     * Sheet and toast are left out; they repaint on their own flags.
     */
    private void invalidateAll() {
        View[] layers = { sky, heroLayer, status, platter, tiles, drawerLayer, contLayer };
        for (View l : layers) l.invalidate();
    }

    // ---- measure / layout ------------------------------------------------------
    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Every layer gets an exact size in design units scaled by s = w / 1920; at w 1280 the
        // hero layer is round(790 * 0.667) = 527 px tall.
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        float s = w / 1920f;
        measure(sky, w, h);
        measure(heroLayer, w, Math.round(790 * s));
        measure(status, Math.round(1160 * s), Math.round(240 * s));
        measure(platter, w, Math.round(320 * s));
        measure(tiles, w, Math.round(270 * s));
        measure(drawerLayer, w, Math.round(600 * s));
        measure(contLayer, w, Math.round(380 * s));
        measure(sheetLayer, w, h);
        measure(toastLayer, Math.round(1000 * s), Math.round(220 * s));
        setMeasuredDimension(w, h);
    }

    /**
     * Forces the child to exactly w by h.
     */
    private static void measure(View child, int w, int h) {
        child.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
    }

    /**
     * Layers draw in parent coordinates (see Layer.onDraw), so their position only decides where
     * they clip; the sheet spans the screen with a center pivot so its scale grows from the
     * middle.
     */
    @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
        float s = (r - l) / 1920f;
        sky.layout(0, 0, r - l, b - t);
        place(heroLayer, 0, 0);
        // status is right-aligned; toast is centered horizontally at the top.
        place(status, (r - l) - status.getMeasuredWidth(), 0);
        place(platter, 0, Math.round(750 * s));
        place(tiles, 0, Math.round(790 * s));
        // Both drawer layers share the same top edge.
        place(drawerLayer, 0, Math.round(470 * s));
        place(contLayer, 0, Math.round(470 * s));
        sheetLayer.layout(0, 0, r - l, b - t);
        sheetLayer.setPivotX((r - l) / 2f);
        sheetLayer.setPivotY((b - t) / 2f);
        place(toastLayer, ((r - l) - toastLayer.getMeasuredWidth()) / 2, 0);
    }

    /**
     * Lays the child out at its measured size with its top-left at (l, t).
     */
    private static void place(View child, int l, int t) {
        child.layout(l, t, l + child.getMeasuredWidth(), t + child.getMeasuredHeight());
    }

    /**
     * k and all paints, layouts and caches depend on width, so everything is rebuilt here in
     * order: paints first, since the layouts measure text.
     */
    @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
        this.w = w; this.h = h; k = w / 1920f;
        screen.set(0, 0, w, h);
        scene.setSize(this.w, this.h);
        makePaints();
        gridLabels = null;
        // Reset the minute so updateClock() recomputes the clock text.
        clockMinute = -1;
        updateClock();
        layoutShelf();
        layoutStatus();
        layoutDrawer();
        layoutContinue();
        layoutLight();
        // Dropping hero forces a new title layout at the new paint size.
        hero = null; heroFrom = null; updatePicks();
        motionDirty = true; wake();
    }

    /**
     * Rebuilds the hero and swaps it in only when text, dots or button differ; a change of clock
     * mode or title also starts a cross-fade from the old hero when animate is set.
     */
    private void refreshHero(boolean animate) {
        Hero next = makeHero();
        // next.sameText(null) is false, so a missing hero always passes this check.
        if (next.sameText(hero) && hero.dots == next.dots && hero.dot == next.dot
                && hero.button == next.button) return;
        boolean changed = hero != null && (hero.clock != next.clock || !hero.title.equals(next.title));
        if (animate && changed) {
            heroFrom = hero;
            heroFadeAt = SystemClock.uptimeMillis();
        }
        // A clock hero hides the capsule's info text, so switching modes re-lays the status row.
        boolean clockChanged = hero == null || hero.clock != next.clock;
        hero = next;
        heroDirty = true;
        // Trading a clock hero for a recommendation changes the status layout.
        if (clockChanged) layoutStatus();
    }

    /**
     * With no pick the hero shows the clock and the upper-cased date; otherwise the pick's label,
     * title, meta and paging dots.
     */
    private Hero makeHero() {
        Hero hero = new Hero();
        Recs.Pick pick = currentPick();
        if (pick == null) {
            hero.clock = true;
            hero.label = Ui.date(System.currentTimeMillis()).toUpperCase(Ui.locale());
            return hero;
        }
        hero.label = Recs.periodLabel();
        hero.title = pick.title != null ? pick.title : "";
        hero.meta = pick.meta != null ? pick.meta : "";
        hero.button = pick.pkg != null;
        hero.dots = picks.size();
        hero.dot = pickIndex;
        // The title wraps into at most two lines within HERO_TITLE_W, ending in an ellipsis when
        // longer.
        hero.titleLayout = StaticLayout.Builder.obtain(hero.title, 0, hero.title.length(), titlePaint,
                        Math.max(1, Math.round(k * HERO_TITLE_W)))
                .setMaxLines(2).setEllipsize(TextUtils.TruncateAt.END)
                .setLineSpacing(0f, 0.94f).setIncludePad(false).build();
        return hero;
    }

    /**
     * Clamps pickIndex so a shrunk list still yields its last pick; null when empty.
     */
    private Recs.Pick currentPick() {
        if (picks.isEmpty()) return null;
        return picks.get(Math.min(pickIndex, picks.size() - 1));
    }

    // Paints are built in onSizeChanged(); until then there is nothing to lay out.
    private void updatePicks() {
        if (labelPaint == null) return;
        updateCards();
    }

    /**
     * Same length and the same Recs.key at each position; order matters.
     */
    private static boolean samePicks(List<Recs.Pick> a, List<Recs.Pick> b) {
        if (a.size() != b.size()) return false;
        for (int i = 0; i < a.size(); i++) {
            if (!Recs.key(a.get(i)).equals(Recs.key(b.get(i)))) return false;
        }
        return true;
    }

    /**
     * Text and shadow paints with sizes multiplied by k; runs on every size change.
     */
    private void makePaints() {
        labelPaint = Ui.text(Ui.medium, 25 * k, 0xC7FFFFFF);
        labelPaint.setLetterSpacing(0.1f);
        titlePaint = new TextPaint(Ui.text(Ui.displayMedium, 76 * k, Color.WHITE));
        titlePaint.setLetterSpacing(0.005f);
        metaPaint = Ui.text(Ui.medium, 29 * k, 0xD1FFFFFF);
        metaPaint.setLetterSpacing(0.014f);

        clockPaint = Ui.numbers(Ui.thin, 176 * k, Color.WHITE);
        clockPaint.setLetterSpacing(-0.01f);

        // Shared soft drop shadow for light text over imagery.
        for (Paint p : new Paint[] { labelPaint, titlePaint, metaPaint, clockPaint })
            p.setShadowLayer(22 * k, 0, 2 * k, 0x59000000);

        lTitle = Ui.text(Ui.displaySemibold, 76 * k, L_INK);
        lTitle.setLetterSpacing(0.004f);
        lTab = Ui.text(Ui.medium, 30 * k, L_DIM);
        lTabOn = Ui.text(Ui.semibold, 30 * k, L_INK);
        lCardTitle = Ui.text(Ui.semibold, 31 * k, L_INK);
        lCardTitle.setLetterSpacing(0.012f);
        lCardMeta = Ui.text(Ui.medium, 25 * k, L_DIM);
        lQuote = Ui.numbers(Ui.regular, 21 * k, L_FAINT);
        lTip = Ui.text(Ui.semibold, 25 * k, L_INK);
        lTip.setTextAlign(Paint.Align.CENTER);
        lDate = Ui.text(Ui.semibold, 34 * k, L_DIM);
        lClock = Ui.numbers(Ui.light, 200 * k, L_INK);
        lClock.setLetterSpacing(-0.01f);
        lWeather = Ui.text(Ui.medium, 34 * k, L_DIM);
        lClockQuote = Ui.numbers(Ui.medium, 28 * k, L_DIM);
        // Nulled so drawLightSky rebuilds the gradient at the new height.
        lightGradient = null;
        buttonPaint = Ui.text(Ui.semibold, 29 * k, INK);
        capsuleText = Ui.numbers(Ui.medium, 29 * k, 0xF2FFFFFF);
        tipPaint = Ui.text(Ui.semibold, 25 * k, 0xF2FFFFFF);
        tipPaint.setTextAlign(Paint.Align.CENTER);
        tipPaint.setShadowLayer(16 * k, 0, 1 * k, 0x99000000);
        quotePaint = Ui.numbers(Ui.regular, 21 * k, 0xB8FFFFFF);
        quotePaint.setShadowLayer(14 * k, 0, 1 * k, 0x99000000);
        staleQuote = Ui.text(Ui.medium, 21 * k, 0x99FFFFFF);
        staleQuote.setTextAlign(Paint.Align.RIGHT);
        rowTitle = Ui.text(Ui.semibold, 25 * k, 0xB3FFFFFF);
        contName = new TextPaint(Ui.text(Ui.displaySemibold, 34 * k, Color.WHITE));
        contName.setShadowLayer(14 * k, 0, 1 * k, 0x80000000);
        contFade = null;
        drawerLabel = Ui.text(Ui.medium, 23 * k, 0xEBFFFFFF);
        drawerLabel.setTextAlign(Paint.Align.CENTER);
        cardTitle = Ui.text(Ui.semibold, 25 * k, 0xB3FFFFFF);
        cardText = Ui.text(Ui.medium, 29 * k, 0xF2FFFFFF);
        cardDim = Ui.numbers(Ui.medium, 23 * k, 0xADFFFFFF);
        cardDimRight = Ui.text(Ui.medium, 21 * k, 0x99FFFFFF);
        cardDimRight.setTextAlign(Paint.Align.RIGHT);
        bigTemp = Ui.numbers(Ui.light, 100 * k, Color.WHITE);
        hourPaint = Ui.numbers(Ui.medium, 22 * k, 0xADFFFFFF);
        hourPaint.setTextAlign(Paint.Align.CENTER);
        hourTemp = Ui.numbers(Ui.medium, 26 * k, 0xF2FFFFFF);
        hourTemp.setTextAlign(Paint.Align.CENTER);
        pricePaint = Ui.numbers(Ui.medium, 26 * k, 0xF2FFFFFF);
        pricePaint.setTextAlign(Paint.Align.RIGHT);
        changePaint = Ui.numbers(Ui.semibold, 21 * k, 0xFFFFFFFF);
        changePaint.setTextAlign(Paint.Align.CENTER);
        sheetTitle = Ui.text(Ui.displaySemibold, 40 * k, Color.WHITE);
        sheetTitle.setTextAlign(Paint.Align.CENTER);
        gridLabel = new TextPaint(Ui.text(Ui.medium, 24 * k, 0x99FFFFFF));
        gridLabel.setTextAlign(Paint.Align.CENTER);
        toastPaint = new TextPaint(Ui.text(Ui.medium, 26 * k, 0xF2FFFFFF));

        // Blur radii scale with k so shadows look the same on any width.
        shadow.setMaskFilter(new BlurMaskFilter(SHADOW_BLUR * k, BlurMaskFilter.Blur.NORMAL));
        shadowSoft.setMaskFilter(new BlurMaskFilter(12 * k, BlurMaskFilter.Blur.NORMAL));
        shadowDeep.setMaskFilter(new BlurMaskFilter(DEEP_BLUR * k, BlurMaskFilter.Blur.NORMAL));
        halo.setMaskFilter(new BlurMaskFilter(22 * k, BlurMaskFilter.Blur.NORMAL));
        border.setStyle(Paint.Style.STROKE);
        border.setStrokeWidth(2 * k);
        rim.setStyle(Paint.Style.STROKE);
        rim.setStrokeWidth(2.5f * k);
    }

    // ---- frame loop --------------------------------------------------------------
    @Override public void doFrame(long nanos) {
        // Each frame steps all springs by the elapsed time, applies motion, invalidates only
        // layers whose springs moved or flags were set, and schedules the next frame.
        if (!running) return;
        // The first frame after a start steps 1/60 s; later gaps are capped at 0.05 s, so after a
        // one-second idle callback springs advance only 0.05 s and do not jump.
        float dt = lastNanos == 0 ? 1f / 60f : Math.min(0.05f, (nanos - lastNanos) / 1_000_000_000f);
        lastNanos = nanos;
        long now = SystemClock.uptimeMillis();

        // Non-short-circuit | is used throughout, so every spring array steps each frame even when
        // an earlier one already moved.
        boolean tilesMoved = step(tileFocus, dt), reorderAnimating = false;
        if (reorderAnim) reorderAnimating = stepReorder(dt, now);
        tilesMoved |= reorderAnimating;
        boolean statusMoved = step(statusFocus, dt);
        boolean heroMoved = heroFocus.step(dt);
        boolean top = step(topFocus, dt);
        // Top-row slots 3–5 live on the status layer, so top-row focus repaints it too.
        if (top) status.invalidate();
        heroMoved |= top | step(cardFocus, dt);
        boolean drawerMoved = step(drawerFocus, dt);
        boolean contMoved = step(contFocus, dt);
        boolean tabs = step(gridFocus, dt) | scroll.step(dt);

        // | steps both springs; || would skip cont whenever the drawer moved.
        boolean drawerMoving = this.drawer.step(dt) | this.cont.step(dt);
        boolean sheetMoving = sheet.step(dt);
        boolean toastTicked = tickToast(now);
        boolean heroFade = tickHeroFade(now);
        boolean backgroundFade = tickBackgroundFade(now);
        boolean nightFade = tickNight(now);
        // Layer alpha and translation follow the surface springs only when they move or
        // motionDirty asks.
        if (drawerMoving || sheetMoving || motionDirty) updateMotion();
        if (tilesMoved || tilesDirty) tiles.invalidate();
        if (statusMoved || statusDirty || backgroundFade) status.invalidate();
        if (heroMoved || heroDirty || heroFade) heroLayer.invalidate();

        if (drawerMoved || drawerDirty || backgroundFade) drawerLayer.invalidate();
        if (contMoved || contDirty || backgroundFade) contLayer.invalidate();
        // Cleared at once; the other dirty flags are cleared together below.
        contDirty = false;
        if (tabs || gridDirty) sheetLayer.invalidate();
        // The sky carries the drawer veil, so it repaints while the drawer moves.
        if (drawerMoving || backgroundFade) sky.invalidate();
        // The platter repaints once more on the frame the drawer comes to rest.
        if (backgroundFade || (drawerWasMoving && ! drawerMoving)) platter.invalidate();
        drawerWasMoving = drawerMoving;

        // Every dirty flag has been turned into an invalidation above, so all are reset.
        motionDirty = false; gridDirty = false; drawerDirty = false; heroDirty = false;
        statusDirty = false; tilesDirty = false;

        // Once a minute the clock text changes: re-lay the status capsule and repaint the clock
        // displays.
        if (updateClock()) {
            layoutStatus();
            status.invalidate();
            if (hero != null && hero.clock) {
                refreshHero(false);
                heroLayer.invalidate();
            }
            if (!picksOn()) heroLayer.invalidate();
        }

        // Anything moving, any open surface or any toast keeps frames at display rate; otherwise
        // the loop idles and polls once a second until wake().
        boolean activity = tilesMoved || statusMoved || heroMoved || drawerMoved || tabs || drawerMoving || sheetMoving
                || toastTicked || heroFade || backgroundFade || nightFade || sheetOpen || sheet.value > 0.001f
                || drawerOpen || this.drawer.value > 0.001f || contMoved || this.cont.value > 0.001f
                || toast != null || !toasts.isEmpty();
        idle = ! activity;
        if (activity) {
            Choreographer.getInstance().postFrameCallback(this);
        } else {
            Choreographer.getInstance().postFrameCallbackDelayed(this, 1000);
        }
    }

    // Restart an idle frame loop right away instead of waiting for the slow tick.
    private void wake() {
        // Removing first avoids two queued callbacks; lastNanos 0 keeps the first step at 1/60 s.
        if (running && idle) {
            idle = false;
            lastNanos = 0;
            Choreographer.getInstance().removeFrameCallback(this);
            Choreographer.getInstance().postFrameCallback(this);
        }
    }

    /**
     * Steps every spring, using |= so none is skipped, and reports whether any moved.
     */
    private static boolean step(Spring[] springs, float dt) {
        boolean moving = false;
        for (Spring s : springs) moving |= s.step(dt);
        return moving;
    }

    // Derive every layer's alpha and translation from the shared drawer/sheet
    // springs.
    private void updateMotion() {
        // Trace with continue items and k 1: continue open, drawer closed gives shift −560 for
        // hero and status, the drawer at +300 and continue at 0; opening the drawer as well gives
        // shift −860, the drawer at 0 and continue at −300, above it.
        float drawerValue = drawer.value;
        float progress = Ui.clamp(drawerValue);
        float browser = Ui.clamp(sheet.value);
        // Without continue items only the drawer spring counts.
        boolean contOpen = !contItems.isEmpty();
        float contValue = contOpen ? cont.value : 0f;
        float contProgress = Ui.clamp(contValue);
        float open = Math.max(progress, contProgress);
        float visible = 1f - browser;
        // Hero and status fade out over the first 32% of opening, and under the sheet.
        float appAlpha = (1f - smoothstep(0f, 0.32f, open)) * visible;
        float drawerShift = SHIFT * k;
        float contShift = C_SHIFT * k;
        float shift = contOpen ? -(contValue * drawerShift + drawerValue * contShift)
                : -drawerValue * drawerShift;
        show(heroLayer, appAlpha, shift);
        show(status, appAlpha, shift);

        // With a continue row, platter and tiles stay while only continue is open and fade as the
        // drawer opens; without one they only fade under the sheet.
        float surfaceAlpha = contOpen
                ? (1f - smoothstep(0.15f, 0.7f, progress)) * visible
                : visible;
        show(platter, surfaceAlpha, shift);
        show(tiles, surfaceAlpha, shift);

        // The drawer fades in between 10% and 60% of opening.
        float drawerAlpha = smoothstep(0.1f, 0.6f, open) * visible;
        drawerLayer.setTranslationY(contOpen
                ? (1f - contValue) * drawerShift + (1f - drawerValue) * contShift
                : (1f - drawerValue) * drawerShift);

        float contAlpha = 0f;
        if (contOpen) {
            contAlpha = visible * smoothstep(0.1f, 0.6f, contProgress);
        }
        contLayer.setTranslationY((1f - contValue) * drawerShift - drawerValue * contShift);
        contLayer.setAlpha(contAlpha);
        contLayer.setVisibility(contAlpha > 0.002f ? View.VISIBLE : View.INVISIBLE);

        drawerLayer.setAlpha(drawerAlpha);
        drawerLayer.setVisibility(drawerAlpha > 0.002f ? View.VISIBLE : View.INVISIBLE);

        sheetLayer.setVisibility(browser > 0.001f || sheetOpen ? View.VISIBLE : View.INVISIBLE);
        sheetLayer.setAlpha(browser);
        // The sheet scales from 1.04 at 0 down to 1.0 when fully open, while fading in.
        float appsScale = 1.04f - (browser * 0.04f);
        sheetLayer.setScaleX(appsScale);
        sheetLayer.setScaleY(appsScale);
    }

    /**
     * Layers below 0.002 alpha turn INVISIBLE so they are skipped entirely.
     */
    private static void show(View view, float alpha, float translation) {
        view.setAlpha(alpha);
        view.setTranslationY(translation);
        view.setVisibility(alpha > 0.002f ? View.VISIBLE : View.INVISIBLE);
    }

    // Recompute clock/date at most once per minute. Returns true when the
    // value changed so the status/hero layers can be invalidated.
    private boolean updateClock() {
        // Minute index since the epoch; paints must exist, so a call before onSizeChanged leaves
        // clockMinute unchanged and a later call updates.
        long now = System.currentTimeMillis();
        long minute = now / 60_000L;
        if (minute != clockMinute && clockPaint != null) {
            clockMinute = minute;
            clockText = Ui.clock(now);
            dateText = Ui.date(now);
            return true;
        }
        return false;
    }

    // Sky palette follows the wall clock, anchored to the daily sunrise/sunset
    // from HomeData's weather.
    private void updatePalette() {
        // Computes the palette from now and today's sunrise and sunset, then applies it to the
        // scene.
        Shaders.sky(scene.palette, System.currentTimeMillis(), data.weather.sunrise, data.weather.sunset);
        scene.applyPalette();
    }

    /**
     * Moves the hero to the next or previous pick, wrapping; in the hero zone it skips picks
     * without an app, trying at most picks.size() steps. 3 picks at index 2 going +1 land on (2 +
     * 1 + 3) % 3 = 0; ending where it began returns false.
     */
    private boolean browse(int direction) {
        if (picks.size() < 2)
            return false;
        int next = pickIndex;
        for (int i = 0; i < picks.size(); i++) {
            next = (next + direction + picks.size()) % picks.size();
            if (zone != Z_HERO || picks.get(next).pkg != null)
                break;
        }
        if (next == pickIndex)
            return false;
        pickIndex = next;
        heroSlide = direction;
        refreshHero(true);
        // The backdrop may still be loading; then the current one stays.
        Backdrop backdrop = recs.backdrop(currentPick());
        if (backdrop != null)
            showBackdrop(backdrop);
        spoken.focusMoved();
        return true;
    }

    /**
     * Starts a cross-fade to next and hands glass images to the scene: a pair for blending when
     * both sides have glass, otherwise next's frost and glass alone.
     */
    private void showBackdrop(Backdrop next) {
        if (next == bgTo)
            return;
        long now = SystemClock.uptimeMillis();
        // keep the older image as the fade source unless the current fade is still in its first half
        if (bgFadeAt == 0 || fadeEase(bgFadeAt, now) >= 0.5f)
            bgFrom = bgTo;
        bgTo = next;
        bgFadeAt = now;
        // A new glass pair replaces any night pair handed over earlier.
        nightPair = false;
        // Backdrops without glass leave the scene's images as they are.
        if (next != null && glassOf(next) != null) {
            if (bgFrom != null && glassOf(bgFrom) != null)
                scene.setGlassImages(glassOf(bgFrom), glassOf(next));
            else {
                scene.setFrost(frostOf(next));
                scene.setGlassImage(glassOf(next));
            }
        }
    }

    /**
     * Glass image for the current night level. Only bgTo gets a per-pixel blend, since glassNight
     * is one shared buffer; any other backdrop takes the nearer of light or night.
     */
    private int[] glassOf(Backdrop backdrop) {
        if (backdrop.nightGlass == null || night <= 0.001f)
            return backdrop.lightGlass;
        if (night >= 0.999f)
            return backdrop.nightGlass;
        if (backdrop != bgTo)
            return night < 0.5f ? backdrop.lightGlass : backdrop.nightGlass;
        for (int i = 0; i < glassNight.length; i++)
            glassNight[i] = mix(backdrop.lightGlass[i], backdrop.nightGlass[i], night);
        return glassNight;
    }

    /**
     * No backdrop: glass and frost become one flat color between the light and dark values, by
     * night.
     */
    private void neutralGlass() {
        int color = blend(0xffebebf0, 0xff141416, night);
        Arrays.fill(neutralFrostPx, color);
        Arrays.fill(neutralGlassPx, color);
        scene.setFrost(neutralFrostPx);
        scene.setGlassImage(neutralGlassPx);
        nightPair = false;
    }

    /**
     * Same selection as glassOf for frost frames, with frostNight as the one blended buffer.
     */
    private int[] frostOf(Backdrop backdrop) {
        if (backdrop.nightFrost == null || night <= 0.001f)
            return backdrop.frost;
        if (night >= 0.999f)
            return backdrop.nightFrost;
        if (backdrop != bgTo)
            return night < 0.5f ? backdrop.frost : backdrop.nightFrost;
        for (int i = 0; i < frostNight.length; i++)
            frostNight[i] = mix(backdrop.frost[i], backdrop.nightFrost[i], night);
        return frostNight;
    }

    /**
     * Acts only when the day/night state flips; animated while running, otherwise night snaps to 0
     * or 1.
     */
    private void checkNight(boolean animate) {
        boolean isNight = data.isNight(System.currentTimeMillis());
        if (isNight == nightTarget)
            return;
        nightTarget = isNight;
        if (animate && running) {
            nightFrom = night;
            nightAt = SystemClock.uptimeMillis();
        } else {
            night = isNight ? 1f : 0f;
            nightAt = 0;
            nightChanged();
        }
    }

    /**
     * Eases night from nightFrom to the target over NIGHT_MS with smoothstep; at t 0.25, e =
     * 0.0625 * 2.5 ≈ 0.156. Starting from nightFrom lets a reversal continue from the current
     * value.
     */
    private boolean tickNight(long now) {
        if (nightAt == 0)
            return false;
        float t = Ui.clamp((now - nightAt) / (float) NIGHT_MS);
        float target = nightTarget ? 1f : 0f;
        float e = t * t * (3f - 2f * t);
        night = nightFrom + (target - nightFrom) * e;
        if (t >= 1f) {
            night = target;
            nightAt = 0;
        }
        // Pushes the new level to the glass and marks every themed layer dirty.
        nightChanged();
        return true;
    }

    private void nightChanged() {
        // During a backdrop fade tickBackgroundFade owns the glass images, so night only updates
        // them when no fade runs.
        if (bgFadeAt == 0 && bgTo != null && bgTo.lightGlass != null) {
            scene.setFrost(frostOf(bgTo));
            // During a night animation, the light and night glass are handed over once as a pair,
            // and only the mix level changes each frame. This avoids a per-pixel blend of the full
            // 480×270 image on every frame. `nightPair` prevents the pair from being handed over
            // again.
            if (nightAt != 0 && bgTo.nightGlass != null) {
                if (!nightPair) {
                    scene.setGlassImages(bgTo.lightGlass, bgTo.nightGlass);
                    nightPair = true;
                }
                scene.setGlassMix(night);
            } else {
                scene.setGlassImage(glassOf(bgTo));
                nightPair = false;
            }
        } else if (bgFadeAt == 0 && bgTo == null) {
            neutralGlass();
        }
        drawerDirty = true;
        tilesDirty = true;
        statusDirty = true;
        heroDirty = true;
        sky.invalidate();
        platter.invalidate();
    }

    /**
     * Theme mix from 0 to 1; the single point every tone reads.
     */
    private float dark() {
        return night;
    }

    /**
     * Color for the current theme, blended per channel; at night 0.5 each channel lands halfway.
     */
    private int tone(int light, int darkValue) {
        return blend(light, darkValue, dark());
    }

    /**
     * Number version of tone: tone(0.42f, 0.12f) at night 0.5 gives 0.27.
     */
    private float tone(float light, float darkValue) {
        float e = dark();
        return light + (darkValue - light) * e;
    }

    /**
     * Light-theme paints are recolored before each use, since night changes continuously.
     */
    private void applyTone() {
        lTitle.setColor(tone(L_INK, WHITE));
        lTab.setColor(tone(L_DIM, 0xff8e8e93));
        lTabOn.setColor(tone(L_INK, WHITE));
        lCardTitle.setColor(tone(L_INK, WHITE));
        lCardMeta.setColor(tone(L_DIM, 0xff98989d));
        lQuote.setColor(tone(L_FAINT, 0xb8ffffff));
        lTip.setColor(tone(L_INK, WHITE));
        lDate.setColor(tone(L_DIM, 0xff98989d));
        lClock.setColor(tone(L_INK, WHITE));
        lWeather.setColor(tone(L_DIM, 0xff98989d));
        lClockQuote.setColor(tone(L_DIM, 0xff98989d));
        staleQuote.setColor(tone(L_FAINT, 0x99ffffff));
    }

    /**
     * Advances the backdrop cross-fade and returns true while it runs so frames keep coming; at
     * the end keeps only bgTo's images.
     */
    private boolean tickBackgroundFade(long now) {
        if (bgFadeAt == 0)
            return false;
        float t = fadeEase(bgFadeAt, now);
        // Blending needs glass on both sides; otherwise only the final step swaps images.
        if (bgTo != null && bgFrom != null && glassOf(bgFrom) != null && glassOf(bgTo) != null) {
            // frost is only cross-faded while something that shows it is on screen
            if (drawerLayer.getVisibility() == VISIBLE || toast != null) {
                int[] fromFrost = frostOf(bgFrom);
                int[] toFrost = frostOf(bgTo);
                for (int i = 0; i < frostMix.length; i++)
                    frostMix[i] = mix(fromFrost[i], toFrost[i], t);
                scene.setFrost(frostMix);
            }
            // The pair was handed over in showBackdrop; only the mix level changes here.
            scene.setGlassMix(t);
        }
        // Fade done: keep only the target's images, or the neutral ones when there is no target.
        if (t >= 1f) {
            bgFadeAt = 0;
            bgFrom = null;
            if (bgTo == null)
                neutralGlass();
            else {
                scene.setFrost(frostOf(bgTo));
                if (glassOf(bgTo) != null)
                    scene.setGlassImage(glassOf(bgTo));
            }
        }
        return true;
    }

    /**
     * Keeps frames running through the hero fade, then drops heroFrom.
     */
    private boolean tickHeroFade(long now) {
        if (heroFadeAt == 0)
            return false;
        if (fadeEase(heroFadeAt, now) >= 1f) {
            heroFadeAt = 0;
            heroFrom = null;
        }
        return true;
    }

    /**
     * Backdrop and hero fades share FADE_MS.
     */
    private float fadeEase(long since, long now) {
        return fadeEase(since, now, FADE_MS);
    }
    /**
     * Smoothstep of elapsed over duration: 400 ms of 800 gives t 0.5 and 0.5; 200 ms gives t 0.25
     * and about 0.156.
     */
    private static float fadeEase(long since, long now, float durationMs) {
        float t = Ui.clamp((now - since) / durationMs);
        return t * t * (3f - 2f * t);
    }

    /**
     * Blends RGB only and always returns an opaque color; mixing 0xFF000000 with 0xFFFFFFFF at 0.5
     * gives 128 per channel, 0xFF808080.
     */
    private static int mix(int a, int b, float t) {
        float ia = 1f - t;
        int r = Math.round(((a >> 16) & 0xff) * ia + ((b >> 16) & 0xff) * t);
        int g = Math.round(((a >> 8) & 0xff) * ia + ((b >> 8) & 0xff) * t);
        return 0xff000000 | (r << 16) | (g << 8) | Math.round(((a) & 0xff) * ia + ((b) & 0xff) * t);
    }

    /* =====================================================================
     * Drawing
     * ===================================================================== */

    private void drawSky(Canvas c) {
        // The only sky drawn is the light-theme one, which itself handles night.
        drawLightSky(c);
    }

    /**
     * Color matrix keeping 1 − amount of each RGB channel and adding amount of the tint, alpha
     * untouched: out = c * (1 − a) + tint * a. Below 0.002 it returns null so no filter applies.
     */
    private ColorFilter veil(float amount, int tint) {
        if (amount <= 0.002f)
            return null;
        float quantized = Math.round(amount * 255f) / 255f;  // an unchanged amount reuses the cached filter
        if (quantized == veilAmount && tint == veilColor)
            return veilFilter;
        // Example: amount 0.5 becomes 128 / 255 ≈ 0.502, and every amount rounding to the same
        // step with the same tint reuses the filter.
        veilAmount = quantized; veilColor = tint;
        float keep = 1f - quantized;
        return veilFilter = new ColorMatrixColorFilter(new float[] {
            keep, 0, 0, 0, ((tint >> 16) & 0xff) * quantized,
            0, keep, 0, 0, ((tint >> 8) & 0xff) * quantized,
            0, 0, keep, 0, (tint & 0xff) * quantized, 0, 0, 0, 1, 0 });
    }

    /**
     * Stretches the image over the whole screen at the given opacity, clamped to 1; nearly
     * invisible images are skipped.
     */
    private void drawImage(Canvas c, android.graphics.Bitmap image, float ink) {
        if (image == null || ink <= 0.004f)
            return;
        imagePaint.setAlpha(Math.round(Math.min(1f, ink) * 255));
        c.drawBitmap(image, null, screen, imagePaint);
    }

    /**
     * Draws s in color with its alpha scaled; null or empty text draws nothing.
     */
    private static void text(Canvas c, String s, float x, float y, Paint p, int color, float alpha) {
        if (s == null || s.isEmpty())
            return;
        p.setColor(Ui.alpha(color, alpha));
        c.drawText(s, x, y, p);
    }

    /**
     * Shortcuts followed by the settings entry.
     */
    private static List<HomeApps.Item> statusList(Context context) {
        List<HomeApps.Item> list = new ArrayList<>();
        list.addAll(HomeApps.shortcuts(context));
        list.add(HomeApps.settings());
        return list;
    }

    /**
     * Replaces the status items; springs and rects are rebuilt only when keys or count change, and
     * focus follows the previously focused key when it is still present.
     */
    private void setStatusItems(List<HomeApps.Item> items) {
        boolean same = items.size() == statusItems.size();
        for (int i = 0; same && i < items.size(); i++)
            same = items.get(i).key.equals(statusItems.get(i).key);
        String old = statusIndex < statusItems.size() ? statusItems.get(statusIndex).key : null;
        statusItems = items;
        if (!same || statusFocus.length != items.size()) {
            statusFocus = new Spring[items.size()];
            statusRects = new RectF[items.size()];
            int next = Math.min(statusIndex, Math.max(0, items.size() - 1));
            for (int i = 0; i < statusFocus.length; i++) {
                statusFocus[i] = new Spring(0.26f, 0.85f, 0);
                statusRects[i] = new RectF();
                if (items.get(i).key.equals(old)) next = i;
            }
            statusIndex = next;
            // An emptied status row sends focus back to the shelf.
            if (zone == Z_STATUS && statusItems.isEmpty()) zone = Z_SHELF;
            aim(statusFocus, zone == Z_STATUS ? statusIndex : -1, true);
            statusDirty = true;
        }
        layoutStatus();
    }

    /**
     * The capsule shows clock and weather only when the hero shows a recommendation rather than
     * the clock.
     */
    private boolean showInfo() {
        return hero != null && !hero.clock;
    }

    /**
     * Lays the capsule right-aligned at CONTENT_R, buttons at its right end and optional text to
     * their left. At k 1 with three buttons the icons take 3 * 56 + 2 * 4 = 176, so the capsule
     * spans 1652 to 1840 and the first button starts at 1658.
     */
    private void layoutStatus() {
        // Paints are not built yet.
        if (capsuleText == null)
            return;
        int n = statusItems.size();
        float cell = BUTTON * k, gap = 4 * k, right = 6 * k;
        float info = 0;
        if (showInfo()) {
            info = 26 * k + capsuleText.measureText(clockText);
            HomeData.Weather w = data.weather;
            if (!Double.isNaN(w.temp) && Prefs.weather())
                info += 22 * k + Symbols.width(getContext(),
                    Symbols.weather(w.code, w.isDay), 24 * k)
                    + 8 * k + capsuleText.measureText(HomeData.degrees(w.temp));
            info += 22 * k;
        }
        capsuleInfoW = info;
        float iconsW = n * cell + Math.max(0, n - 1) * gap;
        float centerX = CONTENT_R * k, y = CAPSULE_TOP * k;
        capsuleRect.set(centerX - right - iconsW - (info > 0 ? info + 12 * k : right),
            y, centerX, y + CAPSULE_H * k);
        float x = centerX - right - iconsW, cy = capsuleRect.centerY();
        for (int i = 0; i < n; i++) {
            statusRects[i].set(x, cy - cell / 2, x + cell, cy + cell / 2);
            x += cell + gap;
        }
        statusDirty = true;
    }

    /**
     * Replaces the shelf; a running reorder is cancelled first, cached shaders and logos are
     * cleared, and springs are rebuilt only when keys or count change.
     */
    private void setShelf(List<HomeApps.Item> apps) {
        wake();
        cancelReorder(true);
        tileShaders = new LinearGradient[0];
        crispLogos.clear();
        boolean same = apps.size() == shelf.size();
        for (int i = 0; same && i < apps.size(); i++)
            same = apps.get(i).key.equals(shelf.get(i).key);
        shelf = apps;
        if (!same || tileFocus.length != apps.size()) {
            tileFocus = new Spring[apps.size()];
            tileSlide = new Spring[apps.size()];
            tileRects = new RectF[apps.size()];
            for (int i = 0; i < tileFocus.length; i++) {
                tileFocus[i] = new Spring(0.34f, 0.74f, 0);
                tileSlide[i] = new Spring(0.32f, 0.86f, 0);
                tileRects[i] = new RectF();
            }
            shelfIndex = Math.min(shelfIndex, Math.max(0, apps.size() - 1));
            retarget(true);
            layoutShelf();
        }
        tilesDirty = true;
        platter.invalidate();
    }

    /**
     * Centers n tiles, each at most 270 wide. At k 1 with five apps: (1760 − 4 * 48) / 5 = 313.6
     * caps to 270, total 1542, first tile at x 189, platter from 149 to 1771 and from 814 to 1020.
     */
    private void layoutShelf() {
        int n = shelf.size();
        float r = SHELF_PAD * k, gap = TILE_GAP * k, h = L_TILE_H * k;
        float tileW = Math.min(TILE_MAX_W * k, (1760 * k - Math.max(0, n - 1) * gap) / Math.max(1, n));
        float total = n * tileW + Math.max(0, n - 1) * gap;
        float x = (w - total) / 2;
        float y = L_PLATTER_TOP * k;
        platterRect.set(x - r, y, x + total + r, y + h + 2 * r);
        y += r;
        for (int i = 0; i < n; i++) {
            tileRects[i].set(x, y, x + tileW, y + h);
            x += tileW + gap;
        }
        // logos cached for the previous tile rects are stale now
        crispLogos.clear();
    }

    /**
     * Glass platter under the tiles with a shadow 18k below; nothing when the shelf is empty.
     */
    private void drawPlatter(Canvas c) {
        if (shelf.isEmpty())
            return;
        float rad = 62 * k;
        tmp.set(platterRect);
        tmp.offset(0, 18 * k);
        shadow.setColor(tone(0x1f000000, 0x52000000));
        shadows.draw(c, tmp, rad, SHADOW_BLUR * k, shadow);
        scene.liquid(c, platterRect, rad, tone(0xffffffff, SMOKE),
            tone(0.42f, 0.12f), tone(0.03f, 0.08f),
            tone(30, 34) * k, tone(22, 28) * k, tone(0.65f, 0.95f), 1f);
    }

    /**
     * Coin prices: under the clock at the margin when there are no recommendations, otherwise
     * right-aligned at the top beside the buttons. The shared paint's color is saved and restored
     * because alpha is written into it.
     */
    private void drawQuotes(Canvas c) {
        boolean central = !picksOn();
        float right = platterRect.isEmpty()
            ? CONTENT_R * k : platterRect.right - SHELF_PAD * k;
        applyTone();
        Paint p = central ? lClockQuote : lQuote;
        float alpha = 1f;
        // In the top-right layout the quotes fade out as any round button in slots 3–5 gains
        // focus.
        for (int i = 3; i < 6 && !central; i++)
            alpha = Math.min(alpha, 1f - Ui.clamp(topFocus[i].value));
        if (alpha <= 0.01f)
            return;
        int keep = p.getColor();
        p.setColor(Ui.alpha(keep, alpha));
        int n = HomeData.coinCount();
        if (n == 0) {
            p.setColor(keep);
            return;
        }
        int[] active = HomeData.active();
        Quotes q = quotes;
        // Measured labels are reused until the active coins, prices or text size change.
        if (q == null || !q.matches(active, data.prices, p.getTextSize())) {
            q = new Quotes(active, data.prices, p);
            quotes = q;
        }
        float baseline = central ? L_QUOTES_BASE * k : 192 * k + q.halfCap;
        float glyphSize = q.cap, glyphGap = (central ? 8 : 6) * k;
        float coinGap = (central ? 32 : 24) * k;
        // Total width is glyph, gap and value per coin plus coinGap between coins, used to
        // right-align.
        float width = (n - 1) * coinGap;
        for (int i = 0; i < n; i++)
            width += q.glyphs[i] + glyphGap + q.widths[i];
        float x = central ? MARGIN * k : right - width;
        int glyphColor = central ? p.getColor() : Ui.alpha(tone(0xb38e8e93, 0x8cffffff), alpha);
        for (int i = 0; i < n; i++) {
            Glyphs.coin(getContext(), c, HomeData.COINS[active[i]],
                x + q.glyphs[i] / 2, baseline - glyphSize / 2, glyphSize, glyphColor);
            x += q.glyphs[i] + glyphGap;
            c.drawText(q.values[i], x, baseline, p);
            x += q.widths[i] + coinGap;
        }
        p.setColor(keep);
        String stale = HomeData.staleness(data.pricesAt, 5 * 60_000L);
        if (stale.isEmpty())
            return;
        // Staleness goes after the last coin in the central layout, or before the first coin in
        // the right-aligned one.
        if (central)
            c.drawText(stale, x - coinGap + 24 * k
                + staleQuote.measureText(stale), baseline, staleQuote);
        else {
            c.drawText(stale, right - width - 24 * k, baseline, staleQuote);
        }
    }

    /**
     * Draws all shelf tiles in two passes so the most focused, or the lifted one, is painted last
     * above its neighbours.
     */
    private void drawTiles(Canvas canvas) {
        // o tile com mais foco é desenhado por último
        int focused = -1;
        float best = 0.02f;
        for (int i = 0; i < shelf.size(); i++) {
            if (tileFocus[i].value > best) {
                best = tileFocus[i].value;
                focused = i;
            }
        }
        // no modo mover, o ícone levantado fica por cima
        if (liftIndex >= 0 && liftIndex < shelf.size() && moveLift.value > 0.02f) {
            focused = liftIndex;
        }
        // não focado primeiro, focado por último
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < shelf.size(); i++) {
                if ((pass == 0) == (i == focused)) continue;
                final float slideX = i < tileSlide.length ? tileSlide[i].value : 0f;
                final float liftBank = i == liftIndex ? wiggle * moveLift.value : 0f;
                // Tiles at rest skip the save, translate and rotate.
                if (slideX == 0f && liftBank == 0f) {
                    drawShelfTile(canvas, i);
                    continue;
                }
                canvas.save();
                canvas.translate(slideX, 0f);
                canvas.rotate(liftBank, tileRects[i].centerX(), tileRects[i].centerY());
                drawShelfTile(canvas, i);
                canvas.restore();
            }
        }
    }

    /**
     * One shelf tile at zoom 1 + 0.2 * focus + 0.08 * lift, so focused and lifted reaches 1.28;
     * shadow, gradient and glow are drawn in a local frame centered on the tile and scaled by
     * zoom.
     */
    private void drawShelfTile(Canvas canvas, int i) {
        final HomeApps.Item item = shelf.get(i);
        // o mover compõe com o foco: o tile levantado cresce e a sombra desce
        final float lift = i == liftIndex ? Math.max(0f, moveLift.value) : 0f;
        final float value = tileFocus[i].value;
        final float pop = Ui.clamp(value);
        final float zoom = 1f + FOCUS_GROW * value + LIFT_GROW * lift;
        final RectF base = tileRects[i];
        final float w = base.width();
        final float h = base.height();
        final float corner = TILE_RADIUS * k;
        final float cx = base.centerX(), cy = base.centerY();
        // célula com o zoom aplicado
        cell.set(cx - w * zoom / 2f, cy - h * zoom / 2f,
                 cx + w * zoom / 2f, cy + h * zoom / 2f);
        final float cornerZ = corner * zoom;
        // sombra: desce e escurece com o foco e com o mover
        canvas.save();
        canvas.translate(cx, cy);
        canvas.scale(zoom, zoom);
        tmp.set(-w / 2f, -h / 2f, w / 2f, h / 2f);
        tmp.offset(0f, (4f + value * 14f + lift * 6f) * k);
        shadowDeep.setColor(Ui.alpha(0xFF000000,
                tone(0.14f, 0.30f) + tone(0.18f, 0.30f) * pop + Ui.clamp(lift) * 0.14f));
        shadows.draw(canvas, tmp, corner, DEEP_BLUR * k, shadowDeep);
        canvas.restore();
        // fundo do app: um gradiente por ícone, cacheado aqui; o glow se soma
        // quando o item tem foco
        final int[] style = item.key != null && item.key.startsWith("custom:")
                ? CustomTiles.style(item.key.substring(7))
                : TILE_STYLE.get(item.key);
        // Three looks: a logo on its style's gradient, a logo on a fixed dark fill, or a
        // full-bleed tile image; an item with none draws only its shadow.
        if (item.logo != null && style != null) {
            // Gradients are in the local frame, so they survive zoom and position changes and are
            // rebuilt only when the tile count or height changes.
            if (tileShaders.length != shelf.size() || tileShaderH != h) {
                tileShaders = new LinearGradient[shelf.size()];
                tileShaderH = h;
                tileGlow = new LinearGradient(0f, -h / 2f, 0f, 0f,
                        0x14FFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP);
            }
            if (tileShaders[i] == null) {
                tileShaders[i] = new LinearGradient(0f, -h / 2f, 0f, h / 2f,
                        style[0], style[1], Shader.TileMode.CLAMP);
            }
            canvas.save();
            canvas.translate(cx, cy);
            canvas.scale(zoom, zoom);
            tmp.set(-w / 2f, -h / 2f, w / 2f, h / 2f);
            tileFill.setShader(tileShaders[i]);
            tileFill.setAlpha(255);
            canvas.drawRoundRect(tmp, corner, corner, tileFill);
            if (pop > 0.01f) {
                tileFill.setShader(tileGlow);
                tileFill.setAlpha(Math.round(255f * pop));
                canvas.drawRoundRect(tmp, corner, corner, tileFill);
                tileFill.setAlpha(255);
            }
            tileFill.setShader(null);
            canvas.restore();
            drawLogo(canvas, item, cell, zoom, style[2]);
        } else if (item.logo != null) {
            tileFill.setShader(null);
            tileFill.setColor(0xFF161618);
            canvas.drawRoundRect(cell, cornerZ, cornerZ, tileFill);
            drawLogo(canvas, item, cell, zoom, 0);
        } else if (item.tile != null) {
            roundImage(canvas, item.tile, cell, cornerZ);
        }
    }

    /** Imagem com cantos arredondados, esticada para preencher a célula. */
    private void roundImage(Canvas canvas, Bitmap image, RectF cell, float corner) {
        // fora do modo legado: recorte por path; no legado: BitmapShader
        if (!Ui.LEGACY) {
            clip.reset();
            clip.addRoundRect(cell, corner, corner, Path.Direction.CW);
            canvas.save();
            canvas.clipPath(clip);
            canvas.drawBitmap(image, null, cell, bitmapPaint);
            canvas.restore();
            return;
        }
        // Shaders are cached per bitmap identity. The WeakHashMap lets an entry go once its bitmap
        // is no longer referenced, since the shader in it is only weakly held.
        WeakReference<BitmapShader> cached = imageShaders.get(image);
        BitmapShader shader = cached == null ? null : cached.get();
        if (shader == null) {
            shader = new BitmapShader(image, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            imageShaders.put(image, new WeakReference<>(shader));
        }
        // mesmo mapeamento do drawBitmap(dst) via matriz: escala até a célula
        // e move para o canto dela
        imageMatrix.setScale(cell.width() / image.getWidth(), cell.height() / image.getHeight());
        // The matrix maps the bitmap onto cell like drawBitmap would: a 200×100 image in a 300×150
        // cell at (10, 20) scales by 1.5 and moves to (10, 20).
        imageMatrix.postTranslate(cell.left, cell.top);
        shader.setLocalMatrix(imageMatrix);
        imageFill.setShader(shader);
        canvas.drawRoundRect(cell, corner, corner, imageFill);
        imageFill.setShader(null);
    }

    /**
     * Logo centrado na célula, a partir da cópia pré-reduzida de crispLogo.
     * tone 1 pinta o logo de branco; tone 2 usa a variante escura, se houver.
     */
    private void drawLogo(Canvas canvas, HomeApps.Item item, RectF cell, float zoom, int tone) {
        // base maps the cached size, prepared for zoom 1.2, back to the current zoom: at 1.2 the
        // logo draws 1:1, at rest at 1 / 1.2 of its cached size.
        Bitmap logo = crispLogo(item, tone == 2 && item.logoDark != null);
        if (logo == null) return;
        final float base = zoom / 1.20f;
        float lw = logo.getWidth() * base;
        float lh = logo.getHeight() * base;
        float left = cell.centerX() - lw / 2f;
        float top = cell.centerY() - lh / 2f;
        // em escala quase unitária, alinhar ao pixel mantém o logo nítido
        if (base > 0.998f) {
            left = Math.round(left);
            top = Math.round(top);
        }
        tmp.set(left, top, left + lw, top + lh);
        bitmapPaint.setColorFilter(tone == 1 ? whiteLogo : null);
        canvas.drawBitmap(logo, null, tmp, bitmapPaint);
        bitmapPaint.setColorFilter(null);
    }

    /**
     * Returns a logo pre-scaled for the largest tile zoom, cached per item, bitmap and tile width;
     * before tiles are laid out the source is returned as is.
     */
    private Bitmap crispLogo(HomeApps.Item item, boolean dark) {
        Bitmap source = dark ? item.logoDark : item.logo;
        if (tileRects.length == 0) return source;
        // a identidade do bitmap entra na chave, junto com a largura do tile
        final String key = item.key + '@' + System.identityHashCode(source)
                + '@' + Math.round(tileRects[0].width());
        final Bitmap cached = crispLogos.get(key);
        if (cached != null) return cached;
        // piso da fração de tinta do logo
        final float inkRef = 0.08f;
        // o tamanho cacheado é o do tile com zoom máximo de desenho
        final float s = 1.20f;
        final float tw = tileRects[0].width() * s, th = tileRects[0].height() * s;
        final float bw = source.getWidth(), bh = source.getHeight();
        // Scale so the logo's ink covers about 8.5% of the tile area, ink floored at 0.08, times
        // logoScale, capped at 76% of width and 58% of height. Tile 270×126 (324×151.2 at 1.2),
        // logo 400×200, ink 0.5: sqrt(4164 / 40000) ≈ 0.323 beats caps 0.616 and 0.438, giving
        // 129×65.
        final float factor = Math.min((float) Math.sqrt(
                (tw * th * 0.085f) / (bw * bh * Math.max(inkRef, item.logoInk))) * item.logoScale,
                Math.min(tw * 0.76f / bw, th * 0.58f / bh));
        final Bitmap out = downscale(source, Math.round(bw * factor), Math.round(bh * factor));
        crispLogos.put(key, out);
        return out;
    }

    /** Reduz pela metade a cada passo e termina num bitmap de tamanho EXATO. */
    private static Bitmap downscale(Bitmap source, int dw, int dh) {
        // Halves while both halves still reach the target, then scales exactly: 400×200 to 129×65
        // halves once to 200×100, since 100×50 would be too small. Intermediates are recycled, the
        // source never.
        dw = Math.max(1, dw);
        dh = Math.max(1, dh);
        Bitmap cur = source;
        while (cur.getWidth() / 2 >= dw && cur.getHeight() / 2 >= dh) {
            Bitmap next = Bitmap.createScaledBitmap(cur,
                    cur.getWidth() / 2, cur.getHeight() / 2, true);
            if (cur != source) cur.recycle();
            cur = next;
        }
        final Bitmap exact = Bitmap.createScaledBitmap(cur, dw, dh, true);
        if (cur != source && cur != exact) cur.recycle();
        return exact;
    }

    /**
     * Opens the continue row and moves focus there, clamping its index to the current items.
     */
    private void openCont() {
        cont.target = 1f;
        zone = Z_CONT;
        contIndex = Math.min(contIndex, Math.max(0, contItems.size() - 1));
        contDirty = true;
    }

    /**
     * Closes the row and returns focus to the shelf.
     */
    private void closeCont() {
        cont.target = 0f;
        zone = Z_SHELF;
        // o foco da faixa vai para o app mais próximo do centro do card
        if (!shelf.isEmpty() && contIndex < contRects.length) {
            shelfIndex = nearest(tileRects, contRects[contIndex].centerX());
        }
    }

    // ----------------------------------------------------------------------
    // Continue watching: backdrop, logo grande, barra de progresso e
    // ícone ou logo do app no canto
    // ----------------------------------------------------------------------

    private void setContinue(List<Continue.Item> items) {
        // Keeps the first CONT_COLUMNS items; springs are rebuilt only on a count change, and
        // missing images are loaded on LOADER and posted back one by one.
        if (items.size() > CONT_COLUMNS) {
            items = new ArrayList<>(items.subList(0, CONT_COLUMNS));
        }
        contItems = items;
        if (contFocus.length != items.size()) {
            contFocus = new Spring[items.size()];
            contRects = new RectF[items.size()];
            for (int i = 0; i < contFocus.length; i++) {
                contFocus[i] = new Spring(0.28f, 0.85f, 0f);
                contRects[i] = new RectF();
            }
        }
        contIndex = Math.min(contIndex, Math.max(0, contItems.size() - 1));
        layoutContinue();
        // lista esvaziada enquanto aberta: volta para a faixa de apps
        if (items.isEmpty() && zone == Z_CONT) {
            closeCont();
        }
        retarget(false);
        motionDirty = true;
        contDirty = true;
        wake();

        List<String> urls = new ArrayList<>();
        List<String> appPkgs = new ArrayList<>();
        for (Continue.Item item : items) {
            String[] needed = {item.backdropUrl(), item.logoUrl()};
            for (String url : needed) {
                if (url != null && !contImages.containsKey(url)) {
                    urls.add(url);
                }
            }
            // app fora da faixa: usa o ícone instalado
            if (appFor(item.pkg) == null && !contImages.containsKey("icon:" + item.pkg)) {
                appPkgs.add(item.pkg);
            }
        }
        // Nothing to fetch: every needed image is already cached.
        if (urls.isEmpty() && appPkgs.isEmpty()) {
            return;
        }
        Context appContext = getContext().getApplicationContext();
        // Icons first, then URLs; each non-null result is stored on the main thread and repaints
        // the row.
        LOADER.execute(() -> {
            for (String pkg : appPkgs) {
                Bitmap icon = appIcon(appContext, pkg);
                if (icon == null) continue;
                handler.post(() -> {
                    contImages.put("icon:" + pkg, icon);
                    contDirty = true;
                    wake();
                });
            }
            for (String url : urls) {
                Bitmap bitmap = Images.fetch(url);
                if (bitmap == null) continue;
                handler.post(() -> {
                    contImages.put(url, bitmap);
                    contDirty = true;
                    wake();
                });
            }
        });
    }

    /**
     * Four equal cards between MARGIN and CONTENT_R with three 40 gaps: at k 1 each is (1840 − 80
     * − 120) / 4 = 410 wide, at x 80, 530, 980 and 1430.
     */
    private void layoutContinue() {
        float gap = 40f * k, left = MARGIN * k;
        float cardWidth = ((CONTENT_R * k) - left - gap * 3f) / CONT_COLUMNS;
        float cardTop = ROW_TOP * k;
        for (int i = 0; i < contRects.length; i++) {
            float x = left + i * (cardWidth + gap);
            contRects[i].set(x, cardTop, x + cardWidth, cardTop + C_CARD_H * k);
        }
        contDirty = true;
    }

    /**
     * Row title, then the cards with the most focused one last so its growth overlaps its
     * neighbours.
     */
    private void drawContinue(Canvas canvas) {
        if (contItems.isEmpty() || contRects.length == 0) return;
        rowTitle.setColor(tone(L_DIM, 0xB3FFFFFF));
        canvas.drawText(Ui.tr("Continuar assistindo", "Continue watching"),
                contRects[0].left + 4f * k, ROW_TITLE * k, rowTitle);
        // focado por último (para ficar por cima dos vizinhos)
        int focused = -1;
        for (int i = 0; i < contItems.size(); i++) {
            if (contFocus[i].value > 0.02f
                    && (focused < 0 || contFocus[i].value > contFocus[focused].value)) {
                focused = i;
            }
        }
        for (int i = 0; i < contItems.size(); i++) {
            if (i != focused) drawContCard(canvas, i);
        }
        if (focused >= 0) drawContCard(canvas, focused);
    }

    /**
     * One continue card at zoom 1 + 0.07 * focus: backdrop or placeholder, bottom shading, title
     * logo or name, progress bar, app badge and focus rim.
     */
    private void drawContCard(Canvas canvas, int i) {
        Continue.Item item = contItems.get(i);
        RectF rect = contRects[i];
        float value = contFocus[i].value;
        float pop = Ui.clamp(value);
        float zoom = 1f + 0.07f * value;
        float w = rect.width(), h = rect.height();
        float corner = 20f * k;
        float cx = rect.centerX(), cy = rect.centerY();
        cell.set(cx - w * zoom / 2f, cy - h * zoom / 2f,
                 cx + w * zoom / 2f, cy + h * zoom / 2f);
        float cornerZ = corner * zoom;
        // sombra com offset vertical que cresce com o foco
        tmp.set(cell);
        tmp.offset(0f, (8f + pop * 12f) * k);
        shadow.setColor(Ui.alpha(0xFF000000, tone(0.16f, 0.34f) + 0.30f * pop));
        shadows.draw(canvas, tmp, cornerZ, SHADOW_BLUR * k, shadow);

        // backdrop full-bleed
        Bitmap backdrop = contImages.get(item.backdropUrl());
        if (backdrop != null) {
            roundImage(canvas, backdrop, cell, cornerZ);
        } else {
            fill.setShader(null);
            fill.setColor(0xFF2C2C2E);
            canvas.drawRoundRect(cell, cornerZ, cornerZ, fill);
        }

        // overlay escuro, logo grande e barra
        canvas.save();
        canvas.translate(cx, cy);
        canvas.scale(zoom, zoom);
        float half = w / 2f, halfH = h / 2f;
        float pad = 22f * k;
        // The shading is in the local frame, so one gradient serves every card of that height.
        if (contFade == null || contFadeH != h) {
            contFade = new LinearGradient(0f, -h / 2f + h * 0.25f, 0f, h / 2f,
                    0x00000000, 0xC0000000, Shader.TileMode.CLAMP);
            contFadeH = h;
        }
        tmp.set(-half, -halfH, half, halfH);
        fill.setAlpha(255);
        fill.setShader(contFade);
        canvas.drawRoundRect(tmp, corner, corner, fill);
        fill.setShader(null);
        Bitmap logo = contImages.get(item.logoUrl());
        if (logo != null) {
            // The logo fits within 56% of the width and 36% of the height, its bottom edge at 52%
            // down the card.
            float factor = Math.min(w * 0.56f / logo.getWidth(), h * 0.36f / logo.getHeight());
            float lw = logo.getWidth() * factor, lh = logo.getHeight() * factor;
            float top = -halfH + h * 0.52f - lh;
            tmp.set(-half + pad, top, -half + pad + lw, top + lh);
            canvas.drawBitmap(logo, null, tmp, bitmapPaint);
        } else {
            fitPaint.set(contName);
            CharSequence t = TextUtils.ellipsize(item.name, fitPaint, w - pad * 2f,
                    TextUtils.TruncateAt.END);
            canvas.drawText(t.toString(), -half + pad, -halfH + h * 0.5f, contName);
        }
        // barra de progresso (ancorada à margem esquerda)
        float barW = w * 0.44f, barH = 6f * k;
        float barBottom = halfH - pad, barY = barBottom - barH;
        tmp.set(-half + pad, barY, -half + pad + barW, barY + barH);
        fill.setColor(0x52FFFFFF);
        canvas.drawRoundRect(tmp, barH / 2f, barH / 2f, fill);
        // Fill width is progress of the track, at least barH so zero progress still shows a dot.
        tmp.right = tmp.left + Math.max(barH, barW * item.progress());
        fill.setColor(0xFF6FA8FF);
        canvas.drawRoundRect(tmp, barH / 2f, barH / 2f, fill);
        // ícone instalado ou logo do app no canto inferior direito
        HomeApps.Item app = appFor(item.pkg);
        Bitmap appIcon = app == null ? contImages.get("icon:" + item.pkg) : null;
        if (appIcon != null) {
            float icon = 46f * k;
            float iconLeft = half - pad - icon, iconTop = barBottom + 4f * k - icon;
            tmp.set(iconLeft, iconTop, iconLeft + icon, iconTop + icon);
            roundImage(canvas, appIcon, tmp, 11f * k);
        }
        if (app != null) {
            Bitmap mini = app.logo;
            float factor = Math.min(118f * k / mini.getWidth(),
                    40f * k / mini.getHeight());
            float mw = mini.getWidth() * factor, mh = mini.getHeight() * factor;
            float miniLeft = half - pad - mw, miniTop = barBottom + 4f * k - mh;
            tmp.set(miniLeft, miniTop, miniLeft + mw, miniTop + mh);
            bitmapPaint.setColorFilter(whiteLogo);
            canvas.drawBitmap(mini, null, tmp, bitmapPaint);
            bitmapPaint.setColorFilter(null);
        }
        // contorno de foco
        if (pop > 0.01f) {
            tmp.set(-half, -halfH, half, halfH);
            rim.setShader(null);
            rim.setColor(Ui.alpha(0xFFFFFFFF, pop * 0.85f));
            // Divided by zoom so the stroke stays 3k wide on screen under the scale.
            rim.setStrokeWidth(3f * k / zoom);
            canvas.drawRoundRect(tmp, corner, corner, rim);
            rim.setStrokeWidth(2.5f * k);
        }
        canvas.restore();
    }

    /**
     * Long-press menu for the focused continue card, anchored to its on-screen rect including the
     * row's translation; the first entry removes the item in the background and then reloads.
     */
    private void contMenu() {
        if (contIndex >= contItems.size()) return;
        // Marks the OK press as used so its release does not also activate.
        okHeld = true;
        Continue.Item item = contItems.get(contIndex);
        RectF r = contRects[contIndex];
        int[] at = new int[2]; getLocationInWindow(at);
        int ty = Math.round(contLayer.getTranslationY());
        Rect anchor = new Rect(at[0] + Math.round(r.left), at[1] + ty + Math.round(r.top),
            at[0] + Math.round(r.right), at[1] + ty + Math.round(r.bottom));
        String[] items = {Ui.tr("Tirar de Continuar assistindo", "Remove from Continue watching"),
            Ui.tr("Sair", "Close")};
        click.open();
        TvUi.popover(activity, this, anchor, item.name, items, choice -> {
            if (choice != 0) return;
            Context ctx = getContext().getApplicationContext();
            LOADER.execute(() -> {
                Continue.remove(ctx, item.key());
                handler.post(this::reload);
            });
        }, night < 0.5f);
    }

    /**
     * Null when neither list has a logo item for the package; the card then uses the installed
     * icon.
     */
    private HomeApps.Item appFor(String pkg) {
        // Reuse an item that already has a logo, from the shelf first.
        for (HomeApps.Item i : shelf) if (pkg.equals(i.pkg) && i.logo != null) return i;
        for (HomeApps.Item i : others) if (pkg.equals(i.pkg) && i.logo != null) return i;
        return null;
    }

    /**
     * Renders the app's icon drawable into a 128×128 bitmap; any failure, such as a missing
     * package, gives null.
     */
    private static Bitmap appIcon(Context ctx, String pkg) {
        try {
            Drawable d = ctx.getPackageManager().getApplicationIcon(pkg);
            Bitmap bmp = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bmp);
            d.setBounds(0, 0, 128, 128);
            d.draw(c);
            return bmp;
        } catch (Exception e) { return null; }
    }

    /**
     * Inputs first, then shortcuts; setDrawerItems relies on this order to count the inputs.
     */
    private static List<HomeApps.Item> drawerList(Context ctx) {
        List<HomeApps.Item> list = HomeApps.allInputs(ctx);
        list.addAll(HomeApps.drawerShortcuts(ctx));
        return list;
    }

    /**
     * Replaces drawer items; the change check also compares connected so a reconnecting input
     * repaints.
     */
    private void setDrawerItems(List<HomeApps.Item> items) {
        // Inputs come first in the list; count them.
        int inputs = 0;
        while (inputs < items.size() && (items.get(inputs).kind == HomeApps.INPUT
                || items.get(inputs).kind == HomeApps.LIVE_TV)) inputs++;
        boolean same = items.size() == drawerItems.size();
        for (int i = 0; same && i < items.size(); i++) same = items.get(i).key.equals(drawerItems.get(i).key)
            && items.get(i).connected == drawerItems.get(i).connected;
        drawerItems = items;
        drawerInputs = inputs;
        if (drawerFocus.length != items.size()) {
            drawerFocus = new Spring[items.size()];
            drawerRects = new RectF[items.size()];
            for (int i = 0; i < drawerFocus.length; i++) {
                drawerFocus[i] = new Spring(0.28f, 0.85f, 0f);
                drawerRects[i] = new RectF();
            }
            drawerIndex = Math.min(drawerIndex, Math.max(0, items.size() - 1));
            retarget(true);
        }
        layoutDrawer();
        if (!same) drawerDirty = true;
    }

    /**
     * One row of drawer tiles with an extra gap between inputs and shortcuts when both exist, and
     * the widget cards below. At k 1 with six items and two inputs, width caps at 230, tiles start
     * at 80 and 328, then 614 after the group gap.
     */
    private void layoutDrawer() {
        int n = drawerItems.size();
        float margin = MARGIN * k, right = CONTENT_R * k, gap = 18 * k;
        // Inputs and shortcuts form two groups when both are present.
        int rows = drawerInputs > 0 && drawerInputs < n ? 2 : 1;
        float cardGap = 56 * k;                  // Extra space between the two groups
        float w = Math.min(230 * k,
            (right - margin - gap * Math.max(0, n - rows) - cardGap * (rows - 1)) / Math.max(1, n));
        float y = ROW_TOP * k, x = margin;
        for (int i = 0; i < n; i++) {
            if (rows == 2 && i == drawerInputs && i > 0) x += cardGap - gap;
            drawerRects[i].set(x, y, x + w, y + ROW_H * k);
            x += w + gap;
        }
        float cy = CARDS_TOP * k;
        // Weather takes 58.5% of the width when both cards show, and a card alone takes the full
        // width; at k 1 that is 80 to 1093.6 and 1125.6 to 1840.
        float w1 = (right - margin) * 0.585f;
        boolean weather = Prefs.weather(), bitcoin = Prefs.quotes() && HomeData.active().length > 0;
        weatherCard.set(margin, cy, bitcoin ? margin + w1 - 16 * k : right, cy + CARDS_H * k);
        quotesCard.set(weather ? margin + w1 + 16 * k : margin, cy, right, cy + CARDS_H * k);
        drawerDirty = true;
    }

    /**
     * Opens the drawer, and continue with it when it has items, with focus on the drawer tile
     * nearest the focused shelf tile; springs snap so focus does not glide in.
     */
    private void openDrawer() {
        if (drawerItems.isEmpty()) return;
        drawerOpen = true;
        drawer.target = 1f;
        if (!contItems.isEmpty()) cont.target = 1f;
        zone = Z_DRAWER;
        // Start at the drawer tile closest to the focused shelf tile.
        drawerIndex = shelf.isEmpty() ? 0 : nearest(drawerRects, tileRects[shelfIndex].centerX());
        for (int i = 0; i < drawerFocus.length; i++) drawerFocus[i].snap(i == drawerIndex ? 1f : 0f);
        drawerDirty = true;
    }

    /**
     * Closes both surfaces and returns focus to the shelf tile nearest the last drawer tile.
     */
    private void closeDrawer() {
        drawerOpen = false;
        drawer.target = 0f;
        cont.target = 0f;
        zone = Z_SHELF;
        for (Spring f : drawerFocus) f.snap(0f);
        if (!shelf.isEmpty() && drawerIndex < drawerRects.length)
            shelfIndex = nearest(tileRects, drawerRects[drawerIndex].centerX());
    }

    /**
     * Drawer ink for the theme at alpha dim.
     */
    private int drawerInk(float dim) { return Ui.alpha(tone(L_INK, 0xFFFFFFFF), dim); }

    // Glass chrome with a drop shadow in light mode, cross-faded with the dark glass.
    private void drawerGlass(Canvas canvas, RectF r, float radius, float alpha, int lightColor, float shadowY) {
        // Light glass with its shadow fades out as night rises while smoke glass fades in; at 0 or
        // 1 only one is drawn.
        float dk = dark();
        if (dk < 0.999f) {
            tmp.set(r);
            tmp.offset(0, shadowY);
            shadow.setColor(Ui.alpha(lightColor, 1f - dk));
            shadows.draw(canvas, tmp, radius, SHADOW_BLUR * k, shadow);
            scene.glass(canvas, r, radius, 0xFFFFFFFF, alpha, 0, 0, 0.02f, 1f, 1f - dk);
        }
        if (dk > 0.001f)
            scene.glass(canvas, r, radius, SMOKE, 0.40f, 0, 0, 0.02f, 1f, dk);
    }

    /**
     * Widget card glass with a 10k drop shadow.
     */
    private void drawerCard(Canvas canvas, RectF r) { drawerGlass(canvas, r, 30 * k, 0.72f, 0x1A000000, 10 * k); }

    /**
     * Recolors shared paints for the theme, then draws section labels, tiles with the focused one
     * last, and the enabled widget cards.
     */
    private void drawDrawer(Canvas canvas) {
        if (drawerItems.isEmpty()) return;
        rowTitle.setColor(tone(L_DIM, 0xB3FFFFFF));
        cardTitle.setColor(tone(L_DIM, 0xB3FFFFFF));
        cardText.setColor(drawerInk(0.95f));
        cardDim.setColor(tone(L_DIM, 0xADFFFFFF));
        cardDimRight.setColor(tone(L_FAINT, 0x99FFFFFF));
        bigTemp.setColor(drawerInk(1f));
        hourPaint.setColor(tone(L_DIM, 0xADFFFFFF));
        hourTemp.setColor(drawerInk(0.95f));
        pricePaint.setColor(drawerInk(0.95f));

        // Section labels over the inputs and the shortcuts.
        float labelY = ROW_TITLE * k;
        if (drawerInputs > 0) canvas.drawText(Ui.tr("Entradas", "Inputs"),
            drawerRects[0].left + 4 * k, labelY, rowTitle);
        if (drawerInputs < drawerItems.size()) canvas.drawText(Ui.tr("Atalhos", "Shortcuts"),
            drawerRects[drawerInputs].left + 4 * k, labelY, rowTitle);

        // The most focused tile grows over its neighbours, so it is painted last.
        int active = -1;
        for (int i = 0; i < drawerItems.size(); i++)
            if (drawerFocus[i].value > 0.02f && (active < 0 || drawerFocus[i].value > drawerFocus[active].value)) active = i;
        for (int i = 0; i < drawerItems.size(); i++) if (i != active) drawDrawerTile(canvas, i);
        if (active >= 0) drawDrawerTile(canvas, active);

        if (Prefs.weather()) drawWeatherCard(canvas, weatherCard);
        if (Prefs.quotes() && HomeData.active().length > 0) drawQuotesCard(canvas, quotesCard);
    }

    /**
     * One drawer tile scaled by 1 + 0.07 * focus: shadow, glass unless nearly fully focused, a
     * solid fill growing with focus, symbol and label.
     */
    private void drawDrawerTile(Canvas canvas, int index) {
        HomeApps.Item item = drawerItems.get(index);
        float t = Ui.clamp(drawerFocus[index].value);
        float s = 1f + 0.07f * t;
        RectF base = drawerRects[index];
        float cx = base.centerX(), cy = base.centerY();
        cell.set(cx - base.width() * s / 2f, cy - base.height() * s / 2f,
            cx + base.width() * s / 2f, cy + base.height() * s / 2f);
        float r = 20 * k * s;
        if (t > 0.01f) {
            tmp.set(cell);
            tmp.offset(0, 12 * k * t);
            shadow.setColor(Ui.alpha(0xFF000000, 0.45f * t));
            shadows.draw(canvas, tmp, r, SHADOW_BLUR * k, shadow);
        }
        if (t < 0.99f)
            drawerGlass(canvas, cell, r, 0.70f, 0x14000000, 6 * k);
        if (t > 0.01f) {                         // Focused: solid light fill
            fill.setShader(null);
            fill.setColor(Ui.alpha(WHITE, t));
            canvas.drawRoundRect(cell, r, r, fill);
        }
        // Disconnected inputs use a dimmed ink, and the ink blends toward dark as focus
        // grows so it reads on the light fill.
        int ink = blend(tone(item.kind == HomeApps.INPUT && !item.connected
            ? L_FAINT : L_INK, item.kind == HomeApps.INPUT && !item.connected ? 0x6BFFFFFF : 0xF2FFFFFF),
            INK, t);
        Symbols.draw(getContext(), canvas, item.symbol, cx, cell.top + cell.height() * 0.40f, 34 * k * s, ink);

        drawerLabel.setColor(ink);
        drawerLabel.setTextSize(23 * k * s);
        float maxW = cell.width() - 16 * k;
        float measured = drawerLabel.measureText(item.label);
        // Shrinks the label to fit, floored at 18: 250 wide into 214 gives 23 * 214 / 250 ≈ 19.7
        // at k 1, then ellipsizes if still too wide; the size is reset after.
        if (measured > maxW) drawerLabel.setTextSize(Math.max(18 * k * s, 23 * k * s * maxW / measured));
        fitPaint.set(drawerLabel);
        String text = TextUtils.ellipsize(item.label, fitPaint, maxW, TextUtils.TruncateAt.END).toString();
        canvas.drawText(text, cx, cell.top + cell.height() * 0.80f, drawerLabel);
        drawerLabel.setTextSize(23 * k);
    }

    /**
     * Legacy mode caches the content in a snapshot keyed by data, prefs, language, theme and
     * minute.
     */
    private void drawWeatherCard(Canvas canvas, RectF card) {
        drawerCard(canvas, card);
        if (Ui.LEGACY) weatherSnapshot.draw(canvas, card, drawerCardsKey(),
            c -> drawWeather(c, card));
        else drawWeather(canvas, card);
    }

    /**
     * Weather card: title, current icon, temperature, condition and high/low on the left; a
     * divider; up to six hourly cells; sunrise and sunset.
     */
    private void drawWeather(Canvas canvas, RectF card) {
            refreshDrawerText();
            float pad = 34 * k, x = card.left + pad;
            canvas.drawText(weatherTitle, x, card.top + 54 * k, cardTitle);
            if (Double.isNaN(textWeather.temp)) {
                canvas.drawText(Ui.tr("Sem dados do clima agora.", "No weather data right now."), x, card.top + 120 * k, cardDim);
                return;
            }
            String icon = Symbols.weather(textWeather.code, textWeather.isDay);
            float iconW = Symbols.width(getContext(), icon, 52 * k);
            Symbols.draw(getContext(), canvas, icon, x + iconW / 2f, card.top + 132 * k, 52 * k, drawerInk(0.95f));
            // The digits start at the icon's trailing edge, corrected for the glyph's left bearing.
            canvas.drawText(nowTemp, x + iconW + 18 * k - Ui.leftBearing(bigTemp, nowTemp), card.top + 170 * k, bigTemp);
            canvas.drawText(HomeData.condition(textWeather.code, textWeather.isDay), x, card.top + 220 * k, cardText);
            canvas.drawText(highLow, x, card.top + 258 * k, cardDim);

            // Divider between the current conditions and the hourly strip.
            float hourX = card.left + 392 * k;
            fill.setShader(null);
            fill.setColor(tone(0x1A000000, 0x24FFFFFF));
            canvas.drawRoundRect(hourX - k, card.top + 34 * k, hourX + k, card.bottom - 34 * k, k, k, fill);
            hourX += 30 * k;
            // Six equal cells: right edge 1093.6 and hourX 502 give (1093.6 − 30 − 502) / 6 =
            // 93.6.
            float cellW = (card.right - 30 * k - hourX) / 6f;
            for (int i = 0; i < textWeather.hours.size() && i < 6; i++) {
                float cx = hourX + cellW * (i + 0.5f);
                canvas.drawText(hourText[i], cx, card.top + 96 * k, hourPaint);
                Symbols.draw(getContext(), canvas, Symbols.weather(
                    textWeather.hourCode.get(i), textWeather.hourDay.get(i)), cx, card.top + 142 * k, 30 * k, drawerInk(0.90f));
                canvas.drawText(hourTempText[i], cx, card.top + 196 * k, hourTemp);
            }

            // Sunrise and sunset under the hourly strip; a zero time is left out.
            float sy = card.top + 258 * k;
            float sx = hourX;
            if (textWeather.sunrise != 0) sx = sunItem(canvas, "sunrise", sunriseText, sx, sy) + 36 * k;
            if (textWeather.sunset != 0) sunItem(canvas, "sunset", sunsetText, sx, sy);
    }

    /**
     * Rebuilds drawer strings only when their inputs change: weather strings on a new weather
     * object, prefs or language; price strings on new prices, a new minute (the staleness text is
     * relative to now) or prefs.
     */
    private void refreshDrawerText() {
            HomeData.Weather w = data.weather;
            boolean prefsChanged = Prefs.version != textPrefs || !Ui.language.equals(textLanguage);
            textPrefs = Prefs.version;
            textLanguage = Ui.language;
            if (w != textWeather || prefsChanged) {
            textWeather = w;
            weatherTitle = Prefs.city().isEmpty() ? Ui.tr("Clima", "Weather") : Prefs.city();
            nowTemp = HomeData.degrees(w.temp);
            highLow = Ui.ru
                ? "Макс. " + HomeData.degrees(w.max) + "   Мин. " + HomeData.degrees(w.min)
                : Ui.en ? "H:" + HomeData.degrees(w.max) + "   L:" + HomeData.degrees(w.min)
                : Ui.de ? "H:" + HomeData.degrees(w.max) + "   T:" + HomeData.degrees(w.min)
                : "Máx. " + HomeData.degrees(w.max) + "   Mín. " + HomeData.degrees(w.min);
            for (int i = 0; i < w.hours.size() && i < 6; i++) {
                hourText[i] = HomeData.hour(w.hours.get(i));
                hourTempText[i] = HomeData.degrees(w.hourTemp.get(i));
            }
            sunriseText = Ui.tr("Nascer ", "Sunrise ") + Ui.time(w.sunrise);
            sunsetText = Ui.tr("Pôr do sol ", "Sunset ") + Ui.time(w.sunset);
            }
            long minute = System.currentTimeMillis() / 60000L;
            if (data.pricesAt != textPricesAt || minute != textMinute || prefsChanged) {
                textPricesAt = data.pricesAt;
                textMinute = minute;
                String stale = HomeData.staleness(data.pricesAt, 300000L);
                staleText = stale.isEmpty() ? Ui.tr("variação em 24 h", "24h change")
                    : Ui.tr("de ", "", "de ") + stale;
                for (int i = 0; i < HomeData.COINS.length; i++) {
                    priceText[i] = HomeData.brl(data.prices[i]);
                    changeText[i] = HomeData.change(data.changes[i]);
                }
            }
    }

    // Draws a sun glyph and its text from x on the baseline; returns the x after them.
    private float sunItem(Canvas canvas, String icon, String text, float x, float baseline) {
        // Returns the x after the text so the next item can follow it.
        float side = 22 * k;
        float width = Symbols.width(getContext(), icon, side);
        Symbols.draw(getContext(), canvas, icon, x + width / 2f, baseline - Ui.halfCap(cardDim), side, tone(L_DIM, 0xB3FFFFFF));
        canvas.drawText(text, x + width + 10 * k, baseline, cardDim);
        return x + width + 10 * k + cardDim.measureText(text);
    }

    private void drawQuotesCard(Canvas canvas, RectF card) {
        drawerCard(canvas, card);
        if (Ui.LEGACY) quotesSnapshot.draw(canvas, card, drawerCardsKey(),
            c -> drawPrices(c, card));
        else drawPrices(canvas, card);
    }

    // Everything the cached cards show goes into the key, down to the minute.
    private String drawerCardsKey() {
        // dark() enters as float bits, so any change of night repaints the cached cards.
        return data.weatherAt + "|" + data.pricesAt + "|" + Prefs.version + "|" + Ui.language
            + "|" + Float.floatToIntBits(dark()) + "|" + (System.currentTimeMillis() / 60000L);
    }
    /**
     * Crypto card: title and staleness, then one row per active coin 52 apart with glyph, name,
     * price and a pill with the change when it is known.
     */
    private void drawPrices(Canvas c, RectF b) {
        float left = b.left + 34f * k, right = b.right - 34f * k;
        refreshDrawerText();

        c.drawText(Ui.tr("Cotações", "Crypto"), left, b.top + 54f * k, cardTitle);
        c.drawText(staleText, right, b.top + 54f * k, cardDimRight);

        float cap = Ui.cap(cardText);
        int[] coins = HomeData.active();
        for(int r = 0; r < coins.length; r++) {
            int i = coins[r];
            float y = b.top + (110 + r * 52) * k;
            float logoY = y - cap / 2f;
            float textW = Glyphs.width(getContext(), HomeData.COINS[i], cap);
            Glyphs.coin(getContext(), c, HomeData.COINS[i], left + 14f * k, logoY,
                    cap, tone(L_DIM, 0xCCFFFFFF));
            c.drawText(HomeData.coinName(i), left + 30f * k + Math.max(textW, 28f * k) / 2f,
                    y, cardText);
            c.drawText(priceText[i], right - 128f * k, y, pricePaint);

            double d = data.changes[i];
            if(!Double.isNaN(d)) {
                int tint = tone(d >= 0 ? 0xFF248A3D : 0xFFD70015,
                        d >= 0 ? UP_COLOR : DOWN_COLOR);
                tmp.set(right - 108f * k, logoY - 17f * k, right, logoY + 17f * k);
                fill.setShader(null);
                fill.setColor(Ui.alpha(tint, 0.2f));
                c.drawRoundRect(tmp, 17f * k, 17f * k, fill);
                changePaint.setColor(tint);
                c.drawText(changeText[i], tmp.centerX(), logoY + Ui.halfCap(changePaint), changePaint);
            }
        }
    }

    private void retarget(boolean snap) {
        // Every focus family gets a target; only the focused zone's cell is lit.
        boolean tiles = aim(tileFocus, !sheetOpen && zone == Z_SHELF ? shelfIndex : -1, snap);
        boolean status = aim(statusFocus, !sheetOpen && zone == Z_STATUS ? statusIndex : -1, snap);
        boolean drawer = aim(drawerFocus, !sheetOpen && zone == Z_DRAWER ? drawerIndex : -1, snap);
        // contDirty also takes snap, so a snapped retarget always repaints the continue row.
        contDirty |= aim(contFocus, !sheetOpen && zone == Z_CONT ? contIndex : -1, snap) || snap;
        boolean heroTarget = !sheetOpen && zone == Z_HERO;
        boolean heroGrew = heroFocus.target != (heroTarget ? 1f : 0f);
        heroFocus.target = heroTarget ? 1f : 0f;
        if(snap) heroFocus.snap(heroFocus.target);

        // The top row and cards follow the same rule.
        boolean top = aim(topFocus, !sheetOpen && zone == Z_TOP ? topIndex : -1, snap);
        boolean cards = aim(cardFocus, !sheetOpen && zone == Z_CARDS ? cardIndex : -1, snap);
        // Layers repaint on a snap or any changed target; the hero layer also repaints when
        // top-row or card focus moves, since both draw there.
        tilesDirty |= snap || tiles;
        statusDirty |= snap || status || top;
        heroDirty |= snap || cards || top || heroGrew;
        drawerDirty |= snap || drawer;
        spoken.focusMoved();
    }

    // Points the spring at index to 1 and the rest to 0; tells whether any target changed.
    private static boolean aim(Spring[] springs, int index, boolean snap) {
        boolean changed = false;
        for(int i = 0; i < springs.length; i++) {
            float target = i == index ? 1f : 0f;
            changed |= springs[i].target != target;
            springs[i].target = target;
            if(snap) springs[i].snap(target);
        }
        return changed;
    }

    // ── Sheet ─────────────────────────────────────────────────────────
    private void setOthers(List<HomeApps.Item> others) {
        // New grid list: fresh springs, label cache cleared, index clamped and focus snapped.
        this.others = others;
        gridFocus = new Spring[others.size()];
        for(int i = 0; i < gridFocus.length; i++) gridFocus[i] = new Spring(0.3f, 0.82f, 0f);
        gridLabels = null;
        gridIndex = Math.min(gridIndex, Math.max(0, others.size() - 1));
        retargetGrid(true);
        gridDirty = true;
    }

    /**
     * Opens at the first cell, scrolled to the top; the home's focus dims beneath it.
     */
    private void openSheet() {
        sheetOpen = true;
        gridIndex = 0;
        scroll.snap(0);
        retargetGrid(true);
        retarget(false); // No cell glows beside the surface that covers it.
        sheet.target = 1;
        gridDirty = true;
    }

    private void closeSheet() {
        sheetOpen = false;
        sheet.target = 0;
        retarget(false); // The cell beneath comes forward as the surface leaves.
    }

    /**
     * Lights only the focused cell while the sheet is open. Scroll example: 23 apps make 5 rows
     * with 3 visible; focusing index 17 (row 3) with top 0 moves top to 1, within 0..2.
     */
    private void retargetGrid(boolean snap) {
        for(int i = 0; i < gridFocus.length; i++) {
            gridFocus[i].target = sheetOpen && i == gridIndex ? 1f : 0f;
            if(snap) gridFocus[i].snap(gridFocus[i].target);
        }
        // Five columns; scroll so the focused row stays within three visible rows.
        int rows = Math.max(1, (others.size() + COLUMNS - 1) / COLUMNS);
        int visible = Math.min(rows, VISIBLE_ROWS);
        int row = gridIndex / COLUMNS;
        float top = scroll.target;
        if(row < top) top = row;
        else if(row > top + visible - 1f) top = row - visible + 1;
        scroll.target = Math.max(0f, Math.min(rows - visible, top));
        if(snap) scroll.snap(scroll.target);
        spoken.focusMoved();
    }

    /**
     * Dims the screen, then draws the title and each visible cell, all raised by scroll rows.
     */
    private void drawSheet(Canvas c) {
        c.drawColor(0xA8000000);

        float rise = scroll.value * GRID_ROW * k;

        c.drawText(Ui.tr("Todos os Apps", "All Apps"),
                w / 2f, 124f * k - rise, sheetTitle);

        int count = others.size();
        if(gridLabels == null || gridLabels.length != count) {
            gridLabels = new String[count];
            for(int i = 0; i < count; i++)
                gridLabels[i] = TextUtils.ellipsize(others.get(i).label, gridLabel,
                        290f * k, TextUtils.TruncateAt.END).toString();
        }

        float gridX = 130f * k;
        float gridY = GRID_TOP * k;
        for(int i = 0; i < count; i++) {
            int r = i / COLUMNS, col = i % COLUMNS;
            float y = gridY + r * GRID_ROW * k - rise;
            // Only rows that can be seen are drawn.
            if(y > h || y + GRID_ROW * k < 0) continue;

            float x = gridX + col * (GRID_W + GRID_GAP) * k;
            gridCell.set(x, y, x + GRID_W * k, y + GRID_H * k);
            float f = gridFocus[i].value;
            drawCard(c, others.get(i).tile, gridCell, GRID_RADIUS * k, f, 0.08f);
            // cell holds the scaled rect drawCard just drew; it is saved for the menu anchor and
            // launch.
            if(sheetOpen && i == gridIndex) focusedCell.set(cell);
            gridLabel.setColor(blend(0x99FFFFFF, 0xFFFFFFFF, Ui.clamp(f)));
            c.drawText(gridLabels[i], gridCell.centerX(),
                    gridCell.bottom + (40f + 6f * f) * k, gridLabel);
        }
    }

    // One drawing act for every card: focus grows the card, drops a shadow
    // under it, washes a sheen over it and lights its rim.
    private void drawCard(Canvas c, Bitmap art, RectF rect,
                                 float radius, float weight, float grow) {
        // Weight 1 with grow 0.08 scales a 300×169 card to 324×182.5.
        float scale = 1f + grow * weight;
        float cx = rect.centerX(), cy = rect.centerY();
        cell.set(cx - rect.width() * scale / 2f, cy - rect.height() * scale / 2f,
                cx + rect.width() * scale / 2f, cy + rect.height() * scale / 2f);
        float r = radius * scale;
        float alpha = Ui.clamp(weight);
        if(weight > 0.01f) {
            tmp.set(cell);
            tmp.offset(0, 16f * k * weight);
            shadow.setColor(Ui.alpha(0xFF000000, 0.55f * alpha));
            shadows.draw(c, tmp, r, SHADOW_BLUR * k, shadow);
        }
        if(art != null) HomeView.this.roundImage(c, art, cell, r);
        if(weight > 0.01f) {
            float h = rect.height();
            if(cardSheen == null || cardSheenH != h) {
                cardSheen = new android.graphics.LinearGradient(0, -h / 2f, 0, 0,
                        0x1AFFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP);
                cardSheenH = h;
            }
            int was = c.save();
            c.translate(cx, cy);
            c.scale(scale, scale);
            tmp.set(-rect.width() / 2f, -h / 2f,
                    rect.width() / 2f, h / 2f);
            sheen.setShader(cardSheen);
            sheen.setAlpha(Math.round(255 * alpha));
            c.drawRoundRect(tmp, radius, radius, sheen);
            sheen.setAlpha(255);
            c.restoreToCount(was);
        }
        if(alpha < 0.99f) {
            // Unfocused cards sit under a faint dark veil.
            veil.setColor(Ui.alpha(0xFF000000, 0.08f * (1f - alpha)));
            c.drawRoundRect(cell, r, r, veil);
        }

        border.setColor(0x14FFFFFF);
        c.drawRoundRect(cell, r, r, border);

        if(weight > 0.01f) {
            rim.setShader(null);
            rim.setColor(Ui.alpha(0xFFFFFFFF, 0.40f * alpha));
            rim.setStrokeWidth(1.5f * k);
            c.drawRoundRect(cell, r, r, rim);
            rim.setStrokeWidth(2.5f * k);
        }
    }

    /**
     * Queues the message and announces it right away; tickToast shows it in turn.
     */
    void showToast(String message) {
        toasts.add(message);
        announceForAccessibility(message);
        wake();
    }
    /**
     * Retires the toast after TOAST_MS and lays out the next queued one; the layer needs
     * repainting only in its first 350 ms and after 5550 ms, while it fades.
     */
    private boolean tickToast(long now) {
        boolean live = false;
        if(toast != null && now - toastAt > TOAST_MS) { toast = null; toastLayer.invalidate(); }
        // toastPaint exists only after onSizeChanged, so queued toasts wait for it.
        if(toast == null && toastPaint != null) {
            String next = toasts.poll();
            if(next != null) { toast = layout(next); toastAt = now; }
        }
        if(toast != null) {
            long age = now - toastAt;
            // The layer only needs redrawing while the toast fades in or out.
            live = age < 350 || age > 5550;
            if(live) toastLayer.invalidate();
        }
        return live;
    }

    private void drawToast(Canvas c) {
        if(toast == null) return;
        float age = (SystemClock.uptimeMillis() - toastAt) / 1000f;
        // Fades in over 0.3 s and out over the last 0.4 s of six; at 5.8 s alpha is 0.5, and it
        // slides down 16k while fading in.
        float alpha = Math.min(Ui.clamp(age / 0.3f), Ui.clamp((6f - age) / 0.4f));
        if(alpha <= 0) return;

        float pad = 28f * k, padV = 18f * k, icon = 26f * k;
        float iconW = Symbols.width(getContext(), "bell", icon);
        float contentW = iconW + 16f * k + toast.getWidth();
        float contentH = toast.getHeight();
        float slide = (1f - alpha) * 16f * k;
        tmp.set((w - contentW) / 2f - pad, 64f * k - slide,
                (w + contentW) / 2f + pad,
                64f * k + contentH + 2 * padV - slide);
        int save = c.saveLayerAlpha(tmp.left - 4, tmp.top - 4, tmp.right + 4,
                tmp.bottom + 4, Math.round(alpha * 255));

        scene.glass(c, tmp, Math.min(tmp.height() / 2f, 32f * k),
                SMOKE, 0.55f, 0, 0f, 0.02f, 1f);

        Symbols.draw(getContext(), c, "bell", tmp.left + pad + iconW / 2f,
                tmp.centerY(), icon, 0xEBFFFFFF);
        c.translate(tmp.left + pad + iconW + 16f * k, tmp.top + padV);
        toast.draw(c);
        c.restoreToCount(save);
    }

    /**
     * Wraps at the text's own width up to 720k, at most two lines with an ellipsis.
     */
    private StaticLayout layout(String text) {
        int wrap = (int) Math.min(Math.round(720f * k),
                Math.ceil(Layout.getDesiredWidth(text, toastPaint)));
        return StaticLayout.Builder.obtain(text, 0, text.length(), toastPaint,
                Math.max(1, wrap)).setMaxLines(2).setEllipsize(TextUtils.TruncateAt.END).build();
    }

    /**
     * Loads every list in the background and applies them together on the main thread.
     */
    private void reload() {
        Context app = getContext().getApplicationContext();
        LOADER.execute(() -> {
            List<HomeApps.Item> shelf = HomeApps.shelf(app, true);
            List<HomeApps.Item> status = statusList(app);
            List<HomeApps.Item> drawer = drawerList(app);
            List<HomeApps.Item> grid = HomeApps.others(app);
            Images.init(app);
            List<Continue.Item> cont = Continue.settle(app);
            handler.post(() -> {
                setContinue(cont);
                setShelf(shelf);
                setStatusItems(status);
                setDrawerItems(drawer);
                if(!sheetOpen) setOthers(grid); // The open sheet keeps its list.
            });
        });
    }

    /**
     * Key handler; returns true for keys it consumes. While reordering, reorderKey takes all keys.
     */
    boolean onKey(KeyEvent e) {
        wake();
        boolean down = e.getAction() == KeyEvent.ACTION_DOWN;
        if(reordering) return reorderKey(e, down);
        int key = e.getKeyCode();
        // Any other key press cancels a pending confirm hold.
        if(down && key != KeyEvent.KEYCODE_DPAD_CENTER && key != KeyEvent.KEYCODE_ENTER
                && key != KeyEvent.KEYCODE_NUMPAD_ENTER) {
            holdArmed = false; handler.removeCallbacks(holdStart);
        }
        switch(key) {
            case KeyEvent.KEYCODE_DPAD_UP: if(down) move(0, -1); return true;
            case KeyEvent.KEYCODE_DPAD_DOWN: if(down) move(0, 1); return true;
            case KeyEvent.KEYCODE_DPAD_LEFT: if(down) move(-1, 0); return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT: if(down) move(1, 0); return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
                if(down) {
                    // The first press arms a hold when the focus has a menu; a repeat flagged as
                    // long press can open it too, whichever comes first, since appMenu disarms.
                    if(e.getRepeatCount() == 0) {
                        okDown = true; okHeld = false;
                        handler.removeCallbacks(holdStart);
                        holdArmed = canHold();
                        if(holdArmed) handler.postDelayed(holdStart, HOLD_MS);
                    } else if(okDown && holdArmed && e.isLongPress()) appMenu();
                } else {
                    holdArmed = false; handler.removeCallbacks(holdStart);
                    // Release activates only for a press begun here, not used by the hold, not
                    // canceled, and when spoken allows the click.
                    if(okDown && !okHeld && !e.isCanceled() && spoken.keyClick()) activate();
                    okHeld = false; okDown = false;
                }
                return true;
            case KeyEvent.KEYCODE_BACK:
                // Back acts on release, and only if its press began here.
                if(down) { if(e.getRepeatCount() == 0) backDown = true; }
                else { if(backDown && !e.isCanceled()) back(); backDown = false; }
                return true;
        }
        return false;
    }

    /**
     * Back closes the sheet, then the drawer or continue, otherwise returns focus to the shelf.
     */
    private void back() {
        if(sheetOpen) closeSheet();
        else if(zone == Z_DRAWER || zone == WIDGETS) { closeDrawer(); retarget(false); }
        else if(zone == Z_CONT) { closeCont(); retarget(false); }
        else if(zone == Z_SHELF) return; // Already on the shelf: nothing to go back to.
        else { zone = Z_SHELF; retarget(false); }
        click.move();
    }

    @Override
    public AccessibilityNodeProvider getAccessibilityNodeProvider() {
        return spoken;
    }

    /**
     * Node ids in reading order; while the sheet is open, only its cells.
     */
    private void a11yItems(List<Integer> ids) {
        if (sheetOpen) {
            for (int i = 0; i < others.size(); i++) ids.add(a11yId(GRID, i));
            return;
        }
        // Top-row buttons; the first three only while picks are on.
        for (int i = picksOn() ? 0 : 3, n = lightButtons.size() + 3;
                i < n; i++) {
            ids.add(a11yId(Z_TOP, i));
        }
        for (int i = 0, n = Math.min(3, cards.size()); i < n; i++) ids.add(a11yId(Z_CARDS, i));
        for (int i = 0; i < shelf.size(); i++) ids.add(a11yId(Z_SHELF, i));
        for (int i = 0; i < contItems.size(); i++) ids.add(a11yId(Z_CONT, i));
        for (int i = 0; i < drawerItems.size(); i++) ids.add(a11yId(Z_DRAWER, i));
        // Widgets are only listed while the drawer is open.
        if (drawerOpen) {
            if (Prefs.weather()) ids.add(a11yId(WIDGETS, 0));
            if (Prefs.quotes() && HomeData.active().length > 0) ids.add(a11yId(WIDGETS, 1));
        }
    }

    /**
     * D-pad within the current zone; each branch either returns with nothing changed or sets zone
     * and index, and then retarget and click.move() follow.
     */
    private void move(int dx, int dy) {
        if (sheetOpen) {
            moveGrid(dx, dy);
            return;
        }
        // The light buttons take the move first when they can.
        if (moveLight(dx, dy)) return;

        switch (zone) {
        // STATUS ROW. Left/right walk the buttons; Down reaches the hero button or the shelf.
        case Z_STATUS:
            if (dx != 0) {
                int n = statusItems.size();
                int nt = Math.max(0, Math.min(n - 1, statusIndex + dx));
                if (nt == statusIndex) return;
                statusIndex = nt;
            } else if (dy > 0) {
                if (hero != null && hero.button) zone = Z_HERO;
                else { zone = Z_SHELF; if (!shelf.isEmpty()) shelfIndex = nearest(tileRects, statusRects[statusIndex].centerX()); }
            } else return;
            break;

        // HERO BUTTON. Left/right browse the picks.
        case Z_HERO: {
            if (dx != 0) {
                if (!browse(dx)) return; // nothing to browse to
            } else if (dy < 0) {
                if (statusItems.isEmpty()) return;
                zone = Z_STATUS; statusIndex = 0;
            } else { zone = Z_SHELF; }
            break;
        }

        // SHELF. Left/right walk apps; Up goes to the hero or status row, Down opens the rows below.
        case Z_SHELF: {
            if (dx != 0) {
                int nt = Math.max(0, Math.min(shelf.size() - 1, shelfIndex + dx));
                if (nt == shelfIndex) return;
                shelfIndex = nt;
            } else if (dy < 0) {
                if (hero != null && hero.button) zone = Z_HERO;
                else if (!statusItems.isEmpty()) { zone = Z_STATUS; statusIndex = shelf.isEmpty() ? 0 : nearest(statusRects, tileRects[shelfIndex].centerX()); }
                else return;
            } else {
                // Down opens continue when it has items, else the drawer.
                if (!contItems.isEmpty()) openCont();
                else if (!drawerItems.isEmpty()) openDrawer();
                else return;
            }
            break;
        }

        // WIDGETS. Left/right walk the active widgets; Up returns to the drawer.
        case WIDGETS: {
            List<Integer> active = widgets();
            int at = active.indexOf(widgetIndex);
            // Up, or a widget no longer shown, returns to the drawer.
            if (dy < 0 || at < 0) zone = Z_DRAWER;
            else {
                if (dx == 0) return;
                int t = at + dx;
                if (t < 0 || t >= active.size()) return;
                widgetIndex = active.get(t);
            }
            break;
        }

        // CONTINUE WATCHING.
        case Z_CONT: {
            if (dx != 0) {
                int n = contItems.size();
                int nt = Math.max(0, Math.min(n - 1, contIndex + dx));
                if (nt == contIndex) return;
                contIndex = nt;
            } else if (dy < 0) {
                closeCont();
            } else {
                if (drawerItems.isEmpty()) return;
                openDrawer();
            }
            break;
        }

        // DRAWER, and any other zone.
        default: {
            if (dx != 0) {
                int n = drawerItems.size();
                int nt = Math.max(0, Math.min(n - 1, drawerIndex + dx));
                if (nt == drawerIndex) return;
                drawerIndex = nt;
            } else if (dy < 0) {
                // Up from the drawer goes to the continue row when there is one, leaving it open.
                if (!contItems.isEmpty()) {
                    drawerOpen = false;
                    drawer.target = 0f;
                    for (Spring s : drawerFocus) s.snap(0f);
                    drawerDirty = true;
                    zone = Z_CONT;
                    contIndex = nearest(contRects, drawerRects[drawerIndex].centerX());
                } else closeDrawer();
            } else {
                // Widgets are only reachable by focus under TalkBack.
                if (!talkBack() || widgets().isEmpty()) return;
                zone = WIDGETS; widgetIndex = widgets().get(0);
            }
            break;
        }
        }

        retarget(false);
        click.move();
    }

    /**
     * Index of the rect whose center is horizontally closest; ties keep the lower index and an
     * empty array gives 0.
     */
    private static int nearest(RectF[] rects, float centerX) {
        float best = Float.MAX_VALUE; int bi = 0;
        for (int i = 0; i < rects.length; i++) {
            float d = Math.abs(rects[i].centerX() - centerX);
            if (d < best) { best = d; bi = i; }
        }
        return bi;
    }

    /**
     * Example with 23 apps: index 21 (row 4, col 1) going up gives 16; index 19 (row 3, col 4)
     * going down gives min(22, 24) = 22, the last cell.
     */
    private void moveGrid(int dx, int dy) {
        int n = others.size();
        if (n == 0) return;
        // Five-column grid: left/right stay within the row, up/down keep the column.
        int row = gridIndex / COLUMNS, col = gridIndex % COLUMNS;
        int rows = (n + COLUMNS - 1) / COLUMNS;
        int t = gridIndex;
        if (dx != 0) {
            t = gridIndex + dx;
            if (t < 0 || t >= n || t / COLUMNS != row) return;
        } else {
            int nr = row + dy;
            if (nr < 0 || nr >= rows) return;
            t = Math.min(n - 1, nr * COLUMNS + col);
        }
        if (t == gridIndex) return;
        gridIndex = t;
        retargetGrid(false);
        click.move();
        gridDirty = true;
    }

    /**
     * Opens the focused item by zone: hero and cards open details, continue resumes through a deep
     * link, and app-like items go to HomeApps.open, with a toast on failure.
     */
    private void activate() {
        wake();
        // OK during a reorder drops the held tile.
        if (reordering) { dropReorder(); return; }
        if (!sheetOpen && zone == WIDGETS) return; // passive: nothing to open or launch
        HomeApps.Item item;
        RectF focus;
        if (sheetOpen) {
            if (others.isEmpty()) return;
            item = others.get(gridIndex);
            focus = focusedCell;
        } else if (zone == Z_HERO) {
            Recs.Pick p = currentPick();
            if (p == null) return;
            click.open();
            DetailActivity.open(getContext(), p.kind, p.id);
            return;
        } else if (zone == Z_CONT) {
            if (contIndex >= contItems.size()) return;
            click.open();
            Continue.Item c = contItems.get(contIndex);
            // Recorded as opened before the launch.
            Continue.opened(getContext(), c.kind, c.id, c.name, c.backdrop, c.runtime, c.pkg, c.url);
            if (!DeepLinks.open(getContext(), c.pkg, c.url)) {
                RemoteKeys.run(getContext(), c.pkg); // fallback when the deep link fails
            }
            return;
        } else if (zone == Z_STATUS) {
            if (statusItems.isEmpty()) return;
            item = statusItems.get(statusIndex);
            focus = statusRects[statusIndex];
        } else if (zone == Z_DRAWER) {
            if (drawerItems.isEmpty()) return;
            item = drawerItems.get(drawerIndex);
            focus = drawerRects[drawerIndex];
        } else if (zone == Z_TOP) {
            // The first three top-row slots are tabs; the rest are light buttons.
            if (topIndex < 3) { selectTab(topIndex); return; }
            item = lightButtons.get(topIndex - 3);
            focus = topRects[topIndex];
        } else if (zone == Z_CARDS) {
            Recs.Pick p = cardIndex < cards.size() ? cards.get(cardIndex) : null;
            if (p == null) return;
            click.open();
            DetailActivity.open(getContext(), p.kind, p.id);
            return;
        } else {
            if (shelf.isEmpty()) return;
            item = shelf.get(shelfIndex);
            focus = tileRects[shelfIndex];
        }
        click.open();
        // All Apps opens the app grid; Inputs opens the drawer with focus on its first input.
        if (item.kind == HomeApps.ALL_APPS) { openSheet(); return; }
        if (item.kind == HomeApps.INPUTS) {
            openDrawer();
            for (int i = 0; i < drawerItems.size(); i++) {
                if (drawerItems.get(i).kind == HomeApps.INPUT) { drawerIndex = i; break; }
            }
            retarget(false); // refresh focus targets
            return;
        }
        if (!HomeApps.open(activity, item, this,
                Math.round(focus.left), Math.round(focus.top),
                Math.round(focus.width()), Math.round(focus.height()))) {
            showToast(Ui.tr("Não deu para abrir ", "Couldn't open ") + item.label + ".");
        }
    }

    /** Whether the focused shelf tile is an app that can be moved. */
    private boolean canReorder() {
        if (sheetOpen || zone != Z_SHELF || shelfIndex >= shelf.size() || shelf.size() < 2) return false;
        HomeApps.Item it = shelf.get(shelfIndex);
        return it.kind == HomeApps.APP && it.pkg != null;
    }

    /** The app under the focus (shelf or open grid), or null when there is nothing to hold. */
    private HomeApps.Item heldApp() {
        HomeApps.Item it = null;
        if (sheetOpen) {
            if (gridIndex < others.size()) it = others.get(gridIndex);
        } else if (zone == Z_SHELF && shelfIndex < shelf.size()) {
            it = shelf.get(shelfIndex);
        }
        return (it != null && it.kind == HomeApps.APP && it.pkg != null) ? it : null;
    }

    /** Whether OK can open an option menu for the focused shelf, grid, or Continue item. */
    private boolean canHold() {
        return heldApp() != null
                || (!sheetOpen && zone == Z_CONT && contIndex < contItems.size());
    }

    /** Opens the long-press menu for the focused app or Continue item. */
    private void appMenu() {
        handler.removeCallbacks(holdStart); // it fired, so the press is spent
        holdArmed = false;
        if (!sheetOpen && zone == Z_CONT) { contMenu(); return; }
        HomeApps.Item it = heldApp();
        if (reordering || it == null) return;
        okHeld = true;

        // Options are built as parallel label and action lists so the chosen index runs its
        // action; Move is offered only on the shelf.
        boolean reorder = !sheetOpen && canReorder();
        List<String> labels = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        if (reorder) {
            labels.add(Ui.tr("Mover", "Move"));
            actions.add(this::startReorder);
        }
        labels.add(Ui.tr("Logo e cor", "Logo and color"));
        actions.add(() -> CustomTiles.edit(activity, it.pkg, it.label, this::reload));
        labels.add(Ui.tr("Configurações do app", "App settings"));
        actions.add(() -> {
            try {
                activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + it.pkg)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (Exception e) {
                showToast(Ui.tr("Esta TV não abre os ajustes do app.",
                        "This TV can't open the app's settings."));
            }
        });
        labels.add(Ui.tr("Sair", "Close"));
        actions.add(() -> { });

        // Anchor in window coordinates.
        RectF r = sheetOpen ? focusedCell : tileRects[shelfIndex];
        int[] loc = new int[2];
        getLocationInWindow(loc);
        Rect anchor = new Rect(
                Math.round(r.left) + loc[0], Math.round(r.top) + loc[1],
                Math.round(r.right) + loc[0], Math.round(r.bottom) + loc[1]);
        click.open();
        TvUi.popover(activity, this, anchor, it.label, labels.toArray(new String[0]),
                i -> actions.get(i).run(), night < 0.5f);
    }

    /** Lifts the focused shelf tile so it can be moved with left/right. */
    private void startReorder() {
        handler.removeCallbacks(holdStart); // hold has done its job
        holdArmed = false;
        // Saves the shelf order for Back and lifts the focused tile.
        if (reordering || !canReorder()) return;
        wake();
        okHeld = true;
        reorderAnim = true;
        reordering = true;
        reorderOrigin = new ArrayList<>(shelf); // where it came from, in case back cancels
        liftIndex = shelfIndex;
        reorderAt = SystemClock.uptimeMillis();
        moveLift.target = 1f;
        click.open();
        showToast(Ui.tr("← → para mover · OK para soltar · Voltar para cancelar",
                "← → to move · OK to drop · Back to cancel"));
        retarget(false);
    }

    /** Held-icon keys. Only D-pad moves, OK and Back are handled. */
    private boolean reorderKey(KeyEvent e, boolean down) {
        switch (e.getKeyCode()) {
        case KeyEvent.KEYCODE_DPAD_LEFT:
        case KeyEvent.KEYCODE_DPAD_RIGHT: if (down) shiftReorder(e.getKeyCode()
                == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : 1); return true;
        case KeyEvent.KEYCODE_DPAD_UP:
        case KeyEvent.KEYCODE_DPAD_DOWN: return true; // consumed so focus stays on the held tile
        case KeyEvent.KEYCODE_DPAD_CENTER:
        case KeyEvent.KEYCODE_NUMPAD_ENTER:
        case KeyEvent.KEYCODE_ENTER: if (down && e.getRepeatCount() == 0) {
            okHeld = false; okDown = false; dropReorder();
        } else if (!down) {
            okHeld = false; okDown = false;
        } return true;
        case KeyEvent.KEYCODE_BACK: if (down) {
            if (e.getRepeatCount() == 0) backDown = true;
        } else { if (backDown && !e.isCanceled()) { cancelReorder(false); click.move(); }
            backDown = false;
        } return true;
        default: return false;
        }
    }

    /** Swaps the held app with its neighbour. Left/right only. */
    private void shiftReorder(int dir) {
        // With k 1 tiles sit 318 apart: moving from 1 to 2 gives swing −318, so the held tile, now
        // drawn at slot 2, starts 318 to the left and springs to 0 while its neighbour does the
        // reverse.
        int from = shelfIndex, to = from + dir;
        if (to < 0 || to >= shelf.size()) return;
        HomeApps.Item held = shelf.get(from);
        shelf.set(from, shelf.get(to));
        shelf.set(to, held);
        // The springs follow their tiles, and the slides are offset so both tiles
        // animate from their old screen positions.
        Spring tf = tileFocus[from]; tileFocus[from] = tileFocus[to]; tileFocus[to] = tf;
        Spring ts = tileSlide[from]; tileSlide[from] = tileSlide[to]; tileSlide[to] = ts;
        float swing = tileRects[from].left - tileRects[to].left;
        tileSlide[to].value += swing;
        tileSlide[from].value -= swing;
        if (tileShaders.length == shelf.size()) {
            LinearGradient s = tileShaders[from];
            tileShaders[from] = tileShaders[to];
            tileShaders[to] = s;
        }
        liftIndex = to;            // the lift follows it to its new slot
        shelfIndex = to;           // the cursor stays on the app
        reorderAnim = true;
        wake();
        retarget(false);
        click.move();
    }

    /** Drops the held tile and saves the shelf order if it changed. */
    private void dropReorder() {
        if (!reordering) return;
        reordering = false;
        moveLift.target = 0f;
        boolean changed = false;
        // Compares by identity; items only move, so any difference means a new order.
        for (int i = 0; i < shelf.size() && !changed; i++) changed = shelf.get(i) != reorderOrigin.get(i);
        reorderOrigin = null;
        click.open();
        retarget(false);
        if (!changed) return;
        List<String> shown = new ArrayList<>();
        for (HomeApps.Item it : shelf) shown.add(it.pkg);
        // Write the new order into the saved slots of the shown apps; other entries keep
        // their places. If not all shown apps are saved, the shown order goes first.
        Context app = getContext().getApplicationContext();
        // Example: saved [a, x, b] with shown order [b, a] becomes [b, x, a].
        LOADER.execute(() -> {
            List<String> full = HomeApps.shelfPackages(app);
            List<String> next = new ArrayList<>(full);
            int placed = 0;
            for (int i = 0; i < next.size() && placed < shown.size(); i++) {
                if (shown.contains(next.get(i))) next.set(i, shown.get(placed++));
            }
            if (placed < shown.size()) {
                next = new ArrayList<>(shown);
                for (String p : full) if (!shown.contains(p)) next.add(p);
            }
            List<String> fresh = next;
            handler.post(() -> Prefs.setShelf(fresh));
        });
    }

    /** Back during reorder: every icon springs to where it started, nothing is written. */
    private void cancelReorder(boolean immediate) {
        // Puts tiles back in origin order, each keeping its springs and sliding from where it is
        // now; immediate also snaps every spring and ends the animation.
        if (!reordering && !reorderAnim) return;
        if (reordering) {
            reordering = false;
            moveLift.target = 0f;
            int n = shelf.size();
            // Restores only when the shelf size still matches the origin.
            if (reorderOrigin != null && reorderOrigin.size() == n) {
                HomeApps.Item held = shelf.get(shelfIndex);
                Spring[] tf = new Spring[n], ts = new Spring[n];
                LinearGradient[] ns = tileShaders.length == n ? new LinearGradient[n] : tileShaders;
                for (int i = 0; i < n; i++) {
                    // Tile i goes back to its original slot, keeping its springs and
                    // offsetting its slide so it animates from where it is now.
                    int pos = shelf.indexOf(reorderOrigin.get(i));
                    tf[i] = tileFocus[pos];
                    ts[i] = tileSlide[pos];
                    ts[i].value += tileRects[pos].left - tileRects[i].left;
                    if (ns != tileShaders) ns[i] = tileShaders[pos];
                }
                shelf = reorderOrigin; tileFocus = tf; tileSlide = ts; tileShaders = ns;
                liftIndex = shelfIndex = shelf.indexOf(held);
            }
            reorderOrigin = null;
            retarget(immediate);
        }
        if (immediate) {
            moveLift.snap(0f);
            for (Spring s : tileSlide) s.snap(0f);
            wiggle = 0f;
            liftIndex = -1;
            reorderAnim = false;
            tilesDirty = true;
        } else wake();
    }

    /** Steps the reorder springs and wiggle; returns whether they are still animating. */
    private boolean stepReorder(float dt, long now) {
        boolean animating = step(tileSlide, dt); // swap spring-back
        animating |= moveLift.step(dt);
        // At 75 ms the sine is 1, so the tile leans WIGGLE_DEG; the wiggle keeps frames running
        // while lifted.
        if (reordering || moveLift.value > 0.001f) {
            // ±1.5 unit wiggle with a 300 ms period, computed from uptime.
            wiggle = (float) Math.sin((now - reorderAt) * (2 * Math.PI / WIGGLE_MS)) * WIGGLE_DEG;
            animating = true;
        } else {
            wiggle = 0f;
        }
        reorderAnim = animating;
        return animating;
    }

    /**
     * Spoken text per node; the id decodes as zone = (id − 1) / 1000 and index = (id − 1) % 1000,
     * so 2001 is shelf tile 0.
     */
    private String a11yText(int node) {
        int v = node - 1, zone = v / 1000, index = v % 1000;
        switch (zone) {
            case Z_SHELF:
                if (reordering && index == shelfIndex)
                    return Ui.tr("Movendo ", "Moving ", "Moviendo ") + label(shelf, index)
                        + Ui.tr(", posi\u00e7\u00e3o ", ", position ", ", posici\u00f3n ")
                        + (index + 1) + Ui.tr(" de ", " of ") + shelf.size();
                return label(shelf, index);
            case Z_DRAWER: return label(drawerItems, index);
            case Z_CARDS: return index < cards.size() ? pickText(cards.get(index)) : "";
            case WIDGETS: return index == 0 ? weatherText() : quotesText();
            case GRID:
                if (index >= others.size()) return "";
                return label(others, index) + ", " + (index + 1)
                    + Ui.tr(" de ", " of ") + others.size();
            case Z_CONT:
                if (index >= contItems.size()) return "";
                return contItems.get(index).name
                    + Ui.tr(", continuar assistindo, ", ", continue watching, ")
                    + Math.round(contItems.get(index).progress() * 100) + "%";
            case Z_TOP:
                if (index >= 3) return label(lightButtons, index - 3);
                return tabs()[index] + Ui.tr(", aba ", ", tab ") + (index + 1)
                    + Ui.tr(" de 3", " of 3");
            default: return "";
        }
    }

    /** Screen rect of a virtual node, with its layer's offset, clamped to a strip at the screen edges. */
    private boolean a11yBounds(int node, Rect out) {
        int v = node - 1, zone = v / 1000, index = v % 1000;
        float ty;
        switch (zone) {
            case Z_SHELF:
                if (index >= tileRects.length) return false;
                a11yRect.set(tileRects[index]);
                ty = tiles.getTranslationY(); break;
            case Z_DRAWER:
                if (index >= drawerRects.length) return false;
                a11yRect.set(drawerRects[index]);
                ty = drawerOpen ? 0f : h; break;
            case Z_CARDS:
                if (index >= Math.min(3, cards.size())) return false;
                a11yRect.set(cardRects[index]); ty = heroLayer.getTranslationY(); break;
            case Z_TOP:
                if (index >= 3 + lightButtons.size()) return false;
                a11yRect.set(topRects[index]);
                ty = (index < 3 ? heroLayer : status).getTranslationY();
                break;
            case Z_CONT:
                if (index >= contRects.length) return false;
                a11yRect.set(contRects[index]); ty = contLayer.getTranslationY(); break;
            case GRID:
                if (!sheetOpen || index >= others.size()) return false;
                float left = 130f * k + index % COLUMNS * (GRID_W + GRID_GAP) * k;
                float top = GRID_TOP * k + (index / COLUMNS - scroll.target) * GRID_ROW * k;
                a11yRect.set(left, top, left + GRID_W * k, top + GRID_H * k);
                ty = 0f; break;
            case WIDGETS:
                if (!drawerOpen) return false;
                a11yRect.set(index == 0 ? weatherCard : quotesCard);
                ty = 0; break;
            default: return false;
        }
        // Nodes off screen are pinned to a 24k strip at the nearest edge so they keep nonzero
        // bounds; a closed drawer's tile shifted by h lands in the bottom strip.
        a11yRect.offset(0, ty);
        float edge = 24f * k;
        if (a11yRect.top >= h - edge) {
            a11yRect.set(a11yRect.left, h - edge, a11yRect.right, h);
        } else if (a11yRect.bottom <= edge) {
            a11yRect.set(a11yRect.left, 0f, a11yRect.right, edge);
        }
        a11yRect.round(out);
        return out.width() > 0 && out.height() > 0;
    }

    /** Current accessibility focus as a virtual id. */
    private int a11yFocused() {
        // -1 when the focused zone has nothing.
        if (sheetOpen) return others.isEmpty() ? -1 : a11yId(GRID, gridIndex);
        switch (zone) {
            case Z_SHELF: return shelf.isEmpty() ? -1 : a11yId(Z_SHELF, shelfIndex);
            case Z_DRAWER: return drawerItems.isEmpty() ? -1 : a11yId(Z_DRAWER, drawerIndex);
            case Z_TOP: return a11yId(Z_TOP, topIndex);
            case Z_CARDS: return cardIndex < cards.size() ? a11yId(Z_CARDS, cardIndex) : -1;
            case Z_CONT: return contItems.isEmpty() ? -1 : a11yId(Z_CONT, contIndex);
            case WIDGETS: return a11yId(WIDGETS, widgetIndex);
            default: return -1;
        }
    }

    /** Widgets shown in the open drawer: 0 weather, 1 quotes. */
    private List<Integer> widgets() {
        List<Integer> list = new ArrayList<>();
        if (!drawerOpen) return list;
        if (Prefs.weather()) list.add(0);
        if (Prefs.quotes() && HomeData.active().length > 0) list.add(1);
        return list;
    }

    /**
     * True when accessibility is on with at least one spoken-feedback service.
     */
    private boolean talkBack() {
        AccessibilityManager manager =
            (AccessibilityManager) getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
        return manager != null && manager.isEnabled()
            && !manager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_SPOKEN).isEmpty();
    }

    /** Moves the home's own focus to the virtual node the accessibility service focused. */
    private void a11yFocus(int node) {
        // Moves focus to the node the service focused, opening or closing surfaces as needed;
        // ignored while reordering or, outside the grid, while the sheet is open.
        wake();
        int v = node - 1, zone = v / 1000, index = v % 1000;
        if (zone == GRID) {
            if (sheetOpen && index < others.size()) {
                gridIndex = index;
                retargetGrid(false);
                gridDirty = true;
                click.move();
            }
            return;
        }
        if (sheetOpen || reordering) return;
        switch (zone) {
            case Z_SHELF:
                if (index >= shelf.size()) return;
                if (drawerOpen) closeDrawer();
                shelfIndex = index; break;
            case Z_DRAWER:
                if (index >= drawerItems.size()) return;
                if (!drawerOpen) openDrawer();
                drawerIndex = index; break;
            case Z_TOP:
                {
                    if (index >= 3 + lightButtons.size()) return;
                    if (index < 3 && !picksOn()) return;
                    if (drawerOpen) closeDrawer();
                    topIndex = index;
                    if (index < 3) selectTab(index);
                    break;
                }
            case Z_CARDS:
                if (index >= cards.size()) return;
                if (drawerOpen) closeDrawer();
                cardIndex = index; break;
            case WIDGETS:
                if (!widgets().contains(index)) return;
                widgetIndex = index; break;
            case Z_CONT:
                if (index >= contItems.size()) return;
                if (drawerOpen) { drawerOpen = false; drawer.target = 0f; }
                contIndex = index; cont.target = 1f; break;
            default: return;
        }
        this.zone = zone;
        retarget(false);
        click.move();
    }

    /**
     * Label, or empty text for an index out of range or a null label.
     */
    private static String label(List<HomeApps.Item> items, int index) {
        return index >= 0 && index < items.size() && items.get(index).label != null
            ? items.get(index).label : "";
    }

    /**
     * Title, meta and app name, skipping any missing part.
     */
    private static String pickText(Recs.Pick pick) {
        if (pick == null) return "";
        StringBuilder out = new StringBuilder(pick.title != null ? pick.title : "");
        if (pick.meta != null && !pick.meta.isEmpty())
            out.append(", ").append(pick.meta);
        String service = Recs.serviceName(pick);
        if (service != null && !service.isEmpty())
            out.append(". App: ").append(service);
        return out.toString();
    }

    /**
     * Spoken summary of the weather card.
     */
    private String weatherText() {
        StringBuilder out = new StringBuilder(Prefs.city().isEmpty()
            ? Ui.tr("Clima", "Weather") : Prefs.city());
        HomeData.Weather weather = data.weather;
        if (Double.isNaN(weather.temp))
            return out.append(". ").append(Ui.tr(
                "Sem dados do clima agora.", "No weather data right now.")).toString();
        out.append(". ").append(HomeData.degrees(weather.temp)).append(", ")
            .append(HomeData.condition(weather.code, weather.isDay))
            .append(Ui.tr(". M\u00e1xima ", ". High "))
            .append(HomeData.degrees(weather.max))
            .append(Ui.tr(", m\u00ednima ", ", low "))
            .append(HomeData.degrees(weather.min)).append('.');
        int hours = Math.min(6, weather.hours.size());
        if (hours > 0) out.append(Ui.tr(" Pr\u00f3ximas horas: ", " Next hours: "));
        for (int index = 0; index < hours; index++) {
            out.append(HomeData.hour(weather.hours.get(index))).append(' ')
                .append(HomeData.degrees(weather.hourTemp.get(index)))
                .append(index < hours - 1 ? ", " : ".");
        }
        if (weather.sunrise != 0)
            out.append(Ui.tr(" Nascer do sol ", " Sunrise "))
                .append(Ui.time(weather.sunrise)).append('.');
        if (weather.sunset != 0)
            out.append(Ui.tr(" P\u00f4r do sol ", " Sunset "))
                .append(Ui.time(weather.sunset)).append('.');
        return out.toString();
    }

    /**
     * Spoken summary of the crypto card, one sentence per coin.
     */
    private String quotesText() {
        StringBuilder out = new StringBuilder(Ui.tr("Cota\u00e7\u00f5es", "Crypto"));
        String stale = HomeData.staleness(data.pricesAt, 5 * 60_000L);
        out.append(", ").append(stale.isEmpty()
            ? Ui.tr("varia\u00e7\u00e3o em 24 h", "24h change")
            : Ui.tr("de ", "", "de ") + stale).append('.');
        for (int id : HomeData.active()) {
            out.append(' ').append(HomeData.coinName(id)).append(' ')
                .append(HomeData.brl(data.prices[id]));
            if (!Double.isNaN(data.changes[id]))
                out.append(", ").append(HomeData.change(data.changes[id]));
            out.append('.');
        }
        return out.toString();
    }

    /**
     * Tab pills from MARGIN sized to the wider of their two weights, round buttons right to left
     * from CONTENT_R, and one wide plus two tall cards. At k 1 buttons span 1596–1664, 1684–1752,
     * 1772–1840 and cards 80–1120, 1160–1480, 1520–1840.
     */
    private void layoutLight() {
        if (lTab == null) return;
        float px = 26f * k, y = L_TABBAR_TOP * k, h = L_TABBAR_H * k, x = MARGIN * k - px;
        for (int i = 0; i < 3; i++) {
            float w = Math.max(lTabOn.measureText(tabs()[i]), lTab.measureText(tabs()[i]));
            topRects[i].set(x, y, x + w + 2 * px, y + h);
            x = topRects[i].right + 4 * k;
        }
        float d = L_BUTTON * k; x = CONTENT_R * k; float cy = L_BUTTON_CY * k;
        for (int i = 2; i >= 0; i--) {
            topRects[3 + i].set(x - d, cy - d / 2, x, cy + d / 2);
            x -= d + L_BUTTON_GAP * k;
        }
        float top = L_CARDS_TOP * k, gap = L_CARD_GAP * k, gutter = MARGIN * k,
            cell = L_TALL_W * k, cardH = L_CARD_H * k;
        cardRects[0].set(gutter, top,
            gutter + 1760f * k - 2 * gap - 2 * cell, top + cardH);
        cardRects[1].set(cardRects[0].right + gap, top,
            cardRects[0].right + gap + cell, top + cardH);
        cardRects[2].set(cardRects[1].right + gap, top,
            cardRects[1].right + gap + cell, top + cardH);
        statusDirty = true; heroDirty = true;
    }

    /* ------------- light layer ------------- */

    private void updateCards() {
        // Cards for the current tab; focus leaves an emptied card row.
        List<Recs.Pick> next = recs.now(TAB_KIND[tab]);
        if (!samePicks(next, cards)) {
            cards = next;
            cardIndex = Math.min(cardIndex, Math.max(0, next.size() - 1));
            if (zone == Z_CARDS && next.isEmpty()) { zone = Z_SHELF; retarget(false); }
        }
        // Asks for backdrops of every wanted pick so they start loading.
        for (Recs.Pick pick : recs.wanted()) recs.backdrop(pick);
        // Keep the current background until the first card's backdrop is available.
        Backdrop want = cards.isEmpty() ? null : recs.backdrop(cards.get(0));
        if (cards.isEmpty() || want != null) showBackdrop(want);
        heroDirty = true;
        spoken.focusMoved();
    }

    /**
     * Switching tab reloads the cards and backdrop.
     */
    private void selectTab(int next) {
        if (next == tab) return;
        tab = next;
        updateCards();
        heroDirty = true;
    }

    /**
     * Sky: a light and night gradient pair when there is no backdrop or one fades in from nothing,
     * then backdrop images cross-faded; a veil from the drawer or continue spring covers all of
     * it, 0.32 with the drawer open by day.
     */
    private void drawLightSky(Canvas canvas) {
        long now = SystemClock.uptimeMillis();
        float fade = bgFadeAt == 0 ? 1 : fadeEase(bgFadeAt, now);
        boolean incoming = bgFadeAt != 0;
        float drawerVeil = tone(0.32f, 0.42f)
            * Ui.clamp(Math.max(drawer.value, contItems.isEmpty() ? 0f : cont.value));
        ColorFilter filter = veil(drawerVeil, blend(0xffffffff, 0xff000000, night));
        if (bgTo == null || incoming && bgFrom == null) {
            if (lightGradient == null)
                lightGradient = new LinearGradient(0, 0, 0, h, WHITE, 0xffe2e2e7, Shader.TileMode.CLAMP);
            if (nightGradient == null)
                nightGradient = new LinearGradient(0, 0, 0, h, INK, 0xff0b0b0d, Shader.TileMode.CLAMP);
            fill.setColorFilter(filter);
            fill.setColor(0xff000000);
            if (night < 0.999f) { fill.setShader(lightGradient); canvas.drawRect(screen, fill); }
            if (night > 0.001f) {
                fill.setShader(nightGradient);
                fill.setAlpha(Math.round(night * 255f));
                canvas.drawRect(screen, fill);
                fill.setAlpha(255);
            }
            fill.setShader(null);
            fill.setColorFilter(null);
        }
        imagePaint.setColorFilter(filter);
        if (incoming && bgFrom != null)
            drawLightImage(canvas, bgFrom, bgTo == null ? 1f - fade : 1f);
        if (bgTo != null) drawLightImage(canvas, bgTo, incoming ? fade : 1f);
        imagePaint.setColorFilter(null);
    }

    /**
     * Light image, then the night image over it at opacity × night; at full night the light image
     * is skipped when a night image exists.
     */
    private void drawLightImage(Canvas canvas, Backdrop backdrop, float opacity) {
        if (night < 0.999f || backdrop.nightImage == null)
            drawImage(canvas, backdrop.lightImage, opacity);
        if (night > 0.001f)
            drawImage(canvas, backdrop.nightImage, opacity * night);
    }

    /**
     * Clock, date and quotes when there are no recommendations; otherwise title, tab pills, the
     * three cards and quotes.
     */
    private void drawLightTop(Canvas canvas) {
        applyTone();

        if (!picksOn()) {
            drawClock(canvas);
            if (HomeData.coinCount() > 0) drawQuotes(canvas);
            return;
        }

        String title = Ui.tr("Para voc\u00ea", "For You");
        canvas.drawText(title, MARGIN * k - Ui.leftBearing(lTitle, title), L_TITLE_BASE * k, lTitle);
        // Only the selected tab gets a pill, grown by its focus.
        float fp = Ui.clamp(topFocus[tab].value);
        for (int i = 0; i < 3; i++) {
            RectF r = topRects[i];
            boolean over = i == tab;
            if (over && fp > 0.01f) {
                float sc = 1f + 0.05f * fp;
                cell.set(r.centerX() - r.width() * sc / 2, r.centerY() - r.height() * sc / 2,
                    r.centerX() + r.width() * sc / 2, r.centerY() + r.height() * sc / 2);
                float rr = cell.height() / 2;
                if (fp > 0.01f) {
                    tmp.set(cell);
                    tmp.offset(0, 8f * k * fp);
                    shadow.setColor(Ui.alpha(0xff000000, tone(0.22f, 0.40f) * fp));
                    shadows.draw(canvas, tmp, rr, SHADOW_BLUR * k, shadow);
                }
                fill.setShader(null);
                fill.setColor(Ui.alpha(0xffffffff, fp));
                canvas.drawRoundRect(cell, rr, rr, fill);
            }
            Paint p = i == tab ? lTabOn : lTab;
            if (i == tab) lTabOn.setColor(blend(tone(L_INK, WHITE), L_INK, fp));
            canvas.drawText(tabs()[i],
                r.centerX() - p.measureText(tabs()[i]) / 2,
                r.centerY() + Ui.halfCap(p), p);
        }

        // The focused card draws last, above its neighbours.
        int top = -1;
        for (int i = 0; i < 3; i++)
            if (cardFocus[i].value > 0.02f
                && (top < 0 || cardFocus[i].value > cardFocus[top].value)) top = i;
        for (int i = 0; i < 3; i++) if (i != top) drawLightCard(canvas, i);
        if (top >= 0) drawLightCard(canvas, top);

        if (HomeData.coinCount() > 0) drawQuotes(canvas);
    }

    /**
     * Recommendations show only when a key is configured.
     */
    private boolean picksOn() {
        return Recs.hasKey(getContext());
    }

    /** Date, clock and, when enabled and available, the weather line below them. */
    private void drawClock(Canvas canvas) {
        final float cx = k * MARGIN;
        canvas.drawText(dateText, cx - Ui.leftBearing(lDate, dateText), k * L_DATE_BASE, lDate);
        canvas.drawText(clockText, cx - Ui.leftBearing(lClock, clockText), k * L_CLOCK_BASE, lClock);

        // Weather band: symbol + "24°  Sunny   H:30°  L:16°", recomposed only
        // when the forecast, the prefs or the language change.
        HomeData.Weather w = data.weather;
        // The weather line shows only when enabled and known, and is rebuilt when data time, prefs
        // or language change.
        if (Prefs.weather() && !Double.isNaN(w.temp)) {
            if (data.weatherAt != weatherLineAt || Prefs.version != weatherLinePrefs
                    || !Ui.language.equals(weatherLineLanguage)) {
                weatherLineAt = data.weatherAt;
                weatherLinePrefs = Prefs.version;
                weatherLineLanguage = Ui.language;
                StringBuilder sb = new StringBuilder()
                        .append(HomeData.degrees(w.temp)).append("  ")
                        .append(HomeData.condition(w.code, w.isDay)).append("   ")
                        .append(Ui.ru
                                ? "Макс. " + HomeData.degrees(w.max) + "  Мин. " + HomeData.degrees(w.min)
                                : Ui.en
                                ? "H:" + HomeData.degrees(w.max) + "  L:" + HomeData.degrees(w.min)
                                : Ui.de
                                ? "H:" + HomeData.degrees(w.max) + "  T:" + HomeData.degrees(w.min)
                                : "Máx. " + HomeData.degrees(w.max) + "  Mín. " + HomeData.degrees(w.min));
                weatherLine = sb.toString();
            }
            final float s = k * 40;
            final float wy = k * L_WEATHER_BASE;
            String glyph = Symbols.weather(w.code, w.isDay);
            float glyphW = Symbols.width(getContext(), glyph, s);
            Symbols.draw(getContext(), canvas, glyph, cx + glyphW / 2, wy - Ui.halfCap(lWeather), s, lWeather.getColor());
            canvas.drawText(weatherLine, cx + glyphW + k * 16, wy, lWeather);
        }
    }

    /** One recommendation card of the light theme: shadow, artwork, focus sheen and caption. */
    private void drawLightCard(Canvas canvas, int index) {
        // Card 0 uses the wide artwork, the others the tall; focus grows it by up to 5% and lifts
        // it 6k.
        RectF rect = cardRects[index];
        Recs.Pick pick = index < cards.size() ? cards.get(index) : null;
        float focus = cardFocus[index].value;
        float lit = Ui.clamp(focus);
        float grow = 0.05f * focus + 1f;
        float width = rect.width();
        float height = rect.height();
        float radius = k * 18;
        float cx = rect.centerX();
        float cy = rect.centerY() - k * 6 * focus;
        float halfW = width * grow / 2;
        float halfH = height * grow / 2;
        cell.set(cx - halfW, cy - halfH, halfW + cx, cy + halfH);
        float scaledRadius = radius * grow;

        // Shadow is drawn in the card's scaled frame so it grows with the card.
        canvas.save();
        canvas.translate(cx, cy);
        canvas.scale(grow, grow);
        float left = -width / 2;
        float top = -height / 2;
        float right = width / 2;
        float bottom = height / 2;
        tmp.set(left, top, right, bottom);
        tmp.offset(0f, (14 * lit + 10) * k);
        shadowDeep.setColor(Ui.alpha(0xFF000000, tone(0.14f, 0.32f) + tone(0.2f, 0.28f) * lit));
        shadows.draw(canvas, tmp, radius, k * DEEP_BLUR, shadowDeep);
        canvas.restore();

        Backdrop backdrop = pick == null ? null : recs.backdrop(pick);
        Bitmap bitmap;
        if (backdrop == null) {
            bitmap = null;
        } else if (index == 0) {
            bitmap = backdrop.wide;
        } else {
            bitmap = backdrop.tall;
        }
        if (bitmap != null) {
            roundImage(canvas, bitmap, cell, scaledRadius);
        } else {
            fill.setShader(null);
            fill.setColor(tone(0xFFDADADF, 0xFF2C2C2E));
            canvas.drawRoundRect(cell, scaledRadius, scaledRadius, fill);
        }

        if (lit > 0.01f) {
            // Sheen and rim are in the card's local frame, rebuilt when its width changes.
            if (lightSheens.length != cardRects.length) {
                lightSheens = new LinearGradient[cardRects.length];
                lightRims = new LinearGradient[cardRects.length];
                lightShaderW = new float[cardRects.length];
            }
            if (lightSheens[index] == null || lightShaderW[index] != width) {
                lightSheens[index] = new LinearGradient(left, top, 0f, bottom, 0x38FFFFFF, 0x00FFFFFF,
                        Shader.TileMode.CLAMP);
                lightRims[index] = new LinearGradient(0f, top, 0f, bottom, 0xE6FFFFFF, 0x59FFFFFF,
                        Shader.TileMode.CLAMP);
                lightShaderW[index] = width;
            }
            int alpha = Math.round(lit * 255);
            canvas.save();
            canvas.translate(cx, cy);
            canvas.scale(grow, grow);
            tmp.set(left, top, right, bottom);
            sheen.setShader(lightSheens[index]);
            sheen.setAlpha(alpha);
            canvas.drawRoundRect(tmp, radius, radius, sheen);
            sheen.setAlpha(255);
            rim.setShader(lightRims[index]);
            rim.setAlpha(alpha);
            // Keep the rim's on-screen width constant under the scale.
            rim.setStrokeWidth(k * 2.5f / grow);
            canvas.drawRoundRect(tmp, radius, radius, rim);
            rim.setStrokeWidth(k * 2.5f);
            rim.setAlpha(255);
            canvas.restore();
        }

        if (pick == null) {
            return;
        }
        fitPaint.set(lCardTitle);
        canvas.drawText(TextUtils.ellipsize(pick.title, fitPaint, width, TextUtils.TruncateAt.END).toString(),
                rect.left, rect.bottom + k * 46, lCardTitle);
        if (index == 0 && pick.meta != null && !pick.meta.isEmpty()) {
            fitPaint.set(lCardMeta);
            canvas.drawText(TextUtils.ellipsize(pick.meta, fitPaint, width, TextUtils.TruncateAt.END).toString(),
                    rect.left, rect.bottom + k * 80, lCardMeta);
        }
    }

    /** The three round buttons of the light top row (slots 3-5), with a tip label when focused. */
    private void drawLightButtons(Canvas canvas) {
        // Round buttons of slots 3–5: grown by up to 10%, glass fading to a solid fill with focus,
        // and a tip label below.
        applyTone();
        for (int i = 0; i < 3; i++) {
            int slot = i + 3;
            RectF rect = topRects[slot];
            float lit = Ui.clamp(topFocus[slot].value);
            float grow = lit * 0.1f + 1f;
            float radius = rect.width() / 2 * grow;
            cell.set(rect.centerX() - radius, rect.centerY() - radius, rect.centerX() + radius, rect.centerY() + radius);
            tmp.set(cell);
            tmp.offset(0f, (lit * 8 + 6) * k);
            shadow.setColor(Ui.alpha(0xFF000000, tone(0.1f, 0.3f) + tone(0.14f, 0.2f) * lit));
            shadows.draw(canvas, tmp, radius, k * SHADOW_BLUR, shadow);

            int tint = tone(0xFFFFFFFF, SMOKE);
            float tintAlpha = tone(0.55f, 0.5f);
            float tintFloor = tone(0.02f, 0.01f);
            scene.liquid(canvas, cell, radius, tint, tintAlpha, tintFloor, k * 12, k * 8, tone(0.6f, 0.45f), 1f - lit);
            if (lit > 0.01f) {
                fill.setShader(null);
                fill.setColor(Ui.alpha(0xFFFFFFFF, lit));
                canvas.drawCircle(cell.centerX(), cell.centerY(), radius, fill);
            }
            Symbols.draw(getContext(), canvas, lightButtons.get(i).symbol, cell.centerX(), cell.centerY(),
                    k * 27 * grow, blend(tone(L_INK, 0xEBFFFFFF), L_INK, lit));
            if (lit > 0.01f) {
                String label = lightButtons.get(i).label;
                float halfLabel = lTip.measureText(label) / 2;
                // Keep the tip from running off the right edge.
                float x = Math.min(rect.centerX(), k * CONTENT_R - halfLabel);
                lTip.setAlpha(Math.round(255 * lit));
                canvas.drawText(label, x, rect.bottom + (lit * 4 + 40) * k, lTip);
            }
        }
    }

    /**
     * D-pad focus movement between the shelf (zone 2), the top row (zone 4)
     * and the recommendation cards (zone 5). Returns whether the key was consumed.
     */
    private boolean moveLight(int dx, int dy) {
        // Handles only shelf-up, the top row and the cards; any other case returns false and
        // move() goes on.
        if (zone == Z_SHELF) {
            if (dy >= 0 || shelf.isEmpty()) {
                return false;
            }
            if (cards.isEmpty()) {
                zone = Z_TOP;
                // Without recommendations the tabs are skipped and focus lands on the first
                // button.
                topIndex = picksOn() ? tab : 3;
            } else {
                zone = Z_CARDS;
                cardIndex = nearest(cardRects, cards.size(), tileRects[shelfIndex].centerX());
            }
        } else if (zone == Z_TOP) {
            if (dx != 0) {
                // Tabs are reachable only with recommendations, and moving onto a tab selects it.
                int next = Math.max(picksOn() ? 0 : 3, Math.min(5, topIndex + dx));
                if (next == topIndex) {
                    return true;
                }
                topIndex = next;
                if (next < 3) {
                    selectTab(next);
                }
            } else if (dy > 0) {
                if (cards.isEmpty()) {
                    zone = Z_SHELF;
                } else {
                    zone = Z_CARDS;
                    cardIndex = nearest(cardRects, cards.size(), topRects[topIndex].centerX());
                }
            } else {
                // Up from a tab goes to slot 3; from a button it stays.
                if (topIndex >= 3) {
                    return true;
                }
                topIndex = 3;
            }
        } else if (zone == Z_CARDS) {
            if (dx != 0) {
                int next = Math.max(0, Math.min(cards.size() - 1, cardIndex + dx));
                if (next == cardIndex) {
                    return true;
                }
                cardIndex = next;
            } else if (dy < 0) {
                zone = Z_TOP;
                topIndex = tab;
            } else {
                zone = Z_SHELF;
                if (!shelf.isEmpty()) {
                    shelfIndex = nearest(tileRects, tileRects.length, cardRects[cardIndex].centerX());
                }
            }
        } else {
            return false;
        }
        retarget(false);
        click.move();
        return true;
    }

    /** Index of the first {@code count} rects whose center is horizontally closest to {@code x}. */
    private static int nearest(RectF[] rects, int count, float x) {
        float best = Float.MAX_VALUE;
        int bestIndex = 0;
        for (int i = 0; i < Math.min(count, rects.length); i++) {
            float distance = Math.abs(rects[i].centerX() - x);
            if (distance < best) {
                bestIndex = i;
                best = distance;
            }
        }
        return bestIndex;
    }

    /**
     * Smooth 0–1 ramp between two edges: x halfway gives 0.5, a quarter of the way about 0.156.
     */
    private static float smoothstep(float edge0, float edge1, float x) {
        float t = Ui.clamp((x - edge0) / (edge1 - edge0));
        return t * t * (3f - t * 2f);
    }

    /** Per-channel linear blend of two ARGB colors. */
    private static int blend(int from, int to, float t) {
        // blend(0x00000000, 0xFFFFFFFF, 0.5) gives 128 in every channel, alpha included.
        int a = from >>> 24;
        int r = from >> 16 & 0xff;
        int g = from >> 8 & 0xff;
        int b = from & 0xff;
        int argb = Math.round(a + ((to >>> 24) - a) * t) << 24 | Math.round(r + ((to >> 16 & 0xff) - r) * t) << 16
                | Math.round(g + ((to >> 8 & 0xff) - g) * t) << 8;
        return Math.round(b + ((to & 0xff) - b) * t) | argb;
    }

    private static int a11yId(int group, int index) {
        // a11yId(Z_SHELF, 0) = 2001; index must stay below 1000 to decode back.
        return group * 1000 + index + 1;
    }

    /** Child view that paints one layer of the home screen in the parent's coordinates. */
    private final class Layer extends View {
        private final int kind;

        /**
         * kind picks which part onDraw paints.
         */
        Layer(Context context, int kind) {
            super(context);
            this.kind = kind;
        }

        /**
         * Skips drawing until paints exist; translating by the layer's own left and top lets the
         * draw code work in parent coordinates.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            if (HomeView.this.labelPaint == null) {
                return;
            }
            canvas.translate(-getLeft(), -getTop());
            // The status, drawer and continue layers pass no offset to the scene; every other
            // layer passes its own vertical translation while it draws.
            HomeView.this.scene.setOffset(0f, kind != DRAWER && kind != CONT && kind != STATUS ? getTranslationY() : 0f);
            switch (kind) {
                case SKY:
                    HomeView.this.drawSky(canvas);
                    break;
                case HERO:
                    HomeView.this.drawLightTop(canvas);
                    break;
                case STATUS:
                    HomeView.this.drawLightButtons(canvas);
                    break;
                case PLATTER:
                    HomeView.this.drawPlatter(canvas);
                    break;
                case TILES:
                    HomeView.this.drawTiles(canvas);
                    break;
                case DRAWER:
                    HomeView.this.drawDrawer(canvas);
                    break;
                case SHEET:
                    HomeView.this.drawSheet(canvas);
                    break;
                case CONT:
                    HomeView.this.drawContinue(canvas);
                    break;
                default:
                    HomeView.this.drawToast(canvas);
                    break;
            }
            // Reset so later scene users see no offset.
            HomeView.this.scene.setOffset(0f, 0f);
        }
    }

    /** Measured price labels for a set of coins, reusable while prices and text size stay the same. */
    private final class Quotes {
        final int[] coins;
        final float size;
        final float cap;
        final float halfCap;
        final double[] prices;
        final String[] values;
        final float[] glyphs;
        final float[] widths;

        /**
         * Computes each coin's price, compact text, glyph width and text width once.
         */
        Quotes(int[] coins, double[] allPrices, Paint paint) {
            this.coins = coins;
            size = paint.getTextSize();
            cap = Ui.cap(paint);
            halfCap = Ui.halfCap(paint);
            int count = coins.length;
            prices = new double[count];
            values = new String[count];
            glyphs = new float[count];
            widths = new float[count];
            for (int i = 0; i < count; i++) {
                double price = allPrices[coins[i]];
                prices[i] = price;
                values[i] = HomeData.compact(price);
                glyphs[i] = Glyphs.width(HomeView.this.getContext(), HomeData.COINS[coins[i]], cap);
                widths[i] = paint.measureText(values[i]);
            }
        }

        /**
         * coins is compared by reference, so a new array from HomeData.active() rebuilds even with
         * equal contents; Double.compare lets NaN match NaN.
         */
        boolean matches(int[] coins, double[] allPrices, float textSize) {
            if (coins == this.coins && textSize == size) {
                for (int i = 0; i < this.coins.length; i++) {
                    if (Double.compare(allPrices[this.coins[i]], prices[i]) != 0) {
                        return false;
                    }
                }
                return true;
            }
            return false;
        }
    }
}
