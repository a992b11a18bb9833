/*
 * Horizontal seek bar for values from 0 to max: it draws a rounded track, a gradient fill up to
 * the knob and a white thumb, inset 24 dp on each side, at a fixed height of 48 dp. Touch down,
 * move and up turn the finger's x into a value snapped to halves and report it through onChange as
 * (value, finished), where finished is true only on release.
 */
package ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import kotlin.jvm.functions.Function2;

import ru.brivonor.music.MainActivity;

import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;


public final class Slider extends View {
    public final Paint trackPaint;

    public float max = 1.0F;

    public final Paint progressPaint;
    public final Paint thumbPaint;
    public final float padding;

    public Function2 onChange;

    public float value;

    public Slider(MainActivity aActivity) {
        super(aActivity);
        this.trackPaint = PaintUtils.createFillPaint(872415231);
        this.progressPaint = PaintUtils.createFillPaint(0);
        this.thumbPaint = PaintUtils.createFillPaint(-1);
        this.padding = 24.0F * PaintUtils.density;
    }

    // Maps a touch x position to a value, snapped to steps of 0.5
    public final float valueAt(float aX) {
        // Example: width 1000 px at density 2 gives padding 48; x=500 gives 452/904 = 0.5, and
        // with max 10 that is round(10.0) / 2 = 5.0. A fraction of 0.37 with max 3 gives
        // round(2.22) / 2 = 1.0.
        return (float) Math.round(RangesKt.coerceIn((aX - this.padding) / ((float) getWidth() - (this.padding * 2)), 0.0F, 1.0F) * this.max * 2) / 2.0F;
    }

    public final float getMax() {
        return this.max;
    }

    public final Function2 getOnChange() {
        return this.onChange;
    }

    public final float getValue() {
        return this.value;
    }

    @Override
    public final void onDraw(Canvas c) {
        Intrinsics.checkNotNullParameter(c, "c");
        float y = (float) getHeight() / 2.0F;
        float track = 4.0F * PaintUtils.density;
        c.drawRoundRect(this.padding, y - (track / 2.0F), (float) getWidth() - this.padding, y + (track / 2.0F), track, track, this.trackPaint);
        // The knob's x grows linearly with value/max: value 5, max 10, width 1000 and padding 48
        // put it at 48 + 0.5 * 904 = 500.
        float knob = this.padding + ((this.value / this.max) * ((float) getWidth() - (this.padding * 2)));
        Paint paint = this.progressPaint;
        // The gradient spans the full track, so the fill shows the leading part of one fixed
        // gradient instead of stretching as the value changes.
        PaintUtils.applyGradient(paint, this.padding, 0.0F, (float) getWidth() - this.padding, 0.0F);
        c.drawRoundRect(this.padding, y - (track / 2.0F), knob, y + (track / 2.0F), track, track, paint);
        c.drawCircle(knob, y, 9.0F * PaintUtils.density, this.thumbPaint);
    }

    @Override
    public final void onMeasure(int aWidthMeasureSpec, int aHeightMeasureSpec) {
        // Width follows the parent's spec; height is always 48 dp.
        setMeasuredDimension(MeasureSpec.getSize(aWidthMeasureSpec), (int) (48.0F * PaintUtils.density));
    }

    @Override
    public final boolean onTouchEvent(MotionEvent e) {
        Intrinsics.checkNotNullParameter(e, "e");
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                ViewParent parent = getParent();
                if (parent != null) {
                    // Keeps scrolling parents from taking over the drag once the finger is down.
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                setValue(valueAt(e.getX()));
                Function2 onChange = this.onChange;
                if (onChange != null) {
                    onChange.invoke(this.value, false);
                }
                return true;
            case MotionEvent.ACTION_UP:
                setValue(valueAt(e.getX()));
                Function2 onChange2 = this.onChange;
                if (onChange2 != null) {
                    onChange2.invoke(this.value, true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                setValue(valueAt(e.getX()));
                Function2 onChange3 = this.onChange;
                if (onChange3 != null) {
                    onChange3.invoke(this.value, false);
                }
                return true;
            default:
                // Every event is consumed so the gesture keeps reaching this view; ACTION_CANCEL
                // ends up here without any callback.
                return true;
        }
    }

    /**
     * The current value is kept and no redraw happens; the next setValue clamps against the new
     * max.
     */
    public final void setMax(float f) {
        this.max = f;
    }

    public final void setOnChange(Function2 onChange) {
        this.onChange = onChange;
    }

    public final void setValue(float aV) {
        // Clamps but does not snap, so only touch input lands on halves; setting 12 with max 10
        // stores 10.
        this.value = RangesKt.coerceIn(aV, 0.0F, this.max);
        invalidate();
    }
}
