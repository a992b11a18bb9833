/*
 * Draws a header row with a five-bar gradient logo, a title, and two 46dp square buttons at the
 * right edge showing an equalizer icon and a circular-arrow icon. Everything is placed below
 * offset. onDraw recomputes leftRect and rightRect on each pass, and onTouchEvent tests a finished
 * tap against them, so taps only hit after the first draw.
 */
package ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;
import ru.brivonor.music.MainActivity;

public final class EqualizerHeader extends View {

    public final TextPaint titlePaint;
    public ActionTask leftAction;
    public ActionTask rightAction;
    public float offset;
    public final RectF leftRect;
    public final RectF rightRect;
    public final Paint barPaint;

    public EqualizerHeader(MainActivity a) {
        super(a);
        this.titlePaint = PaintUtils.createTextPaint(22.0f, 0xFFF2F0F7, true);
        this.leftRect = new RectF();
        this.rightRect = new RectF();
        this.barPaint = PaintUtils.createFillPaint(0);
    }

    @Override
    public final void onDraw(Canvas c) {
        float top = this.offset;
        // The row's vertical center sits 30dp below offset, so the 46dp buttons span offset+7dp to
        // offset+53dp, inside the 58dp height set in onMeasure.
        float ey = top + 30 * PaintUtils.density;
        float ex = 18 * PaintUtils.density;
        PaintUtils.applyGradient(this.barPaint, ex, ey - 10 * PaintUtils.density, ex + 22 * PaintUtils.density, ey + 10 * PaintUtils.density);
        // Logo: five bars of different heights
        float[] heights = {0.35f, 0.7f, 1.0f, 0.75f, 0.45f};
        for (int i = 0; i < 5; i++) {
            float barH = heights[i] * 20 * PaintUtils.density;
            // Bars are 2.8dp wide at a 4.6dp pitch, so the five span 4*4.6+2.8 = 21.2dp. That fits
            // inside the 22dp gradient box, and the title starts at 32dp.
            float bx = ex + (i * 4.6f * PaintUtils.density);
            c.drawRoundRect(bx, ey - (barH / 2), bx + 2.8f * PaintUtils.density, ey + (barH / 2), 1.4f * PaintUtils.density, 1.4f * PaintUtils.density, this.barPaint);
        }
        PaintUtils.drawCenteredText(c, "Волна Звука", ex + (32 * PaintUtils.density), ey, this.titlePaint);
        float bs = 46 * PaintUtils.density;
        // The right button ends 8dp from the right edge and the left one butts against it; at a
        // 360dp width they cover 306–352dp and 260–306dp.
        this.rightRect.set((getWidth() - (8 * PaintUtils.density)) - bs, ey - (bs / 2), getWidth() - (8 * PaintUtils.density), ey + (bs / 2));
        this.leftRect.set(this.rightRect.left - bs, this.rightRect.top, this.rightRect.left, this.rightRect.bottom);
        float cy = this.leftRect.centerY();
        float iconSize = 24 * PaintUtils.density;
        IconDrawer.drawEqualizer(c, this.leftRect.centerX(), cy, iconSize, 0xFFF2F0F7);
        float rcx = this.rightRect.centerX();
        float rcy = this.rightRect.centerY();
        float iconSize2 = 24 * PaintUtils.density;
        IconDrawer.strokePaint(0xFFF2F0F7, iconSize2 * 0.08f);
        float radius = iconSize2 * 0.28f;
        RectF arcRect = new RectF(rcx - radius, rcy - radius, rcx + radius, rcy + radius);
        // Sweeping 300° from -60° leaves a 60° gap at the top, because angles grow clockwise with
        // y pointing down.
        c.drawArc(arcRect, -60.0f, 300.0f, false, IconDrawer.sharedPaint);
        float tipX = rcx + radius * 0.5f;
        // 0.5 and 0.866 are cos and -sin of -60°, which puts the tip at the arc's start point,
        // where the two short lines form the arrowhead.
        float tipY = rcy - radius * 0.866f;
        c.drawLine(tipX, tipY, tipX - 0.16f * iconSize2, tipY - 0.04f * iconSize2, IconDrawer.sharedPaint);
        c.drawLine(tipX, tipY, tipX + 0.02f * iconSize2, tipY + 0.15f * iconSize2, IconDrawer.sharedPaint);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        float h = this.offset;
        float density = PaintUtils.density;
        setMeasuredDimension(parentWidth, (int) (h + (58 * density)));
    }

    @Override
    public final boolean onTouchEvent(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_UP) {
            if (this.leftRect.contains(e.getX(), e.getY())) {
                ActionTask listener = this.leftAction;
                if (listener != null) {
                    listener.invoke();
                }
            } else if (this.rightRect.contains(e.getX(), e.getY())) {
                ActionTask listener2 = this.rightAction;
                if (listener2 != null) {
                    listener2.invoke();
                }
            }
            // Every event is consumed so the view keeps receiving the gesture through ACTION_UP;
            // only the up event acts, and the left rect is tested first.
            return true;
        }
        return true;
    }
}
