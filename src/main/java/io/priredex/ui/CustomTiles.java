package io.priredex.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * O logo e a cor de fundo de um app escolhidos pelo usuário.
 * A chave guarda "logo|#cor". Vazio no logo = o ícone do app; vazio na cor = o cinza padrão.
 */
final class CustomTiles {

    private CustomTiles() {}

    /** {logo, #cor}, ou null quando não mexeu em nada. */
    static String[] get(String pkg) {
        // Prefs.tile is treated as never null; an empty value means no customization was made.
        String value = Prefs.tile(pkg);
        if (value.isEmpty()) return null;
        // Splits at the last '|' so a URL containing '|' stays whole. With no '|', the whole value
        // is the logo and the color is empty.
        int bar = value.lastIndexOf('|');
        return bar < 0 ? new String[]{value, ""}
                : new String[]{value.substring(0, bar), value.substring(bar + 1)};
    }

    /** A cor de fundo que manda no tile; sem escolha (ou inválida), o cinza #1C1C1E. */
    static int color(String pkg) {
        String[] parts = get(pkg);
        // 0xFF1C1C1E is the default gray, used when no color is set or the color fails to parse.
        if (parts == null || parts[1].isEmpty()) return 0xFF1C1C1E;
        try {
            return Color.parseColor(parts[1]);
        } catch (IllegalArgumentException e) {
            return 0xFF1C1C1E;
        }
    }

    /** {fundo, moldura, 0}: a moldura é a cor escolhida escurecida. */
    static int[] style(String pkg) {
        int base = color(pkg);
        float[] hsv = new float[3];
        Color.colorToHSV(base, hsv);
        // Darkens the frame to 62% of the base color's brightness. For example, a value of 0.9
        // becomes about 0.56. Hue and saturation are kept.
        hsv[2] *= 0.62f;
        return new int[]{base, Color.HSVToColor(hsv), 0};
    }

    /** A logo escolhida: arquivo do config, URL colada (baixada e guardada em cache) ou, se vazia,
     *  o ícone do app. null sem escolha ou quando não carrega. */
    static Bitmap logo(Context context, String pkg, boolean allowDownload) {
        String[] parts = get(pkg);
        if (parts == null) return null;
        String logo = parts[0].trim();
        if (logo.isEmpty()) return icon(context, pkg);
        if (!logo.startsWith("https://")) {
            if (!TvConfig.allowedName(logo)) return null;
            return decode(new File(TvConfig.dir(context), new File(logo).getName()));
        }
        // cache em disco por pacote + URL
        File cache = new File(new File(context.getFilesDir(), "tiles"),
                Integer.toHexString((pkg + logo).hashCode()) + ".png");
        // The cache file name hashes package plus URL, so changing the URL fetches again. Hash
        // collisions would reuse another image.
        if (cache.isFile()) return decode(cache);
        // With downloads disallowed, this only serves what is already cached, which avoids network
        // access from callers that pass false.
        if (!allowDownload) return null; // sem download: só o que já está no cache
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(logo).openConnection();
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(15000);
            Bitmap bitmap;
            try (InputStream stream = connection.getInputStream()) {
                bitmap = BitmapFactory.decodeStream(stream);
            }
            // Content that doesn't decode as an image returns null, and nothing is cached.
            if (bitmap == null) return null;
            Bitmap small = fit(bitmap);
            cache.getParentFile().mkdirs();
            try (java.io.FileOutputStream out = new java.io.FileOutputStream(cache)) {
                // The cache stores the already-shrunk bitmap, so later decodes are cheap.
                small.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            return small;
        } catch (Exception e) {
            AppLog.i("tile logo for " + pkg + ": " + e.getMessage());
            return null; // a cor escolhida segue, o card continua sem a logo
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private static Bitmap decode(File file) {
        if (!file.isFile()) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        return bitmap == null ? null : fit(bitmap);
    }

    private static Bitmap fit(Bitmap source) {
        int limit = 640;
        int largest = Math.max(source.getWidth(), source.getHeight());
        // Only shrinks: the longest side is capped at 640 px with the aspect ratio kept. For
        // example, 1280×720 becomes 640×360.
        if (largest <= limit) return source;
        float factor = limit / (float) largest;
        return Bitmap.createScaledBitmap(source, Math.round(source.getWidth() * factor),
                Math.round(source.getHeight() * factor), true);
    }

    private static Bitmap icon(Context context, String pkg) {
        try {
            Drawable drawable = context.getPackageManager().getApplicationIcon(pkg);
            // Draws the app's icon drawable onto a fixed 384×384 canvas, whatever its natural
            // size.
            Bitmap bitmap = Bitmap.createBitmap(384, 384, Bitmap.Config.ARGB_8888);
            drawable.setBounds(0, 0, 384, 384);
            drawable.draw(new Canvas(bitmap));
            return bitmap;
        } catch (Exception e) {
            return null;
        }
    }

    /** O editor: logo por URL e cor em #hex. Salvar aplica já, original apaga a escolha. */
    static void edit(Activity activity, String pkg, String title, Runnable changed) {
        String[] parts = get(pkg);
        float scale = TvUi.k(activity);
        LinearLayout form = new LinearLayout(activity);
        form.setOrientation(LinearLayout.VERTICAL);
        int pad = Math.round(24 * scale);
        form.setPadding(pad, pad, pad, 0);

        EditText logo = new EditText(activity);
        logo.setSingleLine(true);
        logo.setHint(Ui.tr("URL de um PNG (vazio: ícone do app)", "A PNG's URL (empty: the app's icon)"));
        logo.setText(parts == null ? "" : parts[0]);

        EditText color = new EditText(activity);
        color.setSingleLine(true);
        color.setHint(Ui.tr("Cor de fundo, ex.: #E53935", "Background color, e.g. #E53935"));
        color.setText(parts == null ? "" : parts[1]);

        form.addView(logo);
        form.addView(color);

        new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle(Ui.tr("Logo e cor: ", "Logo and color: ") + title)
                .setView(form)
                .setPositiveButton(Ui.tr("Salvar", "Save"), (dialog, which) -> {
                    String hex = color.getText().toString().trim();
                    // Adds a missing '#' so "E53935" is accepted the same as "#E53935".
                    if (!hex.isEmpty() && !hex.startsWith("#")) hex = "#" + hex;
                    try {
                        if (!hex.isEmpty()) Color.parseColor(hex);
                    } catch (IllegalArgumentException e) {
                        Toast.makeText(activity, Ui.tr("Cor inválida: use #RRGGBB.",
                                "Invalid color: use #RRGGBB."), Toast.LENGTH_LONG).show();
                        // An invalid color leaves the stored choice untouched.
                        return;
                    }
                    // Saving always stores a color, defaulting to the gray, so even an empty logo
                    // with an empty color counts as customized.
                    Prefs.setTile(pkg, logo.getText().toString(), hex.isEmpty() ? "#1C1C1E" : hex);
                    if (changed != null) changed.run();
                })
                .setNeutralButton(Ui.tr("Original", "Original"), (dialog, which) -> {
                    // Null parts clear the stored choice, so get() returns null and the app's own
                    // branding is used.
                    Prefs.setTile(pkg, null, null); // sem escolha, a marca volta
                    if (changed != null) changed.run();
                })
                .setNegativeButton(Ui.tr("Cancelar", "Cancel"), null)
                .show();
    }
}
