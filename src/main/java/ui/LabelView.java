/*
 * Draws one line of text, vertically centered and inset 18dp from the left, in a view that takes
 * the parent's width and a fixed 24dp height.
 */
package ui;

import android.graphics.Canvas;
import android.text.TextPaint;
import android.view.View;
import ru.brivonor.music.MainActivity;
import kotlin.jvm.internal.Intrinsics;

public final class LabelView extends View {

    public final TextPaint textPaint;
    public String text = "";

    public LabelView(MainActivity a) {
        super(a);
        this.textPaint = PaintUtils.createTextPaint(12.5f, 0xFFA9A3B8, false);
    }

    public final void setText(String v) {
        // Redraws only when the text actually changes; an equal string skips invalidate.
        if (!Intrinsics.areEqual(this.text, v)) {
            this.text = v;
            invalidate();
        }
    }

    @Override
    public final void onDraw(Canvas c) {
        PaintUtils.drawCenteredText(c, this.text, 18 * PaintUtils.density, ((float) getHeight()) / 2f, this.textPaint);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        float density = PaintUtils.density;
        setMeasuredDimension(parentWidth, (int) (24 * density));
    }
}
