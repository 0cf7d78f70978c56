/*
 * Drives FileBrowserActivity against the media store that SystemParts installs over the DCIM
 * folder. setUp empties the app's tables and creates two albums: Camera with two photos, and Trip
 * with a photo and a video. All files are timed minutes before today's noon, so their order is
 * fixed and they share one date. The tests cover the album list and its covers, opening an album
 * and saving checked items, a scan interrupted by leaving and finished on return, and a refused
 * permission.
 */
package com.selvaria.holopixscreensaver;

import static com.selvaria.browser.MediaFiles.count;
import static com.selvaria.browser.MediaFiles.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.selvaria.browser.AlbumObject;
import com.selvaria.browser.AlbumsFragment;
import com.selvaria.browser.AlbumsMediaFragment;
import com.selvaria.browser.AlbumsRecyclerAdapter;
import com.selvaria.browser.MediaFiles;
import com.selvaria.browser.MediaThumbnailViewHolder;
import com.selvaria.testhost.FolderMediaProvider;
import com.selvaria.testhost.SystemParts;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ContentProviderController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class FileBrowserActivityTest {
    /**
     * Today at 12:00 local time. The files below are 4, 3, 2 and 1 minutes earlier, so a is
     * oldest, the video d is newest, and all fall on the day shown as 'Today'.
     */
    private final long mNoon = LocalDate.now().atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    private File mRoot;
    private File mTripPhoto;
    private File mTripVideo;

    @Before
    public void setUp() throws Exception {
        MediaFiles.clearTables(RuntimeEnvironment.getApplication());
        mRoot = new File(Environment.getExternalStorageDirectory(), "DCIM");
        MediaFiles.jpeg(new File(mRoot, "Camera"), "a_2x1.jpg", mNoon - 240_000);
        MediaFiles.jpeg(new File(mRoot, "Camera"), "b_2x1.jpg", mNoon - 180_000);
        mTripPhoto = MediaFiles.jpeg(new File(mRoot, "Trip"), "c_2x1.jpg", mNoon - 120_000);
        mTripVideo = MediaFiles.mp4(new File(mRoot, "Trip"), "d.mp4", mNoon - 60_000);
        SystemParts.installMediaStore(mRoot);
    }

    @Test
    public void showsAlbumsOpensOneAndAddsCheckedMedia() throws Exception {
        SystemParts.grantStoragePermission(true);
        FileBrowserActivity activity = Robolectric.buildActivity(FileBrowserActivity.class).setup().get();

        RecyclerView albums = activity.findViewById(R.id.filebrowser2_albums_recyclerview);
        // Rows appear only after loading, so this waits for three rows with Trip third before
        // reading any names.
        waitUntil(() -> albums.getChildCount() == 3 && name(albums, 2).equals("Trip"));
        assertEquals("All Images", name(albums, 0));
        assertEquals("Camera", name(albums, 1));
        waitUntil(() -> cover(albums, 0) != null && cover(albums, 1) != null && cover(albums, 2) != null);
        // All Images is covered by the newest photo, c, not by the newer video. Camera takes its
        // newer photo, b. Trip takes its newest item, the video.
        assertEquals(Uri.fromFile(mTripPhoto), cover(albums, 0));
        assertEquals(Uri.fromFile(new File(mRoot, "Camera/b_2x1.jpg")), cover(albums, 1));
        assertEquals(Uri.fromFile(mTripVideo), cover(albums, 2));

        // Opening Trip adds an AlbumsMediaFragment, found as the last fragment. Its page uses the
        // same RecyclerView id as the album list.
        albumAt(albums, 2).performClick();
        ShadowLooper.idleMainLooper();
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        assertTrue(fragments.get(fragments.size() - 1) instanceof AlbumsMediaFragment);
        View page = fragments.get(fragments.size() - 1).requireView();
        RecyclerView media = page.findViewById(R.id.filebrowser2_albums_recyclerview);
        // A dummy row, the date header, then the video (newest) and the photo.
        waitUntil(() -> media.getChildCount() == 4
                && media.getChildAt(2).findViewById(R.id.filerowser_item_duration).getVisibility() == View.VISIBLE);
        assertEquals("Today", ((TextView) media.getChildAt(1).findViewById(R.id.media_modified_date)).getText().toString());
        // The duration label is written as minutes and two-digit seconds.
        assertEquals("0:02", ((TextView) media.getChildAt(2).findViewById(R.id.filerowser_item_duration)).getText().toString());
        assertEquals(Uri.fromFile(mTripVideo), ((MediaThumbnailViewHolder) media.getChildViewHolder(media.getChildAt(2))).mUri);
        assertEquals(Uri.fromFile(mTripPhoto), ((MediaThumbnailViewHolder) media.getChildViewHolder(media.getChildAt(3))).mUri);

        View add = page.findViewById(R.id.btn_add_images);
        // Checking both items shows the add button. Pressing it stores the two in
        // selected_image_table and finishes the activity.
        media.getChildAt(2).performClick();
        media.getChildAt(3).performClick();
        assertEquals(View.VISIBLE, add.getVisibility());
        add.performClick();
        waitUntil(activity::isFinishing);
        assertEquals(2, count(activity, "selected_image_table"));
    }

    @Test
    public void comingBackKeepsOneAlbumListAndFinishesTheScan() throws Exception {
        // More files than one chunk (200) of the first scan, which the user leaves during its
        // first chunk: the media store answers it only then.
        File many = new File(mRoot, "Many");
        // 201 empty .jpg files. With setUp's four that makes 205, so the scan needs a second
        // 200-row chunk.
        many.mkdirs();
        for (int i = 0; i < 201; i++) {
            new File(many, "img" + i + ".jpg").createNewFile();
        }
        CountDownLatch firstChunk = new CountDownLatch(1);
        // Registered under the media store's authority. The first query for the first 200-row
        // chunk sleeps until its thread is interrupted or 60 seconds pass. firstChunk lets only
        // that one query block, so the scan after returning is not held up.
        ContentProviderController.of(new FolderMediaProvider(mRoot) {
            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
                if (sortOrder != null && sortOrder.endsWith("LIMIT 200 OFFSET 0") && firstChunk.getCount() > 0) {
                    firstChunk.countDown();
                    try {
                        Thread.sleep(60_000);
                    } catch (InterruptedException leaving) {
                        // the update is being stopped
                    }
                }
                // Rows are returned even after an interrupt, so the blocked chunk still reaches
                // media_table.
                return super.query(uri, projection, selection, args, sortOrder);
            }
        }).create(MediaStore.AUTHORITY);
        SystemParts.grantStoragePermission(true);
        ActivityController<FileBrowserActivity> controller = Robolectric.buildActivity(FileBrowserActivity.class).setup();
        waitUntil(() -> firstChunk.getCount() == 0);
        // Leaving while the first chunk is held; right after stop the table must hold exactly that
        // chunk's 200 rows.
        controller.pause().stop();
        assertEquals(200, count(controller.get(), "media_table"));

        // Returning must finish the scan to all 205 rows while keeping a single AlbumsFragment.
        controller.restart().resume();
        waitUntil(() -> count(controller.get(), "media_table") == 205);
        int albums = 0;
        for (Fragment fragment : controller.get().getSupportFragmentManager().getFragments()) {
            albums += fragment instanceof AlbumsFragment ? 1 : 0;
        }
        assertEquals(1, albums);
    }

    @Test
    public void refusedPermissionScansNothing() throws Exception {
        // With permission refused, answering the activity's request must show the denied toast.
        SystemParts.grantStoragePermission(false);
        FileBrowserActivity activity = Robolectric.buildActivity(FileBrowserActivity.class).setup().get();
        SystemParts.answerPermissionRequest(activity);

        assertEquals(activity.getString(R.string.filebrowser_permission_denied), ShadowToast.getTextOfLatestToast());
        // Idling, waiting half a second and idling again gives any scan that did start time to
        // write rows before the count.
        ShadowLooper.idleMainLooper();
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertEquals(0, count(activity, "media_table"));
    }

    /**
     * findViewHolderForAdapterPosition returns null for a row that is not laid out, so callers
     * wait for the rows first.
     */
    private static View albumAt(RecyclerView albums, int position) {
        return albums.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String name(RecyclerView albums, int position) {
        return ((TextView) albumAt(albums, position).findViewById(R.id.filebrowser2_albums_name)).getText().toString();
    }

    /**
     * Reads the cover from the adapter's data rather than from the row's view.
     */
    private static Uri cover(RecyclerView albums, int position) {
        return ((AlbumObject) ((AlbumsRecyclerAdapter) albums.getAdapter()).getDataList().get(position)).getCoverUri();
    }
}
