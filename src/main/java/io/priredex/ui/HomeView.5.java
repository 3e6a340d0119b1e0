package io.priredex.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.Choreographer;
import android.view.ViewGroup;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class HomeView extends ViewGroup implements Choreographer.FrameCallback, HomeData.Listener, Recs.Listener {
    private final Scene scene = new Scene();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private float night;

    // ---- sky drawer ---- inputs and shortcuts as glass tiles, then the weather and quotes cards.
    private boolean drawerOpen;
    private int drawerIndex;
    private List<HomeApps.Item> drawerItems = new ArrayList<>();
    private Spring[] drawerFocus = new Spring[0];
    private RectF[] drawerRects = new RectF[0];
    private int drawerInputs;
    private boolean drawerDirty;
    private final RectF weatherCard = new RectF(), quotesCard = new RectF();
    private final Spring drawer = new Spring(0.46f, 0.92f, 0f);

    // ---- continue watching ----
    private List<Continue.Item> contItems = new ArrayList<>();
    private final Spring cont = new Spring(0.46f, 0.92f, 0f);
    private boolean okHeld;

    private final Activity activity;
    private final HomeData data;
    private final Click click;
    private final Layer contLayer;

    private Paint bigTemp;
    private Paint cardDim;
    private Paint cardDimRight;
    private Paint cardText;
    private Paint cardTitle;
    private Paint drawerLabel;
    private Paint hourPaint;
    private Paint hourTemp;
    private Paint pricePaint;
    private Paint rowTitle;

    private void contMenu() {
        // Does nothing when the index is not below the list size, which covers an empty list.
        if (contIndex >= contItems.size()) return;
        okHeld = true;
        Continue.Item item = contItems.get(contIndex);
        RectF r = contRects[contIndex];
        int[] at = new int[2]; getLocationInWindow(at);
        // The row's translation is added because the layer may be shifted while the drawer
        // animates, and the popover needs window coordinates.
        int ty = Math.round(contLayer.getTranslationY());
        Rect anchor = new Rect(at[0] + Math.round(r.left), at[1] + ty + Math.round(r.top),
            at[0] + Math.round(r.right), at[1] + ty + Math.round(r.bottom));
        String[] items = {Ui.tr("Tirar de Continuar assistindo", "Remove from Continue watching"),
            Ui.tr("Sair", "Close")};
        click.open();
        TvUi.popover(activity, this, anchor, item.name, items, choice -> {
            if (choice != 0) return;
            Context ctx = getContext().getApplicationContext();
            // Removal runs on the single loader thread, off the UI thread. The reload is posted
            // back to the main looper, and the application context is used so the task does not
            // hold the activity.
            LOADER.execute(() -> {
                Continue.remove(ctx, item.key());
                handler.post(this::reload);
            });
        }, night < 0.5f);
    }

    private List<HomeApps.Item> shelf = new ArrayList<>();
    private List<HomeApps.Item> others = new ArrayList<>();

    private static final ExecutorService LOADER = Executors.newSingleThreadExecutor();
    private int zone = 2;
    private int shelfIndex;
    private int contIndex;

    private RectF[] tileRects = new RectF[0], contRects = new RectF[0];

    // Cached drawer text, rebuilt only when its inputs change.
    private HomeData.Weather textWeather;
    private String textLanguage, weatherTitle, nowTemp, highLow, sunriseText, sunsetText, staleText;
    private long textPricesAt = -1L;
    private long textMinute = -1L;
    private int textPrefs = -1;

    private final String[] hourText = new String[6], hourTempText = new String[6];
    private final String[] priceText = new String[HomeData.COINS.length];
    private final String[] changeText = new String[HomeData.COINS.length];

    private float k = 1f;
    private final Paint shadow = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Shadows shadows = new Shadows();
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF tmp = new RectF(), cell = new RectF();
    private final TextPaint fitPaint = new TextPaint();

    // On legacy devices the drawer cards paint through these cached snapshots.
    private final Snapshot weatherSnapshot = new Snapshot();
    private final Snapshot quotesSnapshot = new Snapshot();

    private HomeApps.Item appFor(String pkg) {
        // Reuse an item that already has a logo, from the shelf first.
        for (HomeApps.Item i : shelf) if (pkg.equals(i.pkg) && i.logo != null) return i;
        for (HomeApps.Item i : others) if (pkg.equals(i.pkg) && i.logo != null) return i;
        return null;
    }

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

    private static List<HomeApps.Item> drawerList(Context ctx) {
        List<HomeApps.Item> list = HomeApps.allInputs(ctx);
        list.addAll(HomeApps.drawerShortcuts(ctx));
        return list;
    }

    private void setDrawerItems(List<HomeApps.Item> items) {
        // Inputs come first in the list; count them.
        int inputs = 0;
        while (inputs < items.size() && (items.get(inputs).kind == 2 || items.get(inputs).kind == 1)) inputs++;
        // Compares keys and connection state in order; only a real change in the list marks the
        // drawer dirty, so a reload that returns the same items keeps the cached drawing.
        boolean same = items.size() == drawerItems.size();
        for (int i = 0; same && i < items.size(); i++) same = items.get(i).key.equals(drawerItems.get(i).key)
            && items.get(i).connected == drawerItems.get(i).connected;
        drawerItems = items;
        drawerInputs = inputs;
        // Springs and rects are rebuilt only when the count changes, so an equal-length list keeps
        // each tile's focus animation. On a new count the index is clamped into range, 0 for an
        // empty list, before retargeting.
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
        // Runs on every call, since inputs and shortcuts can split differently even when the count
        // is the same.
        layoutDrawer();
        if (!same) drawerDirty = true;
    }

    private void layoutDrawer() {
        int n = drawerItems.size();
        float margin = 80 * k, right = 1840 * k, gap = 18 * k;
        // Inputs and shortcuts form two groups when both are present.
        int rows = drawerInputs > 0 && drawerInputs < n ? 2 : 1;
        float cardGap = 56 * k;                  // Extra space between the two groups
        // Tile width is capped at 230k and otherwise shares the free width. Example with k=1, n=8,
        // rows=2: (1840-80-18*6-56)/8 = 199.5 per tile. n-rows gaps are reserved because the group
        // break replaces one ordinary gap.
        float w = Math.min(230 * k,
            (right - margin - gap * Math.max(0, n - rows) - cardGap * (rows - 1)) / Math.max(1, n));
        float y = 540 * k, x = margin;
        for (int i = 0; i < n; i++) {
            // At the first shortcut the ordinary gap already added is swapped for the wider group
            // gap.
            if (rows == 2 && i == drawerInputs && i > 0) x += cardGap - gap;
            drawerRects[i].set(x, y, x + w, y + 126 * k);
            x += w + gap;
        }
        float cy = 708 * k;
        float w1 = (right - margin) * 0.585f;
        boolean weather = Prefs.weather(), bitcoin = Prefs.quotes() && HomeData.active().length > 0;
        // The two cards split the row at 58.5%. A card alone spans the full width, so weather
        // fills the row when quotes are off or no coin is active.
        weatherCard.set(margin, cy, bitcoin ? margin + w1 - 16 * k : right, cy + 300 * k);
        quotesCard.set(weather ? margin + w1 + 16 * k : margin, cy, right, cy + 300 * k);
        drawerDirty = true;
    }

    private void openDrawer() {
        if (drawerItems.isEmpty()) return;
        drawerOpen = true;
        drawer.target = 1f;
        if (!contItems.isEmpty()) cont.target = 1f;
        zone = 3;
        // Start at the drawer tile closest to the focused shelf tile.
        drawerIndex = shelf.isEmpty() ? 0 : nearest(drawerRects, tileRects[shelfIndex].centerX());
        // Focus springs snap rather than animate, so opening does not show a tile sliding in from
        // its old state.
        for (int i = 0; i < drawerFocus.length; i++) drawerFocus[i].snap(i == drawerIndex ? 1f : 0f);
        drawerDirty = true;
    }

    private void closeDrawer() {
        drawerOpen = false;
        drawer.target = 0f;
        cont.target = 0f;
        zone = 2;
        for (Spring f : drawerFocus) f.snap(0f);
        // Guards against the drawer list having shrunk while it was open, before its rect is read.
        if (!shelf.isEmpty() && drawerIndex < drawerRects.length)
            shelfIndex = nearest(tileRects, drawerRects[drawerIndex].centerX());
    }

    private int drawerInk(float dim) { return Ui.alpha(tone(0xFF1D1D1F, 0xFFFFFFFF), dim); }

    // Glass chrome with a drop shadow in light mode, cross-faded with the dark glass.
    private void drawerGlass(Canvas canvas, RectF r, float radius, float alpha, int lightColor, float shadowY) {
        // Light and dark glass are both drawn during a theme fade, each weighted by its share. The
        // near-0 and near-1 cutoffs skip a pass that would be invisible.
        float dk = dark();
        if (dk < 0.999f) {
            tmp.set(r);
            tmp.offset(0, shadowY);
            shadow.setColor(Ui.alpha(lightColor, 1f - dk));
            shadows.draw(canvas, tmp, radius, 26 * k, shadow);
            scene.glass(canvas, r, radius, 0xFFFFFFFF, alpha, 0, 0, 0.02f, 1f, 1f - dk);
        }
        if (dk > 0.001f)
            scene.glass(canvas, r, radius, 0xFF111113, 0.40f, 0, 0, 0.02f, 1f, dk);
    }

    private void drawerCard(Canvas canvas, RectF r) { drawerGlass(canvas, r, 30 * k, 0.72f, 0x1A000000, 10 * k); }

    private void drawDrawer(Canvas canvas) {
        if (drawerItems.isEmpty()) return;
        rowTitle.setColor(tone(0xFF6E6E73, 0xB3FFFFFF));
        cardTitle.setColor(tone(0xFF6E6E73, 0xB3FFFFFF));
        cardText.setColor(drawerInk(0.95f));
        cardDim.setColor(tone(0xFF6E6E73, 0xADFFFFFF));
        cardDimRight.setColor(tone(0xFF8E8E93, 0x99FFFFFF));
        bigTemp.setColor(drawerInk(1f));
        hourPaint.setColor(tone(0xFF6E6E73, 0xADFFFFFF));
        hourTemp.setColor(drawerInk(0.95f));
        pricePaint.setColor(drawerInk(0.95f));

        // Section labels over the inputs and the shortcuts.
        float labelY = 518 * k;
        if (drawerInputs > 0) canvas.drawText(Ui.tr("Entradas", "Inputs"),
            drawerRects[0].left + 4 * k, labelY, rowTitle);
        if (drawerInputs < drawerItems.size()) canvas.drawText(Ui.tr("Atalhos", "Shortcuts"),
            drawerRects[drawerInputs].left + 4 * k, labelY, rowTitle);

        // The most focused tile grows over its neighbours, so it is painted last.
        int active = -1;
        // Tiles whose focus is at or under 0.02 are not treated as active, so all of them draw in
        // list order once every tile has settled.
        for (int i = 0; i < drawerItems.size(); i++)
            if (drawerFocus[i].value > 0.02f && (active < 0 || drawerFocus[i].value > drawerFocus[active].value)) active = i;
        for (int i = 0; i < drawerItems.size(); i++) if (i != active) drawDrawerTile(canvas, i);
        if (active >= 0) drawDrawerTile(canvas, active);

        if (Prefs.weather()) drawWeatherCard(canvas, weatherCard);
        if (Prefs.quotes() && HomeData.active().length > 0) drawQuotesCard(canvas, quotesCard);
    }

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
            shadows.draw(canvas, tmp, r, 26 * k, shadow);
        }
        // A fully focused tile is covered by the solid fill, so its glass pass is skipped.
        if (t < 0.99f)
            drawerGlass(canvas, cell, r, 0.70f, 0x14000000, 6 * k);
        if (t > 0.01f) {                         // Focused: solid light fill
            fill.setShader(null);
            fill.setColor(Ui.alpha(0xFFF5F5F7, t));
            canvas.drawRoundRect(cell, r, r, fill);
        }
        // Disconnected inputs (kind 2) use a dimmed ink, and the ink blends toward dark as focus
        // grows so it reads on the light fill.
        int ink = blend(tone(item.kind == 2 && !item.connected
            ? 0xFF8E8E93 : 0xFF1D1D1F, item.kind == 2 && !item.connected ? 0x6BFFFFFF : 0xF2FFFFFF),
            0xFF1C1C1E, t);
        Symbols.draw(getContext(), canvas, item.symbol, cx, cell.top + cell.height() * 0.40f, 34 * k * s, ink);

        drawerLabel.setColor(ink);
        drawerLabel.setTextSize(23 * k * s);
        float maxW = cell.width() - 16 * k;
        float measured = drawerLabel.measureText(item.label);
        // Long labels shrink in proportion to fit, but never below 18k. Anything still too wide is
        // then ellipsized.
        if (measured > maxW) drawerLabel.setTextSize(Math.max(18 * k * s, 23 * k * s * maxW / measured));
        fitPaint.set(drawerLabel);
        String text = TextUtils.ellipsize(item.label, fitPaint, maxW, TextUtils.TruncateAt.END).toString();
        canvas.drawText(text, cx, cell.top + cell.height() * 0.80f, drawerLabel);
        // Resets the base size because the paint is shared by every tile.
        drawerLabel.setTextSize(23 * k);
    }

    private void drawWeatherCard(Canvas canvas, RectF y) {
        drawerCard(canvas, y);
        // On legacy devices only the content goes through the snapshot; the glass behind it is
        // drawn live on every frame.
        if (Ui.LEGACY) weatherSnapshot.draw(canvas, y, drawerCardsKey(),
            c -> drawWeather(c, y));
        else drawWeather(canvas, y);
    }

    private void drawWeather(Canvas canvas, RectF y) {
            refreshDrawerText();
            float pad = 34 * k, x = y.left + pad;
            canvas.drawText(weatherTitle, x, y.top + 54 * k, cardTitle);
            // A NaN temperature marks missing weather, and only the title and a notice are drawn.
            if (Double.isNaN(textWeather.temp)) {
                canvas.drawText(Ui.tr("Sem dados do clima agora.", "No weather data right now."), x, y.top + 120 * k, cardDim);
                return;
            }
            String icon = Symbols.weather(textWeather.code, textWeather.isDay);
            float iconW = Symbols.width(getContext(), icon, 52 * k);
            Symbols.draw(getContext(), canvas, icon, x + iconW / 2f, y.top + 132 * k, 52 * k, drawerInk(0.95f));
            // The digits start at the icon's trailing edge, corrected for the glyph's left bearing.
            String temp = nowTemp;
            canvas.drawText(temp, x + iconW + 18 * k - Ui.leftBearing(bigTemp, temp), y.top + 170 * k, bigTemp);
            canvas.drawText(HomeData.condition(textWeather.code, textWeather.isDay), x, y.top + 220 * k, cardText);
            canvas.drawText(highLow, x, y.top + 258 * k, cardDim);

            // Divider between the current conditions and the hourly strip.
            float hourX = y.left + 392 * k;
            fill.setShader(null);
            fill.setColor(tone(0x1A000000, 0x24FFFFFF));
            canvas.drawRoundRect(hourX - k, y.top + 34 * k, hourX + k, y.bottom - 34 * k, k, k, fill);
            hourX += 30 * k;
            // The hourly strip always has six equal cells, so fewer hours leave the remaining
            // cells empty instead of spreading out.
            float cellW = (y.right - 30 * k - hourX) / 6f;
            for (int i = 0; i < textWeather.hours.size() && i < 6; i++) {
                float cx = hourX + cellW * (i + 0.5f);
                canvas.drawText(hourText[i], cx, y.top + 96 * k, hourPaint);
                // Assumes hourCode and hourDay are at least as long as hours for the first six
                // entries.
                Symbols.draw(getContext(), canvas, Symbols.weather(
                    textWeather.hourCode.get(i), textWeather.hourDay.get(i)), cx, y.top + 142 * k, 30 * k, drawerInk(0.90f));
                canvas.drawText(hourTempText[i], cx, y.top + 196 * k, hourTemp);
            }

            // Sunrise and sunset under the hourly strip; a zero time is left out.
            float sy = y.top + 258 * k;
            float sx = hourX;
            if (textWeather.sunrise != 0) sx = sunItem(canvas, "sunrise", sunriseText, sx, sy) + 36 * k;
            if (textWeather.sunset != 0) sunItem(canvas, "sunset", sunsetText, sx, sy);
    }

    private void refreshDrawerText() {
            HomeData.Weather w = data.weather;
            // Any preference change or a language switch invalidates every cached string, whether
            // it is weather or prices.
            boolean prefsChanged = Prefs.version != textPrefs || !Ui.language.equals(textLanguage);
            textPrefs = Prefs.version;
            textLanguage = Ui.language;
            // The check is by reference, so this relies on a new Weather object replacing the old
            // one rather than the existing one being changed in place.
            if (w != textWeather || prefsChanged) {
            textWeather = w;
            weatherTitle = Prefs.city().isEmpty() ? Ui.tr("Clima", "Weather") : Prefs.city();
            nowTemp = HomeData.degrees(w.temp);
            highLow = Ui.ru
                ? "Макс. " + HomeData.degrees(w.max) + "   Мин. " + HomeData.degrees(w.min)
                : Ui.en ? "H:" + HomeData.degrees(w.max) + "   L:" + HomeData.degrees(w.min)
                : Ui.de ? "H:" + HomeData.degrees(w.max) + "   T:" + HomeData.degrees(w.min)
                : "Máx. " + HomeData.degrees(w.max) + "   Mín. " + HomeData.degrees(w.min);
            // Fills only as many hour slots as there are hours, up to six; slots past that keep
            // older text but are never drawn.
            for (int i = 0; i < w.hours.size() && i < 6; i++) {
                hourText[i] = HomeData.hour(w.hours.get(i));
                hourTempText[i] = HomeData.degrees(w.hourTemp.get(i));
            }
            sunriseText = Ui.tr("Nascer ", "Sunrise ") + Ui.time(w.sunrise);
            sunsetText = Ui.tr("Pôr do sol ", "Sunset ") + Ui.time(w.sunset);
            }
            // Price text is also rebuilt every minute, because the staleness text depends on the
            // current time even when the prices do not change.
            long minute = System.currentTimeMillis() / 60000L;
            if (data.pricesAt != textPricesAt || minute != textMinute || prefsChanged) {
                textPricesAt = data.pricesAt;
                textMinute = minute;
                // An empty staleness result is taken to mean the prices are fresh, and the 24h
                // change caption is shown instead.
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
        float side = 22 * k;
        float width = Symbols.width(getContext(), icon, side);
        Symbols.draw(getContext(), canvas, icon, x + width / 2f, baseline - Ui.halfCap(cardDim), side, tone(0xFF6E6E73, 0xB3FFFFFF));
        canvas.drawText(text, x + width + 10 * k, baseline, cardDim);
        // The returned x already includes the text width, so the caller adds only the spacing
        // before the next item.
        return x + width + 10 * k + cardDim.measureText(text);
    }

    private void drawQuotesCard(Canvas canvas, RectF y) {
        drawerCard(canvas, y);
        if (Ui.LEGACY) quotesSnapshot.draw(canvas, y, drawerCardsKey(),
            c -> drawPrices(c, y));
        else drawPrices(canvas, y);
    }

    // Everything the cached cards show goes into the key, down to the minute.
    private String drawerCardsKey() {
        // The minute term keeps times and staleness correct in the cached image, and the dark()
        // bits redraw it at every step of a theme fade.
        return data.weatherAt + "|" + data.pricesAt + "|" + Prefs.version + "|" + Ui.language
            + "|" + Float.floatToIntBits(dark()) + "|" + (System.currentTimeMillis() / 60000L);
    }

}
