package io.priredex.ui;

import static org.junit.Assert.assertEquals;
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

/** The clock rules behind Home's night theme and its sky colours. */
@RunWith(RobolectricTestRunner.class)
public class DayNightTest {

    private static final long HOUR = 60 * 60_000L;
    private TimeZone zone;
    private HomeData data;

    @Before
    public void setUp() {
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/Sao_Paulo"));
        data = HomeData.get(RuntimeEnvironment.getApplication());
        data.weather = new HomeData.Weather();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    /** Epoch millis of today at h:m:s.ms, local time. */
    private static long at(int h, int m, int s, int ms) {
        Calendar c = Calendar.getInstance();
        c.set(2026, Calendar.JUNE, 1, h, m, s);
        c.set(Calendar.MILLISECOND, ms);
        return c.getTimeInMillis();
    }

    @Test
    public void timeOfDayCountsFromLocalMidnightAndFallsBackOnZero() {
        assertEquals(0L, Shaders.timeOfDay(at(0, 0, 0, 0), 5L));
        assertEquals(24 * HOUR - 1, Shaders.timeOfDay(at(23, 59, 59, 999), 5L));
        assertEquals(13 * HOUR + 30 * 60_000L, Shaders.timeOfDay(at(13, 30, 0, 0), 5L));
        assertEquals(5L, Shaders.timeOfDay(0L, 5L));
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

    @Test
    public void skyIsBrightByDayDarkByNightAndFadesWithoutJumps() {
        Shaders.Palette palette = new Shaders.Palette();
        assertTrue("a new palette is already a sky", palette.brightest() > 0.5f);
        Shaders.sky(palette, at(12, 0, 0, 0), 0L, 0L);
        float noon = palette.brightest();
        Shaders.sky(palette, at(1, 0, 0, 0), 0L, 0L);
        float night = palette.brightest();
        assertTrue(noon > night + 0.3f);
        assertEquals(0xFF000000, palette.color(0) & 0xFF000000);

        // Sunrise at 07:00 from the weather: the colours glide through it.
        long sunrise = at(7, 0, 0, 0);
        Shaders.sky(palette, sunrise - 1, sunrise, at(17, 0, 0, 0));
        float[] before = palette.c.clone();
        Shaders.sky(palette, sunrise, sunrise, at(17, 0, 0, 0));
        for (int i = 0; i < 9; i++) assertEquals(before[i], palette.c[i], 0.01f);
        Shaders.sky(palette, at(6, 0, 0, 0), sunrise, at(17, 0, 0, 0));
        assertEquals(night, palette.brightest(), 0.001f);
    }
}
