package app.music;

import static org.junit.Assert.*;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import ru.brivonor.music.AppTest;

public class AlbumArtCacheTest extends AppTest {
    @Test
    public void waitersOnOneKeyShareOneLoadAndAFailedKeyIsAnsweredNullAtOnce() {
        List<Bitmap> got = new ArrayList<>();
        String missing = api.baseUrl() + "/files/missing-" + System.nanoTime() + ".png";
        AlbumArtCache.load(missing, 64, got::add);
        AlbumArtCache.load(missing, 64, got::add);
        waitFor(() -> got.size() == 2);
        assertNull(got.get(0));
        assertNull(got.get(1));
        // No retry: the failed key is answered before load returns, with no new request.
        AlbumArtCache.load(missing, 64, got::add);
        assertEquals(3, got.size());
        assertNull(got.get(2));

        List<Bitmap> covers = new ArrayList<>();
        String cover = api.baseUrl() + "/files/cover2.png";
        AlbumArtCache.load(cover, 37, covers::add);
        AlbumArtCache.load(cover, 37, covers::add);
        waitFor(() -> covers.size() == 2);
        assertNotNull(covers.get(0));
        // One load for both: a second load would hand its own bitmap to the second callback.
        assertSame(covers.get(0), covers.get(1));
    }
}
