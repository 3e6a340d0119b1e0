package io.priredex.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.Choreographer;
import android.view.View;
import android.view.ViewGroup;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Priredex home screen, drawn straight from layout coordinates scaled by
 * {@link #k}. Each visual layer is a child {@link Layer} view that paints one
 * part of the screen.
 */
final class HomeView extends ViewGroup implements Choreographer.FrameCallback, HomeData.Listener,
        Recs.Listener {

    private int cardIndex;
    private Hero hero;
    private Paint lCardMeta;
    private Paint lCardTitle;
    private Paint lClock;
    private Paint lDate;
    private Paint lTip;
    private Paint lWeather;
    private Paint labelPaint;
    private int shelfIndex;
    private int tab;
    private int topIndex;

    private final Scene scene = new Scene();

    private int zone = 2;

    private List<Recs.Pick> cards = new ArrayList<>();

    private final Spring[] topFocus = new Spring[6];
    private final RectF[] topRects = new RectF[6];
    private final Spring[] cardFocus = new Spring[3];
    private final RectF[] cardRects = new RectF[3];

    private final List<HomeApps.Item> lightButtons = new ArrayList<>();

    private List<HomeApps.Item> shelf = new ArrayList<>();

    private RectF[] tileRects = new RectF[0];

    /** Layout scale factor applied to every coordinate. */
    private float k = 1f;

    private String clockText = "";
    private String dateText = "";

    private String weatherLine = "";   // "21°  Sunny   H:25°  L:16°", rebuilt only when its inputs change
    private long weatherLineAt = -1;   // HomeData.weatherAt the line was built from
    private int weatherLinePrefs = -1; // Prefs.version the line was built from
    private String weatherLineLanguage = ""; // H/L labels translate, so they rebuild too

    private final Paint shadow = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadowDeep = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Shadows shadows = new Shadows();
    private final Paint rim = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint sheen = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF tmp = new RectF();
    private final RectF cell = new RectF();
    private final TextPaint fitPaint = new TextPaint();

    // Per-card sheen and rim gradients, rebuilt when a card's width changes.
    private LinearGradient[] lightSheens = new LinearGradient[0];
    private LinearGradient[] lightRims = new LinearGradient[0];
    private float[] lightShaderW = new float[0];

    private final HomeData data;
    private final Recs recs;
    private final Click click;

    /** Date, clock and, when enabled and available, the weather line below them. */
    private void drawClock(Canvas canvas) {
        final float cx = k * 80;
        canvas.drawText(dateText, cx - Ui.leftBearing(lDate, dateText), k * 330, lDate);
        canvas.drawText(clockText, cx - Ui.leftBearing(lClock, clockText), k * 540, lClock);

        // Weather band: symbol + "24°  Sunny   H:30°  L:16°", recomposed only
        // when the forecast, the prefs or the language change.
        HomeData.Weather w = data.weather;
        // A NaN temperature means no forecast; the whole band is skipped.
        if (Prefs.weather() && !Double.isNaN(w.temp)) {
            // Rebuild the line only when the forecast time, the prefs version or the language
            // changes, so most frames reuse the cached string.
            if (data.weatherAt != weatherLineAt || Prefs.version != weatherLinePrefs
                    || !Ui.language.equals(weatherLineLanguage)) {
                weatherLineAt = data.weatherAt;
                weatherLinePrefs = Prefs.version;
                weatherLineLanguage = Ui.language;
                boolean russian = Ui.ru;
                StringBuilder sb = new StringBuilder()
                        .append(HomeData.degrees(w.temp)).append("  ")
                        .append(HomeData.condition(w.code, w.isDay)).append("   ")
                        .append(russian
                                ? "Макс. " + HomeData.degrees(w.max) + "  Мин. " + HomeData.degrees(w.min)
                                : Ui.en
                                ? "H:" + HomeData.degrees(w.max) + "  L:" + HomeData.degrees(w.min)
                                : Ui.de
                                ? "H:" + HomeData.degrees(w.max) + "  T:" + HomeData.degrees(w.min)
                                : "Máx. " + HomeData.degrees(w.max) + "  Mín. " + HomeData.degrees(w.min));
                weatherLine = sb.toString();
            }
            final float s = k * 40;
            final float wy = k * 626;
            String wglyph = Symbols.weather(w.code, w.isDay);
            float wgw = Symbols.width(getContext(), wglyph, s);
            Symbols.draw(getContext(), canvas, wglyph, cx + wgw / 2, wy - Ui.halfCap(lWeather), s, lWeather.getColor());
            canvas.drawText(weatherLine, cx + wgw + k * 16, wy, lWeather);
        }
    }

    /** One recommendation card of the light theme: shadow, artwork, focus sheen and caption. */
    private void drawLightCard(Canvas canvas, int index) {
        RectF rect = cardRects[index];
        Recs.Pick pick = index < cards.size() ? cards.get(index) : null;
        float focus = cardFocus[index].value;
        float lit = Ui.clamp(focus);
        // Focus can overshoot 1 through the spring, so grow and lift use the raw value while the
        // alpha-like terms use the clamped lit.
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
        // The shadow drops further as focus rises: from 10k at rest to 24k when fully lit.
        tmp.offset(0f, (14 * lit + 10) * k);
        shadowDeep.setColor(Ui.alpha(0xFF000000, tone(0.14f, 0.32f) + tone(0.2f, 0.28f) * lit));
        shadows.draw(canvas, tmp, radius, k * 30, shadowDeep);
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
            // The cache arrays follow cardRects in length and are reallocated when that length
            // changes.
            if (lightSheens.length != cardRects.length) {
                lightSheens = new LinearGradient[cardRects.length];
                lightRims = new LinearGradient[cardRects.length];
                lightShaderW = new float[cardRects.length];
            }
            // Gradients are built in the card's unscaled, centered frame, so they stay valid while
            // only focus changes; they are rebuilt only when the card width changes.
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
            // Restore the shared paint's width and alpha for other users of rim.
            rim.setStrokeWidth(k * 2.5f);
            rim.setAlpha(255);
            canvas.restore();
        }

        // A slot with no pick still draws a placeholder and focus effects, but no caption.
        if (pick == null) {
            return;
        }
        fitPaint.set(lCardTitle);
        canvas.drawText(TextUtils.ellipsize(pick.title, fitPaint, width, TextUtils.TruncateAt.END).toString(),
                rect.left, rect.bottom + k * 46, lCardTitle);
        // Only the first card shows a meta line, and only when it is non-empty.
        if (index == 0 && pick.meta != null && !pick.meta.isEmpty()) {
            fitPaint.set(lCardMeta);
            canvas.drawText(TextUtils.ellipsize(pick.meta, fitPaint, width, TextUtils.TruncateAt.END).toString(),
                    rect.left, rect.bottom + k * 80, lCardMeta);
        }
    }

    /** The three round buttons of the light top row (slots 3-5), with a tip label when focused. */
    private void drawLightButtons(Canvas canvas) {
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
            shadows.draw(canvas, tmp, radius, k * 26, shadow);

            int tint = tone(0xFFFFFFFF, 0xFF111113);
            float tintAlpha = tone(0.55f, 0.5f);
            float tintFloor = tone(0.02f, 0.01f);
            scene.liquid(canvas, cell, radius, tint, tintAlpha, tintFloor, k * 12, k * 8, tone(0.6f, 0.45f), 1f - lit);
            if (lit > 0.01f) {
                fill.setShader(null);
                fill.setColor(Ui.alpha(0xFFFFFFFF, lit));
                canvas.drawCircle(cell.centerX(), cell.centerY(), radius, fill);
            }
            Symbols.draw(getContext(), canvas, lightButtons.get(i).symbol, cell.centerX(), cell.centerY(),
                    k * 27 * grow, blend(tone(0xFF1D1D1F, 0xEBFFFFFF), 0xFF1D1D1F, lit));
            if (lit > 0.01f) {
                String label = lightButtons.get(i).label;
                float halfLabel = lTip.measureText(label) / 2;
                // Keep the tip from running off the right edge.
                float x = Math.min(rect.centerX(), k * 1840 - halfLabel);
                // lTip alpha is set on every draw, so its earlier value does not matter here.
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
        int zone = this.zone;
        if (zone == 2) {
            // From the shelf only an upward move leaves, and only when the shelf has items.
            if (dy >= 0 || shelf.isEmpty()) {
                return false;
            }
            if (cards.isEmpty()) {
                this.zone = 4;
                // With picks enabled the focus lands on the current tab, otherwise on the first
                // button (slot 3).
                topIndex = picksOn() ? tab : 3;
            } else {
                this.zone = 5;
                cardIndex = nearest(cardRects, cards.size(), tileRects[shelfIndex].centerX());
            }
        } else if (zone == 4) {
            if (dx != 0) {
                // Allowed range is 0-5 with picks enabled and 3-5 without; moving left past the
                // end is consumed without a click.
                int next = Math.max(picksOn() ? 0 : 3, Math.min(5, topIndex + dx));
                if (next == topIndex) {
                    return true;
                }
                topIndex = next;
                // Slots 0-2 are tabs, so landing on one selects it right away.
                if (next < 3) {
                    selectTab(next);
                }
            } else if (dy > 0) {
                if (cards.isEmpty()) {
                    this.zone = 2;
                } else {
                    this.zone = 5;
                    cardIndex = nearest(cardRects, cards.size(), topRects[topIndex].centerX());
                }
            } else {
                // An upward move from the buttons does nothing; from a tab it jumps to the first
                // button.
                if (topIndex >= 3) {
                    return true;
                }
                topIndex = 3;
            }
        } else if (zone == 5) {
            if (dx != 0) {
                // Clamp to the last card; with no cards this zone is never entered.
                int next = Math.max(0, Math.min(cards.size() - 1, cardIndex + dx));
                if (next == cardIndex) {
                    return true;
                }
                cardIndex = next;
            } else if (dy < 0) {
                this.zone = 4;
                topIndex = tab;
            } else {
                this.zone = 2;
                // Keep the old shelf index when the shelf is empty.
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
        // Scans only the first count rects that exist; ties keep the lower index, and with nothing
        // to scan it returns 0.
        for (int i = 0; i < Math.min(count, rects.length); i++) {
            float distance = Math.abs(rects[i].centerX() - x);
            if (distance < best) {
                bestIndex = i;
                best = distance;
            }
        }
        return bestIndex;
    }

    private static float smoothstep(float edge0, float edge1, float x) {
        float t = Ui.clamp((x - edge0) / (edge1 - edge0));
        // Hermite smoothstep 3t² - 2t³: 0 at edge0, 1 at edge1, 0.5 at the midpoint. edge0 and
        // edge1 must differ.
        return t * t * (3f - t * 2f);
    }

    /** Per-channel linear blend of two ARGB colors. */
    private static int blend(int from, int to, float t) {
        // Unsigned shift for alpha so colors with the high bit set (alpha >= 0x80) do not go
        // negative.
        int a = from >>> 24;
        int r = from >> 16 & 0xff;
        int g = from >> 8 & 0xff;
        int b = from & 0xff;
        // t is not clamped; values outside 0-1 can push channels beyond 0-255 and spill into
        // nearby bits.
        int argb = Math.round(a + ((to >>> 24) - a) * t) << 24 | Math.round(r + ((to >> 16 & 0xff) - r) * t) << 16
                | Math.round(g + ((to >> 8 & 0xff) - g) * t) << 8;
        return Math.round(b + ((to & 0xff) - b) * t) | argb;
    }

    private static int a11yId(int group, int index) {
        // Group 1, index 0 gives 1001; indices must stay below 999 or ids overlap with the next
        // group.
        return group * 1000 + index + 1;
    }

    /** Caches a drawing in a bitmap and repaints it only when its key changes. */
    private static final class Snapshot {
        private Bitmap bitmap;
        private String key = "";

        void draw(Canvas canvas, RectF bounds, String key, Consumer<Canvas> painter) {
            int left = Math.round(bounds.left);
            int top = Math.round(bounds.top);
            // Edges are rounded separately and width is at least 1, since createBitmap rejects a
            // zero size; bounds of 10.4 to 10.6 still give a 1-pixel bitmap.
            int width = Math.max(1, Math.round(bounds.right) - left);
            int height = Math.max(1, Math.round(bounds.bottom) - top);
            // A size change drops the cached key too, so the new bitmap is always painted before
            // it is drawn.
            if (bitmap == null || bitmap.getWidth() != width || bitmap.getHeight() != height) {
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                this.key = "";
            }
            if (!key.equals(this.key)) {
                // Clear the old pixels because the painter may leave parts transparent.
                bitmap.eraseColor(0);
                Canvas offscreen = new Canvas(bitmap);
                // The painter draws in the parent's coordinates, so the offscreen canvas is
                // shifted to put bounds.left/top at the bitmap origin.
                offscreen.translate(-left, -top);
                painter.accept(offscreen);
                this.key = key;
            }
            canvas.drawBitmap(bitmap, left, top, null);
        }
    }

    /** Child view that paints one layer of the home screen in the parent's coordinates. */
    private final class Layer extends View {
        private final int kind;

        Layer(Context context, int kind) {
            super(context);
            this.kind = kind;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // labelPaint is one of the paints set up later than the layers; until it exists, no
            // layer draws.
            if (HomeView.this.labelPaint == null) {
                return;
            }
            // Undo the child's position so the parent's draw methods can use full-screen
            // coordinates.
            canvas.translate(-getLeft(), -getTop());
            int kind = this.kind;
            // Layers 2, 5 and 8 pass no offset to the scene; every other layer passes its own
            // vertical translation while it draws.
            HomeView.this.scene.setOffset(0f, kind != 5 && kind != 8 && kind != 2 ? getTranslationY() : 0f);
            switch (this.kind) {
                case 0:
                    HomeView.this.drawSky(canvas);
                    break;
                case 1:
                    HomeView.this.drawLightTop(canvas);
                    break;
                case 2:
                    HomeView.this.drawLightButtons(canvas);
                    break;
                case 3:
                    HomeView.this.drawPlatter(canvas);
                    break;
                case 4:
                    HomeView.this.drawTiles(canvas);
                    break;
                case 5:
                    HomeView.this.drawDrawer(canvas);
                    break;
                case 6:
                    HomeView.this.drawSheet(canvas);
                    break;
                case 8:
                    HomeView.this.drawContinue(canvas);
                    break;
                default:
                    HomeView.this.drawToast(canvas);
                    break;
            }
            // Reset the offset so one layer's translation never reaches the next layer's drawing.
            HomeView.this.scene.setOffset(0f, 0f);
        }
    }

    private static final class Hero {
        boolean button;
        boolean clock;
        int dot;
        int dots;
        StaticLayout titleLayout;
        String label = "";
        String title = "";
        String meta = "";

        /**
         * Compares text fields only, not the layout, button or dots, to decide whether the title
         * layout can be reused.
         */
        boolean sameText(Hero hero) {
            return hero != null && clock == hero.clock && label.equals(hero.label) && title.equals(hero.title)
                    && meta.equals(hero.meta);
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

        boolean matches(int[] coins, double[] allPrices, float textSize) {
            // Identity check on the coins array, not contents: a new array with equal coins still
            // forces a rebuild. Prices compare with Double.compare, so NaN matches NaN and 0.0
            // differs from -0.0.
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
