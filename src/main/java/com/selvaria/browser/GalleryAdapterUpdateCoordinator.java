package com.selvaria.browser;

import androidx.recyclerview.widget.DiffUtil;

import java.util.List;
import java.util.Objects;

public class GalleryAdapterUpdateCoordinator {

    private Thread mThread;

    /**
     * Each call diffs on a new thread without waiting for earlier ones. mThread tracks only the
     * latest thread.
     */
    public void updateDataList(final GalleryAdapter adapter, final List<GalleryObject> newList) {
        Objects.requireNonNull(adapter);
        Objects.requireNonNull(newList);

        mThread = new Thread() {
            @Override
            public void run() {
                List<GalleryObject> oldList = adapter.getDataList();

                DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(
                        new GalleryAdapterDiffCallback(oldList, newList)
                );
                diffResult.dispatchUpdatesTo(new GalleryAdapterListUpdateCallback(adapter, newList));
            }
        };
        mThread.start();
    }

    /**
     * Diffs synchronously on the calling thread. newList must hold the items the callback
     * describes, because inserts are copied from it.
     */
    public void updateDataList(final GalleryAdapter adapter, final List<GalleryObject> newList, final DiffUtil.Callback callback) {
        Objects.requireNonNull(adapter);
        Objects.requireNonNull(newList);
        Objects.requireNonNull(callback);
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(callback);
        diffResult.dispatchUpdatesTo(new GalleryAdapterListUpdateCallback(adapter, newList));
    }

    /**
     * Does nothing if no update has been started or the latest one has ended. Only the latest
     * thread is interrupted.
     */
    public void stop() {
        if (!isUpdateOngoing()) {
            return;
        }
        if (mThread != null) {
            mThread.interrupt();
        }
    }

    private boolean isUpdateOngoing() {
        if (mThread == null) {
            return false;
        }

        return mThread.isAlive();
    }
}
