/*
 * Runs the jobs that reach outside services on the device with two streaming apps installed. Most
 * tests push a config, start Home, then open a screen by intent or remote and wait on its text;
 * checks read the requests tv.servers() recorded, the started intents and the app's saved state in
 * HomeData, Prefs, Tmdb and Continue.
 */
package io.priredex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.util.List;

/** The jobs that fetch from outside hosts, run on the device against the servers stand-in. */
public class FetchingJobsTest extends DeviceTest {

    @Before
    public void setUp() {
        tv.install(NETFLIX, "Netflix");
        tv.install(YOUTUBE, "YouTube");
    }

    @Test
    public void weatherIsFetchedForThePushedCity() throws IOException {
        // The pushed city's coordinates must appear verbatim in the forecast query.
        push("config.json", "{\"city\": {\"name\": \"Berlin\", \"latitude\": 52.5244, \"longitude\": 13.4105}}");
        tv.home();
        tv.idle(1500);
        assertTrue(asked("GET api.open-meteo.com/v1/forecast?latitude=52.5244&longitude=13.4105"));
        // The parsed weather: a current value, a range, six hourly entries and sunrise before
        // sunset.
        HomeData.Weather weather = HomeData.get(tv.app()).weather;
        assertFalse(Double.isNaN(weather.temp));
        assertTrue(weather.max > weather.min);
        assertEquals(6, weather.hours.size());
        assertTrue(weather.sunrise < weather.sunset);
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        // The pushed city also becomes the chosen city in Prefs.
        assertEquals("Berlin", Prefs.city());
    }

    @Test
    public void aCityPickedWhileTheWeatherLoadsIsFetchedOnTheNextRefresh() throws IOException {
        // When the Berlin request is served the city is switched to Bern, so that load finishes
        // for an old city; the next refresh must still ask for Bern's coordinates.
        tv.servers().whenAsked("latitude=52.5244", () -> Prefs.setCity("Bern", "46.9481", "7.4474"));
        push("config.json", "{\"city\": {\"name\": \"Berlin\", \"latitude\": 52.5244, \"longitude\": 13.4105}}");
        tv.home();
        tv.idle(17000);                                          // Home refreshes every 15 s
        assertTrue(asked("GET api.open-meteo.com/v1/forecast?latitude=46.9481&longitude=7.4474"));
    }

    @Test
    public void forYouCardsFollowTheTabsAndOpenTheTitlePage() throws IOException {
        push("config.json", KEY);
        tv.home();
        tv.idle(2000);
        press(KeyEvent.KEYCODE_DPAD_UP);
        press(KeyEvent.KEYCODE_DPAD_UP);
        // Two ups reach the top row with its three tabs, with the focus on the first.
        until("[focus] Explore, tab 1 of 3", 2000);
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        until("[focus] Shows, tab 3 of 3", 2000);
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        until(", Series · ", 2000);                          // the picks rotate hourly: any show
        press(KeyEvent.KEYCODE_DPAD_UP);
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        until("[focus] Movies, tab 2 of 3", 1000);
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        // Back on the Movies tab the cards hold no series, and OK on one starts a movie page.
        assertFalse(tv.text().contains(", Series · "));
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("movie", last().getStringExtra("kind"));
        until("Where to watch", 3000);
    }

    @Test
    public void titlePageListsItsRowsAndWatchResumesFromContinue() throws IOException {
        push("config.json", KEY);
        tv.home();
        tv.start("DetailActivity", "kind=movie", "id=603");
        // Waits for the page's last section, then checks every earlier part is on the same screen.
        String page = until("You may also like", 3000);
        for (String part : new String[] {"Directed by Lana Wachowski", "Where to watch", "Cast", "Keanu Reeves",
                "The Matrix Collection", "artificial intelligence", "Reviews", "The Matrix Reloaded"})
            assertTrue(part, page.contains(part));

        // With no keys given, focus() walks left and then right until the button is reached.
        focus("+  My list");
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        until("In my list", 2000);
        focus("I've seen it");
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        until("✓  Seen", 2000);
        assertTrue(Tmdb.isSeen(tv.app(), "movie", 603));
        focus("Trailer");
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        // The trailer opens in the second installed app with the video id in its data.
        assertEquals("com.google.android.youtube.tv", last().getPackage());
        assertTrue(last().getDataString().contains("vKQi3bBA1y8"));

        focus("▶  Watch on Netflix");
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        tv.idle(1000);
        // Watch starts a link to the title in the first installed app's package, and a Wikidata
        // request was made on the way.
        assertEquals("https://www.netflix.com/title/20557937", last().getDataString());
        assertEquals(NETFLIX, last().getPackage());
        assertTrue(asked("www.wikidata.org/w/api.php"));

        tv.home();
        tv.idle(1000);
        // The watched title now heads Home's Continue row, and OK there opens the same link again.
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        until("[focus] The Matrix, continue watching", 2000);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("https://www.netflix.com/title/20557937", last().getDataString());
        tv.home();
        tv.idle(1000);
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        // Holding OK opens the card's menu, and the next OK picks its first item.
        tv.key(KeyEvent.KEYCODE_DPAD_CENTER, true);
        press(KeyEvent.KEYCODE_DPAD_CENTER);                 // Remove from Continue watching
        tv.idle(1000);
        assertTrue(Continue.load(tv.app()).isEmpty());
    }

