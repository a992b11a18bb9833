/*
 * Holds static drawing helpers shared by the views. Factories turn dp sizes into pixels through
 * density, applyGradient paints a three-colour gradient, and further helpers draw covers and
 * centred text and format times. density is read when a paint is created, so paints made before it
 * changes keep the old scale. imagePaint and fillPaint are single shared instances, and drawCover
 * overwrites their shader and colour on each call.
 */
package ui;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;

/** Shared paints, colours and text helpers. */
public final class PaintUtils {

    public static final int[] gradientColors = {0xFF2F6BFF, 0xFF8A2BE2, 0xFFFF2D9B};

    /**
     * Pixels per dp; every dp size in these helpers is multiplied by it.
     */
    public static float density = 3f;

    public static Paint createFillPaint(int color) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(color);
        return p;
    }

    public static Paint createStrokePaint(int color, float width) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(color);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(width * density);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);
        return p;
    }

    public static TextPaint createTextPaint(float sizeDp, int color, boolean bold) {
        TextPaint p = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        // Size is given in dp, e.g. 14 dp becomes 42 px at density 3.
        p.setTextSize(sizeDp * density);
        p.setColor(color);
        p.setTypeface(bold ? boldTypeface : regularTypeface);
        return p;
    }

    public static final Typeface boldTypeface = Typeface.create("sans-serif-medium", Typeface.NORMAL);
    public static final Typeface regularTypeface = Typeface.create("sans-serif", Typeface.NORMAL);

    /** Apply the 3-stop gradient from (l, t) to (r, b). */
    public static void applyGradient(Paint p, float l, float t, float r, float b) {
        // Alpha is reset to opaque because callers create these paints with colour 0, which is
        // fully transparent and would hide the shader.
        p.setAlpha(255);
        p.setShader(new LinearGradient(l, t, r, b, gradientColors,
                new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP));
    }

    /** Draw pre-decoded bitmap scaled to fill the rect with rounded corners. Null → placeholder icon. */
    public static void drawCover(Canvas canvas, Bitmap bmp, RectF r, float radius) {
        if (bmp == null) {
            // The shared fill paint may still carry a shader from earlier use, so it is cleared
            // before the placeholder colour applies.
            fillPaint.setShader(null);
            fillPaint.setColor(0xFF27232F);
            canvas.drawRoundRect(r, radius, radius, fillPaint);
            IconDrawer.drawNoteIcon(canvas, r.centerX(), r.centerY(), r.width() * 0.42f, 0xFFA9A3B8);
            return;
        }
        Matrix m = new Matrix();
        // Centre-crop: the larger ratio makes the bitmap cover the whole rect. For example, a
        // 100x50 bitmap in a 60x60 rect scales by 1.2 to 120x60 and is shifted 30 px left.
        float scale = Math.max(r.width() / bmp.getWidth(), r.height() / bmp.getHeight());
        m.setScale(scale, scale);
        m.postTranslate(r.centerX() - bmp.getWidth() * scale / 2f,
                r.centerY() - bmp.getHeight() * scale / 2f);
        Shader sh = new BitmapShader(bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        sh.setLocalMatrix(m);
        imagePaint.setShader(sh);
        canvas.drawRoundRect(r, radius, radius, imagePaint);
    }

    /** Draw text vertically centered on y. */
    public static void drawCenteredText(Canvas c, String s, float x, float centerY, Paint p) {
        Paint.FontMetrics fm = p.getFontMetrics();
        // Ascent is negative, so shifting the baseline by half of ascent plus descent puts the
        // middle of the glyph box on centerY.
        c.drawText(s, x, centerY - (fm.ascent + fm.descent) / 2f, p);
    }

    public static String ellipsize(String s, TextPaint p, float maxW) {
        if (maxW <= 0) return "";
        return TextUtils.ellipsize(s, p, maxW, TextUtils.TruncateAt.END).toString();
    }

    /** Formats milliseconds as M:SS. */
    public static String formatTime(long ms) {
        // Integer division drops the sub-second part and negative input clamps to 0, e.g. 125999
        // ms gives 2:05. Minutes are never folded into hours.
        long sec = ms / 1000;
        if (sec < 0) sec = 0;
        String seconds = String.valueOf(sec % 60);
        if (seconds.length() < 2) seconds = "0" + seconds;
        return (sec / 60) + ":" + seconds;
    }

    public static final Paint imagePaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    public static final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
}
