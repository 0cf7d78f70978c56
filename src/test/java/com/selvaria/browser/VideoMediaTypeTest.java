/*
 * Checks video media types on clips that the host's ffmpeg makes in Movies under external storage.
 * Each clip is gray, with a given size and length and an optional comment tag. A _2x1 or _2x2
 * marker in the file name decides the type without probing or storing a row, and _2x2 wins when
 * both appear. Otherwise ffprobe's comment decides: the layout marker is matched regardless of
 * case, and full_width follows the frame ratio unless a format tag sets it. It also checks that
 * VideoMetadataCache keeps answering from its row after the file changes, and that a very long
 * clip still gets a thumbnail.
 */
package com.selvaria.browser;

import static com.selvaria.browser.MediaTypeUtil.MediaType.VIDEO_2D;
import static com.selvaria.browser.MediaTypeUtil.MediaType.VIDEO_3D_2x1;
import static com.selvaria.browser.MediaTypeUtil.MediaType.VIDEO_3D_2x2;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/** Video media types from the file name or ffprobe's comment tag, on videos made with ffmpeg. */
@RunWith(RobolectricTestRunner.class)
public class VideoMediaTypeTest {
    private Context mContext;
    private File mDir;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        mDir = new File(Environment.getExternalStorageDirectory(), "Movies");
        // ffmpeg writes into this folder and will not create it.
        assertTrue(mDir.isDirectory() || mDir.mkdirs());
        // MainApp.onCreate checks for ffprobe in the background; probing needs that done.
        ForkJoinPool.commonPool().awaitQuiescence(10, TimeUnit.SECONDS);
    }

    @Test
    public void typeComesFromNameMarkerOrCommentTag() throws Exception {
        // "sbs.mp4" has no name marker, so the 2x1 comes from the probed comment.
        assertEquals(VIDEO_3D_2x1, type(video("sbs.mp4", "384x108", 2, "leia3d_layout=2x1")));
        assertEquals(VIDEO_3D_2x2, type(video("quad.mp4", "192x108", 2, "leia3d_layout_quad")));
        File plain = video("plain.mp4", "192x108", 2.5, null);
        assertEquals(VIDEO_2D, type(plain));
        // The 2.5 second clip is reported with a duration of 2.
        assertEquals(2, VideoMetadataCache.getMetadata(mContext, plain).get(20, TimeUnit.SECONDS).duration);
        // the name decides: the quad tag inside is never probed
        File named = video("clip_2x1.mp4", "192x108", 2, "leia3d_layout_quad");
        assertEquals(VIDEO_3D_2x1, type(named));
        // The name decided, so no video metadata row was stored and the lookup finds null.
        assertNull(cached(named));
    }

    @Test
    public void ffprobeCommentGivesLayoutAndWidth() throws Exception {
        // the marker in any case; 3840x1080-like ratio is full width
        VideoMetadata upper = probe(video("upper.mp4", "384x108", 1, "Leia3D_Layout=2X1"));
        assertEquals(VIDEO_3D_2x1, upper.mediaType);
        assertTrue(upper.full_width);
        // a layout without the marker is 2D; 1920x1080-like ratio is half width
        VideoMetadata unmarked = probe(video("unmarked.mp4", "192x108", 1, "2x1"));
        assertEquals(VIDEO_2D, unmarked.mediaType);
        assertFalse(unmarked.full_width);
        // the format tag overrides the ratio
        VideoMetadata tagged = probe(video("tagged.mp4", "192x108", 1, "leia3d_layout=2x1;leia3d_format=full_width"));
        assertEquals(VIDEO_3D_2x1, tagged.mediaType);
        assertTrue(tagged.full_width);
    }

    @Test
    public void nameMarkersDecideBeforeProbing() throws Exception {
        // "_2x2" wins over "_2x1", in both the async and the blocking lookup
        File both = video("both_2x1_2x2.mp4", "192x108", 1, "leia3d_layout=2x1");
        assertEquals(VIDEO_3D_2x2, type(both));
        // The blocking lookup gives the same answer as the async one.
        assertEquals(VIDEO_3D_2x2, MediaTypeUtil.determineMediaTypeBlocking(mContext, Uri.fromFile(both)));
        assertNull(cached(both));
    }

    @Test
    public void secondLookupIsACacheHit() throws Exception {
        File file = video("cached.mp4", "192x108", 1, null);
        // The first lookup probes and stores a VIDEO_2D row.
        assertEquals(VIDEO_2D, VideoMetadataCache.getMetadata(mContext, file).get(20, TimeUnit.SECONDS).mediaType);
        // The same path is rewritten with a 2x1 comment, and an uncached probe sees VIDEO_3D_2x1.
        video("cached.mp4", "192x108", 1, "leia3d_layout=2x1");
        assertEquals(VIDEO_3D_2x1, probe(file).mediaType);
        // The cache still answers VIDEO_2D from the row stored before the rewrite.
        assertEquals(VIDEO_2D, VideoMetadataCache.getMetadata(mContext, file).get(20, TimeUnit.SECONDS).mediaType);
    }

    @Test
    public void longSideBySideVideoGetsAThumbnail() throws Exception {
        // Two and a half hours: a quarter of it in microseconds is beyond an int.
        File movie = video("movie_2x1.mp4", "128x36:r=1", 9000, null);
        assertEquals(9000, VideoMetadataCache.getMetadata(mContext, movie).get(20, TimeUnit.SECONDS).duration);
        AtomicReference<Bitmap> thumbnail = new AtomicReference<>();
        AtomicBoolean done = new AtomicBoolean();
        new VideoThumbnailLoadingAsyncTask(Uri.fromFile(movie), bitmap -> {
            thumbnail.set(bitmap);
            done.set(true);
        }, mContext).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // The flag marks that the callback ran, even with a null bitmap, so a null result fails
        // the assert below instead of timing out.
        MediaFiles.waitUntil(done::get);
        assertNotNull(thumbnail.get());
    }

    private MediaTypeUtil.MediaType type(File file) throws Exception {
        return MediaTypeUtil.determineMediaType(mContext, Uri.fromFile(file)).get(20, TimeUnit.SECONDS);
    }

    private VideoMetadata cached(File file) throws Exception {
        // Room refuses the main thread
        return CompletableFuture.supplyAsync(() -> AppDatabase.getInstance(mContext).videoMetadataDao()
                .findByName(file.getAbsolutePath())).get(20, TimeUnit.SECONDS);
    }

    private VideoMetadata probe(File file) throws Exception {
        // Probes the file directly, without reading or writing the cache.
        return FFProbeHelper.getInstance().probeWithoutCache(mContext, file).get(20, TimeUnit.SECONDS);
    }

    private File video(String name, String size, double seconds, String comment) throws Exception {
        File file = new File(mDir, name);
        // A gray color source of the given size, which may carry extra options such as ":r=1", and
        // length, encoded as mpeg4. The -y flag overwrites an existing file.
        List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "error", "-y", "-f", "lavfi",
                "-i", "color=c=gray:s=" + size + ":d=" + seconds, "-c:v", "mpeg4"));
        if (comment != null) {
            command.addAll(Arrays.asList("-metadata", "comment=" + comment));
        }
        command.add(file.getAbsolutePath());
        // ffmpeg's output goes to the test's console, and any exit code other than 0 fails the
        // test.
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
        return file;
    }
}
