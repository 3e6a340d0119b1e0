package io.priredex.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

/** Shared building blocks for the TV screens: colours, the focus look, focusable
 * pills and posters, and the rows and grids that hold them. Posters are real
 * ImageViews loaded through {@link Images}. */
final class TvUi {

    static final int BG     = 0xFF0B0D12;
    /**
     * DIM is INK at 0x99 alpha (60%) and FAINT is INK at 0x59 (about 35%).
     */
    static final int INK    = 0xFFF5F6F8;
    static final int DIM    = 0x99F5F6F8;
    static final int FAINT  = 0x59F5F6F8;
    static final int ACCENT = 0xFF19B5A6;
    static final int CARD   = 0xFF1A1D24;

    /** How much a focused card grows. */
    private static final float GROW = 0.08f;

    /** Poster card size and the gap after each card, at 1920-wide scale. */
    static final int POSTER_W   = 210;
    static final int POSTER_H   = 315;
    static final int POSTER_GAP = 26;
    /** Most posters a row shows before its "see more" card. */
    static final int ROW_MAX    = 10;

    private TvUi() {}

    /** Scale from the 1920-wide design to the real display width. */
    static float k(Activity a) {
        // Design sizes are given at 1920 wide; e.g. a 1280-wide display gives 0.667, turning
        // POSTER_W 210 into 140 px.
        return a.getResources().getDisplayMetrics().widthPixels / 1920f;
    }

