/*
 * Draws a one-row banner for an update described by an UpdateInfo, and routes finger lifts to
 * three consumer callbacks. setOffer resets progress and status, while setProgress and setStatus
 * change what onDraw shows. onDraw lays out the close and action buttons from the right edge and
 * stores them in closeRect and buttonRect. onTouchEvent then hit-tests those rectangles, so button
 * taps only work after at least one draw. While no offer is set, nothing is drawn and every touch
 * is consumed.
 */
package ui;

import static ui.PaintUtils.applyGradient;
import static ui.PaintUtils.createFillPaint;
import static ui.PaintUtils.createTextPaint;
import static ui.PaintUtils.density;
import static ui.PaintUtils.drawCenteredText;
import static ui.PaintUtils.ellipsize;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;
import app.music.UpdateInfo;
import java.util.function.Consumer;
import ru.brivonor.music.MainActivity;

/** Update offer banner with an action button, a close button and a progress bar. */
public final class OfferBanner extends View {

    public final Paint backgroundPaint = createFillPaint(0xFF27232F);
    public final TextPaint versionPaint = createTextPaint(14.5f, 0xFFF2F0F7, true);
    public final TextPaint hintPaint = createTextPaint(12.5f, 0xFFA9A3B8, false);
    public final Paint buttonPaint = createFillPaint(0);
    public final TextPaint buttonTextPaint = createTextPaint(14f, 0xFFFFFFFF, true);
    public final Paint progressPaint = createFillPaint(0);

    /**
     * Null means the banner draws nothing and ignores taps.
     */
    public UpdateInfo offer;
    /** Download progress 0..1, or negative when no download is running. */
    public float progress = -1f;
    /**
     * An empty string lets onDraw pick a default hint from the offer.
     */
    public String status = "";

    /**
     * Filled by onDraw and read by onTouchEvent. Before the first draw the rectangle is empty,
     * contains() fails, and taps fall through to the notes branch.
     */
    public final RectF buttonRect = new RectF();
    public final RectF closeRect = new RectF();

    /** Button tap; ignored while a download is running. */
    public Consumer<UpdateInfo> onTap;
    public Consumer<UpdateInfo> onNotes;
    public Consumer<UpdateInfo> onHide;

    public OfferBanner(MainActivity ctx) {
        super(ctx);
        buttonTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setOffer(UpdateInfo o) {
        offer = o;
        // A new offer starts with no download bar and the default hint.
        progress = -1;
        status = "";
        invalidate();
    }

    public UpdateInfo getOffer() { return offer; }
    public float getProgress() { return progress; }
    public String getStatus() { return status; }

    public void setProgress(float p) { progress = p; invalidate(); }
    public void setStatus(String s) { status = s; invalidate(); }

    @Override public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height is a fixed 58 dp (10 + 38 + 10) times density, e.g. 174 px at the default density
        // of 3; width takes the whole spec size.
        setMeasuredDimension(
                MeasureSpec.getSize(widthMeasureSpec),
                (int) ((10 + 38 + 10) * density));
    }

    @Override public void onDraw(Canvas c) {
        UpdateInfo o = offer;
        if (o == null) return;

        c.drawRect(0, 0, getWidth(), getHeight(), backgroundPaint);
        float cy = getHeight() / 2f;

        // Close "x" button on the right edge.
        closeRect.set(getWidth() - (10 + 30) * density, cy - 20 * density,
                getWidth() - 4 * density, cy + 20 * density);

        // Main button: download progress, or the store / update action.
        boolean unknown = o.apkUrl.isEmpty();
        String label;
        // Progress becomes a whole percent by truncation, e.g. 0.427 gives 42%, so 100% appears
        // only when progress reaches exactly 1.
        if (progress >= 0) label = (int) (progress * 100) + "%";
        else label = unknown ? "В магазин" : "Обновить";
        float labelWidth = buttonTextPaint.measureText(label);
        float btnWidth = labelWidth + 28 * density;
        // The button grows leftward from 4 dp left of the close box, its width being the label
        // width plus 14 dp padding on each side.
        float right = closeRect.left - 4 * density;
        buttonRect.set(right - btnWidth, cy - 17 * density, right, cy + 17 * density);

        applyGradient(buttonPaint, buttonRect.left, buttonRect.top, buttonRect.right, buttonRect.bottom);
        c.drawRoundRect(buttonRect, buttonRect.height() / 2f, buttonRect.height() / 2f, buttonPaint);
        drawCenteredText(c, label, buttonRect.centerX(), cy, buttonTextPaint);

        // Both text lines fit between the 16 dp left margin and a point 12 dp short of the button;
        // ellipsize returns an empty string when this width is not positive.
        float textWidth = buttonRect.left - 28 * density;
        c.drawText(ellipsize("Доступна версия " + o.version, versionPaint, textWidth),
                16 * density, cy - 3 * density, versionPaint);
        // A status text, when set, replaces the default hint.
        String hint = status;
        if (hint.isEmpty()) {
            if (o.notes.length() > 0) hint = "Что нового — нажмите";
            else hint = unknown ? "Обновление — через магазин" : "Новая версия с сайта";
        }
        c.drawText(ellipsize(hint, hintPaint, textWidth), 16 * density, cy + 15 * density, hintPaint);

        // The close cross is two diagonals of half-length 0.28 × 18 dp, drawn with the shared
        // stroke paint configured here.
        IconDrawer.strokePaint(0xFFA9A3B8, 18 * density * 0.09f);
        float cx = closeRect.centerX(), cyy = closeRect.centerY(), s = 18 * density * 0.28f;
        c.drawLine(cx - s, cyy - s, cx + s, cyy + s, IconDrawer.sharedPaint);
        c.drawLine(cx + s, cyy - s, cx - s, cyy + s, IconDrawer.sharedPaint);

        if (progress >= 0) {
            applyGradient(progressPaint, 0, 0, getWidth(), 0);
            // A 2 dp bar along the bottom grows from the left to width × progress.
            c.drawRect(0, getHeight() - 2 * density, getWidth() * progress, getHeight(), progressPaint);
        }
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        UpdateInfo o = offer;
        if (o == null) return true;
        // Only the finger lift acts; returning true for DOWN keeps the rest of the gesture coming
        // to this view.
        if (e.getActionMasked() != MotionEvent.ACTION_UP) return true;

        if (closeRect.contains(e.getX(), e.getY())) {
            if (onHide != null) onHide.accept(o);
        } else if (buttonRect.contains(e.getX(), e.getY())) {
            if (progress < 0 && onTap != null) onTap.accept(o);
        } else if (o.notes.length() > 0) {
            if (onNotes != null) onNotes.accept(o);
        }
        return true;
    }

    public Consumer<UpdateInfo> getOnTap() { return onTap; }

    public Consumer<UpdateInfo> getOnNotes() { return onNotes; }

    public Consumer<UpdateInfo> getOnHide() { return onHide; }

    public void setOnTap(Consumer<UpdateInfo> v) { onTap = v; }

    public void setOnNotes(Consumer<UpdateInfo> v) { onNotes = v; }

    public void setOnHide(Consumer<UpdateInfo> v) { onHide = v; }
}
