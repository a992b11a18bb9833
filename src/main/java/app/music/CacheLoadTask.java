/*
 * Loads one album-art bitmap off the main thread with AlbumArtCache.loadBitmap at the requested
 * size. On success the bitmap is stored in the shared cache, and on failure the key goes into the
 * failed set. Either way, a BackgroundTask of kind 0 is posted to the main handler to notify this
 * key's waiting callbacks.
 */
package app.music;

import android.graphics.Bitmap;

import java.util.ArrayList;

public final class CacheLoadTask implements Runnable {
    public final String url;
    public final int size;
    public final String key;
    public final ArrayList callbacks;

    public CacheLoadTask(String url, int size, String key, ArrayList callbacks) {
        this.url = url;
        this.size = size;
        this.key = key;
        this.callbacks = callbacks;
    }

    @Override // java.lang.Runnable
    public final void run() {
        String url = this.url;
        Bitmap bitmap = null;
        try {
            bitmap = AlbumArtCache.loadBitmap(url, this.size);
        } catch (Throwable ignored) {
        }
        String key = this.key;
        if (bitmap != null) {
            AlbumArtCache.cache.put(key, bitmap);
        } else {
            AlbumArtCache.failedKeys.add(key);
        }
        AlbumArtCache.mainHandler.post(new BackgroundTask(key, callbacks, bitmap, 0));
    }
}
