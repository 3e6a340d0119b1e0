/*
 * Keeps the home screen's coin prices and weather in one process-wide instance, fetches both over
 * HTTPS on a single background thread, and turns the raw numbers into short display strings. get()
 * builds the instance, which restores the last saved replies from a private SharedPreferences
 * file. refreshIfStale() then queues a fetch for each feed that is older than its interval and not
 * in a failure backoff. Each fetch parses the reply, saves the raw body with its timestamp and
 * posts onData to the registered listeners on the main thread. settingsChanged() zeroes every
 * timestamp so the next refreshIfStale fetches both feeds again.
 */
package io.priredex.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Dashboard data: coin prices from Binance's batch ticker and Open-Meteo weather
 * for the chosen place.
 */
final class HomeData {
    /**
     * Index i links COINS, COIN_NAMES, prices, changes and Prefs.coin(i), so these arrays must
     * keep the same order and length; active() and coinName() also treat index 3 specially.
     */
    static final String[] COINS = {"BTC", "ETH", "SOL", "USDT"};
    static final String[] COIN_NAMES = {"Bitcoin", "Ethereum", "Solana", "Dollar"};
    private static final String CURRENCY = "BRL";
    /**
     * With CURRENCY "BRL", QUOTE is "BRL", so the requested symbols read like BTCBRL; a "USD"
     * currency would switch to USDT pairs.
     */
    private static final String QUOTE = CURRENCY.equals("USD") ? "USDT" : CURRENCY;
    /**
     * activeCoins starts null, so the first active() call builds it whatever this value is.
     */
    private static volatile int activeVersion = -1;

    /**
     * 300,000 ms for prices and 1,800,000 ms for weather; a feed counts as stale once its last
     * success is older than this.
     */
    private static final long PRICES_EVERY = 5 * 60_000L;
    private static final long WEATHER_EVERY = 30 * 60_000L;
    /**
     * Appended after the longitude. timezone=auto makes the reply's times local wall times and
     * adds the "timezone" name that parseWeather reads. Two forecast days let the next six hours
     * run past midnight.
     */
    private static final String WEATHER_QUERY = "&current=temperature_2m,weather_code,is_day"
            + "&daily=temperature_2m_max,temperature_2m_min,sunrise,sunset"
            + "&hourly=temperature_2m,weather_code,is_day"
            + "&timezone=auto&forecast_days=2";
    private static HomeData instance;

    /**
     * NaN means not known yet and is shown as "—". Written by the constructor and by parsePrices
     * on the I/O thread.
     */
    final double[] prices = {Double.NaN, Double.NaN, Double.NaN, Double.NaN};
    final double[] changes = {Double.NaN, Double.NaN, Double.NaN, Double.NaN};
    /**
     * Each fetch builds a new Weather and swaps the whole reference, so a reader sees either the
     * old object or the new one.
     */
    volatile Weather weather = new Weather();
    /**
     * One thread runs the price and weather tasks one after the other, never at the same time.
     */
    private final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Listener> listeners = new ArrayList<>();
    private final SharedPreferences cache;
    /**
     * Wall-clock millis of the last usable reply; 0 forces a fetch on the next refreshIfStale.
     */
    volatile long pricesAt;
    volatile long weatherAt;
    // Time of the last failed fetch, so a failing API is retried only after a short backoff.
    private volatile long pricesFailedAt;
    private volatile long weatherFailedAt;
    /**
     * Set on the calling thread before the task is queued and cleared in the task's finally, so a
     * second fetch of the same feed is not queued while one is pending.
     */
    private volatile boolean fetchingPrices;
    private volatile boolean fetchingWeather;

    /** Cache key for weather: the saved place's coordinates. */
    private static String weatherPlace() {
        return Prefs.latitude() + "," + Prefs.longitude();
    }

    private static String weatherUrl() {
        return "https://api.open-meteo.com/v1/forecast?latitude=" + Prefs.latitude()
                + "&longitude=" + Prefs.longitude() + WEATHER_QUERY;
    }

    /**
     * Zero when quotes are turned off, which makes refreshIfStale skip prices entirely.
     */
    static int coinCount() { return Prefs.quotes() ? active().length : 0; }

