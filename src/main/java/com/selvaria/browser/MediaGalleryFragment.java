/*
 * Base fragment for a media gallery screen: subclasses supply the layout, toolbar, grid and menu
 * IDs, and this class wires a MediaGalleryAdapter into a three-column grid. onCreateView builds
 * the toolbar and the adapter, and onViewCreated then hooks the add button and select menu to that
 * adapter, so the adapter must exist before either runs. setParameter has to be called before the
 * view is created, because the adapter captures the tab layout listener when it is built. The add
 * button saves the checked media URIs to the Room database and then finishes the host activity.
 */
package com.selvaria.browser;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selvaria.leiaframe.R;
import com.selvaria.selectedimage.SelectedImageObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class MediaGalleryFragment extends Fragment implements
        MediaGalleryAdapter.EmptyGalleryListener {
    private static final int SPAN_COUNT = 3;
    /**
     * Number of off-screen item views the RecyclerView keeps before recycling them.
     */
    private static final int CACHE_SIZE = 60;
    private Context mContext;
    protected MediaGalleryAdapter mAdapter;
    protected FullscreenFragmentDisplayer mFullscreenDisplayer;
    protected DatabaseObserver mDatabaseObserver;
    protected RecyclerView mRecyclerView;
    protected Repository mRepository;
    protected Toolbar mToolbar;
    private DisplayTabLayoutListener mDisplayTabLayoutListener;
    /**
     * Set by the adapter's bottom navigation callback to the adapter's own selection list, so it
     * tracks later selection changes; null until that first callback and again after the view is
     * destroyed.
     */
    private List<GalleryObject> mCheckedGalleryList = null;
    private SelectMenuHelper mSelectMenuHelper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View fragmentView = inflateFragmentView(inflater, container, savedInstanceState);
        setupViews(fragmentView);
        return fragmentView;
    }

    /**
     * Does nothing by default; subclasses may override it to react to an empty gallery.
     */
    @Override
    public void onGalleryEmpty() {
    }

    public void setParameter(
            Repository repository,
            FullscreenFragmentDisplayer displayer,
            DisplayTabLayoutListener tabLayoutListener
    ) {
        mRepository = repository;
        mFullscreenDisplayer = displayer;
        mDisplayTabLayoutListener = tabLayoutListener;
    }

    /**
     * Releases view-bound references and the adapter, which the next view replaces.
     * mSelectMenuHelper is created in onViewCreated, so it is set by now.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mSelectMenuHelper.destroyViewReferences();
        destroyReferences();
        // The adapter is detached before it is destroyed, so the grid stops binding rows while the
        // adapter's listener and coordinator are released.
        mRecyclerView.setAdapter(null);
        mAdapter.destroy();
        mRecyclerView = null;
        ((AppCompatActivity) getActivity()).setSupportActionBar(null);
        mToolbar = null;
    }

    private void destroyReferences() {
        if (Objects.nonNull(mCheckedGalleryList)) {
            // Clearing here empties the adapter's selection list too, since this field holds that
            // same list object.
            mCheckedGalleryList.clear();
            mCheckedGalleryList = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mAdapter.destroy();
    }

    private void setupViews(View fragmentView) {
        setupToolBar(fragmentView, getToolBarID());
        setupRecyclerView(fragmentView, getRecyclerViewID());
    }

    /**
     * The options menu is enabled even if the layout has no toolbar with the given ID, in which
     * case the support action bar is left unchanged.
     */
    protected void setupToolBar(View fragmentView, int toolBarID) {
        mToolbar = fragmentView.findViewById(toolBarID);
        if (Objects.nonNull(mToolbar)) {
            ((AppCompatActivity) getActivity()).setSupportActionBar(mToolbar);
        }
        setHasOptionsMenu(true);
    }

    private void setupRecyclerView(View fragmentView, int recyclerViewID) {
        mContext = fragmentView.getContext();
        mAdapter = new MediaGalleryAdapter(mContext, mDisplayTabLayoutListener, this);
        mRecyclerView = fragmentView.findViewById(recyclerViewID);
        mRecyclerView.setItemViewCacheSize(CACHE_SIZE);
        mRecyclerView.setAdapter(mAdapter);
        GridLayoutManager layoutManager = new GridLayoutManager(mContext, SPAN_COUNT);
        mRecyclerView.setLayoutManager(layoutManager);
        mAdapter.setGridLayoutManager(layoutManager);
        // Loads are observed only if a DatabaseObserver was assigned before the view was built.
        // The view lifecycle owner ties the observation to this view, so each new view registers
        // its own adapter.
        if (Objects.nonNull(mDatabaseObserver)) {
            mDatabaseObserver.observe(getViewLifecycleOwner(), mAdapter);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupAddButtonView(view);
        setupSelectMenuSupport(view);
    }

    private void setupSelectMenuSupport(View view) {
        mSelectMenuHelper = new SelectMenuHelper(view, mAdapter);
    }

    /**
     * The button becomes visible only when the callback below runs with true, and that callback
     * assigns mCheckedGalleryList first, so the click handler reads a list set by the adapter.
     */
    private void setupAddButtonView(View view) {
        Button addButton = view.findViewById(R.id.btn_add_images);
        // shows the add button while select mode is on and keeps the checked objects
        mAdapter.setBottomNavListener((isVisible, galleryObjectList) -> {
            mCheckedGalleryList = galleryObjectList;
            if (isVisible) {
                addButton.setVisibility(View.VISIBLE);
            } else {
                addButton.setVisibility(View.GONE);
            }
        });

        addButton.setOnClickListener(view1 -> {
            List<SelectedImageObject> dataList = new ArrayList<>();
            // Headers and media without a URI are skipped; only media URIs become
            // SelectedImageObject rows.
            for (int i = 0; i < mCheckedGalleryList.size(); i++) {
                if (!(mCheckedGalleryList.get(i) instanceof MediaObject)) {
                    continue;
                }
                MediaObject mediaObject = (MediaObject) mCheckedGalleryList.get(i);
                if (Objects.isNull(mediaObject.getUri())) {
                    continue;
                }
                dataList.add(new SelectedImageObject(mediaObject.getUri()));
            }
            // Room writes run off the main thread. The activity check returns early if the fragment
            // has detached meanwhile. The activity finishes only after the save. The executor's
            // thread ends once the save is done.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(() -> {
                Activity activity = getActivity();
                if (Objects.isNull(activity)) {
                    return;
                }
                MediaRoomDatabase.getDatabase(activity).selectedImagePathDao()
                        .saveAll(dataList);
                activity.finish();
            });
            executor.shutdown();
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(getMenuID(), menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int itemId = item.getItemId();
        // The select menu item enables select mode through the helper; every other item is
        // reported as unhandled.
        if (itemId == R.id.filebrowser2_albums_menu_select) {
            mSelectMenuHelper.selectAllMedia();
            return true;
        }
        return false;
    }

    /**
     * Subclass-supplied resource IDs and view inflation, used by onCreateView and
     * onCreateOptionsMenu.
     */
    protected abstract int getMenuID();

    protected abstract int getRecyclerViewID();

    public abstract int getToolBarID();

    public abstract View inflateFragmentView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    );

}
