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
import app.music.PlayTrackTask;
import music.Song;
import app.music.StoreLauncher;
import ru.brivonor.music.MainActivity;

/**
 * Self-drawn scrolling list of fixed 64dp song rows. It can show an optional footer card after the
 * last row and a fast-scroll thumb, and it handles its own touch, fling and scrubbing.
 */
public final class SongList extends View {
    public List songs = b.l_2.a;
    public f.b_2 onTap;
    public f.b_2 onLongTap;
    public Footer footer;
    public f.a_2 onEmptyTap;

    public String empty = "";
    public String currentSource = "";
    public boolean playing;
    public float bottomPad;

    public final float rowHeight = 64 * UiKit.density;
    public final float rowPad = 16 * UiKit.density;
    public final float thumbSize = 48 * UiKit.density;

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

    public VelocityTracker velocityTracker;
    public float lastY, downY;
    public boolean dragging;
    public boolean scrubbing;
    public long lastScrollTime;
    public float wavePhase;
    public int pressedIndex = -1;

    public SongList(MainActivity activity) {
        super(activity);
        titlePaint = UiKit.createTextPaint(15.5f, 0xFFF2F0F7, true);
        playingTitlePaint = UiKit.createTextPaint(15.5f, 0xFF8A5CFF, true);
        artistPaint = UiKit.createTextPaint(13f, 0xFFA9A3B8, false);
        TextPaint tp = UiKit.createTextPaint(13f, 0xFFA9A3B8, false);
        tp.setTextAlign(Paint.Align.RIGHT);
        durationPaint = tp;
        TextPaint cp = UiKit.createTextPaint(15f, 0xFFA9A3B8, false);
        cp.setTextAlign(Paint.Align.CENTER);
        centeredPaint = cp;
        highlightPaint = UiKit.createFillPaint(0x14FFFFFF);
        scrollbarPaint = UiKit.createFillPaint(0x66FFFFFF);

        scroller = new OverScroller(activity);
        ViewConfiguration vc = ViewConfiguration.get(activity);
        touchSlop = vc.getScaledTouchSlop();
        minFlingVelocity = vc.getScaledMinimumFlingVelocity();
    }

    public List<Song> getSongs() {
        return songs;
    }

    /**
     * A new list always opens at the top with any running fling stopped.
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

    public f.a_2 getOnEmptyTap() {
        return onEmptyTap;
    }

    public void setOnEmptyTap(f.a_2 action) {
        onEmptyTap = action;
    }

    public f.b_2 getOnLongTap() {
        return onLongTap;
    }

    public void setOnLongTap(f.b_2 action) {
        onLongTap = action;
    }

    public f.b_2 getOnTap() {
        return onTap;
    }

    public void setOnTap(f.b_2 action) {
        onTap = action;
    }

    /**
     * Content height is rows plus footer plus bottomPad, minus the view height, floored at 0.
     * Example: 100 rows of 128px with no footer or pad, in a 1600px view, gives 11200. The footer
     * counts only when there are songs, and it must be an AppPromoFooter or the cast throws.
     */
    public int maxScroll() {
        float footerHeight = 0.0f;
        if (!songs.isEmpty() && footer != null) {
            footerHeight = ((AppPromoFooter) footer).panelHeight;
        }
        float max = songs.size() * rowHeight + footerHeight + bottomPad - getHeight();
        if (max < 0.0f) {
            return 0;
        }
        return (int) max;
    }

