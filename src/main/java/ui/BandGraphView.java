/*
 * Draws a ten-band equalizer curve and lets the user drag band points to set each gain. onDraw
 * reads the panel's shared eq object and spaces the bands evenly between the side paddings. It
 * maps each gain to a y coordinate with gainToY, then draws grid lines, a filled area, a smooth
 * curve, thumbs, value labels and frequency labels. onTouchEvent picks the band under the finger
 * on down and writes yToGain of the touch y into eq.bands while dragging. It calls applyEq(false)
 * for live changes and applyEq(true) on release or cancel. draggingBand links touch handling to
 * drawing.
 */
package ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import java.util.Arrays;
import java.util.Locale;

import ru.brivonor.music.Engine;
import ru.brivonor.music.MainActivity;
import kotlin.ranges.RangesKt;

public final class BandGraphView extends View {
    public final Paint gridPaint;
    public final Paint curvePaint;
    public final Paint areaPaint;
    public final Paint thumbPaint;
    public final Paint ringPaint;
    public final TextPaint valuePaint;
    public final TextPaint frequencyPaint;
    public final Path curvePath;
    public final float leftPadding;
    /**
     * Index of the band being dragged, or -1 when none; onDraw enlarges that band's thumb.
     */
    public int draggingBand;
    public final EqualizerPanel panel;

