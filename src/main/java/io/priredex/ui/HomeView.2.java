package io.priredex.ui;

import android.graphics.BlurMaskFilter;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.SystemClock;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.Choreographer;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

// Full-screen home composed of absolutely placed layers, each driven by its own springs.
final class HomeView extends ViewGroup implements Choreographer.FrameCallback, HomeData.Listener, Recs.Listener {

    private static final class Hero {
        String label = "", title = "", meta = "";
        boolean clock, button;
        int dots, dot;
        StaticLayout titleLayout;

        boolean sameText(Hero other) {
            return other != null && clock == other.clock
                    && label.equals(other.label) && title.equals(other.title) && meta.equals(other.meta);
        }
    }

    private final HomeData data;
    private final Layer sky, heroLayer, status, platter, tiles, drawerLayer, contLayer, sheetLayer, toastLayer;

    private final Scene scene = new Scene();

    private final Spring[] topFocus = new Spring[6];
    private final Spring[] cardFocus = new Spring[3];
    private Spring[] tileFocus = new Spring[0];
    private Spring[] statusFocus = new Spring[0];
    private final Spring heroFocus = new Spring(0.28f, 0.85f, 0f);

    // ---- drawer -----------------------------------------------------------------
    private List<Continue.Item> contItems = new ArrayList<>();
    private Spring[] contFocus = new Spring[0];
    private final Spring cont = new Spring(0.46f, 0.92f, 0f);

    private Spring[] drawerFocus = new Spring[0];
    private final Spring drawer = new Spring(0.46f, 0.92f, 0f);
    private boolean drawerOpen, drawerWasMoving;

    // ---- sheet ------------------------------------------------------------------
    private Spring[] gridFocus = new Spring[0];
    private final Spring sheet = new Spring(0.38f, 0.9f, 0f);
    private final Spring scroll = new Spring(0.34f, 1f, 0f);
    private boolean sheetOpen;
    private String[] gridLabels;

    private int w, h;
    private float k = 1f;

    private boolean running, idle, reorderAnim;
    private boolean motionDirty = true;
    private long lastNanos;

    private Paint labelPaint, metaPaint, clockPaint;
    private TextPaint titlePaint, contName, gridLabel, toastPaint;
    private Paint lTitle, lTab, lTabOn, lCardTitle, lCardMeta, lQuote, lTip, lDate, lClock, lWeather, lClockQuote;
    private Paint buttonPaint, capsuleText, tipPaint, quotePaint, staleQuote, rowTitle, drawerLabel;
    private Paint cardTitle, cardText, cardDim, cardDimRight, bigTemp, hourPaint, hourTemp, pricePaint, changePaint;
    private Paint sheetTitle;
    private Shader lightGradient;
    private LinearGradient contFade;

    // Clock + date are the only per-minute-changing strings in the view, so
    // they live as String fields refreshed in updateClock().
    private String clockText = "", dateText = "";
    private List<Recs.Pick> picks = new ArrayList<>();
    private int pickIndex;
    private Hero hero, heroFrom;

    private boolean heroDirty, statusDirty, drawerDirty, contDirty, tilesDirty, gridDirty;
    private long clockMinute = -1, heroFadeAt;
    private StaticLayout toast;
    private final ArrayDeque<String> toasts = new ArrayDeque<>();
    private final Paint shadow = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadowSoft = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadowDeep = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint halo = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rim = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF screen = new RectF();

    /**
     * New data can change the palette, night mode and status text, so those layers are marked
     * dirty. The drawer layer is also marked dirty, and the platter is invalidated directly.
     */
    @Override public void onData() { wake(); updatePalette(); checkNight(true); layoutStatus(); drawerDirty = true; statusDirty = true; heroDirty = true; platter.invalidate(); }

    @Override public void onRecs() { wake(); updatePicks(); }

