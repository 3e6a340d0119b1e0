package io.priredex.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.LinearGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.StaticLayout;
import android.view.Choreographer;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeProvider;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The launcher home screen: input, layout, drawing, focus movement, and menus. */
final class HomeView extends ViewGroup
        implements Choreographer.FrameCallback, HomeData.Listener, Recs.Listener {
    private int topIndex;
    private float wiggle;
    private boolean holdArmed;
    private boolean okDown;
    private boolean okHeld;
    private long reorderAt;
    /** Shelf order before the held app moves, for reverting on back. */
    private List<HomeApps.Item> reorderOrigin;
    private boolean reordering;

    /** Shared loader for shelf writes, keeping disk work off the main thread. */
    private static final ExecutorService LOADER = Executors.newSingleThreadExecutor();

    private final Activity activity;
    private final Click click;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable holdStart = () -> {
        // Fires after a long press of OK: opens the app menu if the press is still armed.
        if (okDown && holdArmed) appMenu();
    };
    // 0 status row, 1 hero button, 2 shelf, 3 drawer, 4 top row, 5 cards, 8 widgets, 10 continue row
    private int zone = 2;

    private Hero hero;
    private float night;
    private List<Recs.Pick> cards = new ArrayList<>();

    /** Last laid-out top-row button rects. */
    private final RectF[] topRects = new RectF[6];

    private final List<HomeApps.Item> lightButtons = new ArrayList<>();
    private int statusIndex, cardIndex;
    private List<HomeApps.Item> shelf = new ArrayList<>();

    /** Spring-eased focus per shelf slot. */
    private Spring[] tileFocus = new Spring[0];

    /** Laid-out shelf tile rects. */
    private RectF[] tileRects = new RectF[0];

    /** Index of the shelf icon currently lifted for reordering, or -1. */
    private int liftIndex = -1;
    private int shelfIndex;

    /** Per-tile horizontal slide offsets, sprung back to zero after a swap. */
    private Spring[] tileSlide = new Spring[0];

    /** Lift progress of the tile being reordered. */
    private final Spring moveLift = new Spring(0.3f, 0.72f, 0f);
    private boolean backDown;
    private List<HomeApps.Item> statusItems = new ArrayList<>();
    private RectF[] statusRects = new RectF[0];
    private List<HomeApps.Item> drawerItems = new ArrayList<>();
    private Spring[] drawerFocus = new Spring[0];
    private RectF[] drawerRects = new RectF[0];
    private int drawerIndex;

    private final Spring drawer = new Spring(0.46f, 0.92f, 0f);
    private boolean drawerOpen;

    private List<Continue.Item> contItems = new ArrayList<>();
    private RectF[] contRects = new RectF[0];
    private int contIndex;

    private int widgetIndex;

    private List<HomeApps.Item> others = new ArrayList<>();
    private boolean sheetOpen;
    private int gridIndex;

    private boolean gridDirty, tilesDirty;
    private boolean drawerDirty;
    private boolean reorderAnim;

    /** Rect of the focused cell in the open app grid. */
    private final RectF focusedCell = new RectF();

    /** Per-tile gradient shaders, kept in shelf order. */
    private LinearGradient[] tileShaders = new LinearGradient[0];

    /** Text and state shown in the hero area. */
    private static final class Hero {
        boolean button;
        boolean clock;
        int dot;
        int dots;
        StaticLayout titleLayout;
        String label = "";
        String title = "";
        String meta = "";

        boolean sameText(Hero hero) {
            return hero != null && clock == hero.clock && label.equals(hero.label) && title.equals(hero.title)
                    && meta.equals(hero.meta);
        }
    }

    @Override
    public AccessibilityNodeProvider getAccessibilityNodeProvider() {
        return spoken;
    }

    private void a11yItems(List<Integer> ids) {
        if (sheetOpen) {
            for (int i = 0; i < others.size(); i++) ids.add(a11yId(9, i));
            return;
        }
        // Top-row buttons; the first three only while picks are on.
        for (int i = picksOn() ? 0 : 3, n = lightButtons.size() + 3;
                i < n; i++) {
            ids.add(a11yId(4, i));
        }
        for (int i = 0, n = Math.min(3, cards.size()); i < n; i++) ids.add(a11yId(5, i));
        for (int i = 0; i < shelf.size(); i++) ids.add(a11yId(2, i));
        for (int i = 0; i < contItems.size(); i++) ids.add(a11yId(10, i));
        for (int i = 0; i < drawerItems.size(); i++) ids.add(a11yId(3, i));
        // Widgets are only listed while the drawer is open.
        if (drawerOpen) {
            if (Prefs.weather()) ids.add(a11yId(8, 0));
            if (Prefs.quotes() && HomeData.active().length > 0) ids.add(a11yId(8, 1));
        }
    }

    private void move(int dx, int dy) {
        if (sheetOpen) {
            moveGrid(dx, dy);
            return;
        }
        // The light buttons take the move first when they can.
        if (moveLight(dx, dy)) return;

        switch (zone) {
        // STATUS ROW. Left/right walk the buttons; Down reaches the hero button or the shelf.
        case 0:
            if (dx != 0) {
                int n = statusItems.size();
                // The new index is clamped to the row. On an empty list it becomes 0, which equals
                // the index, so the move is ignored.
                int nt = Math.max(0, Math.min(n - 1, statusIndex + dx));
                if (nt == statusIndex) return;
                statusIndex = nt;
            } else if (dy > 0) {
                if (hero != null && hero.button) zone = 1;
                else { zone = 2; if (!shelf.isEmpty()) shelfIndex = nearest(tileRects, statusRects[statusIndex].centerX()); }
            } else return;
            break;

        // HERO BUTTON. Left/right browse the picks.
        case 1: {
            if (dx != 0) {
                if (!browse(dx)) return; // nothing to browse to
            } else if (dy < 0) {
                if (statusItems.isEmpty()) return;
                zone = 0; statusIndex = 0;
            } else { zone = 2; }
            break;
        }

        // SHELF. Left/right walk apps; Up goes to the hero or status row, Down opens the rows below.
        case 2: {
            if (dx != 0) {
                int nt = Math.max(0, Math.min(shelf.size() - 1, shelfIndex + dx));
                if (nt == shelfIndex) return;
                shelfIndex = nt;
            } else if (dy < 0) {
                if (hero != null && hero.button) zone = 1;
                else if (!statusItems.isEmpty()) { zone = 0; statusIndex = shelf.isEmpty() ? 0 : nearest(statusRects, tileRects[shelfIndex].centerX()); }
                else return;
            } else {
                if (!contItems.isEmpty()) openCont();
                else if (!drawerItems.isEmpty()) openDrawer();
                else return;
            }
            break;
        }

        // WIDGETS. Left/right walk the active widgets; Up returns to the drawer.
        case 8: {
            List<Integer> active = widgets();
            int at = active.indexOf(widgetIndex);
            // If the focused widget is no longer active, focus falls back to the drawer.
            if (dy < 0 || at < 0) zone = 3;
            else {
                if (dx == 0) return;
                int t = at + dx;
                if (t < 0 || t >= active.size()) return;
                widgetIndex = active.get(t);
            }
            break;
        }

        // CONTINUE WATCHING.
        case 10: {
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
                if (!contItems.isEmpty()) {
                    drawerOpen = false;
                    drawer.target = 0f;
                    for (Spring s : drawerFocus) s.snap(0f);
                    drawerDirty = true;
                    zone = 10;
                    // This closes the drawer without closeDrawer so focus can land on the Continue
                    // row instead. The focus springs snap shut so no drawer tile stays lit.
                    contIndex = nearest(contRects, drawerRects[drawerIndex].centerX());
                } else closeDrawer();
            } else {
                // Widgets are only reachable by focus under TalkBack.
                if (!talkBack() || widgets().isEmpty()) return;
                zone = 8; widgetIndex = widgets().get(0);
            }
            break;
        }
        }

        retarget(false);
        click.move();
    }

    /**
     * This returns 0 for an empty array; callers check their lists before using the result.
     */
    private static int nearest(RectF[] rects, float centerX) {
        float best = Float.MAX_VALUE; int bi = 0;
        for (int i = 0; i < rects.length; i++) {
            float d = Math.abs(rects[i].centerX() - centerX);
            if (d < best) { best = d; bi = i; }
        }
        return bi;
    }

    private void moveGrid(int dx, int dy) {
        int n = others.size();
        if (n == 0) return;
        // Five-column grid: left/right stay within the row, up/down keep the column.
        final int cols = 5;
        int row = gridIndex / cols, col = gridIndex % cols;
        // Rows are counted by rounding up: 12 items in 5 columns give 3 rows.
        int rows = (n + cols - 1) / cols;
        int t = gridIndex;
        if (dx != 0) {
            t = gridIndex + dx;
            // A left or right move that would wrap into another row is ignored.
            if (t < 0 || t >= n || t / cols != row) return;
        } else {
            int nr = row + dy;
            if (nr < 0 || nr >= rows) return;
            // Moving into a shorter last row clamps to its final item. With 12 items, column 4
            // moving down from row 1 lands on index 11.
            t = Math.min(n - 1, nr * cols + col);
        }
        if (t == gridIndex) return;
        gridIndex = t;
        retargetGrid(false);
        click.move();
        gridDirty = true;
    }

    private void activate() {
        wake();
        // OK during a reorder drops the held tile.
        if (reordering) { dropReorder(); return; }
        if (!sheetOpen && zone == 8) return; // passive: nothing to open or launch
        HomeApps.Item item;
        RectF focus;
        if (sheetOpen) {
            if (others.isEmpty()) return;
            item = others.get(gridIndex);
            focus = focusedCell;
        } else if (zone == 1) {
            Recs.Pick p = currentPick();
            if (p == null) return;
            click.open();
            DetailActivity.open(getContext(), p.kind, p.id);
            return;
        } else if (zone == 10) {
            if (contIndex >= contItems.size()) return;
            click.open();
            Continue.Item c = contItems.get(contIndex);
            Continue.opened(getContext(), c.kind, c.id, c.name, c.backdrop, c.runtime, c.pkg, c.url);
            if (!DeepLinks.open(getContext(), c.pkg, c.url)) {
                RemoteKeys.run(getContext(), c.pkg); // fallback when the deep link fails
            }
            return;
        } else if (zone == 0) {
            if (statusItems.isEmpty()) return;
            item = statusItems.get(statusIndex);
            focus = statusRects[statusIndex];
        } else if (zone == 3) {
            if (drawerItems.isEmpty()) return;
            item = drawerItems.get(drawerIndex);
            focus = drawerRects[drawerIndex];
        } else if (zone == 4) {
            // The first three top-row slots are tabs; the rest are light buttons.
            if (topIndex < 3) { selectTab(topIndex); return; }
            item = lightButtons.get(topIndex - 3);
            focus = topRects[topIndex];
        } else if (zone == 5) {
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
        // Kind 3 opens the app grid. Kind 7 opens the drawer with focus on its first kind 2 item.
        if (item.kind == 3) { openSheet(); return; }
        if (item.kind == 7) {
            openDrawer();
            for (int i = 0; i < drawerItems.size(); i++) {
                if (drawerItems.get(i).kind == 2) { drawerIndex = i; break; }
            }
            retarget(false); // refresh focus targets
            return;
        }
        // The focus rect is passed as the origin of the launch animation. A failed open shows a
        // toast instead.
        if (!HomeApps.open(activity, item, this,
                Math.round(focus.left), Math.round(focus.top),
                Math.round(focus.width()), Math.round(focus.height()))) {
            showToast(Ui.tr("Não deu para abrir ", "Couldn't open ") + item.label + ".");
        }
    }

    /** Whether the focused shelf tile is an app that can be moved. */
    private boolean canReorder() {
        // Reordering needs at least two tiles, and the shelf must be focused with the grid closed.
        if (sheetOpen || zone != 2 || shelfIndex >= shelf.size() || shelf.size() < 2) return false;
        HomeApps.Item it = shelf.get(shelfIndex);
        return it.kind == 0 && it.pkg != null;
    }

    /** The app under the focus (shelf or open grid), or null when there is nothing to hold. */
    private HomeApps.Item heldApp() {
        HomeApps.Item it = null;
        if (sheetOpen) {
            if (gridIndex < others.size()) it = others.get(gridIndex);
        } else if (zone == 2 && shelfIndex < shelf.size()) {
            it = shelf.get(shelfIndex);
        }
        return (it != null && it.kind == 0 && it.pkg != null) ? it : null;
    }

    /** Whether OK can open an option menu for the focused shelf, grid, or Continue item. */
    private boolean canHold() {
        return heldApp() != null
                || (!sheetOpen && zone == 10 && contIndex < contItems.size());
    }

    /** Opens the long-press menu for the focused app or Continue item. */
    private void appMenu() {
        // Removing the callback stops a second menu when appMenu is reached some other way while
        // the hold timer is still pending.
        handler.removeCallbacks(holdStart); // it fired, so the press is spent
        holdArmed = false;
        if (!sheetOpen && zone == 10) { contMenu(); return; }
        HomeApps.Item it = heldApp();
        // No menu opens during a reorder, or when the focus is not on a movable app.
        if (reordering || it == null) return;
        okHeld = true;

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

        // The anchor is converted from view coordinates to window coordinates for the popover. The
        // shelf rect is only used when the grid is closed, and heldApp then guarantees shelfIndex
        // is in range.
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
        if (reordering || !canReorder()) return;
        wake();
        okHeld = true;
        reorderAnim = true;
        reordering = true;
        // This copy is the reference for detecting a change on drop and for restoring the order on
        // cancel.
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
        // Only the first OK down drops the tile; auto-repeats are ignored. An OK up only clears
        // the press flags, so the release of the press that opened the reorder does nothing more.
        case KeyEvent.KEYCODE_ENTER: if (down && e.getRepeatCount() == 0) {
            okHeld = false; okDown = false; dropReorder();
        } else if (!down) {
            okHeld = false; okDown = false;
        } return true;
        // Back only cancels on release, and only if its down was seen during the reorder and the
        // key was not cancelled. This stops a stray up from an earlier press from cancelling.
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
        int from = shelfIndex, to = from + dir;
        if (to < 0 || to >= shelf.size()) return;
        HomeApps.Item held = shelf.get(from);
        shelf.set(from, shelf.get(to));
        shelf.set(to, held);
        // The springs follow their tiles, and the slides are offset so both tiles
        // animate from their old screen positions.
        Spring tf = tileFocus[from]; tileFocus[from] = tileFocus[to]; tileFocus[to] = tf;
        Spring ts = tileSlide[from]; tileSlide[from] = tileSlide[to]; tileSlide[to] = ts;
        // Swing is the screen distance between the two slots. Adding it to the tile now in "to"
        // keeps that tile drawn where it was; the spring then pulls the offset to zero. With slots
        // at 100 and 220, moving right gives swing -120.
        float swing = tileRects[from].left - tileRects[to].left;
        tileSlide[to].value += swing;
        tileSlide[from].value -= swing;
        // Shaders are only swapped when they match the shelf one for one, since a stale array is
        // not indexed by slot.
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
        // Two tiles are the same slot only if they hold the same Item object; a shelf of equal
        // size is assumed because a reorder never adds or removes tiles.
        for (int i = 0; i < shelf.size() && !changed; i++) changed = shelf.get(i) != reorderOrigin.get(i);
        reorderOrigin = null;
        click.open();
        retarget(false);
        if (!changed) return;
        List<String> picks = new ArrayList<>();
        for (HomeApps.Item it : shelf) picks.add(it.pkg);
        // Write the new order into the saved slots of the shown apps; other entries keep
        // their places. If not all shown apps are saved, the shown order goes first.
        Context app = getContext().getApplicationContext();
        // The single-thread loader runs these writes one at a time, in the order the drops
        // happened.
        LOADER.execute(() -> {
            List<String> full = HomeApps.shelfPackages(app);
            List<String> next = new ArrayList<>(full);
            int placed = 0;
            // Each saved slot whose package is among the shown apps takes the next shown package
            // in the new order, so saved entries that are not shown keep their places. Saved [a,
            // x, b] with shown order [b, a] becomes [b, x, a].
            for (int i = 0; i < next.size() && placed < picks.size(); i++) {
                if (picks.contains(next.get(i))) next.set(i, picks.get(placed++));
            }
            // When some shown apps are not in the saved list, slot filling cannot place them all.
            // The shown order then goes first and the remaining saved packages follow. Saved [a,
            // x] with shown order [b, a] becomes [b, a, x].
            if (placed < picks.size()) {
                next = new ArrayList<>(picks);
                for (String p : full) if (!picks.contains(p)) next.add(p);
            }
            List<String> fresh = next;
            // The result is handed back to the main thread, so Prefs is only written from there.
            handler.post(() -> Prefs.setShelf(fresh));
        });
    }

    /** Back during reorder: every icon springs to where it started, nothing is written. */
    private void cancelReorder(boolean immediate) {
        // A cancel still has work to do while the drop animation is running, because immediate
        // mode must snap the springs and clear the lift.
        if (!reordering && !reorderAnim) return;
        if (reordering) {
            reordering = false;
            moveLift.target = 0f;
            int n = shelf.size();
            // The order is restored only when the saved copy still matches the shelf size;
            // otherwise the shelf stays as it is and only the lift drops.
            if (reorderOrigin != null && reorderOrigin.size() == n) {
                HomeApps.Item held = shelf.get(shelfIndex);
                Spring[] tf = new Spring[n], ts = new Spring[n];
                // When the shaders don't match the shelf length, the old array is kept as is. The
                // identity check below then skips copying.
                LinearGradient[] ns = tileShaders.length == n ? new LinearGradient[n] : tileShaders;
                for (int i = 0; i < n; i++) {
                    // Tile i goes back to its original slot, keeping its springs and
                    // offsetting its slide so it animates from where it is now.
                    int pos = shelf.indexOf(reorderOrigin.get(i));
                    tf[i] = tileFocus[pos];
                    ts[i] = tileSlide[pos];
                    // The slide is offset by the distance from the tile's current slot to its
                    // original one, so it springs back from where it is drawn now.
                    ts[i].value += tileRects[pos].left - tileRects[i].left;
                    if (ns != tileShaders) ns[i] = tileShaders[pos];
                }
                shelf = reorderOrigin; tileFocus = tf; tileSlide = ts; tileShaders = ns;
                // Focus follows the held app back to its original slot.
                liftIndex = shelfIndex = shelf.indexOf(held);
            }
            reorderOrigin = null;
            retarget(immediate);
        }
        // Immediate mode stops all reorder motion at once and clears the lift, so nothing keeps
        // animating after the view changes.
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
        // The wiggle keeps running until the lift has almost settled after a drop, so the tile
        // does not stop shaking before it lands.
        if (reordering || moveLift.value > 0.001f) {
            // ±1.5 unit wiggle with a 300 ms period, computed from uptime.
            wiggle = (float) Math.sin((now - reorderAt) * 0.020943951023931952) * 1.5f;
            animating = true;
        } else {
            wiggle = 0f;
        }
        // Clearing this flag once the springs settle lets cancelReorder return early after that
        // point.
        reorderAnim = animating;
        return animating;
    }
}
