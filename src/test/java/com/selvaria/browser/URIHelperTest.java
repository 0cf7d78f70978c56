/*
 * Checks URIHelper.filePathFromUri on two kinds of content URI. An external storage document's id
 * names a path under the primary volume, expected under the external storage root. A downloads
 * document is expected to resolve to the _data value served by a "downloads" provider, while a
 * second provider answers on the documents authority. Each fake provider is registered with
 * Robolectric's ContentProviderController under its authority and answers every query with one
 * fixed row.
 */
package com.selvaria.browser;

import static org.junit.Assert.assertEquals;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ContentProviderController;

@RunWith(RobolectricTestRunner.class)
public class URIHelperTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private final String mRoot = Environment.getExternalStorageDirectory().getAbsolutePath();

    @Test
    public void externalStorageDocumentIsItsFile() {
        // As the documents UI gives it: the document id's colon and slashes percent-encoded.
        Uri document = Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADCIM%2FCamera%2Fa.jpg");
        // "primary" maps to mRoot, so the expected path is mRoot + "/DCIM/Camera/a.jpg".
        assertEquals(mRoot + "/DCIM/Camera/a.jpg", URIHelper.filePathFromUri(mContext, document));
    }

    @Test
    public void downloadIsTheFileOfItsDataColumn() {
        String path = mRoot + "/Download/a.jpg";
        // The document id "7" matches the last segment of the URI asked for below.
        provider("com.android.providers.downloads.documents", new String[]{"document_id", "mime_type"}, "7", "image/jpeg");
        provider("downloads", new String[]{"_data"}, path);
        assertEquals(path, URIHelper.filePathFromUri(mContext,
                Uri.parse("content://com.android.providers.downloads.documents/document/7")));
    }

    /** The system's provider of an authority, answering every query with one row. */
    private static void provider(String authority, String[] columns, Object... row) {
        // Whatever the URI, projection or selection, query returns the same single row; type
        // lookup, insert, delete and update do nothing.
        ContentProviderController.of(new ContentProvider() {
            @Override
            public boolean onCreate() {
                return true;
            }

            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                MatrixCursor cursor = new MatrixCursor(columns);
                // Values fill the columns in order, so "7" lands under document_id and
                // "image/jpeg" under mime_type.
                cursor.addRow(row);
                return cursor;
            }

            @Override
            public String getType(Uri uri) {
                return null;
            }

            @Override
            public Uri insert(Uri uri, ContentValues values) {
                return null;
            }

            @Override
            public int delete(Uri uri, String selection, String[] args) {
                return 0;
            }

            @Override
            public int update(Uri uri, ContentValues values, String selection, String[] args) {
                return 0;
            }
        }).create(authority);
    }
}
