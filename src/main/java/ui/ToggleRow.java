/*
 * Draws a fixed 64dp row with a title, an optional subtitle and a pill-shaped switch at the right.
 * It flips the switch on every release anywhere in the row. The new state is stored and redrawn
 * first, then passed to the toggle consumer, so the consumer sees the value after the flip.
 */
package ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;

import ru.brivonor.music.MainActivity;
import java.util.function.Consumer;

public final class ToggleRow extends View {
    public final String title;
    public String sub;
    public boolean on;
    public Consumer onToggle;

    public final TextPaint titlePaint;
    public final TextPaint subPaint;
    public final Paint trackPaint;
    public final Paint onTrackPaint;
    public final Paint knobPaint;
    public final RectF thumbRect = new RectF();

    public ToggleRow(MainActivity activity, final String title, final String sub) {
        super(activity);
        this.title = title;
        this.sub = sub;
        titlePaint = PaintUtils.createTextPaint(16.0f, 0xFFF2F0F7, true);
        subPaint = PaintUtils.createTextPaint(13.0f, 0xFFA9A3B8, false);
        trackPaint = PaintUtils.createFillPaint(0xFF27232F);
        // Starts with color 0; onDraw sets a gradient on it before each use.
        onTrackPaint = PaintUtils.createFillPaint(0);
        knobPaint = PaintUtils.createFillPaint(0xFFFFFFFF);
    }

    public boolean getOn() {
        return on;
    }

    public Consumer getOnToggle() {
        return onToggle;
    }

    public String getSub() {
        return sub;
    }

    @Override public void onMeasure(int widthSpec, int heightSpec) {
        setMeasuredDimension(MeasureSpec.getSize(widthSpec), (int) (64 * PaintUtils.density));
    }

    public void setOn(boolean v) {
        on = v;
        invalidate();
    }

    public void setSub(String s) {
        // Only stores the text; it shows on the next draw.
        sub = s;
    }

    public void setOnToggle(Consumer c) {
        onToggle = c;
    }

    @Override
    public void onDraw(Canvas canvas) {
        float cy = getHeight() / 2f;
        // Without a subtitle the title is centered vertically; with one, the title baseline sits
        // 3dp above center.
        if (sub.length() == 0) {
            PaintUtils.drawCenteredText(canvas, title, 16 * PaintUtils.density, cy, titlePaint);
        } else {
            float density = PaintUtils.density;
            canvas.drawText(title, 16 * density, cy - 3 * density, titlePaint);
            // The subtitle baseline sits 16dp below the vertical center.
            float x = 16 * PaintUtils.density;
            canvas.drawText(sub, x, x + cy, subPaint);
        }
        RectF r = thumbRect;
        float width = getWidth();
        float density = PaintUtils.density;
        // The track is 50dp wide and 28dp tall and ends 16dp from the right edge.
        r.set(width - 16 * density - 50 * density, cy - 14 * density, getWidth() - 16 * density, cy + 14 * density);
        if (on) {
            Paint pt = onTrackPaint;
            PaintUtils.applyGradient(pt, r.left, r.top, r.right, r.bottom);
            canvas.drawRoundRect(r, r.height() / 2, r.height() / 2, pt);
        } else {
            canvas.drawRoundRect(r, r.height() / 2, r.height() / 2, trackPaint);
        }
        // The 11dp knob sits 14dp in from the track's right end when on and from its left end when
        // off, which centers it in the rounded cap.
        canvas.drawCircle(on ? r.right - 14 * PaintUtils.density : r.left + 14 * PaintUtils.density, cy, 11 * PaintUtils.density, knobPaint);
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        // Only the release is checked, so a touch that moves before lifting still toggles the
        // switch.
        if (e.getActionMasked() == MotionEvent.ACTION_UP) {
            setOn(!on);
            if (onToggle != null) onToggle.accept(on);
        }
        return true;
    }
}
