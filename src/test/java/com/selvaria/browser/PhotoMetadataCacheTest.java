/*
 * Checks how PhotoMetadataCache sorts photos into IMAGE_3D and IMAGE_2D and keeps the result. It
 * covers a side-by-side pair, a file named with _2x2, a two-frame .mpo and a plain JPEG. The
 * thumbnail task must store the type under the same key as a direct lookup, and it must still make
 * a thumbnail when the context has no external cache dir. A hand-written row the cache cannot read
 * fails the lookup. First lookups decode and complete only while the main looper is idled, so they
 * are awaited with waitUntil; cached lookups use a plain blocking get.
 */
package com.selvaria.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;

import com.welterex.androidsdk.photoformat.TestPhotos;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class PhotoMetadataCacheTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    private MediaTypeUtil.MediaType decodedType(File file) throws Exception {
        // The future is complete only after the main looper has been idled enough, so waitUntil
        // comes before get.
        CompletableFuture<PhotoMetadata> metadata = PhotoMetadataCache.getMetadata(mContext, Uri.fromFile(file));
        MediaFiles.waitUntil(metadata::isDone);
        return metadata.get().mediaType;
    }

    /** A cached row completes the future off the main looper; decoding needs the looper. */
    private MediaTypeUtil.MediaType cachedType(File file) throws Exception {
        // Nothing idles the looper here. A TimeoutException therefore means the lookup fell
        // through to decoding instead of finding a stored row.
        return PhotoMetadataCache.getMetadata(mContext, Uri.fromFile(file)).get(10, TimeUnit.SECONDS).mediaType;
    }

    @Test
    public void photosAreSortedInto3dAnd2dAndCached() throws Exception {
        File dir = mContext.getCacheDir();
        File sideBySide = TestPhotos.write(dir, "pair_2x1.jpg", TestPhotos.stereoJpeg(32, 24));
        File quad = TestPhotos.write(dir, "quad_2x2.jpg", TestPhotos.jpeg(TestPhotos.pattern(64, 48, 0)));
        // Two JPEG frames go into one file, made from patterns whose last argument differs (0 and
        // 4).
        File mpo = TestPhotos.write(dir, "camera.mpo",
                TestPhotos.jpeg(TestPhotos.pattern(32, 24, 0)), TestPhotos.jpeg(TestPhotos.pattern(32, 24, 4)));
        File plain = TestPhotos.write(dir, "plain.jpg", TestPhotos.jpeg(TestPhotos.pattern(32, 24, 0)));

        assertEquals(MediaTypeUtil.MediaType.IMAGE_3D, decodedType(sideBySide));
        assertEquals(MediaTypeUtil.MediaType.IMAGE_3D, decodedType(quad));
        assertEquals(MediaTypeUtil.MediaType.IMAGE_3D, decodedType(mpo));
        assertEquals(MediaTypeUtil.MediaType.IMAGE_2D, decodedType(plain));

        // mpo and plain were decoded above, so these answers must come from the rows stored then.
        assertEquals(MediaTypeUtil.MediaType.IMAGE_3D, cachedType(mpo));
        assertEquals(MediaTypeUtil.MediaType.IMAGE_2D, cachedType(plain));
    }

    @Test
    public void thumbnailTaskStoresTheTypeUnderTheCacheKey() throws Exception {
        File sideBySide = TestPhotos.write(mContext.getCacheDir(), "thumb_2x1.jpg", TestPhotos.stereoJpeg(32, 24));
        AtomicReference<Bitmap> thumbnail = new AtomicReference<>();

        // The cache is never queried for this file beforehand, so the IMAGE_3D found afterwards is
        // a row the thumbnail task wrote.
        new PhotoThumbnailLoadingAsyncTask(Uri.fromFile(sideBySide), thumbnail::set, mContext)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        MediaFiles.waitUntil(() -> thumbnail.get() != null);

        assertEquals(MediaTypeUtil.MediaType.IMAGE_3D, cachedType(sideBySide));
    }

    @Test
    public void thumbnailIsMadeWhileSharedStorageIsUnavailable() throws Exception {
        // The system's part: shared storage is unmounted, so there is no external cache dir.
        Context unmounted = new ContextWrapper(mContext) {
            @Override
            public File getExternalCacheDir() {
                return null;
            }
        };
        // The photo goes in the internal cache dir, which the wrapper leaves as it is.
        File sideBySide = TestPhotos.write(mContext.getCacheDir(), "unmounted_2x1.jpg", TestPhotos.stereoJpeg(32, 24));
        AtomicReference<Bitmap> thumbnail = new AtomicReference<>();

        new PhotoThumbnailLoadingAsyncTask(Uri.fromFile(sideBySide), thumbnail::set, unmounted)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // Passes once a bitmap arrives. A failure shows up as waitUntil's timeout.
        MediaFiles.waitUntil(() -> thumbnail.get() != null);
    }

    @Test
    public void aCachedRowThatCannotBeReadFailsTheLookup() {
        Uri photo = Uri.fromFile(new File(mContext.getCacheDir(), "unreadable.jpg"));
        // The row is written with raw SQL and media_type 99. The photo file itself is never
        // written, so the outcome can only come from this row.
        AppDatabase.getInstance(mContext).getOpenHelper().getWritableDatabase().execSQL(
                "INSERT INTO PhotoMetadata (uriString, media_type) VALUES (?, 99)", new Object[]{photo.toString()});
        CompletableFuture<PhotoMetadata> metadata = PhotoMetadataCache.getMetadata(mContext, photo);
        // The failure comes out of get as an ExecutionException, within the 10 second limit.
        assertThrows(ExecutionException.class, () -> metadata.get(10, TimeUnit.SECONDS));
    }
}
