package io.priredex.ui;

import android.app.Activity;

/** Home's settings screen; its items are still to come. */
public class SettingsActivity extends Activity {
}
