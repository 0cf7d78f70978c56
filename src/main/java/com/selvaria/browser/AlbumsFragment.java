/*
 * Shows the grid of albums and opens one album full screen when it is tapped. setParameter must
 * supply the repository before the view is created; without it the fragment pops itself off the
 * back stack. The view builds an adapter on a three-column grid, and an AlbumDirectoryObserver
 * bound to the view lifecycle pushes each new album list into that adapter. Taps arrive back here
 * through the adapter, are debounced, and hand the album to a new AlbumsMediaFragment.
 */
package com.selvaria.browser;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.selvaria.depthview.LeiaTextView;
import com.selvaria.leiaframe.R;

public class AlbumsFragment extends Fragment implements ThumbnailClickListener
{
    public static final int CREATE_NEW_CASE = -1;

    //debounce window
    public static final long CLICK_TIMEOUT_THRESHOLD = 500;
    /**
     * Time of the last accepted tap, in milliseconds. Starting at 0 lets the first tap pass the
     * debounce check.
     */
    private long mLastAlbumPress = 0L;

    private Repository mRepository;
    private FullscreenFragmentDisplayer mFullscreenDisplayer;
    private AlbumDirectoryObserver mAlbumDirectoryObserver;
    private RecyclerView mRecyclerView;

    /**
     * Must be called before onCreateView; the fragment reads both values when it builds its view
     * and opens albums.
     */
    public void setParameter(Repository repository, FullscreenFragmentDisplayer fullscreenDisplayer)
    {
        mRepository = repository;
        mFullscreenDisplayer = fullscreenDisplayer;
    }
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        //Inflate the layout
        View view = inflater.inflate(R.layout.browser_albums_subfragment, container, false);

        mRecyclerView = view.findViewById(R.id.filebrowser2_albums_recyclerview);

        //setup toolbar
        setupToolbar(view);

        //Prepare the repository
        if(mRepository == null)
        {
            // popBackStack is asynchronous, so returning null leaves the fragment without a view
            // until the pop runs.
            getActivity().getSupportFragmentManager().popBackStack();
            return null;
        }
        // The application context is passed on to every AlbumObject the observer builds, so none
        // of them keeps a reference to the activity.
        Context appContext = requireContext().getApplicationContext();
        mAlbumDirectoryObserver = new AlbumDirectoryObserver(mRepository, appContext);

        //Setup gallery
        setupAlbumsGallery(view);

        return view;
    }

    @Override
    public boolean onThumbnailClicked(GalleryObject galleryObject, int position)
    {
        /*
         * debounce
         * do nothing if an album is clicked again within the timeout
         */
        final long now = System.currentTimeMillis();
        // Example: a tap at 1200 ms after one accepted at 1000 ms gives 200 < 500 and is dropped.
        // A tap at 1600 ms passes and becomes the new reference.
        if (now - mLastAlbumPress < CLICK_TIMEOUT_THRESHOLD)
        {
            return false;
        }
        mLastAlbumPress = now;


        final AlbumObject thumbnailGalleryObject = (AlbumObject) galleryObject;
        AlbumsMediaFragment albumMediaFragment = new AlbumsMediaFragment();
        albumMediaFragment.setParameter(mRepository, mFullscreenDisplayer,null);
        // Must come before the fragment is shown, because AlbumsMediaFragment.onResume throws if
        // no album was set.
        albumMediaFragment.setAlbumObject(thumbnailGalleryObject);
        mFullscreenDisplayer.showFullscreenFragment(albumMediaFragment);
        return false;
    }

    //Private Helpers
    private void setupToolbar(View fragmentView)
    {
        //Setup Toolbar
        Toolbar toolbar = fragmentView.findViewById(R.id.filebrowser2_albums_toolbar);
        // Without this toolbar in the layout, the activity's current action bar is kept and must
        // exist for the call below.
        if(toolbar != null)
        {
            ((AppCompatActivity) requireActivity()).setSupportActionBar(toolbar);
        }
        setHasOptionsMenu(true);
        ((AppCompatActivity) requireActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);

        //set title Name
        LeiaTextView toolbarTitle = fragmentView.findViewById(R.id.albums_subfragment_toolbar_title);
        toolbarTitle.setText(fragmentView.getContext().getString(R.string.albums));
    }

    private void setupAlbumsGallery(View fragmentView)
    {
        Context context = fragmentView.getContext();

        //Create Adapter
        AlbumsRecyclerAdapter adapter = new AlbumsRecyclerAdapter(context, this, getViewLifecycleOwner(), mRepository);
        mRecyclerView.setAdapter(adapter);
        //register adapter and layout manager
        GridLayoutManagerFix layoutManager = new GridLayoutManagerFix(context, 3);
        mRecyclerView.setLayoutManager(layoutManager);
        // Installs the adapter's span lookup on this manager, so an album cell takes one of the
        // three columns and any other item type takes the whole row.
        adapter.setGridLayoutManager(layoutManager);

        // The adapter is the listener. The observer holds it only weakly, and the RecyclerView
        // keeps it reachable; observation ends with the view lifecycle.
        mAlbumDirectoryObserver.observe(getViewLifecycleOwner(), adapter);
    }

    public Repository getRepository()
    {
        return mRepository;
    }

}
