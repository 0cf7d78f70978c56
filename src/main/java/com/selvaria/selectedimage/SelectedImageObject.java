package com.selvaria.selectedimage;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One row of selected_image_table: a photo or video chosen for the slideshow. Two objects are
 * equal when their Uris are.
 */
@Entity(tableName = "selected_image_table")
public class SelectedImageObject {
    @ColumnInfo(index = true)
    private long mIndex;

    @PrimaryKey
    @NonNull
    public Uri mUri;

    public SelectedImageObject(@NonNull Uri uri) {
        mUri = uri;
    }

    public Uri getUri() {
        return mUri;
    }

    public long getIndex() {
        return mIndex;
    }

    public void setIndex(long index) {
        mIndex = index;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SelectedImageObject && mUri.equals(((SelectedImageObject) o).mUri);
    }

    @Override
    public int hashCode() {
        return mUri.hashCode();
    }
}
