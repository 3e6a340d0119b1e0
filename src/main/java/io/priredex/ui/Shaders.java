package io.priredex.ui;

import android.graphics.RuntimeShader;

import java.util.Calendar;

/**
 * The aurora's colours: the sky palette that follows the time of day, the
 * screensaver's palette, and the clock arithmetic they share.
 */
final class Shaders {

    /**
     * One hour in milliseconds: 60 × 60,000 = 3,600,000.
     */
    private static final long HOUR = 60 * 60_000L;

    // Three colours each, bottom / middle / curtain, as 0xRRGGBB.
    private static final int[] NIGHT = {0x05081A, 0x10204A, 0x1E6B6A};
    private static final int[] DAWN = {0x3A2450, 0xD9826A, 0xF2C48D};
    private static final int[] DAYTIME = {0x2F6FB8, 0x7DB6E8, 0xD8ECFA};
    private static final int[] DUSK = {0x2A1840, 0xB2506A, 0xF08A4B};
    private static final int[] DREAM = {0x04060F, 0x14183A, 0x2A4E6E};

    /**
     * Holds only static helpers and constants, so it is never instantiated.
     */
    private Shaders() {
    }

    /** Three RGB colours in 0..1, laid out r0 g0 b0 r1 g1 b1 r2 g2 b2. */
    static final class Palette {
        /**
         * Nine floats, red, green and blue for each of the three colours in turn; set overwrites
         * all nine on every call.
         */
        final float[] c = new float[9];

        Palette() {
            set(DAYTIME, DAYTIME, 0f);
        }

        /** Colour {@code i} (0..2) as an opaque ARGB int. */
        int color(int i) {
            // Colour i starts at c[i * 3]. Each channel must stay within 0..255, or its shifted
            // bits would spill into the neighbouring byte.
            return 0xFF000000 | channel(c[i * 3]) << 16 | channel(c[i * 3 + 1]) << 8 | channel(c[i * 3 + 2]);
        }

        /** The highest channel value of the three colours, 0..1. */
        float brightest() {
            // Starting at 0 means an all-black palette reports 0.
            float max = 0f;
            for (float v : c) max = Math.max(max, v);
            return max;
        }

        /** Sets the aurora shader's colour uniforms c0, c1 and c2. */
        void apply(RuntimeShader shader) {
            shader.setFloatUniform("c0", c[0], c[1], c[2]);
            shader.setFloatUniform("c1", c[3], c[4], c[5]);
            shader.setFloatUniform("c2", c[6], c[7], c[8]);
        }

        /** Blends {@code from} toward {@code to} by {@code t} (0..1). */
        private void set(int[] from, int[] to, float t) {
            for (int i = 0; i < 9; i++) {
                // The shift is 16, 8 and 0 for i % 3 = 0, 1 and 2, picking red, green and blue.
                // For example, i = 4 is colour 1's green at shift 8.
                int shift = 16 - (i % 3) * 8;
                // The shift binds tighter than & 0xFF, so this reads one byte and scales it to
                // 0..1.
                float a = (from[i / 3] >> shift & 0xFF) / 255f;
                float b = (to[i / 3] >> shift & 0xFF) / 255f;
                // With t = 0 the result is exactly from, so set(X, X, 0f) gives a solid palette.
                c[i] = a + (b - a) * t;
            }
        }

        private static int channel(float v) {
            return Math.round(Ui.clamp(v) * 255f);
        }
    }

    /**
     * Milliseconds since local midnight of {@code millis}; {@code fallback} when
     * {@code millis} is 0 (not known yet).
     */
    static long timeOfDay(long millis, long fallback) {
        // An epoch value of exactly 0 also takes the fallback.
        if (millis == 0L) return fallback;
        // Calendar uses the default time zone, so the result follows the device's zone.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        // For example, 05:12:00.000 gives (5 × 60 + 12) × 60 × 1000 = 18,720,000.
        return ((calendar.get(Calendar.HOUR_OF_DAY) * 60L + calendar.get(Calendar.MINUTE)) * 60L
                + calendar.get(Calendar.SECOND)) * 1000L + calendar.get(Calendar.MILLISECOND);
    }

    /**
     * The sky at {@code now}: night, dawn for the hour around sunrise, day, dusk for
     * the hour around sunset, each fading into the next. Sunrise and sunset of 0
     * stand for 06:00 and 18:00.
     */
    static void sky(Palette palette, long now, long sunrise, long sunset) {
        // A now of 0 falls back to midnight, which is night unless sunrise is 00:30 or earlier.
        long time = timeOfDay(now, 0L);
        long rise = timeOfDay(sunrise, 6 * HOUR);
        long set = timeOfDay(sunset, 18 * HOUR);
        long half = HOUR / 2;
        // The checks run in order, and each band assumes the earlier ones failed. With the 06:00
        // and 18:00 defaults, night lasts until 05:30, night fades to dawn until 06:00, dawn fades
        // to day until 06:30, day lasts until 17:30, day fades to dusk until 18:00, and dusk fades
        // to night until 18:30.
        if (time < rise - half || time >= set + half) {
            palette.set(NIGHT, NIGHT, 0f);
        } else if (time < rise) {
            // t runs 0..1 across the half hour before sunrise. For example, 05:45 against a 06:00
            // sunrise gives (−15 min + 30 min) / 30 min = 0.5.
            palette.set(NIGHT, DAWN, (time - rise + half) / (float) half);
        } else if (time < rise + half) {
            palette.set(DAWN, DAYTIME, (time - rise) / (float) half);
        } else if (time < set - half) {
            palette.set(DAYTIME, DAYTIME, 0f);
        } else if (time < set) {
            palette.set(DAYTIME, DUSK, (time - set + half) / (float) half);
        } else {
            // Here time is in [set, set + half), so t stays below 1.
            palette.set(DUSK, NIGHT, (time - set) / (float) half);
        }
    }

    /** The screensaver's dim night palette, whatever the hour. */
    static void dream(Palette palette) {
        palette.set(DREAM, DREAM, 0f);
    }
}
