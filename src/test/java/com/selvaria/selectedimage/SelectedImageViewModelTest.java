/*
 * These tests cover the delete marks of SelectedImageViewModel against the Room selection table. A
 * mark toggles on an equal Uri, and isSelectable follows whether any mark is held. deletePosts
 * removes only the marked rows in the background and then empties the mark list. The main looper
 * is idled after toggles so that posted LiveData values are set before they are read. The second
 * test makes a mark while a delete is still running and checks that both the mark and its row
 * survive.
 */
package com.selvaria.selectedimage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;

import com.selvaria.browser.MediaFiles;
import com.selvaria.browser.MediaObject;
import com.selvaria.browser.MediaRoomDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SelectedImageViewModelTest {

    @Test
    public void marksUnmarksAndDeletesOnlyMarkedRows() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SelectedImagePathDao dao = rowsABC(app);
        SelectedImageViewModel viewModel = new SelectedImageViewModel(app);
        // Idling lets the view model publish its first isSelectable value.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(viewModel.isSelectable().getValue());

        // Each tap brings a new Uri object: marks are matched on equal Uris.
        viewModel.toggleDeleteList(media("a"));
        viewModel.toggleDeleteList(media("b"));
        // A second tap on b removes its mark again.
        viewModel.toggleDeleteList(media("b"));
        // A MediaObject with a null Uri leaves the marks as they are.
        viewModel.toggleDeleteList(new MediaObject(1, 1, null, null));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList(row("a")), viewModel.getDeleteList());
        assertTrue(viewModel.isSelectable().getValue());

        viewModel.deletePosts();
        List<Uri> left = new ArrayList<>();
        // The loop polls every 20 ms for up to 250 rounds, about 5 s, until two rows remain and
        // the mark list is empty.
        for (int i = 0; i < 250 && (left.size() != 2 || !viewModel.getDeleteList().isEmpty()); i++) {
            Thread.sleep(20);
            left.clear();
            for (SelectedImageObject row : MediaFiles.offMain(dao::findAllDream)) {
                left.add(row.getUri());
            }
        }
        // Rows b and c remain, in the order they were saved.
        assertEquals(Arrays.asList(uri("b"), uri("c")), left);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(viewModel.getDeleteList().isEmpty());
        assertFalse(viewModel.isSelectable().getValue());

        // Unmarking the last mark ends select mode.
        viewModel.toggleDeleteList(media("c"));
        shadowOf(Looper.getMainLooper()).idle();
        // One mark turns select mode back on.
        assertTrue(viewModel.isSelectable().getValue());
        viewModel.toggleDeleteList(media("c"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(viewModel.isSelectable().getValue());
    }

    @Test
    public void markMadeWhileADeleteRunsStaysAndKeepsItsRow() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SelectedImagePathDao dao = rowsABC(app);
        SelectedImageViewModel viewModel = new SelectedImageViewModel(app);
        viewModel.toggleDeleteList(media("a"));
        viewModel.deletePosts();
        // c is marked right after deletePosts, with no idle or wait in between, so the mark lands
        // while the delete runs.
        viewModel.toggleDeleteList(media("c"));

        List<SelectedImageObject> left = MediaFiles.offMain(dao::findAllDream);
        // The loop waits until row a is gone, the sign that the delete has finished.
        for (int i = 0; i < 250 && left.contains(row("a")); i++) {
            Thread.sleep(20);
            left = MediaFiles.offMain(dao::findAllDream);
        }
        // The extra 100 ms lets any trailing work finish before the checks, so a late removal of c
        // would show.
        Thread.sleep(100);
        assertEquals(Arrays.asList(row("b"), row("c")), MediaFiles.offMain(dao::findAllDream));
        assertEquals(Collections.singletonList(row("c")), viewModel.getDeleteList());
    }

    /** The selection holds the rows a, b and c alone. */
    private static SelectedImagePathDao rowsABC(Application app) throws Exception {
        SelectedImagePathDao dao = MediaRoomDatabase.getDatabase(app).selectedImagePathDao();
        MediaFiles.offMain(() -> {
            // Whatever rows earlier tests left are deleted first.
            dao.delete(dao.findAllDream());
            dao.saveAll(Arrays.asList(row("a"), row("b"), row("c")));
            return null;
        });
        return dao;
    }

    private static Uri uri(String name) {
        // These Uris point at no real files; the tests only compare them for equality.
        return Uri.parse("file:///photos/" + name + ".jpg");
    }

    private static SelectedImageObject row(String name) {
        return new SelectedImageObject(uri(name));
    }

    private static MediaObject media(String name) {
        return new MediaObject(1, 1, uri(name), null);
    }
}
