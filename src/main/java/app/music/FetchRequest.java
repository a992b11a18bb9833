/*
 * Fetches the song feed: it builds a /music/feed request from the sort order, a fixed take of 100
 * and an optional genre, sends it through ApiClient and parses the "data" array into songs.
 * Checked failures escape unchecked through rethrow, so a caller such as UiTask kind 0 must catch
 * them.
 */
package app.music;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.jvm.functions.Function0;

public final class FetchRequest implements Function0 {
    public final String genre;
    public final String sort;

    public FetchRequest(String genre, String sort) {
        this.genre = genre;
        this.sort = sort;
    }

    @Override
    public final Object invoke() {
        try {
            String genreParam;
            String genre = this.genre;
            // A null or empty genre adds nothing; "hip hop" adds "&genre=hip+hop". The sort value
            // is inserted without encoding.
            if (genre == null || genre.length() == 0) {
                genreParam = "";
            } else {
                genreParam = "&genre=" + URLEncoder.encode(genre, "UTF-8");
            }
            JSONObject response = new JSONObject(ApiClient.request("/music/feed?sort=" + this.sort + "&take=100" + genreParam, "GET"));
            JSONArray songs = response.optJSONArray("data");
            return ApiClient.parseSongs(songs);
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
