package com.selvaria.browser;

import android.os.Handler;
import android.os.Looper;

import androidx.recyclerview.widget.DiffUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class GalleryAdapterUpdateCoordinator {

    private Thread mThread;

    /**
     * Called on the main thread. Each call diffs a copy of the current list on a new thread; the
     * result is applied on the main thread only if no later call or stop came in between, so the
     * list it was diffed against is still the adapter's. mThread tracks only the latest thread.
     */
    public void updateDataList(final GalleryAdapter adapter, final List<GalleryObject> newList) {
        Objects.requireNonNull(adapter);
        Objects.requireNonNull(newList);
        final List<GalleryObject> oldList = new ArrayList<>(adapter.getDataList());
        final Handler handler = new Handler(Looper.getMainLooper());

        mThread = new Thread() {
            @Override
            public void run() {
                DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(
                        new GalleryAdapterDiffCallback(oldList, newList), false
                );
                handler.post(() -> {
                    if (mThread == this) {
                        diffResult.dispatchUpdatesTo(new GalleryAdapterListUpdateCallback(adapter, newList));
                    }
                });
            }
        };
        mThread.start();
    }

    /**
     * Diffs synchronously on the calling thread, which must be the main thread. newList must hold
     * the items the callback describes, because inserts are copied from it.
     */
    public void updateDataList(final GalleryAdapter adapter, final List<GalleryObject> newList, final DiffUtil.Callback callback) {
        Objects.requireNonNull(adapter);
        Objects.requireNonNull(newList);
        Objects.requireNonNull(callback);
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(callback, false);
        diffResult.dispatchUpdatesTo(new GalleryAdapterListUpdateCallback(adapter, newList));
    }

    /**
     * Does nothing if no update has been started or the latest one has ended. Only the latest
     * thread is interrupted, and its result is not applied.
     */
    public void stop() {
        if (!isUpdateOngoing()) {
            return;
        }
        if (mThread != null) {
            mThread.interrupt();
            mThread = null;
        }
    }

    private boolean isUpdateOngoing() {
        if (mThread == null) {
            return false;
        }

        return mThread.isAlive();
    }
}
