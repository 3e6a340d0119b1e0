package io.priredex.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.RuntimeShader;
import android.graphics.Shader;

/**
 * Draws the animated aurora background and the frosted and liquid glass panels with runtime shaders.
 * When the shaders cannot be created, a palette gradient and flat rounded rectangles are drawn instead.
 */
final class Scene
{

    final Shaders.Palette palette = new Shaders.Palette();
    private final Frost frost = new Frost();
    private final boolean withGlass;

    private RuntimeShader aurora;
    private RuntimeShader glass;
    private RuntimeShader liquid;

    private final Paint auroraPaint = new Paint();
    private final Paint glassPaint = new Paint();
    private final Paint liquidPaint = new Paint();
    private final Paint flatFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint flatRim = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fallback = new Paint();
    private final Recording auroraNode = Recording.create("aurora");
    private final Paint layerPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    private int width = 1, height = 1, layerWidth = 1, layerHeight = 1;
    private float speed = 1.0F;
    private float baseDim;
    private boolean auroraDirty = true;

    private Bitmap frostImage;
    private boolean imageFrost;
    private Bitmap glassA, glassB;
    private BitmapShader glassShaderA;
    private boolean imageGlass;
    private float time;
    private float dim;

    /** A scene with the generated frost field for the glass. */
    Scene()
    {
        this(true);
    }

