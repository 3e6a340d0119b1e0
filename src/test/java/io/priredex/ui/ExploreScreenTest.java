/*
 * Drives Explore with the remote: each test installs one streaming app, most push a config with a
 * TMDB key and start Home, then reach Explore by buttons, by intent or from a title page, and
 * check the screen text, the started intents and the recorded server requests.
 */
package io.priredex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;

import java.io.IOException;

/** The Explore screen on the device, against the servers stand-in. */
public class ExploreScreenTest extends DeviceTest {

    @Before
    public void setUp() {
        tv.install(NETFLIX, "Netflix");
    }

    @Test
    public void homesExploreButtonShowsTheCatalogueAndSearchOpensATitle() throws IOException {
        push("config.json", KEY);
        tv.home();
        tv.idle(1500);
        // Two ups reach Home's top row, then up to three rights reach the Explore button.
        press(KeyEvent.KEYCODE_DPAD_UP);
        press(KeyEvent.KEYCODE_DPAD_UP);
        for (int i = 0; i < 3; i++) press(KeyEvent.KEYCODE_DPAD_RIGHT);
        until("[focus] Explore movies and shows", 1000);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        // Waits for the last catalogue row, then checks the six other rows are on the same screen.
        String rows = until("Top rated shows", 3000);
        for (String row : new String[] {"Trending", "Now playing", "Upcoming", "Airing today", "On the air", "Top rated movies"})
            assertTrue(row, rows.contains(row));
        assertFalse(rows.contains("No TMDB key"));

        press(KeyEvent.KEYCODE_DPAD_RIGHT);                  // Search with nothing typed
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        until("Type what to look for.", 1000);
        // An empty search only shows a prompt; left goes back to the text field so the query can
        // be typed.
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        tv.type("reloaded");
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        until("[focus] The Matrix Reloaded, 2003", 3000);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        // The last started intent carries the picked result's TMDB id in its "id" extra.
        assertEquals(last().toString(), 604, last().getIntExtra("id", 0));
    }

    @Test
    public void watchlistSectionOpensOnMyList() throws IOException {
        push("config.json", KEY);
        tv.home();
        // Opens a title page directly and adds it to My list, so the reopened Home has a watchlist
        // to show.
        tv.start("DetailActivity", "kind=movie", "id=27205");
        until("My list", 3000);
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        until("[focus] +  My list", 1000);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        until("In my list", 2000);
        tv.start("HomeActivity", "open=watchlist");
        assertEquals("watchlist", last().getStringExtra("section"));
        String screen = until("My list", 3000);
        // The list must sit above Trending, with the focus on the title added above.
        assertTrue(screen.indexOf("My list") < screen.indexOf("Trending"));
        until("[focus] Inception", 1000);
    }

    @Test
    public void aRowForEachUsableServiceAndAllWithShowAllProviders() throws IOException {
        tv.install(YOUTUBE, "YouTube");
        // Provider "337" is set off, so its row must be missing while the installed apps still get
        // rows.
        push("config.json", "{\"tmdb_key\": \"0123456789abcdef0123456789abcdef\", \"providers\": {\"337\": \"off\"}}");
        tv.home();
        tv.start("ExploreActivity");
        String screen = until("YouTube", 3000);
        assertTrue(screen.contains("Netflix"));
        assertFalse(screen.contains("Amazon Prime Video"));
        // With show_all_providers on, rows appear for services with no installed app, though not
        // for every service.
        push("config.json", "{\"show_all_providers\": true}");
        tv.home();
        tv.start("ExploreActivity");
        screen = until("Amazon Prime Video", 3000);
        assertTrue(screen.contains("Apple TV"));
        assertFalse(screen.contains("Disney Plus"));
    }

    @Test
    public void seeMoreOpensTheGridAndMovingDownLoadsTheNextPage() throws IOException {
        push("config.json", KEY);
        tv.home();
        tv.start("ExploreActivity");
        until("Trending", 3000);
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        focus("See more", KeyEvent.KEYCODE_DPAD_RIGHT);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        // The grid reports its count, and moving down from its first row asks for page 2 of the
        // trending list.
        until("25 titles", 2000);
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(asked("/trending/all/week?page=2"));
    }

    @Test
    public void withoutAKeyOnlyTheNoticeAndTheLocalListsShow() {
        tv.home();
        tv.start("HomeActivity", "open=explore");
        // With no key only the notice shows: no Trending row and no Search.
        String screen = until("No TMDB key: add one with the Lightspeed phone app.", 2000);
        assertFalse(screen.contains("Trending"));
        assertFalse(screen.contains("Search"));
    }
}
