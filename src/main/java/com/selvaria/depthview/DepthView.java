package com.selvaria.depthview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import java.util.Objects;

/**
 * Hosts an {@link UnalignedDepthView} and offsets its drawing by the view's absolute x position
 * on screen, so that the content stays aligned to 4px boundaries.
 */
public class DepthView extends FrameLayout implements ViewTreeObserver.OnPreDrawListener {
    /**
     * How views are arranged on the input surface; VIEW_2x2 is used by every overload that omits
     * it.
     */
    public enum ViewLayout
    {
        VIEW_2x2,
        VIEW_2x4
    }

    private UnalignedDepthView mUnalignedDepthView;
    private int mLastDrawnXLocation;
    private Bitmap mBitmap;

    public DepthView(Context context) {
        super(context);
        init(context);
    }

    public DepthView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DepthView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public DepthView(
            Context context,
            AttributeSet attrs,
            int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * Every constructor creates the one child that all image and surface calls are forwarded to.
     */
    private void init(Context context) {
        mUnalignedDepthView = new UnalignedDepthView(context);
        addView(mUnalignedDepthView);
    }

    /**
     * Controls how the image should be resized or moved to match the size of the view.
     *
     * Note: this is passed to the {@link UnalignedDepthView}.
     */
    public void setScaleType(ScaleType scaleType) {
        mUnalignedDepthView.setScaleType(scaleType);
    }

    /**
     * Returns the current ScaleType for this view.
     *
     * Note: this gets the value from the {@link UnalignedDepthView}.
     */
    public ScaleType getScaleType() {
        return mUnalignedDepthView.getScaleType();
    }

    /**
     * Assigns a Matrix to be used as the image's transform matrix.
     *
     * Note: this gets passed on to the {@link UnalignedDepthView}.
     *
     * @param matrix the Matrix to use for the image's transform
     */
    public void setImageMatrix(Matrix matrix) {
        mUnalignedDepthView.setImageMatrix(matrix);
    }

    /**
     * Returns the matrix used as the image's transform.
     *
     * Note: this gets the matrix from the {@link UnalignedDepthView}.
     *
     * @see #setImageMatrix(Matrix)
     */
    public Matrix getImageMatrix() {
        return mUnalignedDepthView.getImageMatrix();
    }

    /**
     * Renders a bitmap on the 2x2 surface.
     * @param bitmap Bitmap to render. This bitmap should be a 3D quad.
     */
    public void setBitmap(Bitmap bitmap) {
        setBitmap(bitmap, ViewLayout.VIEW_2x2, null);
    }

    /**
     * Renders a bitmap on the 2x2 surface.
     * @param bitmap Bitmap to render. This bitmap should be a 3D quad.
     * @param callback callback notified when the bitmap has finished rendering onto the surface.
     */
    public void setBitmap(Bitmap bitmap, OnDrawFinishCallback callback) {
        setBitmap(bitmap, ViewLayout.VIEW_2x2, callback);
    }

    /**
     * Renders a bitmap on the provided view layout.
     * @param bitmap Bitmap to render. This bitmap should match the view layout dimensions.
     * @param viewLayout The view layout type to use.
     */
    public void setBitmap(Bitmap bitmap, ViewLayout viewLayout) {
        setBitmap(bitmap, viewLayout, null);
    }

    /**
     * Renders a bitmap on the provided view layout.
     * @param bitmap Bitmap to render. This bitmap should match the view layout dimensions.
     * @param viewLayout The view layout type to use.
     * @param callback callback notified when the bitmap has finished rendering onto the surface.
     */
    public void setBitmap(Bitmap bitmap, ViewLayout viewLayout, OnDrawFinishCallback callback) {
        mBitmap = bitmap;
        // The adapter sizes the surface to this bitmap, posts the draw to the main thread and
        // calls callback there once done.
        BitmapSurfaceAdapter callbackAdapter = new BitmapSurfaceAdapter(bitmap, callback);
        getInputSurfaceTexture(callbackAdapter, viewLayout);
    }

    /**
     * Retrieves the bitmap of the {@link UnalignedDepthView}.
     * @return The bitmap.
     */
    public Bitmap getBitmap() {
        return mUnalignedDepthView.getBitmap();
    }

    /**
     * Allows direct access to the surface.  Simpler APIs like {@link DepthView#setBitmap(Bitmap)}
     * can be used instead.
     * @param callback callback notified when the surface texture is ready.
     * @param viewLayout view layout to use. Pass one of the provided {@link ViewLayout} types.
     */
    public void getInputSurfaceTexture(SurfaceTextureReadyCallback callback, ViewLayout viewLayout) {
        // A null callback fails here rather than later, when the surface is ready.
        Objects.requireNonNull(callback);
        mUnalignedDepthView.getInputSurfaceTexture(callback, viewLayout);
    }

    /**
     * Allows direct access to the surface.  Simpler APIs like {@link DepthView#setBitmap(Bitmap)}
     * can be used instead.
     * @param callback callback notified when the surface texture is ready. This API uses a default
     *                 {@link ViewLayout#VIEW_2x2} layout type.
     */
    public void getInputSurfaceTexture(SurfaceTextureReadyCallback callback) {
        getInputSurfaceTexture(callback, ViewLayout.VIEW_2x2);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        int[] location = new int[2];
        getLocationOnScreen(location);
        // Shifts left by x % 4 to land on a multiple of 4: x=6 moves by -2 to 4. For negative x
        // the remainder is negative, so x=-3 moves by +3 to 0.
        canvas.translate(-(location[0] % 4), 0);
        super.dispatchDraw(canvas);
    }

    /**
     * Called when the view is attached to a window.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (isInEditMode()) return;
        // Redraws on horizontal moves so the offset in dispatchDraw stays current; removed again
        // on detach.
        getViewTreeObserver().addOnPreDrawListener(this);
    }

    /**
     * Called when the view is detached from a window.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (isInEditMode()) return;
        getViewTreeObserver().removeOnPreDrawListener(this);
    }

    @Override
    public boolean onPreDraw() {
        // Returning false cancels the current drawing pass.
        if (isInEditMode()) return false;

        int[] location = new int[2];
        getLocationOnScreen(location);
        // Only the x position affects alignment, so vertical moves don't invalidate.
        if (location[0] != mLastDrawnXLocation) {
            mLastDrawnXLocation = location[0];
            invalidate();
        }
        return true;
    }

    /**
     * Called by BitmapSurfaceAdapter on the main thread once the bitmap has been drawn, or once
     * drawing was skipped.
     */
    public interface OnDrawFinishCallback {
        void onDrawFinished();
    }
}
