/*
 * Tests Repository's scan of a camera folder into media_table, its deletion of selected media, and
 * how DatabaseObserver picks a load callback in incremental mode. Each test starts from empty
 * tables and a newly set-up activity. SystemParts.installMediaStore serves the folder's parent as
 * the media store; installing it again after files change tells its observers, and a full scan
 * follows. Work runs off the test thread, so tests wait with waitUntil and then count rows with
 * raw SQL through MediaFiles.
 */
package com.selvaria.browser;

import static com.selvaria.browser.MediaFiles.count;
import static com.selvaria.browser.MediaFiles.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Environment;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.LifecycleOwner;

import com.selvaria.testhost.SystemParts;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class RepositoryTest {
    private final File mCamera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
    private AppCompatActivity mActivity;
    private Repository mRepository;

    @Before
    public void setUp() {
        // The database outlives each test, so rows from an earlier test would change the counts.
        MediaFiles.clearTables(RuntimeEnvironment.getApplication());
        mActivity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @Test
    public void firstScanFillsInChunksAndLaterScansReplaceAll() throws Exception {
        // More files than one chunk of an incremental scan (200).
        mCamera.mkdirs();
        // 201 empty files, one past the 200-file chunk, force the first scan to use at least two
        // chunks.
        for (int i = 0; i < 201; i++) {
            new File(mCamera, "img" + i + ".jpg").createNewFile();
        }
        SystemParts.installMediaStore(mCamera.getParentFile());
        mRepository = new Repository(mActivity);

        AtomicBoolean done = new AtomicBoolean();
        // The callback sets the flag once the update finishes.
        mRepository.startUpdate(() -> done.set(true));
        waitUntil(done::get);
        assertEquals(201, count(mActivity, "media_table"));

        // A file gone and a new one: the store tells its observers, which start a full scan.
        assertTrue(new File(mCamera, "img0.jpg").delete());
        new File(mCamera, "new.jpg").createNewFile();
        // Reinstalling the store after the folder changed makes it notify its observers.
        SystemParts.installMediaStore(mCamera.getParentFile());
        waitUntil(() -> has("new.jpg"));
        // One file removed and one added leave 201 - 1 + 1 = 201 rows.
        assertEquals(201, count(mActivity, "media_table"));
        // img0.jpg being gone shows the later scan replaced the table instead of adding to it.
        assertFalse(has("img0.jpg"));
    }

    @Test
    public void deletingSelectedMediaRemovesFileAndRow() throws Exception {
        File photo = MediaFiles.jpeg(mCamera, "gone_2x1.jpg", System.currentTimeMillis());
        File kept = MediaFiles.jpeg(mCamera, "kept_2x1.jpg", System.currentTimeMillis());
        SystemParts.installMediaStore(mCamera.getParentFile());
        mRepository = new Repository(mActivity);
        AtomicBoolean done = new AtomicBoolean();
        mRepository.startUpdate(() -> done.set(true));
        waitUntil(done::get);
        // The id is read back from the scanned row so the MediaObject built below refers to that
        // row.
        int id = idOf(Uri.fromFile(photo));

        CompletableFuture<Void> deleted = new CompletableFuture<>();
        mRepository.deleteSelectedGalleryObject(mActivity,
                Collections.singletonList(new MediaObject(1, id, Uri.fromFile(photo), null)), deleted);
        waitUntil(deleted::isDone);
        assertFalse(photo.exists());
        assertTrue(kept.exists());
        // Two rows after the scan, one after the delete.
        assertEquals(1, count(mActivity, "media_table"));
        assertFalse(has(photo.getName()));
    }

    @Test
    public void aFileThatCannotBeDeletedFailsTheDeleteAndTheOthersGo() throws Exception {
        File photo = MediaFiles.jpeg(mCamera, "other.jpg", 0);
        CompletableFuture<Void> deleted = new CompletableFuture<>();
        // missing.jpg is never created and no scan runs, so only the file deletions are tested.
        new Repository(mActivity).deleteSelectedGalleryObject(mActivity, List.of(
                new MediaObject(1, 1, Uri.fromFile(new File(mCamera, "missing.jpg")), null),
                new MediaObject(2, 2, Uri.fromFile(photo), null)), deleted);
        waitUntil(deleted::isDone);
        // The future fails for the missing file, yet other.jpg is still deleted, so one failure
        // does not stop the rest.
        assertTrue(deleted.isCompletedExceptionally());
        assertFalse(photo.exists());
    }

    @Test
    public void anIncrementalListThatShrinksIsLoadedAnew() {
        mRepository = new Repository(mActivity);
        // The mode field is private, so it is set by reflection.
        ReflectionHelpers.setField(mRepository, "mWorkMode", Repository.WorkMode.INCREMENTAL);
        List<String> calls = new ArrayList<>();
        DatabaseObserver observer = new DatabaseObserver(mRepository, mActivity);
        // Not started, so the database's own lists do not come in between.
        LifecycleOwner created = Robolectric.buildActivity(AppCompatActivity.class).create().get();
        observer.observe(created, new DatabaseObserver.DataChangeListener() {
            @Override
            public void loadAfter(List<GalleryObject> list) {
                calls.add("after " + list.size());
            }

            @Override
            public void loadAll(List<GalleryObject> list) {
                calls.add("all " + list.size());
            }

            @Override
            public void loadInitial(List<GalleryObject> list) {
                calls.add("initial " + list.size());
            }

            @Override
            public void onEmptyData() {
                calls.add("empty");
            }
        });
        GalleryObject media = new DummyObject();
        // Traced: 2 items give "initial 2", growing to 3 gives "after 1" with just the new item,
        // and shrinking to 1 gives "initial 1". The same object repeats, so only the sizes matter.
        observer.onConvertFinish(List.of(media, media), null);
        observer.onConvertFinish(List.of(media, media, media), null);
        observer.onConvertFinish(List.of(media), null);
        assertEquals(List.of("initial 2", "after 1", "initial 1"), calls);
    }

    private boolean has(String name) {
        // The pattern "%/" + name matches URIs ending in /name, and == 1 requires exactly one such
        // row.
        return count(mActivity, "media_table WHERE mUri LIKE ?", "%/" + name) == 1;
    }

    private int idOf(Uri uri) {
        try (android.database.Cursor cursor = MediaRoomDatabase.getDatabase(mActivity).getOpenHelper()
                .getReadableDatabase().query("SELECT mId FROM media_table WHERE mUri = ?", new Object[]{uri.toString()})) {
            assertTrue(cursor.moveToFirst());
            return cursor.getInt(0);
        }
    }
}
