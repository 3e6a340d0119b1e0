package io.priredex.ui;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;

import io.priredex.device.Device;
import io.priredex.device.Tv;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** A job run on the device stand-in, as the user drives it with the remote. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Device.Session.TV)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class DeviceTest {

    static final String NETFLIX = "com.netflix.ninja";
    static final String YOUTUBE = "com.google.android.youtube.tv";
    static final String KEY = "{\"tmdb_key\": \"0123456789abcdef0123456789abcdef\"}";

    Tv tv;

    @Before
    public void startTv() {
        Tmdb.trimMemory();   // a fresh process: nothing cached from another test
        // The Tv's output goes to a buffer that is never read, keeping test logs quiet.
        tv = new Tv(new PrintStream(new ByteArrayOutputStream()));
    }

    /** Writes a file through ConfigProvider, as `adb shell content write` does. */
    void push(String name, String json) throws IOException {
        // The temporary file is removed in finally, even when the push throws.
        File file = File.createTempFile("push", ".json");
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
        try {
            tv.push(file, name);
        } finally {
            file.delete();
        }
    }

    void press(int key) {
        tv.key(key, false);
        // Each press is followed by 300 ms of idling, so the UI settles before the next key.
        tv.idle(300);
    }

    void press(int key, int times) {
        for (int i = 0; i < times; i++) press(key);
    }

    Intent last() {
        List<Intent> started = tv.started();
        // Fails with a message instead of an index error when nothing was started.
        assertTrue("no intent started", !started.isEmpty());
        return started.get(started.size() - 1);
    }

    boolean asked(String request) {
        for (String r : tv.servers().requests()) if (r.contains(request)) return true;
        return false;
    }

    /** Runs the TV until {@code text} shows, for up to {@code ms} of real time. */
    String until(String text, long ms) {
        // The deadline is wall-clock time. With ms = 0 the loop never runs, so only the current
        // screen is checked.
        long end = System.currentTimeMillis() + ms;
        String screen = tv.text();
        while (!screen.contains(text) && System.currentTimeMillis() < end) {
            tv.idle(200);
            screen = tv.text();
        }
        // On failure the whole screen text is the message.
        assertTrue(screen, screen.contains(text));
        return screen;
    }

    /** Presses each of {@code keys} in turn, a few times at most, until {@code label} has the focus. */
    void focus(String label, int... keys) {
        // With no keys given, the helper tries left and then right.
        if (keys.length == 0) keys = new int[] {KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT};
        for (int key : keys)
            for (int i = 0; i < 14 && !tv.text().contains("[focus] " + label); i++) press(key);
        // A zero wait turns this into a plain assertion on the current screen.
        until("[focus] " + label, 0);
    }
}
