/*
 * Settings reached from Home's top row: each test changes one item and checks the Prefs value it
 * writes and, after back, what Home shows or does. item() and openFromHome() move the focus by
 * remote only, through DeviceTest.focus, so a label that never gets the focus fails the test.
 */
package io.priredex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/** Home's settings screen on the device: each item and what it changes on Home. */
public class SettingsScreenTest extends DeviceTest {

    @Before
    public void setUp() {
        tv.install(NETFLIX, "Netflix");
        tv.install(YOUTUBE, "YouTube");
    }

    /** Moves down the screen (or back up, or along a row) until {@code label} has the focus. */
    private void item(String label) {
        // Tries down first, then up, then right, up to fourteen presses each, so the item is found
        // from anywhere on the screen or along a row.
        focus(label, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_RIGHT);
    }

    /** Home's top-row Settings button. */
    private void openFromHome() {
        tv.home();
        tv.idle(1000);
        press(KeyEvent.KEYCODE_DPAD_UP, 2);                   // the top row, over the cards if any
        // The Settings button sits up to six steps right along the top row.
        for (int i = 0; i < 6 && !tv.text().contains("[focus] Settings"); i++) press(KeyEvent.KEYCODE_DPAD_RIGHT);
        until("[focus] Settings", 1000);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(tv.top() instanceof SettingsActivity);
        // Waits for the screen's NOTICES text before any item is looked for.
        until("NOTICES", 2000);
    }

    @Test
    public void deutschTurnsThisScreenAndHomeToGerman() {
        openFromHome();
        item("Language: Automatic");
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        press(KeyEvent.KEYCODE_DPAD_DOWN, 4);                 // Deutsch
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        until("Start-Einstellungen", 2000);
        // A wait of 0 checks the screen once, with no polling.
        until("Sprache: Deutsch", 0);
        tv.back();
        tv.idle(1000);
        // Back on Home, the drawer's All Apps button is in German too.
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        for (int i = 0; i < 6 && !tv.text().contains("[focus] Alle Apps"); i++) press(KeyEvent.KEYCODE_DPAD_RIGHT);
        until("[focus] Alle Apps", 1000);
    }

    @Test
    public void darkThemeTurnsHomeToNight() {
        openFromHome();
        item("Theme: Automatic");
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        press(KeyEvent.KEYCODE_DPAD_DOWN, 2);                 // Dark
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("dark", Prefs.theme());
        tv.back();
        // After back Home gets time to reapply the theme; dark means night at any hour.
        tv.idle(2500);
        assertTrue(HomeData.get(tv.app()).isNight(System.currentTimeMillis()));
    }

    @Test
    public void citySearchPicksAMatchAndAnEmptySearchIsRefused() {
        openFromHome();
        // The city field shows in the focus text by its class name.
        item("EditText");
        press(KeyEvent.KEYCODE_DPAD_RIGHT);                  // Search, with nothing typed
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        until("Type the city's name", 1000);
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        tv.type("Ber");
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        // Both matches for "Ber" are listed; picking one stores its name and puts the focus back
        // on Search.
        String found = until("Bern, Schweiz", 3000);
        assertTrue(found.contains("Berlin, Deutschland"));
        item("Berlin, Deutschland");
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("Berlin", Prefs.city());
        String picked = until("City: Berlin", 1000);
        assertTrue(picked, picked.contains("[focus] Search"));
        tv.back();
        tv.idle(1500);
        boolean asked = false;
        // Some recorded request must be a forecast for the picked city's latitude.
        for (String r : tv.servers().requests()) asked |= r.contains("api.open-meteo.com/v1/forecast?latitude=52.5244");
        assertTrue(asked);
    }

    @Test
    public void quotesOnShowsPricesOnHome() {
        openFromHome();
        item("Quotes widget");
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(Prefs.quotes());
        tv.back();
        tv.idle(1500);
        press(KeyEvent.KEYCODE_DPAD_DOWN);                   // the drawer, with its widgets
        // The first child of the top activity's content view is Home; the text of one virtual node
        // is read from its accessibility provider.
        View home = ((ViewGroup) tv.top().findViewById(android.R.id.content)).getChildAt(0);
        String quotes = String.valueOf(home.getAccessibilityNodeProvider().createAccessibilityNodeInfo(8002).getText());
        assertTrue(quotes, quotes.startsWith("Crypto, 24h change. Bitcoin R$") && !quotes.contains("—"));
    }

    @Test
    public void shelfEditorReordersAndRemovesAndHomeFollows() {
        openFromHome();
        // In the shelf editor left moves the focused app one place earlier, and OK takes an app
        // off the shelf.
        item("✓  YouTube");
        press(KeyEvent.KEYCODE_DPAD_LEFT);                   // YouTube first
        assertEquals(Arrays.asList(YOUTUBE, NETFLIX), Prefs.shelf());
        item("✓  Netflix");
        press(KeyEvent.KEYCODE_DPAD_CENTER);                 // off the shelf
        assertEquals(Arrays.asList(YOUTUBE), Prefs.shelf());
        tv.back();
        tv.idle(1000);
        // With one app left, OK on Home's first tile launches it.
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(YOUTUBE, last().getComponent().getPackageName());
    }

    @Test
    public void aServiceSetOffLeavesForYou() throws IOException {
        // A second streaming app is installed so the picks are not empty once one service is off.
        tv.install("com.amazon.amazonvideo.livingroom", "Prime Video");
        push("config.json", "{\"tmdb_key\": \"0123456789abcdef0123456789abcdef\"}");
        openFromHome();
        item("Netflix: Automatic");
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        press(KeyEvent.KEYCODE_DPAD_DOWN);                   // Off
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("off", Prefs.provider("8"));
        tv.back();
        tv.idle(2000);
        // No current pick may point at the package whose service was set off.
        List<Recs.Pick> picks = Recs.get(tv.app()).now(null);
        assertFalse(picks.isEmpty());
        for (Recs.Pick pick : picks) assertFalse(pick.title, NETFLIX.equals(pick.pkg));
    }

    @Test
    public void remoteButtonBoundToAnAppStartsIt() throws IOException {
        // A remote with one configurable button and no default, so its item starts as Nothing.
        push("remote.json", "{\"remote\": \"Test remote\", \"buttons\": [{\"kind\": \"configurable\", \"key\": 4062,"
                + " \"name\": \"Red button\", \"default\": \"\"}]}");
        openFromHome();
        item("Red button: Nothing");
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        item("YouTube");
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        // The binding is stored under "k" plus the key code.
        assertEquals(YOUTUBE, Prefs.button("k4062"));
        tv.back();
        // With remote keys enabled, that key code now starts the bound app.
        tv.enableRemoteKeys();
        tv.key(4062, false);
        assertEquals(YOUTUBE, last().getComponent().getPackageName());
    }

    @Test
    public void tmdbAccountItemOpensTheSignInScreen() {
        openFromHome();
        item("TMDB account");
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(tv.top() instanceof TmdbLoginActivity);
    }
}
