/*
 * Holds one row of media_table: an id, a timestamp, a Uri, the owning bucket's id and name, and a
 * MimeType. The constructor rejects a null date, bucket name or MIME type, while the Uri may be
 * null. The bucket fields and the MIME type are final; the id, date and Uri are public and can be
 * changed after construction.
 */
package com.selvaria.browser;

import android.net.Uri;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Objects;

public class MediaEntity {

    private final long mBucketId;

    private final String mBucketName;

    private final MimeType mMimeType;
    public LocalDateTime mDate;
    public int mId;
    public Uri mUri;

    public MediaEntity(int id, LocalDateTime date, Uri uri, long bucketId, String bucketName, MimeType mimeType) {
        this.mId = id;
        this.mDate = Objects.requireNonNull(date);
        this.mUri = uri;
        this.mBucketId = bucketId;
        this.mBucketName = Objects.requireNonNull(bucketName);
        this.mMimeType = Objects.requireNonNull(mimeType);
    }

    public int getId() {
        return this.mId;
    }

    public Uri getmUri() {
        return this.mUri;
    }

    /**
     * Drops the time of day, so items at 09:00 and 23:00 on the same day return equal dates.
     */
    public LocalDate getDate() {
        return this.mDate.toLocalDate();
    }

    public final long getBucketId() {
        return this.mBucketId;
    }

    public final String getBucketName() {
        return this.mBucketName;
    }

    public final MimeType getMimeType() {
        return this.mMimeType;
    }
}
