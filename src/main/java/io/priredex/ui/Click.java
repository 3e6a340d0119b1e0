package io.priredex.ui;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Two UI sounds, synthesised on the fly and played through a SoundPool.
 *
 * <p>Each is written out as 16-bit mono wav (two decaying sines, fast attack,
 * clamped below full scale) and loaded once.
 */
final class Click {

    private static final int RATE = 48000;

    private SoundPool pool;
    private int move;   // per-row click
    private int open;   // activation chime

    Click(Context context) {
        // Any failure leaves pool null, turning move and open into silent no-ops.
        try {
            pool = new SoundPool.Builder()
                    .setMaxStreams(3)
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build())
                    .build();
            // A short bright tick on row moves, a lower and longer chime on activation.
            move = pool.load(wav(context, "click-move.wav", 1450f, 0.009f, 0.030f), 1);
            open = pool.load(wav(context, "click-open.wav", 880f, 0.022f, 0.090f), 1);
        } catch (IOException | RuntimeException e) {
            AppLog.i("click sound unavailable: " + e.getMessage());
            release();
        }
    }

    void move() {
        // Priority 1, no loop, normal rate.
        if (pool != null) pool.play(move, 0.14f, 0.14f, 1, 0, 1f);
    }

    void open() {
        if (pool != null) pool.play(open, 0.18f, 0.18f, 1, 0, 1f);
    }

    void release() {
        if (pool != null) pool.release();
        pool = null;
    }

    /**
     * Writes the wav to the app cache on first use and returns its path; later
     * calls reuse the cached file.
     */
    private static String wav(Context context, String name, float frequency,
                              float decay, float seconds)
            throws IOException {
        File file = new File(context.getCacheDir(), name);
        // 44 bytes is the header alone, so a file no larger holds no samples and gets rewritten.
        if (file.exists() && file.length() > 44) return file.getPath();

        int samples = Math.round(seconds * RATE);
        ByteBuffer pcm = ByteBuffer.allocate(samples * 2 + 44).order(ByteOrder.LITTLE_ENDIAN);
        // RIFF size counts everything after this field: the 36 remaining header bytes plus the
        // data.
        pcm.put("RIFF".getBytes("US-ASCII")).putInt(36 + samples * 2)
                .put("WAVE".getBytes("US-ASCII"));
        // PCM format, mono, 48 kHz, byte rate RATE*2, block align 2, 16 bits per sample.
        pcm.put("fmt ".getBytes("US-ASCII")).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(RATE).putInt(RATE * 2).putShort((short) 2).putShort((short) 16);
        pcm.put("data".getBytes("US-ASCII")).putInt(samples * 2);

        for (int i = 0; i < samples; i++) {
            double t = i / (double) RATE;
            // Linear attack over 1.5 ms, then exponential decay with time constant decay.
            double envelope = Math.min(1, t / 0.0015) * Math.exp(-t / decay);
            // The weights add to 1, and scaling by 0.70 keeps peaks below full scale, so the short
            // cast never wraps.
            double tone = 0.75 * Math.sin(2 * Math.PI * frequency * t)
                    + 0.25 * Math.sin(2 * Math.PI * frequency * 2.01 * t);
            pcm.putShort((short) Math.round(tone * envelope * 0.70 * Short.MAX_VALUE));
        }

        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(pcm.array());
        }
        return file.getPath();
    }
}
