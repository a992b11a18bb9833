package ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

public final class SearchIconView extends View {

    public SearchIconView(Context context) {
        super(context);
    }

    @Override
    public final void onDraw(Canvas c) {
        Paint paint = IconDrawer.sharedPaint;
        float cy = ((float) getWidth()) / 2f;
        // The glyph is shifted 2 dp right of centre.
        float cy2 = 2 * PaintUtils.density;
        float cy3 = ((float) getHeight()) / 2f;
        float iconSize = 22 * PaintUtils.density;
        IconDrawer.strokePaint(0xFFA9A3B8, iconSize * 0.08f);
        // The lens centre sits 0.06 size up and left. The handle begins 0.17 size away on each
        // axis, about 0.24 size along the diagonal, which is just outside the 0.22 radius.
        float r = iconSize * 0.22f;
        c.drawCircle(cy + cy2 - 0.06f * iconSize, cy3 - 0.06f * iconSize, r, IconDrawer.sharedPaint);
        float cx = cy + cy2;
        float cy4 = cy3 + iconSize * 0.11f;
        c.drawLine(cx + iconSize * 0.11f, cy4, cx + iconSize * 0.3f, cy3 + iconSize * 0.30f, IconDrawer.sharedPaint);
    }
}
