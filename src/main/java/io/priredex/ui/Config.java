package io.priredex.ui;

/**
 * User-settable constants.
 *
 * <p>{@link #TMDB_KEY} is left empty; paste a TMDB API key in to enable lookups there.
 */
final class Config {

    /** TMDB API key. Empty by default; paste your own. */
    static final String TMDB_KEY = "";

    /** Weather location. */
    static final String LATITUDE = "-22.9068";
    static final String LONGITUDE = "-43.1729";
    static final String CITY = "Rio de Janeiro";

    /** ISO 4217 currency code. */
    static final String CURRENCY = "BRL";

    /** Whether crypto prices are shown. */
    static final boolean SHOW_CRYPTO = false;

    /** "C" or "F". */
    static final String TEMPERATURE = "C";

    /** Region for TMDB lookups (ISO 3166-1), e.g. "BR". */
    static final String TMDB_REGION = "BR";

    /**
     * TMDB locale: "auto" means the device UI language.
     */
    static final String LANGUAGE = "auto";

    /** Whether the Assistant is disabled. Off by default. */
    static final boolean DISABLE_ASSISTANT = false;

    private Config() {}
}
