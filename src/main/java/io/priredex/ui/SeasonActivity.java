package io.priredex.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** One season of a show: its episodes, each with Seen and, when signed in, a rating. */
public class SeasonActivity extends Activity {

    private static final String SHOW = "show", SEASON = "season", NAME = "name";

    private float scale;
    private int showId, season;
    private LinearLayout content;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean stopped;

    static void open(Activity activity, int showId, int season, String showName) {
        activity.startActivity(new Intent(activity, SeasonActivity.class)
                .putExtra(SHOW, showId).putExtra(SEASON, season).putExtra(NAME, showName));
    }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        Ui.init(this);
        scale = TvUi.k(this);
        showId = getIntent().getIntExtra(SHOW, 0);
        season = getIntent().getIntExtra(SEASON, 0);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(TvUi.BG);
        TvUi.Scroll scroll = new TvUi.Scroll(this);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setClipChildren(false);
        content.setPadding(Math.round(scale * 96f), Math.round(scale * 80f), Math.round(scale * 96f), Math.round(scale * 80f));
        content.setClipToPadding(false);
        TextView loading = TvUi.text(this, scale, 30, Ui.regular, TvUi.DIM);
        loading.setText(Ui.tr("Carregando…", "Loading…"));
        content.addView(loading);
        scroll.addView(content);
        root.addView(scroll, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);
        new Thread(() -> {
            try {
                JSONObject o = Tmdb.get("/tv/" + showId + "/season/" + season);
                main.post(() -> {
                    if (!isFinishing()) show(o);
                });
            } catch (Exception e) {
                main.post(() -> loading.setText(
                        Ui.tr("Não deu para abrir esta temporada: ", "Couldn't open this season: ") + e.getMessage()));
            }
        }).start();
    }

    private void show(JSONObject o) {
        content.removeAllViews();
        TextView showName = TvUi.text(this, scale, 28, Ui.medium, TvUi.DIM);
        showName.setText(getIntent().getStringExtra(NAME));
        content.addView(showName);
        TextView title = TvUi.text(this, scale, 68, Ui.displaySemibold, TvUi.INK);
        title.setText(o.optString(NAME));
        content.addView(title);
        JSONArray episodes = o.optJSONArray("episodes");
        List<String> facts = new ArrayList<>();
        String aired = o.optString("air_date");
        if (aired.length() >= 4 && !"null".equals(aired)) facts.add(PersonActivity.date(aired));
        if (episodes != null) facts.add(episodes.length() + " " + Ui.tr("episódios", "episodes"));
        TextView meta = TvUi.text(this, scale, 27, Ui.medium, TvUi.DIM);
        meta.setText(TextUtils.join("  ·  ", facts));
        meta.setPadding(0, Math.round(scale * 12f), 0, Math.round(scale * 16f));
        content.addView(meta);
        String overview = o.optString("overview");
        if (!overview.isEmpty()) {
            TextView about = TvUi.text(this, scale, 26, Ui.regular, TvUi.DIM);
            about.setText(overview);
            about.setMaxLines(4);
            about.setEllipsize(TextUtils.TruncateAt.END);
            content.addView(about);
        }
        for (int i = 0; episodes != null && i < episodes.length(); i++) content.addView(episode(episodes.optJSONObject(i)));
        if (content.findFocus() == null) content.requestFocus();
    }

    /** One episode: its still, then number and name, date and runtime, overview and buttons. */
    private LinearLayout episode(JSONObject e) {
        int number = e.optInt("episode_number");
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(0, Math.round(scale * 40f), 0, 0);
        ImageView still = new ImageView(this);
        still.setScaleType(ImageView.ScaleType.CENTER_CROP);
        still.setBackground(TvUi.round(TvUi.CARD, 16 * scale));
        still.setClipToOutline(true);
        String path = e.optString("still_path");
        Images.load(still, path.isEmpty() || "null".equals(path) ? null : "https://image.tmdb.org/t/p/w300" + path);
        row.addView(still, new LinearLayout.LayoutParams(Math.round(scale * 320f), Math.round(scale * 180f)));
        LinearLayout info = new LinearLayout(this);
        info.setOrientation(LinearLayout.VERTICAL);
        info.setPadding(Math.round(scale * 36f), 0, 0, 0);
        TextView name = TvUi.text(this, scale, 32, Ui.semibold, TvUi.INK);
        name.setText(number + ". " + e.optString(NAME));
        info.addView(name);
        List<String> facts = new ArrayList<>();
        String aired = e.optString("air_date");
        if (aired.length() >= 4 && !"null".equals(aired)) facts.add(PersonActivity.date(aired));
        int runtime = e.optInt("runtime");
        if (runtime > 0) facts.add(runtime + " min");
        TextView meta = TvUi.text(this, scale, 24, Ui.medium, TvUi.DIM);
        meta.setText(TextUtils.join("  ·  ", facts));
        info.addView(meta);
        TextView overview = TvUi.text(this, scale, 24, Ui.regular, TvUi.DIM);
        overview.setText(e.optString("overview"));
        overview.setMaxLines(3);
        overview.setEllipsize(TextUtils.TruncateAt.END);
        info.addView(overview);
        TvUi.Flow actions = new TvUi.Flow(this, Math.round(20 * scale), Math.round(20 * scale));
        actions.setPadding(Math.round(14 * scale), Math.round(16 * scale), 0, 0);
        TextView seen = TvUi.button(this, scale, "", null);
        seen.setOnClickListener(v -> {
            Tmdb.setEpisodeSeen(this, showId, season, number, !Tmdb.episodeSeen(this, showId, season, number));
            seenLabel(seen, number);
        });
        seenLabel(seen, number);
        actions.addView(seen);
        if (Tmdb.signedIn(this)) actions.addView(TvUi.button(this, scale, "★  " + Ui.tr("Avaliar", "Rate"),
                v -> rate((TextView) v, number, e.optString(NAME))));
        info.addView(actions);
        row.addView(info, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        return row;
    }

    private void seenLabel(TextView button, int episode) {
        button.setText(Tmdb.episodeSeen(this, showId, season, episode)
                ? "✓  " + Ui.tr("Assistido", "Seen") : Ui.tr("Já assisti", "I've seen it"));
    }

    private void rate(TextView button, int episode, String name) {
        // Index 0 is "★ 10" and index 9 is "★ 1", so a chosen index maps to the score 10 - which.
        String[] options = new String[10];
        for (int i = 0; i < 10; i++) options[i] = "★ " + (10 - i);
        new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle(Ui.tr("Sua nota para ", "Your rating for ") + name)
                .setItems(options, (dialog, which) -> new Thread(() -> {
                    try {
                        Tmdb.rateEpisode(this, showId, season, episode, 10 - which);
                        main.post(() -> button.setText("★  " + Ui.tr("Sua nota: ", "Your rating: ") + (10 - which)));
                    } catch (Exception e) {
                        main.post(() -> Toast.makeText(this, Ui.tr("Não deu para salvar a nota: ",
                                "Couldn't save the rating: ") + e.getMessage(), Toast.LENGTH_LONG).show());
                    }
                }).start())
                .show();
    }

    @Override protected void onStop() {
        super.onStop();
        stopped = true;
        TvUi.releaseImages(getWindow().getDecorView());
    }

    @Override protected void onStart() {
        super.onStart();
        if (stopped) TvUi.restoreImages(getWindow().getDecorView());
        stopped = false;
    }
}
