/*
 * Checks the app pieces that run outside its normal screen flow: a pushed config.json copied into
 * Prefs, a remote.json that binds a configurable key, and the two screensaver dreams. setUp
 * installs three packages so that the configs can name them in the shelf, hidden-app, button and
 * tile settings. Each test pushes its JSON first, then calls home and usually waits, and only then
 * asserts. None of the assertions is made straight after a push.
 */
package io.priredex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;

/** The parts Android itself starts: config push, the remote-button filter and the screensaver. */
public class SystemJobsTest extends DeviceTest {

    @Before
    public void setUp() {
        tv.install(NETFLIX, "Netflix");
        tv.install(YOUTUBE, "YouTube");
        // The chess package is referenced only by hidden_apps in the first test.
        tv.install("org.example.chess", "Chess");
    }

    @Test
    public void pushedConfigIsAppliedOnceOnHomesNextResume() throws IOException {
        // One file sets every key checked below: the shelf order, a hidden package, the city, the
        // key, the theme, the unit and the weather flag. It also sets a button binding named k
        // plus the key code, a provider switch and a tile with an empty logo.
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
        // The tile reads back as logo, a bar, then colour, so the empty logo and #112233 give
        // |#112233.
        assertEquals("|#112233", Prefs.tile(NETFLIX));
        assertTrue(Prefs.showAllProviders());

        // The same file is applied once: a setting changed since then stays.
        Prefs.setTheme("light");
        tv.home();
        assertEquals("light", Prefs.theme());
    }

    @Test
    public void aMalformedFieldStopsTheRestAndOtherNamesAreRefused() throws IOException {
        // weather holds a string where the other tests use a boolean. theme comes before it in the
        // file and is applied. show_all_providers comes after it and stays false, so keys are
        // applied in file order until the first bad one.
        push("config.json", "{\"theme\": \"dark\", \"weather\": \"yes-please\", \"show_all_providers\": true}");
        tv.home();
        assertEquals("dark", Prefs.theme());
        assertFalse(Prefs.showAllProviders());
        // Pushing a name outside the allowed file names must throw FileNotFoundException. The
        // catch then checks that no such file was left in the config directory.
        try {
            push("evil.sh", "echo");
            fail("a name off the allowlist was written");
        } catch (FileNotFoundException expected) {
            assertFalse(new File(TvConfig.dir(tv.app()), "evil.sh").exists());
        }
    }

    @Test
    public void configurableRemoteButtonStartsItsAppFromAnyScreenAndOtherKeysPassOn() throws IOException {
        // remote.json marks key 4062 as configurable with NETFLIX as its default. With no
        // config.json binding yet, that default is the package the key must start.
        push("remote.json", "{\"remote\": \"Test remote\", \"buttons\": [{\"kind\": \"configurable\", \"key\": 4062,"
                + " \"name\": \"Netflix button\", \"default\": \"" + NETFLIX + "\"}]}");
        tv.home();
        tv.idle(500);
        tv.enableRemoteKeys();
        // The press is made from PersonActivity rather than home, which is the any-screen part of
        // the test's name.
        tv.start("PersonActivity", "id=1");
        tv.key(4062, false);
        assertEquals(NETFLIX, last().getComponent().getPackageName());

        // A k4062 entry in config.json overrides the remote.json default. It only shows after the
        // next home and wait.
        push("config.json", "{\"buttons\": {\"k4062\": \"" + YOUTUBE + "\"}}");
        tv.home();
        tv.idle(500);
        tv.key(4062, false);
        assertEquals(YOUTUBE, last().getComponent().getPackageName());

        // A key not listed in remote.json starts no activity, so the count of started activities
        // stays the same. The key still reaches the screen and moves focus onto the YOUTUBE app's
        // tile.
        int before = tv.started().size();
        tv.key(KeyEvent.KEYCODE_DPAD_RIGHT, false);
        assertEquals(before, tv.started().size());
        assertTrue(tv.text().contains("[focus] YouTube"));
    }

    @Test
    public void screensaverDreamsOverTheScreenUntilWoken() throws Exception {
        tv.home();
        tv.idle(1000);
        // Both dream names run in turn, and each is woken before the next. Home must be back on
        // top after every wake.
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

    @Test
    public void screensaverShowsTheRecommendationPhotosOnceThereAreSome() throws Exception {
        // A 32-hex-digit tmdb_key has the form that Servers.authorized accepts. The 3 s wait comes
        // before the check that the showcase list is not empty.
        push("config.json", "{\"tmdb_key\": \"0123456789abcdef0123456789abcdef\"}");
        tv.home();
        tv.idle(3000);
        assertFalse(Recs.get(tv.app()).showcase().isEmpty());
        tv.dream("Screensaver");
        tv.idle(6000);
        Bitmap shot = tv.shot(null);
        // 0xFF000000 is opaque black, and the centre pixel must be any other colour.
        assertNotEquals(0xFF000000, shot.getPixel(960, 540));   // the photo behind the glass clock
        tv.wake();
    }
}
