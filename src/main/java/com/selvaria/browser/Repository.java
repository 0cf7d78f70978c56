package com.selvaria.browser;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/** Handles scanning of the media store for media files. */
public class Repository implements DatabaseUpdateThread.StatusListener {

    private final MediaDao mMediaDao;
    private final MediaStoreObserver mMediaStoreObserver;
    private DatabaseUpdateThread mDatabaseUpdateThread;
    private WorkMode mWorkMode = WorkMode.IDLE;
    private final LifecycleOwner mLifecycleOwner;
    public interface UpdateListener {
        /** Called once full or incremental operation is finished. */
        void onUpdateFinished();
    }

    /**
     * The activity serves as both the context and the lifecycle owner. Store changes reported by
     * MediaStoreObserver call startUpdate without a listener.
     */
    public Repository(AppCompatActivity lifecycleOwner) {
        mLifecycleOwner = lifecycleOwner;
        MediaRoomDatabase db = MediaRoomDatabase.getDatabase(lifecycleOwner);
        mMediaDao = db.mediaDao();
        mDatabaseUpdateThread = new DatabaseUpdateThread(lifecycleOwner, mMediaDao, this);
        mMediaStoreObserver = new MediaStoreObserver(new Handler(), lifecycleOwner, this::startUpdate);
    }
    /**
     * No listener is notified when this update finishes.
     */
    public void startUpdate() {
        startUpdate(null);
    }
    /** Does nothing if an update is already ongoing. */
    public void startUpdate(UpdateListener updateListener) {
        if (mDatabaseUpdateThread.isUpdateOngoing()) {
            return;
        }
        determineWorkMode(updateListener);
    }

    public void stopUpdate() {
        mDatabaseUpdateThread.stop();
    }

    public final WorkMode getWorkMode() {
        return mWorkMode;
    }

    public final MediaDao getDao() {
        return mMediaDao;
    }

    /** Closes already opened resources. */
    public final void destroy() {
        mDatabaseUpdateThread.stop();
        mMediaStoreObserver.destroy();
    }

    public void deleteSelectedGalleryObject(
            Context context,
            final List<GalleryObject> galleryObjects,
            CompletableFuture<Void> deleteFuture
    ) {
        new DeleteMediaTask(context, galleryObjects, deleteFuture, getDao())
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // Checks if the stored media list is empty or not. If it is empty, we start an incremental
    // operation, otherwise we start a full operation.
    private void determineWorkMode(UpdateListener updateListener) {

        // LiveData.observe must be called on the main thread. The observer fires only while the
        // owner is at least STARTED, so the update begins once the activity is started.
        LiveData<List<MediaEntity>> mediaEntityList = mMediaDao.getStoredMediaObject();
        // The observer removes itself after the first result.
        Observer<List<MediaEntity>> mediaEntityListObserver = new Observer<List<MediaEntity>>() {
            @Override
            public void onChanged(List<MediaEntity> mediaEntities) {

                if (mediaEntities.size() == 0) {
                    mWorkMode = WorkMode.INCREMENTAL;
                } else {
                    mWorkMode = WorkMode.FULL;
                }

                // The mode is set before the update starts, so getWorkMode reflects it for the
                // whole run.
                mDatabaseUpdateThread.startUpdate(mWorkMode, updateListener);
                // Removing the observer here means later database changes do not start further
                // updates.
                mediaEntityList.removeObserver(this);
            }
        };

        mediaEntityList.observe(mLifecycleOwner, mediaEntityListObserver);
    }

    // Update work mode back to idle for next incremental or full scan
    @Override
    public void onUpdateFinish() {
        mWorkMode = WorkMode.IDLE;
    }

    public enum WorkMode {
        INCREMENTAL,
        FULL,
        /** Not currently doing anything. */
        IDLE
    }
}
