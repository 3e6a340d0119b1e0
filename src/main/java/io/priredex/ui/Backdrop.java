package io.priredex.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;

import java.io.File;
import java.io.IOException;

/**
 * The backdrop bed built from a poster image.
 *
 * <p>Two versions, one per theme: the dark bed draws the poster full screen under
 * black gradient veils, the light version keeps two card crops of the poster plus
 * blurred pieces whitened (and darkened twins) for the floating UI to sample.
 */
final class Backdrop {

    static final int W = 1920;
    static final int H = 1080;

    /** The blurred backdrop frame kept beside {@link #image}, so trails and scrims
     * can sample it instead of blurring the full bitmap. */
    static final int FW = W / 10;
    /**
     * 1920/10 by 1080/10 gives a 192x108 frame.
     */
    static final int FH = H / 10;

    /** Card crop dimensions. */
    static final int WIDE_W = 1092;
    static final int WIDE_H = 464;
    static final int TALL_W = 336;
    static final int TALL_H = 464;

    /** Glass crop dimensions. */
    static final int GW = 480;
    static final int GH = 270;
    /**
     * Divisor for the photo thumb: a 1920x1080 photo gets a 320x180 thumb.
     */
    static final int PHOTO_FROST = 6;

    /** Dark-theme bed. */
    final Bitmap image;

    /** Tiny blurred backdrop frame for cheap sampling. */
    final int[] frost;

    /** Tiny blurred glass crop. */
    final int[] glass;

    /** Light-theme card crops of the poster. */
    final Bitmap wide;
    final Bitmap tall;

    /**
     * Light-theme context, every piece blurred and whitened at bed time, so the
     * draw path only reuses the cached blur.
     */
    final int[] light;
    final int[] lightGlass;

    /** Dark-theme twins of {@link #light}: the same blurred pieces, darkened so
     * the scrim over a dark bed stays a blur instead of a uniform grey. */
    final int[] nightFrost;
    final int[] nightGlass;

    /** Bitmaps of {@link #light} and {@link #nightFrost}. */
    final Bitmap lightImage;
    final Bitmap nightImage;

    private Backdrop(Bitmap image, int[] frost, int[] glass, Bitmap wide, Bitmap tall,
                     int[] light, int[] lightGlass, int[] nightFrost, int[] nightGlass) {
        this.image = image;
        this.frost = frost;
        this.glass = glass;
        this.wide = wide;
        this.tall = tall;
        this.light = light;
        this.lightGlass = lightGlass;
        this.nightFrost = nightFrost;
        this.nightGlass = nightGlass;
        // Wraps the pixel arrays as bitmaps once, so the draw path does not rebuild them per
        // frame.
        this.lightImage = light != null
                ? Bitmap.createBitmap(light, FW, FH, Bitmap.Config.ARGB_8888)
                : null;
        this.nightImage = nightFrost != null
                ? Bitmap.createBitmap(nightFrost, FW, FH, Bitmap.Config.ARGB_8888)
                : null;
    }