    /** @param withGlass whether the generated frost field is rendered for the glass shaders. */
    Scene(boolean withGlass)
    {
        this.withGlass = withGlass;
        try {
            // Failure to compile any of the three shaders nulls all of them below, so every draw
            // path checks one field and assumes the other two match: aurora null implies glass and
            // liquid null.
            aurora = new RuntimeShader("uniform float2 res;\nuniform float t;\nuniform float speed;\nuniform float dim;\nuniform half3 c0;\nuniform half3 c1;\nuniform half3 c2;\nfloat hash(float2 p) {\n  p = fract(p * float2(123.34, 456.21));\n  p += dot(p, p + 45.32);\n  return fract(p.x * p.y);\n}\nfloat noise(float2 p) {\n  float2 i = floor(p);\n  float2 f = fract(p);\n  float2 u = f * f * (3.0 - 2.0 * f);\n  float a = hash(i);\n  float b = hash(i + float2(1.0, 0.0));\n  float c = hash(i + float2(0.0, 1.0));\n  float d = hash(i + float2(1.0, 1.0));\n  return mix(mix(a, b, u.x), mix(c, d, u.x), u.y);\n}\nfloat fbm2(float2 p) {\n  return 0.6 * noise(p) + 0.3 * noise(p * 2.03 + 17.0);\n}\nfloat fbm(float2 p, float detail) {\n  float v = 0.5 * noise(p);\n  p = p * 2.03 + 17.0;\n  v += 0.25 * noise(p);\n  if (detail < 0.5) { return v + 0.09375; }\n  p = p * 2.03 + 17.0;\n  v += 0.125 * noise(p);\n  p = p * 2.03 + 17.0;\n  return v + 0.0625 * noise(p);\n}\nhalf3 aurora(float2 uv, float detail) {\n  float2 p = float2(uv.x * (res.x / res.y), uv.y) * 1.7;\n  float tt = t * 0.035 * speed;\n  float2 q = float2(fbm2(p + float2(0.0, tt)), fbm2(p + float2(5.2, 1.3) - tt));\n  float n = fbm(p + 2.0 * q + float2(1.7 + tt, 9.2), detail);\n  float band = smoothstep(0.02, 0.38, uv.y) * (1.0 - smoothstep(0.5, 0.92, uv.y));\n  float curtain = smoothstep(0.35, 0.85, n) * (0.35 + 0.65 * band);\n  half3 col = mix(c0, c1, smoothstep(0.15, 0.85, n));\n  col = mix(col, c2, curtain * 0.85);\n  float vig = 1.0 - 0.38 * smoothstep(0.35, 1.0, uv.y) - 0.2 * smoothstep(0.45, 0.95, abs(uv.x - 0.5) * 1.6);\n  float scrim = 1.0 - 0.22 * (1.0 - smoothstep(0.0, 0.42, uv.y));\n  return col * vig * scrim * (1.0 - dim);\n}\nuniform float2 layer;\nhalf4 main(float2 xy) {\n  half3 col = aurora(xy / layer, 1.0) + (hash(xy) - 0.5) / 255.0;\n  return half4(col, 1.0);\n}\n");
            glass = new RuntimeShader("uniform shader frost;\nuniform float2 frostScale;\nuniform float2 offset;\nuniform float2 center;\nuniform float2 halfSize;\nuniform float2 invHalf;\nuniform float radius;\nuniform float top;\nuniform float4 depth;\nuniform half4 tint;\nuniform half4 glow;\nuniform float lift;\nuniform float body;\nfloat hash(float2 p) {\n  p = fract(p * float2(123.34, 456.21));\n  p += dot(p, p + 45.32);\n  return fract(p.x * p.y);\n}\nhalf4 main(float2 xy) {\n  float2 d = xy - center;\n  float2 q = abs(d) - (halfSize - radius);\n  float sd = length(max(q, 0.0)) + min(max(q.x, q.y), 0.0) - radius;\n  float aa = clamp(0.5 - sd, 0.0, 1.0);\n  if (aa <= 0.0) { return half4(0.0); }\n  float2 dir = d * invHalf;\n  float ty = xy.y - top;\n  float rim = 1.0 - clamp(-sd * 0.4545, 0.0, 1.0);\n  float light = clamp(-dir.y * 0.75 - dir.x * 0.25 + 0.3, 0.0, 1.0);\n  float sheen = (1.0 - clamp(ty * depth.z, 0.0, 1.0)) * 0.06;\n  float hl = rim * (0.08 + 0.5 * light) + sheen * body;\n  half3 col = half3(0.0);\n  if (body > 0.0) {\n    float edge = 1.0 - clamp(-sd * depth.x, 0.0, 1.0);\n    float2 sxy = xy - dir * (edge * edge * depth.y);\n    half3 bg = frost.eval((sxy + offset) * frostScale).rgb * 1.12 + half3(0.02);\n    col = mix(bg, tint.rgb, tint.a);\n    col = mix(col, glow.rgb, glow.a * smoothstep(0.1, 1.0, ty * depth.w));\n    col += half3(lift);\n    col *= 1.0 - 0.2 * (1.0 - clamp(-sd * 0.0625, 0.0, 1.0)) * clamp(dir.y, 0.0, 1.0);\n    col += (hash(xy) - 0.5) * 0.0039;\n  }\n  float a = body + hl * (1.0 - body);\n  return half4((col * body + half3(hl)) * aa, a * aa);\n}\n");
            liquid = new RuntimeShader("uniform shader imageA;\nuniform shader imageB;\nuniform float mixB;\nuniform float2 imageScale;\nuniform float2 offset;\nuniform float2 center;\nuniform float2 halfSize;\nuniform float radius;\nuniform half4 tint;\nuniform float lift;\nuniform float band;\nuniform float refraction;\nuniform float specular;\nfloat hash(float2 p) {\n  p = fract(p * float2(123.34, 456.21));\n  p += dot(p, p + 45.32);\n  return fract(p.x * p.y);\n}\nhalf3 bgAt(float2 p) {\n  half3 a = imageA.eval(p * imageScale).rgb;\n  if (mixB <= 0.0) { return a; }\n  return mix(a, imageB.eval(p * imageScale).rgb, half(mixB));\n}\nhalf4 main(float2 xy) {\n  float2 d = xy - center;\n  float2 q = abs(d) - (halfSize - radius);\n  float sd = length(max(q, 0.0)) + min(max(q.x, q.y), 0.0) - radius;\n  float aa = clamp(0.5 - sd, 0.0, 1.0);\n  if (aa <= 0.0) { return half4(0.0); }\n  float2 sg = float2(d.x < 0.0 ? -1.0 : 1.0, d.y < 0.0 ? -1.0 : 1.0);\n  float2 n = (q.x > 0.0 && q.y > 0.0) ? normalize(q) * sg : (q.x > q.y ? float2(sg.x, 0.0) : float2(0.0, sg.y));\n  float inner = -sd;\n  float e = clamp(inner / band, 0.0, 1.0);\n  float bend = (1.0 - e) * (1.0 - e);\n  float2 p = xy + offset - n * (bend * refraction);\n  half3 bg;\n  if (bend > 0.01) {\n    float2 ca = n * (bend * refraction * 0.22);\n    bg = half3(bgAt(p + ca).r, bgAt(p).g, bgAt(p - ca).b);\n  } else {\n    bg = bgAt(p);\n  }\n  half l = dot(bg, half3(0.2126, 0.7152, 0.0722));\n  bg = mix(half3(l), bg, 1.18) * 1.06;\n  half3 col = mix(bg, tint.rgb, tint.a) + half3(lift);\n  float ny = d.y / halfSize.y;\n  col *= half(1.0 - 0.12 * smoothstep(0.1, 1.0, ny));\n  col += half3(0.045 * (1.0 - smoothstep(-1.0, -0.15, ny)));\n  float2 L = float2(-0.4, -0.917);\n  float facing = clamp(dot(n, L), 0.0, 1.0);\n  float back = clamp(-dot(n, L), 0.0, 1.0);\n  float rim = 1.0 - smoothstep(0.0, 2.4, inner);\n  float halo = 1.0 - smoothstep(0.0, 11.0, inner);\n  float spec = rim * (0.22 + 0.78 * facing + 0.4 * back) + halo * (0.12 * facing + 0.05 * back);\n  col += half3(spec * specular);\n  col += half3((hash(xy) - 0.5) * 0.0039);\n  return half4(col * half(aa), half(aa));\n}\n");
            auroraPaint.setShader(aurora);
            glassPaint.setShader(glass);
            liquidPaint.setShader(liquid);
        } catch (RuntimeException | LinkageError error) {
            AppLog.i("shader unavailable, using gradient: " + error.getMessage());
            aurora = null;
            glass = null;
            liquid = null;
        }
        // The recording is composited through a layer whose paint filters bitmaps, so the
        // quarter-size aurora is smoothed when drawBackground scales it up.
        auroraNode.setUseCompositingLayer(true, layerPaint);
        flatRim.setStyle(Paint.Style.STROKE);
        flatRim.setColor(0x33ffffff);
        flatRim.setStrokeWidth(1.5F);
    }

