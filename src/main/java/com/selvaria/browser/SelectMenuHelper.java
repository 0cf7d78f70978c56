/*
 * Switches a screen between its normal toolbar and a selection toolbar. The constructor finds both
 * toolbars and registers this helper as the adapter's select listener, so the adapter can toggle
 * the toolbars through displaySelectMode while callers use selectAllMedia or deselectAllMedia. The
 * close button hides the selection toolbar and clears the adapter's selection. The toolbar methods
 * need the view references, so they must not run after destroyViewReferences.
 */
package com.selvaria.browser;

import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;

import com.selvaria.leiaframe.R;

import java.util.Objects;

/**
 * This class handles the select mode toolbars for a media gallery.
 */
public class SelectMenuHelper implements MediaSelectListener
{
    private Toolbar mToolbar;
    private Toolbar mSelectToolbar;
    private MediaGalleryAdapter mAdapter;

    public SelectMenuHelper(View parent, MediaGalleryAdapter mediaAdapter)
    {
        mAdapter = mediaAdapter;
        setSelectView(Objects.requireNonNull(parent));
    }

    public void destroyViewReferences()
    {
        mSelectToolbar = null;
        mToolbar = null;
    }

    private void setSelectView(View rootView)
    {
        if (mToolbar == null)
        {
            mToolbar = rootView.findViewById(R.id.albums_media_toolbar);
        }
        mSelectToolbar = rootView.findViewById(R.id.select_toolbar);
        ImageButton clearSelectButton = mSelectToolbar.findViewById(R.id.close_select_all);

        // Registering here lets the adapter show or hide the selection toolbar as items are
        // selected.
        mAdapter.setMediaSelectListener(this);

        clearSelectButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                hideSelectToolBar();
                mAdapter.deselectAllMedia();
            }
        });
    }

    private void hideSelectToolBar()
    {
        mSelectToolbar.setVisibility(View.GONE);
        mToolbar.setVisibility(View.VISIBLE);
    }

    public void selectAllMedia()
    {
        showSelectToolBar();
        mAdapter.selectAllMedia();
    }

    public void deselectAllMedia()
    {
        hideSelectToolBar();
        mAdapter.deselectAllMedia();
    }

    private void showSelectToolBar()
    {
        mSelectToolbar.setVisibility(View.VISIBLE);
        // INVISIBLE rather than GONE keeps the normal toolbar's layout space while the selection
        // toolbar covers it.
        mToolbar.setVisibility(View.INVISIBLE);
    }

    @Override
    public void displaySelectMode(boolean displaySelectMode)
    {
        if (displaySelectMode)
        {
            showSelectToolBar();
        }
        else
        {
            hideSelectToolBar();
        }
    }
}
