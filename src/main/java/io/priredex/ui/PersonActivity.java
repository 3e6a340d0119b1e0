/*
 * Shows a TMDB person page. A loading label appears at once, and a background thread fetches the
 * person with combined credits, plus an English biography when the localized one is empty. The
 * result is posted to the main thread, where show rebuilds the content column. show builds a
 * header of photo, name, a facts line and the biography, then adds credit rows filled by collect,
 * which orders credits by popularity and drops entries with no poster or ones already seen.
 * Tapping a credit opens DetailActivity with its kind and id, and onStop and onStart release and
 * restore the window's images across a real stop.
 */
package io.priredex.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pagina de uma pessoa do TMDB: foto, dados, biografia e creditos, tudo clicavel pra abrir o titulo.
 */
public class PersonActivity extends Activity {
    private static final String ID = "id";

    private float scale;
    private LinearLayout content;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean stopped;

    /**
     * A context that is not an Activity has no task to join, so FLAG_ACTIVITY_NEW_TASK is needed
     * for startActivity to work from it.
     */
    static void open(Context context, int personId) {
        Intent intent = new Intent(context, PersonActivity.class).putExtra(ID, personId);
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        Ui.init(this);
        scale = TvUi.k(this);
        // A missing extra yields 0, which is still requested as /person/0; if that request fails,
        // the error text is shown.
        int personId = getIntent().getIntExtra(ID, 0);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(TvUi.BG);
        TvUi.Scroll scroll = new TvUi.Scroll(this);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setClipChildren(false);
        content.setPadding(Math.round(scale * 96f), Math.round(scale * 80f), 0, Math.round(scale * 80f));
        content.setClipToPadding(false);
        TextView loading = TvUi.text(this, scale, 30, Ui.regular, TvUi.DIM);
        loading.setText(Ui.tr("Carregando…", "Loading…"));
        content.addView(loading);
        scroll.addView(content);
        root.addView(scroll, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
        ));
        setContentView(root);
        // Network calls run off the main thread, and every view change is posted back through
        // main.
        new Thread(() -> {
            try {
                JSONObject person = Tmdb.get("/person/" + personId + "?append_to_response=combined_credits");
                // Falls back to the English biography when the localized one is empty.
                String biography = person.optString("biography");
                if (biography.isEmpty()) {
                    biography = Tmdb.get("/person/" + personId + "?language=en-US")
                            .optString("biography");
                }
                final String biographyOut = biography;
                // The isFinishing check drops results that arrive after the activity has started
                // closing.
                main.post(() -> {
                    if (!isFinishing()) show(person, biographyOut);
                });
            } catch (Exception e) {
                // On failure the loading label stays and shows the exception message. show is
                // never called, so the label is not removed.
                main.post(() -> loading.setText(
                        Ui.tr("Não deu para abrir esta pessoa: ", "Couldn't open this person: ")
                                + e.getMessage()
                ));
            }
        }).start();
    }

    private void show(JSONObject person, String biography) {
        // Removes the loading label. The header becomes child 0 and the credit rows follow it,
        // which the focus step at the end relies on.
        content.removeAllViews();
        // Cabecalho: foto + nome, datas e bio.
        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        ImageView photo = new ImageView(this);
        photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
        photo.setBackground(TvUi.round(TvUi.CARD, 20 * scale));
        photo.setClipToOutline(true);
        String path = person.optString("profile_path");
        // optString returns the literal "null" for a JSON null, so both that and an empty path
        // load null, which leaves the photo blank.
        Images.load(photo, path.isEmpty() || "null".equals(path)
                ? null
                : Tmdb.POSTER + path);
        header.addView(photo, new LinearLayout.LayoutParams(
                Math.round(scale * 300f), Math.round(scale * 450f)
        ));
        LinearLayout info = new LinearLayout(this);
        info.setOrientation(LinearLayout.VERTICAL);
        info.setPadding(Math.round(scale * 56f), 0, Math.round(scale * 96f), 0);
        TextView name = TvUi.text(this, scale, 68, Ui.displaySemibold, TvUi.INK);
        name.setText(person.optString("name"));
        info.addView(name);
        List<String> facts = new ArrayList<>();
        String job = person.optString("known_for_department");
        if (!job.isEmpty()) facts.add(department(job));
        String born = person.optString("birthday");
        // The length check rejects empty dates before date reformats them, and the literal "null"
        // is rejected as it is for the photo path.
        if (born.length() >= 4 && !"null".equals(born)) {
            facts.add(Ui.tr("Nascimento: ", "Born: ") + date(born));
        }
        String birthPlace = person.optString("place_of_birth");
        if (!birthPlace.isEmpty() && !"null".equals(birthPlace)) facts.add(birthPlace);
        String died = person.optString("deathday");
        if (died.length() >= 4 && !"null".equals(died)) {
            facts.add(Ui.tr("Morte: ", "Died: ") + date(died));
        }
        TextView meta = TvUi.text(this, scale, 27, Ui.medium, TvUi.DIM);
        meta.setText(TextUtils.join("  ·  ", facts));
        meta.setPadding(0, Math.round(scale * 16f), 0, Math.round(scale * 20f));
        info.addView(meta);
        TextView bio = TvUi.text(this, scale, 26, Ui.regular, TvUi.DIM);
        bio.setText(biography.isEmpty()
                ? Ui.tr("Sem biografia no TMDB.", "No biography on TMDB.")
                : biography);
        bio.setMaxLines(9);
        bio.setEllipsize(TextUtils.TruncateAt.END);
        bio.setLineSpacing(8 * scale, 1f);
        info.addView(bio);
        // Zero width with weight 1 lets the text column take all the width left beside the
        // fixed-size photo.
        header.addView(info, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        content.addView(header);
        // Creditos, do mais conhecido pro menos; so o que tem poster, sem repetir titulo.
        JSONObject credits = person.optJSONObject("combined_credits");
        List<Tmdb.Title> movies = new ArrayList<>();
        List<Tmdb.Title> shows = new ArrayList<>();
        List<Tmdb.Title> crew = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        // seen is shared by both calls, so a title already listed from cast is skipped in the crew
        // row. Crew passes the same list twice, so every crew credit lands in one row whatever its
        // kind.
        collect(credits == null ? null : credits.optJSONArray("cast"), movies, shows, seen);
        collect(credits == null ? null : credits.optJSONArray("crew"), crew, crew, seen);
        TvUi.OnTitle open = title -> DetailActivity.open(this, title.kind, title.id);
        if (!movies.isEmpty()) {
            content.addView(TvUi.row(this, scale, Ui.tr("Filmes", "Movies"), movies,
                    open, null, Math.round(scale * 96f)));
        }
        if (!shows.isEmpty()) {
            content.addView(TvUi.row(this, scale, Ui.tr("Séries", "Shows"), shows,
                    open, null, Math.round(scale * 96f)));
        }
        if (!crew.isEmpty()) {
            content.addView(TvUi.row(this, scale,
                    Ui.tr("Por trás das câmeras", "Behind the camera"), crew,
                    open, null, Math.round(scale * 96f)));
        }
        // Child 1 is the first credit row. When no row was added, there is nothing besides the
        // header to focus.
        if (content.findFocus() == null && content.getChildCount() > 1) {
            content.getChildAt(1).requestFocus();
        }
    }

    private static void collect(JSONArray credits, List<Tmdb.Title> movies,
                                List<Tmdb.Title> shows, Set<String> seen) {
        if (credits == null) return;
        // Ordena por popularidade, do maior pro menor.
        List<JSONObject> items = new ArrayList<>();
        for (int i = 0; i < credits.length(); i++) items.add(credits.optJSONObject(i));
        // Credits are sorted by descending popularity before filtering, so each row starts with
        // the best-known titles. For example, popularities 3.1, 9.0 and 5.2 come out as 9.0, 5.2,
        // 3.1.
        items.sort((a, b) -> Double.compare(b.optDouble("popularity"), a.optDouble("popularity")));
        for (JSONObject item : items) {
            String kind = item.optString("media_type");
            String poster = item.optString("poster_path");
            if (poster.isEmpty() || "null".equals(poster)) continue;
            // Set.add returns false for a repeat, so a key such as movie:603 is added only once.
            if (!seen.add(kind + ":" + item.optInt("id"))) continue;
            // Any media_type other than movie is treated as a show, which reads first_air_date and
            // name instead of release_date and title.
            boolean movie = kind.equals("movie");
            String date = item.optString(movie ? "release_date" : "first_air_date");
            (movie ? movies : shows).add(new Tmdb.Title(kind, item.optInt("id"),
                    item.optString(movie ? "title" : "name"), poster, "",
                    date.length() >= 4 ? date.substring(0, 4) : "", item.optDouble("vote_average")));
            // The check uses the combined size of both lists, so the cast loop stops once there
            // are 81 entries. For crew both parameters are the same list, so its size is counted
            // twice and the loop stops at 41 entries.
            if (movies.size() + shows.size() > 80) break; // teto de creditos
        }
    }

    private static String department(String job) {
        switch (job) {
            case "Acting":
                return Ui.tr("Atuação", "Acting");
            case "Directing":
                return Ui.tr("Direção", "Directing");
            case "Writing":
                return Ui.tr("Roteiro", "Writing");
            case "Production":
                return Ui.tr("Produção", "Production");
            // A department without a mapping is shown exactly as TMDB sent it.
            default:
                return job;
        }
    }

    static String date(String iso) {
        // For example, 1962-07-03 becomes 03/07/1962. Anything that does not split into three
        // dash-separated parts, such as 1962, is returned unchanged.
        String[] parts = iso.split("-");
        return parts.length == 3 ? parts[2] + "/" + parts[1] + "/" + parts[0] : iso;
    }

    @Override protected void onStop() {
        super.onStop();
        // Marks the stop so that onStart restores images only after a real stop, not on the first
        // start.
        stopped = true;
        TvUi.releaseImages(getWindow().getDecorView());
    }

    @Override protected void onStart() {
        super.onStart();
        if (stopped) TvUi.restoreImages(getWindow().getDecorView());
        stopped = false;
    }
}
