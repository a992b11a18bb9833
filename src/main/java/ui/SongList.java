/*
 * Draws a scrollable list of songs by hand, one fixed-height row per song, with an optional promo
 * card after the last row. It also draws a temporary fast-scroll thumb and an animated equalizer
 * on the row whose source matches the current one. Touch handling turns a drag into scrolling and
 * a fling into an OverScroller run that computeScroll steps through. A quick release on a row
 * hands its index to the tap or long-tap consumer. Drawing, hit-testing and maxScroll all share
 * the same rowHeight arithmetic, and lastScrollTime decides when the thumb is drawn and can be
 * grabbed.
 */
package ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.OverScroller;

import java.util.ArrayList;
import java.util.List;

import app.music.AlbumArtCache;
import app.text.StringHelpersKt;
import app.music.PlayTrackTask;
import app.music.Song;
import app.music.StoreLauncher;
import ru.brivonor.music.MainActivity;
import kotlin.ranges.RangesKt;
import kotlin.collections.EmptyList;
import kotlin.jvm.functions.Function0;
import java.util.function.Consumer;
import kotlin.jvm.internal.Intrinsics;

public final class SongList extends View {
    public List songs = EmptyList.INSTANCE;
    public Consumer onTap;
    public Consumer onLongTap;
    public Footer footer;
    public Function0 onEmptyTap;

    public String empty = "";
    public String currentSource = "";
    public boolean playing;
    public float bottomPad;

    /**
     * Sizes are fixed at construction from the screen density; at density 2 a row is 128px, the
     * padding 32px and the cover 96px.
     */
    public final float rowHeight = 64 * PaintUtils.density;
    public final float rowPad = 16 * PaintUtils.density;
    public final float thumbSize = 48 * PaintUtils.density;

    public final TextPaint titlePaint;
    public final TextPaint playingTitlePaint;
    public final TextPaint artistPaint;
    public final TextPaint durationPaint;
    public final TextPaint centeredPaint;
    public final Paint highlightPaint;
    public final Paint scrollbarPaint;
    public final RectF thumbRect = new RectF();
    public final RectF footerRect = new RectF();



    public final OverScroller scroller;
    public final int touchSlop;
    public final int minFlingVelocity;

    /**
     * Obtained lazily on the first touch event and recycled on up or cancel, so it lives for one
     * gesture.
     */
    public VelocityTracker velocityTracker;
    public float lastY, downY;
    public boolean dragging;
    public boolean scrubbing;
    /**
     * Wall-clock time of the last scroll step from a drag, a scrub or a fling. The thumb shows for
     * 1200 ms after it and can be grabbed for 1500 ms.
     */
    public long lastScrollTime;
    public float wavePhase;
    /**
     * Row under the finger, or -1 for none; it drives the row highlight and is the value the tap
     * consumers receive.
     */
    public int pressedIndex = -1;

    public SongList(MainActivity activity) {
        super(activity);
        titlePaint = PaintUtils.createTextPaint(15.5f, 0xFFF2F0F7, true);
        playingTitlePaint = PaintUtils.createTextPaint(15.5f, 0xFF8A5CFF, true);
        artistPaint = PaintUtils.createTextPaint(13f, 0xFFA9A3B8, false);
        TextPaint tp = PaintUtils.createTextPaint(13f, 0xFFA9A3B8, false);
        tp.setTextAlign(Paint.Align.RIGHT);
        durationPaint = tp;
        TextPaint cp = PaintUtils.createTextPaint(15f, 0xFFA9A3B8, false);
        cp.setTextAlign(Paint.Align.CENTER);
        centeredPaint = cp;
        highlightPaint = PaintUtils.createFillPaint(0x14FFFFFF);
        scrollbarPaint = PaintUtils.createFillPaint(0x66FFFFFF);

        scroller = new OverScroller(activity);
        ViewConfiguration vc = ViewConfiguration.get(activity);
        touchSlop = vc.getScaledTouchSlop();
        minFlingVelocity = vc.getScaledMinimumFlingVelocity();
    }

    public List<Song> getSongs() {
        return songs;
    }

    /**
     * Replacing the list jumps back to the top and stops any running fling, so an old offset never
     * carries over to a shorter list.
     */
    public void setSongs(List<Song> s) {
        songs = s;
        setScrollY(0);
        scroller.forceFinished(true);
        invalidate();
    }

    public String getEmpty() {
        return empty;
    }

    public void setEmpty(String e) {
        empty = e;
        invalidate();
    }

