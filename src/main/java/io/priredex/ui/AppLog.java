package io.priredex.ui;

import android.util.Log;

/**
 * Logcat under the app's own tag, so its lines can be filtered out of the
 * system buffer.
 */
final class AppLog {

    private AppLog() {}

    /**
     * Logs at info level under a fixed tag.
     */
    static void i(String message) {
        Log.i("PrireDex-UI", message);
    }
}
