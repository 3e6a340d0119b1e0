package io.priredex.ui;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.Choreographer;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import java.util.ArrayList;
import java.util.List;

final class HomeView extends ViewGroup implements Choreographer.FrameCallback,
    HomeData.Listener, Recs.Listener {

    private final HomeData data;
    private final Recs recs;
    private final Click click;
    private final Layer heroLayer;
    private final Layer tiles;
    private final Layer status;
    private final Layer contLayer;

    private static final String[] TAB_KIND = {null, "movie", "tv"};
    private int tab;
    private int topIndex;
    private final Spring[] topFocus = new Spring[6];
    private final RectF[] topRects = new RectF[6];

    private List<Recs.Pick> cards = new ArrayList<>();
    private int cardIndex;
    private final Spring[] cardFocus = new Spring[3];
    private final RectF[] cardRects = new RectF[3];
    private int zone = 2;
    private int shelfIndex;
    private int gridIndex; // when sheetOpen
    private boolean gridDirty;

    private final List<HomeApps.Item> lightButtons = new ArrayList<>();
    private List<HomeApps.Item> shelf = new ArrayList<>();

    private RectF[] tileRects = new RectF[0];

    private int drawerIndex;
    private boolean drawerOpen;
    private List<HomeApps.Item> drawerItems = new ArrayList<>();
    private RectF[] drawerRects = new RectF[0];
    private final Spring drawer = new Spring(0.46f, 0.92f, 0f);

    private int widgetIndex;
    private final RectF weatherCard = new RectF();
    private final RectF quotesCard = new RectF();

    private int contIndex;
    private List<Continue.Item> contItems = new ArrayList<>();
    private RectF[] contRects = new RectF[0];
    private final Spring cont = new Spring(0.46f, 0.92f, 0f);

    private List<HomeApps.Item> others = new ArrayList<>();

    private final Spring scroll = new Spring(0.34f, 1f, 0f);

    private long bgFadeAt;
    private boolean reordering;
    private boolean sheetOpen;
    private boolean statusDirty;
    private int h;

    private Backdrop bgTo;
    private Backdrop bgFrom;
    private boolean heroDirty;
    private float night;
    private float k = 1f;

    private final Paint imagePaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    private final Paint shadow = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Shadows shadows = new Shadows();
    private final Paint veil = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF tmp = new RectF();
    private final RectF cell = new RectF();
    private final RectF screen = new RectF();

    /** Float rect reused by a11yBounds. */
    private final RectF a11yRect = new RectF();

    private String a11yText(int node) {
        // Virtual node ids are 1 + zone * 1000 + index, so id 2005 is zone 2, index 4; each zone
        // holds at most 1000 nodes.
        int v = node - 1, zone = v / 1000, index = v % 1000;
        switch (zone) {
            case 2:
                // While the focused shelf tile is being moved, the spoken text gives its new
                // one-based position, such as "position 3 of 8".
                if (reordering && index == shelfIndex)
                    return Ui.tr("Movendo ", "Moving ", "Moviendo ") + label(shelf, index)
                        + Ui.tr(", posi\u00e7\u00e3o ", ", position ", ", posici\u00f3n ")
                        + (index + 1) + Ui.tr(" de ", " of ") + shelf.size();
                return label(shelf, index);
            case 3: return label(drawerItems, index);
            // An index past the current picks reads as empty text, since the card list can shrink
            // between a query and a read.
            case 5: return index < cards.size() ? pickText(cards.get(index)) : "";
            case 8: return index == 0 ? weatherText() : quotesText();
            case 9:
                if (index >= others.size()) return "";
                return label(others, index) + ", " + (index + 1)
                    + Ui.tr(" de ", " of ") + others.size();
            case 10:
                if (index >= contItems.size()) return "";
                return contItems.get(index).name
                    + Ui.tr(", continuar assistindo, ", ", continue watching, ")
                    + Math.round(contItems.get(index).progress() * 100) + "%";
            case 4:
                // Zone 4 indexes 0 to 2 are the three tabs; the light buttons follow from index 3,
                // so index 4 reads lightButtons[1].
                if (index >= 3) return label(lightButtons, index - 3);
                return tabs()[index] + Ui.tr(", aba ", ", tab ") + (index + 1)
                    + Ui.tr(" de 3", " of 3");
            default: return "";
        }
    }

    /** Screen rect of a virtual node, with its layer's offset, clamped to a strip at the screen edges. */
    private boolean a11yBounds(int node, Rect out) {
        // Uses the same id split as a11yText, so ids from both stay in step.
        int v = node - 1, zone = v / 1000, index = v % 1000;
        float ty;
        final float Sx = k;
        switch (zone) {
            case 2:
                if (index >= tileRects.length) return false;
                a11yRect.set(tileRects[index]);
                ty = tiles.getTranslationY(); break;
            case 3:
                if (index >= drawerRects.length) return false;
                a11yRect.set(drawerRects[index]);
                // A closed drawer is pushed one screen height down, which moves its nodes into the
                // bottom edge strip.
                ty = drawerOpen ? 0f : h; break;
            case 5:
                // Only three card rects exist, so the bound is the smaller of three and the pick
                // count.
                if (index >= Math.min(3, cards.size())) return false;
                a11yRect.set(cardRects[index]); ty = heroLayer.getTranslationY(); break;
            case 4:
                if (index >= 3 + lightButtons.size()) return false;
                a11yRect.set(topRects[index]);
                // Tab rects ride on the hero layer and button rects on the status layer, so each
                // takes its own layer's offset.
                ty = (index < 3 ? heroLayer : status).getTranslationY();
                break;
            case 10:
                if (index >= contRects.length) return false;
                a11yRect.set(contRects[index]); ty = contLayer.getTranslationY(); break;
            case 9:
                if (!sheetOpen || index >= others.size()) return false;
                float left = 130f * Sx + index % 5 * 340f * Sx;
                // The grid is five columns of 340 by 239 steps from (130, 196), scrolled by whole
                // rows; with k = 1, index 7 sits at left 810 and top 435 when scroll.target is 0.
                float top = 196f * Sx + (index / 5 - scroll.target) * 239f * Sx;
                a11yRect.set(left, top, left + 300f * Sx, top + 169f * Sx);
                ty = 0f; break;
            case 8:
                if (!drawerOpen) return false;
                a11yRect.set(index == 0 ? weatherCard : quotesCard);
                ty = 0; break;
            default: return false;
        }
        a11yRect.offset(0, ty);
        float edge = 24f * Sx;
        // A rect that is entirely off screen shrinks to a 24 * k strip at the nearest edge, so the
        // node keeps nonzero bounds on screen.
        if (a11yRect.top >= h - edge) {
            a11yRect.set(a11yRect.left, h - edge, a11yRect.right, h);
        } else if (a11yRect.bottom <= edge) {
            a11yRect.set(a11yRect.left, 0f, a11yRect.right, edge);
        }
        a11yRect.round(out);
        // Reports false when rounding leaves no area, so a zero-size node is never published.
        return out.width() > 0 && out.height() > 0;
    }

    /** Current accessibility focus as a virtual id. */
    private int a11yFocused() {
        // While the sheet is open, the grid is the only focus target, whatever the zone.
        if (sheetOpen) return others.isEmpty() ? -1 : a11yId(9, gridIndex);
        switch (zone) {
            case 2: return shelf.isEmpty() ? -1 : a11yId(2, shelfIndex);
            case 3: return drawerItems.isEmpty() ? -1 : a11yId(3, drawerIndex);
            case 4: return a11yId(4, topIndex);
            case 5: return cardIndex < cards.size() ? a11yId(5, cardIndex) : -1;
            case 10: return contItems.isEmpty() ? -1 : a11yId(10, contIndex);
            // Unlike the other zones, this does not check that the weather or quotes widget is
            // showing.
            case 8: return a11yId(8, widgetIndex);
            default: return -1;
        }
    }

    /** Widgets shown in the open drawer: 0 weather, 1 quotes. */
    private List<Integer> widgets() {
        List<Integer> list = new ArrayList<>();
        if (!drawerOpen) return list;
        if (Prefs.weather()) list.add(0);
        // The quotes widget is listed only when at least one coin is active.
        if (Prefs.quotes() && HomeData.active().length > 0) list.add(1);
        return list;
    }

    private boolean talkBack() {
        AccessibilityManager manager =
            (AccessibilityManager) getContext().getSystemService("accessibility");
        // 1 = spoken feedback services
        return manager != null && manager.isEnabled()
            && !manager.getEnabledAccessibilityServiceList(1).isEmpty();
    }

    /** Moves the home's own focus to the virtual node the accessibility service focused. */
    private void a11yFocus(int node) {
        // Wakes first, so a focus change from the accessibility service always revives the view.
        wake();
        int v = node - 1, zone = v / 1000, index = v % 1000;
        // Grid nodes are handled before the guard below, because they only exist while the sheet
        // is open.
        if (zone == 9) {
            if (sheetOpen && index < others.size()) {
                gridIndex = index;
                retargetGrid(false);
                gridDirty = true;
                click.move();
            }
            return;
        }
        // While the sheet is open or a tile is being reordered, focus from the service is ignored
        // so that state is not broken.
        if (sheetOpen || reordering) return;
        switch (zone) {
            case 2:
                if (index >= shelf.size()) return;
                if (drawerOpen) closeDrawer();
                shelfIndex = index; break;
            case 3:
                if (index >= drawerItems.size()) return;
                if (!drawerOpen) openDrawer();
                drawerIndex = index; break;
            case 4:
                {
                    if (index >= 3 + lightButtons.size()) return;
                    // The tabs can take focus only while picks are on; otherwise the buttons are
                    // the only targets.
                    if (index < 3 && !picksOn()) return;
                    if (drawerOpen) closeDrawer();
                    topIndex = index;
                    if (index < 3) selectTab(index);
                    break;
                }
            case 5:
                if (index >= cards.size()) return;
                if (drawerOpen) closeDrawer();
                cardIndex = index; break;
            case 8:
                if (!widgets().contains(index)) return;
                widgetIndex = index; break;
            case 10:
                if (index >= contItems.size()) return;
                // Closes the drawer directly here instead of through closeDrawer.
                if (drawerOpen) { drawerOpen = false; drawer.target = 0f; }
                contIndex = index; cont.target = 1f; break;
            default: return;
        }
        // The zone is set only after a case accepts the index, so a rejected node leaves focus
        // where it was.
        this.zone = zone;
        retarget(false);
        click.move();
    }

    private static String label(List<HomeApps.Item> items, int index) {
        // Out-of-range indexes and null labels both read as empty text.
        return index >= 0 && index < items.size() && items.get(index).label != null
            ? items.get(index).label : "";
    }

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

    private String weatherText() {
        StringBuilder out = new StringBuilder(Prefs.city().isEmpty()
            ? Ui.tr("Clima", "Weather") : Prefs.city());
        HomeData.Weather weather = data.weather;
        // A NaN temperature means no reading, so the message omits the high, low and hourly parts.
        if (Double.isNaN(weather.temp))
            return out.append(". ").append(Ui.tr(
                "Sem dados do clima agora.", "No weather data right now.")).toString();
        out.append(". ").append(HomeData.degrees(weather.temp)).append(", ")
            .append(HomeData.condition(weather.code, weather.isDay))
            .append(Ui.tr(". M\u00e1xima ", ". High "))
            .append(HomeData.degrees(weather.max))
            .append(Ui.tr(", m\u00ednima ", ", low "))
            .append(HomeData.degrees(weather.min)).append('.');
        // Reads at most six hourly entries, and takes the same index from hours and hourTemp.
        int hours = Math.min(6, weather.hours.size());
        if (hours > 0) out.append(Ui.tr(" Pr\u00f3ximas horas: ", " Next hours: "));
        for (int index = 0; index < hours; index++) {
            out.append(HomeData.hour(weather.hours.get(index))).append(' ')
                .append(HomeData.degrees(weather.hourTemp.get(index)))
                .append(index < hours - 1 ? ", " : ".");
        }
        // A zero sunrise or sunset time is treated as unknown and skipped.
        if (weather.sunrise != 0)
            out.append(Ui.tr(" Nascer do sol ", " Sunrise "))
                .append(Ui.time(weather.sunrise)).append('.');
        if (weather.sunset != 0)
            out.append(Ui.tr(" P\u00f4r do sol ", " Sunset "))
                .append(Ui.time(weather.sunset)).append('.');
        return out.toString();
    }

    private String quotesText() {
        StringBuilder out = new StringBuilder(Ui.tr("Cota\u00e7\u00f5es", "Crypto"));
        // When the prices are older than five minutes, the staleness text replaces the 24 h change
        // label.
        String stale = HomeData.staleness(data.pricesAt, 5 * 60_000L);
        out.append(", ").append(stale.isEmpty()
            ? Ui.tr("varia\u00e7\u00e3o em 24 h", "24h change")
            : Ui.tr("de ", "", "de ") + stale).append('.');
        for (int id : HomeData.active()) {
            out.append(' ').append(HomeData.coinName(id)).append(' ')
                .append(HomeData.brl(data.prices[id]));
            // A NaN change is left out, so the coin reads with its price only.
            if (!Double.isNaN(data.changes[id]))
                out.append(", ").append(HomeData.change(data.changes[id]));
            out.append('.');
        }
        return out.toString();
    }

    /* ------------- light / labels ------------- */

    private Paint lTab, lTabOn, lTitle;

    private void layoutLight() {
        // Does nothing until the label paints exist; their text widths size the tab rects.
        if (lTab == null) return;
        float px = 26f * k, y = 158f * k, h = 68f * k, x = 80f * k - px;
        for (int i = 0; i < 3; i++) {
            // Each tab is as wide as its text in the wider of the two paints, so switching the
            // focus paint never resizes it.
            float w = Math.max(lTabOn.measureText(tabs()[i]), lTab.measureText(tabs()[i]));
            topRects[i].set(x, y, x + w + 2 * px, y + h);
            x = topRects[i].right + 4 * k;
        }
        float d = 68f * k; x = 1840f * k; float cy = 103f * k;
        // The three buttons are laid out right to left from x = 1840 * k, each 68 * k square with
        // 20 * k gaps.
        for (int i = 2; i >= 0; i--) {
            topRects[3 + i].set(x - d, cy - d / 2, x, cy + d / 2);
            x -= d + 20f * k;
        }
        float top = 262f * k, gap = 40f * k, gutter = 80f * k,
            cell = 320f * k, cardH = 442f * k;
        // With k = 1, the first card is 1760 - 80 - 640 = 1040 wide, followed by two 320-wide
        // cards with 40 gaps, ending at 1840.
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
        List<Recs.Pick> next = recs.now(TAB_KIND[tab]);
        if (!samePicks(next, cards)) {
            cards = next;
            // Clamps the card index to the new list, using 0 when the list is empty.
            cardIndex = Math.min(cardIndex, Math.max(0, next.size() - 1));
            // When the focused card zone empties, focus falls back to the shelf.
            if (zone == 5 && next.isEmpty()) { zone = 2; retarget(false); }
        }
        // Every wanted pick has its backdrop requested, which preloads the images.
        for (Recs.Pick pick : recs.wanted()) recs.backdrop(pick);
        // Keep the current background until the first card's backdrop is available.
        Backdrop want = cards.isEmpty() ? null : recs.backdrop(cards.get(0));
        if (cards.isEmpty() || want != null) showBackdrop(want);
        heroDirty = true;
        spoken.focusMoved();
    }

    private void selectTab(int next) {
        if (next == tab) return;
        tab = next;
        updateCards();
        heroDirty = true;
    }

    private Shader lightGradient, nightGradient;

    private void drawLightSky(Canvas canvas) {
        long now = SystemClock.uptimeMillis();
        // A bgFadeAt of zero means no fade is running, so the image is drawn fully shown.
        float fade = bgFadeAt == 0 ? 1 : fadeEase(bgFadeAt, now);
        boolean incoming = bgFadeAt != 0;
        float sharpToughens = tone(0.32f, 0.42f)
            * Ui.clamp(Math.max(drawer.value, contItems.isEmpty() ? 0f : cont.value));
        ColorFilter toughen = veil(sharpToughens, blend(0xffffffff, 0xff000000, night));
        // The gradient shows whenever no image covers the screen, including while the first image
        // fades in over nothing.
        if (bgTo == null || incoming && bgFrom == null) {
            if (lightGradient == null)
                lightGradient = new LinearGradient(0, 0, 0, h, 0xfff5f5f7, 0xffe2e2e7, Shader.TileMode.CLAMP);
            if (nightGradient == null)
                nightGradient = new LinearGradient(0, 0, 0, h, 0xff1c1c1e, 0xff0b0b0d, Shader.TileMode.CLAMP);
            fill.setColorFilter(toughen);
            fill.setColor(0xff000000);
            if (night < 0.999f) { fill.setShader(lightGradient); canvas.drawRect(screen, fill); }
            if (night > 0.001f) {
                fill.setShader(nightGradient);
                // The night gradient is drawn over the day one at alpha night * 255, which blends
                // the two.
                fill.setAlpha(Math.round(night * 255f));
                canvas.drawRect(screen, fill);
                fill.setAlpha(255);
            }
            fill.setShader(null);
            fill.setColorFilter(null);
        }
        imagePaint.setColorFilter(toughen);
        if (incoming && bgFrom != null)
            drawLightImage(canvas, bgFrom, bgTo == null ? 1f - fade : 1f);
        if (bgTo != null) drawLightImage(canvas, bgTo, incoming ? fade : 1f);
        imagePaint.setColorFilter(null);
    }

    private void drawLightImage(Canvas canvas, Backdrop backdrop, float opacity) {
        // The day image is skipped only at full night when a night image exists.
        if (night < 0.999f || backdrop.nightImage == null)
            drawImage(canvas, backdrop.lightImage, opacity);
        if (night > 0.001f)
            drawImage(canvas, backdrop.nightImage, opacity * night);
    }

    private void drawLightTop(Canvas canvas) {
        applyTone();

        if (!picksOn()) {
            drawClock(canvas);
            if (HomeData.coinCount() > 0) drawQuotes(canvas);
            return;
        }

        String title = Ui.tr("Para voc\u00ea", "For You");
        canvas.drawText(title, 80f * k - Ui.leftBearing(lTitle, title), 130f * k, lTitle);
        float fp = Ui.clamp(topFocus[tab].value);
        for (int i = 0; i < 3; i++) {
            RectF r = topRects[i];
            boolean over = i == tab;
            // Only the selected tab draws a pill, scaled up to 5% by its focus value and dropped
            // by 8 * k.
            if (over && fp > 0.01f) {
                float sc = 1f + 0.05f * fp;
                cell.set(r.centerX() - r.width() * sc / 2, r.centerY() - r.height() * sc / 2,
                    r.centerX() + r.width() * sc / 2, r.centerY() + r.height() * sc / 2);
                float rr = cell.height() / 2;
                if (fp > 0.01f) {
                    tmp.set(cell);
                    tmp.offset(0, 8f * k * fp);
                    shadow.setColor(Ui.alpha(0xff000000, tone(0.22f, 0.40f) * fp));
                    shadows.draw(canvas, tmp, rr, 26f * k, shadow);
                }
                fill.setShader(null);
                fill.setColor(Ui.alpha(0xffffffff, fp));
                canvas.drawRoundRect(cell, rr, rr, fill);
            }
            Paint p = i == tab ? lTabOn : lTab;
            if (i == tab) lTabOn.setColor(blend(tone(0xff1d1d1f, 0xfff5f5f7), 0xff1d1d1f, fp));
            canvas.drawText(tabs()[i],
                r.centerX() - p.measureText(tabs()[i]) / 2,
                r.centerY() + Ui.halfCap(p), p);
        }

        // The focused card draws last, above its neighbours.
        int top = -1;
        // Picks the card with the largest focus above 0.02; with none, all cards draw in index
        // order.
        for (int i = 0; i < 3; i++)
            if (cardFocus[i].value > 0.02f
                && (top < 0 || cardFocus[i].value > cardFocus[top].value)) top = i;
        for (int i = 0; i < 3; i++) if (i != top) drawLightCard(canvas, i);
        if (top >= 0) drawLightCard(canvas, top);

        if (HomeData.coinCount() > 0) drawQuotes(canvas);
    }

    private boolean picksOn() {
        return Recs.hasKey(getContext());
    }
}
