package io.priredex.ui;

import android.app.Activity;
import android.content.Intent;

/** One season of a show; its episode list is still to come. */
public class SeasonActivity extends Activity {

    static void open(Activity activity, int showId, int season, String showName) {
        activity.startActivity(new Intent(activity, SeasonActivity.class)
                .putExtra("show", showId).putExtra("season", season).putExtra("name", showName));
    }
}
