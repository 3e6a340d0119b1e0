/*
 * Season screens for a show: setUp pushes a TMDB key and starts Home, and tests open a season from
 * the show's page or by intent with show, season and name extras, then check the screen text and
 * what reached Tmdb or the server.
 */
package io.priredex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;

import java.io.IOException;

/** A show's season screen, reached from the show's page, against the servers stand-in. */
public class SeasonScreenTest extends DeviceTest {

    @Before
    public void setUp() throws IOException {
        push("config.json", KEY);
        tv.home();
    }

    @Test
    public void seasonsRowOpensTheEpisodesAndSeenIsKept() {
        tv.start("DetailActivity", "kind=tv", "id=1396");
        // The Seasons row shows 3 episodes for season 1; two downs reach it from the top of the
        // page.
        until("Season 1 · 3 ep.", 3000);
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        press(KeyEvent.KEYCODE_DPAD_DOWN);                   // the Seasons row
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(tv.top() instanceof SeasonActivity);
        String season = until("3. ...And the Bag's in the River", 3000);
        assertTrue(season.contains("Season 1"));
        // Each episode shows its date with its runtime and its overview.
        assertTrue(season.contains("20/01/2008  ·  58 min"));
        assertTrue(season.contains("A diagnosis changes everything."));

        // Seen on the first episode is stored per show, season and episode; back on the show page,
        // OK reopens the season and the focus lands on the Seen mark.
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
        until("[focus] ★  Your rating: 9", 1000);
        // One down from the dialog's first choice picks 9, and the request body must carry that
        // value.
        assertTrue(asked("/3/tv/66732/season/1/episode/1/rating?session_id=") && asked("{\"value\":9}"));
    }

    @Test
    public void aSeasonTheServerLacksShowsWhy() {
        tv.start("SeasonActivity", "show=1396", "season=9", "name=Breaking Bad");
        // A season the server answers with 404 keeps its screen open and shows the reason.
        until("Couldn't open this season: TMDB 404", 3000);
        assertEquals(SeasonActivity.class, tv.top().getClass());
    }
}
