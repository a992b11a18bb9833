package ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

public abstract class ProgressRing {
    public static final Paint arcPaint = PaintUtils.createStrokePaint(-855817, 2.5F);

    /**
     * One Paint and one RectF are shared by all calls, so each call rewrites the paint colour and
     * bounds before drawing.
     */
    public static final RectF arcBounds = new RectF();

    // Draws a 270-degree arc of radius r around (cx, cy), beginning at startAngle
    public static void drawRing(Canvas canvas, float cx, float cy, float r, int color, float startAngle) {
        Paint paint = arcPaint;
        paint.setColor(color);
        RectF arcBounds2 = arcBounds;
        arcBounds2.set(cx - r, cy - r, cx + r, cy + r);
        canvas.drawArc(arcBounds2, startAngle, 270.0F, false, paint);
    }
}
