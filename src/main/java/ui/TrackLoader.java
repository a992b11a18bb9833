/*
 * A Runnable that, for kind 0, reads local music from MediaStore into Song objects and posts them
 * to the LibraryView's main handler; any other kind calls the view's loadResults. The query keeps
 * only music entries longer than 5000 ms, sorted by title ignoring case, and skips rows without a
 * file path. Exceptions are swallowed, so the view always receives a list, which may be empty or
 * hold the rows read before a failure.
 */
package ui;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;

import app.music.Song;
import app.music.UiTask;
import kotlin.io.CloseableKt;
import kotlin.text.StringsKt;

public final class TrackLoader implements Runnable {
    public final LibraryView owner;
    public final int kind;

    public TrackLoader(LibraryView libraryView, int kind) {
        this.kind = kind;
        this.owner = libraryView;
    }

    @Override
    public final void run() {
        LibraryView libraryView = this.owner;
        switch(this.kind) {
            case 0: {
                // Results go back through mainHandler.post; this method does not touch the view's
                // UI directly.
                Context context = this.owner.getContext().getApplicationContext();
                ArrayList<Song> songs = new ArrayList<>();
                // Column indices used below follow this order: 0 is _id, 4 is album_id and 6 is
                // _data, the file path.
                String[] projection = {"_id", "title", "artist", "album", "album_id", "duration", "_data"};
                try {
                    ContentResolver contentResolver = context.getContentResolver();
                    Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    Cursor cursor = contentResolver.query(uri, projection, "is_music != 0 AND duration > 5000", null, "title COLLATE NOCASE ASC");
                    if(cursor != null) {
                        try {
                            while(cursor.moveToNext()) {
                                String path = cursor.getString(6);
                                if(path != null) {
                                    String artist = cursor.getString(2);
                                    if(artist == null) {
                                        artist = "";
                                    }
                                    // MediaStore's "<unknown>" artist placeholder becomes an empty
                                    // string as well.
                                    if(artist.equals("<unknown>")) {
                                        artist = "";
                                    }
                                    String title = cursor.getString(1);
                                    if(title == null) {
                                        title = "";
                                    }
                                    if(title.length() == 0) {
                                        // Fall back to the file name.
                                        int slash = path.lastIndexOf('/', StringsKt.getLastIndex(path));
                                        if(slash == -1) {
                                            title = path;
                                        }
                                        else {
                                            title = path.substring(slash + 1, path.length());
                                        }
                                    }
                                    String album = cursor.getString(3);
                                    if(album == null) {
                                        album = "";
                                    }
                                    // The key joins album id and media id: album 7 and id 42 give
                                    // "local:7:42". The id alone is the decimal media id.
                                    String key = "local:" + cursor.getLong(4) + ":" + cursor.getLong(0);
                                    String id = String.valueOf(cursor.getLong(0));
                                    long duration = cursor.getLong(5);
                                    songs.add(new Song(path, title, artist, album, key, id, duration, "", false, ""));
                                }
                            }
                        }
                        catch(Throwable error) {
                            // On an error inside the loop, closeFinally closes the cursor and
                            // attaches any close failure to the original error. The error is then
                            // rethrown to the outer catch. On success the cursor is closed
                            // normally.
                            try {
                                throw error;
                            }
                            catch(Throwable rethrown) {
                                CloseableKt.closeFinally(cursor, error);
                                throw rethrown;
                            }
                        }
                        cursor.close();
                    }
                }
                catch(Exception ignored) {
                }
                // Posted even after a failure, carrying whatever was collected.
                libraryView.mainHandler.post(new UiTask(this.owner, songs, 5));
                return;
            }
            default: {
                // Other kinds delegate to the view's loadResults on whatever thread runs this
                // task.
                libraryView.loadResults();
            }
        }
    }
}