    public boolean getPlaying() {
        return playing;
    }

    /**
     * Only stores the flag; the equalizer reads it on the next draw.
     */
    public void setPlaying(boolean p) { playing = p; }

    public float getBottomPad() {
        return bottomPad;
    }

    public void setBottomPad(float p) {
        bottomPad = p;
        invalidate();
    }

    public Footer getFooter() {
        return footer;
    }

    public void setFooter(Footer f) {
        footer = f;
        invalidate();
    }

    public String getCurrentSource() {
        return currentSource;
    }

    public void setCurrentSource(String source) {
        currentSource = source;
    }

    public Function0 getOnEmptyTap() {
        return onEmptyTap;
    }

    public void setOnEmptyTap(Function0 action) {
        onEmptyTap = action;
    }

    public Consumer getOnLongTap() {
        return onLongTap;
    }

    public void setOnLongTap(Consumer action) {
        onLongTap = action;
    }

    public Consumer getOnTap() {
        return onTap;
    }

    public void setOnTap(Consumer action) {
        onTap = action;
    }

    /**
     * Content height is rows plus footer plus bottomPad, minus the view height, floored at 0.
     * Example: 100 rows of 128px with no footer or pad, in a 1600px view, gives 11200. The footer
     * counts only when there are songs, and it must be a PromoFooter or the cast throws.
     */
    public int maxScroll() {
        float footerHeight = 0.0f;
        if (!songs.isEmpty() && footer != null) {
            footerHeight = ((PromoFooter) footer).panelHeight;
        }
        float max = songs.size() * rowHeight + footerHeight + bottomPad - getHeight();
        if (max < 0.0f) {
            return 0;
        }
        return (int) max;
    }

