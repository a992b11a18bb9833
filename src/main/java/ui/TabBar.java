/*
 * Draws a row of pill-shaped labels from a fixed left padding, filling the selected one with the
 * shared gradient, and lets the user drag it sideways or tap a label. Pill positions are
 * recomputed from text widths on every draw and touch rather than cached, so setItems only needs
 * to reset the scroll. A drag past the touch slop moves the view's own scrollX, clamped to the
 * content width. A lift without a drag maps the touch to a label and passes its index to onSelect.
 * A tap does not change the highlight; only setSelected does.
 */
package ui;

import static ui.PaintUtils.applyGradient;
import static ui.PaintUtils.createFillPaint;
import static ui.PaintUtils.createTextPaint;
import static ui.PaintUtils.density;
import static ui.PaintUtils.drawCenteredText;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import java.util.function.Consumer;
import java.util.List;
import ru.brivonor.music.MainActivity;
import kotlin.ranges.RangesKt;

/** Horizontal scrollable tab bar with dynamic tabs. */
public final class TabBar extends View {

    public final float itemHeight = 34 * density;
    public final float itemSpacing = 8 * density;
    public final float itemPadding = 16 * density;
    public final float textPadding = 14 * density;

    public final TextPaint textPaint = createTextPaint(14f, 0xFFF2F0F7, true);
    {
        textPaint.setTextAlign(Paint.Align.CENTER);
    }
    public final TextPaint selectedTextPaint = createTextPaint(14f, 0xFFFFFFFF, true);
    {
        selectedTextPaint.setTextAlign(Paint.Align.CENTER);
    }
    public final Paint itemPaint = createFillPaint(0xFF27232F);
    public final Paint selectedPaint = createFillPaint(0);
    public final RectF itemRect = new RectF();

    public List<String> items = java.util.Collections.emptyList();
    /**
     * -1 means no tab is highlighted; an index past the list also highlights none.
     */
    public int selected = -1;
    public Consumer<Integer> onSelect;

    // Horizontal scrolling
    public float downX, lastX;
    public boolean dragging;
    public final int touchSlop;

    public TabBar(MainActivity ctx) {
        super(ctx);
        touchSlop = ViewConfiguration.get(ctx).getScaledTouchSlop();
    }

    public void setItems(List<String> labels) {
        items = labels;
        // Scroll returns to the start so a shorter new list is not left scrolled past its end.
        setScrollX(0);
        requestLayout();
        invalidate();
    }

    public void setSelected(int i) {
        selected = i;
        invalidate();
    }

    public void setOnSelect(Consumer<Integer> v) {
        onSelect = v;
    }

    public Consumer<Integer> getOnSelect() {
        return onSelect;
    }

    public List<String> getItems() {
        return items;
    }

    public int getSelected() {
        return selected;
    }

    public float measureItem(int i) {
        // Each pill is its text width plus 14 dp on both sides.
        return textPaint.measureText(items.get(i)) + 2 * textPadding;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height is the 34 dp pill plus 12 dp, e.g. 138 px at density 3, and onDraw centres the
        // pills vertically within it.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), (int) (itemHeight + 12 * density));
    }

    @Override
    public void onDraw(Canvas c) {
        float y = (getHeight() - itemHeight) / 2;
        float x = itemPadding;
        for (int i = 0; i < items.size(); i++) {
            float w = measureItem(i);
            itemRect.set(x, y, x + w, y + itemHeight);
            if (i == selected) {
                applyGradient(selectedPaint, itemRect.left, itemRect.top, itemRect.right, itemRect.bottom);
                c.drawRoundRect(itemRect, itemHeight / 2, itemHeight / 2, selectedPaint);
            } else {
                c.drawRoundRect(itemRect, itemHeight / 2, itemHeight / 2, itemPaint);
            }
            drawCenteredText(c, items.get(i), itemRect.centerX(), itemRect.centerY(), i == selected ? selectedTextPaint : textPaint);
            x += w + itemSpacing;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Max horizontal scroll so the last tab keeps its trailing padding.
        int maxScroll = 0;
        {
            float total = 2 * itemPadding;
            double sum = 0.0;
            for (int i = 0; i < items.size(); i++) {
                sum += measureItem(i);
            }
            total += (float) sum;
            int n = items.size() - 1;
            if (n < 0) n = 0;
            // Content width is both end paddings plus all pills plus one spacing between each
            // pair, minus the view width. For example, pills of 100 and 120 px at density 3 give
            // 96 + 220 + 24 = 340, so a 300 px view can scroll 40 px.
            total = n * itemSpacing + total - getWidth();
            maxScroll = (int) (total < 0 ? 0 : total);
        }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = e.getX();
                dragging = false;
                // Asking the parent not to intercept stops a scrolling parent from taking over the
                // horizontal drag.
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE: {
                // Movement counts only once it exceeds the system touch slop from the down point,
                // so a small wobble still ends as a tap.
                if (!dragging && Math.abs(e.getX() - downX) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    // Scrolling follows the finger: a leftward move gives a positive delta and
                    // scrolls the content left.
                    float dx = lastX - e.getX();
                    setScrollX(RangesKt.coerceIn((int) (getScrollX() + dx), 0, maxScroll));
                    invalidate();
                }
                lastX = e.getX();
                return true;
            }
            case MotionEvent.ACTION_UP: {
                if (!dragging) {
                    // Tap: find which item was hit.
                    float x = itemPadding;
                    // Adding scrollX converts the touch into content coordinates; touches in the
                    // padding or in the gaps between pills hit nothing.
                    float tx = e.getX() + getScrollX();
                    int hit = -1;
                    for (int i = 0; i < items.size(); i++) {
                        float w = measureItem(i);
                        if (tx >= x && tx <= x + w) {
                            hit = i;
                            break;
                        }
                        x += w + itemSpacing;
                    }
                    if (hit >= 0 && onSelect != null) {
                        onSelect.accept(hit);
                    }
                }
                return true;
            }
        }
        return true;
    }
}
