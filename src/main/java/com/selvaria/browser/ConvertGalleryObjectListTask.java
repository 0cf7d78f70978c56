/*
 * Turns a list of MediaEntity rows into the gallery's flat display list on a background thread,
 * keeping only 3D images, 3D videos and 2D videos. Entries come out in input order, and a
 * HeaderObject is inserted whenever the date changes from the previous kept entry, with each media
 * item added as a child of its header. onPostExecute hands the list and the last header built to
 * the listener.
 */
package com.selvaria.browser;

import android.content.Context;
import android.os.AsyncTask;

import com.welterex.androidsdk.photoformat.utils.ThreadUtils;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public class ConvertGalleryObjectListTask extends AsyncTask<Void, Void, List<GalleryObject>> {

    private final List<MediaEntity> mMediaEntityList;

    private final ConvertProgressListener mConvertProgressListener;

    /**
     * Starts as the header passed in and is replaced by each new header; the value left at the end
     * goes to the listener.
     */
    private HeaderObject mHeaderObject;
    private Context mContext;

    public interface ConvertProgressListener {
        void onConvertFinish(List<GalleryObject> galleryObjectList, HeaderObject headerObject);
    }

    public ConvertGalleryObjectListTask(List<MediaEntity> mediaStoreObjectList, HeaderObject headerObject, ConvertProgressListener listener, Context context) {
        this.mMediaEntityList = Objects.requireNonNull(mediaStoreObjectList);
        this.mConvertProgressListener = Objects.requireNonNull(listener);
        this.mHeaderObject = headerObject;
        this.mContext = context;
    }

    /**
     * Indices are assigned to the output in sequence, counting headers and media together, and
     * skipped entities take no index. For example, three kept entries dated D1, D1, D2 give header
     * 0, media 1, media 2, header 3, media 4.
     */
    private List<GalleryObject> convertToGalleryObjectList(List<MediaEntity> mediaStoreObjectList) {
        ThreadUtils.assertBackgroundThread();
        List<GalleryObject> galleryObjectList = new ArrayList<>();
        int i = 0;
        // Starts as null, so the first kept entity always opens a header.
        LocalDate headerDate = null;
        Iterator<MediaEntity> iterator = mediaStoreObjectList.iterator();
        while (iterator.hasNext()) {
            MediaEntity entity = iterator.next();
            LocalDate date = entity.getDate();

            // Detects the media type synchronously for each entity; this is why the method asserts
            // it runs off the main thread.
            MediaTypeUtil.MediaType mediaType = MediaTypeUtil.determineMediaTypeBlocking(this.mContext, entity.getmUri());
            // Only 3D media and 2D videos are listed
            if (!(mediaType == MediaTypeUtil.MediaType.IMAGE_3D || mediaType == MediaTypeUtil.MediaType.VIDEO_3D_2x1 ||
                    mediaType == MediaTypeUtil.MediaType.VIDEO_3D_2x2 || mediaType == MediaTypeUtil.MediaType.VIDEO_2D)) {
                continue;
            }
            // A new header starts each group of entries with the same date
            if (!date.equals(headerDate)) {
                this.mHeaderObject = new HeaderObject(i, DateTimeUtil.changeDateFormat(date));
                galleryObjectList.add(this.mHeaderObject);
                i++;
                headerDate = date;
            }
            // The media item's parent is the header currently held in mHeaderObject, which is the
            // one opened for this date.
            MediaObject mediaObject = new MediaObject(i, entity.mId, entity.getmUri(), this.mHeaderObject);
            this.mHeaderObject.addChildMediaObject(mediaObject);
            galleryObjectList.add(mediaObject);
            i++;
        }
        return galleryObjectList;
    }

    @Override
    protected List<GalleryObject> doInBackground(Void... voids) {
        return convertToGalleryObjectList(this.mMediaEntityList);
    }

    @Override
    protected void onPostExecute(List<GalleryObject> list) {
        super.onPostExecute(list);
        // Runs on the main thread with the converted list and the last header built, or the header
        // given to the constructor if no entity was kept.
        this.mConvertProgressListener.onConvertFinish(list, this.mHeaderObject);
    }
}