    /** Currently-enabled, currency-compatible coins (indices), cached against the prefs version. */
    private static volatile int[] activeCoins;
    static int[] active() {
        int[] cached = activeCoins;
        // The cached array is reused until Prefs.version moves on.
        if (cached != null && activeVersion == Prefs.version) return cached;
        int[] tmp = new int[COINS.length];
        int count = 0;
        for (int i = 0; i < COINS.length; i++)
            if (Prefs.coin(i) && (i < 3 || CURRENCY.equals("BRL"))) tmp[count++] = i;
        // Trims the scratch array to the count actually filled.
        int[] result = activeCoins = Arrays.copyOf(tmp, count);
        activeVersion = Prefs.version;
        return result;
    }

    /** Localized name for a coin — the dollar row reads "Dólar" in Portuguese. */
    static String coinName(int i) {
        return i == 3 ? Ui.tr("Dólar", "Dollar") : COIN_NAMES[i];
    }

    private static String pricesUrl() {
        StringBuilder symbols = new StringBuilder();
        int[] active = active();
        for (int n = 0; n < active.length; n++) {
            // For active [0,1] this builds %22BTCBRL%22,%22ETHBRL%22, which the brackets below
            // turn into the percent-encoded list ["BTCBRL","ETHBRL"].
            symbols.append(n == 0 ? "" : ",").append("%22").append(COINS[active[n]]).append(QUOTE).append("%22");
        }
        // type=MINI is one light call for only the requested symbols.
        return "https://api.binance.com/api/v3/ticker/24hr?type=MINI&symbols=%5B" + symbols + "%5D";
    }

    interface Listener { void onData(); }

    static final class Weather {
        double temp = Double.NaN;
        double max = Double.NaN;
        double min = Double.NaN;
        int code = -1;
        boolean isDay = true;
        long sunrise;
        long sunset;
        /** Upcoming hours as epoch millis; hourTemp/hourCode/hourDay are parallel. */
        final List<Long> hours = new ArrayList<>();
        final List<Double> hourTemp = new ArrayList<>();
        final List<Integer> hourCode = new ArrayList<>();
        final List<Boolean> hourDay = new ArrayList<>();
    }

    /**
     * The first caller's context is reduced to the application context; later calls ignore their
     * argument.
     */
    static synchronized HomeData get(Context context) {
        if (instance == null) instance = new HomeData(context.getApplicationContext());
        return instance;
    }

