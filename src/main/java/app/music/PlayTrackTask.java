/*
 * Runs one of two small jobs chosen by kind. Kind 0 reports a play of the track with the given id
 * via a POST to /music/tracks/{id}/play and ignores any failure, while any other kind invalidates
 * a SongList so it redraws.
 */
package app.music;

import ui.SongList;

public final class PlayTrackTask implements Runnable {
    public final int kind;
    public final Object target;

    public PlayTrackTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int kind = this.kind;
        Object target = this.target;
        switch (kind) {
            case 0:
                String trackId = (String) target;
                try {
                    // The track id is put into the path without encoding.
                    ApiClient.request("/music/tracks/" + trackId + "/play", "POST");
                } catch (Exception ignored) {
                }
                break;
            default:
                ((SongList) target).invalidate();
                break;
        }
    }
}
