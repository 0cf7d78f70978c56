/*
 * Drives ImageListActivity over rows that savePhotos writes to selected_image_table through the
 * DAO. One test checks that start-up sets the backlight to 2D and lists the rows. It also checks
 * that marking items swaps the add and slideshow buttons for delete, which removes the marked
 * rows. The other test checks that back first clears marks, that an emptied list shows the empty
 * text and disables the slideshow, and that back then finishes.
 */
package com.selvaria.holopixscreensaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.selvaria.android.lights.LeiaDisplayManager;
import com.selvaria.android.lights.LeiaSDK;
import com.selvaria.browser.MediaFiles;
import com.selvaria.browser.MediaRoomDatabase;
import com.selvaria.selectedimage.SelectedImageObject;
import com.selvaria.selectedimage.SelectedImagePathDao;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ImageListActivityTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private SelectedImagePathDao mDao;

    @Before
    public void setUp() throws Exception {
        mDao = MediaRoomDatabase.getDatabase(RuntimeEnvironment.getApplication()).selectedImagePathDao();
        // The database is a process-wide singleton: start every test with an empty table.
        MediaFiles.offMain(() -> {
            // Every row findAllDream returns is deleted; the block returns null because only the
            // delete matters.
            mDao.delete(mDao.findAllDream());
            return null;
        });
    }

    @Test
    public void listsMarksAndDeletesSelectedImages() throws Exception {
        LeiaDisplayManager display = LeiaSDK.getDisplayManager(RuntimeEnvironment.getApplication());
        // Set to 3D first, so the 2D check below shows that the activity itself switched the
        // backlight.
        display.requestBacklightMode(LeiaDisplayManager.BacklightMode.MODE_3D);
        List<Uri> uris = savePhotos("a", "b", "c");

        ImageListActivity activity = Robolectric.buildActivity(ImageListActivity.class).setup().get();
        RecyclerView grid = activity.findViewById(R.id.selected_image_recycler_view);
        // Rows come from the database after start-up, so this waits for all three before checking.
        MediaFiles.waitUntil(() -> grid.getChildCount() == 3);
        assertEquals(LeiaDisplayManager.BacklightMode.MODE_2D, display.getBacklightMode());
        assertEquals(View.GONE, activity.findViewById(R.id.tv_empty).getVisibility());
        assertTrue(activity.findViewById(R.id.start_slideshow_btn).isEnabled());

        // Marking positions 0 and 1 shows delete and hides add and start-slideshow while any marks
        // exist.
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        View delete = activity.findViewById(R.id.delete_image_btn);
        MediaFiles.waitUntil(() -> delete.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.add_images_btn).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.start_slideshow_btn).getVisibility());

        // Deleting removes the two marked rows, leaving only c, and clears the marks so delete
        // hides and the slideshow button returns.
        delete.performClick();
        MediaFiles.waitUntil(() -> grid.getChildCount() == 1 && delete.getVisibility() == View.GONE);
        List<Uri> left = new ArrayList<>();
        for (SelectedImageObject row : MediaFiles.offMain(mDao::findAllDream)) {
            left.add(row.getUri());
        }
        assertEquals(Collections.singletonList(uris.get(2)), left);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.start_slideshow_btn).getVisibility());
    }

    @Test
    public void backClearsMarksBeforeLeavingAndEmptyListDisablesSlideshow() throws Exception {
        savePhotos("d");
        ImageListActivity activity = Robolectric.buildActivity(ImageListActivity.class).setup().get();
        RecyclerView grid = activity.findViewById(R.id.selected_image_recycler_view);
        View delete = activity.findViewById(R.id.delete_image_btn);
        MediaFiles.waitUntil(() -> grid.getChildCount() == 1);

        grid.getChildAt(0).performClick();
        MediaFiles.waitUntil(() -> delete.getVisibility() == View.VISIBLE);
        // With a mark set, back only clears it and the activity stays; add reappears.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        MediaFiles.waitUntil(() -> delete.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.add_images_btn).getVisibility());

        grid.getChildAt(0).performClick();
        MediaFiles.waitUntil(() -> delete.getVisibility() == View.VISIBLE);
        // Deleting the only row empties the list: the empty text shows and start-slideshow is
        // disabled.
        delete.performClick();
        View empty = activity.findViewById(R.id.tv_empty);
        MediaFiles.waitUntil(() -> empty.getVisibility() == View.VISIBLE && grid.getChildCount() == 0);
        assertFalse(activity.findViewById(R.id.start_slideshow_btn).isEnabled());

        // With no marks left, back now finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /** Small JPEGs in a temp folder, saved in order as rows of selected_image_table. */
    private List<Uri> savePhotos(String... names) throws Exception {
        List<Uri> uris = new ArrayList<>();
        List<SelectedImageObject> rows = new ArrayList<>();
        for (String name : names) {
            File file = MediaFiles.jpeg(mFolder.getRoot(), name + ".jpg", 0);
            SelectedImageObject row = new SelectedImageObject(Uri.fromFile(file));
            // Each photo is a small JPEG timed at 0. setIndex gives the rows the order 0, 1, 2,
            // and the Uris come back in that order so tests can match rows by position.
            row.setIndex(rows.size());
            rows.add(row);
            uris.add(row.getUri());
        }
        MediaFiles.offMain(() -> {
            mDao.saveAll(rows);
            return null;
        });
        return uris;
    }
}
