/*
 * Custom view that draws a composer profile: a round avatar, the name, track and play counts with
 * Russian plural forms, up to four lines of about text, and a wide action button with an icon.
 * Nothing is drawn and touches do nothing until profile is set. onMeasure and onDraw share the
 * about-text layout cached by buildTitleLayout. onDraw computes the button rectangle that
 * onTouchEvent hit-tests. A release inside it calls StoreLauncher.openStorePage with the profile's
 * userId.
 */
package ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import app.music.AlbumArtCache;
import app.music.ComposerProfile;
import app.music.DownloadCallback;
import app.music.StoreLauncher;
import ru.brivonor.music.MainActivity;
import kotlin.Lazy;
import kotlin.LazyKt;

public final class ProfileCard extends View {
    /**
     * The data shown; while it is null the view draws nothing.
     */
    public ComposerProfile profile;

    public final TextPaint titlePaint = PaintUtils.createTextPaint(19.0f, -855817, true);
    public final TextPaint subtitlePaint = PaintUtils.createTextPaint(13.0f, -5659720, false);
    public final TextPaint detailPaint = PaintUtils.createTextPaint(14.0f, -5659720, false);
    public final RectF artRect = new RectF();
    public final RectF actionRect = new RectF();
    public final Paint actionBackgroundPaint = PaintUtils.createFillPaint(-14212305);
    public final TextPaint actionPaint;
    /**
     * Cached about-text layout, built on the first call that has text and a positive width and
     * reused after that.
     */
    public StaticLayout titleLayout;
    public final Lazy appIcon;
    public final Paint artPaint;

    public ProfileCard(MainActivity mainActivity) {
        super(mainActivity);
        TextPaint createTextPaint = PaintUtils.createTextPaint(14.5f, -1654017, true);
        createTextPaint.setTextAlign(Paint.Align.CENTER);
        this.actionPaint = createTextPaint;
        // The icon is created on first access in onDraw, not in the constructor.
        this.appIcon = LazyKt.lazy(new DownloadCallback(mainActivity, 11));
        // Flags 3 are ANTI_ALIAS_FLAG | FILTER_BITMAP_FLAG, for smooth scaling of the icon bitmap.
        this.artPaint = new Paint(3);
    }

    // Picks the Russian plural form that fits the given count.
    public static String plural(long count, String one, String few, String many) {
        // Last digit 1, except 11, takes one; last digit 2..4, except 12..14, takes few; all else
        // takes many. Example: 21 gives one, 3 and 22 give few, and 0, 12 and 25 give many.
        // Negative counts leave negative remainders and so always take many.
        long lastDigit = count % 10L;
        long lastTwoDigits = count % 100L;
        if(lastDigit == 1L && lastTwoDigits != 11L) {
            return one;
        }
        return 2L <= lastDigit && lastDigit < 5L && (12L > lastTwoDigits || lastTwoDigits >= 15L) ? few : many;
    }

    // Lays out the profile's "about" text; the result is cached in titleLayout.
    public final StaticLayout buildTitleLayout(int width) {
        String text = "";
        String about;
        if(this.profile != null) {
            about = this.profile.about;
        } else {
            about = null;
        }
        if(about != null) {
            text = about;
        }

        // Missing or empty text, or a non-positive width, returns null without touching the cache,
        // so callers reserve no space.
        if(text.length() == 0) {
            return null;
        }
        if(width <= 0) {
            return null;
        }

        if(this.titleLayout == null) {
            TextPaint paint = this.detailPaint;
            // At most four lines, ending in an ellipsis when cut.
            StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(), paint, width).setAlignment(Layout.Alignment.ALIGN_NORMAL).setMaxLines(4).setEllipsize(TextUtils.TruncateAt.END).build();
            this.titleLayout = layout;
            return layout;
        }
        return this.titleLayout;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        ComposerProfile profile = this.profile;
        if(profile == null) {
            return;
        }
        float density = PaintUtils.density;
        float artSize = 72.0f * density;
        RectF rect = this.artRect;
        float margin = 16.0f;
        float artLeft = margin * density;
        float top = 10.0f;
        float artTop = density * top;
        // The avatar is a 72 dp square at 16 dp from the left and 10 dp from the top.
        rect.set(artLeft, artTop, artLeft + artSize, artTop + artSize);
        int sizePx = (int)artSize;
        String avatarUrl = profile.avatarUrl;
        Bitmap bitmap = AlbumArtCache.getCached(avatarUrl, sizePx);
        // An empty URL starts no load.
        if(bitmap == null && avatarUrl.length() > 0) {
            // Not cached yet: load it and redraw when it arrives.
            AlbumArtCache.load(avatarUrl, sizePx, new InvalidateCallback(this, 0));
        }
        float half = 2;
        PaintUtils.drawCover(canvas, bitmap, rect, artSize / half);
        float textX = 14.0f * PaintUtils.density + rect.right;
        TextPaint titlePaint = this.titlePaint;
        float maxTitleWidth = this.getWidth() - textX - PaintUtils.density * margin;
        canvas.drawText(PaintUtils.ellipsize(profile.name, titlePaint, maxTitleWidth), textX, rect.centerY() - 4.0f * PaintUtils.density, titlePaint);
        int trackCount = profile.trackCount;
        String tracksWord = ProfileCard.plural(trackCount, "трек", "трека", "треков");
        long playCount = profile.playCount;
        // Example: 21 tracks and 3 plays give "21 трек · 3 прослушивания".
        String stats = trackCount + " " + tracksWord + " · " + playCount + " " + ProfileCard.plural(playCount, "прослушивание", "прослушивания", "прослушиваний");

