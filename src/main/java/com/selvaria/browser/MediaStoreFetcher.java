package com.selvaria.browser;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore.Files;
import android.provider.MediaStore.Images.Media;
import android.provider.MediaStore.MediaColumns;
import android.provider.MediaStore.Video;

import androidx.annotation.NonNull;

import com.welterex.androidsdk.photoformat.utils.ThreadUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

/**
 * The MediaStoreFetch class is a helper class used to interface with the Android MediaStore. MediaStore is the system
 * wide database that keeps track of nearly all files on the device. This class allows for getting only a few entries
 * at a time from MediaStore.
 *
 */
public class MediaStoreFetcher {
    public static final String MIME_TYPE_VIDEO = "video";
    public static final String MIME_TYPE_IMAGE = "image";
    /**
     * Matches by file path suffix, so a file whose path ends in one of these extensions qualifies
     * whatever its stored mime type.
     */
    private static final String QUERY_SELECTION =
            Files.FileColumns.DATA + " LIKE '%.jpg' OR " +
                    Files.FileColumns.DATA + " LIKE '%.jpeg' OR " +
                    Files.FileColumns.DATA + " LIKE '%.png' OR " +
                    Files.FileColumns.DATA + " LIKE '%.webm' OR " +
                    Files.FileColumns.DATA + " LIKE '%.webp' OR " +
                    Files.FileColumns.DATA + " LIKE '%.h4v' OR " +
                    Files.FileColumns.DATA + " LIKE '%.mp4'";
    /**
     * Captured once in the constructor. Buckets that appear later are skipped until a new fetcher
     * is built.
     */
    private final Set<Long> mSupportedBucketIds;

    public MediaStoreFetcher(@NonNull final WeakReference<Context> pParrentContext) {
        Objects.requireNonNull(pParrentContext);
        // If the referenced context has already been collected, get() yields null and construction
        // fails with a NullPointerException.
        mSupportedBucketIds = getSupportedBuckIdList(pParrentContext.get());
    }

    /*
    Look through the contents of the media store and return a set of bucket ids that contain supported file types.
    We use this for filtering when displaying the list of buckets.
     */
    private Set<Long> getSupportedBuckIdList(@NonNull final Context pParentContext) {
        Objects.requireNonNull(pParentContext);
        // This is the union of buckets from images, videos and .h4v files. The set collapses ids
        // seen in more than one query.
        final Set<Long> bucketIdList = new HashSet<>();
        final String[] projection = new String[] {"DISTINCT " + Media.BUCKET_ID, };
        // Check images media store for file paths
        try (final Cursor cursor = pParentContext.getContentResolver().query(Media.EXTERNAL_CONTENT_URI,
                projection, null, null, null)) {

            // A null cursor from the resolver fails fast instead of returning an empty set.
            Objects.requireNonNull(cursor);
            while (cursor.moveToNext()) {
                bucketIdList.add(extractBucketId(cursor));
            }
        }

        // Check video media store for file paths
        try (final Cursor cursor = pParentContext.getContentResolver().query(Video.Media.EXTERNAL_CONTENT_URI,
                projection, null, null, null)) {

            Objects.requireNonNull(cursor);
            while (cursor.moveToNext()) {
                bucketIdList.add(extractBucketId(cursor));
            }
        }

        // Check files media store for h4v as it is not included in video.
        final Uri uri = Files.getContentUri("external");
        // The general files table is needed because .h4v files are absent from the video table.
        try (final Cursor cursor = pParentContext.getContentResolver().query(uri, projection,
                Files.FileColumns.DATA + " LIKE '%.h4v'", null, null)) {

            Objects.requireNonNull(cursor);
            while (cursor.moveToNext()) {
                bucketIdList.add(extractBucketId(cursor));
            }
        }

        return bucketIdList;
    }


