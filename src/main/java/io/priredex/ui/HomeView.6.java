package io.priredex.ui;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.Choreographer;
import android.view.KeyEvent;
import android.view.ViewGroup;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class HomeView extends ViewGroup implements Choreographer.FrameCallback, HomeData.Listener, Recs.Listener {
    /**
     * One loader is shared by every HomeView, so loads from all instances run one at a time.
     */
    private static final ExecutorService LOADER = Executors.newSingleThreadExecutor();

    // ── Focus model ──────────────────────────────────────────────────
    // Zones: 0 status row, 1 hero, 2 shelf, 3 drawer, 4 top row,
    // 5 cards, 10 continue row.
    private int zone = 2;
    private int shelfIndex, topIndex, cardIndex, drawerIndex, statusIndex;
    private int contIndex;
    private int gridIndex;

    // Each focusable cell pops when selected and settles back when not.
    private final Spring[] topFocus = new Spring[6];
    private final Spring[] cardFocus = new Spring[3];
    private Spring[] tileFocus = new Spring[0];
    private Spring[] statusFocus = new Spring[0];
    private Spring[] drawerFocus = new Spring[0];
    private Spring[] contFocus = new Spring[0];
    private List<HomeApps.Item> others = new ArrayList<>();
    private Spring[] gridFocus = new Spring[0];
    private boolean gridDirty;
    private final Spring heroFocus = new Spring(0.28f, 0.85f, 0f);

    // ── The sheet ────────────────────────────────────────────────────
    private boolean sheetOpen, tilesDirty, heroDirty;
    private boolean drawerDirty;
    private final Spring sheet = new Spring(0.38f, 0.90f, 0f);
    private final Spring scroll = new Spring(0.34f, 1f, 0f);
    // The focused grid cell, measured during draw.
    private final RectF focusedCell = new RectF();
    private boolean contDirty;

    // Messages wait their turn and show one at a time.
    private final ArrayDeque<String> toasts = new ArrayDeque<>();
    private boolean statusDirty;

    private boolean reordering;
    private boolean backDown;
    private boolean okDown, okHeld;

    // Press-and-hold on the confirm key opens the app menu.
    private boolean holdArmed;
    private final Runnable holdStart = () -> {
        if(okDown && holdArmed) appMenu();
    };

    private final Handler handler = new Handler(Looper.getMainLooper());
    private int w, h;
    private float k = 1f;
    private final Scene scene = new Scene();

    private final Paint shadow = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Shadows shadows = new Shadows();
    private final Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rim = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint sheen = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint veil = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF tmp = new RectF();
    private final RectF cell = new RectF();
    private final RectF gridCell = new RectF();

    // One shader, remade when the card height changes: it is a gradient
    // in card-local space.
    private android.graphics.LinearGradient cardSheen;
    private float cardSheenH;

    private String[] gridLabels;
    private TextPaint gridLabel;
    private Paint sheetTitle;

    private final HomeData data;
    private final Click click;

    private Paint cardTitle, cardDimRight, cardText, pricePaint, changePaint;
    private final String[] priceText = new String[HomeData.COINS.length];
    private final String[] changeText = new String[HomeData.COINS.length];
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
                    cap, tone(0xFF6E6E73, 0xCCFFFFFF));
            c.drawText(HomeData.coinName(i), left + 30f * k + Math.max(textW, 28f * k) / 2f,
                    y, cardText);
            c.drawText(priceText[i], right - 128f * k, y, pricePaint);

            double d = data.changes[i];
            if(!Double.isNaN(d)) {
                int c2 = tone(d >= 0 ? 0xFF248A3D : 0xFFD70015,
                        d >= 0 ? 0xFF30D158 : 0xFFFF453A);
                tmp.set(right - 108f * k, logoY - 17f * k, right, logoY + 17f * k);
                fill.setShader(null);
                fill.setColor(Ui.alpha(c2, 0.2f));
                c.drawRoundRect(tmp, 17f * k, 17f * k, fill);
                changePaint.setColor(c2);
                c.drawText(changeText[i], tmp.centerX(), logoY + Ui.halfCap(changePaint), changePaint);
            }
        }
    }

    private void retarget(boolean snap) {
        // Every focus family gets a target; only the focused zone's cell is lit.
        boolean tiles = aim(tileFocus, !sheetOpen && zone == 2 ? shelfIndex : -1, snap);
        boolean status = aim(statusFocus, !sheetOpen && zone == 0 ? statusIndex : -1, snap);
        boolean drawer = aim(drawerFocus, !sheetOpen && zone == 3 ? drawerIndex : -1, snap);
        // contDirty is set directly here because the continue row has no separate local flag.
        contDirty |= aim(contFocus, !sheetOpen && zone == 10 ? contIndex : -1, snap) || snap;
        boolean heroTarget = !sheetOpen && zone == 1;
        // heroGrew is computed before the target is overwritten, so it is true only when hero
        // focus flips.
        boolean heroGrew = heroFocus.target != (heroTarget ? 1f : 0f);
        heroFocus.target = heroTarget ? 1f : 0f;
        if(snap) heroFocus.snap(heroFocus.target);

        boolean top = aim(topFocus, !sheetOpen && zone == 4 ? topIndex : -1, snap);
        boolean cards = aim(cardFocus, !sheetOpen && zone == 5 ? cardIndex : -1, snap);
        tilesDirty |= snap || tiles;
        // The top row draws on the status layer and the hero layer, so a change in it dirties
        // both.
        statusDirty |= snap || status || top;
        heroDirty |= snap || cards || top || heroGrew;
        drawerDirty |= snap || drawer;
        // Accessibility hears about every retarget, even when no target changed.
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
        this.others = others;
        gridFocus = new Spring[others.size()];
        for(int i = 0; i < gridFocus.length; i++) gridFocus[i] = new Spring(0.3f, 0.82f, 0f);
        gridLabels = null;
        // The grid index is clamped into the new list; an empty list gives 0, which lights no
        // spring because the array is empty.
        gridIndex = Math.min(gridIndex, Math.max(0, others.size() - 1));
        retargetGrid(true);
        gridDirty = true;
    }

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

    private void retargetGrid(boolean snap) {
        for(int i = 0; i < gridFocus.length; i++) {
            gridFocus[i].target = sheetOpen && i == gridIndex ? 1f : 0f;
            if(snap) gridFocus[i].snap(gridFocus[i].target);
        }
        // Five columns; scroll so the focused row stays within three visible rows.
        int rows = Math.max(1, (others.size() + 5 - 1) / 5);
        int visible = Math.min(rows, 3);
        int row = gridIndex / 5;
        float top = scroll.target;
        // If the focused row is above the window, scroll up to it; if it is below the last visible
        // row, scroll so it becomes the bottom row.
        if(row < top) top = row;
        else if(row > top + visible - 1f) top = row - visible + 1;
        // With 16 apps, rows = 4 and visible = 3, so the scroll target is clamped to 0..1;
        // focusing row 3 gives a top of 3 - 3 + 1 = 1.
        scroll.target = Math.max(0f, Math.min(rows - visible, top));
        if(snap) scroll.snap(scroll.target);
        spoken.focusMoved();
    }

    private void drawSheet(Canvas c) {
        c.drawColor(0xA8000000);

        // Each unit of scroll lifts the title and the grid by one row pitch of 239 units.
        float rise = scroll.value * 239f * k;

        c.drawText(Ui.tr("Todos os Apps", "All Apps"),
                w / 2f, 124f * k - rise, sheetTitle);

        int count = others.size();
        // Labels are ellipsized once per list; setOthers clears them, and a count mismatch also
        // rebuilds them.
        if(gridLabels == null || gridLabels.length != count) {
            gridLabels = new String[count];
            for(int i = 0; i < count; i++)
                gridLabels[i] = TextUtils.ellipsize(others.get(i).label, gridLabel,
                        290f * k, TextUtils.TruncateAt.END).toString();
        }

        float gridX = 130f * k;
        float gridY = 196f * k;
        for(int i = 0; i < count; i++) {
            int r = i / 5, col = i % 5;
            float y = gridY + r * 239f * k - rise;
            // Only rows that can be seen are drawn.
            if(y > h || y + 239f * k < 0) continue;

            float x = gridX + col * 340f * k;
            gridCell.set(x, y, x + 300f * k, y + 169f * k);
            float f = gridFocus[i].value;
            drawCard(c, others.get(i).tile, gridCell, 22f * k, f, 0.08f);
            // drawCard leaves the scaled card bounds in cell, so they are copied right after the
            // call to record the focused cell.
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
        // A weight of 1 with grow 0.08 scales a 300 by 169 grid card to 324 by 182.5 around its
        // centre.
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
            shadows.draw(c, tmp, r, 26f * k, shadow);
        }
        if(art != null) HomeView.this.roundImage(c, art, cell, r);
        if(weight > 0.01f) {
            float h = rect.height();
            // The sheen is built in card-local space, from the top edge to the centre, so one
            // shader can serve every card of the same height.
            if(cardSheen == null || cardSheenH != h) {
                cardSheen = new android.graphics.LinearGradient(0, -h / 2f, 0, 0,
                        0x1AFFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP);
                cardSheenH = h;
            }
            int was = c.save();
            // The canvas is scaled instead of the shader, so the sheen grows with the card without
            // being rebuilt.
            c.translate(cx, cy);
            c.scale(scale, scale);
            tmp.set(-rect.width() / 2f, -h / 2f,
                    rect.width() / 2f, h / 2f);
            sheen.setShader(cardSheen);
            sheen.setAlpha(Math.round(255 * alpha));
            c.drawRoundRect(tmp, radius, radius, sheen);
            // Alpha goes back to 255 because sheen is shared by every card.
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
            // The stroke width goes back to 2.5 after the focused rim so other users of rim find
            // it unchanged.
            rim.setStrokeWidth(2.5f * k);
        }
    }

    void showToast(String message) {
        toasts.add(message);
        announceForAccessibility(message);
        wake();
    }

    private TextPaint toastPaint;
    private String staleText;
    private StaticLayout toast;
    private long toastAt;
    private final Layer toastLayer;
    private boolean tickToast(long now) {
        boolean live = false;
        // After 6000 ms the toast is dropped; the next queued message takes its place at once, in
        // arrival order.
        if(toast != null && now - toastAt > 6000) { toast = null; toastLayer.invalidate(); }
        // Nothing is laid out until toastPaint exists, so messages queued earlier wait in the
        // deque.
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
        // The toast fades in over 0.3 s and out over the last 0.4 s before the 6 s mark; for
        // example, at age 5.8 s alpha is (6 - 5.8) / 0.4 = 0.5.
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
                0xFF111113, 0.55f, 0, 0f, 0.02f, 1f);

        Symbols.draw(getContext(), c, "bell", tmp.left + pad + iconW / 2f,
                tmp.centerY(), icon, 0xEBFFFFFF);
        c.translate(tmp.left + pad + iconW + 16f * k, tmp.top + padV);
        toast.draw(c);
        c.restoreToCount(save);
    }

    private StaticLayout layout(String text) {
        // The toast wraps at its own text width, capped at 720 units; the floor of 1 keeps
        // StaticLayout from getting a zero width for empty text.
        int wrap = (int) Math.min(Math.round(720f * k),
                Math.ceil(Layout.getDesiredWidth(text, toastPaint)));
        return StaticLayout.Builder.obtain(text, 0, text.length(), toastPaint,
                Math.max(1, wrap)).setMaxLines(2).setEllipsize(TextUtils.TruncateAt.END).build();
    }

    private void reload() {
        Context app = getContext().getApplicationContext();
        // Loading runs on one shared background thread, so reloads run in order and never overlap.
        LOADER.execute(() -> {
            List<HomeApps.Item> shelf = HomeApps.shelf(app, true);
            List<HomeApps.Item> status = statusList(app);
            List<HomeApps.Item> drawer = drawerList(app);
            List<HomeApps.Item> grid = HomeApps.others(app);
            Images.init(app);
            List<Continue.Item> cont = Continue.settle(app);
            // All results are applied together on the main thread, and the continue row is set
            // first.
            handler.post(() -> {
                setContinue(cont);
                setShelf(shelf);
                setStatusItems(status);
                setDrawerItems(drawer);
                // Replacing the list under an open sheet would reset its focus springs while it is
                // in use.
                if(!sheetOpen) setOthers(grid); // The open sheet keeps its list.
            });
        });
    }

    boolean onKey(KeyEvent e) {
        wake();
        boolean down = e.getAction() == KeyEvent.ACTION_DOWN;
        // While reordering, every key goes to reorderKey and none of the handling below runs.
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
                    if(e.getRepeatCount() == 0) {
                        okDown = true; okHeld = false;
                        handler.removeCallbacks(holdStart);
                        // Arming is gated by canHold(); when it is false a release still activates
                        // but no hold can open the menu.
                        holdArmed = canHold();
                        // After 500 ms of an unbroken press, holdStart opens the app menu; release
                        // or any other key press removes it first.
                        if(holdArmed) handler.postDelayed(holdStart, 500L);
                    } else if(okDown && holdArmed && e.isLongPress()) appMenu();
                } else {
                    holdArmed = false; handler.removeCallbacks(holdStart);
                    // Activation happens on release, and only if the press began here, was not
                    // turned into a hold and was not canceled.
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

    private void back() {
        if(sheetOpen) closeSheet();
        else if(zone == 3 || zone == 8) { closeDrawer(); retarget(false); }
        else if(zone == 10) { closeCont(); retarget(false); }
        else if(zone == 2) return; // Already on the shelf: nothing to go back to.
        else { zone = 2; retarget(false); }
        // click.move() runs after every back action except the early return on the shelf.
        click.move();
    }

}
