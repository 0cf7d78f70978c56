/*
 * Shows the media of one album inside the MediaGalleryFragment base, with its own toolbar and
 * title. setAlbumObject must be called before the fragment resumes. Each resume then registers the
 * album's content observer with the base adapter. The back button stops the database observer and
 * hides the fragment, and an empty gallery hides it as well.
 */
package com.selvaria.browser;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.selvaria.leiaframe.R;

public class AlbumsMediaFragment extends MediaGalleryFragment
{
    private AlbumObject mAlbumObject;

    /**
     * Keeps a title set before the toolbar exists, so setupToolBar can apply it later.
     */
    private String mDirectoryName = "";


    @Override
    public View inflateFragmentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.browser_media_subfragment, container, false);
        // Keeps the parent container passed to the inflate; onDestroyView clears it.
        mViewGroup = container;
        return view;
    }

    private View mViewGroup;//host view

    @Override
    public void setParameter(Repository repository, FullscreenFragmentDisplayer displayer, DisplayTabLayoutListener listener)
    {
        // The listener argument is dropped, and the base always receives null.
        super.setParameter(repository, displayer, null);
    }

   @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        mViewGroup = null;
    }

    @Override
    protected void setupToolBar(View fragmentView, int toolbarID)
    {
        // The toolbarID argument is ignored; getToolBarID is used instead.
        super.setupToolBar(fragmentView, getToolBarID());
        mToolbar = fragmentView.findViewById(R.id.albums_media_toolbar);
        // Blanks the default title; the album name goes into the toolbar's own text view through
        // setTitle.
        mToolbar.setTitle("");
        ((AppCompatActivity)getActivity()).setSupportActionBar(mToolbar);

        // Applies a title stored by setAlbumObject before the view existed.
        setTitle(mDirectoryName);

        //Setup onclick listener
        ImageButton go_back = mToolbar.findViewById(R.id.albums_media_toolbar_back);
        go_back.setOnClickListener((view) ->
        {
            // The observer may not exist yet, so it is stopped only when set.
            if (mDatabaseObserver != null)
            {
                mDatabaseObserver.stop();
            }
            mFullscreenDisplayer.hideFullscreenFragment(this, true);
        });
        setHasOptionsMenu(true);
    }

    public void setTitle(String title)
    {
        mDirectoryName = title;

        // Before setupToolBar runs, only mDirectoryName is stored.
        if(mToolbar == null)
        {
            return;
        }
        TextView leiaTextView = mToolbar.findViewById(R.id.albums_media_toolbar_title);
        if (leiaTextView != null)
        {
            leiaTextView.setText(
                    title
            );
        }
    }

    public void setAlbumObject(AlbumObject albumObject)
    {
        mAlbumObject = albumObject;
        // A null albumObject throws here.
        setTitle(mAlbumObject.getName());
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (mAlbumObject == null)
        {
            throw new IllegalStateException("Need to call setAlbumObject to pass in a validate AlbumObject.");
        }
        // Runs on every resume, not only the first, with the base adapter as the listener.
        mAlbumObject.observeAlbumContent(getViewLifecycleOwner(), mAdapter);
    }

    @Override
    public void onGalleryEmpty()
    {
        // An album that has no media left closes this screen.
        mFullscreenDisplayer.hideFullscreenFragment(this, true);
    }

    @Override
    protected int getMenuID()
    {
        return R.menu.filebrowser2_album_menu;
    }

    @Override
    protected int getRecyclerViewID()
    {
        return R.id.filebrowser2_albums_recyclerview;
    }

    @Override
    public int getToolBarID()
    {
        return R.id.albums_media_toolbar;
    }
}
