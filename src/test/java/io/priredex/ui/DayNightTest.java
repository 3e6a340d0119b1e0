/*
 * Checks HomeData.isNight on a pinned local zone: setUp fixes the default time zone and gives the
 * shared HomeData an empty Weather, each test sets the theme in Prefs, and at() builds instants
 * that probe each bound to the millisecond.
 */
package io.priredex.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.TimeZone;

/** The clock rules behind Home's night theme. */
@RunWith(RobolectricTestRunner.class)
public class DayNightTest {

    /**
     * The JVM-wide default zone from before the test, put back in tearDown so the pinned zone does
     * not leak into later tests.
     */
    private TimeZone zone;
    private HomeData data;

    @Before
    public void setUp() {
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/Sao_Paulo"));
        data = HomeData.get(RuntimeEnvironment.getApplication());
        // A fresh Weather with no sunrise or sunset set, for the 06:00 and 18:00 checks.
        data.weather = new HomeData.Weather();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    /** Epoch millis of today at h:m:s.ms, local time. */
    private static long at(int h, int m, int s, int ms) {
        Calendar c = Calendar.getInstance();
        // Calendar uses the zone pinned in setUp; set(y, m, d, h, m, s) leaves the millisecond
        // field as it was, so it is set on its own.
        c.set(2026, Calendar.JUNE, 1, h, m, s);
        c.set(Calendar.MILLISECOND, ms);
        return c.getTimeInMillis();
    }

    @Test
    public void autoNightRunsFromSunsetToSunriseWithSixAndEighteenBeforeWeather() {
        Prefs.setTheme("auto");
        assertTrue(data.isNight(at(5, 59, 59, 999)));
        assertFalse(data.isNight(at(6, 0, 0, 0)));
        assertFalse(data.isNight(at(17, 59, 59, 999)));
        assertTrue(data.isNight(at(18, 0, 0, 0)));

        data.weather.sunrise = at(5, 12, 0, 0);
        data.weather.sunset = at(19, 40, 0, 0);
        // Sunrise starts the day and sunset starts the night: 05:12 itself is day, and one
        // millisecond earlier is night.
        assertFalse(data.isNight(at(5, 12, 0, 0)));
        assertTrue(data.isNight(at(5, 11, 59, 999)));
        assertFalse(data.isNight(at(19, 39, 0, 0)));
        assertTrue(data.isNight(at(19, 40, 0, 0)));
    }

    @Test
    public void lightAndDarkThemesIgnoreTheClock() {
        Prefs.setTheme("dark");
        assertTrue(data.isNight(at(12, 0, 0, 0)));
        Prefs.setTheme("light");
        assertFalse(data.isNight(at(0, 30, 0, 0)));
    }
}
