/*
 * Draws a fixed set of small vector icons onto a Canvas. Each icon is placed by a center point and
 * scaled by one size value, so every coordinate is a fraction of that size. All drawing shares one
 * static Paint and one static Path, and each method resets them before use. fillPaint and
 * strokePaint configure the shared Paint, and the icon methods then draw with it. Calls must come
 * from one thread, because the next call overwrites any Paint or Path a caller still holds.
 */
package ui;

import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;

public abstract class IconDrawer {
    public static final Paint sharedPaint = new Paint(1);
    public static final Path sharedPath = new Path();

    /**
     * reset() also clears any path effect left by an earlier icon, so rounded corners do not leak
     * into later drawing.
     */
    public static final Paint fillPaint(int color) {
        Paint p = sharedPaint;
        p.reset();
        p.setAntiAlias(true);
        p.setStyle(Paint.Style.FILL);
        p.setColor(color);
        return p;
    }

    /**
     * Configures sharedPaint without returning it; callers draw with sharedPaint directly
     * afterwards.
     */
    public static final void strokePaint(int color, float width) {
        Paint p = sharedPaint;
        p.reset();
        p.setAntiAlias(true);
        p.setStyle(Paint.Style.STROKE);
        p.setColor(color);
        p.setStrokeWidth(width);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);
    }

    public static final void drawPlayTriangle(Canvas canvas, float cx, float cy, float r, int color) {
        Path p = sharedPath;
        p.reset();
        // The triangle points right, with back corners 0.28r left of center and 0.38r above and
        // below, and the tip 0.4r right; for r = 100 the points are (-28, -38), (40, 0) and (-28,
        // 38) from center.
        p.moveTo(cx - (0.28f * r), cy - (0.38f * r));
        p.lineTo((0.4f * r) + cx, cy);
        p.lineTo(cx - (0.28f * r), (0.38f * r) + cy);
        p.close();
        Paint paint = fillPaint(color);
        paint.setPathEffect(new CornerPathEffect(r * 0.08f));
        canvas.drawPath(p, paint);
    }

    public static final void drawPauseIcon(Canvas canvas, float cx, float cy, float r, int color) {
        float bar = 0.17f * r;
        float half = 0.36f * r;
        float radius = bar * 0.35f;
        Paint paint = fillPaint(color);
        // Bars are 0.17r wide with outer edges at ±0.24r and span 0.72r in height; for r = 100
        // they cover x from -24 to -7 and from 7 to 24.
        canvas.drawRoundRect(cx - (0.24f * r), cy - half, (cx - (0.24f * r)) + bar, cy + half, radius, radius, paint);
        canvas.drawRoundRect((cx + (0.24f * r)) - bar, cy - half, cx + (0.24f * r), cy + half, radius, radius, paint);
    }

    public static final void drawSkipIcon(Canvas canvas, float cx, float cy, float r, int color, boolean back) {
        // Negating the horizontal scale mirrors the whole icon, so back = true points the triangle
        // left and puts the bar on the left.
        float signed = back ? -r : r;
        Path p = sharedPath;
        p.reset();
        p.moveTo(cx - (0.3f * signed), cy - (0.3f * r));
        p.lineTo(cx + (0.16f * signed), cy);
        p.lineTo(cx - (0.3f * signed), cy + (0.3f * r));
        p.close();
        Paint paint = fillPaint(color);
        paint.setPathEffect(new CornerPathEffect(0.05f * r));
        canvas.drawPath(p, paint);
        float x1 = cx + (0.24f * signed);
        float x2 = x1 + (0.1f * signed);
        // With a negative scale x2 lies left of x1, so min and max keep left below right; for r =
        // 10 and back, x1 = -2.4 and x2 = -3.4 give left -3.4 and right -2.4.
        canvas.drawRoundRect(Math.min(x1, x2), cy - (0.3f * r), Math.max(x1, x2), cy + (0.3f * r), 0.03f * r, 0.03f * r, fillPaint(color));
    }

    public static final void drawEqualizer(Canvas canvas, float cx, float cy, float s, int color) {
        strokePaint(color, s * 0.08f);
        float[] xs = {-0.24f, 0.0f, 0.24f};
        float[] ys = {0.12f, -0.14f, 0.04f};
        for (int i = 0; i < 3; i++) {
            float x = cx + (xs[i] * s);
            // Track lines are stroked first, 0.68s tall; the knobs below switch the shared Paint
            // to fill, so this order matters.
            canvas.drawLine(x, cy - (0.34f * s), x, cy + (0.34f * s), sharedPaint);
        }
        for (int i = 0; i < 3; i++) {
            fillPaint(color);
            float x = cx + (xs[i] * s);
            canvas.drawCircle(x, cy + (ys[i] * s), 0.09f * s, sharedPaint);
        }
    }

    public static final void drawNoteIcon(Canvas canvas, float cx, float cy, float s, int color) {
        Paint paint = fillPaint(color);
        canvas.drawOval(cx - (0.36f * s), cy + (0.1f * s), cx - (0.04f * s), cy + (0.36f * s), paint);
        canvas.drawRect(cx - (0.1f * s), cy - (0.36f * s), cx - (0.02f * s), cy + (0.24f * s), paint);
        Path p = sharedPath;
        p.reset();
        p.moveTo(cx - (0.1f * s), cy - (0.36f * s));
        p.cubicTo((0.1f * s) + cx, cy - (0.3f * s), (0.34f * s) + cx, cy - (0.18f * s), (0.26f * s) + cx, (0.04f * s) + cy);
        p.cubicTo((0.24f * s) + cx, cy - (0.1f * s), (0.1f * s) + cx, cy - (0.18f * s), cx - (0.02f * s), cy - (0.2f * s));
        p.close();
        canvas.drawPath(p, paint);
    }

    public static final void drawBackArrow(Canvas canvas, float cx, float cy, float s, int color) {
        strokePaint(color, s * 0.075f);
        // Two strokes meet at (cx, cy), forming a chevron that is open to the left.
        canvas.drawLine(cx - (0.12f * s), cy - (0.1f * s), cx, cy, sharedPaint);
        canvas.drawLine(cx - (0.12f * s), cy + (0.1f * s), cx, cy, sharedPaint);
    }
}
