/*
 * Tests that the coordinator swaps a new list into a gallery adapter's data list. With a
 * caller-made diff callback the change is seen as soon as the call returns. Through the
 * two-argument overload it lands only after the main looper runs, and of two queued lists the
 * later one is what remains.
 */
package com.selvaria.browser;

import static com.selvaria.browser.MediaFiles.waitUntil;
import static org.junit.Assert.assertEquals;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GalleryAdapterUpdateCoordinatorTest {
    private final GalleryObject mA = media(1);
    private final GalleryObject mB = media(2);
    private final GalleryObject mC = media(3);
    private final GalleryObject mD = media(4);

    @Test
    public void droppingTheFirstItemAndAppendingOneGivesTheNewList() {
        MediaGalleryAdapter adapter = adapter(mA, mB);
        List<GalleryObject> newList = List.of(mB, mC);
        // The old side is copied first, so the diff still sees A,B while the adapter's own list
        // becomes B,C.
        new GalleryAdapterUpdateCoordinator().updateDataList(adapter, newList,
                new GalleryAdapterDiffCallback(new ArrayList<>(adapter.getDataList()), newList));
        assertEquals(newList, adapter.getDataList());
    }

    @Test
    public void updatesChangeTheListOnTheMainThreadAndTheLatestWins() throws Exception {
        MediaGalleryAdapter adapter = adapter(mA, mB);
        GalleryAdapterUpdateCoordinator coordinator = new GalleryAdapterUpdateCoordinator();
        coordinator.updateDataList(adapter, List.of(mB, mC));
        coordinator.updateDataList(adapter, List.of(mC, mD));
        // The background work gets time to finish, but the main looper has not been idled, so
        // nothing has been applied yet.
        Thread.sleep(500);
        // The grid reads the list on the main thread, which has not run yet.
        assertEquals(List.of(mA, mB), adapter.getDataList());
        // waitUntil idles the main looper every 20 ms. Ending at C,D rather than B,C shows the
        // second update wins.
        waitUntil(() -> adapter.getDataList().equals(List.of(mC, mD)));
    }

    private static MediaGalleryAdapter adapter(GalleryObject... items) {
        MediaGalleryAdapter adapter = new MediaGalleryAdapter(RuntimeEnvironment.getApplication(), null, null);
        adapter.getDataList().addAll(List.of(items));
        return adapter;
    }

    private static GalleryObject media(int id) {
        return new MediaObject(id, id, Uri.parse("file:///" + id + ".jpg"), null);
    }
}