    void setSize(int newWidth, int newHeight)
    {
        // Sizes are clamped to at least 1 because later code divides by width, height and the
        // layer size.
        width = Math.max(1, newWidth);
        height = Math.max(1, newHeight);
        // the aurora is smooth value noise: render it at quarter resolution, scaled up by the layer
        layerWidth = Math.max(1, Math.round(width / 4F));
        layerHeight = Math.max(1, Math.round(height / 4F));
        auroraNode.setPosition(0, 0, layerWidth, layerHeight);
        if (aurora != null) {
            aurora.setFloatUniform("res", width, height);
            aurora.setFloatUniform("layer", layerWidth, layerHeight);
            setFrostScale();
            // The image backdrop is 480x270, so this scale maps view coordinates onto the image;
            // for a 1920-wide view x is multiplied by 0.25.
            if (imageGlass)
                liquid.setFloatUniform("imageScale", (float) Backdrop.GW / width, (float) Backdrop.GH / height);
        }
        // applyPalette pushes, which reapplies dim, speed and palette and re-advances the frost at
        // the current time, so the new aspect ratio reaches the generated field; it also rebuilds
        // the fallback gradient for the new height.
        applyPalette();
    }

    /** @param dim base dimming of the scene, 0..1; a bright palette raises it further. */
    void setMotion(float speed, float dim)
    {
        this.speed = speed;
        this.baseDim = dim;
        push();
    }

