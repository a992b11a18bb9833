/*
 * Prepares the paints, fixed 112dp height and bounds rectangles of a footer panel bound to the
 * activity. The constructor only builds these fields, and the icon is left to a lazy provider.
 */
package ui;

import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;

import app.text.ProviderFunction;
import kotlin.Lazy;
import kotlin.LazyKt;
import ru.brivonor.music.MainActivity;

public final class PromoFooter implements Footer {
    public final MainActivity activity;
    public final float panelHeight;
    public final Lazy icon;
    public final Paint bgPaint;
    public final Paint strokePaint;
    public final TextPaint headerPaint;
    public final TextPaint subtitlePaint;
    public final Paint clearPaint;
    public final TextPaint centeredPaint;
    public final Paint layerPaint;
    public final RectF bounds;
    public final RectF innerBounds;

    public PromoFooter(MainActivity activity) {
        this.activity = activity;
        this.panelHeight = 112 * PaintUtils.density;
        ProviderFunction pf = new ProviderFunction(2, this);
        // The icon is decoded on first use by a provider bound to this panel, so the panel must be
        // fully usable once construction finishes.
        this.icon = LazyKt.lazy(pf);
        this.bgPaint = PaintUtils.createFillPaint(-14935772);
        // The stroke and clear paints both start fully transparent.
        this.strokePaint = PaintUtils.createStrokePaint(0x00000000, 1.2f);
        this.headerPaint = PaintUtils.createTextPaint(15.0f, 0xFFF2F0F7, true);
        this.subtitlePaint = PaintUtils.createTextPaint(12.5f, -5659720, false);
        this.clearPaint = PaintUtils.createFillPaint(0x00000000);
        // Centred text paint, fully set up before it is assigned to the final field.
        TextPaint paint = PaintUtils.createTextPaint(13.5f, -1, true);
        paint.setTextAlign(Paint.Align.CENTER);
        this.centeredPaint = paint;
        // Anti-aliased paint with bitmap filtering, kept apart from the fill and text paints.
        this.layerPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        this.bounds = new RectF();
        this.innerBounds = new RectF();
    }
}
