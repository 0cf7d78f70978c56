/*
 * Exercises the album browser under Robolectric: each test starts the activity on emptied tables,
 * inserts MediaEntity rows straight through the repository's DAO on another thread, and then polls
 * with waitUntil until the adapters and views reflect them. Fixture photos and videos are written
 * under DCIM/Trip. Some checks reach private state by reflection or hold background executors with
 * latches and database transactions to force a particular order of late results.
 */
package com.selvaria.browser;

import static com.selvaria.browser.MediaFiles.count;
import static com.selvaria.browser.MediaFiles.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.selvaria.depthview.DepthView;
import com.selvaria.holopixscreensaver.FileBrowserActivity;
import com.selvaria.holopixscreensaver.R;
import com.selvaria.testhost.SystemParts;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class AlbumsMediaFragmentTest {
    private final File mTrip = new File(Environment.getExternalStorageDirectory(), "DCIM/Trip");
    /**
     * Noon today, so offsets of a few minutes stay on the same day and fall under the Today
     * header.
     */
    private final LocalDateTime mNoon = LocalDate.now().atTime(12, 0);
    private ActivityController<FileBrowserActivity> mController;
    private FileBrowserActivity mActivity;
    private Repository mRepository;

    @Before
    public void setUp() {
        MediaFiles.clearTables(RuntimeEnvironment.getApplication());
        // Rows come straight from the database here, so the browser is not to scan.
        SystemParts.grantStoragePermission(false);
        mController = Robolectric.buildActivity(FileBrowserActivity.class).setup();
        mActivity = mController.get();
        // Rows are written through this fragment's repository, so they land in the database the UI
        // observes.
        mRepository = ((AlbumsFragment) mActivity.getSupportFragmentManager()
                .findFragmentByTag("TAG_ALBUMS_FRAGMENT")).getRepository();
    }

    /** The system ends the activity, so its observers of the shared database stop. */
    @After
    public void tearDown() {
        mController.pause().stop().destroy();
    }

    @Test
    public void albumsGroupMediaByBucket() throws Exception {
        store(new MediaEntity(1, mNoon, Uri.parse("file:///a.jpg"), 10, "Camera", MimeType.IMAGE),
                new MediaEntity(2, mNoon.plusMinutes(1), Uri.parse("file:///b.jpg"), 10, "Camera", MimeType.IMAGE),
                new MediaEntity(3, mNoon.plusMinutes(2), Uri.parse("file:///c.mp4"), 20, "trip", MimeType.VIDEO),
                new MediaEntity(4, mNoon, Uri.parse("file:///d.jpg"), 30, "Beach", MimeType.IMAGE));
        RecyclerView albums = mActivity.findViewById(R.id.filebrowser2_albums_recyclerview);
        AlbumsRecyclerAdapter adapter = (AlbumsRecyclerAdapter) albums.getAdapter();
        // Four items: the All Images entry plus the buckets 10, 20 and 30.
        waitUntil(() -> adapter.getItemCount() == 4);

        List<String> names = new ArrayList<>();
        for (GalleryObject album : adapter.getDataList()) {
            names.add(((AlbumObject) album).getName());
        }
        // All Images comes first, then the buckets by name, with the lowercase trip last.
        assertEquals(List.of("All Images", "Beach", "Camera", "trip"), names);
        // Index 2 is Camera in the order just checked.
        AlbumObject camera = (AlbumObject) adapter.getDataList().get(2);
        waitUntil(() -> camera.getCoverUri() != null);
        // b.jpg is one minute newer than a.jpg in the same bucket, so it is the expected cover.
        assertEquals(Uri.parse("file:///b.jpg"), camera.getCoverUri());
        // Albums count their media by bucket id.
        AtomicInteger size = new AtomicInteger(-1);
        mRepository.getDao().getItemCount(camera.getBucketId()).observe(mActivity, size::set);
        // Bucket 10 holds ids 1 and 2, so the observed count settles at 2.
        waitUntil(() -> size.get() == 2);
        waitUntil(() -> ((AlbumObject) adapter.getDataList().get(0)).getCoverUri() != null);
        // c.mp4 is newer still but is a video; the All Images cover is still expected to be b.jpg.
        assertEquals(Uri.parse("file:///b.jpg"), ((AlbumObject) adapter.getDataList().get(0)).getCoverUri());
        // A change lists the albums again; those listed before are kept, not made and observed anew.
        store(new MediaEntity(5, mNoon, Uri.parse("file:///e.jpg"), 40, "Zoo", MimeType.IMAGE));
        // Five items: All Images plus the four buckets, with Zoo added.
        waitUntil(() -> adapter.getItemCount() == 5);
        // assertSame checks object identity, so an equal but newly built AlbumObject would fail.
        assertSame(camera, adapter.getDataList().get(2));
    }

    @Test
    public void sideBySideCropWithAndWithoutStretchingAreCachedApart() throws Exception {
        File photo = MediaFiles.jpeg(mTrip, "crop_2x1.jpg", 0);
        // The two calls give different widths, so the transformations with and without halfWidth
        // must be cached under different keys; a shared key would return the first bitmap again.
        assertEquals(16, cropWidth(photo, false));
        assertEquals(32, cropWidth(photo, true));
    }

    private int cropWidth(File photo, boolean halfWidth) throws Exception {
        // Glide's blocking get may not run on the main thread, so the load is done off it.
        return MediaFiles.offMain(() -> Glide.with(mActivity).asBitmap().load(photo)
                .transform(new CropSbsTransformation(halfWidth)).submit().get().getWidth());
    }

    @Test
    public void datesGetHeadersAndHeaderChecksItsMediaAndOnlyMediaWithUriAreSaved() throws Exception {
        File first = MediaFiles.jpeg(mTrip, "first_2x1.jpg", 0);
        File second = MediaFiles.jpeg(mTrip, "second_2x1.jpg", 0);
        File flat = MediaFiles.jpeg(mTrip, "flat.jpg", 0);
        File old = MediaFiles.jpeg(mTrip, "old_2x1.jpg", 0);
        store(new MediaEntity(1, mNoon.plusMinutes(2), Uri.fromFile(first), 7, "Trip", MimeType.IMAGE),
                new MediaEntity(2, mNoon.plusMinutes(1), Uri.fromFile(second), 7, "Trip", MimeType.IMAGE),
                new MediaEntity(3, mNoon, Uri.fromFile(flat), 7, "Trip", MimeType.IMAGE),
                new MediaEntity(4, LocalDateTime.of(2020, 5, 3, 10, 0), Uri.fromFile(old), 7, "Trip", MimeType.IMAGE));
        RecyclerView albums = mActivity.findViewById(R.id.filebrowser2_albums_recyclerview);
        // Two children, All Images and Trip; child 1 opens the Trip album.
        waitUntil(() -> albums.getChildCount() == 2);
        albums.getChildAt(1).performClick();
        // Six children trace as 0 dummy, 1 today's header, 2 first at noon plus two minutes, 3
        // second, 4 the older date's header, 5 old.
        waitUntil(() -> page() != null && media().getChildCount() == 6);

        // A dummy row, then each date under its header; the 2D photo is not listed.
        assertEquals("Today", header(1));
        assertEquals("Sun, May 3, 2020", header(4));
        List<GalleryObject> rows = ((MediaGalleryAdapter) media().getAdapter()).getDataList();
        assertEquals(Uri.fromFile(first), ((MediaObject) rows.get(2)).getUri());
        assertEquals(Uri.fromFile(second), ((MediaObject) rows.get(3)).getUri());
        assertEquals(Uri.fromFile(old), ((MediaObject) rows.get(5)).getUri());
        ((MediaObject) rows.get(3)).setUri(null);

        // second's Uri was cleared just above, so it can be checked but is not expected to be
        // saved.
        shadowOf(mActivity).clickMenuItem(R.id.filebrowser2_albums_menu_select);
        View add = page().findViewById(R.id.btn_add_images);
        assertEquals(View.VISIBLE, add.getVisibility());
        // Clicking the selector on today's header checks both media under it and nothing under the
        // other header.
        media().getChildAt(1).findViewById(R.id.selected_media).performClick();
        assertTrue(rows.get(2).getIsChecked() && rows.get(3).getIsChecked());
        assertFalse(rows.get(5).getIsChecked());

        add.performClick();
        // Saving the checked media finishes the activity.
        waitUntil(mActivity::isFinishing);
        assertEquals(1, count(mActivity, "selected_image_table WHERE mUri = ?", Uri.fromFile(first).toString()));
        // Exactly one row overall: second has no Uri and old was never checked.
        assertEquals(1, count(mActivity, "selected_image_table"));
    }

    @Test
    public void closingTheBrowserWhileTheCheckedMediaAreSavedDoesNotCrash() throws Exception {
        store(new MediaEntity(1, mNoon, Uri.fromFile(MediaFiles.jpeg(mTrip, "first_2x1.jpg", 0)), 7, "Trip", MimeType.IMAGE));
        RecyclerView albums = mActivity.findViewById(R.id.filebrowser2_albums_recyclerview);
        waitUntil(() -> albums.getChildCount() == 2);
        albums.getChildAt(1).performClick();
        // Three children: the dummy row, the header and the one media cell.
        waitUntil(() -> page() != null && media().getChildCount() == 3);
        // The one media cell is clicked; the final count of one saved row depends on this click.
        media().getChildAt(2).performClick();
        // Another write holds the database, so the save takes a while.
        CountDownLatch held = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // An open transaction on another thread holds the database's write lock until release
        // counts down, so the save below has to wait.
        Executors.newSingleThreadExecutor().submit(() -> {
            SupportSQLiteDatabase db = MediaRoomDatabase.getDatabase(mActivity).getOpenHelper().getWritableDatabase();
            db.beginTransaction();
            held.countDown();
            release.await();
            db.endTransaction();
            return null;
        });
        // Waiting here makes sure the lock is taken before the save is started.
        held.await();
        AtomicReference<Throwable> crash = new AtomicReference<>();
        // Records an uncaught exception from any thread, such as a save that finishes after the
        // activity is gone; it is reset after the wait so later tests keep the default handler.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash.set(e));
        page().findViewById(R.id.btn_add_images).performClick();
        // Gives the save time to start and block on the lock before the activity is destroyed.
        Thread.sleep(500);
        mController.pause().stop().destroy();
        // Freeing the lock only after destroy makes the save complete against a destroyed
        // activity.
        release.countDown();
        // Stops on either outcome, so a crash fails the test at once instead of timing out.
        waitUntil(() -> mActivity.isFinishing() || crash.get() != null);
        Thread.setDefaultUncaughtExceptionHandler(null);
        assertNull(crash.get());
        assertEquals(1, count(mActivity, "selected_image_table"));
        // A live activity again, so tearDown has one to pause, stop and destroy.
        mController = Robolectric.buildActivity(FileBrowserActivity.class).setup();
    }

    @Test
    public void sideBySideVideoCellShowsItsFrameTheDepthIconAndAQuadOfTheFrame() throws Exception {
        File clip = MediaFiles.mp4(mTrip, "clip_2x1.mp4", 0);
        store(new MediaEntity(1, mNoon, Uri.fromFile(clip), 7, "Trip", MimeType.VIDEO));
        RecyclerView albums = mActivity.findViewById(R.id.filebrowser2_albums_recyclerview);
        waitUntil(() -> albums.getChildCount() == 2);
        albums.getChildAt(1).performClick();
        waitUntil(() -> page() != null && media().getChildCount() == 3);

        View cell = media().getChildAt(2);
        DepthView depthView = cell.findViewById(R.id.filebrowser_item_thumbnail_depthview);
        // mBitmap is set off the main thread, so it is polled until the decode lands.
        waitUntil(() -> ReflectionHelpers.getField(depthView, "mBitmap") != null);
        Bitmap quad = ReflectionHelpers.getField(depthView, "mBitmap");
        // With w and h a quarter of the size, (w, h), (3w, h), (w, 3h) and (3w, 3h) are the
        // centres of the four quadrants.
        int w = quad.getWidth() / 4;
        int h = quad.getHeight() / 4;
        // MultiviewImageFactory's quad: the frame's left half twice, then its right half twice.
        assertEquals(quad.getPixel(w, h), quad.getPixel(3 * w, h));
        assertEquals(quad.getPixel(w, 3 * h), quad.getPixel(3 * w, 3 * h));
        assertNotEquals(quad.getPixel(w, h), quad.getPixel(w, 3 * h));
        assertEquals(View.VISIBLE, cell.findViewById(R.id.filebrowser_item_depth_type_icon).getVisibility());
        ImageView thumbnail = cell.findViewById(R.id.filebrowser_item_thumbnail_imageview);
        waitUntil(() -> thumbnail.getDrawable() != null);
    }

    @Test
    public void aReloadWithFewerMediaShowsItsRowsAndANextPageIsInserted() throws Exception {
        store(new MediaEntity(1, mNoon, Uri.fromFile(MediaFiles.jpeg(mTrip, "first_2x1.jpg", 0)), 7, "Trip", MimeType.IMAGE),
                new MediaEntity(2, mNoon.plusMinutes(1), Uri.fromFile(MediaFiles.jpeg(mTrip, "second_2x1.jpg", 0)), 7, "Trip", MimeType.IMAGE));
        RecyclerView albums = mActivity.findViewById(R.id.filebrowser2_albums_recyclerview);
        waitUntil(() -> albums.getChildCount() == 2);
        albums.getChildAt(1).performClick();
        // Four children: the dummy row, the header and two media cells.
        waitUntil(() -> page() != null && media().getChildCount() == 4);

        // Room refuses queries on the main thread, so the delete runs off it.
        MediaFiles.offMain(() -> { mRepository.getDao().deleteMediaById(2); return null; });
        // Three items: the dummy row, the header and the one media left.
        waitUntil(() -> media().getAdapter().getItemCount() == 3);
        // Lets the RecyclerView lay out the reloaded list so its child count matches the adapter.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(3, media().getChildCount());

        // The next page's rows are reported as inserted after the three rows shown.
        List<Integer> inserted = new ArrayList<>();
        media().getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                inserted.addAll(List.of(start, count));
            }
        });
        ((MediaGalleryAdapter) media().getAdapter()).loadAfter(List.of(new HeaderObject(4, "Yesterday"),
                new MediaObject(5, 3, Uri.parse("file:///c_2x1.jpg"), null)));
        // Start 3 follows the three rows shown; count 2 is the header and the media of the page.
        assertEquals(List.of(3, 2), inserted);
    }

    @Test
    public void reboundCellsDropTheEarlierItemsLateResults() throws Exception {
        File clip = MediaFiles.mp4(mTrip, "clip.mp4", 0);
        File photo = MediaFiles.jpeg(mTrip, "photo_2x1.jpg", 0);
        AlbumObject clips = new AlbumObject(1, mActivity, mRepository, 1, "Trip", mActivity);
        clips.mCoverUri = Uri.fromFile(clip);
        AlbumObject photos = new AlbumObject(2, mActivity, mRepository, 2, "Beach", mActivity);
        photos.mCoverUri = Uri.fromFile(photo);
        // Known media: the late results come from the caches.
        CompletableFuture<?> metadata = VideoMetadataCache.getMetadata(mActivity, clip);
        CompletableFuture<?> type = MediaTypeUtil.determineMediaType(mActivity, Uri.fromFile(photo));
        waitUntil(() -> metadata.isDone() && type.isDone());
        // The cells' thumbnail tasks wait behind this one, as behind a slow decode.
        CountDownLatch thumbnails = new CountDownLatch(1);
        // The serial executor runs one task at a time, so this blocked task holds up every
        // thumbnail task queued after it.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                thumbnails.await();
            } catch (InterruptedException ignored) {
            }
        });

        BaseViewHolder cell = MediaThumbnailViewHolder.createViewHolder(mActivity, new FrameLayout(mActivity), null);
        cell.bindData(new MediaObject(1, 1, Uri.fromFile(clip), null), 2);
        cell.bindData(new MediaObject(2, 2, Uri.fromFile(photo), null), 2);
        // Only this last binding, a JPEG without the _2x1 suffix, should decide what the cell
        // shows.
        cell.bindData(new MediaObject(3, 3, Uri.fromFile(MediaFiles.jpeg(mTrip, "flat.jpg", 0)), null), 2);
        BaseViewHolder album = AlbumsThumbnailViewHolder.createViewHolder(mActivity, new FrameLayout(mActivity), null);
        album.bindData(clips, 1);
        // The album holder is rebound as well; the photos album is the one whose cover must win.
        album.bindData(photos, 1);
        // Lets the common pool finish the cache lookups and the main looper deliver their results
        // while the thumbnail tasks are still blocked.
        ForkJoinPool.commonPool().awaitQuiescence(10, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
        // The thumbnails are released only after the late results have already arrived.
        thumbnails.countDown();

        // The expected INVISIBLE duration and GONE depth icon are those of the last item, not of
        // the clip or the side-by-side photo bound before it.
        assertEquals(View.INVISIBLE, cell.itemView.findViewById(R.id.filerowser_item_duration).getVisibility());
        assertEquals(View.GONE, cell.itemView.findViewById(R.id.filebrowser_item_depth_type_icon).getVisibility());
        Request cover = new DrawableImageViewTarget(album.itemView.findViewById(R.id.filebrowser2_albums_preview)).getRequest();
        // The request's private model field, read by reflection, is the Uri the preview view last
        // loaded.
        assertEquals(Uri.fromFile(photo), ReflectionHelpers.getField(cover, "model"));
    }

    private void store(MediaEntity... entities) throws Exception {
        // Inserts on another thread and blocks on get, so the rows exist before the caller goes on
        // and a failed insert surfaces as an exception here.
        Executors.newSingleThreadExecutor().submit(() -> mRepository.getDao().insertList(List.of(entities))).get();
    }

    /**
     * Returns null until the album page fragment has been added.
     */
    private View page() {
        // Glide adds a fragment of its own to the activity.
        for (Fragment fragment : mActivity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof AlbumsMediaFragment) {
                return fragment.getView();
            }
        }
        return null;
    }

    private RecyclerView media() {
        // The page reuses the albums list's view id, so the lookup starts from the page's view to
        // reach its own list.
        return page().findViewById(R.id.filebrowser2_albums_recyclerview);
    }

    private String header(int position) {
        // The header's text is read from the media_modified_date view of the child at that
        // position.
        return ((TextView) media().getChildAt(position).findViewById(R.id.media_modified_date)).getText().toString();
    }
}
