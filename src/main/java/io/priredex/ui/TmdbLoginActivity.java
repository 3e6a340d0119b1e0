/*
 * Shows the TMDB connection screen. If Tmdb.signedIn is true it lists the account with a
 * Disconnect button. Otherwise a background thread requests a token, builds the approval link from
 * it, renders the link as a QR bitmap, then polls Tmdb.finishSignIn until it succeeds, polling is
 * cleared or fifteen minutes pass. Every view change is posted through one main-looper Handler,
 * and the volatile polling flag is the state shared by the worker and onDestroy.
 */
package io.priredex.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Connects a TMDB account by showing a QR code that is approved on the phone. */
public class TmdbLoginActivity extends Activity {

    private static final String APPROVE = "https://www.themoviedb.org/authenticate/";

    private final Handler main = new Handler(Looper.getMainLooper());
    private LinearLayout box;
    /**
     * showCode replaces this field, so a posted status update writes to whichever status line
     * exists when the runnable runs.
     */
    private TextView status;
    private float scale;
    /**
     * Written on the main thread and read in the worker's loop, hence volatile.
     */
    private volatile boolean polling;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        Ui.init(this);
        scale = TvUi.k(this);

        FrameLayout page = new FrameLayout(this);
        page.setBackgroundColor(TvUi.BG);
        box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        page.addView(box, new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER));
        setContentView(page);

        // Deciding once here means the signed-in screen never starts the worker thread.
        if (Tmdb.signedIn(this)) showSignedIn(); else start();
    }

    @Override
    protected void onDestroy() {
        polling = false;                       // the activity is gone; stop the poll
        super.onDestroy();
    }

    /**
     * Sizes above 40 get the display semibold face, so the 56 titles are semibold and smaller
     * lines regular.
     */
    private TextView line(float textSp, int color, String value) {
        TextView view = TvUi.text(this, scale, textSp, textSp > 40 ? Ui.displaySemibold : Ui.regular, color);
        view.setText(value);
        view.setGravity(Gravity.CENTER);
        view.setPadding(0, Math.round(scale * 14), 0, Math.round(scale * 14));
        return view;
    }

    /**
     * Clears the box first because the poll also reaches this on success, replacing the QR layout.
     */
    private void showSignedIn() {
        box.removeAllViews();
        box.addView(line(56, TvUi.INK, Ui.tr("Conta TMDB conectada", "TMDB account connected")));
        box.addView(line(30, TvUi.DIM, Tmdb.accountName(this)));
        box.addView(line(26, TvUi.DIM, Ui.tr(
                "Minha lista e as notas vêm da sua conta e são salvas nela.",
                "My list and ratings come from your account and are saved to it.")));
        TextView disconnect = TvUi.button(this, scale, Ui.tr("Desconectar", "Disconnect"), v -> {
            Tmdb.signOut(this);
            finish();
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.topMargin = Math.round(scale * 30);
        box.addView(disconnect, lp);
        disconnect.requestFocus();
    }

    private void start() {
        box.removeAllViews();
        box.addView(line(56, TvUi.INK, Ui.tr("Conectar sua conta TMDB", "Connect your TMDB account")));
        status = line(28, TvUi.DIM, Ui.tr("Preparando…", "Getting ready…"));
        box.addView(status);
        // The token request, QR encoding and rendering are network and CPU work, so they run off
        // the main thread; only the view updates are posted back. Polling is armed here, so an
        // onDestroy before the poll begins still stops it.
        polling = true;
        new Thread(() -> {
            try {
                String token = Tmdb.requestToken();
                String link = APPROVE + token;
                Qr qr = Qr.encode(link);
                Bitmap code = render(qr, Math.round(scale * 420));
                main.post(() -> showCode(link, code));
                poll(token);
            } catch (Exception problem) {
                main.post(() -> status.setText(Ui.tr("Não deu para conectar: ", "Couldn't connect: ")
                        + problem.getMessage()));
            }
        }).start();
    }

    /**
     * Runs on the main thread once the bitmap exists, and creates the status line that the poll's
     * expiry message later writes to.
     */
    private void showCode(String link, Bitmap code) {
        box.removeAllViews();
        box.addView(line(56, TvUi.INK, Ui.tr("Conectar sua conta TMDB", "Connect your TMDB account")));
        box.addView(line(28, TvUi.DIM, Ui.tr(
                "Aponte a câmera do celular, entre no TMDB e toque em Aprovar.",
                "Point your phone's camera, sign in to TMDB and tap Approve.")));
        ImageView image = new ImageView(this);
        image.setImageBitmap(code);
        image.setBackgroundColor(0xFFFFFFFF);
        int pad = Math.round(scale * 24);
        image.setPadding(pad, pad, pad, pad);
        // The view is the bitmap plus padding on both sides, so the code keeps its rendered size:
        // at scale 1 a 396-pixel bitmap sits in a 444-pixel view.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(code.getWidth() + pad * 2, code.getHeight() + pad * 2);
        lp.topMargin = Math.round(scale * 20);
        lp.bottomMargin = Math.round(scale * 20);
        box.addView(image, lp);
        box.addView(line(24, TvUi.FAINT, link));
        status = line(28, TvUi.DIM, Ui.tr("Aguardando a aprovação…", "Waiting for approval…"));
        box.addView(status);
    }

    /** Checks every few seconds whether the token was approved, until a 15-minute deadline. */
    private void poll(String token) throws Exception {
        // The deadline is fixed once before the loop, fifteen minutes after polling begins.
        long deadline = System.currentTimeMillis() + 15 * 60 * 1000L;
        while (polling && System.currentTimeMillis() < deadline) {
            // Sleeping first puts the first check three seconds in; an exception from finishSignIn
            // or an interrupt leaves the loop and reaches the catch in start.
            Thread.sleep(3000);
            if (Tmdb.finishSignIn(this, token)) {
                main.post(this::showSignedIn);
                return;
            }
        }
        main.post(() -> status.setText(Ui.tr(
                "O link expirou. Volte e abra de novo.", "The link expired. Go back and open it again.")));
    }

    /** A plain bitmap QR, a whole number of pixels per module. */
    private static Bitmap render(Qr qr, int size) {
        // Integer division keeps each module a whole number of pixels, so the bitmap can be
        // smaller than size: a 33-module code at 420 gets 12-pixel cells and a 396-pixel bitmap.
        // The max of 1 keeps cells nonzero when there are more modules than pixels.
        int cell = Math.max(1, size / qr.size);
        Bitmap bitmap = Bitmap.createBitmap(qr.size * cell, qr.size * cell, Bitmap.Config.RGB_565);
        for (int y = 0; y < qr.size; y++)
            for (int x = 0; x < qr.size; x++) {
                int color = qr.dark(x, y) ? 0xFF000000 : 0xFFFFFFFF;
                for (int dy = 0; dy < cell; dy++)
                    for (int dx = 0; dx < cell; dx++)
                        bitmap.setPixel(x * cell + dx, y * cell + dy, color);
            }
        return bitmap;
    }
}
