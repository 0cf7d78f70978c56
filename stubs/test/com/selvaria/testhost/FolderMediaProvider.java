// Stands in for the system's media store provider (authority "media"): it serves the files of one
// folder, each in the bucket of the directory that holds it, from an in-memory SQLite table.
package com.selvaria.testhost;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.net.URLConnection;
import java.util.Locale;

public class FolderMediaProvider extends ContentProvider {

    private static final int FILES = 1;
    private static final int IMAGES = 2;
    private static final int VIDEO = 3;

    private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sMatcher.addURI(MediaStore.AUTHORITY, "*/file", FILES);
        sMatcher.addURI(MediaStore.AUTHORITY, "*/images/media", IMAGES);
        sMatcher.addURI(MediaStore.AUTHORITY, "*/video/media", VIDEO);
    }

    private final File mFolder;
    private SQLiteDatabase mDb;

    public FolderMediaProvider(File folder) {
        mFolder = folder;
    }

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, title TEXT,"
                + " mime_type TEXT, date_modified INTEGER, bucket_id INTEGER, bucket_display_name TEXT)");
        mDb.execSQL("CREATE VIEW images AS SELECT * FROM files WHERE mime_type LIKE 'image/%'");
        mDb.execSQL("CREATE VIEW video AS SELECT * FROM files WHERE mime_type LIKE 'video/%'");
        scan(mFolder);
        // Like the system after a scan, tell the observers of the store that it changed.
        getContext().getContentResolver().notifyChange(MediaStore.Files.getContentUri("external"), null);
        return true;
    }

    private void scan(File dir) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File file : children) {
            if (file.isDirectory()) {
                scan(file);
                continue;
            }
            String name = file.getName();
            int dot = name.lastIndexOf('.');
            ContentValues values = new ContentValues();
            values.put("_data", file.getAbsolutePath());
            values.put("title", dot > 0 ? name.substring(0, dot) : name);
            values.put("mime_type", URLConnection.guessContentTypeFromName(name));
            values.put("date_modified", file.lastModified() / 1000L);
            values.put("bucket_id", dir.getAbsolutePath().toLowerCase(Locale.ROOT).hashCode());
            values.put("bucket_display_name", dir.getName());
            mDb.insert("files", null, values);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        String table;
        switch (sMatcher.match(uri)) {
            case FILES:
                table = "files";
                break;
            case IMAGES:
                table = "images";
                break;
            case VIDEO:
                table = "video";
                break;
            default:
                throw new IllegalArgumentException("Unknown uri " + uri);
        }
        // The sort order may carry "LIMIT n OFFSET m", which SQLite takes after ORDER BY.
        return mDb.query(table, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        // Gives null for every URI, unlike the system's media provider, which answers with a MIME
        // type for its collection and item URIs.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The system's media store accepts inserts, deletes and updates on its URIs; this stub
        // throws UnsupportedOperationException for all three and only serves what onCreate
        // scanned.
        throw new UnsupportedOperationException("The store only serves its folder.");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The store only serves its folder.");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The store only serves its folder.");
    }
}
