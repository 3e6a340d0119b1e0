/*
 * Shows a full-screen grid of titles under a heading, filled either from a list already in memory
 * or by paging a TMDB query. show() parks the list and its click callback in the static LISTS map
 * under a fresh token, and onCreate reads them back by the token in the intent. open() passes a
 * query path instead, and more() then fetches pages on a background thread and posts the results
 * to the main thread. onStop releases the grid's images and onStart restores them.
 */
package io.priredex.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/** A full screen of titles under a heading, from a ready list or a paged TMDB query. */
public class GridActivity extends Activity {

    private static final String TITLE = "title", PATH = "path", KIND = "kind", TOKEN = "token";
    private static final int COLUMNS = 7;
    /**
     * Paging stops after 20 pages even when TMDB reports more in total_pages.
     */
    private static final int MAX_PAGES = 20;

    // Lists handed to show() wait here under a token until the new screen picks them up.
    private static final Map<Integer, Object[]> LISTS = new HashMap<Integer, Object[]>();
    /**
     * Token counter, read and changed only under the LISTS lock; tokens start at 1, so the default
     * 0 from getIntExtra never finds a list.
     */
    private static int next;

    private float scale;
    private TvUi.Grid grid;
    private TextView status;
    private String path, kind;
    /**
     * page is the last page loaded (0 before any), and pages starts at 1 so that the first more()
     * call goes ahead.
     */
    private int page, pages = 1;
    /**
     * loading keeps a second fetch from starting while one is in flight; stopped records that
     * onStop released the images.
     */
    private boolean loading, stopped;
    private final Handler main = new Handler(Looper.getMainLooper());

    /** Show a ready list of titles. */
    static void show(Activity from, String title, List<Tmdb.Title> items, TvUi.OnTitle onTitle) {
        int token;
        synchronized (LISTS) {
            token = ++next;
            LISTS.put(token, new Object[] {items, onTitle});
        }
        from.startActivity(new Intent(from, GridActivity.class).putExtra(TITLE, title).putExtra(TOKEN, token));
    }

    /** Page a TMDB list query. */
    static void open(Context from, String title, String path, String kind) {
        Intent i = new Intent(from, GridActivity.class)
                .putExtra(TITLE, title).putExtra(PATH, path).putExtra(KIND, kind);
        // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
        if (!(from instanceof Activity)) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        from.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        Ui.init(this);
        scale = TvUi.k(this);
        path = getIntent().getStringExtra(PATH);
        kind = getIntent().getStringExtra(KIND);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(TvUi.BG);

        TvUi.Scroll scroller = new TvUi.Scroll(this);
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setClipChildren(false);
        column.setPadding(s(96), s(64), 0, s(80));

        TextView h = TvUi.text(this, scale, 56, Ui.displaySemibold, TvUi.INK);
        h.setText(getIntent().getStringExtra(TITLE));
        column.addView(h);

        status = TvUi.text(this, scale, 26, Ui.regular, TvUi.DIM);
        status.setPadding(0, s(12), 0, s(6));
        column.addView(status);

        TvUi.OnTitle onTitle = t -> DetailActivity.open(this, t.kind, t.id);
        if (path == null) {
            Object[] ready;
            synchronized (LISTS) { ready = LISTS.get(getIntent().getIntExtra(TOKEN, 0)); }
            if (ready == null) { finish(); return; }   // no list under this token
            @SuppressWarnings("unchecked") List<Tmdb.Title> items = (List<Tmdb.Title>) ready[0];
            // The caller's callback replaces the default, which opens DetailActivity.
            onTitle = (TvUi.OnTitle) ready[1];
            grid = new TvUi.Grid(this, scale, COLUMNS, onTitle);
            grid.add(items);
            status.setText(items.size() == 1 ? Ui.tr("1 título", "1 title")
                    : items.size() + Ui.tr(" títulos", " titles"));
        } else {
            grid = new TvUi.Grid(this, scale, COLUMNS, onTitle);
            status.setText(Ui.tr("Carregando…", "Loading…"));
            more();
        }
        column.addView(grid);

        scroller.addView(column);
        if (path != null) grid.needMore = this::more;   // inline lists arrive whole; only queries page
        root.addView(scroller, new FrameLayout.LayoutParams(-1, -1));
        setContentView(root);
        if (path == null) grid.post(() -> {                         // open with the first title focused
            if (grid.getChildCount() > 0) grid.getChildAt(0).requestFocus();
        });
    }

    @Override
    protected void onDestroy() {
        // The entry is removed only when the screen is really finishing, so an instance recreated
        // after a configuration change still finds its list under the same token.
        if (isFinishing() && path == null)
            synchronized (LISTS) { LISTS.remove(getIntent().getIntExtra(TOKEN, 0)); }
        super.onDestroy();
    }

    private void more() {
        // For example, page 20 with pages 35 stops at min(35, 20) = 20, while page 0 with pages 1
        // loads page 1.
        if (loading || page >= Math.min(pages, MAX_PAGES)) return;
        loading = true;
        // page advances only after a successful fetch, on the main thread, so a failed page is
        // requested again on the next call.
        int next = page + 1;
        new Thread(() -> {
            try {
                // A path that already has a query gets "&page=N", and one without gets "?page=N".
                JSONObject j = Tmdb.get(path + (path.contains("?") ? "&" : "?") + "page=" + next);
                List<Tmdb.Title> items = Tmdb.titles(j, kind != null ? kind : "movie");
                main.post(() -> {
                    // Skips the update if the screen closed while the fetch ran.
                    if (isFinishing()) return;
                    page = next;
                    pages = Math.max(1, j.optInt("total_pages", 1));
                    int total = j.optInt("total_results", 0);
                    // Taken before add() so the first item is focused only on the first page that
                    // brings titles.
                    boolean first = grid.count == 0;
                    grid.add(items);
                    // The status reads "Nothing found" when the grid is still empty, shows
                    // total_results when it is positive, and is blank otherwise.
                    status.setText(grid.count == 0 ? Ui.tr("Nada encontrado.", "Nothing found.")
                            : total > 0 ? total + Ui.tr(" títulos · dados do TMDB", " titles · data from TMDB") : "");
                    loading = false;
                    if (first && grid.getChildCount() > 0) grid.getChildAt(0).requestFocus();
                });
            } catch (Exception e) {
                main.post(() -> {
                    loading = false;
                    // An error is shown only when nothing has loaded yet, so titles from earlier
                    // pages stay on screen without a message.
                    if (grid.count == 0) status.setText(Ui.tr("Não deu para carregar: ",
                            "Couldn't load: ") + e.getMessage());
                });
            }
        }).start();
    }

    /**
     * Scales a size given in design units by the screen factor from TvUi.k.
     */
    private int s(int v) { return Math.round(v * scale); }

    @Override
    protected void onStop() {
        super.onStop();
        stopped = true;
        TvUi.releaseImages(getWindow().getDecorView());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Images are restored only after an onStop; the first onStart after onCreate has nothing
        // to restore.
        if (stopped) TvUi.restoreImages(getWindow().getDecorView());
        stopped = false;
    }
}
