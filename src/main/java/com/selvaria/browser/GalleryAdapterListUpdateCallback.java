package com.selvaria.browser;

import androidx.recyclerview.widget.ListUpdateCallback;

import java.util.List;

/**
 * Implementation of utility class designed to sync a ViewAdapter with the List<GalleryObject>
 * it displays.
 */
public class GalleryAdapterListUpdateCallback implements ListUpdateCallback {

    private final GalleryAdapter mAdapter;

    // The target list whose contents are copied into the adapter's data list.
    private final List<GalleryObject> mNewList;

    public GalleryAdapterListUpdateCallback(GalleryAdapter adapter, List<GalleryObject> newList) {
        mAdapter = adapter;
        mNewList = newList;
    }

    /**
     * Runs on the main thread: the adapter list is changed and notified at once. DiffUtil
     * dispatches from the end of the list backward without moves, so everything after position
     * already is the new list's tail, and the inserted items are the new ones just before it.
     */
    @Override
    public void onInserted(int position, int count) {
        List<GalleryObject> oldList = mAdapter.getDataList();
        int start = mNewList.size() - (oldList.size() - position) - count;
        oldList.addAll(position, mNewList.subList(start, start + count));
        mAdapter.notifyItemRangeInserted(position, count);

    }

    @Override
    public void onRemoved(int position, int count) {
        List<GalleryObject> oldList = mAdapter.getDataList();
        // Removing at the same index count times drops a contiguous range, because each removal
        // shifts the next item into that slot.
        for (int i = 0; i < count; i++) {
            oldList.remove(position);
        }
        mAdapter.notifyItemRangeRemoved(position, count);
    }

    @Override
    public void onMoved(int fromPosition, int toPosition) {
        List<GalleryObject> oldList = mAdapter.getDataList();
        GalleryObject oldElement = oldList.get(fromPosition);
        // Items between the two positions slide one step toward fromPosition, and the moved item
        // lands at toPosition. Moving 1 to 3 in [a,b,c,d] gives [a,c,d,b].
        int increment = (fromPosition < toPosition) ? 1 : -1;
        for (int i = fromPosition; i != toPosition; i += increment) {
            oldList.set(i, oldList.get(i + increment));
        }
        oldList.set(toPosition, oldElement);
        mAdapter.notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public void onChanged(int position, int count, Object payload) {
        // Reached only if a callback reports changed contents. A caller-supplied DiffUtil.Callback
        // in updateDataList can do that.
        throw new IllegalStateException("GalleryObject content has been changed unexpectedly!");
    }
}
