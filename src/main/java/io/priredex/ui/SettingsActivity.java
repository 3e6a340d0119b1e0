package io.priredex.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Home's settings: language, theme, units, city, widgets, the shelf, streaming services, remote
 * buttons, recommendations and the TMDB account, a screensaver preview and the notices. Every
 * setter bumps Prefs.version, so Home rebuilds when it comes back.
 */
public class SettingsActivity extends Activity {

    private static final String[] LANGUAGES = {"auto", "pt", "en", "es", "de", "ru"};
    private static final String[] THEMES = {"auto", "light", "dark"};

    private float scale;
    private FrameLayout root;
    private LinearLayout content, shelfList, cities, services;
    private TextView cityHeader, cityStatus, citySearch;
    private DreamView preview;
    private final Handler main = new Handler(Looper.getMainLooper());

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        Ui.init(this);
        scale = TvUi.k(this);
        root = new FrameLayout(this);
        root.setBackgroundColor(TvUi.BG);
        TvUi.Scroll scroll = new TvUi.Scroll(this);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setClipChildren(false);
        content.setPadding(Math.round(scale * 96f), Math.round(scale * 80f), Math.round(scale * 96f), Math.round(scale * 80f));
        content.setClipToPadding(false);
        scroll.addView(content);
        root.addView(scroll, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);
        build();
    }

    private void build() {
        TextView title = TvUi.text(this, scale, 68, Ui.displaySemibold, TvUi.INK);
        title.setText(Ui.tr("Ajustes do Início", "Home Settings"));
        content.addView(title);

        header(Ui.tr("Tela inicial", "Home Screen"));
        TvUi.Flow home = flow();
        String[] languages = {Ui.tr("Automático", "Automatic"), "Português", "English", "Español", "Deutsch", "Русский"};
        home.addView(choice(Ui.tr("Idioma", "Language"), languages, indexOf(LANGUAGES, Prefs.language()), i -> {
            Prefs.setLanguage(LANGUAGES[i]);
            recreate();
        }));
        String[] themes = {Ui.tr("Automático", "Automatic"), Ui.tr("Claro", "Light"), Ui.tr("Escuro", "Dark")};
        home.addView(choice(Ui.tr("Tema", "Theme"), themes, indexOf(THEMES, Prefs.theme()), i -> Prefs.setTheme(THEMES[i])));
        home.addView(choice(Ui.tr("Temperatura", "Temperature"), new String[] {"°C", "°F"},
                Prefs.temperature().equals("F") ? 1 : 0, i -> Prefs.setTemperature(i == 1 ? "F" : "C")));
        home.addView(TvUi.toggle(this, scale, Ui.tr("Widget do tempo", "Weather widget"), Prefs.weather(),
                v -> Prefs.setWeather(on(v))));
        home.addView(TvUi.toggle(this, scale, Ui.tr("Widget de cotações", "Quotes widget"), Prefs.quotes(),
                v -> Prefs.setQuotes(on(v))));
        for (int i = 0; i < HomeData.COINS.length; i++) {
            int coin = i;
            home.addView(TvUi.toggle(this, scale, HomeData.COINS[i], Prefs.coin(i), v -> Prefs.setCoin(coin, on(v))));
        }
        content.addView(home);

        cityHeader = header(Ui.tr("Cidade", "City") + ": " + Prefs.city());
        TvUi.Flow search = flow();
        EditText name = new EditText(this);
        name.setHint(Ui.tr("Digite o nome da cidade", "Type the city's name"));
        name.setSingleLine(true);
        name.setTextSize(TypedValue.COMPLEX_UNIT_PX, 28 * scale);
        name.setTextColor(TvUi.INK);
        name.setHintTextColor(0x66F5F6F8);
        name.setMinWidth(Math.round(600 * scale));
        search.addView(name);
        citySearch = TvUi.button(this, scale, Ui.tr("Buscar", "Search"), v -> findCity(name.getText().toString()));
        search.addView(citySearch);
        content.addView(search);
        cityStatus = text(26);
        content.addView(cityStatus);
        cities = vertical();
        content.addView(cities);

        header(Ui.tr("Prateleira", "Shelf"));
        TextView shelfHint = text(24);
        shelfHint.setText(Ui.tr("OK põe ou tira · ← → mudam a ordem", "OK adds or removes · ← → change the order"));
        content.addView(shelfHint);
        shelfList = vertical();
        content.addView(shelfList);
        shelf(null);

        header(Ui.tr("Serviços", "Services"));
        services = vertical();
        content.addView(services);
        TvUi.Flow all = flow();
        all.addView(TvUi.toggle(this, scale, Ui.tr("Mostrar todos os serviços", "Show all providers"),
                Prefs.showAllProviders(), v -> Prefs.setShowAllProviders(on(v))));
        content.addView(all);
        services();

        String remote = RemoteKeys.remoteName(this);
        header(Ui.tr("Botões do controle", "Remote Buttons") + (remote.isEmpty() ? "" : " · " + remote));
        TvUi.Flow buttons = flow();
        List<String[]> actions = actions();
        String[] labels = new String[actions.size()];
        for (int i = 0; i < labels.length; i++) labels[i] = actions.get(i)[1];
        for (RemoteKeys.Button b : RemoteKeys.buttons(this)) {
            int now = -1;
            for (int i = 0; i < actions.size(); i++) if (actions.get(i)[0].equals(RemoteKeys.action(b))) now = i;
            buttons.addView(choice(b.name, labels, now, i -> Prefs.setButton(b.id, actions.get(i)[0])));
        }
        if (buttons.getChildCount() == 0) {
            TextView none = text(24);
            none.setText(Ui.tr("Nenhum ainda.", "None yet."));
            buttons.addView(none);
        }
        content.addView(buttons);

        header(Ui.tr("RECOMENDAÇÕES", "RECOMMENDATIONS"));
        TextView recs = text(26);
        recs.setText(recsStatus());
        content.addView(recs);
        TvUi.Flow account = flow();
        account.addView(TvUi.button(this, scale, Ui.tr("Conta do TMDB", "TMDB account"),
                v -> startActivity(new Intent(this, TmdbLoginActivity.class))));
        account.addView(TvUi.button(this, scale, Ui.tr("Descanso de tela, prévia", "Screensaver, preview"), v -> preview()));
        content.addView(account);

        header(Ui.tr("AVISOS", "NOTICES"));
        TextView notice = text(24);
        notice.setText(Ui.tr("Este produto usa a API do TMDB, mas não é endossado nem certificado pelo TMDB.",
                "This product uses the TMDB API but is not endorsed or certified by TMDB."));
        content.addView(notice);
    }

    // ---- pieces ------------------------------------------------------------------------------

    /** A button "Label: value" that offers its values in a popover. */
    private TextView choice(String label, String[] values, int current, TvUi.OnPick pick) {
        TextView button = TvUi.button(this, scale, label + ": " + (current >= 0 ? values[current] : "—"), null);
        button.setOnClickListener(v -> TvUi.popover(this, v, rect(v), label, values, which -> {
            pick.pick(which);
            button.setText(label + ": " + values[which]);
        }));
        return button;
    }

    private static Rect rect(View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        return new Rect(at[0], at[1], at[0] + v.getWidth(), at[1] + v.getHeight());
    }

    private static boolean on(View toggle) {
        return Boolean.TRUE.equals(toggle.getTag());
    }

    private static int indexOf(String[] values, String value) {
        for (int i = 0; i < values.length; i++) if (values[i].equals(value)) return i;
        return 0;
    }

    private TextView header(String text) {
        TextView h = TvUi.text(this, scale, 32, Ui.semibold, TvUi.INK);
        h.setText(text);
        h.setPadding(0, Math.round(40 * scale), 0, Math.round(12 * scale));
        content.addView(h);
        return h;
    }

    private TextView text(float size) {
        return TvUi.text(this, scale, size, Ui.regular, TvUi.DIM);
    }

    private TvUi.Flow flow() {
        TvUi.Flow flow = new TvUi.Flow(this, Math.round(20 * scale), Math.round(20 * scale));
        flow.setPadding(Math.round(14 * scale), Math.round(10 * scale), 0, Math.round(10 * scale));
        return flow;
    }

    private LinearLayout vertical() {
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(Math.round(14 * scale), 0, 0, 0);
        return list;
    }

    // ---- city --------------------------------------------------------------------------------

    private void findCity(String query) {
        cities.removeAllViews();
        if (query.trim().isEmpty()) {
            cityStatus.setText(Ui.tr("Digite o nome da cidade", "Type the city's name"));
            return;
        }
        cityStatus.setText(Ui.tr("Buscando…", "Searching…"));
        new Thread(() -> {
            try {
                List<String[]> found = HomeData.findCity(query);
                main.post(() -> {
                    if (isFinishing()) return;
                    cityStatus.setText(found.isEmpty() ? Ui.tr("Nenhuma cidade com esse nome.", "No city with that name.") : "");
                    for (String[] city : found) {
                        TextView pick = TvUi.button(this, scale, city[0], v -> {
                            Prefs.setCity(city[1], city[2], city[3]);
                            cityHeader.setText(Ui.tr("Cidade", "City") + ": " + Prefs.city());
                            citySearch.requestFocus();
                            cities.removeAllViews();
                            cityStatus.setText("✓  " + city[0]);
                        });
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        lp.topMargin = Math.round(10 * scale);
                        cities.addView(pick, lp);
                    }
                    if (cities.getChildCount() > 0) cities.getChildAt(0).requestFocus();
                });
            } catch (Exception e) {
                main.post(() -> cityStatus.setText(Ui.tr("Não deu para buscar agora: ", "Couldn't search now: ") + e.getMessage()));
            }
        }).start();
    }

    // ---- shelf -------------------------------------------------------------------------------

    /** The shelf editor: the apps on the shelf in order, then the rest; {@code focus} keeps focus. */
    private void shelf(String focus) {
        shelfList.removeAllViews();
        List<String> order = new ArrayList<>(HomeApps.shelfPackages(this));
        List<String[]> candidates = HomeApps.shelfCandidates(this);
        List<String[]> rows = new ArrayList<>();
        for (String pkg : order)
            for (String[] c : candidates) if (c[0].equals(pkg)) rows.add(c);
        for (String[] c : candidates) if (!order.contains(c[0])) rows.add(c);
        for (String[] c : rows) {
            boolean onShelf = order.contains(c[0]);
            TextView row = TvUi.toggle(this, scale, c[1], onShelf, v -> {
                if (on(v)) order.add(c[0]);
                else order.remove(c[0]);
                Prefs.setShelf(order);
                shelf(c[0]);
            });
            row.setOnKeyListener((v, code, event) -> {
                boolean left = code == KeyEvent.KEYCODE_DPAD_LEFT, right = code == KeyEvent.KEYCODE_DPAD_RIGHT;
                if (!left && !right) return false;
                int at = order.indexOf(c[0]), to = at + (left ? -1 : 1);
                if (event.getAction() == KeyEvent.ACTION_DOWN && at >= 0 && to >= 0 && to < order.size()) {
                    order.set(at, order.get(to));
                    order.set(to, c[0]);
                    Prefs.setShelf(order);
                    shelf(c[0]);
                }
                return true;
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.topMargin = Math.round(10 * scale);
            shelfList.addView(row, lp);
            if (c[0].equals(focus)) row.requestFocus();
        }
    }

    // ---- services and remote buttons ---------------------------------------------------------

    /** Installed apps as [package, label], after the given fixed choices. */
    private List<String[]> apps(String[]... first) {
        List<String[]> out = new ArrayList<>();
        for (String[] f : first) out.add(f);
        for (String[] app : HomeApps.launchable(this)) if (!app[0].equals(getPackageName())) out.add(app);
        return out;
    }

    private List<String[]> actions() {
        return apps(new String[] {"", Ui.tr("Nada", "Nothing")}, new String[] {"home", Ui.tr("Início", "Home")},
                new String[] {"live", Ui.tr("TV ao Vivo", "Live TV")},
                new String[] {"settings", Ui.tr("Ajustes da TV", "TV Settings")},
                new String[] {"tmdb:explore", Ui.tr("Explorar", "Explore")},
                new String[] {"tmdb:watchlist", Ui.tr("Minha lista", "My list")});
    }

    /** Each of the region's providers, mapped to an app, automatic, or off. */
    private void services() {
        new Thread(() -> {
            try {
                List<Providers.Provider> region = Providers.region();
                main.post(() -> {
                    if (isFinishing()) return;
                    List<String[]> choices = apps(new String[] {"", Ui.tr("Automático", "Automatic")},
                            new String[] {"off", Ui.tr("Desligado", "Off")});
                    String[] labels = new String[choices.size()];
                    for (int i = 0; i < labels.length; i++) labels[i] = choices.get(i)[1];
                    TvUi.Flow flow = flow();
                    for (Providers.Provider p : region) {
                        int now = 0;
                        for (int i = 0; i < choices.size(); i++)
                            if (choices.get(i)[0].equals(Prefs.provider(String.valueOf(p.id)))) now = i;
                        flow.addView(choice(p.name, labels, now,
                                i -> Prefs.setProvider(String.valueOf(p.id), choices.get(i)[0])));
                    }
                    services.addView(flow);
                });
            } catch (Exception e) {
                main.post(() -> {
                    TextView error = text(24);
                    error.setText(Ui.tr("Erro: ", "Error: ") + e.getMessage());
                    services.addView(error);
                });
            }
        }).start();
    }

    private String recsStatus() {
        if (!Tmdb.hasKey()) return Ui.tr("Sem chave do TMDB: adicione uma com o app Lightspeed do celular.",
                "No TMDB key: add one with the Lightspeed phone app.");
        JSONObject status = Recs.status(this);
        String error = status.optString("error");
        if (!error.isEmpty()) return Ui.tr("Erro: ", "Error: ") + error;
        if (!status.has("count")) return Ui.tr("Buscando títulos…", "Fetching titles…");
        return status.optInt("count") + " " + Ui.tr("títulos", "titles");
    }

    // ---- screensaver preview -----------------------------------------------------------------

    private void preview() {
        preview = new DreamView(this);
        root.addView(preview, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        preview.start();
    }

    @Override public void onBackPressed() {
        if (preview == null) {
            super.onBackPressed();
            return;
        }
        preview.stop();
        root.removeView(preview);
        preview = null;
    }

    @Override protected void onStop() {
        if (preview != null) onBackPressed();
        super.onStop();
    }
}
