/*
 * LruCache for bitmaps whose entries are weighed by their byte count, so maxSize is a byte budget;
 * a 100 by 100 ARGB_8888 bitmap counts as 40000.
 */
package app.music;

import android.graphics.Bitmap;
import android.util.LruCache;

import kotlin.jvm.internal.Intrinsics;

public final class BitmapCache extends LruCache {
    @Override // android.util.LruCache
    public final int sizeOf(Object obj, Object obj2) {
        String key = (String) obj;
        Bitmap bitmap = (Bitmap) obj2;
        Intrinsics.checkNotNullParameter(key, "key");
        Intrinsics.checkNotNullParameter(bitmap, "value");
        return bitmap.getByteCount();
    }

    public BitmapCache(int maxSize) {
        super(maxSize);
    }
}
