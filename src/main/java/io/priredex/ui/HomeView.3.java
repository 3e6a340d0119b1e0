package io.priredex.ui;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.text.StaticLayout;
import android.view.Choreographer;
import android.view.ViewGroup;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class HomeView extends ViewGroup
        implements Choreographer.FrameCallback, HomeData.Listener, Recs.Listener {

    private final Scene scene = new Scene();
    private final Layer sky, platter, drawerLayer;
    private boolean running;

    private final int[] frostMix = new int[144 * 144];
    /** Per-pixel day/night blends of the current backdrop. */
    private final int[] glassNight = new int[360 * 360];
    private final int[] frostNight = new int[144 * 144];
    /** Flat fill used when there is no backdrop. */
    private final int[] neutralGlassPx = new int[360 * 360];
    private final int[] neutralFrostPx = new int[144 * 144];

    private String clockText = "";

    private static final class Hero {
        boolean clock;
        String label = "", title = "", meta = "";
        int dot, dots;
        boolean button;
        StaticLayout titleLayout;
        boolean sameText(Hero other) {
            return other != null && clock == other.clock
                && label.equals(other.label) && title.equals(other.title)
                && meta.equals(other.meta);
        }
    }

    private Hero hero;
    private Hero heroFrom;

    private final Paint imagePaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

    private final Paint shadow = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Shadows shadows = new Shadows();
    private final Paint veil = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final RectF tmp = new RectF(), screen = new RectF();

    private final HomeData data;
    private final Recs recs;

    /** Focused zone; 0 is the status strip. */
    private int zone = 2, shelfIndex;
    private final Spring[] topFocus = new Spring[6];

    private List<HomeApps.Item> shelf = new ArrayList<>();
    private Spring[] tileFocus = new Spring[0];
    private Spring[] tileSlide = new Spring[0];
    private RectF[] tileRects = new RectF[0];
    private LinearGradient[] tileShaders = new LinearGradient[0];
    /** Logo bitmaps cached per key; cleared whenever the shelf changes or is laid out again. */
    private final Map<String, android.graphics.Bitmap> crispLogos = new HashMap<>();
    private final RectF platterRect = new RectF();

    private List<HomeApps.Item> statusItems = new ArrayList<>();
    private Spring[] statusFocus = new Spring[0];
    private RectF[] statusRects = new RectF[0];
    private final RectF capsuleRect = new RectF();
    private float capsuleInfoW;
    private List<Recs.Pick> picks = new ArrayList<>();
    /** Direction of the last pick move. */
    private int heroSlide = 1;

    private Paint lTitle, lTab, lTabOn, lCardTitle, lCardMeta, lQuote,
            lTip, lDate, lClock, lWeather, lClockQuote, staleQuote;
    private Paint capsuleText;
    private Quotes quotes;

    /** Layout scale factor and view width. */
    private float k = 1f;
    private int w;
    private boolean nightTarget;
    private int pickIndex;
    private int statusIndex;
    private boolean heroDirty, tilesDirty, statusDirty, drawerDirty;
    private StaticLayout toast;

    private ColorFilter veilFilter;
    private int veilColor;
    private float veilAmount = -1f;

    private Backdrop bgFrom, bgTo;
    /** True while the scene holds the current backdrop's light and night glass as a pair. */
    private boolean nightPair;

    private float night;
    private long nightAt, bgFadeAt, heroFadeAt;
    private float nightFrom;

    /**
     * Moves the pick by one step in `direction` and wraps around. In zone 1, picks with a null
     * `pkg` are skipped. The loop runs at most `picks.size()` times, so a list with no eligible
     * pick ends where it started, and the method returns false.
     */
    private boolean browse(int direction) {
        if (picks.size() < 2)
            return false;
        int next = pickIndex;
        for (int i = 0; i < picks.size(); i++) {
            // Adding `picks.size()` keeps the value non-negative when `direction` is -1. For
            // example, with 4 picks, moving back from index 0 gives (0 - 1 + 4) % 4 = 3.
            next = (next + direction + picks.size()) % picks.size();
            if (zone != 1 || picks.get(next).pkg != null)
                break;
        }
        if (next == pickIndex)
            return false;
        pickIndex = next;
        heroSlide = direction;
        refreshHero(true);
        Backdrop backdrop = recs.backdrop(currentPick());
        if (backdrop != null)
            showBackdrop(backdrop);
        spoken.focusMoved();
        return true;
    }

    /**
     * Starts an 800 ms cross-fade to `next`. A null `next` fades toward the neutral fill, which is
     * applied once the fade ends.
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
        // The scene now holds the old and new backdrops as its glass pair, not light and night
        // glass, so the night pairing must be rebuilt later.
        nightPair = false;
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
     * Returns the glass to show at the current `night` level. Levels within 0.001 of either end
     * snap to the plain light or night image.
     */
    private int[] glassOf(Backdrop backdrop) {
        if (backdrop.nightGlass == null || night <= 0.001f)
            return backdrop.lightGlass;
        if (night >= 0.999f)
            return backdrop.nightGlass;
        // `glassNight` is a single shared buffer reserved for `bgTo`. Any other backdrop snaps to
        // whichever image is nearer, so it cannot overwrite that blend.
        if (backdrop != bgTo)
            return night < 0.5f ? backdrop.lightGlass : backdrop.nightGlass;
        for (int i = 0; i < glassNight.length; i++)
            glassNight[i] = mix(backdrop.lightGlass[i], backdrop.nightGlass[i], night);
        return glassNight;
    }

    private void neutralGlass() {
        int color = blend(0xffebebf0, 0xff141416, night);
        Arrays.fill(neutralFrostPx, color);
        Arrays.fill(neutralGlassPx, color);
        scene.setFrost(neutralFrostPx);
        scene.setGlassImage(neutralGlassPx);
        nightPair = false;
    }

    /**
     * Follows the same rules as `glassOf`, using the smaller frost images and the shared
     * `frostNight` buffer.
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
     * Only a change of day/night state does anything. When the view is not running, or `animate`
     * is false, the level snaps to 0 or 1 at once, because no frames would be ticked to animate
     * it.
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
     * Eases `night` from `nightFrom` toward the target over 2000 ms with smoothstep. At 500 ms, t
     * = 0.25 and e = 0.15625, so the level has covered about 16% of the distance. This returns
     * true while a transition is active, so the caller keeps scheduling frames.
     */
    private boolean tickNight(long now) {
        if (nightAt == 0)
            return false;
        float t = Ui.clamp((now - nightAt) / 2000f);
        float target = nightTarget ? 1f : 0f;
        float e = t * t * (3f - 2f * t);
        night = nightFrom + (target - nightFrom) * e;
        if (t >= 1f) {
            night = target;
            nightAt = 0;
        }
        nightChanged();
        return true;
    }

    private void nightChanged() {
        // While a backdrop fade runs, `tickBackgroundFade` owns the scene's glass and frost, so
        // they are left alone here.
        if (bgFadeAt == 0 && bgTo != null && bgTo.lightGlass != null) {
            scene.setFrost(frostOf(bgTo));
            // During a night animation, the light and night glass are handed over once as a pair,
            // and only the mix level changes each frame. This avoids a per-pixel blend of the full
            // 360×360 image on every frame. `nightPair` prevents the pair from being handed over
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
        // Every cached layer depends on the tone, so all of them are marked for rebuilding.
        drawerDirty = true;
        tilesDirty = true;
        statusDirty = true;
        heroDirty = true;
        sky.invalidate();
        platter.invalidate();
    }

    private float dark() {
        return night;
    }

    private int tone(int light, int darkValue) {
        return blend(light, darkValue, dark());
    }

    private float tone(float light, float darkValue) {
        float e = dark();
        return light + (darkValue - light) * e;
    }

    private void applyTone() {
        lTitle.setColor(tone(0xff1d1d1f, 0xfff5f5f7));
        lTab.setColor(tone(0xff6e6e73, 0xff8e8e93));
        lTabOn.setColor(tone(0xff1d1d1f, 0xfff5f5f7));
        lCardTitle.setColor(tone(0xff1d1d1f, 0xfff5f5f7));
        lCardMeta.setColor(tone(0xff6e6e73, 0xff98989d));
        lQuote.setColor(tone(0xff8e8e93, 0xb8ffffff));
        lTip.setColor(tone(0xff1d1d1f, 0xfff5f5f7));
        lDate.setColor(tone(0xff6e6e73, 0xff98989d));
        lClock.setColor(tone(0xff1d1d1f, 0xfff5f5f7));
        lWeather.setColor(tone(0xff6e6e73, 0xff98989d));
        lClockQuote.setColor(tone(0xff6e6e73, 0xff98989d));
        staleQuote.setColor(tone(0xff8e8e93, 0x99ffffff));
    }

    /**
     * Advances the backdrop cross-fade. This returns true until the frame on which the fade
     * completes, which clears `bgFadeAt`.
     */
    private boolean tickBackgroundFade(long now) {
        if (bgFadeAt == 0)
            return false;
        float t = fadeEase(bgFadeAt, now);
        // The glass mix is only used when both ends have glass. Otherwise the scene keeps the
        // single image set by `showBackdrop`.
        if (bgTo != null && bgFrom != null && glassOf(bgFrom) != null && glassOf(bgTo) != null) {
            // frost is only cross-faded while something that shows it is on screen
            if (drawerLayer.getVisibility() == VISIBLE || toast != null) {
                int[] fromFrost = frostOf(bgFrom);
                int[] toFrost = frostOf(bgTo);
                for (int i = 0; i < frostMix.length; i++)
                    frostMix[i] = mix(fromFrost[i], toFrost[i], t);
                scene.setFrost(frostMix);
            }
            scene.setGlassMix(t);
        }
        // When the fade ends, the scene is reset to the target's single images, or to the neutral
        // fill when there is no target.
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

    private boolean tickHeroFade(long now) {
        if (heroFadeAt == 0)
            return false;
        if (fadeEase(heroFadeAt, now) >= 1f) {
            heroFadeAt = 0;
            heroFrom = null;
        }
        return true;
    }

    private float fadeEase(long since, long now) {
        return fadeEase(since, now, 800f);
    }
    /**
     * Smoothstep of elapsed time over `durationMs`, clamped to the range 0 to 1. It reaches 0.5 at
     * half the duration.
     */
    private static float fadeEase(long since, long now, float durationMs) {
        float t = Ui.clamp((now - since) / durationMs);
        return t * t * (3f - 2f * t);
    }

    /**
     * Blends the RGB channels linearly. The alpha of both inputs is ignored, and the result is
     * always opaque. For example, channels 0x00 and 0xff at t = 0.5 give round(127.5) = 128.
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
        drawLightSky(c);
    }

    /**
     * Returns null for amounts of 0.002 or less, meaning no filter should be applied.
     */
    private ColorFilter veil(float amount, int tint) {
        if (amount <= 0.002f)
            return null;
        // The amount is rounded to steps of 1/255, so small float drift between frames still hits
        // the cache.
        float quantized = Math.round(amount * 255f) / 255f;  // an unchanged amount reuses the cached filter
        if (quantized == veilAmount && tint == veilColor)
            return veilFilter;
        veilAmount = quantized; veilColor = tint;
        float keep = 1f - quantized;
        // Scales each color channel by `keep` and adds the tint weighted by the amount, leaving
        // alpha unchanged. For example, an amount of 0.5 with a white tint maps channel c to 0.5c
        // + 127.5.
        return veilFilter = new ColorMatrixColorFilter(new float[] {
            keep, 0, 0, 0, ((tint >> 16) & 0xff) * quantized,
            0, keep, 0, 0, ((tint >> 8) & 0xff) * quantized,
            0, 0, keep, 0, (tint & 0xff) * quantized, 0, 0, 0, 1, 0 });
    }

    /**
     * Draws the image stretched to `screen`. An ink value above 1 is capped at full opacity.
     */
    private void drawImage(Canvas c, android.graphics.Bitmap image, float ink) {
        if (image == null || ink <= 0.004f)
            return;
        imagePaint.setAlpha(Math.round(Math.min(1f, ink) * 255));
        c.drawBitmap(image, null, screen, imagePaint);
    }

    private static void text(Canvas c, String s, float x, float y, Paint p, int color, float alpha) {
        if (s == null || s.isEmpty())
            return;
        p.setColor(Ui.alpha(color, alpha));
        c.drawText(s, x, y, p);
    }

    private static List<HomeApps.Item> statusList(Context context) {
        List<HomeApps.Item> list = new ArrayList<>();
        list.addAll(HomeApps.shortcuts(context));
        list.add(HomeApps.settings());
        return list;
    }

    /**
     * When the list of keys changes, focus stays on the item with the same key if it still exists.
     * Otherwise the index is clamped into range. An empty list moves focus out of zone 0 into zone
     * 2.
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
            if (zone == 0 && statusItems.isEmpty()) zone = 2;
            aim(statusFocus, zone == 0 ? statusIndex : -1, true);
            statusDirty = true;
        }
        layoutStatus();
    }

    private boolean showInfo() {
        return hero != null && !hero.clock;
    }

    private void layoutStatus() {
        if (capsuleText == null)
            return;
        int n = statusItems.size();
        // The strip is right-aligned at 1840*k, with 56*k icon cells. For example, 3 icons take
        // 3·56 + 2·4 = 176 units times k.
        float cell = 56 * k, gap = 4 * k, right = 6 * k;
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
        float centerX = 1840 * k, y = 46 * k;
        // With no info text, only the `right` margin pads the left edge. With info text, that
        // space plus 12*k sits left of the icons.
        capsuleRect.set(centerX - right - iconsW - (info > 0 ? info + 12 * k : right),
            y, centerX, y + 68 * k);
        float x = centerX - right - iconsW, cy = capsuleRect.centerY();
        for (int i = 0; i < n; i++) {
            statusRects[i].set(x, cy - cell / 2, x + cell, cy + cell / 2);
            x += cell + gap;
        }
        statusDirty = true;
    }

    /**
     * Shaders and cached logos are dropped on every call, even when the keys are unchanged,
     * because the item contents may differ.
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
            // Keeps the shelf index in range when the shelf shrinks. An empty shelf gives index 0.
            shelfIndex = Math.min(shelfIndex, Math.max(0, apps.size() - 1));
            retarget(true);
            layoutShelf();
        }
        tilesDirty = true;
        platter.invalidate();
    }

    private void layoutShelf() {
        int n = shelf.size();
        float r = 40 * k, gap = 48 * k, h = 126 * k;
        // Tiles share 1760*k with 48*k gaps, and each is capped at 270*k. For example, 8 apps give
        // (1760 - 336) / 8 = 178 per k, while 4 apps reach the cap. `Math.max(1, n)` avoids
        // dividing by zero when the shelf is empty.
        float tileW = Math.min(270 * k, (1760 * k - Math.max(0, n - 1) * gap) / Math.max(1, n));
        float total = n * tileW + Math.max(0, n - 1) * gap;
        // The row is centered in the view width `w`, and the platter extends `r` beyond the tiles
        // on each side.
        float x = (w - total) / 2;
        float y = 814 * k;
        platterRect.set(x - r, y, x + total + r, y + h + 2 * r);
        y += r;
        for (int i = 0; i < n; i++) {
            tileRects[i].set(x, y, x + tileW, y + h);
            x += tileW + gap;
        }
        // logos cached for the previous tile rects are stale now
        crispLogos.clear();
    }

    private void drawPlatter(Canvas c) {
        if (shelf.isEmpty())
            return;
        float rad = 62 * k;
        tmp.set(platterRect);
        tmp.offset(0, 18 * k);
        shadow.setColor(tone(0x1f000000, 0x52000000));
        shadows.draw(c, tmp, rad, 26 * k, shadow);
        scene.liquid(c, platterRect, rad, tone(0xffffffff, 0xff111113),
            tone(0.42f, 0.12f), tone(0.03f, 0.08f),
            tone(30, 34) * k, tone(22, 28) * k, tone(0.65f, 0.95f), 1f);
    }

    private void drawQuotes(Canvas c) {
        boolean central = !picksOn();
        float right = platterRect.isEmpty()
            ? 1840 * k : platterRect.right - 40 * k;
        applyTone();
        Paint p = central ? lClockQuote : lQuote;
        float alpha = 1f;
        // When picks are shown, the row fades out as any top focus from 3 to 5 rises. The
        // strongest of them sets the fade.
        for (int i = 3; i < 6 && !central; i++)
            alpha = Math.min(alpha, 1f - Ui.clamp(topFocus[i].value));
        if (alpha <= 0.01f)
            return;
        // The paint is shared, so its color is restored on every exit path after it has been
        // changed.
        int keep = p.getColor();
        p.setColor(Ui.alpha(keep, alpha));
        int n = HomeData.coinCount();
        if (n == 0) {
            p.setColor(keep);
            return;
        }
        int[] active = HomeData.active();
        Quotes q = quotes;
        // The measured glyphs and widths are rebuilt only when the active coins, prices or text
        // size change.
        if (q == null || !q.matches(active, data.prices, p.getTextSize())) {
            q = new Quotes(active, data.prices, p);
            quotes = q;
        }
        float baseline = central ? 694 * k : 192 * k + q.halfCap;
        float glyphSize = q.cap, glyphGap = (central ? 8 : 6) * k;
        float coinGap = (central ? 32 : 24) * k;
        // The total row width is used to right-align the quotes against the platter when they are
        // not central.
        float width = (n - 1) * coinGap;
        for (int i = 0; i < n; i++)
            width += q.glyphs[i] + glyphGap + q.widths[i];
        float x = central ? 80 * k : right - width;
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
        if (central)
            c.drawText(stale, x - coinGap + 24 * k
                + staleQuote.measureText(stale), baseline, staleQuote);
        else {
            c.drawText(stale, right - width - 24 * k, baseline, staleQuote);
        }
    }

}
