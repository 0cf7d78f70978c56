/*
 * Backs a RecyclerView grid of gallery rows: a leading dummy row, date headers and media
 * thumbnails, each mapped to its own view type and holder. Data arrives through loadInitial,
 * loadAfter and loadAll. Clicks come back through the thumbnail and header callbacks, which mark
 * objects checked and keep them in a shared selection list. The first checked thumbnail switches
 * the adapter into select mode, which shows the bottom navigation and select toolbar and hides the
 * tab layout; emptying the selection switches it back. Mode changes reach rows as SelectMode
 * payloads, so visible holders update their selection state without a full rebind.
 */
package com.selvaria.browser;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class MediaGalleryAdapter extends GalleryAdapter
        implements ThumbnailClickListener, HeaderClickListener, DatabaseObserver.DataChangeListener {
    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder and
     * onBindViewHolder; each code matches one GalleryObject type.
     */
    private static final int DUMMY_TYPE = 0;
    private static final int MEDIA_TYPE = 1;
    private static final int DATE_TYPE = 2;
    /**
     * Span sizes for the grid lookup: a media tile takes one column, while every other row takes
     * three, which fills a whole row of the three-column grid the gallery fragment builds.
     */
    private static final int MEDIA_SPANSIZE = 1;
    private static final int DATE_SPANSIZE = 3;
    private static final int URIS_SHOWN_LIMIT = 300;
    private final Context mContext;
    private EmptyGalleryListener mGalleryListener;
    private GalleryAdapterUpdateCoordinator mGalleryAdapterUpdateCoordinator =
            new GalleryAdapterUpdateCoordinator();
    /**
     * Current mode, sent as the payload of the notify calls below so holders can restyle
     * themselves without rebinding.
     */
    private BaseViewHolder.SelectMode mSelectMode = BaseViewHolder.SelectMode.DISABLED;
    /**
     * Rows in display order; after loadInitial position 0 holds the dummy. The span lookup and
     * both date walks index into this list directly.
     */
    private List<GalleryObject> mGalleryObjectList;
    /**
     * Checked headers and media. The same list object is handed to the bottom navigation listener,
     * so the receiver sees later additions and the clear in deselectAllMedia.
     */
    private List<GalleryObject> mSelectedGalleryList;
    private MediaSelectListener mMediaSelectListener;
    private BottomNavDisplayListener mBottomNavDisplayListener;
    private final DisplayTabLayoutListener mDisplayTabLayoutListener;

    public MediaGalleryAdapter(Context context,
                               DisplayTabLayoutListener displayTabLayoutListener,
                               EmptyGalleryListener listener) {
        mContext = context;
        mGalleryObjectList = new ArrayList<>();
        mSelectedGalleryList = new ArrayList<>();
        mDisplayTabLayoutListener = displayTabLayoutListener;
        mGalleryListener = listener;
    }

    /**
     * Drops the empty-gallery listener so onEmptyData does nothing afterwards, and stops the
     * update coordinator.
     */
    public void destroy() {
        mGalleryListener = null;
        mGalleryAdapterUpdateCoordinator.stop();
    }

    @NonNull
    @Override
    public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        BaseViewHolder viewHolder;
        switch (viewType) {
            case DUMMY_TYPE:
                viewHolder = DummyViewHolder.createViewHolder(mContext, parent);
                break;
            case MEDIA_TYPE:
                viewHolder = MediaThumbnailViewHolder.createViewHolder(mContext, parent, this);
                break;
            case DATE_TYPE:
                viewHolder = HeaderViewHolder.createViewHolder(mContext, parent, this);
                break;
            default:
                throw new IllegalArgumentException("Unexpected ViewHolder selected ");
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull BaseViewHolder holder, int position) {
        // A null entry in the list makes binding fail loudly rather than drawing a blank row.
        GalleryObject galleryObject = mGalleryObjectList.get(position);
        if (Objects.isNull(galleryObject)) {
            throw new IllegalStateException("The mediaObject at position " + position
                    + " is null!");
        }
        // Dummy rows bind no data but still receive the select mode below, like every other row.
        switch (getItemViewType(position)) {
            case DUMMY_TYPE:
                break;
            case DATE_TYPE:
            case MEDIA_TYPE:
                holder.bindData(galleryObject, position);
                break;
            default:
                throw new IllegalArgumentException("Unexpected ViewHolder selected ");
        }
        holder.setSelectMode(galleryObject, mSelectMode);
    }

    @Override
    public int getItemViewType(int position) {
        GalleryObject galleryObject = mGalleryObjectList.get(position);
        switch (galleryObject.getType()) {
            case DUMMY_OBJECT:
                return DUMMY_TYPE;
            case MEDIA_OBJECT:
                return MEDIA_TYPE;
            case HEADER_OBJECT:
                return DATE_TYPE;
            default:
                throw new IllegalArgumentException("Unexpected GalleryObject selected ");
        }
    }

    @Override
    public int getItemCount() {
        if (Objects.isNull(mGalleryObjectList)) return 0;
        return mGalleryObjectList.size();
    }

    public final void setGridLayoutManager(GridLayoutManager gridLayoutManager) {
        // The lookup reads the list at layout time, so it follows later loads without being set
        // again. For a header followed by four media, the rows lay out as the header alone, then
        // three tiles, then one tile.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (mGalleryObjectList.get(position).getType()
                        == GalleryObject.GalleryObjectType.MEDIA_OBJECT) {
                    return MEDIA_SPANSIZE;
                }
                return DATE_SPANSIZE;
            }
        });
    }

    @Override
    public boolean onThumbnailClicked(GalleryObject galleryObject, int position) {
        // The cast requires a MediaObject; any other object passed here throws ClassCastException.
        MediaObject mediaObject = (MediaObject) galleryObject;
        // With nothing selected, a click starts select mode: the object is checked, the bar and
        // toolbar appear, and every row is refreshed with the ENABLED payload. This is the only
        // path that returns false.
        if (mSelectedGalleryList.isEmpty()) {
            mediaObject.setIsChecked(true);
            mSelectedGalleryList.add(mediaObject);
            setSelectModeEnabled(true);
            notifyItemRangeChanged(0, getItemCount(), mSelectMode);
            return false;
        }
        // Otherwise the click toggles the object and only its row is refreshed. With two objects
        // selected, clicking one of them leaves one selected and select mode on.
        if (mSelectedGalleryList.contains(mediaObject)) {
            mediaObject.setIsChecked(false);
            mSelectedGalleryList.remove(mediaObject);
            notifyItemChanged(position, mSelectMode);
        } else {
            mediaObject.setIsChecked(true);
            mSelectedGalleryList.add(mediaObject);
            notifyItemChanged(position, mSelectMode);
        }

        // Unchecking the last object ends select mode and refreshes every row with DISABLED.
        if (mSelectedGalleryList.isEmpty()) {
            setSelectModeEnabled(false);
            notifyItemRangeChanged(0, getItemCount(), mSelectMode);
        }
        return true;
    }

    private List<Uri> getMediaObjectUriList() {
        List<Uri> uriList = new ArrayList<>();
        for (GalleryObject galleryObject : mGalleryObjectList) {
            if (galleryObject instanceof MediaObject) {
                uriList.add(((MediaObject) galleryObject).getUri());
            }
        }
        return uriList;
    }

    /**
     * Bottom navigation and select toolbar follow the mode together; setBottomNavVisible also
     * hides the tab layout when the bar shows and restores it when the bar hides.
     */
    private void setSelectModeEnabled(boolean isEnabled) {
        if (isEnabled) {
            mSelectMode = BaseViewHolder.SelectMode.ENABLED;
            setBottomNavVisible(true);
            setSelectToolbarVisible(true);
        } else {
            mSelectMode = BaseViewHolder.SelectMode.DISABLED;
            setBottomNavVisible(false);
            setSelectToolbarVisible(false);
        }
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void onBindViewHolder(
            @NonNull final BaseViewHolder holder,
            final int position,
            @NonNull List<Object> payloads
    ) {
        // An empty payload list means a full rebind, which the base adapter routes to the
        // two-argument onBindViewHolder.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads);
        } else {
            // Only the latest SelectMode payload is applied
            BaseViewHolder.SelectMode mode = findLatestValidatePayload(payloads);
            if (mode != null) {
                holder.setSelectMode(mGalleryObjectList.get(position), mode);
            } else {
                super.onBindViewHolder(holder, position, payloads);
            }

        }
    }

    /**
     * Walks the payloads from the end and returns the first SelectMode found, or null if there is
     * none. For payloads ENABLED then DISABLED it returns DISABLED; payloads of other types are
     * skipped.
     */
    private static BaseViewHolder.SelectMode findLatestValidatePayload(List<Object> objects) {
        BaseViewHolder.SelectMode mode = null;
        int index = objects.size() - 1;
        while (mode == null && index >= 0) {
            if (objects.get(index) instanceof BaseViewHolder.SelectMode) {
                mode = (BaseViewHolder.SelectMode) objects.get(index);
            }
            index--;
        }
        return mode;
    }

    @Override
    public void onHeaderClicked(HeaderObject headerObject, int position) {
        // A header click toggles the header and the media rows under it. It does not switch select
        // mode on; when the toggle leaves the selection empty, deselectAllMedia switches it off
        // and refreshes all rows.
        if (headerObject.getIsChecked()) {
            mSelectedGalleryList.remove(headerObject);
            headerObject.setIsChecked(false);
            removeMediaForSelectedDate(position);
        } else {
            mSelectedGalleryList.add(headerObject);
            headerObject.setIsChecked(true);
            addMediaForSelectedDate(position);
        }
        notifyItemChanged(position, mSelectMode);
        if (mSelectedGalleryList.isEmpty()) {
            deselectAllMedia();
        }
    }

    /**
     * Checks the media rows that follow the header, stopping at the first row that is not media or
     * at the end of the list. Each object is removed before it is added so a thumbnail already
     * selected is not listed twice. For a header at 4, media at 5 to 7 and a header at 8, rows 5,
     * 6 and 7 are checked and refreshed.
     */
    private void addMediaForSelectedDate(int headerObjectPosition) {
        GalleryObject galleryObject = null;
        int index = headerObjectPosition + 1;
        while (true) {
            if (index < mGalleryObjectList.size()) {
                galleryObject = mGalleryObjectList.get(index);
                if (!(galleryObject instanceof MediaObject)) {
                    break;
                } else {
                    mSelectedGalleryList.remove(galleryObject);
                    galleryObject.setIsChecked(true);
                    mSelectedGalleryList.add(galleryObject);
                    notifyItemChanged(index, mSelectMode);
                }
            } else {
                break;
            }
            index++;
        }
    }

    /**
     * Unchecks the media rows after the header until the next header or the end; rows that are
     * neither header nor media are stepped over rather than ending the walk. Removing an object
     * that is not in the selection leaves the list unchanged.
     */
    private void removeMediaForSelectedDate(int headerObjectPosition) {
        GalleryObject galleryObject = null;
        int index = headerObjectPosition + 1;
        while (true) {
            if (index < mGalleryObjectList.size()) {
                galleryObject = mGalleryObjectList.get(index);
                if (galleryObject instanceof HeaderObject) {
                    break;
                } else if (galleryObject instanceof MediaObject) {
                    galleryObject.setIsChecked(false);
                    mSelectedGalleryList.remove(galleryObject);
                    notifyItemChanged(index, mSelectMode);
                }
            } else {
                break;
            }
            index++;
        }
    }

    @Override
    public List<GalleryObject> getDataList() {
        // Returns the live list, so callers see, and can change, the rows the adapter binds.
        return mGalleryObjectList;
    }

    /**
     * Keeps a copy of the caller's list with the dummy inserted at 0, so the caller's list keeps
     * the size DatabaseObserver counts the next page from. Position 0 is therefore always the dummy.
     */
    @Override
    public void loadInitial(List<GalleryObject> data) {
        mGalleryObjectList = new ArrayList<>(data);
        mGalleryObjectList.add(0, new DummyObject());
        notifyDataSetChanged();
    }

    @Override
    public void loadAfter(List<GalleryObject> data) {
        // The new range starts at the old size. With 31 existing rows and 20 new ones, the
        // inserted range is positions 31 to 50.
        int sizeBefore = mGalleryObjectList.size();
        mGalleryObjectList.addAll(data);
        notifyItemRangeInserted(sizeBefore, data.size());
    }

    @Override
    public void loadAll(List<GalleryObject> data) {
        // Replaces the whole list, dummy included, rather than appending.
        loadInitial(data);
    }

    @Override
    public void onEmptyData() {
        if (Objects.nonNull(mGalleryListener)) {
            mGalleryListener.onGalleryEmpty();
        }
    }

    /**
     * Switches select mode on and refreshes every row with ENABLED; it does not check any object
     * or add anything to the selection list.
     */
    public void selectAllMedia() {
        setSelectModeEnabled(true);
        notifyItemRangeChanged(0, getItemCount(), mSelectMode);
    }

    public void setSelectToolbarVisible(boolean setVisible) {
        if (Objects.nonNull(mMediaSelectListener)) {
            mMediaSelectListener.displaySelectMode(setVisible);
        }
    }

    /**
     * Mode is switched off first, so the bottom navigation listener receives the selection list
     * before it is cleared; since that is the same list object, the receiver ends up holding an
     * empty list.
     */
    public void deselectAllMedia() {
        setSelectModeEnabled(false);
        for (GalleryObject obj : mSelectedGalleryList) {
            obj.setIsChecked(false);
        }
        mSelectedGalleryList.clear();
        notifyItemRangeChanged(0, getItemCount(), mSelectMode);
    }

    public void setBottomNavVisible(boolean setVisible) {
        if (Objects.nonNull(mBottomNavDisplayListener)) {
            // Passes the live selection list, not a snapshot.
            mBottomNavDisplayListener.displayBottomNavigator(setVisible, mSelectedGalleryList);
        }
        setTablayoutVisible(!setVisible);
    }

    /**
     * Shows or hides the tab layout. It is hidden while the bottom navigation is shown.
     *
     * @param isVisible: true if tab_layout is visible, false if hidden
     */
    public void setTablayoutVisible(boolean isVisible) {
        if (Objects.nonNull(mDisplayTabLayoutListener)) {
            mDisplayTabLayoutListener.displayTabLayout(isVisible);
        }
    }

    public final void setMediaSelectListener(MediaSelectListener mediaSelectListener) {
        mMediaSelectListener = mediaSelectListener;
    }

    public final void setBottomNavListener(BottomNavDisplayListener bottomNavDisplayListener) {
        mBottomNavDisplayListener = bottomNavDisplayListener;
    }

    /**
     * Called from onEmptyData until destroy clears it; the gallery fragment registers itself here.
     */
    public interface EmptyGalleryListener {
        void onGalleryEmpty();
    }
}