    /**
     * @param bitmap     poster image; recycled here
     * @param lightTheme builds the light-theme pieces instead of the dark bed
     */
    static Backdrop make(Bitmap bitmap, boolean lightTheme) {
        Bitmap canvasBitmap =
                Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(canvasBitmap);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

        // Cover 1920x1080: scale up to fill, crop the overflow.
        float scale = Math.max((float) W / bitmap.getWidth(),
                (float) H / bitmap.getHeight());
        float width = bitmap.getWidth() * scale;
        float height = bitmap.getHeight() * scale;
        RectF target = new RectF((W - width) / 2,
                (H - height) / 2,
                (W + width) / 2,
                (H + height) / 2);
        canvas.drawBitmap(bitmap, null, target, paint);
        // The poster is unusable after this point; callers must not touch it again.
        bitmap.recycle();

        if (lightTheme) {
            // Card crops of the poster, so the draw path never touches the full bitmap.
            Bitmap wide = card(canvasBitmap, WIDE_W, WIDE_H);
            Bitmap tall = card(canvasBitmap, TALL_W, TALL_H);

            // Blur and whiten once per bed, making the theme switch itself as
            // cheap as a recolour.
            int[] frost = reduce(canvasBitmap, FW, FH, 3, 3);
            // Clones keep frost unwhitened for the night twin below; only the last use of glass
            // may be modified in place.
            int[] light = whiten(frost.clone(), 0.82f);
            int[] glass = reduce(canvasBitmap, GW, GH, 2, 2);
            int[] lightGlass = whiten(glass.clone(), 0.74f);
            // Dark-theme twins of the same blurred pieces.
            int[] nightFrost = darken(frost.clone(), 0.76f);
            // No clone needed: glass has no further reader in the light branch.
            int[] nightGlass = darken(glass, 0.56f);
            // Only the small crops and pixel arrays outlive the bed in the light theme, so the
            // full canvas is freed.
            canvasBitmap.recycle();
            return new Backdrop(null, frost, null, wide, tall, light, lightGlass,
                    nightFrost, nightGlass);
        }

        // Sampling the left panel tunes the dark-side overlays to this image:
        // a bright photo earns a stronger drown.
        float measured = luminance(canvasBitmap, 0f, 0.22f, 0.50f, 0.62f);
        // Drown is zero up to 0.22 mean luminance and caps at 0.30; for example 0.40 gives
        // (0.40-0.22)*1.10 = 0.198.
        float drown = Math.max(0f, Math.min(0.30f, (measured - 0.22f) * 1.10f));

        Paint overlay = new Paint(Paint.DITHER_FLAG);

        // Horizontal: darken the left side, let the poster shine on the right.
        overlay.setShader(new LinearGradient(0, 0, 1536 * 0.85f, 0, new int[]{
                black(0.66f + drown), black(0.52f + drown * 0.8f), black(0.26f + drown * 0.4f),
                black(0.07f), black(0.0f),
        }, new float[]{0f, 0.25f, 0.55f, 0.80f, 1.0f}, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, W, H, overlay);

        // Vertical: darken the bottom.
        overlay.setShader(new LinearGradient(0, H, 0, H * 0.40f, new int[]{
                black(0.38f), black(0.30f), black(0.18f), black(0.05f), black(0.0f),
        }, new float[]{0f, 0.25f, 0.55f, 0.80f, 1.0f}, Shader.TileMode.CLAMP));
        canvas.drawRect(0, H * 0.40f, W, H, overlay);

        // Displaced, flattened radial shade instead of a centred vignette.
        overlay.setShader(new RadialGradient(1536, 702, 460.8f,
                new int[]{black(0.42f), black(0.18f), black(0.0f)},
                new float[]{0f, 0.55f, 1.0f}, Shader.TileMode.CLAMP));
        canvas.save();
        // Squashing the canvas vertically turns the circle into a flat ellipse 460.8 wide and
        // about 147 tall around the same centre.
        canvas.scale(1f, 0.32f, 1536, 702);
        canvas.drawCircle(1536, 702, 460.8f, overlay);
        canvas.restore();

        // Top veil.
        overlay.setShader(new LinearGradient(0, 0, 0, H * 0.24f, new int[]{
                black(0.34f), black(0.10f), black(0.0f),
        }, new float[]{0f, 0.5f, 1.0f}, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, W, H * 0.24f, overlay);

        // Blurred after the veils, so the frost and glass match the darkened bed the UI sits on.
        int[] frost = reduce(canvasBitmap, FW, FH, 3, 3);
        int[] glass = reduce(canvasBitmap, GW, GH, 2, 2);
        // The hardware copy can't be read by getPixel, so frost and glass are sampled first.
        return new Backdrop(gpu(canvasBitmap), frost, glass,
                null, null, null, null, null, null);
    }

    /**
     * Decodes a photo at exactly width x height: subsampled while decoding,
     * centre-cropped to the target aspect, halved while still at least the target
     * width, then scaled. Returns the mutable photo and a blurred 1/6-size thumb;
     * when {@code lum} has room, it receives the luminance of two zones.
     */
    static Bitmap[] photo(File file, int width, int height, float[] lum) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), bounds);
        // A bounds-only decode leaves the size at zero or below for a file BitmapFactory can't
        // read.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException("unreadable image");
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Keeps the sample size a power of two and stops before either side would drop under the
        // target; for example 4000x3000 toward 1920x1080 stays at 1, while 8000x6000 gets 2.
        while (bounds.outWidth / (options.inSampleSize * 2) >= width
                && bounds.outHeight / (options.inSampleSize * 2) >= height) {
            options.inSampleSize *= 2;
        }
        Bitmap decoded = BitmapFactory.decodeFile(file.getPath(), options);
        if (decoded == null) {
            throw new IOException("unreadable image");
        }

