/*
 * Static wrappers for two framework calls. One loads a content thumbnail at a given size through
 * ContentResolver, and the other starts the playback service in the foreground with the
 * media-playback service type.
 */
package app.music;

import android.app.Notification;
import android.content.ContentResolver;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Size;

import java.io.IOException;

import ru.brivonor.music.PlaybackService;

public abstract class MediaUtils {
    public static Bitmap loadThumbnail(ContentResolver contentResolver, Uri uri, Size size) throws IOException {
        return contentResolver.loadThumbnail(uri, size, null);
    }

    public static void startForegroundNotification(PlaybackService playbackService, Notification notification) {
        // Notification id 1 is fixed, so repeated calls update the same foreground notification.
        playbackService.startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
    }
}