    void applyPalette()
    {
        // push runs first so dim reflects the new palette; the gradient is rebuilt even when the
        // shaders exist, with palette colour 1 at the top and colour 0 at the bottom.
        push();
        // gradient drawn in place of the aurora when the shaders are unavailable
        fallback.setShader(new LinearGradient(0, 0, 0, height, palette.color(1), palette.color(0), Shader.TileMode.CLAMP));
    }

    private void push()
    {
        // dimming rises with the palette's brightest colour
        dim = Math.min(0.6F, baseDim + Math.max(0F, Math.min(0.22F, (palette.brightest() - 0.45F) * 0.5F)));
        // dim is computed even without shaders, but nothing reads it on the fallback path.
        if (aurora == null)
            return;
        aurora.setFloatUniform("speed", speed);
        aurora.setFloatUniform("dim", dim);
        palette.apply(aurora);
        advance(time);
    }

    /** @param time animation time; drives the aurora and the generated frost field together. */
    void advance(float time)
    {
        this.time = time;
        if (aurora == null)
            return;
        aurora.setFloatUniform("t", time);
        // The frost field is rendered only while at least one glass shader still samples it; with
        // both an image frost and an image glass nothing is generated per frame.
        if (withGlass && (!imageFrost || !imageGlass)) {
            BitmapShader shader = frost.render(time, speed, dim, palette.c, (float) width / height);
            // an image frost keeps its own input
            if (!imageFrost)
                glass.setInputShader("frost", shader);
            // with no image the liquid refracts the same field: both samplers read it, no crossfade
            if (!imageGlass) {
                liquid.setInputShader("imageA", shader);
                liquid.setInputShader("imageB", shader);
                liquid.setFloatUniform("mixB", 0F);
                // The generated field is sampled at 48x27 scale, the same mapping the frost glass
                // uses in setFrostScale.
                liquid.setFloatUniform("imageScale", (float) Frost.W / width, (float) Frost.H / height);
            }
        }
        // Marks the aurora layer for re-recording on the next drawBackground; without it the
        // background would stay frozen.
        auroraDirty = true;
    }

    /** Turns the liquid glass backdrop from the generated field into a 480x270 image. */
    void setGlassImage(int[] pixels)
    {
        setGlassImages(pixels, null);
    }

    /** Sets the image under the liquid glass and, when given, the one it crossfades from. */
    void setGlassImages(int[] pixels, int[] prior)
    {
        // The flag and bitmaps are set before the null check, so images are kept even when the
        // shaders are unavailable.
        imageGlass = true;
        glassA = fill(glassA, pixels);
        // With no prior image, glassB keeps whatever it held before, but imageB is pointed at
        // image A below, so the stale bitmap is not sampled.
        if (prior != null)
            glassB = fill(glassB, prior);
        if (liquid == null)
            return;
        glassShaderA = linear(glassA);
        liquid.setInputShader("imageA", glassShaderA);
        liquid.setInputShader("imageB", prior != null ? linear(glassB) : glassShaderA);
        // Each new image starts fully on image A; setGlassMix drives the crossfade afterwards.
        liquid.setFloatUniform("mixB", 0F);
        liquid.setFloatUniform("imageScale", (float) Backdrop.GW / width, (float) Backdrop.GH / height);
    }

    /** 0 is the image under the glass, 1 the one it replaced. */
    void setGlassMix(float mix)
    {
        if (liquid != null)
            liquid.setFloatUniform("mixB", Math.max(0F, Math.min(1F, mix)));
    }

    void clearGlass()
    {
        if (!imageGlass)
            return;
        imageGlass = false;
        // Re-advancing at the current time reconnects the generated field to the liquid inputs and
        // restores the 48x27 scale.
        advance(time);
    }

    /**
     * pixels must hold at least 480x270 values laid out row by row with a stride of 480; the
     * bitmap is allocated once and reused.
     */
    private static Bitmap fill(Bitmap target, int[] pixels)
    {
        if (target == null)
            target = Bitmap.createBitmap(Backdrop.GW, Backdrop.GH, Bitmap.Config.ARGB_8888);
        target.setPixels(pixels, 0, Backdrop.GW, 0, 0, Backdrop.GW, Backdrop.GH);
        return target;
    }