        float centerY = rect.centerY();
        canvas.drawText(stats, textX, 18.0f * PaintUtils.density + centerY, this.subtitlePaint);

        // Width minus 32 dp matches the 16 dp margins on both sides, the same width onMeasure
        // uses, so the cached layout fits both.
        StaticLayout layout = this.buildTitleLayout(this.getWidth() - ((int)(32.0f * PaintUtils.density)));
        if(layout != null) {
            canvas.save();
            float scale = PaintUtils.density;
            // The about text starts 12 dp below the avatar.
            canvas.translate(margin * scale, 12.0f * scale + rect.bottom);

            layout.draw(canvas);
            canvas.restore();
        }

        RectF button = this.actionRect;
        // The button spans the width inside 16 dp margins, from 52 dp to 10 dp above the bottom,
        // so it is 42 dp tall. A radius of half its height rounds its ends.
        button.set(PaintUtils.density * margin, this.getHeight() - 52.0f * PaintUtils.density, this.getWidth() - margin * PaintUtils.density, this.getHeight() - top * PaintUtils.density);
        canvas.drawRoundRect(button, button.height() / half, button.height() / half, this.actionBackgroundPaint);

        Paint actionPaint = this.actionPaint;
        float textWidth = actionPaint.measureText("Написать автору в «ЗвукДом»");
        float iconSize = 22.0f * PaintUtils.density;
        float centerX = button.centerX();
        float gap = 8;
        // Icon and label are centered together inside the button.
        float iconLeft = centerX - (PaintUtils.density * gap + (textWidth + iconSize)) / half;
        Bitmap icon = (Bitmap) this.appIcon.getValue();
        float iconHalf = iconSize / half;
        float iconRight = iconSize + iconLeft;
        canvas.drawBitmap(icon, null, new RectF(iconLeft, button.centerY() - iconHalf, iconRight, button.centerY() + iconHalf), this.artPaint);
        PaintUtils.drawCenteredText(canvas, "Написать автору в «ЗвукДом»", textWidth / half + (gap * PaintUtils.density + iconRight), button.centerY(), actionPaint);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        StaticLayout layout = this.buildTitleLayout(width - ((int)(32.0f * PaintUtils.density)));
        // Height is 96 dp for the avatar row, plus the layout height and a 12 dp gap when about
        // text exists, plus 56 dp for the button area. Example: density 2 and a 100 px layout give
        // 192 + 100 + 24 + 112 = 428 px.
        float height = 96.0f * PaintUtils.density + (layout == null ? 0.0f : ((float)layout.getHeight())) + (layout == null ? 0.0f : 12.0f * PaintUtils.density);
        this.setMeasuredDimension(width, ((int)(56.0f * PaintUtils.density + height)));
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        ComposerProfile profile = this.profile;
        if(profile == null) {
            // Touches are consumed even without a profile.
            return true;
        }
        // Only a release is checked, against the button rectangle from the last draw.
        if(event.getActionMasked() == MotionEvent.ACTION_UP && this.actionRect.contains(event.getX(), event.getY())) {
            Context context = this.getContext();
            StoreLauncher.openStorePage(context, profile.userId);
        }
        return true;
    }
}
