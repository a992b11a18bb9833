/*
 * Holds a composer's page data as built by SearchRequest: id, name, absolute avatar URL, about
 * text, track count, play count and the parsed song list.
 */
package app.music;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class ComposerProfile {
    public final String about;
    public final String avatarUrl;
    public final String name;
    public final long playCount;
    public final List songs;
    public final int trackCount;
    public final String userId;

    public ComposerProfile(String userId, String name, String avatar, String about, int trackCount, long playCount, List songs) {
        // Only the avatar is null-checked; the other arguments are stored as given.
        Intrinsics.checkNotNullParameter(avatar, "avatar");
        this.userId = userId;
        this.name = name;
        this.avatarUrl = avatar;
        this.about = about;
        this.trackCount = trackCount;
        this.playCount = playCount;
        this.songs = songs;
    }
}
