/*
 * Gives an image view a low horizontal resolution render path whenever the backlight is out of 2D
 * mode. The image is drawn into a reused quarter-width bitmap, then stretched 4x onto the real
 * canvas after a shift that puts the view's screen x on a multiple of 4. Attaching registers for
 * backlight mode events and pre-draw callbacks, and detaching removes both. A mode change or any
 * change of screen x triggers a redraw, because the path and the shift depend on them.
 */
package com.selvaria.depthview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;

import androidx.appcompat.widget.AppCompatImageView;

import com.selvaria.android.lights.BacklightDisableReason;
import com.selvaria.android.lights.BacklightEventListener;
import com.selvaria.android.lights.LeiaDisplayManager;
import com.selvaria.android.lights.LeiaSDK;

import java.util.Objects;
import java.util.Set;

/**
 * AntialiasingImageView renders the image onto an offscreen canvas at a quarter of the width
 * and then scales it back up 4x horizontally when the backlight is not in 2D mode.
 */
@SuppressWarnings("WeakerAccess,unused")
public class AntialiasingImageView extends AppCompatImageView implements BacklightEventListener,
        ViewTreeObserver.OnPreDrawListener {
    /**
     * SCALEPIXEL_X must stay 1 / SCALESIZE and RESIZE_IMAGE_X its inverse, or the shrunk render
     * will not fill the view; AntialiasingTextView reads these too.
     */
    public static final float SCALEPIXEL_X = 0.25f;
    public static final float SCALEPIXEL_Y = 1.0f;
    public static final int SCALESIZE = 4;
    public static final float RESIZE_IMAGE_X = 4.0f;
    public static final float RESIZE_IMAGE_Y = 1.0f;

    private final int[] mScratchLocation = new int[2];

    /**
     * Offscreen target kept across frames and replaced only when the required size changes.
     */
    private Bitmap mAntiAliasBitmap;
    private Canvas mAntiAliasCanvas;
    /**
     * Starts in 2D, so the plain path is used until the display manager reports the real mode on
     * attach.
     */
    private LeiaDisplayManager.BacklightMode mBacklightMode = LeiaDisplayManager.BacklightMode.MODE_2D;
    private int mLastDrawnXLocation;

    public AntialiasingImageView(Context context) {
        super(context);
    }

    public AntialiasingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AntialiasingImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Integer division drops leftover columns: a 1082 px canvas gives a 270 px bitmap, which
        // covers 1080 px after the 4x stretch.
        final int width = canvas.getWidth() / SCALESIZE;
        final int height = (int) (canvas.getHeight() * SCALEPIXEL_Y);

        if (mBacklightMode == LeiaDisplayManager.BacklightMode.MODE_2D) {
            super.onDraw(canvas);
        } else {
            // Canvases narrower than 4 px, or with no height, fall back to the plain draw.
            if (width != 0 && height != 0) {

                if (mAntiAliasCanvas == null || mAntiAliasCanvas.getWidth() != width || mAntiAliasCanvas.getHeight() != height) {
                    mAntiAliasBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    mAntiAliasCanvas = new Canvas(mAntiAliasBitmap);
                }

                // The bitmap is reused, so the previous frame must be cleared to transparent
                // before drawing.
                mAntiAliasCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
                mAntiAliasCanvas.save();
                // Scaling by 0.25 squeezes the full-width image into the quarter-width bitmap;
                // restore undoes it for the next frame.
                mAntiAliasCanvas.scale(SCALEPIXEL_X, SCALEPIXEL_Y);
                super.onDraw(mAntiAliasCanvas);
                mAntiAliasCanvas.restore();

                getLocationOnScreen(mScratchLocation);

                // Keep the absolute screen position aligned to within 4px.
                int extraXOffsetAmount = (((-mScratchLocation[0] % 4) + 4) % 4);

                // The shift makes screen x plus offset a multiple of 4: x = 10 gives ((-2) + 4) %
                // 4 = 2 and x = 12 gives 0, while the extra + 4 keeps the result non-negative when
                // x is negative.
                canvas.translate(extraXOffsetAmount, 0);
                // Scaling after the translate keeps the offset in screen pixels while each bitmap
                // column becomes 4 columns.
                canvas.scale(RESIZE_IMAGE_X, RESIZE_IMAGE_Y);
                canvas.drawBitmap(
                        // We know this bitmap here isn't null because it was defined just above.
                        Objects.requireNonNull(mAntiAliasBitmap),
                        0,
                        0,
                        null);
            } else {
                super.onDraw(canvas);
            }
        }
    }

    /**
     * Called when the view is attached to a window.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (isInEditMode()) return;

        LeiaDisplayManager dm = LeiaSDK.getDisplayManager(getContext());
        if (dm != null) {
            // Without a display manager the view keeps its default 2D mode and gets no mode
            // events.
            dm.registerBacklightEventListener(this);
            mBacklightMode = dm.getBacklightMode();
        }
        getViewTreeObserver().addOnPreDrawListener(this);
    }

    /**
     * Called when the view is detached from a window.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (isInEditMode()) return;

        LeiaDisplayManager dm = LeiaSDK.getDisplayManager(getContext());
        if (dm != null) dm.deregisterBacklightEventListener(this);
        getViewTreeObserver().removeOnPreDrawListener(this);
    }

    @Override
    public void onBacklightModeChanged(LeiaDisplayManager.BacklightMode backlightMode) {
        mBacklightMode = backlightMode;
        // Redraw so that onDraw switches between the plain and stretched paths.
        invalidate();
    }

    @Override
    public void onBacklightDisableReasonChanged(Set<BacklightDisableReason> set) {
    }

    @Override
    public boolean onPreDraw() {
        if (isInEditMode()) return false;

        getLocationOnScreen(mScratchLocation);
        int xLocation = mScratchLocation[0];
        // The alignment offset depends on screen x, so a moved view must redraw even if its
        // content did not change.
        if (xLocation != mLastDrawnXLocation) {
            invalidate();
            mLastDrawnXLocation = xLocation;
        }

        return true;
    }
}
