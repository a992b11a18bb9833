/*
 * Draws a full-screen now-playing screen from a PlaybackInfo snapshot and turns touches into
 * engine commands. setState stores the snapshot and redraws only when a drawn field changes.
 * onDraw looks up the current song in the engine queue by index, then paints the cover art, an
 * accent colour sampled from that art, the title and artist text, a progress bar and five control
 * buttons, recording each hit rectangle as it goes. onTouchEvent tests those rectangles, so taps
 * land correctly only after a draw has laid them out. The two methods share seekPosition: while a
 * drag is in progress, its non-negative value replaces the engine position in drawing.
 */
package ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import app.music.AlbumArtCache;
import app.music.PlaybackInfo;
import app.music.Song;
import kotlin.jvm.functions.Function0;
import java.util.function.Consumer;
import ru.brivonor.music.Engine;
import ru.brivonor.music.MainActivity;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.collections.CollectionsKt;

/// Полноэкранный плеер: крупная обложка, перемотка, режимы повтора/перемешивания.
public final class PlayerView extends View {
    /**
     * Last snapshot given to setState, or read back from the engine after a shuffle or repeat tap;
     * while it is null, onDraw shows only the header and the empty message.
     */
    public PlaybackInfo state;
    public Function0 onClose;
    public Function0 onEq;
    public Consumer onComposer;
    /**
     * Drag target in the same units as PlaybackInfo.position; any negative value means no drag.
     * ACTION_DOWN on the bar sets it, ACTION_UP seeks and resets it, and ACTION_CANCEL resets it
     * without seeking.
     */
    public long seekPosition = -1L;
    /**
     * Added to the header row's top, so the menu and equalizer buttons sit below this offset.
     */
    public float insetTop;
    /**
     * Subtracted from the height available to the art area in onDraw.
     */
    public float insetBottom;
    /**
     * Colour sampled from the bottom rows of the current cover; onDraw restores this starting
     * value when no bitmap exists for a new key.
     */
    public int accentColor = 0xFF2A1F4A;
    public final Paint bgPaint = PaintUtils.createFillPaint(-15656921);
    public final Paint accentPaint = PaintUtils.createFillPaint(0xFF2A1F4A);
    public final Paint topPaint = new Paint();
    public final Paint bottomPaint = new Paint();
    public final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final TextPaint titlePaint = PaintUtils.createTextPaint(26.0f, 0xFFFFFFFF, true);
    public final TextPaint artistPaint = PaintUtils.createTextPaint(16.0f, 0xFFE6C2FF, true);
    public final TextPaint headerPaint = PaintUtils.createTextPaint(14.0f, 0xCCFFFFFF, true);
    public final TextPaint timePaint = PaintUtils.createTextPaint(12.5f, 0x99FFFFFF, false);
    public final TextPaint remainingPaint = PaintUtils.createTextPaint(12.5f, 0x99FFFFFF, false);
    public final Paint trackPaint = PaintUtils.createFillPaint(0x33FFFFFF);
    public final Paint progressPaint = PaintUtils.createFillPaint(0xFFFFFFFF);
    public final Paint knobPaint = PaintUtils.createFillPaint(0xFFFFFFFF);
    public final Paint buttonPaint = PaintUtils.createFillPaint(0xFFFFFFFF);
    public final TextPaint emptyPaint = PaintUtils.createTextPaint(15.0f, -5659720, false);
    /**
     * Hit rectangles filled during drawing (menu and eq in drawHeader, the rest in onDraw) and
     * read by onTouchEvent; they stay empty until first laid out.
     */
    public final RectF menuRect = new RectF();
    public final RectF eqRect = new RectF();
    public final RectF coverRect = new RectF();
    public final RectF progressRect = new RectF();
    public final RectF composerRect = new RectF();
    public final RectF shuffleRect = new RectF();
    public final RectF prevRect = new RectF();
    public final RectF playRect = new RectF();
    public final RectF nextRect = new RectF();
    public final RectF repeatRect = new RectF();
    /**
     * Cache key for titleLayout: the title followed by the wrap width, so the layout is rebuilt
     * only when one of them changes.
     */
    public String lastTitleKey = "";
    public StaticLayout titleLayout;
    /**
     * Art key that accentColor was last sampled from; it stops the bitmap from being resampled on
     * every frame.
     */
    public String coverKey = "";
    /**
     * Angle passed to the buffering ring, raised by 12 on each frame drawn while buffering.
     */
    public float rotation;

