package io.priredex.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;

/**
 * The quotes' crypto glyphs, drawn from drawables and cached as alpha masks
 * by coin and size.
 */
final class Glyphs {

    /** BTC, ETH, SOL and USDT, in the order of slot(). */
    private static final int[] IDS = {
            R.drawable.coin_btc, R.drawable.coin_eth,
            R.drawable.coin_sol, R.drawable.coin_usdt};

    /**
     * The cache is guarded by synchronizing on itself. It also stores null for a drawable that
     * fails to load, so that coin is not tried again.
     */
    private static final SparseArray<Bitmap> BITMAPS = new SparseArray<Bitmap>();
    /**
     * This paint is shared, and its colour is reset on every coin() call.
     */
    private static final Paint PAINT = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    private Glyphs() {
    }

    /** Width of the coin's glyph for the given text size. */
    static float width(Context context, String coin, float size) {
        Bitmap bitmap = bitmap(context, coin, frame(size));
        // A glyph that cannot be loaded takes no width.
        return bitmap == null ? 0 : bitmap.getWidth();
    }

    /** Draws the coin's glyph in {@code color}, centered on the given point. */
    static void coin(Context c, Canvas canvas, String coin, float right, float centerY, float size, int color) {
        Bitmap bitmap = bitmap(c, coin, frame(size));
        if (bitmap == null) return;
        PAINT.setColor(color);
        canvas.drawBitmap(bitmap,
                Math.round(right - bitmap.getWidth() / 2f),
                Math.round(centerY - bitmap.getHeight() / 2f), PAINT);
    }

    private static int frame(float size) {
        // Frames are 1.75 times the text size with a minimum of 12. For example, size 10 gives
        // round(17.5) = 18.
        return Math.max(12, Math.round(size * 1.75f));
    }

    private static Bitmap bitmap(Context context, String coin, int frame) {
        // The cache key holds the coin's slot in the high bits and the frame
        // size in the low ones.
        int index = slot(coin) << 16 | frame;
        synchronized (BITMAPS) {
            // indexOfKey is used because a cached null must count as a hit.
            if (BITMAPS.indexOfKey(index) >= 0) return BITMAPS.get(index);
            Bitmap bitmap = null;
            Drawable svg = context.getDrawable(IDS[index >> 16]);
            if (svg != null) {
                Bitmap drawn = Bitmap.createBitmap(frame, frame, Bitmap.Config.ARGB_8888);
                svg.setBounds(0, 0, frame, frame);
                svg.draw(new Canvas(drawn));
                // Only the alpha channel is kept, so the glyph takes the paint's colour when
                // drawn.
                bitmap = trimSides(drawn).extractAlpha();
            }
            BITMAPS.put(index, bitmap);
            return bitmap;
        }
    }

    /**
     * Crops the nearly transparent columns on the left and right; a bitmap
     * with nothing drawn comes back as it is.
     */
    private static Bitmap trimSides(Bitmap bitmap) {
        int size = bitmap.getWidth();
        int height = bitmap.getHeight();
        int left = size;
        int right = -1;
        int[] column = new int[height];
        for (int x = 0; x < size; x++) {
            bitmap.getPixels(column, 0, 1, x, 0, 1, height);
            for (int y = 0; y < height; y++) {
                // A pixel counts as drawn only when its alpha is above 8 out of 255.
                if ((column[y] >>> 24) > 8) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    break;
                }
            }
        }
        // When no column is drawn, right stays -1 and is smaller than left.
        if (right < left) return bitmap;
        // For example, drawn columns 3 through 20 keep a width of 18.
        return Bitmap.createBitmap(bitmap, left, 0, right - left + 1, height);
    }

    // Any other symbol gets the USDT glyph.
    private static int slot(String coin) {
        // A null coin throws NullPointerException, because the switch is on a String.
        switch (coin) {
            case "BTC": return 0;
            case "ETH": return 1;
            case "SOL": return 2;
            default: return 3;
        }
    }
}
