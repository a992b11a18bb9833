/*
 * Checks ApiClient against the test server that AppTest provides: parseSongs turns a JSON array
 * into songs, and request returns the response body or throws on an error status.
 */
package app.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;

import ru.brivonor.music.AppTest;

public class ApiClientTest extends AppTest {
    @Test
    public void parseSongsResolvesUrlsAndDropsUnplayableEntries() throws Exception {
        String host = ApiClient.host;
        // Of the six entries, 7 and "x" are not objects, and songs 3 and 4 have a null or absent
        // audioUrl, so only songs 1 and 2 should survive.
        JSONArray array = new JSONArray("[7, \"x\","
                + "{\"id\":\"1\",\"title\":\"A\",\"composerName\":\"C\",\"composerId\":\"c1\",\"genre\":null,"
                + "\"audioUrl\":\"/files/a.mp3\",\"coverUrl\":null,\"coverTallUrl\":\"\",\"durationMs\":5000},"
                + "{\"id\":\"2\",\"audioUrl\":\"files/b.mp3\",\"coverUrl\":\"http://cdn.example/b.png\"},"
                + "{\"id\":\"3\",\"audioUrl\":null}, {\"id\":\"4\"}]");
        List<Song> songs = ApiClient.parseSongs(array);
        assertEquals(2, songs.size());
        assertEquals(new Song(host + "/files/a.mp3", "A", "C", "", "", "1", 5000, "c1", true, ""), songs.get(0));
        // A relative path with no leading slash still gets one between host and path.
        assertEquals(host + "/files/b.mp3", songs.get(1).source);
        // An absolute cover URL is kept unchanged.
        assertEquals("http://cdn.example/b.png", songs.get(1).art);
    }

    @Test
    public void requestThrowsOnAnErrorStatusAndReturnsTheBodyOtherwise() throws Exception {
        // Only the next request fails, so the second call below succeeds.
        api.failNext(1);
        try {
            ApiClient.request("/music/genres", "GET");
            fail();
        } catch (Exception e) {
            assertTrue(e instanceof IOException);
            assertEquals("HTTP 500", e.getMessage());
        }
        assertTrue(ApiClient.request("/music/genres", "GET").contains("Джаз"));
    }
}
