/*
 * Lists the images chosen for the screensaver in a grid, with buttons to add more through
 * FileBrowserActivity, start a slideshow dialog, or delete marked images. SelectedImageViewModel
 * feeds it two LiveData streams. The stored image list fills the adapter and toggles the empty
 * text and the slideshow button. The selectable flag switches the buttons between delete mode and
 * add-and-slideshow mode. Thumbnail taps toggle images in the view model's delete list, and Back
 * first clears that list before leaving the activity.
 */
package com.selvaria.holopixscreensaver;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selvaria.android.lights.LeiaDisplayManager;
import com.selvaria.android.lights.LeiaSDK;
import com.selvaria.browser.GalleryObject;
import com.selvaria.browser.ThumbnailClickListener;
import com.selvaria.selectedimage.SelectedImageAdapter;
import com.selvaria.selectedimage.SelectedImageViewModel;
import com.selvaria.selectedimage.SlideshowDialogFragment;
import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.crashes.Crashes;
import com.microsoft.appcenter.distribute.Distribute;

public class ImageListActivity extends AppCompatActivity
        implements ThumbnailClickListener {

    /**
     * Up to 60 off-screen item views stay in the RecyclerView's cache, so scrolling back to them
     * does not rebind them.
     */
    private static final int CACHE_SIZE = 60;
    private SelectedImageViewModel mSelectedImageViewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so that the inflated views
        // take it.
        setTheme(R.style.FilebrowserTheme);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_image_list);

        // App Center analytics, crash reporting and distribution are started with the application
        // before any of the views are bound.
        AppCenter.start(getApplication(), "<APP_CENTER_APP_SECRET>",
                Analytics.class, Crashes.class, Distribute.class);

        // The 2D backlight mode is requested here and again in onResume, each time only when a
        // display manager is returned.
        LeiaDisplayManager leiaDisplayManager = LeiaSDK.getDisplayManager(this);
        if (leiaDisplayManager != null) {
            leiaDisplayManager.requestBacklightMode(LeiaDisplayManager.BacklightMode.MODE_2D);
        }

        ViewModelProvider.Factory factory =
                new ViewModelProvider.AndroidViewModelFactory(getApplication());

        // The provider is scoped to this activity, so the same view model, and with it the delete
        // list, survives configuration changes that recreate the activity.
        mSelectedImageViewModel = new ViewModelProvider(this, factory)
                .get(SelectedImageViewModel.class);

        RecyclerView selectedImageRecyclerView =
                findViewById(R.id.selected_image_recycler_view);

        selectedImageRecyclerView.setItemViewCacheSize(CACHE_SIZE);

        final SelectedImageAdapter selectedImageAdapter =
                new SelectedImageAdapter(this, this, mSelectedImageViewModel.getDeleteList());

        selectedImageRecyclerView.setAdapter(selectedImageAdapter);

        boolean isPortrait =
                getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        // The grid has three columns in portrait and five otherwise; the orientation is read only
        // at creation.
        GridLayoutManager selectedImageGridLayoutManager = new GridLayoutManager(
                this,
                isPortrait ? 3 : 5
        );
        selectedImageRecyclerView.setLayoutManager(selectedImageGridLayoutManager);

        TextView noImagesTextView = findViewById(R.id.tv_empty);

        final Button addImageButton = findViewById(R.id.add_images_btn);
        addImageButton.setOnClickListener(v ->
                startActivity(new Intent(ImageListActivity.this, FileBrowserActivity.class)));
        final Button startSlideshowButton = findViewById(R.id.start_slideshow_btn);
        startSlideshowButton.setOnClickListener(v -> {
            // A tap on an empty list does nothing; the observer below also disables the button
            // whenever the list is empty.
            if (selectedImageAdapter.getItemCount() != 0) {
                showEditDialog();
            }
        });

        mSelectedImageViewModel.getAllPosts().observe(
                this,
                selectedImageObjects -> {
                    // An empty list disables the slideshow button and shows the empty text, while
                    // any image hides the text and enables the button. The adapter receives the
                    // list in both cases, so deleting the last image empties the grid.
                    if (selectedImageObjects.size() > 0) {
                        noImagesTextView.setVisibility(View.GONE);
                        startSlideshowButton.setEnabled(true);
                    } else {
                        startSlideshowButton.setEnabled(false);
                        noImagesTextView.setVisibility(View.VISIBLE);

                    }
                    selectedImageAdapter.setData(selectedImageObjects);
                }
        );

        final Button deleteImagesButton = findViewById(R.id.delete_image_btn);
        deleteImagesButton.setOnClickListener(v ->
                mSelectedImageViewModel.deletePosts());

        // While selectable is true, only the delete button is visible. When it is false, the add
        // and slideshow buttons return and the delete button is hidden.
        mSelectedImageViewModel.isSelectable().observe(this, selected -> {
            selectedImageAdapter.setSelectable(selected);
            if (selected) {
                deleteImagesButton.setVisibility(View.VISIBLE);
                addImageButton.setVisibility(View.GONE);
                startSlideshowButton.setVisibility(View.GONE);
            } else {
                deleteImagesButton.setVisibility(View.GONE);
                addImageButton.setVisibility(View.VISIBLE);
                startSlideshowButton.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public boolean onThumbnailClicked(GalleryObject galleryObject, int index) {
        // Every tap toggles the image in or out of the delete list; the index is not used, and
        // true is always returned.
        mSelectedImageViewModel.toggleDeleteList(galleryObject);
        return true;
    }

    @Override
    public void onBackPressed() {
        // With images marked, Back only empties the delete list and the activity stays open; with
        // nothing marked it leaves as usual.
        if (mSelectedImageViewModel.getDeleteList().size() > 0) {
            mSelectedImageViewModel.clearDeleteList();
        } else {
            super.onBackPressed();
        }
    }

    private void showEditDialog() {
        FragmentManager fm = getSupportFragmentManager();

        SlideshowDialogFragment fragment = new SlideshowDialogFragment();
        fragment.show(fm, "TAG_SLIDE_SHOW_DIALOG_FRAGMENT");
    }

    @Override
    protected void onResume() {
        super.onResume();

        LeiaDisplayManager leiaDisplayManager = LeiaSDK.getDisplayManager(this);
        if (leiaDisplayManager != null) {
            // The 2D backlight mode is requested again on every return to the foreground.
            leiaDisplayManager.requestBacklightMode(LeiaDisplayManager.BacklightMode.MODE_2D);
        }
    }
}