    /**
     * Steps a fling started on touch release; each step stamps lastScrollTime so the thumb stays
     * visible while the list coasts.
     */
    @Override public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            setScrollY(scroller.getCurrY());
            lastScrollTime = System.currentTimeMillis();
            postInvalidateOnAnimation();
        }
    }

    @Override public void onDraw(Canvas canvas) {
        boolean animating;
        int lastVisible;
        // With no songs, the empty text is split on newlines and each line is centered. The first
        // line sits at 38% of the height and each next one 22dp lower.
        if (songs.isEmpty()) {
            if (empty.length() > 0) {
                int count = 0;
                for (Object obj : StringHelpersKt.split(empty, new char[]{'\n'})) {
                    String line = (String) obj;
                    float x = getWidth() / 2.0f;
                    float y = (getHeight() * 0.38f) + 22 * PaintUtils.density * count;
                    PaintUtils.drawCenteredText(canvas, line, x, y, centeredPaint);
                    count++;
                }
            }
        } else {
            int scrollY = getScrollY();
            float scrollTop = scrollY;
            // Only rows that meet the visible window are drawn. Example: rowHeight 128, scrollY
            // 300 and height 1600 give rows 2 through 14, capped at the last index.
            int firstVisible = (int) (scrollTop / rowHeight);
            if (firstVisible < 0) {
                firstVisible = 0;
            }
            int lastVisible2 = (int) ((getHeight() + scrollY) / rowHeight);
            lastVisible = songs.size() - 1;
            if (lastVisible2 <= lastVisible) {
                lastVisible = lastVisible2;
            }
            // Becomes true only when the current track's row is visible and playback is on, which
            // keeps the frame loop at the end running.
            animating = false;
            for (int i3 = firstVisible; i3 <= lastVisible; i3++) {
                Song song = (Song) songs.get(i3);
                float rowTop = i3 * rowHeight;
                if (i3 == pressedIndex) {
                    canvas.drawRect(0.0f, rowTop, getWidth(), rowTop + rowHeight, highlightPaint);
                }
                RectF thumb = thumbRect;
                float f = rowPad;
                thumb.set(f, (rowHeight - thumbSize) / 2 + rowTop, f + thumbSize, (rowHeight + thumbSize) / 2 + rowTop);
                // The cover is looked up in the cache at thumb size. On a miss with a non-empty
                // art key, a load is requested with a callback bound to this view, and the row is
                // drawn with a null bitmap meanwhile.
                Bitmap art = AlbumArtCache.getCached(song.art, (int) thumbSize);
                if (art == null && song.art.length() > 0) {
                    AlbumArtCache.load(song.art, (int) thumbSize, new InvalidateCallback(this, 3));
                }
                PaintUtils.drawCover(canvas, art, thumb, 8 * PaintUtils.density);
                boolean isPlaying = Intrinsics.areEqual(song.source, currentSource);
                float textX = thumb.right + 14 * PaintUtils.density;
                float right = getWidth() - rowPad;
                // 44dp at the right edge is kept for the duration or the equalizer. Both text
                // lines are ellipsized to the width left between the cover and that slot.
                float textMaxW = right - 44 * PaintUtils.density - textX;
                String t = PaintUtils.ellipsize(song.title, titlePaint, textMaxW);
                float cy = rowTop + (rowHeight / 2);
                canvas.drawText(t, textX, cy - 3 * PaintUtils.density, isPlaying ? playingTitlePaint : titlePaint);
                // An empty artist falls back to a fixed placeholder label.
                String artist = song.artist.length() == 0 ? "Неизвестный исполнитель" : song.artist;
                canvas.drawText(PaintUtils.ellipsize(artist, artistPaint, textMaxW), textX, cy + 16 * PaintUtils.density, artistPaint);
                if (isPlaying) {
                    // Equalizer bars next to the current track; they only move while playing.
                    float x2 = right - 10 * PaintUtils.density;
                    float dx = 18 * PaintUtils.density;
                    float phase = wavePhase;
                    boolean wavePlaying = playing;
                    IconDrawer.fillPaint(0xFF8A5CFF);
                    // Three bars of width 0.18dx start 0.33dx left of x2 and step 0.26dx right.
                    // They all share a bottom edge 0.35dx below the row center.
                    float w = 0.18f * dx;
                    for (int b = 0; b < 3; b++) {
                        // While playing, each bar's height swings between 0.35 and 1.0 of its
                        // maximum, with a per-bar phase offset of 1.3. When paused, the bars
                        // freeze at 0.40, 0.55 and 0.70.
                        float level = wavePlaying
                                ? 0.35f + 0.65f * Math.abs((float) Math.sin(phase * 1.7f + b * 1.3f))
                                : 0.40f + 0.15f * b;
                        float bx = x2 - (dx * 0.33f) + b * dx * 0.26f;
                        float bh = dx * 0.70f * level;
                        canvas.drawRoundRect(bx, cy + dx * 0.35f - bh, bx + w, cy + dx * 0.35f, w / 2, w / 2, IconDrawer.sharedPaint);
                    }
                    animating = playing;
                } else if (song.durationMs > 0) {
                    // durationPaint is right-aligned, so the time ends at the right padding edge.
                    PaintUtils.drawCenteredText(canvas, PaintUtils.formatTime(song.durationMs), right, cy, durationPaint);

                }
            }
            if (footer != null && !songs.isEmpty()) {
                PromoFooter f2 = (PromoFooter) footer;
                // The footer rect is in content coordinates, right below the last row. It is
                // refreshed only here and the release handler hit-tests against it, so the card
                // must have been drawn for a tap on it to register.
                footerRect.set(0.0f, songs.size() * rowHeight, getWidth(), (songs.size() * rowHeight) + f2.panelHeight);
                // Skipped entirely while the card lies outside the visible window.
                if (footerRect.top < getHeight() + scrollY && footerRect.bottom > scrollTop) {
                    RectF card = f2.bounds;
                    float pad = 16 * PaintUtils.density;
                    // The card is inset 16dp on the sides and top, but only 8dp at the bottom.
                    card.set(footerRect.left + pad, footerRect.top + pad, footerRect.right - pad, footerRect.bottom - 8 * PaintUtils.density);
                    float radius = 16 * PaintUtils.density;
                    canvas.drawRoundRect(card, radius, radius, f2.bgPaint);
                    Paint glow = f2.strokePaint;
                    PaintUtils.applyGradient(glow, card.left, card.top, card.right, card.bottom);
                    glow.setAlpha(110);
                    canvas.drawRoundRect(card, radius, radius, glow);
                    float iconSize = 44 * PaintUtils.density;
                    float iconLeft = 14 * PaintUtils.density + card.left;
                    float iconTop = card.centerY() - iconSize / 2;
                    float iconRight = iconLeft + iconSize;
                    canvas.drawBitmap((Bitmap) f2.icon.getValue(), null, new RectF(iconLeft, iconTop, iconRight, iconSize + iconTop),
                            f2.layerPaint);
                    // The first entry is non-null when the messenger is already installed.
                    ArrayList installed = StoreLauncher.listInstalledStores(f2.activity);
                    Object first = installed.isEmpty() ? null : installed.get(0);
                    boolean appInstalled = (String) first != null;
                    String label = appInstalled ? "Открыть" : "Скачать";
                    Paint buttonTextPaint = f2.centeredPaint;
                    float labelWidth = buttonTextPaint.measureText(label);
                    RectF button = f2.innerBounds;
                    float buttonMargin = 12 * PaintUtils.density;
                    // The button is the label's width plus 24dp wide and 32dp tall, centered
                    // vertically on the card, with its right edge 12dp inside the card.
                    button.set(card.right - buttonMargin - (24 * PaintUtils.density + labelWidth), card.centerY() - 16 * PaintUtils.density,
                            card.right - buttonMargin, 16 * PaintUtils.density + card.centerY());
                    Paint buttonPaint = f2.clearPaint;
                    PaintUtils.applyGradient(buttonPaint, button.left, button.top, button.right, button.bottom);
                    canvas.drawRoundRect(button, button.height() / 2, button.height() / 2, buttonPaint);
                    PaintUtils.drawCenteredText(canvas, label, button.centerX(), button.centerY(), buttonTextPaint);
                    float footerTextX = 12 * PaintUtils.density + iconRight;
                    // The text column runs from 12dp right of the icon to 8dp left of the button.
                    float footerTextMaxW = button.left - footerTextX - 8 * PaintUtils.density;
                    TextPaint footerTitlePaint = f2.headerPaint;
                    canvas.drawText(PaintUtils.ellipsize("Авторы — в «Мосте»", footerTitlePaint, footerTextMaxW),
                            footerTextX, card.centerY() - 4 * PaintUtils.density, footerTitlePaint);
                    String subtitle = appInstalled
                            ? "Пишите им и ставьте лайки"
                            : "Мессенджер, где живёт эта музыка";
                    TextPaint subtitlePaint = f2.subtitlePaint;
                    canvas.drawText(PaintUtils.ellipsize(subtitle, subtitlePaint, footerTextMaxW), footerTextX,
                            15 * PaintUtils.density + card.centerY(), subtitlePaint);
                }
            }
            float maxScr = maxScroll();
            // The thumb is offered only when maxScroll is more than twice the view height.
            if (maxScr > getHeight() * 2) {
                float thumbH = 44 * PaintUtils.density;
                // The canvas is already shifted by scrollY, so the thumb adds scrollTop to land on
                // screen. Its offset within the screen is the scroll fraction times the thumb's
                // travel. Example: height 1600, an 88px thumb, no pad and half scrolled give 756px
                // from the top.
                float thumbY = scrollTop + (getHeight() - thumbH - bottomPad) * (scrollTop / maxScr);
                if (scrubbing || System.currentTimeMillis() - lastScrollTime < 1200L) {
                    float x3 = getWidth() - 7 * PaintUtils.density;
                    float corner = 2 * PaintUtils.density;
                    canvas.drawRoundRect(x3, thumbY, getWidth() - 3 * PaintUtils.density, thumbY + thumbH, corner, corner, scrollbarPaint);
                    // Keeps redrawing every 300 ms so the thumb disappears soon after the 1200 ms
                    // window lapses.
                    postInvalidateDelayed(300L);
                }
            }
            if (animating) {
                // Advances the bars and schedules the next frame 60 ms later, so the animation
                // runs only while a playing row is on screen.
                wavePhase += 0.12f;
                postInvalidateDelayed(60L);
            }
        }
    }

    @Override public void onSizeChanged(int w, int h, int ow, int oh) {
        // Clamps the current offset to the new range, so a resized view is never left scrolled
        // past the end.
        setScrollY(RangesKt.coerceIn(getScrollY(), 0, maxScroll()));
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        if (velocityTracker == null) velocityTracker = VelocityTracker.obtain();
        velocityTracker.addMovement(e);
        int action = e.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // A new touch stops any fling at once.
            scroller.forceFinished(true);
            downY = e.getY();
            lastY = e.getY();
            dragging = false;
            boolean grab = false;
            // The fast-scroll thumb can only be grabbed while it is still visible after a recent scroll.
            if (maxScroll() > getHeight() * 2 && !(e.getX() < getWidth() - 36 * PaintUtils.density)) {
                float thumbH = 44 * PaintUtils.density;
                // Same thumb position as in onDraw but in view coordinates, since touch Y is not
                // shifted by the scroll.
                float thumbY = (getHeight() - thumbH - bottomPad) * ((float) getScrollY() / maxScroll());
                float slop = 16 * PaintUtils.density;
                // The grab zone is the thumb plus 16dp above and below it, inside the rightmost
                // 36dp strip.
                if (e.getY() <= thumbY + thumbH + slop && thumbY - slop <= e.getY() && System.currentTimeMillis() - lastScrollTime < 1500L) {
                    grab = true;
                }
            }
            scrubbing = grab;
            int idx = -1;
            // A touch below the last row leaves no row pressed. Otherwise the index is the content
            // Y divided by rowHeight.
            if (!grab && !(e.getY() + getScrollY() >= songs.size() * rowHeight)) {
                idx = (int) ((e.getY() + getScrollY()) / rowHeight);
                if (idx < 0 || idx >= songs.size()) idx = -1;
            }
            pressedIndex = idx;
            if (idx >= 0) {
                // A task carrying this view is posted 80 ms after a touch lands on a row.
                postDelayed(new PlayTrackTask(1, this), 80L);
            }
            ViewParent vp = getParent();
            if (vp != null) {
                // Asks ancestors not to intercept the rest of this gesture, so a parent scroller
                // cannot take over the drag.
                vp.requestDisallowInterceptTouchEvent(true);
                return true;
            }
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE) {
            if (scrubbing) {
                float h = 44 * PaintUtils.density;
                // Scrubbing maps the finger to the thumb's center: (y - h/2) over the thumb's
                // travel, clamped to 0..1, times maxScroll. Example: y 800, an 88px thumb, height
                // 1600 and no pad give 756/1512 = 0.5, half the range.
                setScrollY((int) (RangesKt.coerceIn((e.getY() - h / 2) / (getHeight() - h - bottomPad), 0.0f, 1.0f) * maxScroll()));
                lastScrollTime = System.currentTimeMillis();
                invalidate();
                return true;
            }
            // Once the finger moves past the touch slop, the gesture becomes a drag and the press
            // highlight is dropped, so the release no longer counts as a tap.
            if (!dragging && Math.abs(e.getY() - downY) > touchSlop) {
                dragging = true;
                pressedIndex = -1;
                invalidate();

            }
            if (dragging) {
                // Scroll follows the finger's movement since the previous move event. lastY
                // updates on every move, so the slop distance itself is never applied as a jump.
                setScrollY(RangesKt.coerceIn((int) (lastY - e.getY() + getScrollY()), 0, maxScroll()));
                lastScrollTime = System.currentTimeMillis();
                invalidate();
            }
            lastY = e.getY();
            return true;
        }
        if (action == MotionEvent.ACTION_UP) {
            if (dragging) {
                // Velocity is in pixels per second. It is negated because dragging up gives a
                // negative velocity but must raise the scroll offset.
                velocityTracker.computeCurrentVelocity(1000);
                float vy = velocityTracker.getYVelocity();
                if (Math.abs(vy) > minFlingVelocity) {
                    scroller.fling(0, getScrollY(), 0, (int) (-vy), 0, 0, 0, maxScroll());
                    postInvalidateOnAnimation();
                }
            } else if (songs.isEmpty()) {
                if (onEmptyTap != null) {
                    onEmptyTap.invoke();
                }
            } else if (!scrubbing && footer != null && footerRect.contains(e.getX(), e.getY() + getScrollY())) {
                PromoFooter f2 = (PromoFooter) footer;
                StoreLauncher.openStorePage(f2.activity, null);
            } else if (!scrubbing && pressedIndex >= 0) {
                // Holding longer than the system long-press timeout counts as a long tap.
                if (e.getEventTime() - e.getDownTime() > ViewConfiguration.getLongPressTimeout() && onLongTap != null) {
                    onLongTap.accept(pressedIndex);
                } else if (onTap != null) {
                    onTap.accept(pressedIndex);
                }
            }
            // Every release clears the press, the scrub state and the tracker, whichever branch
            // ran.
            pressedIndex = -1;
            scrubbing = false;
            if (velocityTracker != null) velocityTracker.recycle();
            velocityTracker = null;
            invalidate();
            return true;
        }
        // Other actions, such as extra pointers, are consumed without change. Cancel falls through
        // and resets like a release, but fires nothing.
        if (action != MotionEvent.ACTION_CANCEL) {
            return true;
        }
        pressedIndex = -1;
        scrubbing = false;
        if (velocityTracker != null) velocityTracker.recycle();
        velocityTracker = null;
        invalidate();
        return true;
    }
}
