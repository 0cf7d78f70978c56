/*
 * Loads a multiview image from a URI on a background thread and reports it to a listener in two
 * stages. The image is decoded with a pixel budget, and its views are scaled to a common size when
 * they differ. Two-view images then get disparity maps from neural disparity. The prepared image
 * goes to onMultiViewImageLoaded through publishProgress. If quad loading was requested, a quad
 * bitmap is rendered and handed to onQuadBitmapLoaded when the task finishes. That bitmap is null
 * when the context is gone, decoding fails or no quad was asked for.
 */
package com.selvaria.browser;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;

import com.welterex.androidsdk.photoformat.MultiviewImage;
import com.welterex.androidsdk.photoformat.MultiviewImageDecoder;
import com.welterex.androidsdk.photoformat.ViewPoint;
import com.welterex.androidsdk.sbs.MultiviewSynthesizer2;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Objects;

public class ImageBundleLoadingAsyncTask extends AsyncTask<Void, MultiviewImage, Bitmap> {
    /**
     * Held weakly so the task does not keep the context alive; if it has been collected,
     * doInBackground returns null early.
     */
    private final WeakReference<Context> mContext;
    private final Uri mUri;
    private final int mWidth;
    private final int mHeight;
    private final boolean mLoadQuad;
    private final ImageBundleLoadingListener mCallback;

    public ImageBundleLoadingAsyncTask(Context context, Uri uri, int width, int height, boolean quadLoad,
            ImageBundleLoadingListener callback) {
        mContext = new WeakReference<>(context);
        // Both the URI and the callback are required, so a null argument throws at construction
        // rather than later on a worker thread.
        mUri = Objects.requireNonNull(uri);
        mWidth = width;
        mHeight = height;
        mLoadQuad = quadLoad;
        mCallback = Objects.requireNonNull(callback);
    }

    @Override
    protected Bitmap doInBackground(Void... voids) {
        final Context context = mContext.get();
        if (context == null) {
            return null;
        }
        // Load the MultiviewImage from the URI, limited to the target pixel count if given.
        final MultiviewImageDecoder mviDecoder = MultiviewImageDecoder.getDefault();
        // A 1920 by 1080 target gives 2073600 pixels; if either dimension is zero or negative, -1
        // is passed instead.
        final int targetPixels = (mWidth > 0 && mHeight > 0) ? mWidth * mHeight : -1;
        MultiviewImage mvi = mviDecoder.decode(context, mUri, targetPixels);
        if (mvi == null) {
            return null;
        }

        // Update disparity maps
        int numCamera = mvi.getViewPoints().size();
        // The view count was taken before this scaling step, so it still reflects the decoded
        // image.
        if(!MultiviewImageSizesUtil.sameMVISizes(mvi)){
            mvi = MultiviewImageSizesUtil.scaleMVISizes(mvi);
        }
        MultiviewSynthesizer2 msynth =  MultiviewSynthesizer2.createMultiviewSynthesizer(context);
        msynth.setUsingNeuralDisparity(true);
        // Only images with exactly two viewpoints get their disparity maps populated; other counts
        // pass through unchanged.
        if (numCamera == 2) {
            mvi = msynth.populateDisparityMaps(mvi);
        }
        // Send UI update with the loaded image.
        publishProgress(mvi);

        MultiviewImage headMvi = new MultiviewImage(mvi);
        final List<ViewPoint> headMviViewpoints = headMvi.getViewPoints();
        headMviViewpoints.clear();
        for (final ViewPoint viewPoint : mvi.getViewPoints()) {
            final Bitmap disparity = viewPoint.getDisparity();
            final ViewPoint newViewPoint = new ViewPoint(viewPoint);
            if (disparity != null) {
                // Set the disparity as albedo on a copy, leaving the original viewpoint unchanged.
                newViewPoint.setAlbedo(disparity);
            }
            headMviViewpoints.add(newViewPoint);
        }

        // Stays null when quad loading is off, so onQuadBitmapLoaded still fires, but with null.
        Bitmap result = null;
        if (mLoadQuad) {
            result = msynth.toQuadBitmap(mvi);
        }
        return result;
    }

    @Override
    protected void onPostExecute(Bitmap quadBitmap) {
        // Runs on the UI thread, and also receives the null results from the early returns.
        mCallback.onQuadBitmapLoaded(quadBitmap);
    }

    @Override
    protected void onProgressUpdate(MultiviewImage... progress) {
        super.onProgressUpdate(progress);
        // Only one image is ever published per run, so the first element is the whole update.
        mCallback.onMultiViewImageLoaded(progress[0]);
    }

    public interface ImageBundleLoadingListener {
        void onQuadBitmapLoaded(Bitmap bitmap);
        /**
         * The default does nothing, so listeners that only need the quad bitmap can skip this
         * callback.
         */
        default void onMultiViewImageLoaded(MultiviewImage multiviewImage) {}
    }
}