    public PlayerView(MainActivity activity) {
        super(activity);
        float density = PaintUtils.density;
        // Shadows for text drawn over the artwork; the blur radius and y offset scale with screen
        // density.
        this.titlePaint.setShadowLayer(8 * density, 0.0f, density, 0x99000000);
        this.artistPaint.setShadowLayer(6 * density, 0.0f, density, 0x99000000);
        this.headerPaint.setTextAlign(Paint.Align.CENTER);
        this.headerPaint.setShadowLayer(6 * density, 0.0f, density, 0x99000000);
        // Right alignment makes the remaining-time text end exactly at progressRect.right.
        this.remainingPaint.setTextAlign(Paint.Align.RIGHT);
        this.emptyPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Replaces the snapshot but invalidates only if there was none before or if position, playing,
     * version, buffering, shuffle or repeatOne differ; a change in any other field alone does not
     * cause a redraw.
     */
    public final void setState(PlaybackInfo s) {
        Intrinsics.checkNotNullParameter(s, "s");
        PlaybackInfo old = state;
        state = s;
        if (old == null || old.position != s.position || old.playing != s.playing
                || old.version != s.version || old.buffering != s.buffering
                || old.shuffle != s.shuffle || old.repeatOne != s.repeatOne) {
            invalidate();
        }
    }

    public final float getInsetBottom() {
        return this.insetBottom;
    }

    public final float getInsetTop() {
        return this.insetTop;
    }

    public final Function0 getOnClose() {
        return this.onClose;
    }

    public final Consumer getOnComposer() {
        return this.onComposer;
    }

    public final Function0 getOnEq() {
        return this.onEq;
    }

    @Override
    public final void onDraw(Canvas c) {
        float density = PaintUtils.density;
        Intrinsics.checkNotNullParameter(c, "c");
        float w = getWidth();
        float h = getHeight();
        c.drawRect(0.0f, 0.0f, w, h, this.bgPaint);
        PlaybackInfo s = this.state;
        Song song;
        // The song comes from the engine's live queue at s.index; getOrNull gives null for an
        // index out of range, which leads to the empty screen below.
        if (s != null) {
            song = (Song) CollectionsKt.getOrNull(Engine.INSTANCE.getQueue(), s.index);
        } else {
            song = null;
        }
        // With no state or no song, only the header and the centred placeholder are drawn.
        if (s == null || song == null) {
            drawHeader(c);
            PaintUtils.drawCenteredText(c, "Ничего не воспроизводится", w / 2.0f, h / 2.0f, this.emptyPaint);
            return;
        }
        // Reserves 170dp for the controls, plus the bottom inset and a 20dp margin, yet the art
        // area never falls below 90% of the width. Example at density 3 with h 2400, w 1080 and
        // insetBottom 0: 2400 − 510 − 60 = 1830 against 972, so artHeight is 1830.
        float controlsHeight = 170.0f * density;
        float artHeight = Math.max((h - controlsHeight - this.insetBottom) - (density * 20.0f), w * 0.9f);
        String artTall = song.artTall;
        String key;
        // A non-empty artTall takes priority over art as the cache key.
        if (artTall.length() == 0) {
            key = song.art;
        } else {
            key = artTall;
        }
        // Both the lookup and the load use the view width capped at 1440 px.
        Bitmap bitmap = AlbumArtCache.getCached(key, Math.min((int) w, 1440));
        // On a miss with a non-empty key, a load is requested with a callback built around this
        // view; an empty key requests nothing and gets the note placeholder.
        if (bitmap == null && key.length() > 0) {
            AlbumArtCache.load(key, Math.min((int) w, 1440), new InvalidateCallback(this, 2));
        }
        // Sampling runs once per new key that has a bitmap. The art is shrunk to 24×24, and rows
        // 18–23, the bottom quarter (6 × 24 = 144 pixels), are averaged per channel.
        if (bitmap != null && !Intrinsics.areEqual(this.coverKey, key)) {
            this.coverKey = key;
            Bitmap thumb = Bitmap.createScaledBitmap(bitmap, 24, 24, true);
            long rSum = 0;
            long gSum = 0;
            long bSum = 0;
            int count = 0;
            int x;
            for (int y = 18; y < 24; y++) {
                for (x = 0; x < 24; x++) {
                    int color = thumb.getPixel(x, y);
                    // Channels are taken from the packed ARGB int; alpha is ignored.
                    rSum += (long)((color >> 16) & 255);
                    gSum += (long)((color >> 8) & 255);
                    bSum += (long)((color) & 255);
                    count++;
                }
            }
            // createScaledBitmap returns the source itself when it already has the requested size,
            // and recycling it then would destroy the cached art.
            if (thumb != bitmap) {
                    thumb.recycle();
            }
            float[] hsv = new float[3];
            // count is always 144 here, so the averages never divide by zero.
            long j = count;
            Color.RGBToHSV((int)(rSum / j), (int)(gSum / j), (int)(bSum / j), hsv);
            // Saturation is raised by 15% and capped at 0.85, and value is clamped to 0.14–0.3, so
            // the accent is always dark. Example: s 0.8 and v 0.9 become s 0.85 (0.92 capped) and
            // v 0.3.
            hsv[1] = hsv[1] * 1.15f;
            if (hsv[1] > 0.85f) {
                hsv[1] = 0.85f;
            }
            hsv[2] = RangesKt.coerceIn(hsv[2], 0.14f, 0.3f);
            this.accentColor = Color.HSVToColor(hsv);
        }
        // When no bitmap exists for a key other than the last sampled one, the default accent
        // comes back; if only the bitmap for the already sampled key is missing, the old accent is
        // kept.
        if (bitmap == null && !Intrinsics.areEqual(this.coverKey, key)) {
            this.accentColor = 0xFF2A1F4A;
        }
        // Tall art with a loaded bitmap fills the whole art area; otherwise the cover height is
        // capped at the width. In the example above, square art gets coverSize 1080, and the
        // accent fill shows in the 750 px beneath it.
        float coverSize = (artTall.length() > 0 && bitmap != null) ? artHeight : Math.min(w, artHeight);
        this.coverRect.set(0.0f, 0.0f, w, coverSize);
        this.accentPaint.setColor(this.accentColor);
        // The accent fills the full art area first, so any part the cover leaves uncovered shows
        // the sampled colour.
        c.drawRect(0.0f, 0.0f, w, artHeight, this.accentPaint);
        if (bitmap != null) {
            // Centre-crop: the larger scale factor makes the bitmap cover coverRect in both
            // directions, and the clip trims the overflow. Example: a 1000×1000 bitmap in
            // 1080×1830 scales by 1.83 to 1830×1830, and 375 px are clipped on each side.
            float fill = Math.max(this.coverRect.width() / bitmap.getWidth(), this.coverRect.height() / bitmap.getHeight());
            float scaledWidth = bitmap.getWidth() * fill;
            float scaledHeight = bitmap.getHeight() * fill;
            c.save();
            c.clipRect(this.coverRect);
            c.drawBitmap(bitmap, null, new RectF(this.coverRect.centerX() - (scaledWidth / 2), this.coverRect.centerY() - (scaledHeight / 2), this.coverRect.centerX() + (scaledWidth / 2), this.coverRect.centerY() + (scaledHeight / 2)), this.bitmapPaint);
            c.restore();
        } else {
            IconDrawer.drawNoteIcon(c, w / 2.0f, coverSize / 2.0f, 0.32f * coverSize, 0x55FFFFFF);
        }
        // Accent RGB without alpha, used to build a variant with 0x8C alpha for the gradient stop
        // at 75%.
        int tint = this.accentColor & 0xFFFFFF;
        // Gradient over the cover: dark at the top edge, clear through the middle, then fading
        // into the opaque accent at the cover's bottom edge.
        this.topPaint.setShader(new LinearGradient(0.0f, 0.0f, 0.0f, coverSize, new int[]{0x59000000, 0, 0, tint | 0x8C000000, this.accentColor}, new float[]{0.0f, 0.25f, 0.5f, 0.75f, 1.0f}, Shader.TileMode.CLAMP));
        c.drawRect(this.coverRect, this.topPaint);
        // Below the art, the gradient runs from the accent, through the accent blended toward the
        // background channel by channel, to the background colour; null positions spread the three
        // stops evenly.
        this.bottomPaint.setShader(new LinearGradient(0.0f, artHeight, 0.0f, h, new int[]{this.accentColor, 0xFF000000 | blendChannel(this.accentColor, 16) | blendChannel(this.accentColor, 8) | blendChannel(this.accentColor, 0), -15656921}, (float[]) null, Shader.TileMode.CLAMP));
        c.drawRect(0.0f, artHeight, w, h, this.bottomPaint);
        float dens = PaintUtils.density;
        float padding = 24 * dens;
        // Width for text between the 24dp paddings; on a narrow view it can reach zero or below,
        // and the title layout width is clamped to at least 1.
        int textWidth = (int)(w - padding - padding);
        // Remote songs show the artist with an @ prefix even when it is empty; local songs with no
        // artist fall back to the placeholder text.
        String artistLine = song.remote ? "@".concat(song.artist) : song.artist.length() == 0 ? "Неизвестный исполнитель" : song.artist;
        TextPaint textPaint = this.artistPaint;
        String artistText = PaintUtils.ellipsize(artistLine, textPaint, textWidth);
        // The artist baseline sits 18dp above the bottom of the art area, and the title is stacked
        // above it.
        float textBaseline = artHeight - (18 * PaintUtils.density);
        c.drawText(artistText, padding, textBaseline, textPaint);
        float textRight = padding + textPaint.measureText(artistText);
        // The composer tap area is the measured artist text plus 8dp on each side, reaching 22dp
        // above and 10dp below the baseline; taps on it count only for remote songs with a
        // composerId.
        this.composerRect.set(padding - (8 * density), textBaseline - (22 * density), textRight + (8 * density), textBaseline + (10 * density));
        String title = song.title;
        String titleKey = title + textWidth;
        // The StaticLayout wraps to at most two lines and ends in an ellipsis; it is rebuilt only
        // when the key changes.
        if (!Intrinsics.areEqual(this.lastTitleKey, titleKey)) {
            this.lastTitleKey = titleKey;
            this.titleLayout = StaticLayout.Builder.obtain(title, 0, title.length(), this.titlePaint, Math.max(1, textWidth)).setAlignment(Layout.Alignment.ALIGN_NORMAL).setMaxLines(2).setEllipsize(TextUtils.TruncateAt.END).setIncludePad(false).build();
        }
        StaticLayout layout = this.titleLayout;
        if (layout != null) {
            c.save();
            // Translating by the layout height puts the title's bottom 26dp above the artist
            // baseline, so a second line grows upward.
            c.translate(padding, (textBaseline - (26 * PaintUtils.density)) - layout.getHeight());
            layout.draw(c);
            c.restore();
        }
        // The header is drawn after the cover gradient, so it stays on top of it.
        drawHeader(c);
        long duration2 = s.duration;
        // A negative duration counts as 0, which makes the bar fraction 0 and clamps the remaining
        // time to 0.
        if (duration2 < 0) {
            duration2 = 0;
        }
        long seek = this.seekPosition;
        // During a drag, the drag position replaces the engine position in the bar, the knob and
        // both time labels.
        long position2 = seek < 0 ? s.position : seek;
        float progressTop = artHeight + (28 * PaintUtils.density);
        // progressRect is 36dp tall around the 4dp bar, making a larger touch target; onTouchEvent
        // starts a drag only inside it.
        this.progressRect.set(24 * PaintUtils.density, progressTop - (18 * PaintUtils.density), w - (24 * PaintUtils.density), progressTop + (18 * PaintUtils.density));
        float barHeight = 4 * PaintUtils.density;
        c.drawRoundRect(this.progressRect.left, progressTop - (barHeight / 2), this.progressRect.right, progressTop + (barHeight / 2), barHeight, barHeight, this.trackPaint);
        // The fraction is clamped to 0–1, so a position past the end never draws beyond the bar.
        // Example: 90000 of 180000 gives 0.5, and the fill ends at the middle of the bar.
        float fraction = duration2 > 0 ? RangesKt.coerceIn((position2) / (float) duration2, 0.0f, 1.0f) : 0.0f;
        float end = this.progressRect.left + (fraction * this.progressRect.width());
        c.drawRoundRect(this.progressRect.left, progressTop - (barHeight / 2), end, progressTop + (barHeight / 2), barHeight, barHeight, this.progressPaint);
        // The knob grows from 7dp to 9dp while a drag is in progress.
        c.drawCircle(end, progressTop, (this.seekPosition >= 0 ? 9.0f : 7.0f) * PaintUtils.density, this.knobPaint);
        float timeY = progressTop + (28 * PaintUtils.density);
        c.drawText(PaintUtils.formatTime(position2), this.progressRect.left, timeY, this.timePaint);
        StringBuilder append = new StringBuilder().append("−");
        // When the position is past the duration, the remaining time is floored at 0 rather than
        // shown as negative.
        long remaining = duration2 - position2;
        if (remaining < 0) {
            remaining = 0;
        }
        c.drawText(append.append(PaintUtils.formatTime(remaining)).toString(), this.progressRect.right, timeY, this.remainingPaint);
        // Button centres sit 52dp below the time baseline.
        float controlsY = (timeY + (56 * PaintUtils.density)) - (4 * PaintUtils.density);
        float playRadius = 38 * PaintUtils.density;
        this.playRect.set((w / 2.0f) - playRadius, controlsY - playRadius, (w / 2.0f) + playRadius, controlsY + playRadius);
        float sideButtonSize = 52 * PaintUtils.density;
        // The width minus 24dp is split into five equal columns shifted right by 12dp. Play takes
        // column 2 at the exact centre, and the side buttons take columns 0, 1, 3 and 4. Example:
        // w 1080 at density 3 gives a step of 201.6, so shuffle is centred at 136.8 and repeat at
        // 943.2.
        float step = (w - (24 * PaintUtils.density)) / 5.0f;
        layoutButton(step, sideButtonSize, controlsY, this.shuffleRect, 0);
        layoutButton(step, sideButtonSize, controlsY, this.prevRect, 1);
        layoutButton(step, sideButtonSize, controlsY, this.nextRect, 3);
        layoutButton(step, sideButtonSize, controlsY, this.repeatRect, 4);
        c.drawOval(this.playRect, this.buttonPaint);
        if (s.buffering) {
            // While buffering, the ring replaces the play/pause icon and another frame is
            // scheduled 30 ms later; the loop ends once a state with buffering false is drawn.
            ProgressRing.drawRing(c, this.playRect.centerX(), this.playRect.centerY(), 14 * PaintUtils.density, this.accentColor, this.rotation);
            this.rotation += 12.0f;
            postInvalidateDelayed(30);
        } else if (s.playing) {
            IconDrawer.drawPauseIcon(c, this.playRect.centerX(), this.playRect.centerY(), 36 * PaintUtils.density, this.accentColor);
        } else {
            IconDrawer.drawPlayTriangle(c, this.playRect.centerX() + (2 * PaintUtils.density), this.playRect.centerY(), 36 * PaintUtils.density, this.accentColor);
        }
        IconDrawer.drawSkipIcon(c, this.prevRect.centerX(), this.prevRect.centerY(), 32 * PaintUtils.density, -1, true);
        // Next is dimmed when there is no next track, and the tap handler ignores it then as well.
        IconDrawer.drawSkipIcon(c, this.nextRect.centerX(), this.nextRect.centerY(), 32 * PaintUtils.density, s.hasNext ? -1 : 0x55FFFFFF, false);
        float iconSize = 26 * PaintUtils.density;
        int iconColor = s.shuffle ? -1 : 0x80FFFFFF;
        // Set up before drawing with IconDrawer.sharedPaint, using the active or dimmed colour and
        // a width of 7.5% of the icon size.
        IconDrawer.strokePaint(iconColor, iconSize * 0.075f);
        float cx = this.shuffleRect.centerX();
        float cy = this.shuffleRect.centerY();
        // Shuffle icon: two crossing cubic curves from left to right, each capped by drawBackArrow
        // at its right end.
        Path path = IconDrawer.sharedPath;
        path.reset();
        float spacing = iconSize * 0.36f;
        float lift = iconSize * 0.22f;
        path.moveTo(cx - spacing, cy - lift);
        path.cubicTo(cx - (iconSize * 0.05f), cy - lift, cx + (iconSize * 0.02f), cy + lift, cx + (iconSize * 0.34f), cy + lift);
        c.drawPath(path, IconDrawer.sharedPaint);
        path.reset();
        path.moveTo(cx - spacing, cy + lift);
        path.cubicTo(cx - (iconSize * 0.05f), cy + lift, cx + (iconSize * 0.02f), cy - lift, cx + (iconSize * 0.34f), cy - lift);
        c.drawPath(path, IconDrawer.sharedPaint);
        IconDrawer.drawBackArrow(c, cx + spacing, cy - lift, iconSize, iconColor);
        IconDrawer.drawBackArrow(c, cx + spacing, cy + lift, iconSize, iconColor);
        // Repeat-one icon: a rounded rectangle traced clockwise from right of centre on the top
        // edge back to just left of it, leaving a gap where two short lines form a right-pointing
        // arrow head, with a small 1 drawn inside.
        float repeatIconSize = 26 * PaintUtils.density;
        float rcx = this.repeatRect.centerX();
        float rcy = this.repeatRect.centerY();
        int repeatColor = s.repeatOne ? -1 : 0x80FFFFFF;
        IconDrawer.strokePaint(repeatColor, repeatIconSize * 0.075f);
        RectF shape = new RectF(rcx - (0.36f * repeatIconSize), rcy - (0.24f * repeatIconSize), rcx + (0.36f * repeatIconSize), rcy + (0.24f * repeatIconSize));
        path.reset();
        path.moveTo(rcx + (0.1f * repeatIconSize), shape.top);
        path.lineTo(shape.right - (0.12f * repeatIconSize), shape.top);
        path.quadTo(shape.right, shape.top, shape.right, shape.top + (0.12f * repeatIconSize));
        path.lineTo(shape.right, shape.bottom - (0.12f * repeatIconSize));
        path.quadTo(shape.right, shape.bottom, shape.right - (0.12f * repeatIconSize), shape.bottom);
        path.lineTo(shape.left + (0.12f * repeatIconSize), shape.bottom);
        path.quadTo(shape.left, shape.bottom, shape.left, shape.bottom - (0.12f * repeatIconSize));
        path.lineTo(shape.left, shape.top + (0.12f * repeatIconSize));
        path.quadTo(shape.left, shape.top, shape.left + (0.12f * repeatIconSize), shape.top);
        path.lineTo(rcx - (0.02f * repeatIconSize), shape.top);
        c.drawPath(path, IconDrawer.sharedPaint);
        c.drawLine(rcx - (0.02f * repeatIconSize), shape.top, rcx - (0.13f * repeatIconSize), shape.top - (0.1f * repeatIconSize), IconDrawer.sharedPaint);
        c.drawLine(rcx - (0.02f * repeatIconSize), shape.top, rcx - (0.13f * repeatIconSize), shape.top + (0.1f * repeatIconSize), IconDrawer.sharedPaint);
        // The digit uses its own text paint, sized to 30% of the icon and centred on the icon.
        TextPaint paint = PaintUtils.createTextPaint(0.0f, repeatColor, true);
        paint.setTextSize(repeatIconSize * 0.3f);
        paint.setTextAlign(Paint.Align.CENTER);
        PaintUtils.drawCenteredText(c, "1", rcx, rcy + (repeatIconSize * 0.01f), paint);
        // A small dot under shuffle or repeat marks the mode as on, in addition to the brighter
        // colour.
        if (s.shuffle) {
            c.drawCircle(this.shuffleRect.centerX(), this.shuffleRect.bottom - (2 * PaintUtils.density), 2 * PaintUtils.density, PaintUtils.createFillPaint(-1));
        }
        if (s.repeatOne) {
            c.drawCircle(this.repeatRect.centerX(), this.repeatRect.bottom - (2 * PaintUtils.density), 2 * PaintUtils.density, PaintUtils.createFillPaint(-1));
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent e) {
        Song song;
        PlaybackInfo s = this.state;
        Intrinsics.checkNotNullParameter(e, "e");
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A drag starts only with a known state, a positive duration and a down inside the
                // padded bar; the parent is then asked not to intercept, so an enclosing container
                // cannot take over the drag.
                if (s != null && s.duration > 0 && this.progressRect.contains(e.getX(), e.getY())) {
                    this.seekPosition = seekFromX(e.getX());
                    ViewParent parent = getParent();
                    if (parent != null) {
                        parent.requestDisallowInterceptTouchEvent(true);
                    }
                    invalidate();
                    break;
                }
                break;
            case MotionEvent.ACTION_UP:
                // Lifting ends a drag by seeking to where the finger lifted, not to the last
                // stored value, and no tap is checked for that gesture.
                if (this.seekPosition >= 0) {
                    Engine.INSTANCE.nSeek(seekFromX(e.getX()));
                    this.seekPosition = -1L;
                    invalidate();
                    break;
                } else {
                    // Taps are decided on ACTION_UP by where the finger lifts; the down position
                    // is not compared.
                    if (s != null) {
                        song = (Song) CollectionsKt.getOrNull(Engine.INSTANCE.getQueue(), s.index);
                    } else {
                        song = null;
                    }
                    // The header buttons work even without state; all other targets need a
                    // snapshot.
                    if (this.menuRect.contains(e.getX(), e.getY())) {
                        Function0 onClose = this.onClose;
                        if (onClose != null) {
                            onClose.invoke();
                        }
                    } else if (this.eqRect.contains(e.getX(), e.getY())) {
                        Function0 onEq = this.onEq;
                        if (onEq != null) {
                            onEq.invoke();
                        }
                    } else if (s != null) {
                        if (this.playRect.contains(e.getX(), e.getY())) {
                            Engine.INSTANCE.nToggle();
                        } else if (this.prevRect.contains(e.getX(), e.getY())) {
                            Engine.INSTANCE.nPrevious();
                        } else if (this.nextRect.contains(e.getX(), e.getY())) {
                            if (s.hasNext) {
                                Engine.INSTANCE.nNext();
                            }
                        } else if (this.shuffleRect.contains(e.getX(), e.getY())) {
                            Engine engine = Engine.INSTANCE;
                            // After toggling the mode, the state is read back from the engine at
                            // once, so the icon changes without waiting for setState.
                            engine.nSetShuffle(!s.shuffle);
                            this.state = engine.state();
                            invalidate();
                        } else if (this.repeatRect.contains(e.getX(), e.getY())) {
                            Engine engine = Engine.INSTANCE;
                            engine.nSetRepeatOne(!s.repeatOne);
                            this.state = engine.state();
                            invalidate();
                        } else {
                            // The composer link works only for a remote song with a non-empty
                            // composerId, and only after every other target has been ruled out.
                            if (song != null && song.remote && song.composerId.length() > 0 && this.composerRect.contains(e.getX(), e.getY())) {
                                Consumer onComposer = this.onComposer;
                                if (onComposer != null) {
                                    onComposer.accept(song);
                                }
                            }
                        }
                        break;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves matter only during a drag; otherwise they are ignored.
                if (this.seekPosition >= 0) {
                    this.seekPosition = seekFromX(e.getX());
                    invalidate();
                    break;
                }
                break;
            default:
                // Cancel drops the drag without seeking.
                if (e.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    this.seekPosition = -1L;
                    invalidate();
                    break;
                }
                break;
        }
        return true;
    }

    public final void setInsetBottom(float insetBottom) {
        this.insetBottom = insetBottom;
    }

    public final void setInsetTop(float insetTop) {
        this.insetTop = insetTop;
    }

    public final void setOnClose(Function0 onClose) {
        this.onClose = onClose;
    }

    public final void setOnComposer(Consumer onComposer) {
        this.onComposer = onComposer;
    }

    public final void setOnEq(Function0 onEq) {
        this.onEq = onEq;
    }

    public static final void layoutButton(float step, float size, float centerY, RectF out, int col) {
        // Centres a square of the given size in column col of the five-column row; the 12dp offset
        // is half of the 24dp taken from the width.
        float centerX = (col + 0.5f) * step + (12 * PaintUtils.density);
        out.set(centerX - (size / 2), centerY - (size / 2), centerX + (size / 2), centerY + (size / 2));
    }

    public final void drawHeader(Canvas c) {
        float density = PaintUtils.density;
        float menuSize = 48 * density;
        // The menu and equalizer hit rectangles are 48dp squares 4dp from the side edges and 2dp
        // below insetTop; drawHeader runs on both the empty and the full draw paths, so these taps
        // work on either screen.
        this.menuRect.set(4 * density, (2 * density) + this.insetTop, (4 * density) + menuSize, (2 * density) + this.insetTop + menuSize);
        this.eqRect.set((getWidth() - (4 * PaintUtils.density)) - menuSize, this.menuRect.top, getWidth() - (4 * PaintUtils.density), this.menuRect.bottom);
        IconDrawer.strokePaint(-1, 0.08f * (28 * PaintUtils.density));
        float iconSize = 28 * PaintUtils.density;
        float cx = this.menuRect.centerX();
        float cy = this.menuRect.centerY();
        // Two lines forming a chevron that points downward.
        c.drawLine(cx - (iconSize * 0.26f), cy - (iconSize * 0.1f), cx, cy + (iconSize * 0.14f), IconDrawer.sharedPaint);
        c.drawLine(cx, cy + (iconSize * 0.14f), cx + (iconSize * 0.26f), cy - (iconSize * 0.1f), IconDrawer.sharedPaint);
        IconDrawer.drawEqualizer(c, this.eqRect.centerX(), this.eqRect.centerY(), 24 * PaintUtils.density, -1);
        PaintUtils.drawCenteredText(c, "Музыка", getWidth() / 2.0f, this.menuRect.centerY(), this.headerPaint);
    }

    public final long seekFromX(float x) {
        PlaybackInfo p = this.state;
        float duration = p != null ? p.duration : 0L;
        // Maps x to its clamped fraction along progressRect, times the duration; without state the
        // result is 0. Example: left 72, width 936 and x 540 give half the duration.
        return (long)(RangesKt.coerceIn((x - this.progressRect.left) / this.progressRect.width(), 0.0f, 1.0f) * duration);
    }

    /// Смешивает канал акцентного цвета с цветом фона (55% фона).
    public static final int blendChannel(int accent, int shift) {
        // Works on the one 8-bit channel picked by shift (16, 8 or 0) and returns it shifted back
        // into place, so callers can OR the three results. Example: a background channel of 40 and
        // an accent of 100 give 40×0.55 + 100×0.45 = 67.
        float target = (-15656921 >> shift) & 0xFF;
        float current = (accent >> shift) & 0xFF;
        return RangesKt.coerceAtMost((int)(target * 0.55f + (1 - 0.55f) * current), 255) << shift;
    }
}
