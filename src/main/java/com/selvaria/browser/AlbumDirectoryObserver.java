package com.selvaria.browser;

import android.content.Context;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Watches the distinct buckets and hands the listener a fresh AlbumObject list on every change,
 * reusing the albums of buckets listed before.
 */
public class AlbumDirectoryObserver
{
    public interface DataChangeListener
    {
        void onNewAlbumDetect(List<AlbumObject> albumObjectList);
    }


    private final Repository mRepository;

    private Observer<List<BucketTuple>> mInternalObserver;
    /**
     * Held weakly so this observer does not keep the listener alive; once it is collected, updates
     * are dropped.
     */
    private WeakReference<DataChangeListener> mDataChangeListener;
    private LifecycleOwner mLifecycleOwner;
    private Context mContext;
    /**
     * The albums of the last change by bucket id, reused so that each registers its observers once.
     */
    private Map<Long, AlbumObject> mAlbums = new HashMap<>();

    public AlbumDirectoryObserver(Repository repository, Context context)
    {
        mRepository = repository;
        // The lambda reads mContext and mLifecycleOwner only when it fires, so it can be created
        // before they are set.
        mInternalObserver = createInternalObserver();
        mContext = context;
    }

    public void observe(LifecycleOwner owner, DataChangeListener dataChangeListener)
    {
        // Stored because every AlbumObject built in the callback observes its own queries with
        // this owner.
        mLifecycleOwner = owner;
        mDataChangeListener = new WeakReference<>(dataChangeListener);
        startObserveInternal(owner);
    }

    private void startObserveInternal(LifecycleOwner owner)
    {
        mRepository.getDao().getDistinctAlbumId().observe(owner, mInternalObserver);
    }


    private Observer<List<BucketTuple>> createInternalObserver()
    {
        Observer<List<BucketTuple>> observer = (bucketTuples) ->
        {
            Set<Long> ids = new HashSet<>();//one bucketName may come with several bucketIds, so keep only the first tuple per bucketId
            List<AlbumObject> albumObjectList = new ArrayList<>();
            for(BucketTuple tuple: bucketTuples)
            {
                long bucketId = tuple.mBucketId;
                String bucketName = tuple.mBucketName;
                if(!ids.add(bucketId))//return false if bucketId already in ids
                {
                    continue;
                }
                // Every album gets id 1, so the comparator falls back to ordering them by name.
                AlbumObject album = mAlbums.get(bucketId);
                albumObjectList.add(album != null ? album : new AlbumObject(AlbumsRecyclerAdapter.REGULAR_ALBUM_ID, mLifecycleOwner, mRepository, bucketId, bucketName, mContext));
            }
            mAlbums = new HashMap<>();
            for (AlbumObject album : albumObjectList)
            {
                mAlbums.put(album.getBucketId(), album);
            }
            //Notify the data observer
            if(mDataChangeListener == null)
            {
                return;
            }
            // The albums are still built even when nobody is left to receive them.
            DataChangeListener listener = mDataChangeListener.get();
            if(listener == null)
            {
                return;
            }
            listener.onNewAlbumDetect(albumObjectList);
        };
        return observer;
    }

    public static class BucketTuple
    {
        public long mBucketId;
        public String mBucketName;
    }
}
