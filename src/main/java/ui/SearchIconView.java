/*
 * Draws a magnifier icon 22dp in size, centered in the view and nudged 2dp right. It is a circle
 * of radius 0.22 of the size (about 4.8dp), set up and left of center, plus a handle running down
 * and right from it.
 */
package ui;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

public final class SearchIconView extends View {

    public SearchIconView(Context context) {
        super(context);
    }

    @Override
    public final void onDraw(Canvas c) {
        float centerX = ((float) getWidth()) / 2f;
        float shift = 2 * PaintUtils.density;
        float cy = ((float) getHeight()) / 2f;
        float iconSize = 22 * PaintUtils.density;
        IconDrawer.strokePaint(0xFFA9A3B8, iconSize * 0.08f);
        float r = iconSize * 0.22f;
        c.drawCircle(centerX + shift - 0.06f * iconSize, cy - 0.06f * iconSize, r, IconDrawer.sharedPaint);
        float cx = centerX + shift;
        float handleY = cy + iconSize * 0.11f;
        c.drawLine(cx + iconSize * 0.11f, handleY, cx + iconSize * 0.3f, cy + iconSize * 0.30f, IconDrawer.sharedPaint);
    }
}
