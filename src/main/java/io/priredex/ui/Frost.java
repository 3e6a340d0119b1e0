package io.priredex.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Shader;
import android.os.Build;

/**
 * Builds the liquid panes' background, a slow glow (aurora) that drifts across
 * the screen. The glow is computed at a small size and scaled up when drawn.
 */
final class Frost {
    /**
     * The size the glow is computed at. The draw call scales it to the view's
     * size with a linear filter.
     */
    static final int W = 48, H = 27;

    /**
     * One buffer of W × H = 1296 pixels, reused by every render call.
     */
    private final int[] pixels = new int[W * H];
    /**
     * Every call overwrites this same bitmap instead of allocating a new one.
     */
    private final Bitmap bitmap = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);

    /**
     * Renders the glow at scene {@code time} and returns the shader to paint
     * it with.
     */
    BitmapShader render(float time, float quality, float motion, float[] palette, float tallness) {
        // How far the pattern has drifted.
        float shimmer = 0.035f * time * quality;
        for (int y = 0; y < H; y++) {
            // Samples are taken at pixel centres, so v runs from 0.5/27 ≈ 0.019 to 26.5/27 ≈ 0.981
            // and never reaches exactly 0 or 1.
            float uvY = (y + 0.5f) / H;
            for (int x = 0; x < W; x++) {
                pixels[x + y * W] = color((x + 0.5f) / W, uvY, shimmer, motion, palette, tallness);
            }
        }
        // The stride is W because the buffer is packed row after row with no padding.
        bitmap.setPixels(pixels, 0, W, 0, 0, W, H);
        // CLAMP repeats the edge pixels when the small bitmap is scaled up, so the borders never
        // wrap around to the opposite side.
        return filter(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP),
                BitmapShader.FILTER_MODE_LINEAR);
    }

    /** The shader's filter mode can only be set from SDK 33. */
    static BitmapShader filter(BitmapShader shader, int mode) {
        // On older SDKs the shader keeps its default filter mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            shader.setFilterMode(mode);
        }
        return shader;
    }

    // Mixes the glow's three colors and applies a vignette. palette holds three
    // RGB colors at [0..2], [3..5] and [6..8]; motion (0..1) dims the whole.
    private static int color(float u, float v, float shimmer, float motion, float[] palette, float tallness) {
        // Domain-warped noise; tallness stretches the horizontal axis.
        float ax = tallness * u * 1.7f;
        float ay = v * 1.7f;
        float sx = ax + 2f * fbm2(ax, ay + shimmer) + 1.7f + shimmer;
        float sy = ay + 2f * fbm2(5.2f + ax - shimmer, 1.3f + ay - shimmer) + 9.2f;
        float s = low(sx, sy);
        // The glow is strongest in a band across the middle.
        float ground = smoothstep(0.02f, 0.38f, v) * (1f - smoothstep(0.50f, 0.92f, v));
        // Outside the band the glow keeps a floor of 0.35 of its strength.
        float glow = smoothstep(0.35f, 0.85f, s) * (ground * 0.65f + 0.35f);
        float mix = smoothstep(0.15f, 0.85f, s);
        // Vignette: darker toward the bottom and the sides and a little at the
        // top; motion dims everything.
        float vignette = (1f - smoothstep(0.35f, 1f, v) * 0.38f
                - smoothstep(0.45f, 0.95f, Math.abs(u - 0.5f) * 1.6f) * 0.20f)
                * (1f - (1f - smoothstep(0f, 0.42f, v)) * 0.22f) * (1f - motion);
        // Alpha is always fully opaque; only the colour bytes are ORed in below.
        int out = 0xFF000000;
        for (int c = 0; c < 3; c++) {
            float background = palette[c] + (palette[c + 3] - palette[c]) * mix;
            background += (palette[c + 6] - background) * glow * 0.85f;
            // The clamp keeps each byte within 0..255, so the shift below cannot spill into the
            // next channel.
            float level = Math.max(0f, Math.min(1f, background * vignette));
            // The shifts are 16, 8 and 0 for c = 0, 1, 2, so palette order is R, G, B.
            out |= Math.round(level * 255f) << (16 - c * 8);
        }
        return out;
    }

    private static float fract(float x) {
        return x - (float) Math.floor(x);
    }

    // A hash and a smooth value noise.
    private static float hash(float x, float y) {
        float hx = fract(x * 123.34f), hy = fract(y * 456.21f);
        float d = hx * (hx + 45.32f) + hy * (hy + 45.32f);
        return fract((hx + d) * (hy + d));
    }

    private static float noise(float x, float y) {
        float ix = (float) Math.floor(x), iy = (float) Math.floor(y);
        float fx = x - ix, fy = y - iy;
        // Smooth Hermite weights make the noise's slope zero at cell borders, so no creases appear
        // between cells.
        float ux = fx * fx * (3f - 2f * fx), uy = fy * fy * (3f - 2f * fy);
        float a = hash(ix, iy);
        float b = hash(ix + 1f, iy);
        float c = hash(ix, iy + 1f);
        float d = hash(ix + 1f, iy + 1f);
        // This is a bilinear blend of the four corner hashes. Each hash lies in [0, 1), so the
        // result does too.
        return a + (b - a) * ux + (c + (d - c) * ux - (a + (b - a) * ux)) * uy;
    }

    private static float fbm2(float x, float y) {
        // With noise in [0, 1), fbm2 lies in [0, 0.9).
        return 0.6f * noise(x, y) + 0.3f * noise(x * 2.03f + 17f, y * 2.03f + 17f);
    }

    // The same two octaves as fbm2, with other weights and an offset.
    private static float low(float x, float y) {
        // The range is [0.09375, 0.84375). Its top stays just below the 0.85 edge, so the glow's
        // smoothstep never quite reaches 1.
        return 0.5f * noise(x, y) + 0.25f * noise(x * 2.03f + 17f, y * 2.03f + 17f) + 0.09375f;
    }

    private static float smoothstep(float e0, float e1, float x) {
        // e0 must differ from e1 or the division is by zero; every call here passes distinct
        // edges.
        float t = Math.max(0f, Math.min(1f, (x - e0) / (e1 - e0)));
        return t * t * (3f - 2f * t);
    }
}