    static TextView text(Context c, float s, float sp, Typeface f, int color) {
        TextView t = new TextView(c);
        // The size is in design pixels and is scaled to real pixels here, not treated as sp; e.g.
        // 28 at s 0.667 is about 18.7 px.
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, sp * s);
        t.setTypeface(f);
        t.setTextColor(color);
        t.setIncludeFontPadding(false);
        return t;
    }

    static GradientDrawable round(int color, float radius) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        g.setCornerRadius(radius);
        return g;
    }

    /** 3D lift: scale up, translate z and y, overlay sheen brightens with a light outline. */
    static void focusable(View v, float s, float radius) { focusable(v, s, radius, null); }

    /** Same lift; the caption brightens with focus and marquees while focused. */
    static void focusable(View v, float s, float radius, TextView caption) {
        v.setFocusable(true);
        v.setFocusableInTouchMode(true);
        // The outline follows the rounded background, so the translationZ shadow matches the
        // card's corners.
        v.setOutlineProvider(android.view.ViewOutlineProvider.BACKGROUND);
        Look look = new Look(s, radius);
        v.setForeground(look);
        v.setOnFocusChangeListener((view, has) -> {
            // At scale 1 a 210-wide card grows to about 227 px while focused.
            view.animate().scaleX(has ? 1f + GROW : 1f).scaleY(has ? 1f + GROW : 1f)
                    .translationZ(has ? 30f * s : 0f).translationY(has ? -4f * s : 0f)
                    .setDuration(180).start();
            // The sheen cross-fades on alpha rather than swapping — a drawable swap
            // would snap while everything around animates.
            look.animateTo(has ? 1f : 0f);
            if (caption != null) {
                caption.setTextColor(has ? INK : DIM);
                caption.setEllipsize(has ? android.text.TextUtils.TruncateAt.MARQUEE
                        : android.text.TextUtils.TruncateAt.END);
                caption.setSelected(has);     // kick the marquee
            }
        });
    }

    /** Focus shown as a brighter translucent well, without scaling. */
    static void softFocus(View v, float s, float radius) {
        // Each focus change builds a fresh drawable rather than mutating a shared one.
        v.setBackground(round(0x17FFFFFF, radius));
        v.setFocusable(true);
        v.setFocusableInTouchMode(true);
        v.setOnFocusChangeListener((view, has) ->
                view.setBackground(round(has ? 0x59FFFFFF : 0x17FFFFFF, radius)));
    }

    /** One pill button look shared by every screen. */
    static TextView button(Context c, float s, String label, View.OnClickListener click) {
        TextView t = text(c, s, 28, Ui.medium, INK);
        t.setText(label);
        t.setGravity(Gravity.CENTER);
        t.setPadding(Math.round(34 * s), Math.round(18 * s), Math.round(34 * s), Math.round(18 * s));
        t.setBackground(round(0x33FFFFFF, 40 * s));
        t.setFocusable(true);
        t.setFocusableInTouchMode(true);
        t.setOnClickListener(click);
        t.setOnFocusChangeListener((view, has) -> {
            t.setBackground(round(has ? INK : 0x33FFFFFF, 40 * s));
            t.setTextColor(has ? 0xFF14161A : INK);
            view.animate().scaleX(has ? 1.06f : 1f).scaleY(has ? 1.06f : 1f)
                    .translationZ(has ? 12f * s : 0f).setDuration(140).start();
        });
        t.setOutlineProvider(android.view.ViewOutlineProvider.BACKGROUND);
        return t;
    }

    interface OnTitle { void open(Tmdb.Title t); }

    /** Focus overlay: a faint scrim at rest, a top sheen when focused, and a thin
     * light outline that brightens with focus. */
    static final class Look extends android.graphics.drawable.Drawable {
        private final float scale, radius;
        private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
        private android.graphics.LinearGradient sheen;
        private int sheenH;
        private float progress;                 // 0 = idle, 1 = focused — animates
        private android.animation.ValueAnimator anim;
        private final android.graphics.RectF r = new android.graphics.RectF();
        Look(float s, float radius) {
            this.scale = s;
            this.radius = radius;
            line.setStyle(Paint.Style.STROKE);
        }

        /** Cross-fade the focus treatment instead of swapping it. */
        void animateTo(float target) {
            // Cancelling first stops an unfinished fade from overwriting progress; starting from
            // the current progress lets a reversal continue smoothly.
            if (anim != null) anim.cancel();
            anim = android.animation.ValueAnimator.ofFloat(progress, target);
            anim.setDuration(180);
            anim.addUpdateListener(a -> {
                progress = (float) a.getAnimatedValue();
                invalidateSelf();
            });
            anim.start();
        }
        @Override public void draw(Canvas c) {
            android.graphics.Rect b = getBounds();
            r.set(b);
            // Near 0 and near 1 one of the two passes is skipped; in between both are drawn, which
            // is the cross-fade.
            if (progress < 0.99f) {               // the plain scrim fades out as the sheen appears
                fill.setShader(null);
                fill.setColor(Ui.alpha(0xFF000000, 0.10f * (1f - progress)));
                c.drawRoundRect(r, radius, radius, fill);
            }
            if (progress > 0.01f) {
                // The gradient is cached and rebuilt only when the height changes; it covers the
                // top half and fades to clear.
                if (sheen == null || sheenH != b.height()) {
                    sheenH = b.height();
                    sheen = new android.graphics.LinearGradient(0, b.top, 0, b.top + b.height() / 2f,
                            0x26FFFFFF, 0x00FFFFFF, android.graphics.Shader.TileMode.CLAMP);
                }
                fill.setShader(sheen);
                // Set after the shader, the paint alpha scales the gradient's own alpha, so its
                // peak reaches full strength only at progress 1.
                fill.setAlpha(Math.round(255 * progress));
                c.drawRoundRect(r, radius, radius, fill);
                // Resetting leaves the paint plain for the scrim pass on the next draw.
                fill.setShader(null);
                fill.setAlpha(255);
            }
            line.setStrokeWidth(1.5f * scale);
            // Outline alpha goes from 0.08 at rest to 0.45 focused; the idle 0x14 (20/255) is
            // about 0.08, so crossing the threshold doesn't jump.
            line.setColor(progress > 0.01f ? Ui.alpha(0xFFFFFFFF, 0.08f + 0.37f * progress) : 0x14FFFFFF);
            // Insetting by half the 1.5·scale stroke keeps the whole line inside the bounds.
            r.inset(0.75f * scale, 0.75f * scale);
            c.drawRoundRect(r, radius, radius, line);
        }
        @Override public void setAlpha(int a) {}
        @Override public void setColorFilter(android.graphics.ColorFilter f) {}
        @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
    }

    /** A title card: poster ImageView over the title's name as placeholder, with a caption below. */
    static View poster(Activity act, float s, Tmdb.Title t, OnTitle open) {
        int w = Math.round(POSTER_W * s), h = Math.round(POSTER_H * s);
        android.widget.LinearLayout col = new android.widget.LinearLayout(act);
        col.setOrientation(android.widget.LinearLayout.VERTICAL);
        col.setClipChildren(false);  // lifted same-row neighbours overlap by design
        android.widget.FrameLayout card = new android.widget.FrameLayout(act);
        card.setBackground(round(CARD, 14 * s));
        card.setClipToOutline(true);
        card.setTag(t);              // refreshSeen and titleOf find the title through this tag
        ImageView img = new ImageView(act);
        img.setScaleType(ImageView.ScaleType.CENTER_CROP);
        card.addView(img, new android.widget.FrameLayout.LayoutParams(w, h));
        TextView letter = text(act, s, 24, Ui.medium, DIM);
        letter.setText(t.name);
        letter.setGravity(Gravity.CENTER);
        letter.setPadding(Math.round(14 * s), 0, Math.round(14 * s), 0);
        // Index 0 puts the name under the image, so the name shows only until a poster is drawn
        // over it.
        card.addView(letter, 0, new android.widget.FrameLayout.LayoutParams(w, h));
        if (t.kind.equals("movie") || t.kind.equals("tv")) // only movies and shows get a seen marker
            card.addView(seenBadge(act, s), badgeParams(s));
        // An empty poster path passes null instead of a bare prefix. Person titles use the PROFILE
        // prefix.
        Images.load(img, t.poster.isEmpty() ? null
                : (t.kind.equals("person") ? Tmdb.PROFILE : Tmdb.POSTER) + t.poster);
        card.setContentDescription(t.name + (t.year.isEmpty() ? "" : ", " + t.year));
        card.setOnClickListener(v -> open.open(t));
        col.addView(card, new android.widget.LinearLayout.LayoutParams(w, h));
        // Name under the card.
        TextView cap = text(act, s, 22, Ui.regular, DIM);
        // The caption is set up below, but the listener keeps a reference to it, so the later
        // settings apply.
        TvUi.focusable(card, s, 14 * s, cap);    // focus brightens the caption with it
        cap.setText(t.name);
        cap.setSingleLine(true);
        cap.setEllipsize(android.text.TextUtils.TruncateAt.END);
        // A name that doesn't fit scrolls as a marquee once the caption is selected.
        cap.setMarqueeRepeatLimit(-1);
        cap.setHorizontalFadingEdgeEnabled(true);
        cap.setFadingEdgeLength(Math.round(18 * s));
        cap.setPadding(0, Math.round(26 * s), 0, 0);
        col.addView(cap, new android.widget.LinearLayout.LayoutParams(w, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT));
        android.widget.LinearLayout.LayoutParams lp =
                new android.widget.LinearLayout.LayoutParams(w, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
        // At scale 1 each card takes 210 + 26 = 236 px of row width.
        lp.rightMargin = Math.round(POSTER_GAP * s);
        col.setLayoutParams(lp);
        // The badge reflects the stored seen state as soon as the card is built.
        refreshSeen(card);
        return col;
    }

    /** "You've watched this", top-right on the poster. */
    private static View seenBadge(Context c, float s) {
        TextView t = text(c, s, 24, Ui.semibold, INK);
        t.setText("\u2713");
        t.setGravity(Gravity.CENTER);
        t.setBackground(round(0xD9101216, 22 * s));
        t.setTag("seen");
        t.setElevation(4 * s);
        return t;
    }

    private static android.widget.FrameLayout.LayoutParams badgeParams(float s) {
        android.widget.FrameLayout.LayoutParams p = new android.widget.FrameLayout.LayoutParams(
                Math.round(44 * s), Math.round(44 * s), Gravity.END | Gravity.TOP);
        p.topMargin = p.rightMargin = Math.round(10 * s);
        return p;
    }

    /** Walk a subtree and show or hide every seen marker from the stored seen state. */
    static void refreshSeen(View root) {
        // Stops at the card: a ViewGroup tagged with its Title. Cards that aren't movies or shows
        // have no badge and are left as is.
        if (root.getTag() instanceof Tmdb.Title && root instanceof ViewGroup) {
            Tmdb.Title t = (Tmdb.Title) root.getTag();
            // The badge is a TextView, so its String tag never matches the ImageView-only check in
            // releaseImages.
            View badge = root.findViewWithTag("seen");
            if (badge != null) badge.setVisibility(
                    Tmdb.isSeen(root.getContext(), t.kind, t.id) ? View.VISIBLE : View.GONE);
            return;
        }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) refreshSeen(g.getChildAt(i));
        }
    }

    // ── Memory pressure ─────────────────────────────────────────────────────────

    /** Drop the drawable of every ImageView whose tag holds its image URL, so the
     * decoded bitmaps can be collected. Idempotent. */
    static void releaseImages(View root) {
        if (root instanceof ImageView) {
            // ImageViews without a String tag are skipped, since restoreImages would have no URL
            // to reload them from.
            if (root.getTag() instanceof String) ((ImageView) root).setImageDrawable(null);
        } else if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) releaseImages(g.getChildAt(i));
        }
    }

    /** Reload whatever releaseImages emptied, from the URL kept in each ImageView's tag. */
    static void restoreImages(View root) {
        if (root instanceof ImageView) {
            ImageView img = (ImageView) root;
            // Only emptied views reload, so calling this twice doesn't reload images that are
            // already showing.
            if (img.getTag() instanceof String && img.getDrawable() == null)
                Images.load(img, (String) img.getTag());
        } else if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) restoreImages(g.getChildAt(i));
        }
    }

    /** The poster's footprint with a ›, for the "more" end of a row. */
    static View moreCard(Activity act, float s, Runnable open) {
        int w = Math.round(POSTER_W * s), h = Math.round(POSTER_H * s);
        android.widget.LinearLayout col = new android.widget.LinearLayout(act);
        col.setOrientation(android.widget.LinearLayout.VERTICAL);
        col.setClipChildren(false);
        android.widget.LinearLayout card = new android.widget.LinearLayout(act);
        card.setOrientation(android.widget.LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER);
        card.setBackground(round(0x1FFFFFFF, 14 * s));
        TextView arrow = text(act, s, 64, Ui.regular, INK);
        arrow.setText("\u203a");
        arrow.setGravity(Gravity.CENTER);
        TextView lbl = text(act, s, 26, Ui.medium, INK);
        lbl.setText(Ui.tr("Ver mais", "See more"));
        lbl.setGravity(Gravity.CENTER);
        lbl.setPadding(0, Math.round(12 * s), 0, 0);
        card.addView(arrow);
        card.addView(lbl);
        card.setContentDescription(Ui.tr("Ver mais", "See more"));
        card.setOnClickListener(v -> open.run());
        focusable(card, s, 14 * s);
        col.addView(card, new android.widget.LinearLayout.LayoutParams(w, h));
        col.setLayoutParams(new android.widget.LinearLayout.LayoutParams(w, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT));
        return col;
    }

    /** The Title behind a card, through the card's tag. */
    static Tmdb.Title titleOf(View v) {
        // Returns null for a null view or any view not tagged with a Title.
        return (v != null && v.getTag() instanceof Tmdb.Title) ? (Tmdb.Title) v.getTag() : null;
    }

    /** A pill with a drawn icon and an optional label; without a label it gets even, tighter padding. */
    static LinearLayout iconButton(Context c, float s, String symbol, String label,
                                   View.OnClickListener click) {
        LinearLayout b = new LinearLayout(c);
        b.setOrientation(LinearLayout.HORIZONTAL);
        b.setGravity(Gravity.CENTER);
        // A null or empty label gives the icon-only padding and no text view.
        boolean iconOnly = label == null || label.isEmpty();
        b.setPadding(Math.round((iconOnly ? 18 : 30) * s), Math.round(16 * s),
                Math.round((iconOnly ? 18 : 34) * s), Math.round(16 * s));
        Icon icon = new Icon(c, symbol, 22 * s);
        int side = Math.round(36 * s);
        b.addView(icon, new LinearLayout.LayoutParams(side, side));
        TextView t = null;
        if (!iconOnly) {
            t = text(c, s, 28, Ui.medium, INK);
            t.setText(label);
            t.setPadding(Math.round(14 * s), 0, 0, 0);
            b.addView(t);
        }
        b.setBackground(round(0x33FFFFFF, 40 * s));
        b.setFocusable(true);
        b.setFocusableInTouchMode(true);
        b.setOnClickListener(click);
        // An effectively final copy of t, because t is reassigned above and the lambda needs a
        // fixed reference.
        final TextView caption = t;
        b.setOnFocusChangeListener((view, has) -> {
            b.setBackground(round(has ? INK : 0x33FFFFFF, 40 * s));
            icon.color(has ? 0xFF14161A : INK);
            if (caption != null) caption.setTextColor(has ? 0xFF14161A : INK);
            view.animate().scaleX(has ? 1.06f : 1f).scaleY(has ? 1.06f : 1f)
                    .translationZ(has ? 12f * s : 0f).setDuration(140).start();
        });
        b.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
        return b;
    }

    static View row(Activity act, float s, String header, List<Tmdb.Title> items, OnTitle open) {
        return row(act, s, header, items, open, null);
    }

    /** With {@code shelf}, the "see more" card runs it instead of opening the full
     * grid, and it already shows once the row is full. */
    static View row(Activity act, float s, String header, List<Tmdb.Title> items,
                    OnTitle open, Runnable shelf) {
        return row(act, s, header, items, open, shelf, 0);
    }

    /** {@code bleed} widens the row's left padding and pulls the strip back by the
     * same negative margin, so cards keep their place while the first card's lift
     * has room on the left. */
    static View row(Activity act, float s, String header, List<Tmdb.Title> items,
                    OnTitle open, Runnable shelf, int bleed) {
        android.widget.LinearLayout col = new android.widget.LinearLayout(act);
        col.setOrientation(android.widget.LinearLayout.VERTICAL);
        TextView h = text(act, s, 32, Ui.semibold, INK);
        h.setText(header);
        h.setPadding(0, 0, 0, Math.round(18 * s));
        col.addView(h);
        Row line = new Row(act);
        line.setClipChildren(false);
        line.setClipToPadding(false);
        line.setPadding(Math.round(24 * s) + bleed, Math.round(30 * s),
                Math.round(96 * s), Math.round(20 * s));
        for (int i = 0; i < items.size() && i < ROW_MAX; i++)
            line.addView(poster(act, s, items.get(i), open));
        // A row that truncates ends in a "see more" card.
        if (items.size() > ROW_MAX || (shelf != null && items.size() >= ROW_MAX)) {
            // By default it opens the full list in a grid, not just the first ROW_MAX titles.
            line.addView(moreCard(act, s, shelf == null ? () ->
                    GridActivity.show(act, header, items, open) : shelf));
        }
        HScroll scroll = new HScroll(act, Math.round(300 * s));
        scroll.addView(line);
        android.widget.LinearLayout.LayoutParams sp = new android.widget.LinearLayout.LayoutParams(-1, -2);
        sp.leftMargin = -bleed;         // the shift leaves the text margin where it was
        col.addView(scroll, sp);
        col.setClipChildren(false);
        col.setPadding(0, Math.round(26 * s), 0, Math.round(10 * s));
        return col;
    }

    /** Lays children out left to right, wrapping onto a new line when one is full. */
    static final class Flow extends ViewGroup {
        Flow(Context c, int px, int py) { super(c); gapX = px; gapY = py; setClipChildren(false); setClipToPadding(false); }
        private final int gapX, gapY;
        @Override protected void onMeasure(int wSpec, int hSpec) {
            int w = MeasureSpec.getSize(wSpec) - getPaddingLeft() - getPaddingRight();
            int x = 0, y = 0, row = 0, widest = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View c = getChildAt(i);
                if (c.getVisibility() == GONE) continue;
                // AT_MOST caps each child at the inner width; height is left free.
                c.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST),
                          MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                // Wraps only when the line already holds something, so a child wider than the line
                // still gets a line to itself instead of leaving an empty one.
                if (x > 0 && x + c.getMeasuredWidth() > w) { y += row + gapY; x = 0; row = 0; }
                x += c.getMeasuredWidth() + gapX;
                row = Math.max(row, c.getMeasuredHeight());
                // Subtracting gapX drops the trailing gap after a line's last child from the
                // width.
                widest = Math.max(widest, x - gapX);
            }
            // Exact width when asked for it; otherwise hug the widest line.
            int mode = MeasureSpec.getMode(wSpec);
            // With no visible children, the size is just the padding.
            setMeasuredDimension(mode == MeasureSpec.EXACTLY ? MeasureSpec.getSize(wSpec)
                          : widest + getPaddingLeft() + getPaddingRight(),
                          y + row + getPaddingTop() + getPaddingBottom());
        }
        @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int w = r - l - getPaddingLeft() - getPaddingRight();
            int x = 0, y = 0, row = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View c = getChildAt(i);
                if (c.getVisibility() == GONE) continue;
                // Must follow the same wrap rule as onMeasure, or children land outside the
                // measured height.
                if (x > 0 && x + c.getMeasuredWidth() > w) { y += row + gapY; x = 0; row = 0; }
                c.layout(getPaddingLeft() + x, getPaddingTop() + y,
                         getPaddingLeft() + x + c.getMeasuredWidth(),
                         getPaddingTop() + y + c.getMeasuredHeight());
                x += c.getMeasuredWidth() + gapX;
                row = Math.max(row, c.getMeasuredHeight());
            }
        }
    }

    static final class HScroll extends HorizontalScrollView {
        // Slack kept between the focused card and either edge, so a focused poster
        // never sits flush against the screen edge and neighbours stay visible.
        private final int margin;
        HScroll(Context c, int margin) {
            super(c);
            this.margin = margin;
            setFocusable(false);            // let the row's own views take focus
            setHorizontalScrollBarEnabled(false);
            setClipChildren(false);
            setClipToPadding(false);
            setSmoothScrollingEnabled(true);
        }
        @Override protected int computeScrollDeltaToGetChildRectOnScreen(android.graphics.Rect r) {
            int w = getWidth(), sx = getScrollX();
            // Before layout or with no content there is nothing to scroll toward.
            if (w == 0 || getChildCount() == 0) return 0;
            int max = Math.max(0, getChildAt(0).getWidth() - w);
            // Scrolls only when the rect crosses the margin band, and the delta is capped so the
            // strip never scrolls past its ends; e.g. w 1920, margin 300, sx 0, right 1700 gives
            // 80, or less if max is smaller.
            if (r.right > sx + w - margin) return Math.min(max - sx, r.right - (sx + w - margin));
            if (r.left < sx + margin) return Math.max(-sx, r.left - (sx + margin));
            return 0;
        }
    }

    /** A horizontal row that remembers which card the user was in, so focusing the
     * row brings them back to that one instead of restarting at the first. */
    static class Row extends android.widget.LinearLayout {
        private View last;
        Row(Context c) { super(c); setOrientation(HORIZONTAL); }

        @Override public void requestChildFocus(View child, View focused) {
            super.requestChildFocus(child, focused);
            // Stores the direct child (the card's column), not the deeply focused view, so the
            // entry above hands focus back through that child.
            last = child;
        }

        /** Vertical focus entering the row only sees one card — the last visited,
         * or the first — so up/down lands where the user left off. */
        @Override public void addFocusables(java.util.ArrayList<android.view.View> out, int dir, int mode) {
            // The remembered card counts only while it is still a child of this row; otherwise the
            // first card is used, or nothing for an empty row.
            View card = last != null && last.getParent() == this ? last
                      : getChildCount() > 0 ? getChildAt(0) : null;
            // Only up/down entry from outside is narrowed to one card; left/right and moves within
            // the row use the normal search.
            if (!hasFocus() && card != null && (dir == View.FOCUS_UP || dir == View.FOCUS_DOWN)) {
                card.addFocusables(out, dir, mode);
                return;
            }
            super.addFocusables(out, dir, mode);
        }
    }

    /** A named symbol as a view, redrawn crisp at any scale. */
    static final class Icon extends View {
        private final String name;
        private final float s;
        private int color = INK;
        Icon(Context c, String name, float s) { super(c); this.name = name; this.s = s; }
        void color(int c) { color = c; invalidate(); }
        @Override protected void onDraw(Canvas c) {
            Symbols.draw(getContext(), c, name, getWidth() / 2f, getHeight() / 2f, s, color);
        }
    }

    /** A vertical scrolling section that keeps focus away from the edges by easing
     * the focused view toward the middle. */
    static final class Scroll extends ScrollView {
        // The target of the scroll in progress, tracked so successive focus events
        // don't start from each other's mid-flight position; -1 when idle.
        private int aim = -1;
        Scroll(Context c) {
            super(c);
            setFocusable(false);            // children focus themselves, not the viewport
            setVerticalScrollBarEnabled(false);
            setClipChildren(false);
            setSmoothScrollingEnabled(true);
        }

        /** Focus inside a {@link Grid} also tells the grid, so it can render or
         * fetch more when focus nears its end. */
        @Override public void requestChildFocus(android.view.View child, android.view.View focused) {
            super.requestChildFocus(child, focused);
            android.view.View v = focused;
            // Walks up from the focused view and notifies only the nearest enclosing Grid,
            // stopping at this scroll view.
            while (v != null && v != this) {
                if (v instanceof Grid) { ((Grid) v).near(focused); break; }
                v = v.getParent() instanceof android.view.View ? (android.view.View) v.getParent() : null;
            }
        }

        @Override protected int computeScrollDeltaToGetChildRectOnScreen(android.graphics.Rect r) {
            int h = getHeight();
            if (h == 0 || getChildCount() == 0) return 0;
            // Measures from the pending target, not the mid-flight position, so quick focus moves
            // compound toward the right destination instead of undershooting.
            int sy = aim >= 0 ? aim : getScrollY();
            // The comfort band is 14% of the height at each edge; for example, 151 px on a
            // 1080-tall view.
            int slack = Math.round(h * 0.14f);
            // Already comfortably visible: don't move.
            if (r.top >= sy + slack && r.bottom <= sy + h - slack) return 0;
            // A rect near the top while already at scroll 0 needs no move, since nothing above it
            // can be hidden.
            if (r.top < slack && sy == 0) return 0;       // the top of the page is fully visible
            // Center the rect, clamped to the content; scroll smoothly ourselves.
            int max = Math.max(0, getChildAt(0).getHeight() - h);
            // Centres the rect, clamped to [0, max]; e.g. h 1080, content 3000, rect centre 500
            // gives aim 0, and centre 2900 gives 1920.
            int aimY = Math.max(0, Math.min(max, r.centerY() - h / 2));
            if (aimY != sy) {
                aim = aimY;
                smoothScrollTo(0, aimY);
            }
            // Always returns 0 because the move is already started by smoothScrollTo; a nonzero
            // delta would make ScrollView scroll on top of it.
            return 0;
        }

        /** Reaching the aim ends the tracked scroll. */
        @Override protected void onScrollChanged(int l, int t, int ol, int ot) {
            super.onScrollChanged(l, t, ol, ot);
            // Only an exact arrival clears the target; until then later focus events keep
            // measuring from it.
            if (t == aim) aim = -1;
        }

        /** Jump back to the top. */
        void top() { aim = -1; scrollTo(0, 0); }
    }

    /** A poster grid that feeds itself: added titles wait in a pool and are rendered
     * {@code columns × CHUNK_LINES} at a time; when focus reaches the last lines,
     * the next chunk is rendered, or {@link #needMore} is asked once the pool is empty. */
    static final class Grid extends android.widget.LinearLayout {
        private android.widget.LinearLayout line;
        int count;
        private static final int CHUNK_LINES = 3;
        private final java.util.List<Tmdb.Title> waiting = new java.util.ArrayList<>();
        Runnable needMore;
        private final Activity activity;
        private final float scale;
        private final int columns;
        private final OnTitle open;
        Grid(Activity act, float s, int cols, OnTitle open) {
            super(act);
            activity = act;
            scale = s;
            columns = cols;
            this.open = open;
            setOrientation(VERTICAL);
            setClipChildren(false);
        }

        /** Join freshly fetched titles: render up to a chunk, hold the rest. */
        void add(List<Tmdb.Title> more) {
            waiting.addAll(more);
            // One chunk is columns × 3 cards; e.g. 6 columns render 18 at a time and keep the rest
            // waiting.
            showWaiting(columns * CHUNK_LINES);
        }

        private void showWaiting(int budget) {
            int shown = 0;
            while (shown < budget && !waiting.isEmpty()) {
                // Removing from the front keeps titles in the order they were added.
                add(TvUi.poster(activity, scale, waiting.remove(0), open));
                shown++;
            }
        }

        /** Add one card built elsewhere, starting a new line when the current one is full. */
        void add(View card) {
            // A new line starts only when the current one holds `columns` cards; count tallies
            // every card across all lines.
            if (line == null || line.getChildCount() >= columns) {
                line = new android.widget.LinearLayout(activity);
                line.setOrientation(HORIZONTAL);
                line.setClipChildren(false);
                line.setClipToPadding(false);
                line.setPadding(Math.round(24 * scale), Math.round(30 * scale),
                        0, Math.round(16 * scale));
                addView(line);
            }
            line.addView(card);
            count++;
        }

        /** Focus moved to {@code focused}: if its line is among the last two rendered,
         * render more, or ask for more once nothing is waiting. */
        void near(View focused) {
            if (lineOf(focused) < getChildCount() - 2) return;
            if (!waiting.isEmpty()) showWaiting(columns * CHUNK_LINES);
            else if (needMore != null) needMore.run();
        }

        /** Index of the line (direct child of this grid) that contains {@code v}, or -1. */
        int lineOf(android.view.View v) {
            for (int i = 0; i < getChildCount(); i++) {
                android.view.View line = getChildAt(i), walk = v;
                while (walk != null) {
                    if (walk == line) return i;
                    walk = walk.getParent() instanceof android.view.View
                            ? (android.view.View) walk.getParent() : null;
                }
            }
            return -1;
        }
    }

    /** An inline toggle: "✓ Subtitles" / "Subtitles". The check is drawn from the
     * boolean stored in the view's tag, flipped on each click. */
    static TextView toggle(Context c, float s, String label, boolean initial,
                           View.OnClickListener onChange) {
        TextView t = TvUi.text(c, s, 26, Ui.medium, INK);
        t.setGravity(Gravity.CENTER);
        t.setPadding(Math.round(28 * s), Math.round(14 * s),
                Math.round(28 * s), Math.round(14 * s));
        t.setFocusable(true);
        t.setFocusableInTouchMode(true);
        // The tag holds the on/off state as a Boolean; paint and click read it from there.
        t.setTag(initial);
        Runnable paint = () -> {
            // A null or non-Boolean tag counts as off.
            boolean on = Boolean.TRUE.equals(t.getTag()), focused = t.hasFocus();
            t.setText((on ? "\u2713  " : "") + label);
            t.setBackground(round(focused ? INK : (on ? 0x66FFFFFF : 0x1FFFFFFF), 40 * s));
            t.setTextColor(focused ? 0xFF14161A : (on ? INK : DIM));
        };
        paint.run();
        t.setOnFocusChangeListener((view, has) -> paint.run());
        t.setOnClickListener(v -> {
            // The tag is flipped before the callback runs, so onChange sees the new state in the
            // tag.
            t.setTag(!Boolean.TRUE.equals(t.getTag()));
            paint.run();
            if (onChange != null) onChange.onClick(v);
        });
        return t;
    }

    /** A yes/cancel question, shown as a popover centred on the screen. */
    static void confirm(Activity act, String title, String yes, Runnable onYes) {
        // Item 0 is the yes answer; Cancel only dismisses.
        View scene = act.getWindow().getDecorView();
        // A one-pixel rect at the centre, so the sheet lands in the middle.
        popover(act, scene, new android.graphics.Rect(scene.getWidth() / 2, scene.getHeight() / 2,
                        scene.getWidth() / 2, scene.getHeight() / 2 + 1), title,
                new String[]{ yes, Ui.tr("Cancelar", "Cancel") },
                which -> { if (which == 0) onYes.run(); });
    }

    interface OnPick { void pick(int which); }

    /** A small focusable list floating beside {@code beside} — the 10-foot answer to
     * a dropdown, driven with the same UP/DOWN focus navigation. Dismisses on pick. */
    static PopupWindow popover(Activity act, View anchor, android.graphics.Rect beside,
                               String title, String[] items, OnPick onPick) {
        return popover(act, anchor, beside, title, items, onPick, false);
    }

    /** Same sheet; {@code neutral} draws it light with dark text. */
    static PopupWindow popover(Activity act, View anchor, android.graphics.Rect beside,
                               String title, String[] items, OnPick onPick, boolean neutral) {
        float s = k(act);
        final int itemInk = neutral ? 0xFF1C1C1E : INK;
        final int focusBg = neutral ? 0xFF1C1C1E : INK;
        final int focusInk = neutral ? 0xFFFFFFFF : 0xFF14161A;

        android.widget.LinearLayout col = new android.widget.LinearLayout(act);
        col.setOrientation(android.widget.LinearLayout.VERTICAL);
        col.setPadding(Math.round(14 * s), Math.round(18 * s), Math.round(14 * s), Math.round(14 * s));
        col.setBackground(round(neutral ? 0xF7F4F4F6 : 0xF2202329, 26 * s));
        col.setElevation(30 * s);

        TextView head = text(act, s, 22, Ui.semibold,
                neutral ? 0x8C1C1C1E : FAINT);
        head.setText(title.toUpperCase(java.util.Locale.ROOT));
        head.setLetterSpacing(0.1f);
        head.setPadding(Math.round(22 * s), 0, Math.round(22 * s), Math.round(12 * s));
        col.addView(head);

        android.widget.PopupWindow win = new android.widget.PopupWindow(
                col, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A transparent background lets only the sheet's own rounded shape show.
        win.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(0));
        win.setElevation(30 * s);
        View first = null;
        for (int i = 0; i < items.length; i++) {
            final int index = i;
            TextView row = text(act, s, 28, Ui.medium, itemInk);
            row.setText(items[i]);
            row.setMinWidth(Math.round(340 * s));
            row.setPadding(Math.round(22 * s), Math.round(16 * s), Math.round(22 * s), Math.round(16 * s));
            row.setFocusable(true);
            row.setOnFocusChangeListener((v, has) -> {
                v.setBackground(has ? round(focusBg, 16 * s) : null);
                ((TextView) v).setTextColor(has ? focusInk : itemInk);
            });
            // Dismisses first, then reports the index.
            row.setOnClickListener(v -> { win.dismiss(); onPick.pick(index); });
            // Swallow the keys the sheet has no answer for: left/right always, and
            // up/down at the ends, so focus never leaves the list.
            row.setOnKeyListener((v, code, e) ->
                    code == KeyEvent.KEYCODE_DPAD_LEFT
                    || code == KeyEvent.KEYCODE_DPAD_RIGHT
                    || (code == KeyEvent.KEYCODE_DPAD_UP && index == 0)
                    || (code == KeyEvent.KEYCODE_DPAD_DOWN && index == items.length - 1));
            col.addView(row);
            if (first == null) first = row;
        }
        // Measure to content and position beside the rect, clamped on-screen.
        col.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int width = col.getMeasuredWidth(), height = col.getMeasuredHeight();
        int screen = act.getResources().getDisplayMetrics().widthPixels;
        int margin = Math.round(24 * s);
        // Horizontal: centred on the rect, kept inside the screen margins.
        int x = Math.max(margin, Math.min(screen - width - margin,
                beside.centerX() - width / 2));
        // Vertical: above the rect when it fits, below otherwise.
        int pad = Math.round(22 * s);
        int y = beside.top - height - pad;
        // Goes below when above would pass the top margin; the bottom edge is not clamped.
        if (y < margin) y = beside.bottom + pad;
        win.setAnimationStyle(android.R.style.Animation_Dialog);
        win.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
        // Posted so focus is requested after the popup window is attached.
        if (first != null) first.post(first::requestFocus);
        return win;
    }
}