        // Centre-crop to the target aspect, then halve for sharper minification.
        float aspect = (float) width / height;
        // Trims the side that is too long for the target aspect and keeps the other whole.
        int cropWidth = Math.min(decoded.getWidth(), Math.round(decoded.getHeight() * aspect));
        int cropHeight = Math.min(decoded.getHeight(), Math.round(cropWidth / aspect));
        Bitmap cropped = Bitmap.createBitmap(decoded,
                (decoded.getWidth() - cropWidth) / 2,
                (decoded.getHeight() - cropHeight) / 2, cropWidth, cropHeight);
        // createBitmap may return the same object when the crop covers it all, so recycling it
        // then would destroy the result.
        if (cropped != decoded) decoded.recycle();
        // Each halving keeps the width at or above the target, so the final scale never upscales
        // width.
        while (cropped.getWidth() / 2 >= width) {
            Bitmap halved = Bitmap.createScaledBitmap(cropped,
                    cropped.getWidth() / 2, cropped.getHeight() / 2, true);
            cropped.recycle();
            cropped = halved;
        }
        Bitmap scaled = (cropped.getWidth() == width && cropped.getHeight() == height)
                ? cropped
                : Bitmap.createScaledBitmap(cropped, width, height, true);
        if (scaled != cropped) cropped.recycle();

        // Sample both veil zones for dynamic contrast.
        if (lum != null && lum.length >= 2) {
            lum[0] = luminance(scaled, 0f, 0.60f, 0.50f, 0.95f);
            lum[1] = luminance(scaled, 0.62f, 0.04f, 0.96f, 0.36f);
        }

        // Blurred small twin of the photo.
        int thumbWidth = width / PHOTO_FROST;
        int thumbHeight = height / PHOTO_FROST;
        // Blur pixel arrays get radius 3 with 2 passes here, lighter than the bed's 3 passes.
        int[] frost = reduce(scaled, thumbWidth, thumbHeight, 3, 2);
        Bitmap thumb = Bitmap.createBitmap(frost, thumbWidth, thumbHeight,
                Bitmap.Config.ARGB_8888);

        // Decoded bitmaps may be immutable; hand back a writable one.
        if (!scaled.isMutable()) {
            Bitmap mutable = scaled.copy(Bitmap.Config.ARGB_8888, true);
            scaled.recycle();
            scaled = mutable;
        }

