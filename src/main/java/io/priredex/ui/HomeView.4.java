package io.priredex.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.Choreographer;
import android.view.ViewGroup;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class HomeView extends ViewGroup implements Choreographer.FrameCallback, HomeData.Listener, Recs.Listener {
    private static final ExecutorService LOADER = Executors.newSingleThreadExecutor();
    private static final Map<String, int[]> TILE_STYLE = new HashMap<>();

    private TextPaint contName;

    private Paint rowTitle;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private int zone = 2; // começa na faixa de apps

    private float wiggle;

    private List<HomeApps.Item> shelf = new ArrayList<>();

    private int shelfIndex;

    private Spring[] tileFocus = new Spring[0];

    private RectF[] tileRects = new RectF[0];

    private boolean contDirty;

    private final Map<String, Bitmap> crispLogos = new HashMap<>();

    private final PorterDuffColorFilter whiteLogo =
            new PorterDuffColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN);

    private int liftIndex = -1;

    private Spring[] tileSlide = new Spring[0];

    private final Spring moveLift = new Spring(0.30f, 0.72f, 0f);

    private List<Continue.Item> contItems = new ArrayList<>();

    private Spring[] contFocus = new Spring[0];

    private RectF[] contRects = new RectF[0];

    private int contIndex;

    private final Spring cont = new Spring(0.46f, 0.92f, 0f);

    private final Map<String, Bitmap> contImages = new HashMap<>();

    // ----------------------------------------------------------------------
    // Render
    // ----------------------------------------------------------------------

    private boolean motionDirty = true;

    private float k = 1f;

    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    private final Paint shadow = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Paint shadowDeep = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Shadows shadows = new Shadows();

    /** Cache de BitmapShader por bitmap (identidade). */
    private final Map<Bitmap, BitmapShader> imageShaders = new WeakHashMap<>();

    private final Matrix imageMatrix = new Matrix();

    private final Paint imageFill = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    private final Paint rim = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Paint tileFill = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Path clip = new Path();

    private final RectF tmp = new RectF();

    private final RectF cell = new RectF();

    private final TextPaint fitPaint = new TextPaint();

    private LinearGradient[] tileShaders = new LinearGradient[0];

    private LinearGradient tileGlow;

    private float tileShaderH;

    private LinearGradient contFade;

    private float contFadeH;

    private void drawTiles(Canvas canvas) {
        // o tile com mais foco é desenhado por último
        int focused = -1;
        // Tiles whose spring is below 0.02 count as unfocused, so near-settled springs do not
        // reorder drawing.
        float best = 0.02f;
        for (int i = 0; i < shelf.size(); i++) {
            if (tileFocus[i].value > best) {
                best = tileFocus[i].value;
                focused = i;
            }
        }
        // no modo mover, o ícone levantado fica por cima
        if (liftIndex >= 0 && liftIndex < shelf.size() && moveLift.value > 0.02f) {
            focused = liftIndex;
        }
        // não focado primeiro, focado por último
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < shelf.size(); i++) {
                // Pass 0 draws every tile except the focused one, and pass 1 draws only that tile.
                if ((pass == 0) == (i == focused)) continue;
                // tileSlide can be shorter than the shelf, and missing entries mean no slide.
                final float slideX = i < tileSlide.length ? tileSlide[i].value : 0f;
                final float liftBank = i == liftIndex ? wiggle * moveLift.value : 0f;
                // The save, translate and rotate are skipped when the tile has no offset and no
                // tilt.
                if (slideX == 0f && liftBank == 0f) {
                    drawShelfTile(canvas, i);
                    continue;
                }
                canvas.save();
                canvas.translate(slideX, 0f);
                canvas.rotate(liftBank, tileRects[i].centerX(), tileRects[i].centerY());
                drawShelfTile(canvas, i);
                canvas.restore();
            }
        }
    }

    private void drawShelfTile(Canvas canvas, int i) {
        final HomeApps.Item item = shelf.get(i);
        // o mover compõe com o foco: o tile levantado cresce e a sombra desce
        final float lift = i == liftIndex ? Math.max(0f, moveLift.value) : 0f;
        final float value = tileFocus[i].value;
        final float pop = Ui.clamp(value);
        // Focus and move-lift add up: full focus scales the tile by 1.20, and lifting adds up to
        // 0.08 more.
        final float zoom = 1f + 0.20f * value + 0.08f * lift;
        final RectF base = tileRects[i];
        final float w = base.width();
        final float h = base.height();
        final float corner = 22f * k;
        final float cx = base.centerX(), cy = base.centerY();
        // célula com o zoom aplicado
        cell.set(cx - w * zoom / 2f, cy - h * zoom / 2f,
                 cx + w * zoom / 2f, cy + h * zoom / 2f);
        final float cornerZ = corner * zoom;
        // sombra: desce e escurece com o foco e com o mover
        canvas.save();
        canvas.translate(cx, cy);
        canvas.scale(zoom, zoom);
        tmp.set(-w / 2f, -h / 2f, w / 2f, h / 2f);
        tmp.offset(0f, (4f + value * 14f + lift * 6f) * k);
        shadowDeep.setColor(Ui.alpha(0xFF000000,
                tone(0.14f, 0.30f) + tone(0.18f, 0.30f) * pop + Ui.clamp(lift) * 0.14f));
        shadows.draw(canvas, tmp, corner, 30f * k, shadowDeep);
        canvas.restore();
        // fundo do app: um gradiente por ícone, cacheado aqui; o glow se soma
        // quando o item tem foco
        final int[] style = item.key != null && item.key.startsWith("custom:")
                ? CustomTiles.style(item.key.substring(7))
                : TILE_STYLE.get(item.key);
        if (item.logo != null && style != null) {
            // Gradients are built in tile-local coordinates and depend only on height. They are
            // rebuilt when the height or the shelf length changes, and each slot is then filled
            // lazily.
            if (tileShaders.length != shelf.size() || tileShaderH != h) {
                tileShaders = new LinearGradient[shelf.size()];
                tileShaderH = h;
                tileGlow = new LinearGradient(0f, -h / 2f, 0f, 0f,
                        0x14FFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP);
            }
            if (tileShaders[i] == null) {
                tileShaders[i] = new LinearGradient(0f, -h / 2f, 0f, h / 2f,
                        style[0], style[1], Shader.TileMode.CLAMP);
            }
            canvas.save();
            canvas.translate(cx, cy);
            canvas.scale(zoom, zoom);
            tmp.set(-w / 2f, -h / 2f, w / 2f, h / 2f);
            tileFill.setShader(tileShaders[i]);
            tileFill.setAlpha(255);
            canvas.drawRoundRect(tmp, corner, corner, tileFill);
            if (pop > 0.01f) {
                tileFill.setShader(tileGlow);
                tileFill.setAlpha(Math.round(255f * pop));
                canvas.drawRoundRect(tmp, corner, corner, tileFill);
                tileFill.setAlpha(255);
            }
            tileFill.setShader(null);
            canvas.restore();
            drawLogo(canvas, item, cell, zoom, style[2]);
        } else if (item.logo != null) {
            tileFill.setShader(null);
            tileFill.setColor(0xFF161618);
            canvas.drawRoundRect(cell, cornerZ, cornerZ, tileFill);
            drawLogo(canvas, item, cell, zoom, 0);
        } else if (item.tile != null) {
            roundImage(canvas, item.tile, cell, cornerZ);
        }
    }

    /** Imagem com cantos arredondados, esticada para preencher a célula. */
    private void roundImage(Canvas canvas, Bitmap image, RectF cell, float corner) {
        // fora do modo legado: recorte por path; no legado: BitmapShader
        if (!Ui.LEGACY) {
            clip.reset();
            clip.addRoundRect(cell, corner, corner, Path.Direction.CW);
            canvas.save();
            canvas.clipPath(clip);
            canvas.drawBitmap(image, null, cell, bitmapPaint);
            canvas.restore();
            return;
        }
        // Shaders are cached per bitmap identity. The WeakHashMap lets an entry go once its bitmap
        // is no longer referenced.
        BitmapShader shader = imageShaders.get(image);
        if (shader == null) {
            shader = new BitmapShader(image, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            imageShaders.put(image, shader);
        }
        // mesmo mapeamento do drawBitmap(dst) via matriz: escala até a célula
        // e move para o canto dela
        imageMatrix.setScale(cell.width() / image.getWidth(), cell.height() / image.getHeight());
        imageMatrix.postTranslate(cell.left, cell.top);
        shader.setLocalMatrix(imageMatrix);
        imageFill.setShader(shader);
        canvas.drawRoundRect(cell, corner, corner, imageFill);
        imageFill.setShader(null);
    }

    /**
     * Logo centrado na célula, a partir da cópia pré-reduzida de crispLogo.
     * tone 1 pinta o logo de branco; tone 2 usa a variante escura, se houver.
     */
    private void drawLogo(Canvas canvas, HomeApps.Item item, RectF cell, float zoom, int tone) {
        Bitmap logo = crispLogo(item, tone == 2 && item.logoDark != null);
        if (logo == null) return;
        // Cached logos are sized for zoom 1.20, so dividing by 1.20 gives scale 1 at full focus.
        // Pixel-snapping then happens only near that scale.
        final float base = zoom / 1.20f;
        float lw = logo.getWidth() * base;
        float lh = logo.getHeight() * base;
        float left = cell.centerX() - lw / 2f;
        float top = cell.centerY() - lh / 2f;
        // em escala quase unitária, alinhar ao pixel mantém o logo nítido
        if (base > 0.998f) {
            left = Math.round(left);
            top = Math.round(top);
        }
        tmp.set(left, top, left + lw, top + lh);
        bitmapPaint.setColorFilter(tone == 1 ? whiteLogo : null);
        canvas.drawBitmap(logo, null, tmp, bitmapPaint);
        bitmapPaint.setColorFilter(null);
    }

    private Bitmap crispLogo(HomeApps.Item item, boolean dark) {
        Bitmap source = dark ? item.logoDark : item.logo;
        // Before layout there is no tile size to scale to, so the source is returned and nothing
        // is cached.
        if (tileRects.length == 0) return source;
        // a identidade do bitmap entra na chave, junto com a largura do tile
        final String key = item.key + '@' + System.identityHashCode(source)
                + '@' + Math.round(tileRects[0].width());
        final Bitmap cached = crispLogos.get(key);
        if (cached != null) return cached;
        // piso da fração de tinta do logo
        final float inkRef = 0.08f;
        // o tamanho cacheado é o do tile com zoom máximo de desenho
        final float s = 1.20f;
        final float tw = tileRects[0].width() * s, th = tileRects[0].height() * s;
        final float bw = source.getWidth(), bh = source.getHeight();
        // Logo size aims for its visible ink to cover about 8.5% of the zoomed tile area, times
        // logoScale, capped so the bitmap fits in 76% of the tile width and 58% of its height.
        // Example: a 200x100 tile zoomed to 240x120, with a 400x400 source, ink 0.08 and scale 1,
        // gives sqrt(2448/12800)≈0.437, capped by min(0.456, 0.174)=0.174, so about 70x70.
        final float factor = Math.min((float) Math.sqrt(
                (tw * th * 0.085f) / (bw * bh * Math.max(inkRef, item.logoInk))) * item.logoScale,
                Math.min(tw * 0.76f / bw, th * 0.58f / bh));
        final Bitmap out = downscale(source, Math.round(bw * factor), Math.round(bh * factor));
        crispLogos.put(key, out);
        return out;
    }

    /** Reduz pela metade a cada passo e termina num bitmap de tamanho EXATO. */
    private static Bitmap downscale(Bitmap source, int dw, int dh) {
        // Targets are clamped to at least 1 pixel, because createScaledBitmap rejects a width or
        // height of zero.
        dw = Math.max(1, dw);
        dh = Math.max(1, dh);
        Bitmap cur = source;
        // Halving stops once another halving would go below the target in either dimension. The
        // last scale is then at most 2x, which keeps bilinear filtering from skipping pixels.
        while (cur.getWidth() / 2 >= dw && cur.getHeight() / 2 >= dh) {
            Bitmap next = Bitmap.createScaledBitmap(cur,
                    cur.getWidth() / 2, cur.getHeight() / 2, true);
            // Intermediate bitmaps are recycled, but the caller's source is never recycled.
            if (cur != source) cur.recycle();
            cur = next;
        }
        final Bitmap exact = Bitmap.createScaledBitmap(cur, dw, dh, true);
        // createScaledBitmap may return its input when the size already matches, so cur is
        // recycled only when it is neither the source nor the result.
        if (cur != source && cur != exact) cur.recycle();
        return exact;
    }

    private void openCont() {
        cont.target = 1f;
        zone = 10;
        // The index is clamped into the list, and an empty list leaves it at 0.
        contIndex = Math.min(contIndex, Math.max(0, contItems.size() - 1));
        contDirty = true;
    }

    private void closeCont() {
        cont.target = 0f;
        zone = 2;
        // o foco da faixa vai para o app mais próximo do centro do card
        if (!shelf.isEmpty() && contIndex < contRects.length) {
            shelfIndex = nearest(tileRects, contRects[contIndex].centerX());
        }
    }

    // ----------------------------------------------------------------------
    // Continue watching: backdrop, logo grande, barra de progresso e
    // ícone ou logo do app no canto
    // ----------------------------------------------------------------------

    private void setContinue(List<Continue.Item> items) {
        // At most four cards are shown, matching the four columns in layoutContinue.
        if (items.size() > 4) {
            items = new ArrayList<>(items.subList(0, 4));
        }
        contItems = items;
        // Springs and rects are rebuilt only when the count changes, so focus animation survives
        // refreshes of the same size.
        if (contFocus.length != items.size()) {
            contFocus = new Spring[items.size()];
            contRects = new RectF[items.size()];
            for (int i = 0; i < contFocus.length; i++) {
                contFocus[i] = new Spring(0.28f, 0.85f, 0f);
                contRects[i] = new RectF();
            }
        }
        contIndex = Math.min(contIndex, Math.max(0, contItems.size() - 1));
        layoutContinue();
        // lista esvaziada enquanto aberta: volta para a faixa de apps
        if (items.isEmpty() && zone == 10) {
            closeCont();
        }
        retarget(false);
        motionDirty = true;
        contDirty = true;
        wake();

        List<String> urls = new ArrayList<>();
        List<String> appPkgs = new ArrayList<>();
        for (Continue.Item item : items) {
            String[] needed = {item.backdropUrl(), item.logoUrl()};
            for (String url : needed) {
                if (url != null && !contImages.containsKey(url)) {
                    urls.add(url);
                }
            }
            // app fora da faixa: usa o ícone instalado
            if (appFor(item.pkg) == null && !contImages.containsKey("icon:" + item.pkg)) {
                appPkgs.add(item.pkg);
            }
        }
        if (urls.isEmpty() && appPkgs.isEmpty()) {
            return;
        }
        // The application context is captured so the background task does not hold the view's
        // activity context.
        Context appContext = getContext().getApplicationContext();
        // Loading runs on one background thread, in order, and every result is applied on the main
        // thread. contImages is only touched there.
        LOADER.execute(() -> {
            for (String pkg : appPkgs) {
                Bitmap icon = appIcon(appContext, pkg);
                if (icon == null) continue;
                handler.post(() -> {
                    contImages.put("icon:" + pkg, icon);
                    contDirty = true;
                    wake();
                });
            }
            for (String url : urls) {
                Bitmap bitmap = Images.fetch(url);
                if (bitmap == null) continue;
                handler.post(() -> {
                    contImages.put(url, bitmap);
                    contDirty = true;
                    wake();
                });
            }
        });
    }

    private void layoutContinue() {
        float gap = 40f * k, left = 80f * k;
        // Four cards and three gaps fill the width between the 80-unit left margin and 1840. With
        // k=1 each card is (1760-120)/4=410 wide.
        float cardWidth = ((1840f * k) - left - gap * 3f) / 4f;
        float cardTop = 540f * k;
        for (int i = 0; i < contRects.length; i++) {
            float x = left + i * (cardWidth + gap);
            contRects[i].set(x, cardTop, x + cardWidth, cardTop + 231f * k);
        }
        contDirty = true;
    }

    private void drawContinue(Canvas canvas) {
        if (contItems.isEmpty() || contRects.length == 0) return;
        rowTitle.setColor(tone(0xFF6E6E73, 0xB3FFFFFF));
        canvas.drawText(Ui.tr("Continuar assistindo", "Continue watching"),
                contRects[0].left + 4f * k, 518f * k, rowTitle);
        // focado por último (para ficar por cima dos vizinhos)
        int focused = -1;
        for (int i = 0; i < contItems.size(); i++) {
            if (contFocus[i].value > 0.02f
                    && (focused < 0 || contFocus[i].value > contFocus[focused].value)) {
                focused = i;
            }
        }
        for (int i = 0; i < contItems.size(); i++) {
            if (i != focused) drawContCard(canvas, i);
        }
        if (focused >= 0) drawContCard(canvas, focused);
    }

    private void drawContCard(Canvas canvas, int i) {
        Continue.Item item = contItems.get(i);
        RectF rect = contRects[i];
        float value = contFocus[i].value;
        float pop = Ui.clamp(value);
        float zoom = 1f + 0.07f * value;
        float w = rect.width(), h = rect.height();
        float corner = 20f * k;
        float cx = rect.centerX(), cy = rect.centerY();
        cell.set(cx - w * zoom / 2f, cy - h * zoom / 2f,
                 cx + w * zoom / 2f, cy + h * zoom / 2f);
        float cornerZ = corner * zoom;
        // sombra com offset vertical que cresce com o foco
        tmp.set(cell);
        tmp.offset(0f, (8f + pop * 12f) * k);
        shadow.setColor(Ui.alpha(0xFF000000, tone(0.16f, 0.34f) + 0.30f * pop));
        shadows.draw(canvas, tmp, cornerZ, 26f * k, shadow);

        // backdrop full-bleed
        Bitmap backdrop = contImages.get(item.backdropUrl());
        if (backdrop != null) {
            roundImage(canvas, backdrop, cell, cornerZ);
        } else {
            fill.setShader(null);
            fill.setColor(0xFF2C2C2E);
            canvas.drawRoundRect(cell, cornerZ, cornerZ, fill);
        }

        // overlay escuro, logo grande e barra
        canvas.save();
        canvas.translate(cx, cy);
        canvas.scale(zoom, zoom);
        float half = w / 2f, halfH = h / 2f;
        float pad = 22f * k;
        // The fade gradient is in card-local coordinates and is rebuilt only when the height
        // changes. It starts a quarter of the way down the card.
        if (contFade == null || contFadeH != h) {
            contFade = new LinearGradient(0f, -h / 2f + h * 0.25f, 0f, h / 2f,
                    0x00000000, 0xC0000000, Shader.TileMode.CLAMP);
            contFadeH = h;
        }
        tmp.set(-half, -halfH, half, halfH);
        fill.setShader(contFade);
        canvas.drawRoundRect(tmp, corner, corner, fill);
        fill.setShader(null);
        Bitmap logo = contImages.get(item.logoUrl());
        if (logo != null) {
            // The logo fits within 56% of the width and 36% of the height, and its bottom sits at
            // 52% of the card height.
            float factor = Math.min(w * 0.56f / logo.getWidth(), h * 0.36f / logo.getHeight());
            float lw = logo.getWidth() * factor, lh = logo.getHeight() * factor;
            float top = -halfH + h * 0.52f - lh;
            tmp.set(-half + pad, top, -half + pad + lw, top + lh);
            canvas.drawBitmap(logo, null, tmp, bitmapPaint);
        } else {
            fitPaint.set(contName);
            CharSequence t = TextUtils.ellipsize(item.name, fitPaint, w - pad * 2f,
                    TextUtils.TruncateAt.END);
            canvas.drawText(t.toString(), -half + pad, -halfH + h * 0.5f, contName);
        }
        // barra de progresso (ancorada à margem esquerda)
        float barW = w * 0.44f, barH = 6f * k;
        float barBottom = halfH - pad, barY = barBottom - barH;
        tmp.set(-half + pad, barY, -half + pad + barW, barY + barH);
        fill.setColor(0x52FFFFFF);
        canvas.drawRoundRect(tmp, barH / 2f, barH / 2f, fill);
        // The filled part is never shorter than the bar height, so zero progress still shows a
        // round dot.
        tmp.right = tmp.left + Math.max(barH, barW * item.progress());
        fill.setColor(0xFF6FA8FF);
        canvas.drawRoundRect(tmp, barH / 2f, barH / 2f, fill);
        // ícone instalado ou logo do app no canto inferior direito
        HomeApps.Item app = appFor(item.pkg);
        // An installed icon is shown only for apps not on the shelf. Shelf apps instead show their
        // logo, tinted white.
        Bitmap appIcon = app == null ? contImages.get("icon:" + item.pkg) : null;
        if (appIcon != null) {
            float icon = 46f * k;
            float iconLeft = half - pad - icon, iconTop = barBottom + 4f * k - icon;
            tmp.set(iconLeft, iconTop, iconLeft + icon, iconTop + icon);
            roundImage(canvas, appIcon, tmp, 11f * k);
        }
        if (app != null) {
            Bitmap mini = app.logo;
            float factor = Math.min(118f * k / mini.getWidth(),
                    40f * k / mini.getHeight());
            float mw = mini.getWidth() * factor, mh = mini.getHeight() * factor;
            float miniLeft = half - pad - mw, miniTop = barBottom + 4f * k - mh;
            tmp.set(miniLeft, miniTop, miniLeft + mw, miniTop + mh);
            bitmapPaint.setColorFilter(whiteLogo);
            canvas.drawBitmap(mini, null, tmp, bitmapPaint);
            bitmapPaint.setColorFilter(null);
        }
        // contorno de foco
        if (pop > 0.01f) {
            tmp.set(-half, -halfH, half, halfH);
            rim.setShader(null);
            rim.setColor(Ui.alpha(0xFFFFFFFF, pop * 0.85f));
            // Dividing by zoom keeps the outline 3k wide on screen inside the scaled canvas.
            // Afterwards the rim width is set to 2.5k.
            rim.setStrokeWidth(3f * k / zoom);
            canvas.drawRoundRect(tmp, corner, corner, rim);
            rim.setStrokeWidth(2.5f * k);
        }
        canvas.restore();
    }

}
