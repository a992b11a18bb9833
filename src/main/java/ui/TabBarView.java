/*
 * Draws a two-tab bar 44dp tall across the parent's width. Each label is centered in its half, and
 * the selected one uses selectedPaint with a gradient underline, above a 1dp divider along the
 * bottom. A tap reports the tapped tab to listener only when it differs from selectedIndex.
 * onTouchEvent never changes selectedIndex itself, so the highlight moves only when it is set from
 * outside.
 */
package ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;
import ru.brivonor.music.MainActivity;

public final class TabBarView extends View {

    public final String[] labels;
    public int selectedIndex;
    public LibraryCallback listener;
    public final TextPaint selectedPaint;
    public final TextPaint normalPaint;
    public final Paint indicatorPaint;
    public final Paint dividerPaint;

    public TabBarView(MainActivity a) {
        super(a);
        this.labels = new String[]{"На телефоне", "Волна Звука"};
        TextPaint pSelected = PaintUtils.createTextPaint(15.5f, 0xFFF2F0F7, true);
        pSelected.setTextAlign(Paint.Align.CENTER);
        this.selectedPaint = pSelected;
        TextPaint pNormal = PaintUtils.createTextPaint(15.5f, 0xFFA9A3B8, true);
        pNormal.setTextAlign(Paint.Align.CENTER);
        this.normalPaint = pNormal;
        this.indicatorPaint = PaintUtils.createFillPaint(0);
        this.dividerPaint = PaintUtils.createFillPaint(0xFF332E3D);
    }

    @Override
    public final void onDraw(Canvas c) {
        float w = ((float) getWidth()) / 2f;
        c.drawRect(0, getHeight() - 1 * PaintUtils.density, getWidth(), getHeight(), this.dividerPaint);
        for (int i = 0; i < 2; i++) {
            PaintUtils.drawCenteredText(c, this.labels[i], (i * w) + (w / 2), (getHeight() / 2f) - (2 * PaintUtils.density), i == this.selectedIndex ? this.selectedPaint : this.normalPaint);
        }
        // Underline under the selected tab, slightly wider than its label
        float indW = this.selectedPaint.measureText(this.labels[this.selectedIndex]) + (16 * PaintUtils.density);
        // The underline is the label width plus 16dp, centered in its half. With a 360dp-wide view
        // and an 80dp label it is 96dp wide, at x = 42dp for tab 0 or 222dp for tab 1.
        float ix = (this.selectedIndex * w) + ((w - indW) / 2);
        PaintUtils.applyGradient(this.indicatorPaint, ix, 0.0f, ix + indW, 0.0f);
        c.drawRoundRect(ix, getHeight() - 3 * PaintUtils.density, ix + indW, getHeight(), 2 * PaintUtils.density, 2 * PaintUtils.density, this.indicatorPaint);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        float density = PaintUtils.density;
        setMeasuredDimension(parentWidth, (int) (44 * density));
    }

    @Override
    public final boolean onTouchEvent(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_UP) {
            // A tap exactly on the midpoint counts as tab 1.
            int clicked = e.getX() < ((float) getWidth()) / 2f ? 0 : 1;
            if (clicked != this.selectedIndex) {
                LibraryCallback sel = this.listener;
                if (sel != null) {
                    sel.accept(clicked);
                }
            }
            // All events are consumed so the view receives the ACTION_UP of each gesture.
            return true;
        }
        return true;
    }
}