    private static BitmapShader linear(Bitmap bitmap)
    {
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setFilterMode(BitmapShader.FILTER_MODE_LINEAR);
        return shader;
    }

    /**
     * A liquid glass panel: refraction toward the nearest edge, chromatic displacement and a specular
     * rim in one pass; alpha scales the whole panel.
     */
    void liquid(Canvas canvas, RectF bounds, float corner, int tintColor, float tintAlpha,
                float colorLift, float edge, float refraction, float specular, float alpha)
    {
        // Panels at or below 0.004 alpha would round to at most 1 of 255, so they are skipped.
        if (alpha <= 0.004F)
            return;
        if (liquid == null) {
            // Without shaders the liquid panel is drawn as a flat glass panel with a tint alpha of
            // at least 0.5, and colorLift passed as its lift.
            glass(canvas, bounds, corner, tintColor, Math.max(0.5F, tintAlpha), 0, 0F, colorLift, 1F, alpha);
            return;
        }
        liquid.setFloatUniform("center", bounds.centerX(), bounds.centerY());
        liquid.setFloatUniform("halfSize", bounds.width() / 2F, bounds.height() / 2F);
        // The corner radius is capped at half the shorter side so the rounded-rect distance stays
        // valid.
        liquid.setFloatUniform("radius", Math.min(corner, Math.min(bounds.width(), bounds.height()) / 2F));
        liquid.setFloatUniform("tint",
                Color.red(tintColor) / 255F, Color.green(tintColor) / 255F, Color.blue(tintColor) / 255F, tintAlpha);
        liquid.setFloatUniform("lift", colorLift);
        // band divides the inner distance in the shader, so it is held at 1 or more to avoid a
        // division by zero.
        liquid.setFloatUniform("band", Math.max(1F, edge));
        liquid.setFloatUniform("refraction", refraction);
        liquid.setFloatUniform("specular", specular);
        liquidPaint.setAlpha(Math.round(Math.min(1F, alpha) * 255));
        // one pixel past the bounds for the anti-aliased edge
        canvas.drawRect(bounds.left - 1, bounds.top - 1, bounds.right + 1, bounds.bottom + 1, liquidPaint);
        // The paint is shared between panels, so its alpha is reset after each draw.
        liquidPaint.setAlpha(255);
    }

