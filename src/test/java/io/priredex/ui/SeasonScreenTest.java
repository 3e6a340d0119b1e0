package io.priredex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** A show's season screen, reached from the show's page, against the servers stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Device.Session.TV)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SeasonScreenTest {

    private Tv tv;

    @Before
    public void setUp() throws IOException {
        Tmdb.trimMemory();
        tv = new Tv(new PrintStream(new ByteArrayOutputStream()));
        File file = File.createTempFile("config", ".json");
        Files.write(file.toPath(), "{\"tmdb_key\": \"0123456789abcdef0123456789abcdef\"}".getBytes(StandardCharsets.UTF_8));
        tv.push(file, "config.json");
        file.delete();
        tv.home();
    }

    private void press(int key) {
        tv.key(key, false);
        tv.idle(300);
    }

    private String until(String text, long ms) {
        long end = System.currentTimeMillis() + ms;
        String screen = tv.text();
        while (!screen.contains(text) && System.currentTimeMillis() < end) {
            tv.idle(200);
            screen = tv.text();
        }
        assertTrue(screen, screen.contains(text));
        return screen;
    }

    @Test
    public void seasonsRowOpensTheEpisodesAndSeenIsKept() {
        tv.start("DetailActivity", "kind=tv", "id=1396");
        until("Season 1 · 3 ep.", 3000);
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        press(KeyEvent.KEYCODE_DPAD_DOWN);                   // the Seasons row
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(tv.top() instanceof SeasonActivity);
        String season = until("3. ...And the Bag's in the River", 3000);
        assertTrue(season.contains("Season 1"));
        assertTrue(season.contains("20/01/2008  ·  58 min"));
        assertTrue(season.contains("A diagnosis changes everything."));

        until("[focus] I've seen it", 1000);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(Tmdb.episodeSeen(tv.app(), 1396, 1, 1));
        tv.back();
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        until("[focus] ✓  Seen", 3000);
    }

    @Test
    public void signedInRatingReachesTmdb() throws Exception {
        tv.start("TmdbLoginActivity");
        until("https://www.themoviedb.org/authenticate/", 3000);
        tv.approve();
        until("Disconnect", 8000);
        tv.start("SeasonActivity", "show=66732", "season=1", "name=Stranger Things");
        until("★  Rate", 3000);
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        until("[focus] ★  Rate", 1000);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        press(KeyEvent.KEYCODE_DPAD_DOWN);                   // ★ 9
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        tv.idle(500);
        boolean rated = false;
        for (String r : tv.servers().requests()) rated |= r.startsWith("POST api.themoviedb.org/3/tv/66732/season/1/episode/1/rating");
        assertTrue(rated);
    }

    @Test
    public void aSeasonTheServerLacksShowsWhy() {
        tv.start("SeasonActivity", "show=1396", "season=9", "name=Breaking Bad");
        until("Couldn't open this season: TMDB 404", 3000);
        assertEquals(SeasonActivity.class, tv.top().getClass());
    }
}
