package io.priredex.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/** Soft drop shadows under rounded panels, drawn with the blur their paint already carries. */
final class Shadows {

    /** Draws a rounded-rect shadow in the paint's colour; {@code blur} is how far it spreads past the rect. */
    void draw(Canvas canvas, RectF rect, float radius, float blur, Paint paint) {
        // A fully transparent paint would draw nothing, so the draw call is skipped.
        if (paint.getAlpha() == 0) return;
        canvas.drawRoundRect(rect, radius, radius, paint);
    }
}
