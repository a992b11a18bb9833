/*
 * Draws a compact now-playing bar and routes taps on it to playback controls. bind stores the
 * latest PlaybackInfo, shows the view only while its index points at a song in the Engine queue,
 * and redraws when one of the listed fields changes. onDraw then reads that song again and lays
 * out the progress strip, cover, two text lines and the toggle and skip buttons. onDraw also fills
 * toggleRect and nextRect, which onTouchEvent reads, so taps are tested against the last drawn
 * layout.
 */
package ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;

import kotlin.jvm.functions.Function0;
import app.music.AlbumArtCache;
import app.music.PlaybackInfo;
import app.music.Song;
import ru.brivonor.music.Engine;
import ru.brivonor.music.MainActivity;
import kotlin.ranges.RangesKt;
import kotlin.collections.CollectionsKt;

public final class MiniPlayer extends View {
    public final float rowHeight;
    public final Paint backgroundPaint;
    public final Paint trackPaint;
    public final Paint progressPaint;
    public final TextPaint titlePaint;
    public final TextPaint artistPaint;
    public final RectF coverRect;
    /**
     * Before the first draw these rects are empty, so contains is false for them and a tap falls
     * through to onOpen.
     */
    public final RectF toggleRect;
    public final RectF nextRect;
    /**
     * Extra height below the row, used only by onMeasure; onDraw's background rect spans the full
     * height, so this area gets the background color.
     */
    public float bottomInset;
    public Function0 onOpen;
    public PlaybackInfo item;
    /**
     * Advanced by 12 degrees per buffering frame and never reset, so the spinner resumes from its
     * last angle.
     */
    public float spinAngle;

    public MiniPlayer(MainActivity activity) {
        super(activity);
        this.rowHeight = 64f * PaintUtils.density;
        this.backgroundPaint = PaintUtils.createFillPaint(0xFF1C1924);
        this.trackPaint = PaintUtils.createFillPaint(0x22FFFFFF);
        this.progressPaint = PaintUtils.createFillPaint(0);
        this.titlePaint = PaintUtils.createTextPaint(15f, 0xFFF2F0F7, true);
        this.artistPaint = PaintUtils.createTextPaint(13f, 0xFFA9A3B8, false);
        this.coverRect = new RectF();
        this.toggleRect = new RectF();
        this.nextRect = new RectF();
    }

    public final void bind(PlaybackInfo playback) {
        final PlaybackInfo previous = item;
        item = playback;
        // getOrNull gives null for a negative or out-of-range index, which hides the bar.
        final boolean show = CollectionsKt.getOrNull(Engine.INSTANCE.getQueue(), playback.index) != null;
        if (getVisibility() == View.VISIBLE != show) setVisibility(show ? View.VISIBLE : View.GONE);
        // A hidden bar is not redrawn, and the first bind, with a null previous, always redraws.
        if (show && (previous == null || previous.position != playback.position || previous.playing != playback.playing || previous.version != playback.version || previous.buffering != playback.buffering || previous.duration != playback.duration || previous.hasNext != playback.hasNext)) invalidate();
    }

    public final float getBottomInset() {
        return bottomInset;
    }

    public final Function0 getOnOpen() {
        return onOpen;
    }

