package stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for the device's media library (the "media" content provider) on this machine's runs
 * and tests. It keeps a small table of audio tracks in an in-memory SQLite database and answers
 * queries with the caller's own projection, selection and sort order. The tracks' files are written
 * to the app's cache folder so that the engine can open them.
 */
public final class MediaStoreStub extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, title TEXT, artist TEXT, album TEXT,"
                + " album_id INTEGER, duration INTEGER, _data TEXT, is_music INTEGER)");
        File dir = new File(getContext().getCacheDir(), "Music");
        dir.mkdirs();
        // id, title, artist, album, album id, duration, file name, is_music
        Object[][] rows = {
            {1, "Зимний вечер", "Квартет Север", "Времена года", 10, 215000, "winter.mp3", 1},
            {2, "alpha song", "Lumen", "First Light", 11, 180000, "alpha.mp3", 1},
            {3, "", "<unknown>", "", 12, 95000, "Без названия.mp3", 1},
            {4, "Beta Waves", "Lumen", "First Light", 11, 242000, "beta.mp3", 1},
            {5, "Звонок будильника", "", "", 13, 8000, "alarm.ogg", 0},
            {6, "Короткий сигнал", "Lumen", "", 13, 3000, "short.mp3", 1},
        };
        for (Object[] r : rows) {
            File file = new File(dir, (String) r[6]);
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(new byte[2048]);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            db.execSQL("INSERT INTO audio VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                    new Object[] {r[0], r[1], r[2], r[3], r[4], r[5], file.getAbsolutePath(), r[7]});
        }
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        return db.query("audio", projection, selection, args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return Uri.withAppendedPath(uri, String.valueOf(db.insert("audio", null, values)));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return db.delete("audio", selection, args);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update("audio", values, selection, args);
    }
}
