/*
 * Caches album art bitmaps in a 24 MiB BitmapCache under keys made of the source, "@" and the size
 * in pixels, so one source at two sizes is cached twice. load answers from the cache or the
 * failed-key set, or queues the callback in waiters so that only the first caller for a key starts
 * a background CacheLoadTask. loadBitmap fetches one image from the media store or over HTTP and
 * shrinks it through decodeSampled.
 */
package app.music

import android.content.ContentUris
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Size
import java.util.function.Consumer
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

object AlbumArtCache {
    @JvmField
    val cache = BitmapCache(24 * 1024 * 1024)
    @JvmField
    val failedKeys: MutableSet<String> = ConcurrentHashMap.newKeySet()
    @JvmField
    val waiters = ConcurrentHashMap<String, MutableList<Consumer<Bitmap?>>>()
    private val executor = Executors.newFixedThreadPool(3)
    @JvmField
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Must be set before loadBitmap reads local art, since that path goes through
     * app.contentResolver.
     */
    lateinit var app: Context

    @JvmStatic
    fun getCached(key: String, sizePx: Int): Bitmap? = cache[key + "@" + sizePx] as Bitmap?

    @JvmStatic
    fun load(key: String, sizePx: Int, callback: Consumer<Bitmap?>) {
        // Empty keys, cache hits and known failures call back at once on the caller's own thread,
        // unlike the queued path below.
        if (key.isEmpty()) {
            callback.accept(null)
            return
        }
        val k: String = key + "@" + sizePx
        var bmp: Bitmap? = cache.get(k) as Bitmap?
        if (bmp != null) {
            callback.accept(bmp)
            return
        }
        if (failedKeys.contains(k)) {
            callback.accept(null)
            return
        }
        // A list already here means a load for k is in flight, so the callback joins it and no
        // second task starts.
        val list = waiters[k]
        if (list != null) {
            synchronized(list) {
                list.add(callback)
            }
            return
        }
        val callbacks = arrayListOf(callback)
        waiters[k] = callbacks
        // The bitmap loads off the main thread; the callbacks get it on the main thread.
        executor.execute(CacheLoadTask(key, sizePx, k, callbacks))
    }

    @JvmStatic
    fun loadBitmap(cacheKey: String, max: Int): Bitmap? {
        // Local keys have the form "local:albumId:audioId"; a missing or non-numeric id returns
        // null.
        if (cacheKey.startsWith("local:")) {
            val parts: List<String> = cacheKey.split(':')
            val albumId: Long = parts.getOrNull(1)?.toLongOrNull() ?: return null
            val audioId: Long = parts.getOrNull(2)?.toLongOrNull() ?: return null
            // From API 29 the thumbnail is looked up by the track's audio id; older releases read
            // the album art by album id.
            if (Build.VERSION.SDK_INT >= 29) {
                val uri: Uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, audioId)
                return try {
                    MediaUtils.loadThumbnail(app.contentResolver, uri, Size(max, max))
                } catch (e: Exception) {
                    null
                }
            } else {
                val uri: Uri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId)
                return try {
                    app.contentResolver.openInputStream(uri)?.use { decodeSampled(it.readBytes(), max) }
                } catch (e: Exception) {
                    null
                }
            }
        } else {
            // Any other key is used as a URL. Only status 200 is decoded, and errors from
            // connecting or reading are not caught here, so they reach the caller.
            val conn: HttpURLConnection = URL(cacheKey).openConnection() as HttpURLConnection
            conn.connectTimeout = 15000
            conn.readTimeout = 20000
            try {
                if (conn.responseCode != 200) return null
                return conn.inputStream.use { decodeSampled(it.readBytes(), max) }
            } finally {
                conn.disconnect()
            }
        }
    }

    /**
     * Reads the bounds first, then picks the largest power-of-two sample that keeps both sides at
     * or above max. For 1200x1000 with max 300, sample 2 passes (600, 500) but 4 fails on height
     * (250), so the image decodes at 600x500. If the bounds can't be read, the loop never runs and
     * sample stays 1.
     */
    private fun decodeSampled(data: ByteArray, max: Int): Bitmap? {
        val opts: BitmapFactory.Options = BitmapFactory.Options()
        opts.inJustDecodeBounds = true
        BitmapFactory.decodeByteArray(data, 0, data.size, opts)
        var sample: Int = 1
        while (opts.outWidth / (sample * 2) >= max && opts.outHeight / (sample * 2) >= max) {
            sample *= 2
        }
        val opts2: BitmapFactory.Options = BitmapFactory.Options()
        opts2.inSampleSize = sample
        return BitmapFactory.decodeByteArray(data, 0, data.size, opts2)
    }
}
