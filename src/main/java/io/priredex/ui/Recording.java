/*
 * Wraps one recorded drawing so that callers can record it once, place it, fade it and slide it,
 * and then replay it onto a parent canvas. create() picks a RenderNode-backed version on API 29
 * and above, and a Picture-backed one below that, which applies position, alpha and translation
 * itself at draw time. Calls go in the order beginRecording, drawing into the returned canvas,
 * endRecording, then draw.
 */
package io.priredex.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.RenderNode;
import android.os.Build;

/**
 * One render-tree node: RenderNode on API 29+, a Picture fallback below that.
 */
abstract class Recording {
    abstract Canvas beginRecording(int w, int h);
    abstract void endRecording();
    abstract void setPosition(int l, int t, int r, int b);
    abstract void setUseCompositingLayer(boolean enable, Paint paint);
    abstract void setAlpha(float a);
    abstract void setTranslationX(float tx);
    abstract void setTranslationY(float ty);
    abstract void draw(Canvas c);

    static Recording create(String name) {
        return Build.VERSION.SDK_INT >= 29 ? new Node(name) : new Pic();
    }

    private static final class Node extends Recording {
        private final RenderNode node;
        Node(String name) { node = new RenderNode(name); }
        Canvas beginRecording(int w, int h) { return node.beginRecording(w, h); }
        void endRecording() { node.endRecording(); }
        void setPosition(int l, int t, int r, int b) { node.setPosition(l, t, r, b); }
        void setUseCompositingLayer(boolean e, Paint p) { node.setUseCompositingLayer(e, p); }
        void setAlpha(float a) { node.setAlpha(a); }
        void setTranslationX(float tx) { node.setTranslationX(tx); }
        void setTranslationY(float ty) { node.setTranslationY(ty); }
        void draw(Canvas c) { c.drawRenderNode(node); }
    }

    private static final class Pic extends Recording {
        private final Picture picture = new Picture();
        /**
         * Stored placement and effects, used only when draw() runs; alpha starts fully opaque.
         */
        private int l, t, r, b;
        private float a = 1f, tx, ty;
        @Override Canvas beginRecording(int w, int h) { return picture.beginRecording(w, h); }
        @Override void endRecording() { picture.endRecording(); }
        @Override void setPosition(int left, int top, int right, int bottom) {
            l = left; t = top; r = right; b = bottom;
        }
        /**
         * Nothing to turn on here: draw() already uses an offscreen layer whenever alpha is below
         * 1.
         */
        @Override void setUseCompositingLayer(boolean e, Paint p) { /* see draw() */ }
        @Override void setAlpha(float alpha) { a = Math.max(0f, Math.min(1f, alpha)); }
        @Override void setTranslationX(float v) { tx = v; }
        @Override void setTranslationY(float v) { ty = v; }
        @Override void draw(Canvas c) {
            // Alpha at or below 0.004 counts as invisible and is skipped; above that, 0.5 becomes
            // a layer alpha of 128.
            if (a <= 0.004f) return;
            int save;
            if (a < 1f)
                save = c.saveLayerAlpha(l + tx, t + ty, r + tx, b + ty, Math.round(a * 255));
            else
                save = c.save();
            // The picture was recorded from 0,0, so it is moved to its position plus translation,
            // without clipping at full alpha; restoreToCount removes both the move and any alpha
            // layer.
            c.translate(l + tx, t + ty);
            c.drawPicture(picture);
            c.restoreToCount(save);
        }
    }
}