    @Override public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            // Each fling step refreshes lastScrollTime, so the scrollbar stays visible while
            // flinging.
            setScrollY(scroller.getCurrY());
            lastScrollTime = System.currentTimeMillis();
            postInvalidateOnAnimation();
        }
    }

    @Override public void onDraw(Canvas canvas) {
        boolean animating;
        int lastVisible;
        if (songs.isEmpty()) {
            if (empty.length() > 0) {
                int count = 0;
                // The empty message is split on newlines and stacked 22dp apart, starting at 38%
                // of the height.
                for (Object obj : j.k_2.j(empty, new char[]{'\n'})) {
                    String line = (String) obj;
                    float x = getWidth() / 2.0f;
                    float y = (getHeight() * 0.38f) + 22 * UiKit.density * count;
                    UiKit.drawCenteredText(canvas, line, x, y, centeredPaint);
                    count++;
                }
            }
        } else {
            int scrollY = getScrollY();
            float scrollTop = scrollY;
            // The canvas is already offset by scrollY, so rows are drawn at content coordinates i
            // * rowHeight. Example: scrollY 3000, height 1600, row 128px gives rows 23 to 36, with
            // the last index clamped to size - 1.
            int firstVisible = (int) (scrollTop / rowHeight);
            if (firstVisible < 0) {
                firstVisible = 0;
            }
            int lastVisible2 = (int) ((getHeight() + scrollY) / rowHeight);
            lastVisible = songs.size() - 1;
            if (lastVisible2 <= lastVisible) {
                lastVisible = lastVisible2;
            }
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
                Bitmap art = AlbumArtCache.getCached(song.art, (int) thumbSize);
                // On a cache miss with a non-empty art key, a load starts and its callback redraws
                // this view. art may still be null for this frame.
                if (art == null && song.art.length() > 0) {
                    AlbumArtCache.load(song.art, (int) thumbSize, new InvalidateCallback(this, 3));
                }
                UiKit.drawCover(canvas, art, thumb, 8 * UiKit.density);
                boolean isPlaying = g.b_2.a(song.source, currentSource);
                float textX = thumb.right + 14 * UiKit.density;
                float right = getWidth() - rowPad;
                // 44dp at the right is kept free for the duration or the equalizer bars.
                float textMaxW = right - 44 * UiKit.density - textX;
                String t = UiKit.ellipsize(song.title, titlePaint, textMaxW);
                float cy = rowTop + (rowHeight / 2);
                canvas.drawText(t, textX, cy - 3 * UiKit.density, isPlaying ? playingTitlePaint : titlePaint);
                String artist = song.artist.length() == 0 ? "Неизвестный исполнитель" : song.artist;
                canvas.drawText(UiKit.ellipsize(artist, artistPaint, textMaxW), textX, cy + 16 * UiKit.density, artistPaint);
                if (isPlaying) {
                    // Equalizer bars next to the current track; they only move while playing.
                    float x2 = right - 10 * UiKit.density;
                    float dx = 18 * UiKit.density;
                    float phase = wavePhase;
                    boolean wavePlaying = playing;
                    IconPaint.fillPaint(0xFF8A5CFF);
                    float w = 0.18f * dx;
                    for (int b = 0; b < 3; b++) {
                        // While playing, each bar's level swings between 0.35 and 1.0, and the
                        // bars are offset by 1.3 rad so they move out of step. While paused, the
                        // bars stand at 0.40, 0.55 and 0.70.
                        float level = wavePlaying
                                ? 0.35f + 0.65f * Math.abs((float) Math.sin(phase * 1.7f + b * 1.3f))
                                : 0.40f + 0.15f * b;
                        float bx = x2 - (dx * 0.33f) + b * dx * 0.26f;
                        float bh = dx * 0.70f * level;
                        canvas.drawRoundRect(bx, cy + dx * 0.35f - bh, bx + w, cy + dx * 0.35f, w / 2, w / 2, IconPaint.sharedPaint);
                    }
                    animating = playing;
                } else if (song.durationMs > 0) {
                    UiKit.drawCenteredText(canvas, UiKit.formatTime(song.durationMs), right, cy, durationPaint);

                }
            }
            if (footer != null && !songs.isEmpty()) {
                AppPromoFooter f2 = (AppPromoFooter) footer;
                // The footer sits directly below the last row in content coordinates. footerRect
                // is updated even when the footer is off screen, because the tap test on ACTION_UP
                // reads it.
                footerRect.set(0.0f, songs.size() * rowHeight, getWidth(), (songs.size() * rowHeight) + f2.panelHeight);
                if (footerRect.top < getHeight() + scrollY && footerRect.bottom > scrollTop) {
                    RectF card = f2.bounds;
                    float pad = 16 * UiKit.density;
                    card.set(footerRect.left + pad, footerRect.top + pad, footerRect.right - pad, footerRect.bottom - 8 * UiKit.density);
                    float radius = 16 * UiKit.density;
                    canvas.drawRoundRect(card, radius, radius, f2.cardPaint);
                    Paint glow = f2.glowPaint;
                    UiKit.applyGradient(glow, card.left, card.top, card.right, card.bottom);
                    glow.setAlpha(110);
                    canvas.drawRoundRect(card, radius, radius, glow);
                    float iconSize = 44 * UiKit.density;
                    float iconLeft = 14 * UiKit.density + card.left;
                    float iconTop = card.centerY() - iconSize / 2;
                    float iconRight = iconLeft + iconSize;
                    canvas.drawBitmap((Bitmap) f2.icon.a(), null, new RectF(iconLeft, iconTop, iconRight, iconSize + iconTop),
                            f2.iconPaint);
                    // The first entry is non-null when the messenger is already installed.
                    ArrayList installed = StoreLauncher.installedPackages(f2.activity);
                    Object first = installed.isEmpty() ? null : installed.get(0);
                    boolean appInstalled = (String) first != null;
                    String label = appInstalled ? "Открыть" : "Скачать";
                    Paint buttonTextPaint = f2.buttonTextPaint;
                    float labelWidth = buttonTextPaint.measureText(label);
                    RectF button = f2.buttonRect;
                    float buttonMargin = 12 * UiKit.density;
                    button.set(card.right - buttonMargin - (24 * UiKit.density + labelWidth), card.centerY() - 16 * UiKit.density,
                            card.right - buttonMargin, 16 * UiKit.density + card.centerY());
                    Paint buttonPaint = f2.buttonPaint;
                    UiKit.applyGradient(buttonPaint, button.left, button.top, button.right, button.bottom);
                    canvas.drawRoundRect(button, button.height() / 2, button.height() / 2, buttonPaint);
                    UiKit.drawCenteredText(canvas, label, button.centerX(), button.centerY(), buttonTextPaint);
                    float footerTextX = 12 * UiKit.density + iconRight;
                    float footerTextMaxW = button.left - footerTextX - 8 * UiKit.density;
                    TextPaint footerTitlePaint = f2.titlePaint;
                    canvas.drawText(UiKit.ellipsize("Авторы — в «Мосте»", footerTitlePaint, footerTextMaxW),
                            footerTextX, card.centerY() - 4 * UiKit.density, footerTitlePaint);
                    String subtitle = appInstalled
                            ? "Пишите им и ставьте лайки"
                            : "Мессенджер, где живёт эта музыка";
                    TextPaint subtitlePaint = f2.subtitlePaint;
                    canvas.drawText(UiKit.ellipsize(subtitle, subtitlePaint, footerTextMaxW), footerTextX,
                            15 * UiKit.density + card.centerY(), subtitlePaint);
                }
            }
            float maxScr = maxScroll();
            // The scrollbar appears only when the scroll range exceeds two view heights.
            if (maxScr > getHeight() * 2) {
                float thumbH = 44 * UiKit.density;
                // Adding scrollTop converts to content coordinates. The scroll fraction maps onto
                // a track of height - thumbH - bottomPad; at half scroll in a 1600px view with an
                // 88px thumb, the thumb top sits 756px below the visible top.
                float thumbY = scrollTop + (getHeight() - thumbH - bottomPad) * (scrollTop / maxScr);
                if (scrubbing || System.currentTimeMillis() - lastScrollTime < 1200L) {
                    float x3 = getWidth() - 7 * UiKit.density;
                    float corner = 2 * UiKit.density;
                    canvas.drawRoundRect(x3, thumbY, getWidth() - 3 * UiKit.density, thumbY + thumbH, corner, corner, scrollbarPaint);
                    // Repeated delayed redraws let the thumb vanish once 1200 ms pass without
                    // scrolling.
                    postInvalidateDelayed(300L);
                }
            }
            if (animating) {
                // The phase advances 0.12 about every 60 ms, but only while a playing row is on
                // screen.
                wavePhase += 0.12f;
                postInvalidateDelayed(60L);
            }
        }
    }

    @Override public void onSizeChanged(int w, int h, int ow, int oh) {
        setScrollY(b.b_2.c(getScrollY(), maxScroll()));
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        // The tracker is created on first use and recycled on UP or CANCEL.
        if (velocityTracker == null) velocityTracker = VelocityTracker.obtain();
        velocityTracker.addMovement(e);
        int action = e.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            scroller.forceFinished(true);
            downY = e.getY();
            lastY = e.getY();
            dragging = false;
            boolean grab = false;
            // The fast-scroll thumb can only be grabbed while it is still visible after a recent scroll.
            if (maxScroll() > getHeight() * 2 && !(e.getX() < getWidth() - 36 * UiKit.density)) {
                float thumbH = 44 * UiKit.density;
                // Here thumbY is in view coordinates because touch Y is view-relative. The 1500 ms
                // grab window outlasts the 1200 ms display window, so a thumb that just faded can
                // still be caught.
                float thumbY = (getHeight() - thumbH - bottomPad) * ((float) getScrollY() / maxScroll());
                float slop = 16 * UiKit.density;
                if (e.getY() <= thumbY + thumbH + slop && thumbY - slop <= e.getY() && System.currentTimeMillis() - lastScrollTime < 1500L) {
                    grab = true;
                }
            }
            scrubbing = grab;
            int idx = -1;
            // A touch below the last row selects no song and leaves the footer to the UP handler.
            if (!grab && !(e.getY() + getScrollY() >= songs.size() * rowHeight)) {
                idx = (int) ((e.getY() + getScrollY()) / rowHeight);
                if (idx < 0 || idx >= songs.size()) idx = -1;
            }
            pressedIndex = idx;
            if (idx >= 0) {
                postDelayed(new PlayTrackTask(1, this), 80L);
            }
            ViewParent vp = getParent();
            if (vp != null) {
                // This view keeps the whole gesture so a parent cannot steal the vertical drag.
                vp.requestDisallowInterceptTouchEvent(true);
                return true;
            }
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE) {
            if (scrubbing) {
                float h = 44 * UiKit.density;
                // The finger is treated as the thumb's center and its position is taken as a
                // fraction of the same track used for drawing, then scaled by maxScroll.
                setScrollY((int) (b.b_2.b((e.getY() - h / 2) / (getHeight() - h - bottomPad), 0.0f, 1.0f) * maxScroll()));
                lastScrollTime = System.currentTimeMillis();
                invalidate();
                return true;
            }
            if (!dragging && Math.abs(e.getY() - downY) > touchSlop) {
                // Once movement passes the touch slop the press is dropped, so lifting afterwards
                // triggers no tap.
                dragging = true;
                pressedIndex = -1;
                invalidate();

            }
            if (dragging) {
                // Scrolls by the finger's movement since the previous event, not since the down.
                setScrollY(b.b_2.c((int) (lastY - e.getY() + getScrollY()), maxScroll()));
                lastScrollTime = System.currentTimeMillis();
                invalidate();
            }
            lastY = e.getY();
            return true;
        }
        if (action == MotionEvent.ACTION_UP) {
            if (dragging) {
                velocityTracker.computeCurrentVelocity(1000);
                float vy = velocityTracker.getYVelocity();
                if (Math.abs(vy) > minFlingVelocity) {
                    // Velocity is negated because a downward finger motion scrolls the content
                    // back toward the top. The fling stays within 0..maxScroll.
                    scroller.fling(0, getScrollY(), 0, (int) (-vy), 0, 0, 0, maxScroll());
                    postInvalidateOnAnimation();
                }
            } else if (songs.isEmpty()) {
                if (onEmptyTap != null) {
                    onEmptyTap.a();
                }
            } else if (!scrubbing && footer != null && footerRect.contains(e.getX(), e.getY() + getScrollY())) {
                AppPromoFooter f2 = (AppPromoFooter) footer;
                StoreLauncher.openStorePage(f2.activity, null);
            } else if (!scrubbing && pressedIndex >= 0) {
                // Holding longer than the system long-press timeout counts as a long tap.
                if (e.getEventTime() - e.getDownTime() > ViewConfiguration.getLongPressTimeout() && onLongTap != null) {
                    onLongTap.a(pressedIndex);
                } else if (onTap != null) {
                    onTap.a(pressedIndex);
                }
            }
            pressedIndex = -1;
            scrubbing = false;
            if (velocityTracker != null) velocityTracker.recycle();
            velocityTracker = null;
            invalidate();
            return true;
        }
        // CANCEL falls through to the same reset as UP without firing any tap, while other actions
        // are consumed unchanged.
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
