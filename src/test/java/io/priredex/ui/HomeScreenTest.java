/*
 * Home's remote behaviour with three apps installed, two of them on the shelf: setUp opens Home
 * and waits, so each test starts with the focus on the first shelf tile and checks Prefs.shelf()
 * or the last started intent.
 */
package io.priredex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.tv.TvContract;
import android.provider.Settings;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;
import java.util.List;

/** Home on the device: the shelf, its hold menu, the drawer and the All-Apps sheet. */
public class HomeScreenTest extends DeviceTest {

    /**
     * An installed app that the All Apps sheet focuses first.
     */
    private static final String CHESS = "org.example.chess";

    @Before
    public void setUp() {
        tv.install(NETFLIX, "Netflix");
        tv.install(YOUTUBE, "YouTube");
        tv.install(CHESS, "Chess");
        tv.home();
        tv.idle(1000);
    }

    @Test
    public void okLaunchesTheFocusedShelfApp() {
        // One right from the first tile reaches the second; its launch intent must carry the TV
        // launcher category.
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        Intent launch = last();
        assertEquals(YOUTUBE, launch.getComponent().getPackageName());
        assertTrue(launch.hasCategory(Intent.CATEGORY_LEANBACK_LAUNCHER));
    }

    @Test
    public void holdMenuMovesATileAndBackRestoresTheOrder() {
        // key(…, true) holds OK, which opens the tile's menu.
        tv.key(KeyEvent.KEYCODE_DPAD_CENTER, true);
        String menu = tv.text();
        for (String item : new String[] {"Move", "Logo and color", "App settings", "Close"})
            assertTrue(menu, menu.contains(item));
        press(KeyEvent.KEYCODE_DPAD_CENTER);                 // Move
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        press(KeyEvent.KEYCODE_DPAD_CENTER);                 // drop
        // Move, one right, then OK drops the first tile after the second.
        assertEquals(Arrays.asList(YOUTUBE, NETFLIX), Prefs.shelf());

        // Another move to the left is cancelled by back: the order stays, and the focus stays on
        // the moved tile, which OK then launches.
        tv.key(KeyEvent.KEYCODE_DPAD_CENTER, true);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        tv.back();
        assertEquals(Arrays.asList(YOUTUBE, NETFLIX), Prefs.shelf());
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(NETFLIX, last().getComponent().getPackageName());
    }

    @Test
    public void holdMenuOpensTheAppsSettings() {
        tv.key(KeyEvent.KEYCODE_DPAD_CENTER, true);
        focus("App settings", KeyEvent.KEYCODE_DPAD_DOWN);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, last().getAction());
        assertEquals("package:" + NETFLIX, last().getDataString());
    }

    @Test
    public void homeClosesTheDrawerAndTheSheetAndBackLeavesTheTopRow() {
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        // Down enters the drawer; All Apps opens a sheet focused on the app not on the shelf.
        focus("All Apps");
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        until("[focus] Chess", 1000);
        // Home closes the sheet and the drawer together and puts the focus back on the first tile.
        tv.home();
        until("[focus] Netflix", 1000);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(NETFLIX, last().getComponent().getPackageName());

        // Up takes the focus off the shelf into the top row; back returns it to the shelf tile.
        press(KeyEvent.KEYCODE_DPAD_UP);
        assertFalse(tv.text().contains("[focus] Netflix"));
        tv.back();
        until("[focus] Netflix", 1000);
    }

    @Test
    public void allAppsSheetListsAndLaunchesTheOtherApps() {
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        focus("All Apps");
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        // The sheet gets time to lay out before its focus is read.
        tv.idle(800);
        assertTrue(tv.text().contains("[focus] Chess"));
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(CHESS, last().getComponent().getPackageName());
    }

    @Test
    public void drawerInputsOpenTheTunerAndTheHdmiPort() {
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        focus("Live TV");
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        List<Intent> started = tv.started();
        Intent live = started.get(started.size() - 1);
        assertEquals(Intent.ACTION_VIEW, live.getAction());
        // Live TV views the tuner input's channels; an HDMI item views the passthrough channel for
        // its port's input id.
        assertEquals(TvContract.buildChannelsUriForInput("com.android.tv.tuner/.TunerInputService/HW0"), live.getData());

        focus("HDMI 1");
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(TvContract.buildChannelUriForPassthroughInput("com.android.tv.hdmi/.HdmiInputService/HW1"),
                last().getData());
    }
}
