package io.priredex.ui;

import android.app.Application;

/**
 * Process entry point. Sets up {@link Prefs} and {@link Tmdb} before any
 * Activity or Service constructor runs, so those classes can read their state in
 * their own initialisers.
 */
public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Prefs goes before Tmdb, and both run before any Activity, Service or provider can ask
        // for their state.
        Prefs.init(this);
        Tmdb.init(this);
    }

    /** Shed decoded caches once the UI is hidden or memory runs lower still. */
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Trim levels rise as memory tightens, so this also covers every lower-memory level above
        // UI_HIDDEN.
        if (level >= TRIM_MEMORY_UI_HIDDEN) {
            Images.trim();
            Tmdb.trimMemory();
            Recs.trimLoaded();
        }
    }
}