    /** Replaces the generated frost field under the glass with a 192x108 image. */
    void setFrost(int[] pixels)
    {
        if (frostImage == null)
            frostImage = Bitmap.createBitmap(Backdrop.FW, Backdrop.FH, Bitmap.Config.ARGB_8888);
        // pixels must be a 192x108 row-major array; the bitmap is allocated once and overwritten.
        frostImage.setPixels(pixels, 0, Backdrop.FW, 0, 0, Backdrop.FW, Backdrop.FH);
        imageFrost = true;
        if (glass == null)
            return;
        BitmapShader shader = new BitmapShader(frostImage, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setFilterMode(BitmapShader.FILTER_MODE_LINEAR);
        glass.setInputShader("frost", shader);
        setFrostScale();
    }

    void clearFrost()
    {
        if (!imageFrost)
            return;
        imageFrost = false;
        // The scale is switched back to 48x27 before advance rebinds the generated field.
        setFrostScale();
        advance(time);
    }

    /** The image frost; null when the generated field is used. */
    Bitmap frostImage()
    {
        return imageFrost ? frostImage : null;
    }

    /** Offset added to the drawing coordinates before the glass backdrop is sampled. */
    void setOffset(float x, float y)
    {
        if (glass != null)
            glass.setFloatUniform("offset", x, y);
        if (liquid != null)
            liquid.setFloatUniform("offset", x, y);
    }

    private void setFrostScale()
    {
        if (glass == null)
            return;
        if (imageFrost)
            glass.setFloatUniform("frostScale", (float) Backdrop.FW / width, (float) Backdrop.FH / height);
        else
            glass.setFloatUniform("frostScale", (float) Frost.W / width, (float) Frost.H / height);
    }

    void drawBackground(Canvas canvas)
    {
        if (aurora == null) {
            // The gradient is built lazily here if applyPalette was never called.
            if (fallback.getShader() == null)
                applyPalette();
            canvas.drawRect(0, 0, width, height, fallback);
            return;
        }

        if (auroraDirty) {
            Canvas layer = auroraNode.beginRecording(layerWidth, layerHeight);
            try {
                layer.drawPaint(auroraPaint);
            } finally {
                auroraNode.endRecording();
            }
            auroraDirty = false;
        }
        canvas.save();
        // For example, 1920/480 gives a scale of 4, stretching the layer to the full view.
        canvas.scale((float) width / layerWidth, (float) height / layerHeight);
        auroraNode.draw(canvas);
        canvas.restore();
    }

    /** @param shine strength of the glow colour, growing toward the bottom of the glass. */
    void glass(Canvas canvas, RectF bounds, float corner, int tintColor, float tintAlpha,
               int shineColor, float shine, float lift, float body)
    {
        glass(canvas, bounds, corner, tintColor, tintAlpha, shineColor, shine, lift, body, 1F);
    }

    /** @param alpha overall opacity; at or below 0.004 nothing is drawn. */
    void glass(Canvas canvas, RectF bounds, float corner, int tintColor, float tintAlpha,
               int shineColor, float shine, float lift, float body, float alpha)
    {
        if (alpha <= 0.004F)
            return;
        if (glass == null) {
            if (body > 0F) {
                // The tint is forced opaque before Ui.alpha applies a tint alpha of at least 0.35,
                // so the flat fill is never fainter than that before the overall alpha scales it.
                flatFill.setColor(Ui.alpha(0xff000000 | tintColor, Math.max(0.35F, tintAlpha) * alpha));
                canvas.drawRoundRect(bounds, corner, corner, flatFill);
            }
            flatRim.setAlpha(Math.round(0x33 * Math.min(1F, alpha)));
            canvas.drawRoundRect(bounds, corner, corner, flatRim);
            return;
        }

        float halfWidth = bounds.width() / 2F, halfHeight = bounds.height() / 2F;
        float shortHalf = Math.min(halfWidth, halfHeight);
        glass.setFloatUniform("center", bounds.centerX(), bounds.centerY());
        glass.setFloatUniform("halfSize", halfWidth, halfHeight);
        // The reciprocals are taken on half sizes of at least 1, so zero-size bounds do not divide
        // by zero.
        glass.setFloatUniform("invHalf", 1F / Math.max(halfWidth, 1F), 1F / Math.max(halfHeight, 1F));
        glass.setFloatUniform("radius", corner);
        glass.setFloatUniform("top", bounds.top);
        // For a 200x100 panel shortHalf is 50, giving depth 1/30, 24, 1/45 and 1/100: edge falloff,
        // refraction shift capped at 24, sheen falloff and glow gradient across the height.
        glass.setFloatUniform("depth", 1F / Math.max(shortHalf * 0.6F, 1F),
                Math.min(24F, shortHalf * 0.5F), 1F / Math.max(shortHalf * 0.9F, 1F), 1F / Math.max(bounds.height(), 1F));
        glass.setFloatUniform("tint",
                Color.red(tintColor) / 255F, Color.green(tintColor) / 255F, Color.blue(tintColor) / 255F, tintAlpha);
        glass.setFloatUniform("glow",
                Color.red(shineColor) / 255F, Color.green(shineColor) / 255F, Color.blue(shineColor) / 255F, shine);
        glass.setFloatUniform("lift", lift);
        glass.setFloatUniform("body", body);
        glassPaint.setAlpha(Math.round(Math.min(1F, alpha) * 255));
        // margin for anti-aliased fringes past the bounds
        canvas.drawRect(bounds.left - 1, bounds.top - 1, bounds.right + 1, bounds.bottom + 1, glassPaint);
        glassPaint.setAlpha(255);
    }

}
