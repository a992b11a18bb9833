/*
 * Runs one of two server lookups for a Function0 caller. Mode 0 searches songs, taking up to 60,
 * with the URL-encoded query. Any other mode treats the query as a composer id, fetches that
 * composer and builds a ComposerProfile from its fields and songs. Failures, including a response
 * without "data", escape unchecked through rethrow.
 */
package app.music;

import java.net.URLEncoder;
import java.util.List;

import org.json.JSONObject;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class SearchRequest implements Function0 {
    public final int mode;
    public final String query;

    public SearchRequest(String query, int mode) {
        this.mode = mode;
        this.query = query;
    }

    @Override
    public final Object invoke() {
        try {
            String query = this.query;
            switch (this.mode) {
                case 0:
                    // The query is encoded, so "a&b" is sent as "a%26b".
                    JSONObject response = new JSONObject(ApiClient.request("/music/search?take=60&q=" + URLEncoder.encode(query, "UTF-8"), "GET"));
                    return ApiClient.parseSongs(response.optJSONArray("data"));
                default:
                    // In this mode the query is put into the path unencoded. getJSONObject throws
                    // when "data" is missing, unlike the opt calls that follow.
                    JSONObject composer = new JSONObject(ApiClient.request("/music/composers/" + query, "GET")).getJSONObject("data");
                    String userId = composer.optString("userId");
                    Intrinsics.checkNotNullExpressionValue(userId, "optString(...)");
                    String name = composer.optString("name");
                    Intrinsics.checkNotNullExpressionValue(name, "optString(...)");
                    String avatarUrl = composer.optString("avatarUrl");
                    Intrinsics.checkNotNullExpressionValue(avatarUrl, "optString(...)");
                    // The avatar URL goes through ApiClient.absoluteUrl before it is stored in the
                    // profile.
                    String absoluteAvatarUrl = ApiClient.absoluteUrl(avatarUrl);
                    String aboutValue = composer.optString("about");
                    // A JSON null "about" is read by optString as the text "null" and stored as
                    // empty.
                    String about = Intrinsics.areEqual(aboutValue, "null") ? "" : aboutValue;
                    Intrinsics.checkNotNullExpressionValue(about, "let(...)");
                    // A missing tracks or plays field defaults to 0.
                    int tracks = composer.optInt("tracks");
                    long plays = composer.optLong("plays");
                    List songs = ApiClient.parseSongs(composer.optJSONArray("songs"));
                    return new ComposerProfile(userId, name, absoluteAvatarUrl, about, tracks, plays, songs);
            }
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