    @Override
    public final void onDraw(Canvas c) {
        final PlaybackInfo playback = item;
        // Draws nothing before the first bind or when the index no longer names a queued song.
        if (playback == null) return;
        final Song song = (Song) CollectionsKt.getOrNull(Engine.INSTANCE.getQueue(), playback.index);
        if (song == null) return;

        c.drawRect(0f, 0f, getWidth(), getHeight(), backgroundPaint);
        c.drawRect(0f, 0f, getWidth(), 2f * PaintUtils.density, trackPaint);
        if (playback.duration > 0L) {
            // The guard above avoids division by zero. For example, position 30000 of duration
            // 120000 on a 1080 px width gives 0.25 × 1080 = 270 px. The clamp keeps a position
            // past the duration at full width.
            final float width = RangesKt.coerceIn((float) playback.position / playback.duration, 0f, 1f) * getWidth();
            PaintUtils.applyGradient(progressPaint, 0f, 0f, getWidth(), 0f);
            c.drawRect(0f, 0f, width, 2f * PaintUtils.density, progressPaint);
        }

        final float contentTop = 2f * PaintUtils.density;
        final float padding = 12f * PaintUtils.density;
        final float coverSize = 44f * PaintUtils.density;
        // Centers the cover in the row below the strip: at density 2, rowHeight 128 and cover 88
        // give top 20 + 4 = 24 and bottom 108 + 4 = 112.
        coverRect.set(padding, (rowHeight - coverSize) / 2f + contentTop, padding + coverSize, (rowHeight + coverSize) / 2f + contentTop);
        final int iconSize = (int) coverSize;
        final Bitmap bitmap = AlbumArtCache.getCached(song.art, iconSize);
        // On a cache miss with a non-empty art path, a load is requested with a callback holding
        // this view. This frame draws the cover with the null bitmap.
        if (bitmap == null && song.art.length() > 0) {
            AlbumArtCache.load(song.art, iconSize, new InvalidateCallback(this, 1));
        }
        PaintUtils.drawCover(c, bitmap, coverRect, 8f * PaintUtils.density);

        final float buttonSize = 44f * PaintUtils.density;
        nextRect.set(getWidth() - padding - buttonSize, (rowHeight - buttonSize) / 2f + contentTop, getWidth() - padding, (rowHeight + buttonSize) / 2f + contentTop);
        // The toggle sits directly left of next, and both use the same vertical band as the cover.
        toggleRect.set(nextRect.left - buttonSize, nextRect.top, nextRect.left, nextRect.bottom);

        final float textStart = 12f * PaintUtils.density + coverRect.right;
        // At density 2 and width 1080: textStart = 24 + 112 = 136, toggleRect.left = 1080 - 24 -
        // 88 - 88 = 880, so textWidth = 880 - 136 - 8 = 736 px.
        final float textWidth = toggleRect.left - textStart - 4f * PaintUtils.density;
        final float centerY = rowHeight / 2f + contentTop;
        c.drawText(PaintUtils.ellipsize(song.title, titlePaint, textWidth), textStart, centerY - 3f * PaintUtils.density, titlePaint);
        // An empty artist is replaced by a fixed placeholder label.
        final String artist = song.artist.length() == 0 ? "Неизвестный исполнитель" : song.artist;
        c.drawText(PaintUtils.ellipsize(artist, artistPaint, textWidth), textStart, 15f * PaintUtils.density + centerY, artistPaint);

        if (playback.buffering) {
            ProgressRing.drawRing(c, toggleRect.centerX(), toggleRect.centerY(), 10f * PaintUtils.density, 0xFFF2F0F7, spinAngle);
            // keep the loading spinner turning
            spinAngle += 12f;
            // Each buffering frame posts the next one about 30 ms later, so the loop ends on the
            // first draw after a bind clears buffering.
            postInvalidateDelayed(30L);
        } else if (playback.playing) {
            IconDrawer.drawPauseIcon(c, toggleRect.centerX(), toggleRect.centerY(), 26f * PaintUtils.density, 0xFFF2F0F7);
        } else {
            IconDrawer.drawPlayTriangle(c, toggleRect.centerX(), toggleRect.centerY(), 26f * PaintUtils.density, 0xFFF2F0F7);
        }
        // Without hasNext the skip icon is only dimmed; a tap on it still calls nNext.
        IconDrawer.drawSkipIcon(c, nextRect.centerX(), nextRect.centerY(), 24f * PaintUtils.density, playback.hasNext ? 0xFFF2F0F7 : 0x55FFFFFF, false);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width takes the spec size whatever its mode; height ignores the spec and adds the 2dp
        // strip and bottomInset to the row.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), (int) (2f * PaintUtils.density + rowHeight + bottomInset));
    }

    @Override
    public final boolean onTouchEvent(MotionEvent e) {
        // Returning true for every event consumes ACTION_DOWN, which the view needs in order to
        // receive the ACTION_UP handled here.
        if (e.getActionMasked() == MotionEvent.ACTION_UP) {
            if (toggleRect.contains(e.getX(), e.getY())) {
                Engine.INSTANCE.nToggle();
            } else if (nextRect.contains(e.getX(), e.getY())) {
                Engine.INSTANCE.nNext();
            } else if (onOpen != null) {
                onOpen.invoke();
            }
        }
        return true;
    }

    public final void setBottomInset(float bottomInset) {
        this.bottomInset = bottomInset;
        // Relayout is needed because the inset changes the measured height.
        requestLayout();
    }

    public final void setOnOpen(Function0 onOpen) {
        this.onOpen = onOpen;
    }
}