    @Test
    public void timeInTheWatchedAppCountsForItsContinueProgress() throws IOException {
        push("config.json", KEY);
        tv.home();
        tv.start("DetailActivity", "kind=tv", "id=1396");
        focus("▶  Watch on Netflix");
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        // from and to bracket the time spent in the other app; the saved entry's watched time must
        // cover at least that span.
        long from = System.currentTimeMillis();
        tv.idle(2000);                                       // watching in Netflix
        long to = System.currentTimeMillis();
        tv.home();
        tv.idle(1000);
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        until("[focus] Breaking Bad, continue watching", 2000);
        assertTrue(Continue.load(tv.app()).get(0).watched >= to - from);
    }

    @Test
    public void personPageAndTheKeywordGrid() throws IOException {
        push("config.json", KEY);
        tv.home();
        tv.start("PersonActivity", "id=6384");
        until("Beirut, Lebanon", 3000);
        focus("The Matrix, 1999", KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        until("Keywords", 3000);
        // Each down scrolls the page, so each press gets 1.5 s before the focus is checked, eight
        // presses at most.
        for (int i = 0; i < 8 && !tv.text().contains("[focus] artificial intelligence"); i++) {
            tv.key(KeyEvent.KEYCODE_DPAD_DOWN, false);
            tv.idle(1500);                                   // the page scrolls to the new focus
        }
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        String grid = until("data from TMDB", 3000);
        // The keyword grid holds two titles and came from a discover request filtered by keyword.
        assertTrue(grid, grid.contains("2 titles"));
        assertTrue(asked("/3/discover/movie?with_keywords=310&sort_by=popularity.desc&page=1"));
    }

    @Test
    public void signInWithTheApprovalLinkThenActOnTheAccountAndSignOut() throws IOException {
        push("config.json", KEY);
        tv.home();
        tv.start("TmdbLoginActivity");
        until("https://www.themoviedb.org/authenticate/", 3000);
        // Approving the shown link signs in; up to 8 s is allowed for the screen to notice.
        tv.approve();
        until("Disconnect", 8000);
        assertTrue(Tmdb.signedIn(tv.app()));

        tv.start("DetailActivity", "kind=movie", "id=603");
        until("Favorite", 3000);
        focus("♡  Favorite");
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        tv.idle(500);
        // Each account action must reach the server as a POST: favorite, then rating, then a new
        // list with the title added.
        assertTrue(asked("POST api.themoviedb.org/3/account/1/favorite"));
        press(KeyEvent.KEYCODE_DPAD_RIGHT);                  // Rate: the dialog's first choice is 10
        // The first OK opens the rating dialog, the second picks its first choice.
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        tv.idle(500);
        assertTrue(asked("POST api.themoviedb.org/3/movie/603/rating"));
        press(KeyEvent.KEYCODE_DPAD_RIGHT);                  // List: a new one
        // OK opens the list menu, OK again starts a new list, the name is typed and down reaches
        // the confirm button.
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        tv.type("Weekend");
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        tv.idle(500);
        assertTrue(asked("POST api.themoviedb.org/3/list?"));
        assertTrue(asked("POST api.themoviedb.org/3/list/8001/add_item"));

        tv.start("TmdbLoginActivity");
        // Reopened while signed in, the sign-in screen focuses Disconnect.
        until("[focus] Disconnect", 1000);
        tv.idle(300);                                        // laid out
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(Tmdb.signedIn(tv.app()));

        assertTrue(asked("DELETE api.themoviedb.org/3/authentication/session"));
    }

    @Test
    public void customTileLogoComesFromItsUrl() throws IOException {
        // A tile with a logo URL and a colour: the logo is fetched and saved as the only file
        // under files/tiles.
        push("config.json", "{\"app_tiles\": {\"com.netflix.ninja\": {\"logo\": \"https://logos.example/netflix.png\", \"color\": \"#112233\"}}}");
        tv.home();
        tv.idle(2000);
        assertTrue(asked("GET logos.example/netflix.png"));
        File[] tiles = new File(tv.app().getFilesDir(), "tiles").listFiles();
        assertNotNull(tiles);
        assertEquals(1, tiles.length);
    }

    @Test
    public void withoutAKeyOrWithARefusedOneTmdbStaysOffAndThePageSaysWhy() throws IOException {
        tv.home();
        tv.idle(1000);
        tv.start("DetailActivity", "kind=tv", "id=66732");
        // Without a key the page says so and no request reaches TMDB at all.
        until("no TMDB key", 2000);
        assertFalse(asked("api.themoviedb.org"));

        push("config.json", "{\"tmdb_key\": \"not-a-key\"}");
        tv.home();
        tv.idle(1000);
        tv.start("DetailActivity", "kind=movie", "id=604");
        // With a bad key the page shows the server's 401 message.
        until("TMDB 401: Invalid API key", 3000);
    }
}
