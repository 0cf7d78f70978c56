/*
 * Watches the stored media rows for the Camera and Pictures directories and turns each emitted
 * list into gallery objects with ConvertGalleryObjectListTask. When a conversion finishes, the
 * result goes to the DataChangeListener as empty data, a full load, an initial load or an appended
 * chunk, depending on the repository work mode and the size of the previous result. The most
 * recent HeaderObject is carried from one conversion into the next. observe must be called before
 * results can be delivered, since it sets the listener.
 */
package com.selvaria.browser;

import android.content.Context;
import android.os.AsyncTask;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;

import java.util.List;

import timber.log.Timber;

public class DatabaseObserver implements ConvertGalleryObjectListTask.ConvertProgressListener {

    /**
     * Directory names passed to getStoredMediaObject both when observing and when removing the
     * observer.
     */
    private static final String[] directories = new String[]{"Camera", "Pictures"};

    private HeaderObject mHeaderObject;

    private DataChangeListener mDataChangeListener;

    /**
     * Size of the last list delivered in INCREMENTAL mode; 0 means nothing has been delivered
     * since observe.
     */
    private int mLastChunkSize = 0;

    private Context mContext;

    private Repository mRepository;

    protected MediaDao mMediaDao;

    protected Observer<List<MediaEntity>> mInternalObserver;

    public interface DataChangeListener {
        void loadAfter(List<GalleryObject> galleryObjectList);

        void loadAll(List<GalleryObject> galleryObjectList);

        void loadInitial(List<GalleryObject> galleryObjectList);

        void onEmptyData();
    }

    public DatabaseObserver(Repository repository, Context context) {
        this.mContext = context;
        this.mRepository = repository;
        this.mMediaDao = repository.getDao();
        this.mInternalObserver = createInternalObserver(this);
    }

    private Observer<List<MediaEntity>> createInternalObserver(ConvertGalleryObjectListTask.ConvertProgressListener listener) {
        // Each emission starts a new conversion on the shared thread pool, passing the header held
        // at that moment, so several conversions can run at once and finish in any order.
        return list -> new ConvertGalleryObjectListTask(list, DatabaseObserver.this.mHeaderObject, listener, DatabaseObserver.this.mContext).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void observe(LifecycleOwner lifecycleOwner, DataChangeListener listener) {
        // Resetting the size means the first result after a new observe call is delivered with
        // loadInitial.
        this.mLastChunkSize = 0;
        this.mDataChangeListener = listener;
        startObserveInternal(lifecycleOwner);
    }

    public void stop() {
        if (this.mMediaDao == null) {
            Timber.d("Trying to stop an invalid observer.");
        } else {
            // Removes the internal observer from the LiveData returned for the same directories.
            this.mMediaDao.getStoredMediaObject(directories).removeObserver(this.mInternalObserver);
        }
    }

    @Override
    public void onConvertFinish(List<GalleryObject> galleryObjectList, HeaderObject headerObject) {
        // The header from the finished task is stored so the next conversion starts from it.
        this.mHeaderObject = headerObject;
        if (galleryObjectList.size() == 0) {
            this.mDataChangeListener.onEmptyData();
            return;
        } else if (this.mRepository.getWorkMode() != Repository.WorkMode.INCREMENTAL) {
            this.mDataChangeListener.loadAll(galleryObjectList);
            return;
        } else if (this.mLastChunkSize == 0 || galleryObjectList.size() < this.mLastChunkSize) {
            // A list shorter than the last one (after a deletion, or an older conversion finishing
            // late) has no added part, so it is loaded anew.
            this.mDataChangeListener.loadInitial(galleryObjectList);
        } else {
            // Only the part added since the last chunk is delivered
            this.mDataChangeListener.loadAfter(galleryObjectList.subList(this.mLastChunkSize, galleryObjectList.size()));
        }
        // Example: after a list of 250, a new list of 400 delivers items 250 to 399 (150 items)
        // through loadAfter, and 400 becomes the new baseline.
        this.mLastChunkSize = galleryObjectList.size();
    }

    protected void startObserveInternal(LifecycleOwner lifecycleOwner) {
        this.mMediaDao.getStoredMediaObject(directories).observe(lifecycleOwner, this.mInternalObserver);
    }


}