    private void invalidateAll() {
        View[] layers = { sky, heroLayer, status, platter, tiles, drawerLayer, contLayer };
        for (View l : layers) l.invalidate();
    }

    // ---- measure / layout ------------------------------------------------------
    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        // Every size is given for a 1920 px wide design and scaled by the actual width. For
        // example, at 1280 px wide the hero is round(790 × 0.667) = 527 px tall.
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

    private static void measure(View child, int w, int h) {
        child.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
    }

    @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
        float s = (r - l) / 1920f;
        sky.layout(0, 0, r - l, b - t);
        place(heroLayer, 0, 0);
        // The status block is aligned to the right edge.
        place(status, (r - l) - status.getMeasuredWidth(), 0);
        place(platter, 0, Math.round(750 * s));
        place(tiles, 0, Math.round(790 * s));
        // Both drawer layers share the same top edge.
        place(drawerLayer, 0, Math.round(470 * s));
        place(contLayer, 0, Math.round(470 * s));
        sheetLayer.layout(0, 0, r - l, b - t);
        sheetLayer.setPivotX((r - l) / 2f);
        sheetLayer.setPivotY((b - t) / 2f);
        // The toast is centred horizontally at the top.
        place(toastLayer, ((r - l) - toastLayer.getMeasuredWidth()) / 2, 0);
    }

    private static void place(View child, int l, int t) {
        child.layout(l, t, l + child.getMeasuredWidth(), t + child.getMeasuredHeight());
    }

    @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
        // k must be set before makePaints() and the layout calls below, because they all scale by
        // it.
        this.w = w; this.h = h; k = w / 1920f;
        screen.set(0, 0, w, h);
        scene.setSize(this.w, this.h);
        makePaints();
        // Clearing gridLabels makes the grid labels be rebuilt with the new paint sizes.
        gridLabels = null;
        // Reset the minute so updateClock() recomputes the clock text.
        clockMinute = -1;
        updateClock();
        layoutShelf();
        layoutStatus();
        layoutDrawer();
        layoutContinue();
        layoutLight();
        // The old hero is dropped because its title layout was wrapped for the previous width.
        hero = null; heroFrom = null; updatePicks();
        motionDirty = true; wake();
    }

    private void refreshHero(boolean animate) {
        Hero next = makeHero();
        // Nothing is rebuilt when text, dot count, current dot and button are all unchanged.
        // sameText() returns false on a null hero, so the first call always builds one.
        if (next.sameText(hero) && hero.dots == next.dots && hero.dot == next.dot
                && hero.button == next.button) return;
        // A crossfade is started only when animating and when the title or the
        // clock/recommendation mode actually changed. A change only in meta or dots swaps the hero
        // without a fade.
        boolean changed = hero != null && (hero.clock != next.clock || !hero.title.equals(next.title));
        if (animate && changed) {
            heroFrom = hero;
            heroFadeAt = SystemClock.uptimeMillis();
        }
        boolean clockChanged = hero == null || hero.clock != next.clock;
        hero = next;
        heroDirty = true;
        // Trading a clock hero for a recommendation changes the status layout.
        if (clockChanged) layoutStatus();
    }

    private Hero makeHero() {
        Hero hero = new Hero();
        Recs.Pick pick = currentPick();
        if (pick == null) {
            // With no recommendation the hero shows the clock and uses the upper-cased date as its
            // label. Title and meta stay empty.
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
        // The title is wrapped to 900 design px, scaled by k, with a minimum width of 1 and at
        // most two lines ending in an ellipsis. It needs titlePaint, so it must run after
        // makePaints().
        hero.titleLayout = StaticLayout.Builder.obtain(hero.title, 0, hero.title.length(), titlePaint,
                        Math.max(1, Math.round(k * 900f)))
                .setMaxLines(2).setEllipsize(TextUtils.TruncateAt.END)
                .setLineSpacing(0f, 0.94f).setIncludePad(false).build();
        return hero;
    }

    private Recs.Pick currentPick() {
        if (picks.isEmpty()) return null;
        // pickIndex is clamped to the last pick so a list that has shrunk cannot index past its
        // end.
        return picks.get(Math.min(pickIndex, picks.size() - 1));
    }

    // Paints are built in onSizeChanged(); until then there is nothing to lay out.
    private void updatePicks() {
        // labelPaint doubles as a sign that onSizeChanged() has run. Recommendations that arrive
        // earlier are ignored until the size is known.
        if (labelPaint == null) return;
        updateCards();
    }

    private static boolean samePicks(List<Recs.Pick> a, List<Recs.Pick> b) {
        // Lists are compared by Recs.key, position by position. The same picks in a different
        // order count as different.
        if (a.size() != b.size()) return false;
        for (int i = 0; i < a.size(); i++) {
            if (!Recs.key(a.get(i)).equals(Recs.key(b.get(i)))) return false;
        }
        return true;
    }

    private void makePaints() {
        labelPaint = Ui.text(Ui.medium, 25 * k, 0xC7FFFFFF);
        labelPaint.setLetterSpacing(0.1f);
        titlePaint = new TextPaint(Ui.text(Ui.displayMedium, 76 * k, Color.WHITE));
        titlePaint.setLetterSpacing(0.005f);
        metaPaint = Ui.text(Ui.medium, 29 * k, 0xD1FFFFFF);
        metaPaint.setLetterSpacing(0.014f);

        clockPaint = Ui.numbers(Ui.thin, 176 * k, Color.WHITE);
        clockPaint.setLetterSpacing(-0.01f);

        // The four hero paints share one drop shadow so they stand out on the bright sky.
        for (Paint p : new Paint[] { labelPaint, titlePaint, metaPaint, clockPaint })
            p.setShadowLayer(22 * k, 0, 2 * k, 0x59000000);

        lTitle = Ui.text(Ui.displaySemibold, 76 * k, 0xFF1D1D1F);
        lTitle.setLetterSpacing(0.004f);
        lTab = Ui.text(Ui.medium, 30 * k, 0xFF6E6E73);
        lTabOn = Ui.text(Ui.semibold, 30 * k, 0xFF1D1D1F);
        lCardTitle = Ui.text(Ui.semibold, 31 * k, 0xFF1D1D1F);
        lCardTitle.setLetterSpacing(0.012f);
        lCardMeta = Ui.text(Ui.medium, 25 * k, 0xFF6E6E73);
        lQuote = Ui.numbers(Ui.regular, 21 * k, 0xFF8E8E93);
        lTip = Ui.text(Ui.semibold, 25 * k, 0xFF1D1D1F);
        lTip.setTextAlign(Paint.Align.CENTER);
        lDate = Ui.text(Ui.semibold, 34 * k, 0xFF6E6E73);
        lClock = Ui.numbers(Ui.light, 200 * k, 0xFF1D1D1F);
        lClock.setLetterSpacing(-0.01f);
        lWeather = Ui.text(Ui.medium, 34 * k, 0xFF6E6E73);
        lClockQuote = Ui.numbers(Ui.medium, 28 * k, 0xFF6E6E73);
        // The cached gradients depend on the size, so they are cleared here to be rebuilt at the
        // new scale.
        lightGradient = null;
        buttonPaint = Ui.text(Ui.semibold, 29 * k, 0xFF1C1C1E);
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

        shadow.setMaskFilter(new BlurMaskFilter(26 * k, BlurMaskFilter.Blur.NORMAL));
        shadowSoft.setMaskFilter(new BlurMaskFilter(12 * k, BlurMaskFilter.Blur.NORMAL));
        shadowDeep.setMaskFilter(new BlurMaskFilter(30 * k, BlurMaskFilter.Blur.NORMAL));
        halo.setMaskFilter(new BlurMaskFilter(22 * k, BlurMaskFilter.Blur.NORMAL));
        border.setStyle(Paint.Style.STROKE);
        border.setStrokeWidth(2 * k);
        rim.setStyle(Paint.Style.STROKE);
        rim.setStrokeWidth(2.5f * k);
    }

    // ---- frame loop --------------------------------------------------------------
    @Override public void doFrame(long nanos) {
        if (!running) return;
        // The first frame after start or wake() has no previous timestamp, so it assumes one 60 Hz
        // frame. Later gaps are capped at 0.05 s, so a stall of 200 ms still advances the springs
        // by only 50 ms and they cannot overshoot.
        float dt = lastNanos == 0 ? 1f / 60f : Math.min(0.05f, (nanos - lastNanos) / 1_000_000_000f);
        lastNanos = nanos;
        long now = SystemClock.uptimeMillis();

        boolean tilesMoved = step(tileFocus, dt), reorderAnimating = false;
        if (reorderAnim) reorderAnimating = stepReorder(dt, now);
        tilesMoved |= reorderAnimating;
        boolean statusMoved = step(statusFocus, dt);
        boolean heroMoved = heroFocus.step(dt);
        boolean top = step(topFocus, dt);
        if (top) status.invalidate();
        heroMoved |= top | step(cardFocus, dt);
        boolean drawerMoved = step(drawerFocus, dt);
        boolean contMoved = step(contFocus, dt);
        boolean tabs = step(gridFocus, dt) | scroll.step(dt);

        boolean drawerMoving = this.drawer.step(dt) | this.cont.step(dt);
        boolean sheetMoving = sheet.step(dt);
        boolean toastTicked = tickToast(now);
        boolean heroFade = tickHeroFade(now);
        boolean backgroundFade = tickBackgroundFade(now);
        boolean nightFade = tickNight(now);
        if (drawerMoving || sheetMoving || motionDirty) updateMotion();
        if (tilesMoved || tilesDirty) tiles.invalidate();
        if (statusMoved || statusDirty || backgroundFade) status.invalidate();
        if (heroMoved || heroDirty || heroFade) heroLayer.invalidate();

        if (drawerMoved || drawerDirty || backgroundFade) drawerLayer.invalidate();
        if (contMoved || contDirty || backgroundFade) contLayer.invalidate();
        // contDirty is cleared here, apart from the other flags below.
        contDirty = false;
        if (tabs || gridDirty) sheetLayer.invalidate();
        if (drawerMoving || backgroundFade) sky.invalidate();
        // The platter is redrawn once when the drawer comes to rest, not on every frame of its
        // motion.
        if (backgroundFade || (drawerWasMoving && ! drawerMoving)) platter.invalidate();
        drawerWasMoving = drawerMoving;

        motionDirty = false; gridDirty = false; drawerDirty = false; heroDirty = false;
        statusDirty = false; tilesDirty = false;

        // The minute rollover is checked on every frame, including the once-per-second idle
        // frames. A clock hero is rebuilt without animation so the label follows the date.
        if (updateClock()) {
            layoutStatus();
            status.invalidate();
            if (hero != null && hero.clock) {
                refreshHero(false);
                heroLayer.invalidate();
            }
            if (!picksOn()) heroLayer.invalidate();
        }

        // Any spring still moving, any fade or toast, or any drawer, continuation or sheet that is
        // open or not fully closed keeps the loop at the display rate. Otherwise it drops to one
        // frame per second, which is still often enough for updateClock() to notice the minute
        // change.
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
        if (running && idle) {
            idle = false;
            lastNanos = 0;
            Choreographer.getInstance().removeFrameCallback(this);
            Choreographer.getInstance().postFrameCallback(this);
        }
    }

    private static boolean step(Spring[] springs, float dt) {
        boolean moving = false;
        for (Spring s : springs) moving |= s.step(dt);
        return moving;
    }

    // Derive every layer's alpha and translation from the shared drawer/sheet
    // springs.
    private void updateMotion() {
        float drawerValue = drawer.value;
        float progress = Ui.clamp(drawerValue);
        float browser = Ui.clamp(sheet.value);
        boolean contOpen = !contItems.isEmpty();
        float contValue = contOpen ? cont.value : 0f;
        float contProgress = Ui.clamp(contValue);
        float open = Math.max(progress, contProgress);
        float visible = 1f - browser;
        // The app layers are fully faded once either panel is 32% open. The result is multiplied
        // by visible, so the sheet hides everything beneath it too.
        float appAlpha = (1f - smoothstep(0f, 0.32f, open)) * visible;
        float drawerShift = 560f * k;
        float contShift = 300f * k;
        // With continuation items present, the two springs swap roles. cont moves the content by
        // the full drawer distance and drawer adds the shorter continuation distance. At k = 1
        // with both values at 1, the shift is -(560 + 300) = -860 px.
        float shift = contOpen ? -(contValue * drawerShift + drawerValue * contShift)
                : -drawerValue * drawerShift;
        show(heroLayer, appAlpha, shift);
        show(status, appAlpha, shift);

        // With continuation items present, the platter and tiles fade as the drawer opens from 15%
        // to 70%. Without them, only the sheet affects their alpha.
        float surfaceAlpha = contOpen
                ? (1f - smoothstep(0.15f, 0.7f, progress)) * visible
                : visible;
        show(platter, surfaceAlpha, shift);
        show(tiles, surfaceAlpha, shift);

        float drawerAlpha = smoothstep(0.1f, 0.6f, open) * visible;
        drawerLayer.setTranslationY(contOpen
                ? (1f - contValue) * drawerShift + (1f - drawerValue) * contShift
                : (1f - drawerValue) * drawerShift);

        float contAlpha = 0f;
        if (contOpen) {
            contAlpha = visible * smoothstep(0.1f, 0.6f, contProgress);
        }
        // Continuation items move up as cont opens and are pushed further up by the drawer. Its
        // alpha stays 0 when the list is empty, so this translation never shows in that case.
        contLayer.setTranslationY((1f - contValue) * drawerShift - drawerValue * contShift);
        contLayer.setAlpha(contAlpha);
        // Below this near-zero alpha the layer is made INVISIBLE, so layers that are effectively
        // transparent are not drawn.
        contLayer.setVisibility(contAlpha > 0.002f ? View.VISIBLE : View.INVISIBLE);

        drawerLayer.setAlpha(drawerAlpha);
        drawerLayer.setVisibility(drawerAlpha > 0.002f ? View.VISIBLE : View.INVISIBLE);

        // The sheet stays visible while it is flagged open, even before its spring has moved, so
        // it can take focus at once.
        sheetLayer.setVisibility(browser > 0.001f || sheetOpen ? View.VISIBLE : View.INVISIBLE);
        sheetLayer.setAlpha(browser);
        // The sheet shrinks from 1.04 to 1.0 as it fades in. The pivot is set to the centre in
        // onLayout(), so it settles toward the middle of the screen.
        float appsScale = 1.04f - (browser * 0.04f);
        sheetLayer.setScaleX(appsScale);
        sheetLayer.setScaleY(appsScale);
    }

    private static void show(View view, float alpha, float translation) {
        view.setAlpha(alpha);
        view.setTranslationY(translation);
        view.setVisibility(alpha > 0.002f ? View.VISIBLE : View.INVISIBLE);
    }

    // Recompute clock/date at most once per minute. Returns true when the
    // value changed so the status/hero layers can be invalidated.
    private boolean updateClock() {
        long now = System.currentTimeMillis();
        long minute = now / 60_000L;
        // The clock text is not computed until paints exist. clockMinute stays unchanged so the
        // first call after sizing still reports a change.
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
        Shaders.sky(scene.palette, System.currentTimeMillis(), data.weather.sunrise, data.weather.sunset);
        scene.applyPalette();
    }

}