    public BandGraphView(EqualizerPanel equalizerPanel, MainActivity mainActivity) {
        super(mainActivity);
        this.panel = equalizerPanel;
        this.gridPaint = PaintUtils.createFillPaint(0x33FFFFFF);
        this.curvePaint = PaintUtils.createStrokePaint(-7709441, 3.0f);
        this.areaPaint = PaintUtils.createFillPaint(0x2E8A5CFF);
        this.thumbPaint = PaintUtils.createFillPaint(-7709441);
        this.ringPaint = PaintUtils.createFillPaint(-15593450);
        TextPaint valueText = PaintUtils.createTextPaint(12.0f, -5659720, true);
        Paint.Align align = Paint.Align.CENTER;
        valueText.setTextAlign(align);
        this.valuePaint = valueText;
        TextPaint frequencyText = PaintUtils.createTextPaint(11.0f, -5659720, false);
        frequencyText.setTextAlign(align);
        this.frequencyPaint = frequencyText;
        this.curvePath = new Path();
        this.draggingBand = -1;
        // Horizontal inset on both sides; the plot runs from leftPadding to width - leftPadding.
        this.leftPadding = 16.0f * PaintUtils.density;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        EqualizerPanel equalizerPanel = this.panel;
        // A disabled equalizer is drawn at half opacity but still reacts to touches.
        this.setAlpha((equalizerPanel.eq.enabled ? 1.0f : 0.5f));
        // Grid lines at +12, 0 and -12 dB, each a 1 px tall rectangle centered on the gain's y.
        float[] gridGains = {12.0f, 0.0f, -12.0f};
        for(int i = 0; i < 3; ++i) {
            float gain = gridGains[i];
            float top = this.gainToY(gain) - 0.5f;
            float right = (float)this.getWidth() - this.leftPadding;
            float bottom = this.gainToY(gain) + 0.5f;
            canvas.drawRect(this.leftPadding, top, right, bottom, this.gridPaint);
        }
        float[] xs = new float[10];
        for(int i = 0; i < 10; ++i) {
            // Each band sits at the center of one of ten equal columns. Example: width 1000 and
            // leftPadding 40 give columns of 92, so band 0 lands at 86 and band 9 at 914.
            xs[i] = ((float)i + 0.5f) * ((((float)this.getWidth()) - 2.0f * this.leftPadding) / 10.0f) + this.leftPadding;
        }

        float[] ys = new float[10];
        for(int i = 0; i < 10; ++i) {
            ys[i] = this.gainToY(equalizerPanel.eq.bands[i]);
        }

        // Smooth curve through the band points, Catmull-Rom style.
        this.curvePath.reset();
        // Flat segments join the left edge to band 0 and, after the loop, band 9 to the right
        // edge.
        this.curvePath.moveTo(this.leftPadding, ys[0]);
        this.curvePath.lineTo(xs[0], ys[0]);
        for(int i = 0; i < 9; ++i) {
            // Neighbor indices are clamped, so the first and last segments use the end point
            // itself as the missing neighbor.
            int previous = Math.max(0, i - 1);
            int next = Math.min(9, i + 2);
            float x0 = xs[i];
            float x1 = xs[i + 1];
            float y0 = ys[i];
            float y1 = ys[i + 1];
            // Each control point lies one sixth of the neighbor-to-neighbor difference away from
            // its end, so the curve passes through every band point with a continuous slope.
            this.curvePath.cubicTo(x0 + (x1 - xs[previous]) / 6.0f, y0 + (y1 - ys[previous]) / 6.0f, x1 - (xs[next] - x0) / 6.0f, y1 - (ys[next] - y0) / 6.0f, x1, y1);
        }
        this.curvePath.lineTo(((float)this.getWidth()) - this.leftPadding, ys[9]);

        // gainToY(-12) equals plotHeight, so the fill closes along the -12 dB line under a copy of
        // the curve.
        Path area = new Path(this.curvePath);
        area.lineTo(((float)this.getWidth()) - this.leftPadding, this.plotHeight());
        area.lineTo(this.leftPadding, this.plotHeight());
        area.close();
        canvas.drawPath(area, this.areaPaint);
        canvas.drawPath(this.curvePath, this.curvePaint);
        for(int i = 0; i < 10; ++i) {
            // A 9 dp ring disc under a 7 dp thumb leaves a 2 dp border; the dragged band's 9 dp
            // thumb covers it.
            canvas.drawCircle(xs[i], ys[i], 9.0f * PaintUtils.density, this.ringPaint);
            canvas.drawCircle(xs[i], ys[i], (i == this.draggingBand ? 9.0f : 7.0f) * PaintUtils.density, this.thumbPaint);
            // The value label is the gain rounded to whole dB, drawn 14 dp above the point.
            canvas.drawText(String.format(Locale.US, "%.0f", Arrays.copyOf(new Object[]{equalizerPanel.eq.bands[i]}, 1)), xs[i], ys[i] - 14.0f * PaintUtils.density, this.valuePaint);
            float frequency = Engine.INSTANCE.getFrequencies()[i];
            // Values of 1000 and above print as truncated thousands with a "k" suffix: 1500 gives
            // "1k" and 250 gives "250".
            String label = frequency >= 1000.0f ? ((int)(frequency / 1000.0f)) + "k" : String.valueOf(((int)frequency));
            // Frequency labels sit 22 dp below the plot, inside the 34 dp that plotHeight
            // reserves.
            canvas.drawText(label, xs[i], this.plotHeight() + 22.0f * PaintUtils.density, this.frequencyPaint);
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        switch(event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // The band is the column under the touch x, clamped to 0..9 so touches in the
                // padding select an end band. Example: columns of 92 with leftPadding 40 and x =
                // 300 give 260 / 92 = 2.8, so band 2.
                this.draggingBand = RangesKt.coerceIn((int)((event.getX() - this.leftPadding) / ((((float)this.getWidth()) - this.leftPadding * 2.0f) / 10.0f)), 0, 9);
                ViewParent parent = this.getParent();
                if(parent != null) {
                    // Keeps parent views from taking over the drag.
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                this.panel.eq.bands[this.draggingBand] = this.yToGain(event.getY());
                // Applies the change live without a commit; the commit comes on up or cancel.
                this.panel.applyEq(false);
                this.invalidate();
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                this.draggingBand = -1;
                // Release and cancel always commit the current state, even when the finger never
                // moved.
                this.panel.applyEq(true);
                this.invalidate();
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                // Moves without an active band are ignored.
                if(this.draggingBand >= 0) {
                    this.panel.eq.bands[this.draggingBand] = this.yToGain(event.getY());
                    this.panel.applyEq(false);
                    this.invalidate();
                }
                break;
            }
        }
        // Every event is consumed, so this view receives the whole gesture.
        return true;
    }

    /**
     * Linear map from -12..+12 dB to y between 26 dp and plotHeight: +12 gives 26 dp, 0 the
     * midpoint and -12 plotHeight. Gains outside that range are not clamped.
     */
    public final float gainToY(float gain) {
        float top = 26.0f;
        float topPx = PaintUtils.density * top;
        return (1 - (gain - -12.0f) / 24.0f) * (this.plotHeight() - top * PaintUtils.density) + topPx;
    }

    /**
     * Bottom of the plot, leaving 34 dp below it for frequency labels.
     */
    public final float plotHeight() {
        float height = (float)this.getHeight();
        return height - 34.0f * PaintUtils.density;
    }

    // Maps a y coordinate to a gain in -12..12 dB, rounded to 0.5 dB.
    public final float yToGain(float y) {
        float top = 26.0f;
        // This inverts gainToY, with the fraction clamped to 0..1 before scaling; doubling,
        // rounding and halving snaps the result to 0.5 dB. Example: a fraction of 0.6 gives 2.4
        // dB, doubled 4.8, rounded 5, halved 2.5.
        return Math.round((RangesKt.coerceIn(1 - (y - PaintUtils.density * top) / (this.plotHeight() - top * PaintUtils.density), 0.0f, 1.0f) * 24.0f + -12.0f) * 2) / 2.0f;
    }
}
