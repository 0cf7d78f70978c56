/*
 * Fills the media database from the device media store on a background thread. In FULL mode one
 * fetch replaces the whole table; otherwise chunks of 200 are inserted until the fetcher reports
 * the boundary. stop sets a flag that the loop checks before each fetch, interrupts the thread and
 * blocks until the run loop notifies mReleaseLock. After the loop ends, both listeners run before
 * that notify.
 */
package com.selvaria.browser;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Objects;

public class DatabaseUpdateThread {

    /**
     * Number of rows fetched and inserted per pass in incremental mode.
     */
    private static final int DEFAULT_UPDATE_CHUNK_SIZE = 200;

    /**
     * Held weakly so the update thread does not keep the Context alive; the loop ends once it has
     * been collected.
     */
    private final WeakReference<Context> mContext;

    private final MediaDao mMediaDao;

    private volatile Thread mThread;

    /**
     * Read at the top of every pass, so a stop takes effect only between fetches, not during one.
     */
    private volatile boolean mReadyToReleaseFlag = false;

    /**
     * Monitor shared by stop and the end of run; stop waits on it and run notifies it.
     */
    private final Object mReleaseLock = new Object();

    private final StatusListener mStatusListener;

    public interface StatusListener {
        void onUpdateFinish();
    }

    public DatabaseUpdateThread(Context context, MediaDao mediaDao, StatusListener statusListener) {
        this.mContext = new WeakReference<>(Objects.requireNonNull(context));
        this.mMediaDao = Objects.requireNonNull(mediaDao);
        this.mStatusListener = Objects.requireNonNull(statusListener);
    }

    public void startUpdate(Repository.WorkMode workMode) {
        startUpdate(workMode, null);
    }

    public void startUpdate(Repository.WorkMode workMode, Repository.UpdateListener updateListener) {
        // A full update fetches everything at once (-1), an incremental one works in chunks
        int dataChunkSize = workMode == Repository.WorkMode.FULL ? -1 : DEFAULT_UPDATE_CHUNK_SIZE;
        this.mReadyToReleaseFlag = false;
        // Each call starts a new thread and replaces mThread; a thread started earlier keeps
        // running and only clears mThread if it is still the current one.
        this.mThread = new Thread() {

            public void run() {
                MediaStoreFetcher fetcher = new MediaStoreFetcher(DatabaseUpdateThread.this.mContext);
                int offset = 0;
                boolean finished = false;
                while (true) {
                    if (DatabaseUpdateThread.this.mReadyToReleaseFlag || finished) {
                        break;
                    }
                    Context context = DatabaseUpdateThread.this.mContext.get();
                    if (context == null) {
                        // The thread ends here without running either listener.
                        return;
                    }
                    // In FULL mode dataChunkSize is -1 and offset stays 0, so one call fetches
                    // everything.
                    List<MediaEntity> entities = fetcher.getEntityFromMediaStore(context, offset, dataChunkSize);
                    if (workMode == Repository.WorkMode.FULL) {
                        DatabaseUpdateThread.this.mMediaDao.replaceAll(entities);
                        finished = true;
                    } else {
                        DatabaseUpdateThread.this.mMediaDao.insertList(entities);
                        // Offsets advance 0, 200, 400 and so on; hitBoundary decides from the
                        // context and the new offset whether another chunk remains.
                        offset += dataChunkSize;
                        finished = MediaStoreFetcher.hitBoundary(context, offset);
                    }
                }
                DatabaseUpdateThread.this.mStatusListener.onUpdateFinish();
                if (updateListener != null) {
                    updateListener.onUpdateFinished();
                }
                // Wakes a stop call waiting on mReleaseLock, after both listeners have run. mThread is
                // cleared under the lock, so a stop coming after this notify does not wait for another.
                synchronized (DatabaseUpdateThread.this.mReleaseLock) {
                    if (DatabaseUpdateThread.this.mThread == this) {
                        DatabaseUpdateThread.this.mThread = null;
                    }
                    DatabaseUpdateThread.this.mReleaseLock.notifyAll();
                }
            }
        };
        this.mThread.start();
    }

    public void stop() {
        // Set before taking the lock so the run loop sees it at its next check, even while this
        // call is waiting for the lock.
        this.mReadyToReleaseFlag = true;
        synchronized (this.mReleaseLock) {
            // With no thread, or a finished one, there is nothing to wait for and the call returns
            // at once.
            if (!isUpdateOngoing()) {
                return;
            }
            if (this.mThread != null) {
                this.mThread.interrupt();
            }
            try {
                // wait releases mReleaseLock, so the thread can enter its synchronized block and
                // notify.
                this.mReleaseLock.wait();
            } catch (InterruptedException e) {
                // An interrupt of the calling thread while it waits is turned into an unchecked
                // exception.
                throw new IllegalStateException("Can not release the update thread.");
            }
        }
    }

    public boolean isUpdateOngoing() {
        // mThread is read once into a local because the update thread can set the field to null
        // between the check and the call.
        Thread thread = this.mThread;
        if (thread == null) {
            return false;
        }
        return thread.isAlive();
    }
}
