package io.priredex.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

final class Symbols {
/** Glyphs read from assets/symbols as alpha masks, painted tinted and scaled:
 * 144 pixels of a mask are drawn as one unit of the requested size. */
    private static final float PX_PER_POINT = 144f;
    private static final Map<String, Bitmap> CACHE = new HashMap<>();
    private static final Paint PAINT = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private static final RectF RECT = new RectF();

    private Symbols() {}

    /** The glyph's cached alpha mask, or null (also cached) when the asset is
     * missing or unreadable. */
    static Bitmap get(Context context, String name) {
            // The cache and the shared Paint and Rect are static, so they are locked for callers
            // on more than one thread.
            synchronized (CACHE) {
            if (CACHE.containsKey(name)) return CACHE.get(name);
            Bitmap mask = null;
            try (InputStream in = context.getAssets().open("symbols/" + name + ".png")) {
                    mask = BitmapFactory.decodeStream(in);
                if (mask != null) {
                        // Only the alpha is kept, so the glyph can be tinted at draw time.
                        mask = mask.extractAlpha();
                        mask.setHasMipMap(true);
                    }
                }
            catch (IOException ignored) {}
            // The null result is cached too, so a missing asset is not looked up again on every
            // draw.
            CACHE.put(name, mask);
            return mask;
        }
        }

    static float width(Context context, String name, float size) {
        Bitmap mask = get(context, name);
        // A missing glyph takes no width, so layouts keep working without it.
        return mask == null ? 0 : size * mask.getWidth() / PX_PER_POINT;
    }

    static void draw(Context context, Canvas canvas, String name, float x, float y, float size, int color) {
        Bitmap mask = get(context, name);
        if (mask == null) return;
        float heightPx = size * mask.getHeight() / PX_PER_POINT;
        float widthPx = size * mask.getWidth() / PX_PER_POINT;
        // Centred on (x, y).
        synchronized (PAINT) {
            PAINT.setColor(color);
            RECT.set(x - widthPx / 2f, y - heightPx / 2f, x + widthPx / 2f, y + heightPx / 2f);
            canvas.drawBitmap(mask, null, RECT, PAINT);
        }
    }

    static String weather(int code, boolean day) {
        // Codes of 1 or less, negative codes included, map to the clear-sky glyph.
        if (code <= 1) return day ? "sunny" : "clear_night";
        if (code == 2) return day ? "partly_cloudy_day" : "partly_cloudy_night";
        if (code == 3) return "cloud";
        if (code == 45 || code == 48) return "foggy";
        if (code >= 71 && code <= 77 || code == 85 || code == 86) return "snowflake";
        if (code >= 95) return "thunderstorm";
        return "rainy"; // drizzle, rain and every other code
    }
}
