package io.priredex.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

/** Home screen, drawn and run by {@link HomeView}. */
public class HomeActivity extends Activity {

    private HomeView home;
    /**
     * Captured when the screen is built, so onResume can tell whether settings changed while it
     * was away.
     */
    private int prefsVersion = Prefs.version;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        Ui.init(this);
        home = new HomeView(this);
        setContentView(home);
        // The home view draws the whole screen itself, so the window background is removed.
        getWindow().setBackgroundDrawable(null);
        openFrom(getIntent());
    }

    @Override
    protected void onResume() {
        super.onResume();
        TvConfig.apply(this);
        // The home data learns of the change before recreate(); the view is not resumed here
        // because it is about to be rebuilt.
        if (prefsVersion != Prefs.version) {   // settings changed since this screen was built
            prefsVersion = Prefs.version;
            HomeData.get(this).settingsChanged();
            recreate();
        } else if (home != null) home.resume();
    }

    @Override
    protected void onPause() {
        if (home != null) home.pause();
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent reaching an existing home screen resets it before any requested screen
        // opens on top.
        if (home != null) home.reset(true);   // start fresh
        openFrom(intent);
    }

    /** Opens the screen that the intent's "open" extra asks for. */
    private void openFrom(Intent intent) {
        String target = intent == null ? null : intent.getStringExtra("open");
        if (target == null) return;
        // Removing the extra keeps a recreate() from opening the same screen a second time.
        intent.removeExtra("open");   // handle the request only once
        if (target.equals("explore")) RemoteKeys.run(this, "tmdb:explore");
        else if (target.equals("watchlist")) RemoteKeys.run(this, "tmdb:watchlist");
    }

    @Override
    protected void onDestroy() {
        if (home != null) home.destroy();
        super.onDestroy();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The remote's own buttons first, then the home screen's keys; anything neither claims
        // keeps the system's normal handling.
        if (RemoteKeys.onKey(this, event)) return true;
        if (home != null && home.onKey(event)) return true;
        return super.dispatchKeyEvent(event);
    }
}
