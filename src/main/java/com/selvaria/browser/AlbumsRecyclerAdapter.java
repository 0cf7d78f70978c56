/*
 * Holds the album grid's rows. Row 0 is always the "All Images" entry created in the constructor,
 * and the bucket albums follow it. AlbumDirectoryObserver delivers each new album list, which is
 * sorted and placed behind the kept first entry, and then every row is rebound. Taps from the
 * holders are forwarded to the listener passed in, and the grid's span lookup reads the same list.
 */
package com.selvaria.browser;

import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.GridLayoutManager;

import java.util.ArrayList;
import java.util.List;

public class AlbumsRecyclerAdapter extends GalleryAdapter implements ThumbnailClickListener, HeaderClickListener, AlbumDirectoryObserver.DataChangeListener
{
    /**
     * Id shared by every bucket album, so AlbumsDirectoryComparator falls back to name order among
     * them.
     */
    public static final int REGULAR_ALBUM_ID = 1;
    private static final int ALL_IMAGES_ALBUM_ID = 0;
    private final Context mContext;
    private final ThumbnailClickListener mListener;
    private List<GalleryObject> mDirectoryList = new ArrayList<>();
    private GalleryAdapterUpdateCoordinator mGalleryAdapterUpdateCoordinator = new GalleryAdapterUpdateCoordinator();

    private static final int MEDIA_SPANSIZE = 1;
    private static final int DATE_SPANSIZE = 3;

    public AlbumsRecyclerAdapter(Context context, ThumbnailClickListener listener, LifecycleOwner lifecycleOwner, Repository repository)
    {
        mContext = context;
        mListener = listener;
        // The first entry is created once here and carried into every later list by
        // onNewAlbumDetect.
        mDirectoryList.add(new AllImagesAlbumObject(ALL_IMAGES_ALBUM_ID, lifecycleOwner, repository, mContext));//put "All images" into albums as first index
    }

    @NonNull
    @Override
    public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        // There is one view type, so every row gets an album thumbnail holder.
        return AlbumsThumbnailViewHolder.createViewHolder(mContext, parent, this);
    }

    @Override
    public void onViewRecycled(@NonNull BaseViewHolder holder)
    {
        super.onViewRecycled(holder);
        // Lets the holder detach from its album's status listener before the holder is reused.
        holder.recycle();
    }

    @Override
    public void onBindViewHolder(@NonNull BaseViewHolder holder, int position)
    {
        holder.bindData(mDirectoryList.get(position), position);
    }

    final public void setGridLayoutManager(GridLayoutManager gridLayoutManager)
    {
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup()
        {
            @Override
            public int getSpanSize(int position)
            {
                GalleryObject galleryObject = mDirectoryList.get(position);
                // Example: with 3 columns, an ALBUM_OBJECT takes 1 cell, so three share a row, and
                // any other type spans all 3.
                return galleryObject.getType() == GalleryObject.GalleryObjectType.ALBUM_OBJECT ? MEDIA_SPANSIZE : DATE_SPANSIZE;
            }
        });
    }

    @Override
    public boolean onThumbnailClicked(GalleryObject object, int position)
    {
        // Taps are passed on unchanged, and the result comes from the outer listener.
        return mListener.onThumbnailClicked(object, position);
    }

    @Override
    public void onHeaderClicked(HeaderObject headerObject, int position)
    {
        //do nothing here
    }

    @Override
    public int getItemCount()
    {
        return mDirectoryList.size();
    }

    @Override
    public List<GalleryObject> getDataList()
    {
        return mDirectoryList;
    }

    @Override
    public void onNewAlbumDetect(List<AlbumObject> albumObjectList)
    {
        //Sort the data list
        List<GalleryObject> newAlbumList = new ArrayList<>(albumObjectList);
        // Example: albums named "b", "A" and "c", all with REGULAR_ALBUM_ID, sort to A, b, c. The
        // kept entry then goes in front, giving All Images, A, b, c.
        newAlbumList.sort(new AlbumsDirectoryComparator());
        // Relies on mDirectoryList never being empty, which the constructor ensures.
        newAlbumList.add(0, mDirectoryList.get(0));//keep the "All images" entry of the old list as first element
        // A new list replaces the old one rather than being edited in place, and the call below
        // rebinds every row.
        mDirectoryList = newAlbumList;
        //Notify adapter that all the dataset changed
        notifyDataSetChanged();
    }
}
