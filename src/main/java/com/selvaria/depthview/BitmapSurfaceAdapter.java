package com.selvaria.depthview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.welterex.androidsdk.photoformat.utils.ThreadUtils;

/**
 * Class which implements SurfaceTextureReadyCallback and handles rendering a bitmap to the
 * surface. Use this class, instead of calling {@link DepthView#getInputSurfaceTexture(SurfaceTextureReadyCallback)}
 * directly, if you want a bitmap rendered to it.
 *
 * To customize the rendering behavior, just use
 * {@link DepthView#getInputSurfaceTexture(SurfaceTextureReadyCallback)} directly and handle the
 * surface rendering yourself.
 */
class BitmapSurfaceAdapter implements SurfaceTextureReadyCallback {
    private Bitmap mBitmap;
    private DepthView.OnDrawFinishCallback mCallback;

    /**
     * Initialize a new instance of BitmapSurfaceAdapter.
     * @param bitmap Pre-rendered bitmap to place onto the surface.
     * @param callback Callback to trigger when the drawing is finished.
     */
    BitmapSurfaceAdapter(Bitmap bitmap, DepthView.OnDrawFinishCallback callback) {
        mBitmap = bitmap;
        mCallback = callback;
    }

    @Override
    public void onSurfaceTextureReady(final SurfaceTexture surfaceTexture) {
        if (mBitmap != null) {
            // Sizes the buffer to the bitmap so the locked canvas matches it; with no bitmap the
            // existing size is kept.
            surfaceTexture.setDefaultBufferSize(
                    mBitmap.getWidth(),
                    mBitmap.getHeight());
        }

        // Posted to the main looper because draw asserts it runs on the main thread.
        new Handler(Looper.getMainLooper()).post(() -> {
            ThreadUtils.assertMainThread();
            Surface surface = new Surface(surfaceTexture);
            draw(surface, surfaceTexture);
            // A new Surface wraps the texture for each draw and is released here; the
            // SurfaceTexture itself is not released.
            surface.release();
            if (mCallback != null) {
                // Runs on the main thread, even when draw returned early.
                mCallback.onDrawFinished();
            }
        });
    }

    private void draw(Surface surface, SurfaceTexture surfaceTexture) {
        ThreadUtils.assertMainThread();
        if (surface == null || surfaceTexture == null) {
            return;
        }

        if (!surface.isValid()) {
            return;
        }

        if (surfaceTexture.isReleased()) {
            return;
        }

        if (mBitmap == null) {
            // With no bitmap the surface is cleared to transparent.
            Canvas canvas = surface.lockHardwareCanvas();
            canvas.drawARGB(0, 0, 0, 0);
            surface.unlockCanvasAndPost(canvas);
        } else {
            Rect dirty = new Rect();
            dirty.bottom = mBitmap.getHeight();
            dirty.right = mBitmap.getWidth();
            Canvas canvas = surface.lockCanvas(dirty);
            // The bitmap is stretched to the canvas size, which matches it when the buffer size
            // was set from the bitmap.
            Rect rect = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
            if (!mBitmap.isRecycled()) {
                canvas.drawBitmap(
                        mBitmap,
                        null,
                        rect,
                        null);
            }
            surface.unlockCanvasAndPost(canvas);
        }
    }
}
