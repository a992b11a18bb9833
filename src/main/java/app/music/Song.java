/*
 * An immutable record of one track's metadata, local or remote, with field-by-field equality,
 * hashing and a readable string form, so two Songs built from the same values compare equal.
 */
package app.music;

import kotlin.jvm.internal.Intrinsics;

public final class Song {
    public final String album;
    /**
     * Used by PlaybackTicker as the album art key; when it differs from the last loaded key, a
     * fresh artwork load starts.
     */
    public final String art;
    public final String artTall;
    public final String artist;
    public final String composerId;
    public final long durationMs;
    public final String id;
    /**
     * For remote songs, PlaybackTicker queues a PlayTrackTask once 10 s of listened time has built
     * up.
     */
    public final boolean remote;
    /**
     * Compared against the song lists' current source so they can highlight the entry that is
     * playing.
     */
    public final String source;
    public final String title;

    /**
     * Only source, art, id and artTall are null-checked here; title, artist, album and composerId
     * must also be non-null, because equals, hashCode and PlaybackTicker call methods on them.
     */
    public Song(String source, String title, String artist, String album, String art, String id, long durationMs, String composerId, boolean remote, String artTall) {
        Intrinsics.checkNotNullParameter(source, "source");
        Intrinsics.checkNotNullParameter(art, "art");
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(artTall, "artTall");
        this.source = source;
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.art = art;
        this.id = id;
        this.durationMs = durationMs;
        this.composerId = composerId;
        this.remote = remote;
        this.artTall = artTall;
    }

    @Override
    public boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof Song) {
                Song song = (Song) obj;
                if (Intrinsics.areEqual(this.source, song.source) && this.title.equals(song.title) && this.artist.equals(song.artist) && this.album.equals(song.album) && Intrinsics.areEqual(this.art, song.art) && Intrinsics.areEqual(this.id, song.id) && this.durationMs == song.durationMs && this.composerId.equals(song.composerId) && this.remote == song.remote && Intrinsics.areEqual(this.artTall, song.artTall)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Folds each field's hash in declaration order with the multiplier 31, covering the same
        // fields equals compares, so equal Songs hash alike.
        return this.artTall.hashCode() + ((Boolean.hashCode(this.remote) + ((this.composerId.hashCode() + ((Long.hashCode(this.durationMs) + ((this.id.hashCode() + ((this.art.hashCode() + ((this.album.hashCode() + ((this.artist.hashCode() + ((this.title.hashCode() + (this.source.hashCode() * 31)) * 31)) * 31)) * 31)) * 31)) * 31)) * 31)) * 31)) * 31);
    }

    @Override
    public String toString() {
        return "Song(source=" + this.source + ", title=" + this.title + ", artist=" + this.artist + ", album=" + this.album + ", art=" + this.art + ", id=" + this.id + ", durationMs=" + this.durationMs + ", composerId=" + this.composerId + ", remote=" + this.remote + ", artTall=" + this.artTall + ")";
    }
}
