package io.priredex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.KeyEvent;

import io.priredex.device.Device;
import io.priredex.device.Tv;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** The parts Android itself starts: config push, the remote-button filter and the screensaver. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Device.Session.TV)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SystemJobsTest {

    private static final String NETFLIX = "com.netflix.ninja";
    private static final String YOUTUBE = "com.google.android.youtube.tv";

    private Tv tv;

    @Before
    public void setUp() {
        tv = new Tv(new PrintStream(new ByteArrayOutputStream()));
        tv.install(NETFLIX, "Netflix");
        tv.install(YOUTUBE, "YouTube");
        tv.install("org.example.chess", "Chess");
    }

    private void push(String name, String json) throws IOException {
        File file = File.createTempFile("push", ".json");
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
        try {
            tv.push(file, name);
        } finally {
            file.delete();
        }
    }

    private Intent last() {
        List<Intent> started = tv.started();
        return started.get(started.size() - 1);
    }

    @Test
    public void pushedConfigIsAppliedOnceOnHomesNextResume() throws IOException {
        push("config.json", "{\"shelf\": [\"" + YOUTUBE + "\", \"" + NETFLIX + "\"], \"hidden_apps\": [\"org.example.chess\"],"
                + " \"city\": {\"name\": \"Bern\", \"latitude\": 46.9481, \"longitude\": 7.4474},"
                + " \"tmdb_key\": \"0123456789abcdef0123456789abcdef\", \"theme\": \"dark\", \"temperature\": \"F\","
                + " \"weather\": false, \"buttons\": {\"k4062\": \"" + YOUTUBE + "\"}, \"providers\": {\"8\": \"off\"},"
                + " \"app_tiles\": {\"" + NETFLIX + "\": {\"logo\": \"\", \"color\": \"#112233\"}}, \"show_all_providers\": true}");
        tv.home();
        tv.idle(500);
        assertEquals(Arrays.asList(YOUTUBE, NETFLIX), Prefs.shelf());
        assertTrue(Prefs.hidden().contains("org.example.chess"));
        assertEquals("Bern", Prefs.city());
        assertEquals("0123456789abcdef0123456789abcdef", Prefs.tmdbKey());
        assertEquals("dark", Prefs.theme());
        assertEquals("F", Prefs.temperature());
        assertFalse(Prefs.weather());
        assertEquals(YOUTUBE, Prefs.button("k4062"));
        assertEquals("off", Prefs.provider("8"));
        assertEquals("|#112233", Prefs.tile(NETFLIX));
        assertTrue(Prefs.showAllProviders());

        // The same file is applied once: a setting changed since then stays.
        Prefs.setTheme("light");
        tv.home();
        assertEquals("light", Prefs.theme());
    }

    @Test
    public void aMalformedFieldStopsTheRestAndOtherNamesAreRefused() throws IOException {
        push("config.json", "{\"theme\": \"dark\", \"weather\": \"yes-please\", \"show_all_providers\": true}");
        tv.home();
        assertEquals("dark", Prefs.theme());
        assertFalse(Prefs.showAllProviders());
        try {
            push("evil.sh", "echo");
            fail("a name off the allowlist was written");
        } catch (FileNotFoundException expected) {
            assertFalse(new File(TvConfig.dir(tv.app()), "evil.sh").exists());
        }
    }

    @Test
    public void configurableRemoteButtonStartsItsAppFromAnyScreenAndOtherKeysPassOn() throws IOException {
        push("remote.json", "{\"remote\": \"Test remote\", \"buttons\": [{\"kind\": \"configurable\", \"key\": 4062,"
                + " \"name\": \"Netflix button\", \"default\": \"" + NETFLIX + "\"}]}");
        tv.home();
        tv.idle(500);
        tv.enableRemoteKeys();
        tv.start("PersonActivity", "id=1");
        tv.key(4062, false);
        assertEquals(NETFLIX, last().getComponent().getPackageName());

        push("config.json", "{\"buttons\": {\"k4062\": \"" + YOUTUBE + "\"}}");
        tv.home();
        tv.idle(500);
        tv.key(4062, false);
        assertEquals(YOUTUBE, last().getComponent().getPackageName());

        int before = tv.started().size();
        tv.key(KeyEvent.KEYCODE_DPAD_RIGHT, false);
        assertEquals(before, tv.started().size());
        assertTrue(tv.text().contains("[focus] YouTube"));
    }

    @Test
    public void screensaverDreamsOverTheScreenUntilWoken() throws Exception {
        tv.home();
        tv.idle(1000);
        for (String dream : new String[] {"Screensaver", "ScreensaverAlone"}) {
            tv.dream(dream);
            tv.idle(1000);
            assertTrue(tv.top() instanceof android.service.dreams.DreamActivity);
            Bitmap shot = tv.shot(null);
            assertNotEquals(shot.getPixel(10, 10), shot.getPixel(960, 430));   // the clock over the sky
            tv.wake();
            assertTrue(tv.top() instanceof HomeActivity);
        }
    }
}
