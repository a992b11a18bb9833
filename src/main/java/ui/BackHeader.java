/*
 * Draws a header with a back arrow and a title, and calls the back action when a touch is released
 * inside the arrow's box. The top inset pushes both the content and the measured height down by
 * the same amount.
 */
package ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;

import ru.brivonor.music.MainActivity;
import kotlin.jvm.functions.Function0;

public final class BackHeader extends View {
    public final String title;
    public final Function0 onBack;
    public final TextPaint titlePaint;
    public final RectF bounds;

    public float insetTop;


    public float getInsetTop() { return insetTop; }

    public void setInsetTop(float insetTop) { this.insetTop = insetTop; }

    public BackHeader(MainActivity activity, String title, Function0 onBack) {
        super(activity);
        this.title = title;
        this.onBack = onBack;
        titlePaint = PaintUtils.createTextPaint(19.0f, 0xFFF2F0F7, true);
        bounds = new RectF();
    }

    @Override public void onDraw(Canvas canvas) {
        float density = PaintUtils.density;
        float h = 30 * density;
        float cy = h + insetTop;
        float size = 24 * density;
        // The arrow's hit box is recomputed on every draw, so a touch before the first draw hits
        // an empty rectangle. At density 2 it spans x 12 to 108, and 48px above and below the row
        // center.
        bounds.set(6 * density, cy - size, 54 * density, size + cy);
        float size2 = PaintUtils.density * 24;
        float cx = bounds.centerX();
        IconDrawer.strokePaint(0xFFF2F0F7, size2 * 0.08f);
        float arm = size2 * 0.30f;
        Paint paint = IconDrawer.sharedPaint;
        // The shaft runs 0.30 of the icon size to each side of center. Each wing goes from the
        // left tip to 0.06 left of center, and 0.24 up or down.
        canvas.drawLine(cx + arm, cy, cx - arm, cy, paint);

        canvas.drawLine(cx - arm, cy, cx - (0.06f * size2), cy - (0.24f * size2), paint);

        canvas.drawLine(cx - arm, cy, cx - (0.06f * size2), cy + (0.24f * size2), paint);

        PaintUtils.drawCenteredText(canvas, title, 64 * PaintUtils.density, cy, titlePaint);
    }

    @Override public void onMeasure(int w, int hs) {
        setMeasuredDimension(MeasureSpec.getSize(w), (int) (60 * PaintUtils.density + insetTop));
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_UP && bounds.contains(e.getX(), e.getY())) onBack.invoke();
        return true;
    }
}