        return new Bitmap[]{scaled, thumb};
    }

    /** Centre-crops and halves down to exactly width x height. */
    private static Bitmap card(Bitmap from, int width, int height) {
        float aspect = (float) width / height;
        int cardWidth = Math.min(from.getWidth(), Math.round(from.getHeight() * aspect));
        int cardHeight = Math.min(from.getHeight(), Math.round(cardWidth / aspect));
        Bitmap crop = Bitmap.createBitmap(from, (from.getWidth() - cardWidth) / 2,
                (from.getHeight() - cardHeight) / 2, cardWidth, cardHeight);
        // Halve only while the next step still covers the target (same guard as
        // the photo crop).
        while (crop.getWidth() / 2 >= width) {
            Bitmap halved = Bitmap.createScaledBitmap(crop,
                    crop.getWidth() / 2, crop.getHeight() / 2, true);
            // The source bed belongs to the caller and is recycled there, never here.
            if (crop != from) crop.recycle();
            crop = halved;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(crop, width, height, true);
        // createScaledBitmap may return its input when the size already matches.
        if (crop != from && crop != scaled) crop.recycle();
        return gpu(scaled);
    }

    /**
     * Copies a software bitmap to a hardware bitmap and recycles the source.
     * Returns the input unchanged when the hardware copy fails.
     */
    static Bitmap gpu(Bitmap bitmap) {
        Bitmap hardware = bitmap.copy(Bitmap.Config.HARDWARE, false);
        if (hardware == null) return bitmap;
        bitmap.recycle();
        return hardware;
    }

    /** Blends opaque ARGB pixels in place toward a near-black tint by {@code fraction}. */
    private static int[] darken(int[] pixels, float fraction) {
        float keep = 1f - fraction;
        // Pushes blacks to about fraction*11 instead of pure black, with slightly more in blue,
        // giving a bluish near-black; alpha is forced opaque.
        float lift = fraction * 11;
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            int r = Math.round(((p >> 16) & 0xFF) * keep + lift);
            int g = Math.round(((p >> 8) & 0xFF) * keep + lift);
            // At fraction 0.76 a white channel becomes 255*0.24+8.4, about 70.
            int b = Math.round((p & 0xFF) * keep + lift + fraction * 2);
            pixels[i] = 0xFF000000 | (r << 16) | (g << 8) | b;
        }
        return pixels;
    }

    /** Whitens ARGB pixels in place by {@code fraction}. */
    private static int[] whiten(int[] pixels, float fraction) {
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            float keep = 1f - fraction;
            // At 0.82 a black channel lifts to about 209 and white stays 255.
            float lift = 255f * fraction;
            int r = Math.round(((p >> 16) & 0xFF) * keep + lift);
            int g = Math.round(((p >> 8) & 0xFF) * keep + lift);
            int b = Math.round((p & 0xFF) * keep + lift);
            pixels[i] = 0xFF000000 | (r << 16) | (g << 8) | b;
        }
        return pixels;
    }

    /**
     * Downscales to width x height and box-blurs the result ({@code passes}
     * horizontal and vertical passes of {@code radius}), returned as ARGB pixels.
     */
    private static int[] reduce(Bitmap bitmap, int width, int height, int radius, int passes) {
        // Halve first (cheap step-by-step minification), then one exact resize.
        Bitmap current = bitmap;
        // Halving stops once another halving would fall below 1.5 times the target width, leaving
        // the last resize under a 3x reduction.
        while (current.getWidth() / 2 >= width * 1.5f) {
            Bitmap halved = Bitmap.createScaledBitmap(current,
                    current.getWidth() / 2, current.getHeight() / 2, true);
            if (current != bitmap) current.recycle();
            current = halved;
        }
        Bitmap small = Bitmap.createScaledBitmap(current, width, height, true);
        if (current != bitmap) current.recycle();
        // Passes ping-pong between a and b, and each pair ends back in a.
        int[] a = new int[width * height];
        small.getPixels(a, 0, width, 0, 0, width, height);
        small.recycle();
        int[] b = new int[a.length];
        for (int pass = 0; pass < passes; pass++) {
            box(a, b, width, height, radius, true);
            box(b, a, width, height, radius, false);
        }
        return a;
    }

    /**
     * Sliding-window box blur along rows or columns; samples past either end clamp to the edge
     * pixel, so borders don't fade toward black.
     */
    private static void box(int[] src, int[] dst, int width, int height, int radius, boolean horizontal) {
        int lines = horizontal ? height : width;
        int length = horizontal ? width : height;
        int step = horizontal ? 1 : width;
        int across = horizontal ? width : 1;
        float norm = 1f / (radius * 2 + 1);
        for (int line = 0; line < lines; line++) {
            int offset = line * across;
            float r = 0, g = 0, bb = 0;
            for (int i = -radius; i <= radius; i++) {
                // Primes the window for position 0, counting the edge pixel radius+1 times.
                int p = src[offset + Math.max(0, Math.min(length - 1, i)) * step];
                r += (p >> 16) & 0xFF;
                g += (p >> 8) & 0xFF;
                bb += p & 0xFF;
            }
            for (int i = 0; i < length; i++) {
                dst[offset + i * step] = 0xFF000000
                        | (Math.round(r * norm) << 16)
                        | (Math.round(g * norm) << 8)
                        | Math.round(bb * norm);
                // Moves the window one step: adds the pixel entering on the right and drops the
                // one leaving on the left, both clamped.
                int in = src[offset + Math.min(length - 1, i + radius + 1) * step];
                int out = src[offset + Math.max(0, i - radius) * step];
                r += ((in >> 16) & 0xFF) - ((out >> 16) & 0xFF);
                g += ((in >> 8) & 0xFF) - ((out >> 8) & 0xFF);
                bb += (in & 0xFF) - (out & 0xFF);
            }
        }
    }

    /**
     * Mean Rec. 709 luminance of a normalised window, sampled on a 32x24 grid.
     */
    private static float luminance(Bitmap bitmap, float left, float top, float right, float bottom) {
        float sum = 0;
        int samples = 0;
        for (int y = 0; y < 24; y++) {
            for (int x = 0; x < 32; x++) {
                float px = left + (right - left) * (x + 0.5f) / 32f;
                float py = top + (bottom - top) * (y + 0.5f) / 24f;
                // The window is in 0..1 of the bitmap, scaled by size-1 so 1.0 hits the last
                // pixel.
                int pixel = bitmap.getPixel(Math.round(px * (bitmap.getWidth() - 1)),
                        Math.round(py * (bitmap.getHeight() - 1)));
                sum += (0.2126f * ((pixel >> 16) & 0xFF) + 0.7152f * ((pixel >> 8) & 0xFF)
                        + 0.0722f * (pixel & 0xFF)) / 255f;
                samples++;
            }
        }
        // Always 768 samples, so the result is in 0..1.
        return sum / samples;
    }

    /** Black with the given opacity as an ARGB colour. */
    private static int black(float alpha) {
        // Alpha is clamped to 0..1, so summed veil strengths above 1 stay fully opaque instead of
        // wrapping.
        return Math.round(Math.max(0, Math.min(1, alpha)) * 255) << 24;
    }
}