    private HomeData(Context context) {
        cache = context.getSharedPreferences("homedata", Context.MODE_PRIVATE);
        // Any exception here is swallowed and leaves whatever was already set, so a damaged cache
        // only costs the first display, not startup.
        try {
            if (Prefs.quotes()) {
                String cachedPrices = cache.getString("prices", null);
                if (cachedPrices != null) parsePrices(cachedPrices);
                // Restoring the timestamp lets a recent cached reply stand without an immediate
                // refetch.
                pricesAt = cache.getLong("pricesAt", 0);
            }
            String cached = cache.getString("weather", null);
            // Only restore weather cached for the CURRENT saved place — a leftover from a
            // previous city must not flash up before the fetch for the new one finishes.
            if (cached != null && weatherPlace().equals(cache.getString("weatherPlace", ""))) {
                weather = parseWeather(cached);
                weatherAt = cache.getLong("weatherAt", 0);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Adding the same listener twice keeps one entry, so it is told once.
     */
    void addListener(Listener listener) { if (!listeners.contains(listener)) listeners.add(listener); }
    void removeListener(Listener listener) { listeners.remove(listener); }

    /** Settings changed — re-fetch prices and weather on the next refreshIfStale(). */
    void settingsChanged() { weatherAt = 0; pricesAt = 0; weatherFailedAt = 0; pricesFailedAt = 0; }

    /**
     * Either feed is stale when its last success is older than its interval, or is in the future
     * because the clock moved back. Example: pricesAt at 10:00 and now 10:06 gives 360,000 >
     * 300,000, so prices are fetched.
     */
    void refreshIfStale() {
        long now = System.currentTimeMillis();
        if (!fetchingPrices && coinCount() > 0 && (now - pricesAt > PRICES_EVERY || now < pricesAt)
                && !failedRecently(pricesFailedAt, now)) {
            fetchingPrices = true;
            ioExecutor.execute(() -> {
                try {
                    String raw = get(pricesUrl());
                    // Parsing comes before the cache write, so a body that fails to parse is never
                    // stored and restored on the next start.
                    // No matching coin leaves pricesAt at 0, so the next refreshIfStale retries
                    // instead of waiting five minutes.
                    pricesAt = parsePrices(raw) ? System.currentTimeMillis() : 0;
                    // With nothing matched the raw body is still saved, but with pricesAt 0 a
                    // restart restores it and still fetches again.
                    cache.edit().putString("prices", raw).putLong("pricesAt", pricesAt).apply();
                    notifyListeners();
                } catch (Exception e) {
                    // Old prices and pricesAt stay as they were; only the two-minute backoff
                    // starts.
                    pricesFailedAt = System.currentTimeMillis();
                    AppLog.i("prices: " + e.getMessage());
                } finally {
                    fetchingPrices = false;
                }
            });
        }
        if (!fetchingWeather && (now - weatherAt > WEATHER_EVERY || now < weatherAt)
                && !failedRecently(weatherFailedAt, now)) {
            fetchingWeather = true;
            ioExecutor.execute(() -> {
                try {
                    // The place is read before the request so a change made during the request can
                    // be detected afterwards.
                    String place = weatherPlace();
                    String raw = get(weatherUrl());
                    // A place changed while this ran leaves the answer unused and weatherAt as it
                    // was, so the next refresh fetches the new place.
                    if (!place.equals(weatherPlace())) return;
                    // A reply that fails to parse throws before the cache write, so it is never
                    // saved and it starts the backoff.
                    weather = parseWeather(raw);
                    weatherAt = System.currentTimeMillis();
                    cache.edit().putString("weather", raw).putLong("weatherAt", weatherAt)
                            .putString("weatherPlace", place).apply();
                    notifyListeners();
                } catch (Exception e) {
                    weatherFailedAt = System.currentTimeMillis();
                    AppLog.i("weather: " + e.getMessage());
                } finally {
                    fetchingWeather = false;
                }
            });
        }
    }

    private void notifyListeners() {
        // Listeners always run on the main thread. Iterating a copy lets a listener remove itself
        // inside onData.
        main.post(() -> {
            for (Listener listener : new ArrayList<>(listeners)) listener.onData();
        });
    }

    /** @return whether any coin in the reply matched. */
    private boolean parsePrices(String raw) throws Exception {
        // A reply that is not a JSON array throws, which the caller counts as a failed fetch.
        JSONArray array = new JSONArray(raw);
        int matched = 0;
        for (int n = 0; n < array.length(); n++) {
            JSONObject item = array.getJSONObject(n);
            String symbol = item.getString("symbol");
            for (int i = 0; i < COINS.length; i++) {
                // Every coin is checked, not only active ones, so the symbol BTCBRL fills index 0
                // whatever is enabled.
                if (!symbol.equals(COINS[i] + QUOTE)) continue;
                matched++;
                // Takes lastPrice, then price, then NaN when both are absent.
                double price = Double.parseDouble(item.optString("lastPrice", item.optString("price", "NaN")));
                double open = Double.parseDouble(item.optString("openPrice", "NaN"));
                prices[i] = price;
                // Example: open 100 and price 103 give +3.0; a missing or zero open gives NaN, so
                // change() shows nothing.
                changes[i] = open > 0 ? (price - open) / open * 100 : Double.NaN;
            }
        }
        return matched > 0;
    }

    private static Weather parseWeather(String raw) throws Exception {
        JSONObject root = new JSONObject(raw);
        // The place's own zone from the reply, or the device zone when the field is absent.
        TimeZone zone = TimeZone.getTimeZone(root.optString("timezone", TimeZone.getDefault().getID()));
        Weather weather = new Weather();
        JSONObject current = root.getJSONObject("current");
        weather.temp = current.getDouble("temperature_2m");
        weather.code = current.getInt("weather_code");
        weather.isDay = current.optInt("is_day", 1) == 1;
        JSONObject daily = root.getJSONObject("daily");
        // Entry 0 of each daily array is today in the place's zone.
        weather.max = daily.getJSONArray("temperature_2m_max").getDouble(0);
        weather.min = daily.getJSONArray("temperature_2m_min").getDouble(0);
        weather.sunrise = localTime(daily.getJSONArray("sunrise").getString(0), zone);
        weather.sunset = localTime(daily.getJSONArray("sunset").getString(0), zone);
        JSONObject hourly = root.optJSONObject("hourly");
        if (hourly != null) {
            JSONArray times = hourly.getJSONArray("time");
            JSONArray temps = hourly.getJSONArray("temperature_2m");
            JSONArray codes = hourly.getJSONArray("weather_code");
            // hourly is_day is optional; without it every hour counts as day.
            JSONArray isDays = hourly.optJSONArray("is_day");
            long now = System.currentTimeMillis();
            // Keeps the first six hours strictly after now, in reply order. At 14:20 that is 15:00
            // through 20:00.
            for (int i = 0; i < times.length() && weather.hours.size() < 6; i++) {
                long when = localTime(times.getString(i), zone);
                if (when > now) {
                    weather.hours.add(when);
                    weather.hourTemp.add(temps.getDouble(i));
                    weather.hourCode.add(codes.getInt(i));
                    // A missing entry also counts as day.
                    weather.hourDay.add(isDays == null || isDays.optInt(i, 1) == 1);
                }
            }
        }
        return weather;
    }

    /** A wall-clock string ("2025-07-24T18:31") in the place's own zone → epoch millis. */
    private static long localTime(String wallTime, TimeZone zone) throws ParseException {
        // A new parser per call, since SimpleDateFormat holds mutable state and this runs on more
        // than one thread.
        SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US);
        parser.setTimeZone(zone);
        // The pattern has no seconds, so times are whole minutes; text that does not parse throws
        // ParseException.
        return parser.parse(wallTime).getTime();
    }

    /** Geocode a user-typed city/state for the custom-location picker.
     *  @return label / name / lat / lon entries; label is "Name, Region, Country". */
    static List<String[]> findCity(String query) throws Exception {
        // Blocking network call on the caller's thread, so it must not run on Android's main
        // thread. The query is trimmed and URL-encoded, and at most ten results are asked for.
        JSONObject root = new JSONObject(get("https://geocoding-api.open-meteo.com/v1/search?count=10"
                + "&format=json&language=" + Ui.language + "&name="
                + URLEncoder.encode(query.trim(), "UTF-8")));
        JSONArray results = root.optJSONArray("results");
        List<String[]> cities = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (int i = 0; results != null && i < results.length(); i++) {
            JSONObject geo = results.getJSONObject(i);
            String name = geo.optString("name", "");
            // Entries without a name or coordinates cannot be saved as a place and are dropped.
            if (name.isEmpty() || !geo.has("latitude") || !geo.has("longitude")) continue;
            StringBuilder label = new StringBuilder(name);
            for (String part : new String[] {geo.optString("admin1", ""), geo.optString("country", "")}) {
                // Parts that are empty or repeat the name are skipped. Example: name "São Paulo",
                // admin1 "São Paulo", country "Brazil" gives "São Paulo, Brazil".
                if (!part.isEmpty() && !part.equals(name)) label.append(", ").append(part);
            }
            // Entries whose label was already seen are dropped, keeping the first.
            if (seen.add(label.toString())) {
                cities.add(new String[] {label.toString(), name,
                        String.format(Locale.US, "%.4f", geo.getDouble("latitude")),
                        String.format(Locale.US, "%.4f", geo.getDouble("longitude"))});
            }
        }
        return cities;
    }

    private static boolean failedRecently(long failedAt, long now) {
        // Example: a failure at 10:00:00 blocks until 10:02:00, since 90,000 ms at 10:01:30 is
        // under 120,000. A failure time later than now, as after a clock change, does not block.
        return failedAt != 0 && now >= failedAt && now - failedAt < 2 * 60_000L;
    }

    private static String get(String endpoint) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(endpoint).openConnection();
        connection.setConnectTimeout(6000);
        connection.setReadTimeout(6000);
        connection.setRequestProperty("User-Agent", "PrireDex-UI");
        try {
            // Any status but 200 throws with the code, which the callers count as a failure.
            if (connection.getResponseCode() != 200) throw new IOException("HTTP " + connection.getResponseCode());
            try (InputStream input = connection.getInputStream()) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) > 0) output.write(buffer, 0, read);
                return output.toString(StandardCharsets.UTF_8.name());
            }
        } finally {
            // Disconnects on every path, including the non-200 throw.
            connection.disconnect();
        }
    }

    /** Honors the dark-mode setting — Auto follows sunrise/sunset, not the phone's
     *  dark/light. */
    boolean isNight(long millis) {
        String mode = Prefs.theme();
        if (mode.equals("dark")) return true;
        if (mode.equals("light")) return false;
        // Six and eighteen hours in millis, 21,600,000 and 64,800,000, go as the second argument
        // for sunrise and sunset.
        long time = Shaders.timeOfDay(millis, 0L);
        long sunrise = Shaders.timeOfDay(weather.sunrise, 6 * 60 * 60_000L);
        long sunset = Shaders.timeOfDay(weather.sunset, 18 * 60 * 60_000L);
        // Day is the half-open span from sunrise up to but not including sunset; everything else
        // is night.
        return !(time >= sunrise && time < sunset);
    }

    private static Locale locale() { return Ui.locale(); }

    static String price(double value) {
        if (Double.isNaN(value)) return "—";
        // Example: 345,678 gives "345.7k", 1,234.5 gives "1.23k", 98.765 gives "98.77"; the
        // decimal separator follows locale().
        if (value >= 10_000) return String.format(locale(), "%.1fk", value / 1000);
        if (value >= 1000) return String.format(locale(), "%.2fk", value / 1000);
        return String.format(locale(), "%.2f", value);
    }

    static String compact(double value) {
        if (Double.isNaN(value)) return "—";
        if (value >= 10_000) return String.format(locale(), "%.1fk", value / 1000);
        if (value >= 1000) return String.format(locale(), "%.2fk", value / 1000);
        // Unlike price(), values from 100 to 999 lose their decimals: 256.4 gives "256".
        if (value >= 100) return String.format(locale(), "%.0f", value);
        return String.format(locale(), "%.2f", value);
    }

    /** Symbol prefix for the quote currency. */
    private static String currencySymbol() {
        switch (CURRENCY) {
            case "BRL": return "R$ ";
            case "USD": return "$";
            case "EUR": return "€";
            case "GBP": return "£";
            case "JPY": return "¥";
            // Any other code is written out with a trailing space, such as "CHF ".
            default: return CURRENCY + " ";
        }
    }

    static String brl(double value) {
        String symbol = currencySymbol();
        if (Double.isNaN(value)) return symbol + "—";
        // From 1,000 up the value is grouped with no decimals, as in 345,679 for 345,678.9;
        // smaller values keep two decimals. Separators follow locale().
        return Ui.once("brl", value, () -> (value >= 1000
                ? String.format(locale(), symbol + "%,.0f", value)
                : String.format(locale(), symbol + "%.2f", value)));
    }

    /** Rounded temperature with a degree sign, in the user's unit. */
    static String degrees(double weatherTemp) {
        if (Double.isNaN(weatherTemp)) return "—";
        // Example: 21.6 °C becomes 70.88 °F and shows as "71°".
        double value = fahrenheit() ? weatherTemp * 9 / 5 + 32 : weatherTemp;
        return Math.round(value) + "°";
    }

    /** Honors the temperature setting; Auto picks °F only for US phones. */
    private static boolean fahrenheit() {
        String mode = Prefs.temperature();
        if (mode.equals("F")) return true;
        if (mode.equals("C")) return false;
        // Auto reads the country of the device's default locale only.
        return "US".equals(Locale.getDefault().getCountry());
    }

    static String change(double value) {
        if (Double.isNaN(value)) return "";
        // Negatives get a real minus sign and the absolute value, so the sign never appears twice:
        // -2.345 gives "−2.3%".
        return Ui.once("change", value, () -> (value >= 0 ? "+" : "−")
                + String.format(locale(), "%.1f%%", Math.abs(value)));
    }

    /** Hour label for the forecast, formatted per the UI language. */
    static String hour(long millis) {
        // At 15:00 this shows "3 PM" in English, "15:00" in Spanish or Russian, "15 Uhr" in German
        // and "15h" otherwise. No zone is set, so hours show in the device zone.
        return Ui.once("hour", millis, () ->
                (Ui.en ? new SimpleDateFormat("h a", Locale.US)
                        : new SimpleDateFormat(Ui.es || Ui.ru ? "HH:mm"
                                : Ui.de ? "HH 'Uhr'" : "HH'h'", Ui.locale()))
                .format(new Date(millis)));
    }

    /** A hint that the numbers below may be a while old — empty while healthy. */
    static String staleness(long lastOkAt, long normalRefresh) {
        // A feed that never succeeded shows no hint.
        if (lastOkAt == 0) return "";
        long age = System.currentTimeMillis() - lastOkAt;
        // A refresh or two of lag is normal, not news.
        if (age < normalRefresh * 2) return "";
        // Example with a five-minute refresh: 9 minutes old shows nothing, 12 minutes shows "12
        // min ago", and 130 minutes shows "2 h ago" because of integer division.
        long minutes = age / 60_000L;
        if (Ui.en) return minutes < 60 ? minutes + " min ago" : minutes / 60 + " h ago";
        if (Ui.ru) return (minutes < 60 ? minutes + " мин назад" : minutes / 60 + " ч назад");
        if (Ui.es) return minutes < 60 ? "hace " + minutes + " min" : "hace " + (minutes / 60) + " h";
        if (Ui.de) return minutes < 60 ? "vor " + minutes + " Min." : "vor " + (minutes / 60) + " Std.";
        // Any language not matched above falls back to Portuguese wording.
        return minutes < 60 ? "há " + minutes + " min" : "há " + (minutes / 60) + " h";
    }

    static String condition(int code, boolean isDay) {
        // -1 is the Weather default, so nothing shows before the first weather arrives.
        if (code < 0) return "";
        if (Ui.en) {
            if (code == 0) return "Clear";
            if (code == 1) return isDay ? "Mostly Sunny" : "Mostly Clear";
            if (code == 2) return "Partly Cloudy";
            if (code == 3) return "Cloudy";
            if (code == 45 || code == 48) return "Fog";
            if (code >= 51 && code <= 57) return "Drizzle";
            // Codes that no test matches, such as 61, 63 or 80, fall through to the plain rain
            // text at the end.
            if (code == 65 || code == 67 || code == 82) return "Heavy Rain";
            if ((code >= 71 && code <= 77) || code == 85 || code == 86) return "Snow";
            if (code >= 95) return "Thunderstorms";
            return "Rain";
        }
        // The same code tests as the English branch; the Russian wording ignores isDay.
        if (Ui.ru) {
            if (code == 0) return "Ясно";
            if (code == 1) return "Малооблачно";
            if (code == 2) return "Переменная облачность";
            if (code == 3) return "Облачно";
            if (code == 45 || code == 48) return "Туман";
            if (code >= 51 && code <= 57) return "Морось";
            if (code == 65 || code == 67 || code == 82) return "Сильный дождь";
            if ((code >= 71 && code <= 77) || code == 85 || code == 86) return "Снег";
            if (code >= 95) return "Гроза";
            return "Дождь";
        }
        // Spanish changes its wording for day and night only on code 0.
        if (Ui.es) {
            if (code == 0) return isDay ? "Despejado" : "Noche despejada";
            if (code == 1) return "Mayormente despejado";
            if (code == 2) return "Parcialmente nublado";
            if (code == 3) return "Nublado";
            if (code == 45 || code == 48) return "Niebla";
            if (code >= 51 && code <= 57) return "Llovizna";
            if (code == 65 || code == 67 || code == 82) return "Lluvia fuerte";
            if ((code >= 71 && code <= 77) || code == 85 || code == 86) return "Nieve";
            if (code >= 95) return "Tormenta";
            return "Lluvia";
        }
        // German changes its wording for day and night on codes 0 and 1.
        if (Ui.de) {
            if (code == 0) return isDay ? "Sonnig" : "Klar";
            if (code == 1) return isDay ? "Überwiegend sonnig" : "Überwiegend klar";
            if (code == 2) return "Teilweise bewölkt";
            if (code == 3) return "Bewölkt";
            if (code == 45 || code == 48) return "Nebel";
            if (code >= 51 && code <= 57) return "Nieselregen";
            if (code == 65 || code == 67 || code == 82) return "Starker Regen";
            if ((code >= 71 && code <= 77) || code == 85 || code == 86) return "Schnee";
            if (code >= 95) return "Gewitter";
            return "Regen";
        }
        // Portuguese changes its wording for day and night only on code 0.
        if (code == 0) return isDay ? "Céu limpo" : "Noite limpa";
        if (code == 1) return "Poucas nuvens";
        if (code == 2) return "Parcialmente nublado";
        if (code == 3) return "Nublado";
        if (code == 45 || code == 48) return "Neblina";
        if (code >= 51 && code <= 57) return "Garoa";
        if (code == 65 || code == 67 || code == 82) return "Chuva forte";
        if ((code >= 71 && code <= 77) || code == 85 || code == 86) return "Neve";
        if (code >= 95) return "Tempestade";
        return "Chuva";
    }
}