    /**
     * Queries the media store for supported files (.jpg, .jpeg, .png, .webm, .webp, .h4v and .mp4) in supported
     * buckets, sorted and optionally paged.
     *
     * @return list of media entities for existing files.
     */
    public List<MediaEntity> getEntityFromMediaStore(@NonNull Context context, int pOffset, int pLimit) {
        ThreadUtils.assertBackgroundThread();
        final String sortBy;
        // Date sorting uses modification time. Title sorting lowercases first, so "b" and "B" sort
        // together.
        if (FileSortType.DATE_DESCENDING.isByDate()) {
            sortBy = Files.FileColumns.DATE_MODIFIED;
        } else {
            sortBy = "LOWER(" + Files.FileColumns.TITLE + ")";
        }
        final String sortOrder;
        // A non-positive limit disables paging and returns every matching row.
        if (pLimit <= 0) {
            sortOrder = sortBy + (FileSortType.DATE_DESCENDING.isAscending() ? " ASC" : " DESC");
        } else {
            // Paging is appended to the sort clause. For example, limit 20 and offset 40 give
            // "<column> DESC LIMIT 20 OFFSET 40". Rows skipped below still use a slot, so a page
            // can hold fewer than pLimit entries.
            sortOrder = sortBy + (FileSortType.DATE_DESCENDING.isAscending() ? " ASC" : " DESC") +
                    " LIMIT " + pLimit + " OFFSET " + pOffset;
        }

        final List<MediaEntity> mediaEntityList;
        final Uri uri = Files.getContentUri("external");
        final String[] projection = new String[] {
                Files.FileColumns._ID,
                Files.FileColumns.DATE_MODIFIED,
                Files.FileColumns.TITLE,
                Files.FileColumns.DATA,
                Files.FileColumns.MIME_TYPE,
                Media.BUCKET_DISPLAY_NAME,
                Media.BUCKET_ID
        };
        try (Cursor cursor = context.getContentResolver().query(
                uri,
                projection,
                QUERY_SELECTION,
                null, // No selection arguments
                sortOrder
        )) {

            Objects.requireNonNull(cursor);
            final int dateColumnId = cursor.getColumnIndex(Files.FileColumns.DATE_MODIFIED);
            final int mediaIdColumnId = cursor.getColumnIndex(Files.FileColumns._ID);
            final int bucketNameColumnId = cursor.getColumnIndex(Media.BUCKET_DISPLAY_NAME);

            mediaEntityList = new ArrayList<>();
            while (cursor.moveToNext()) {
                final int columnIndex = cursor.getColumnIndex(MediaColumns.DATA);
                final String filePath = cursor.getString(columnIndex);
                final File file = new File(filePath);

                // check that the file actually exists
                if (!file.exists() || file.isDirectory()) {
                    continue;
                }

                final String date = cursor.getString(dateColumnId);
                final int mediaId = cursor.getInt(mediaIdColumnId);
                final long bucketID = extractBucketId(cursor);

                // Entries from buckets outside the set captured at construction are dropped.
                if (!mSupportedBucketIds.contains(bucketID)) {
                    continue;
                }
                String bucketName = cursor.getString(bucketNameColumnId);

                // Fall back to the device model when the bucket has no name.
                bucketName = bucketName == null ? Build.MODEL : bucketName;

                final MimeType mimeType = getMimeType(cursor);
                // The raw DATE_MODIFIED string is passed as is to the date converter.
                final LocalDateTime localDataTime = DateTimeUtil.converStringToDate(date);
                mediaEntityList.add(new MediaEntity(mediaId, localDataTime, Uri.fromFile(file), bucketID, bucketName,
                        mimeType));
            }
        }
        return mediaEntityList;
    }

    /**
     * Returns if the given index is out of bounds of the total media.
     *
     * @param page     current index
     * @return true if the index is out of bounds.
     */
    public static boolean hitBoundary(@NonNull Context context, int page) {
        // This re-queries the store on every call. The count includes rows later skipped for
        // missing files or unsupported buckets, so it can exceed what the fetch returns.
        return page>=getTotalMediaInMediaStore(context);
    }



    /**
     * Used to get total amount of potential files in the media store.
     *
     * @return The total number of all valid files in the media store
     */
    private static int getTotalMediaInMediaStore(@NonNull Context context) {
        final Uri uri = Files.getContentUri("external");
        final String[] projection = new String[] {
                Files.FileColumns._ID,
                Files.FileColumns.DATE_MODIFIED,
                Files.FileColumns.TITLE,
                Files.FileColumns.DATA,
                Files.FileColumns.MIME_TYPE,
        };
        try (Cursor cursor = context.getContentResolver().query(
                uri,
                projection,
                QUERY_SELECTION,
                null, // No selection arguments
                /*orderBy=*/ null // Unordered
        )) {
            // A missing cursor is treated as an invalid state rather than a count of zero.
            if (cursor == null) {
                throw new IllegalStateException();
            }
            return cursor.getCount();

        }
    }

    private static long extractBucketId(@NonNull final Cursor pCursor) {
        // The cursor's projection must include BUCKET_ID.
        return pCursor.getLong(pCursor.getColumnIndex(Media.BUCKET_ID));
    }

    private static MimeType getMimeType(@NonNull final Cursor pCursor) {
        final int columnIndex = pCursor.getColumnIndex(MediaColumns.DATA);
        final String filePath = pCursor.getString(columnIndex);
        final File file = new File(filePath);
        try {
            return getMimeTypeUnsafe(pCursor);
        } catch (RuntimeException e) {
            // Any failure is rethrown with the file path so the offending entry can be identified.
            throw new IllegalStateException("Failed to get mimetype for file: " + file, e);
        }
    }

    private static MimeType getMimeTypeUnsafe(@NonNull final Cursor pCursor) {
        final String filePath = pCursor.getString(pCursor.getColumnIndex(MediaColumns.DATA));

        // .h4v is classified as video before the generic lookup. Lowercasing lets ".H4V" match
        // too.
        if (filePath.toLowerCase(Locale.getDefault()).endsWith(".h4v")) {
            return MimeType.VIDEO;
        }

        final String mimeType = MimeTypeGetterUtil.getMimeType(filePath);
        // Only the top-level type is used, for example "image/png" gives "image". Any other top
        // level, such as "audio", throws.
        final String mediaType = mimeType.split("/")[0];
        switch (mediaType) {
            case MIME_TYPE_IMAGE:
                return MimeType.IMAGE;
            case MIME_TYPE_VIDEO:
                return MimeType.VIDEO;
            default:
                throw new IllegalStateException("Undefined mime type : " + mediaType + " from file: " + filePath);
        }
    }
}
