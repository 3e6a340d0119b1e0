/*
 * Shows the detail screen for a movie or series. open() starts the activity with a kind and id,
 * and sends people to their own screen. onCreate builds a scrolling layout with a loading line,
 * then fetches the title, its collection, reviews and account state on a worker thread. It posts
 * the result to the main thread, where show() replaces the loading line with the info line, action
 * buttons, provider chips and rows. The fields inList, favorite, myRating and title are filled by
 * that load and read by labels(), which the actions re-run to refresh button text. Provider chips
 * are kept in chipNotes so that linksKnown() can rewrite their captions when the deep-link lookup
 * returns.
 */
package io.priredex.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Tela de detalhes: funciona pra filmes e séries.
 *  Mostra elenco/temporadas/recomendados como linhas, e a lista de plataformas reais. */
public class DetailActivity extends Activity {

    /**
     * Intent extra keys: open() writes them and onCreate reads them back, so the two sides must
     * use the same constants.
     */
    private static final String KIND = "kind";
    private static final String ID = "id";

    /**
     * Entry point for any title. kind becomes the first path segment of the detail request (for
     * example "movie"). A "person" kind is rerouted before any intent is built, so this activity
     * never receives one.
     */
    static void open(Context c, String kind, int id) {
        // Pessoas têm a própria tela (PersonActivity)
        if ("person".equals(kind)) { PersonActivity.open(c, id); return; }
        Intent i = new Intent(c, DetailActivity.class).putExtra(KIND, kind).putExtra(ID, id);
        // startActivity from a context that is not an Activity requires NEW_TASK, otherwise
        // Android rejects the launch.
        if (!(c instanceof Activity)) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);   // aberto fora de uma Activity
        c.startActivity(i);
    }

    private String kind;
    private int id;
    /**
     * Layout multiplier from TvUi.k. Pixel sizes below are design values multiplied by this and
     * rounded, e.g. 96 * scale.
     */
    private float scale;
    /**
     * Set in onStop, so onStart restores images only after a real stop and not on the first start.
     */
    private boolean stopped;
    /**
     * Handler on the main looper. Worker threads post their view changes and toasts through it.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    private LinearLayout content;
    /**
     * Filled in show() and later handed to Continue.opened when the user starts watching.
     */
    private int runtime;                 // duração em minutos (filmes e episódios)
    /**
     * Account state loaded in onCreate and flipped by the toggle actions. labels() turns these
     * into button text.
     */
    private boolean inList, favorite;
    /**
     * 0 means no rating. rate() adds the remove option only when this is above 0.
     */
    private int myRating;
    /**
     * favButton and rateButton stay null when not signed in, which is why labels() checks only
     * those two for null.
     */
    private TextView listButton, favButton, seenButton, rateButton;
    /**
     * Null until show() runs. The toggle actions and watch() check it, so a click before the data
     * arrives does nothing to the account.
     */
    private Tmdb.Title title;            // este título, pronto pros dialogs
    // [package, linha de texto, tipo de oferta] de cada chip com app: o link específico do
    // título chega depois e então a linha passa a dizer que abre o título no app
    private final List<Object[]> chipNotes = new ArrayList<>();

    /**
     * Builds the view tree synchronously with a loading line, then loads data on a worker thread.
     * The loading TextView exists before any request, so the error path can write its message into
     * it.
     */
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        Ui.init(this);
        scale = TvUi.k(this);

        // id falls back to 0 when the extra is missing, and the request is still made with that
        // value.
        kind = getIntent().getStringExtra(KIND);
        id = getIntent().getIntExtra(ID, 0);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(TvUi.BG);

        // fundo: a arte horizontal do título, escurecida pra o texto aparecer em cima
        ImageView backdrop = new ImageView(this);
        backdrop.setScaleType(ImageView.ScaleType.CENTER_CROP);
        backdrop.setAlpha(0.55f);
        root.addView(backdrop, new FrameLayout.LayoutParams(-1, -1));
        View shade = new View(this);
        shade.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xF20B0D12, 0xB30B0D12, 0x330B0D12}));
        root.addView(shade, new FrameLayout.LayoutParams(-1, -1));

        TvUi.Scroll scroll = new TvUi.Scroll(this);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setClipChildren(false);
        // Right padding is 0. The flows below add their own right padding of 96, so rows can run
        // to the screen edge.
        content.setPadding(Math.round(96 * scale), Math.round(90 * scale), 0, Math.round(80 * scale));
        content.setClipToPadding(false);

        TextView loading = TvUi.text(this, scale, 30, Ui.regular, TvUi.DIM);
        loading.setText(Ui.tr("Carregando…", "Loading…"));
        content.addView(loading);
        scroll.addView(content);
        root.addView(scroll, new FrameLayout.LayoutParams(-1, -1));
        setContentView(root);

        // All network calls in onCreate happen on this thread. Only finished results cross to the
        // main thread through main.post.
        new Thread(() -> {
            try {
                // providers, recomendados, vídeos, resenhas e keywords vêm na mesma chamada
                String extra = "movie".equals(kind) ? "release_dates,credits" : "content_ratings,aggregate_credits";
                JSONObject o = Tmdb.get("/" + kind + "/" + id
                        + "?append_to_response=watch/providers,recommendations,videos,reviews,keywords," + extra);
                // filme de coleção: busca na mesma hora pra montar a linha de irmãos
                JSONObject coll = null;
                // optJSONObject gives null for a movie outside any collection and for a series, so
                // the extra request is skipped. A failed collection request leaves coll null, and
                // show() then adds no collection row.
                JSONObject belongsTo = o.optJSONObject("belongs_to_collection");
                if (belongsTo != null) {
                    try { coll = Tmdb.get("/collection/" + belongsTo.getInt("id")); }
                    catch (Exception ignored) {}
                }
                // Either level of the reviews object can be absent, so reviews may be null here.
                JSONArray reviews = o.optJSONObject("reviews") == null ? null
                        : o.optJSONObject("reviews").optJSONArray("results");
                // sem resenhas na resposta: busca as em inglês
                if (reviews == null || reviews.length() == 0) {
                    try {
                        // This second request runs only when the appended reviews are missing or
                        // empty. A failure is swallowed and reviews keeps its earlier value,
                        // possibly null.
                        JSONObject en = Tmdb.get("/" + kind + "/" + id + "/reviews?language=en-US");
                        reviews = en.optJSONArray("results");
                    } catch (Exception ignored) {}
                }
                // com conta, a lista vem do estado da conta; sem conta, do que está salvo aqui
                JSONObject st = Tmdb.states(this, kind, id);
                // st supplies favorite and rating in both cases. Only the list flag switches
                // source between the account state and local storage.
                boolean inList = Tmdb.signedIn(this)
                        ? st.optBoolean("watchlist")
                        : Tmdb.inWatchlist(this, kind, id);
                // Effectively-final copies, so the posted lambda can capture them.
                JSONObject collection = coll;
                JSONArray reviewsF = reviews;
                main.post(() -> {
                    // The activity may have been closed while loading. In that case nothing is
                    // applied to its views.
                    if (isFinishing()) return;
                    this.inList = inList;
                    this.favorite = st.optBoolean("favorite");
                    this.myRating = Tmdb.ratingOf(st);
                    String back = o.optString("backdrop_path");
                    // A missing backdrop path arrives as an empty string, and a JSON null as the
                    // text "null" (org.json's optString). Both are mapped to no image.
                    Images.load(backdrop, back.isEmpty() || "null".equals(back) ? null
                            : Tmdb.BACKDROP + back);
                    show(o, collection, reviewsF);
                });
            } catch (Exception e) {
                // Any exception thrown in the try, including the account-state lookup, ends here.
                // The message is appended to the loading text and show() is not called.
                main.post(() -> loading.setText(
                        Ui.tr("Não deu para abrir este título: ", "Couldn't open this title: ")
                        + e.getMessage()));
            }
        }).start();
    }

    /**
     * Runs on the main thread after the load. It clears the loading line and adds the sections top
     * to bottom in reading order. The fields it sets (title, runtime, the buttons) are what later
     * actions rely on.
     */
    private void show(JSONObject o, JSONObject collection, JSONArray reviews) {
        content.removeAllViews();
        boolean movie = kind.equals("movie");
        String name = o.optString(movie ? "title" : "name");
        String firstAir = o.optString(movie ? "release_date" : "first_air_date");
        // The year is the first four characters of the date, e.g. "2019-05-24" gives "2019". A
        // shorter or empty date gives no year.
        String year = firstAir.length() >= 4 ? firstAir.substring(0, 4) : "";
        // Built once here, so the dialogs, the account actions and watch() all share the same
        // Title.
        title = new Tmdb.Title(kind, id, name, o.optString("poster_path"),
                o.optString("backdrop_path"), year, o.optDouble("vote_average"));

        TextView titleView = TvUi.text(this, scale, 72, Ui.displaySemibold, TvUi.INK);
        titleView.setText(name);
        titleView.setMaxWidth(Math.round(1300 * scale));
        content.addView(titleView);

        // Ficha: "Classificação  ·  Tipo  ·  Ano  ·  Gêneros  ·  Duração  ·  N temporadas  ·  ★ nota"
        java.util.List<String> info = new ArrayList<>();
        // Empty when the region has no rating; the info line then starts with the type.
        String cert = certification(o);
        if (!cert.isEmpty()) info.add(cert);
        info.add(movie ? Ui.tr("Filme", "Movie") : Ui.tr("Série", "Show"));
        if (!year.isEmpty()) info.add(year);
        JSONArray genres = o.optJSONArray("genres");
        // At most three genres. The loop condition also covers a missing genres array.
        for (int i = 0; genres != null && i < genres.length() && i < 3; i++)
            info.add(genres.optJSONObject(i).optString("name"));
        // Duração: o tempo de UMA sessão (filme ou episódio); só aparece na ficha dos filmes
        runtime = o.optInt("runtime");
        // For a series, the first episode_run_time entry is used, else the last aired episode's
        // runtime, else 0.
        if (!movie) {
            JSONArray runtimes = o.optJSONArray("episode_run_time");
            runtime = runtimes != null && runtimes.length() > 0 ? runtimes.optInt(0)
                    : o.optJSONObject("last_episode_to_air") == null ? 0
                    : o.optJSONObject("last_episode_to_air").optInt("runtime");
        }
        // Formatting examples: 135 gives "2 h 15 min", 120 gives "2 h 0 min", and 45 gives "45
        // min".
        if (movie && runtime > 0)
            info.add((runtime >= 60 ? (runtime / 60) + " h " + (runtime % 60) : "" + runtime) + " min");
        // Temporadas entram na ficha das séries: "4 temporadas · ★ 8,7 (1234)"
        int seasonCount = o.optInt("number_of_seasons");
        // A zero or missing season count adds nothing to the line.
        if (!movie && seasonCount > 0)
            info.add(seasonCount == 1 ? Ui.tr("1 temporada", "1 season")
                    : seasonCount + Ui.tr(" temporadas", " seasons"));
        double rating = o.optDouble("vote_average");
        // A missing average comes back as NaN from optDouble, and NaN fails the > 0 test just as 0
        // does, so no star appears. 8.66 with 1234 votes formats as "★ 8.7 (1234)", using Ui.PT's
        // decimal separator.
        if (rating > 0)
            info.add(String.format(Ui.PT, "★ %.1f (%d)", rating, o.optInt("vote_count")));
        TextView infoView = TvUi.text(this, scale, 28, Ui.medium, TvUi.DIM);
        // Parts are joined with a spaced dot, e.g. "12+  ·  Movie  ·  2019  ·  Drama  ·  2 h 15
        // min  ·  ★ 8.7 (1234)".
        infoView.setText(TextUtils.join("  ·  ", info));
        infoView.setPadding(0, Math.round(18 * scale), 0, 0);
        content.addView(infoView);

        // Diretor (filme) · Criado por / Emissora (série)
        String people = people(o, movie);
        if (!people.isEmpty()) {
            TextView row = TvUi.text(this, scale, 25, Ui.regular, TvUi.DIM);
            row.setText(people);
            row.setPadding(0, Math.round(10 * scale), 0, 0);
            content.addView(row);
        }
        // Próximo episódio (em andamento) · Encerrada / Cancelada (acabou)
        String status = status(o, movie);
        if (!status.isEmpty()) {
            TextView statusView = TvUi.text(this, scale, 25, Ui.medium, TvUi.ACCENT);
            statusView.setText(status);
            statusView.setPadding(0, Math.round(10 * scale), 0, 0);
            content.addView(statusView);
        }

        String tagline = o.optString("tagline");
        if (!tagline.isEmpty()) {
            TextView tag = TvUi.text(this, scale, 28, Ui.medium, TvUi.INK);
            tag.setText(tagline);
            tag.setPadding(0, Math.round(22 * scale), 0, 0);
            content.addView(tag);
        }
        String overview = o.optString("overview");
        if (!overview.isEmpty()) {
            TextView ov = TvUi.text(this, scale, 27, Ui.regular, TvUi.DIM);
            ov.setText(overview);
            ov.setMaxWidth(Math.round(1150 * scale));
            ov.setMaxLines(5);
            ov.setEllipsize(TextUtils.TruncateAt.END);
            ov.setLineSpacing(8 * scale, 1f);
            ov.setPadding(0, Math.round(16 * scale), 0, 0);
            content.addView(ov);
        }

        // providers da região
        JSONObject providers = null;
        // Providers are keyed by region code. A title with no entry for Tmdb.REGION leaves
        // providers null, and both firstApp and whereToWatch accept null.
        JSONObject wp = o.optJSONObject("watch/providers");
        if (wp != null && wp.optJSONObject("results") != null)
            providers = wp.optJSONObject("results").optJSONObject(Tmdb.REGION);
        // primeiro provedor com app na TV, pro botão "Assistir em"
        String[] primary = firstApp(providers);   // [package, nome do serviço]

        // ── botões de ação ──
        TvUi.Flow actions = new TvUi.Flow(this, Math.round(20 * scale), Math.round(20 * scale));
        actions.setPadding(Math.round(14 * scale), Math.round(36 * scale), Math.round(96 * scale), Math.round(16 * scale));
        // The watch button exists only when firstApp found a provider with an app package. It
        // opens that package through watch().
        if (primary != null) actions.addView(TvUi.button(this, scale,
                "▶  " + Ui.tr("Assistir em ", "Watch on ") + primary[1],
                v -> watch(primary[0])));
        // The list and seen buttons are created with empty text; labels() below fills them in.
        actions.addView(listButton = TvUi.button(this, scale, "", v -> toggleList()));
        actions.addView(seenButton = TvUi.button(this, scale, "", v -> toggleSeen()));
        // favoritar e nota existem na conta TMDb: sem conta eles nem aparecem
        if (Tmdb.signedIn(this)) {
            actions.addView(favButton = TvUi.button(this, scale, "", v -> toggleFavorite()));
            actions.addView(rateButton = TvUi.button(this, scale, "", v -> rate()));
            // adicionar a listas só para filmes
            if (movie) actions.addView(TvUi.button(this, scale, "≡  " + Ui.tr("Lista", "List"), v -> addToList()));
        }
        // trailer() returns null when there is no YouTube trailer, and then no trailer button is
        // added.
        String trailer = trailer(o);
        if (trailer != null)
            actions.addView(TvUi.button(this, scale, Ui.tr("Trailer", "Trailer"), v -> playTrailer(trailer)));
        content.addView(actions, new LinearLayout.LayoutParams(-1, -2));
        // This must run after the buttons are created, because labels() dereferences listButton
        // and seenButton without checks.
        labels();

        // plataformas reais, um chip por provedor; sem app na TV o chip avisa
        content.addView(header(Ui.tr("Onde assistir", "Where to watch")));
        content.addView(whereToWatch(providers), new LinearLayout.LayoutParams(-1, -2));

        // Shared click handler for the cast, collection and recommendation rows. People are
        // rerouted by open() to their own screen.
        TvUi.OnTitle openDetail = t -> DetailActivity.open(this, t.kind, t.id);

        // série: temporadas, cada uma abre a própria tela
        if (!movie) {
            List<Tmdb.Title> seasons = seasons(o);
            if (!seasons.isEmpty()) {
                // Season titles carry the season number as their id, so t.id here is the season
                // number. It is passed along with the series id and name.
                TvUi.OnTitle openSeason = t -> SeasonActivity.open(this, id, t.id, name);
                content.addView(TvUi.row(this, scale, Ui.tr("Temporadas", "Seasons"), seasons, openSeason,
                        () -> GridActivity.show(this,
                                name + " · " + Ui.tr("Temporadas", "Seasons"), seasons, openSeason),
                        Math.round(96 * scale)));
            }
        }

        // elenco ("Ver todos" abre a mesma lista em grade)
        List<Tmdb.Title> cast = cast(o, movie);
        if (!cast.isEmpty())
            content.addView(TvUi.row(this, scale, Ui.tr("Elenco", "Cast"), cast, openDetail,
                    () -> GridActivity.show(this,
                            name + " · " + Ui.tr("Elenco", "Cast"), cast, openDetail),
                    Math.round(96 * scale)));

        // coleção: os outros filmes da mesma saga, em ordem de lançamento, sem "Ver todos"
        if (collection != null) {
            // Years are compared as text, which puts four-digit years in chronological order.
            List<Tmdb.Title> parts = Tmdb.titles(collection, "parts", "movie");
            parts.sort((a, b) -> a.year.compareTo(b.year));
            // A collection with one part or none gives no row.
            if (parts.size() > 1)
                content.addView(TvUi.row(this, scale, collection.optString("name"), parts, openDetail,
                        null, Math.round(96 * scale)));
        }

        // palavras-chave: o tema em tags ("conspiração", "vida após a morte"...). Cada tag
        // abre os títulos com o mesmo tema, pela descoberta com o with_keywords
        View keys = keywords(o, movie);
        if (keys != null) {
            content.addView(header(Ui.tr("Palavras-chave", "Keywords")));
            content.addView(keys, new LinearLayout.LayoutParams(-1, -2));
        }

        // resenhas: as duas primeiras, com a nota do autor quando houver
        if (reviews != null && reviews.length() > 0) {
            content.addView(header(Ui.tr("Resenhas", "Reviews")));
            for (int i = 0; i < reviews.length() && i < 2; i++)
                content.addView(review(reviews.optJSONObject(i)));
        }

        // recomendados
        JSONObject recs = o.optJSONObject("recommendations");
        // Recommendations are parsed with this title's kind. "See all" loads the full
        // recommendations endpoint instead of reusing this page.
        List<Tmdb.Title> similar = recs == null ? new ArrayList<>() : Tmdb.titles(recs, kind);
        if (!similar.isEmpty())
            content.addView(TvUi.row(this, scale, Ui.tr("Você também pode gostar", "You may also like"),
                    similar, openDetail,
                    () -> GridActivity.open(this,
                            Ui.tr("Parecidos com ", "Like ") + name,
                            "/" + kind + "/" + id + "/recommendations", kind),
                    Math.round(96 * scale)));

        // Initial D-pad focus goes to the first action button, which is the watch button when one
        // was added.
        View first = actions.getChildAt(0);
        if (first != null) first.requestFocus();

        // os links dos apps chegam depois; com o mapa, as linhas dos chips dizem que abrem o título
        new Thread(() -> {
            Map<String, String> found = DeepLinks.find(this, kind, id, name);
            main.post(() -> { if (!isFinishing()) linksKnown(found); });
        }).start();
    }

    /** Classificação indicativa da região: "Livre" ou "<idade>+". */
    private String certification(JSONObject o) {
        try {
            if (kind.equals("movie")) {
                JSONArray results = o.getJSONObject("release_dates").getJSONArray("results");
                for (int i = 0; i < results.length(); i++) {
                    JSONObject r = results.getJSONObject(i);
                    if (!Tmdb.REGION.equals(r.optString("iso_3166_1"))) continue;
                    JSONArray rd = r.getJSONArray("release_dates");
                    for (int j = 0; j < rd.length(); j++) {
                        String c = rd.getJSONObject(j).optString("certification");
                        if (!c.isEmpty()) return c.equals("L") ? Ui.tr("Livre", "All ages") : c + "+";
                    }
                }
            } else {
                JSONArray results = o.getJSONObject("content_ratings").getJSONArray("results");
                for (int i = 0; i < results.length(); i++) {
                    JSONObject r = results.getJSONObject(i);
                    if (!Tmdb.REGION.equals(r.optString("iso_3166_1"))) continue;
                    String c = r.optString("rating");
                    // A series returns at the first entry for the region even when its rating is
                    // empty, which yields "".
                    return c.equals("L") ? Ui.tr("Livre", "All ages") : c.isEmpty() ? "" : c + "+";
                }
            }
        } catch (Exception ignored) {}
        return "";
    }

    /** Filme: "Direção: A, B" · Série: "Criação: A, B  ·  Emissora". */
    private static String people(JSONObject o, boolean movie) {
        java.util.List<String> names = new ArrayList<>();
        if (movie) {
            JSONArray crew = o.optJSONObject("credits") == null ? null : o.optJSONObject("credits").optJSONArray("crew");
            for (int i = 0; crew != null && i < crew.length(); i++) {
                JSONObject p = crew.optJSONObject(i);
                // The same name can appear more than once with the Director job, so names already
                // added are skipped.
                if ("Director".equals(p.optString("job")) && !names.contains(p.optString("name")))
                    names.add(p.optString("name"));
            }
            return names.isEmpty() ? "" : Ui.tr("Direção: ", "Directed by ") + TextUtils.join(", ", names);
        }
        JSONArray creators = o.optJSONArray("created_by");
        for (int i = 0; creators != null && i < creators.length(); i++)
            names.add(creators.optJSONObject(i).optString("name"));
        JSONArray networks = o.optJSONArray("networks");
        String network = networks != null && networks.length() > 0
                ? networks.optJSONObject(0).optString("name") : "";
        String creation = names.isEmpty() ? "" : Ui.tr("Criação: ", "Created by ") + TextUtils.join(", ", names);
        // Joining rules: with both parts, "Created by A, B  ·  Network"; with only one part, that
        // part alone; with neither, "".
        return network.isEmpty() ? creation : creation.isEmpty() ? network : creation + "  ·  " + network;
    }

    /** Série em andamento: "Próximo episódio: T3E4 · 22/12". Acabou: "Encerrada"/"Cancelada". */
    private static String status(JSONObject o, boolean movie) {
        if (movie) return "";
        JSONObject next = o.optJSONObject("next_episode_to_air");
        if (next != null) {
            String date = next.optString("air_date");
            // A full ISO date such as "2024-12-22" becomes "22/12". Any other length is shown as
            // received.
            String shown = date.length() == 10 ? date.substring(8) + "/" + date.substring(5, 7) : date;
            // The season and episode numbers default to 0 when absent, e.g. "T3E4".
            return Ui.tr("Próximo episódio: ", "Next episode: ") + "T" + next.optInt("season_number") + "E" + next.optInt("episode_number")
                    + " · " + shown;
        }
        String status = o.optString("status");
        if (status.equals("Ended")) return Ui.tr("Série encerrada", "Ended");
        if (status.equals("Canceled")) return Ui.tr("Série cancelada", "Canceled");
        return "";   // "Returning Series" sem data marcada: não sabemos o quê
    }

    // temporadas da série em ordem; a temporada 0 (especiais) fica sempre por último
    private static List<Tmdb.Title> seasons(JSONObject o) {
        List<Tmdb.Title> out = new ArrayList<>();
        JSONArray ss = o.optJSONArray("seasons");
        for (int i = 0; ss != null && i < ss.length(); i++) {
            JSONObject s = ss.optJSONObject(i);
            int sn = s.optInt("season_number");
            String label = sn == 0 ? Ui.tr("Especiais", "Specials") : Ui.tr("Temporada ", "Season ") + sn;
            String poster = s.optString("poster_path");
            // The label embeds the episode count, e.g. "Season 2 · 10 ep.". A JSON-null poster
            // arrives as the text "null" and becomes empty.
            out.add(new Tmdb.Title("season", sn, label + " · " + s.optInt("episode_count") + Ui.tr(" ep.", " ep."),
                    "null".equals(poster) ? "" : poster, "", "", 0));
        }
        // The comparator puts id 0 after every other season and sorts the rest in ascending order,
        // e.g. 0, 2, 1 becomes 1, 2, 0.
        out.sort((a, b) -> a.id == 0 ? 1 : b.id == 0 ? -1 : Integer.compare(a.id, b.id));
        return out;
    }

    // séries vêm de aggregate_credits (papel do primeiro item de "roles") e filmes de
    // credits (campo character); no máximo 60 pessoas. O papel vai no nome e no subtítulo.
    private static List<Tmdb.Title> cast(JSONObject o, boolean movie) {
        List<Tmdb.Title> out = new ArrayList<>();
        JSONObject credits = o.optJSONObject(movie ? "credits" : "aggregate_credits");
        JSONArray cast = credits == null ? null : credits.optJSONArray("cast");
        // Stops at 60 people even when the cast array is longer.
        for (int i = 0; cast != null && i < cast.length() && out.size() < 60; i++) {
            JSONObject p = cast.optJSONObject(i);
            String value = p.optString("profile_path");
            String roles = movie ? p.optString("character") : roles(p);
            // roles fills the argument that show() fills with the year for other titles.
            out.add(new Tmdb.Title("person", p.optInt("id"),
                    p.optString("name") + (roles.isEmpty() ? "" : " · " + roles),
                    "null".equals(value) ? "" : value, "", roles, 0));
        }
        return out;
    }

    /** O primeiro papel de um ator de série. */
    private static String roles(JSONObject p) {
        JSONArray roles = p.optJSONArray("roles");
        if (roles == null || roles.length() == 0) return "";
        return roles.optJSONObject(0).optString("character");
    }

    /** Tags de palavra-chave; cada uma abre a lista de títulos com aquele tema. null = sem chaves. */
    private View keywords(JSONObject o, boolean movie) {
        JSONObject kw = o.optJSONObject("keywords");
        // Movie responses list keywords under "keywords" and series responses under "results".
        JSONArray list = kw == null ? null : kw.optJSONArray(movie ? "keywords" : "results");
        if (list == null || list.length() == 0) return null;
        TvUi.Flow flow = new TvUi.Flow(this, Math.round(16 * scale), Math.round(16 * scale));
        flow.setPadding(Math.round(14 * scale), Math.round(14 * scale), Math.round(96 * scale), Math.round(14 * scale));
        // At most 12 tags are shown.
        for (int i = 0; i < list.length() && i < 12; i++) {
            JSONObject k = list.optJSONObject(i);
            String n = k.optString("name");
            int keywordId = k.optInt("id");
            // Each lambda captures its own name and id, so every tag opens discovery for that
            // keyword only, sorted by popularity.
            flow.addView(TvUi.button(this, scale, n,
                    v -> GridActivity.open(this,
                            Ui.tr("Com o tema “", "Tagged “") + n + "”",
                            "/discover/" + kind + "?with_keywords=" + keywordId + "&sort_by=popularity.desc",
                            kind)));
        }
        return flow;
    }

    /** Um cartão de resenha: autor · nota, e o texto quieto embaixo. Toca: abre inteiro.
     *  Pronto pra D-pad: mesmo brilho suave das outras linhas. */
    private View review(JSONObject r) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(Math.round(28 * scale), Math.round(22 * scale), Math.round(28 * scale), Math.round(22 * scale));
        JSONObject author = r.optJSONObject("author_details");
        // When the author details or the rating are missing, the value is 0 and the star part is
        // left out. 7.5 is rounded half-up by %.0f and shows as "★ 8".
        double stars = author == null ? 0 : author.optDouble("rating", 0);
        TextView head = TvUi.text(this, scale, 25, Ui.medium, TvUi.INK);
        head.setText(r.optString("author") + (stars > 0 ? String.format(Ui.PT, "  ·  ★ %.0f", stars) : ""));
        TextView body = TvUi.text(this, scale, 23, Ui.regular, TvUi.DIM);
        // Newlines and runs of whitespace collapse to single spaces so the four visible lines hold
        // more text. The click dialog shows the content unchanged.
        body.setText(r.optString("content").replaceAll("\\s+", " "));
        body.setMaxLines(4);
        body.setEllipsize(TextUtils.TruncateAt.END);
        body.setPadding(0, Math.round(10 * scale), 0, 0);
        card.addView(head);
        card.addView(body);
        TvUi.softFocus(card, scale, 18 * scale);
        card.setOnClickListener(v -> new AlertDialog.Builder(this,
                android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle(r.optString("author")).setMessage(r.optString("content"))
                .setPositiveButton("OK", null).show());
        // Fixed width rather than match-parent, so review cards stay at a readable line length.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Math.round(1500 * scale), -2);
        lp.bottomMargin = Math.round(14 * scale);
        card.setLayoutParams(lp);
        return card;
    }

    private TextView header(String text) {
        TextView h = TvUi.text(this, scale, 32, Ui.semibold, TvUi.INK);
        h.setText(text);
        h.setPadding(0, Math.round(40 * scale), 0, Math.round(12 * scale));
        return h;
    }

    // ── estado dos botões: lista, visto, favorito e nota ──

    private void labels() {
        // The text reflects the fields, not the server. Callers update a field first and then call
        // this.
        listButton.setText((inList ? "✓  " : "+  ") + Ui.tr(inList ? "Na minha lista" : "Minha lista", inList ? "In my list" : "My list"));
        // The seen state is read fresh on each call rather than cached, so toggleSeen and watch
        // only need to write it.
        boolean seen = Tmdb.isSeen(this, kind, id);
        seenButton.setText(seen ? "✓  " + Ui.tr("Assistido", "Seen") : Ui.tr("Já assisti", "I've seen it"));
        if (favButton != null)     // só existe com conta
            favButton.setText((favorite ? "♥  " : "♡  ") + Ui.tr(favorite ? "Favorito" : "Favoritar", "Favorite"));
        if (rateButton != null)
            rateButton.setText(myRating > 0 ? "★  " + Ui.tr("Sua nota: ", "Your rating: ") + myRating
                    : "★  " + Ui.tr("Avaliar", "Rate"));
    }

    // ── plataformas reais: cada provedor de streaming do título na região ──

    // primeiro provedor com app na TV: [package, nome do serviço], na ordem
    // assinatura > grátis > anúncios
    private String[] firstApp(JSONObject providers) {
        // The loop variable shadows the kind field, so inside the loop it means the offer type.
        // Only flatrate, free and ads are searched, in that order, so rent and buy never supply
        // the watch button.
        if (providers == null) return null;
        for (String kind : new String[]{"flatrate", "free", "ads"}) {
            JSONArray arr = providers.optJSONArray(kind);
            for (int i = 0; arr != null && i < arr.length(); i++) {
                JSONObject p = arr.optJSONObject(i);
                String pkg = Providers.app(this, p.optInt("provider_id"), p.optString("provider_name"));
                if (pkg != null) return new String[]{pkg, p.optString("provider_name")};
            }
        }
        return null;
    }

    private View whereToWatch(JSONObject providers) {
        TvUi.Flow flow = new TvUi.Flow(this, Math.round(18 * scale), Math.round(18 * scale));
        flow.setPadding(0, Math.round(14 * scale), Math.round(96 * scale), Math.round(14 * scale));

        // ordem: assinatura, grátis, anúncios, aluguel, compra; um chip por provedor em
        // cada categoria em que ele aparece
        String[][] kinds = {
                {"flatrate", Ui.tr("Assinatura", "Subscription")}, {"free", Ui.tr("Grátis", "Free")},
                {"ads", Ui.tr("Grátis com anúncios", "Free with ads")},
                {"rent", Ui.tr("Aluguel", "Rent")}, {"buy", Ui.tr("Compra", "Buy")}};
        // The dedup key is the provider id followed by the offer type, e.g. 8 and "flatrate" give
        // "8flatrate". A provider can therefore get one chip per category, but never two in the
        // same category.
        Set<String> seen = new HashSet<>();
        for (String[] k : kinds) {
            JSONArray arr = providers == null ? null : providers.optJSONArray(k[0]);
            for (int i = 0; arr != null && i < arr.length(); i++) {
                JSONObject p = arr.optJSONObject(i);
                int id = p.optInt("provider_id");
                if (!seen.add(id + k[0])) continue;
                flow.addView(chip(id, p.optString("provider_name"), p.optString("logo_path"), k[1]));
            }
        }

        // With no providers, or a null region object, a single text view is returned in place of
        // the flow.
        if (flow.getChildCount() == 0) {
            TextView none = TvUi.text(this, scale, 26, Ui.regular, TvUi.DIM);
            none.setText(Ui.tr("Não está em nenhum serviço de streaming no Brasil agora.",
                    "Not on any streaming service in the region right now."));
            return none;
        }
        return flow;   // não filtra por "instalado na TV": a gente avisa na tela
    }

    // um chip da botoeira: a marca, o nome, e por baixo — o tipo de oferta e para onde vai
    private View chip(int pid, String name, String logo, String offer) {
        // null when no app is mapped for this provider. The caption and the click then show the
        // no-app message.
        String pkg = Providers.app(this, pid, name);
        LinearLayout chip = new LinearLayout(this);
        chip.setOrientation(LinearLayout.HORIZONTAL);
        chip.setGravity(Gravity.CENTER_VERTICAL);
        chip.setPadding(Math.round(16 * scale), Math.round(16 * scale), Math.round(30 * scale), Math.round(16 * scale));

        ImageView logoView = new ImageView(this);
        // The logo is clipped to the outline of the rounded transparent background, which gives it
        // rounded corners.
        logoView.setClipToOutline(true);
        logoView.setBackground(TvUi.round(0x00000000, 12 * scale));
        Images.load(logoView, logo.isEmpty() ? null : Tmdb.LOGO + logo);
        int size = Math.round(64 * scale);
        chip.addView(logoView, new LinearLayout.LayoutParams(size, size));

        LinearLayout texts = new LinearLayout(this);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding(Math.round(18 * scale), 0, 0, 0);
        TextView title = TvUi.text(this, scale, 25, Ui.medium, TvUi.INK);
        title.setText(name);
        TextView type = TvUi.text(this, scale, 21, Ui.regular, TvUi.DIM);
        type.setText(offer + "  ·  " + (pkg != null ? Ui.tr("abre ", "opens ") + Providers.label(this, pkg)
                : Ui.tr("sem app na TV", "no app on the TV")));
        // Only chips with an app are remembered. linksKnown later rewrites these captions and uses
        // offer to rebuild the prefix.
        if (pkg != null) chipNotes.add(new Object[]{pkg, type, offer});
        type.setPadding(0, Math.round(6 * scale), 0, 0);
        texts.addView(title);
        texts.addView(type);
        chip.addView(texts);

        TvUi.softFocus(chip, scale, 18 * scale);
        chip.setOnClickListener(v -> {
            if (pkg != null) watch(pkg);
            else Toast.makeText(this, Ui.tr("Nenhum app para " + name + ". Escolha um em Ajustes › Serviços.",
                            "No app for " + name + ". Pick one in Settings › Services."),
                    Toast.LENGTH_LONG).show();
        });
        return chip;
    }

    /**
     * Called on the main thread once DeepLinks.find returns. Only chips whose package has an entry
     * in the map change; the others keep "opens <app>".
     */
    private void linksKnown(Map<String, String> links) {
        for (Object[] note : chipNotes) {
            String pkg = (String) note[0];
            if (links.containsKey(pkg))
                ((TextView) note[1]).setText(note[2] + "  ·  "
                        + Ui.tr("abre o título em ", "opens the title in ") + Providers.label(this, pkg));
        }
    }

    /** Assistir: marca como visto, registra no Continue e abre o app — no título certo
     *  quando há link; se o app não abrir assim, tenta pelas teclas do controle. */
    private void watch(String pkg) {
        // The title is marked seen before the app opens, and only once the title has loaded.
        if (title != null) {
            Tmdb.setSeen(this, title, true);
            labels();
        }
        // The title name goes to both the link lookup and Continue. It is empty until show() has
        // run.
        String fallback = title == null ? "" : title.name;
        new Thread(() -> {   // rede: o link específico do título
            // The lookup runs again here rather than reading linksKnown's result, so a click that
            // comes before that lookup finishes still gets a link. get returns null when this
            // package has no link.
            String link = DeepLinks.find(this, kind, id, fallback).get(pkg);
            Continue.opened(this, kind, id, fallback, title == null ? null : title.backdrop,
                    runtime, pkg, link);
            main.post(() -> {
                // Back on the main thread. The return value of DeepLinks.open decides whether
                // RemoteKeys.run takes over for the same package.
                if (!DeepLinks.open(this, pkg, link)) RemoteKeys.run(this, pkg);
            });
        }).start();
    }

    /**
     * Like Runnable, but allowed to throw, so background() can catch the failure and report it.
     */
    private interface Task { void run() throws Exception; }

    /**
     * On success, only labels() is posted. On failure, the exception message is appended to
     * failMsg in a long toast. The tasks update their field only after the account call returns,
     * so a failed call leaves the buttons as they were.
     */
    private void background(String failMsg, Task t) {
        new Thread(() -> {
            try {
                t.run();
                // acerto silencioso: o botão já muda de rótulo (labels). Toast
                // só no tombo, que esse a gente precisa ver.
                main.post(DetailActivity.this::labels);
            } catch (Exception e) {
                main.post(() -> Toast.makeText(this, failMsg + e.getMessage(), Toast.LENGTH_LONG).show());
            }
        }).start();
    }

    private void toggleList() {
        if (title == null) return;
        // The new value is fixed before the thread starts and stored only after setWatchlist
        // returns.
        boolean value = !inList;
        background(Ui.tr("Não deu para salvar: ", "Couldn't save: "),
                () -> { Tmdb.setWatchlist(this, title, value); inList = value; });
    }

    private void toggleSeen() {
        if (title == null) return;
        // A local toggle, done on the main thread without background().
        Tmdb.setSeen(this, title, !Tmdb.isSeen(this, kind, id));
        labels();
    }

    private void toggleFavorite() {
        if (title == null) return;
        boolean value = !favorite;
        background(Ui.tr("Não deu para favoritar: ", "Couldn't favorite: "),
                () -> { Tmdb.setFavorite(this, title, value); favorite = value; });
    }

    // nota 1-10 na conta TMDb; com nota dada, a última opção a remove. Avaliar marca como assistido.
    private void rate() {
        // The options run from 10 down to 1, so position which maps to rating 10 - which: 0 gives
        // 10, 9 gives 1. Position 10 exists only when a rating is set, and it means remove.
        String[] options = new String[myRating > 0 ? 11 : 10];
        for (int i = 0; i < 10; i++) options[i] = "★ " + (10 - i);
        if (myRating > 0) options[10] = Ui.tr("Remover minha nota", "Remove my rating");
        new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle(Ui.tr("Sua nota para ", "Your rating for ") + title.name)
                .setItems(options, (dialog, which) -> background(
                        Ui.tr("Não deu para salvar a nota: ", "Couldn't save the rating: "),
                        () -> {
                            if (which == 10) { Tmdb.unrate(this, title); myRating = 0; }
                            else { Tmdb.rate(this, title, 10 - which); Tmdb.setSeen(this, title, true); myRating = 10 - which; }
                        }))
                .show();
    }

    // ── listas: escolher uma existente ou criar uma nova ──

    private void addToList() {
        // Fetching the account's lists needs the network, so it runs off the main thread and posts
        // the picker back.
        new Thread(() -> {
            try {
                List<String[]> lists = Tmdb.lists(this);   // [id, nome, contagem]
                main.post(() -> pickList(lists));
            } catch (Exception e) {
                main.post(() -> Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show());
            }
        }).start();
    }

    private void pickList(List<String[]> lists) {
        // One extra slot at the end is for creating a list, so which == lists.size() means a new
        // list.
        String[] options = new String[lists.size() + 1];
        // Each option shows the name and the count, e.g. "Favorites  (12)".
        for (int i = 0; i < lists.size(); i++) options[i] = lists.get(i)[1] + "  (" + lists.get(i)[2] + ")";
        options[lists.size()] = "+  " + Ui.tr("Nova lista…", "New list…");
        new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle(Ui.tr("Adicionar a uma lista", "Add to a list"))
                .setItems(options, (dialog, which) -> {
                    if (which < lists.size()) {
                        String listId = lists.get(which)[0];
                        String listName = lists.get(which)[1];
                        background(Ui.tr("Não deu para adicionar: ", "Couldn't add: "), () -> {
                            Tmdb.addToList(this, listId, id);
                            main.post(() -> Toast.makeText(this,
                                    Ui.tr("Adicionado a ", "Added to ") + listName, Toast.LENGTH_SHORT).show());
                        });
                        return;
                    }
                    EditText field = new EditText(this);
                    field.setSingleLine(true);
                    field.setHint(Ui.tr("Nome da lista", "List name"));
                    new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                            .setTitle(Ui.tr("Nova lista", "New list"))
                            .setView(field)
                            .setPositiveButton(Ui.tr("Criar", "Create"), (d, w) ->
                                    background(Ui.tr("Não deu para criar: ", "Couldn't create: "), () -> {
                                        // The name is trimmed. The id returned for the new list is
                                        // then used to add this title, so the two calls must stay
                                        // in this order.
                                        String newList = Tmdb.createList(this, field.getText().toString().trim());
                                        Tmdb.addToList(this, newList, id);
                                        main.post(() -> Toast.makeText(this,
                                                Ui.tr("Lista criada", "List created"), Toast.LENGTH_SHORT).show());
                                    }))
                            .setNegativeButton(Ui.tr("Cancelar", "Cancel"), null)
                            .show();
                })
                .show();
    }

    /**
     * Returns the key of the first YouTube video typed Trailer, in response order. Other sites and
     * types are ignored.
     */
    private static String trailer(JSONObject o) {
        JSONArray videos = o.optJSONObject("videos") == null ? null
                : o.optJSONObject("videos").optJSONArray("results");
        for (int i = 0; videos != null && i < videos.length(); i++) {
            JSONObject v = videos.optJSONObject(i);
            if ("YouTube".equals(v.optString("site")) && "Trailer".equals(v.optString("type")))
                return v.optString("key");
        }
        return null;
    }

    private void playTrailer(String key) {
        // The YouTube TV app package is tried first, with its task cleared.
        Intent yt = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + key))
                .setPackage("com.google.android.youtube.tv")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        try { startActivity(yt); }
        catch (Exception e) {
            // If that package is not available, any app that handles the URL gets the same link.
            // The toast appears only when both launches fail.
            try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + key))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); }
            catch (Exception ignored) {
                Toast.makeText(this, Ui.tr("O YouTube não está instalado.", "YouTube isn't installed."), Toast.LENGTH_SHORT).show();
            }
        }
    }


    @Override protected void onStop() {
        super.onStop();
        stopped = true;
        // Images are released while the screen is hidden, and onStart brings them back only after
        // a stop.
        TvUi.releaseImages(getWindow().getDecorView());
    }

    @Override protected void onStart() {
        super.onStart();
        if (stopped) TvUi.restoreImages(getWindow().getDecorView());
        stopped = false;
    }
}
