/*
 * Applies the same quarter-width render-and-stretch path as AntialiasingImageView to text and
 * shares its scale constants, but bold typefaces always draw at full resolution. Backlight mode
 * and screen x are tracked the same way, through listeners registered on attach and removed on
 * detach. Either change invalidates the view, so the draw path and the 4 px alignment are worked
 * out again.
 */
package com.selvaria.depthview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.selvaria.android.lights.BacklightDisableReason;
import com.selvaria.android.lights.BacklightEventListener;
import com.selvaria.android.lights.LeiaDisplayManager;
import com.selvaria.android.lights.LeiaSDK;

import java.util.Objects;
import java.util.Set;

/**
 * AntialiasingTextView renders non-bold text onto an offscreen canvas at a quarter of the width
 * and then scales it back up 4x horizontally when the backlight is not in 2D mode.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class AntialiasingTextView extends AppCompatTextView implements BacklightEventListener {
    // Reused by getLocationOnScreen in both onPreDraw and onDraw.
    private final int[] mScratchLocation = new int[2];
    // Quarter-width bitmap kept across frames and reallocated only when the canvas size changes.
    private Bitmap mScratchBitmap;
    private Canvas mScratchCanvas;
    // 2D until the display manager reports otherwise on attach, so the text draws normally before
    // then.
    private LeiaDisplayManager.BacklightMode mBacklightMode = LeiaDisplayManager.BacklightMode.MODE_2D;
    private int mLastDrawnXLocation;

    public AntialiasingTextView(Context context) {
        super(context);
    }

    public AntialiasingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AntialiasingTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onPreDraw() {
        if (isInEditMode()) return false;

        getLocationOnScreen(mScratchLocation);
        int xLocation = mScratchLocation[0];
        // Redraws whenever screen x changes, because the alignment shift in onDraw depends on it.
        if (xLocation != mLastDrawnXLocation) {
            invalidate();
            mLastDrawnXLocation = xLocation;
        }

        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Integer division: a 1083 px canvas gives a 270 px bitmap.
        final int width = canvas.getWidth() / AntialiasingImageView.SCALESIZE;
        final int height = (int) (canvas.getHeight() * AntialiasingImageView.SCALEPIXEL_Y);

        if (mBacklightMode == LeiaDisplayManager.BacklightMode.MODE_2D) {
            super.onDraw(canvas);
        } else {
            if (width != 0 && height != 0) {

                // Bold text skips the shrink-and-stretch path and draws directly at full
                // resolution.
                if (this.getTypeface().isBold()) {
                    super.onDraw(canvas);
                } else {
                    if (mScratchCanvas == null || mScratchCanvas.getWidth() != width || mScratchCanvas.getHeight() != height) {
                        mScratchBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                        mScratchCanvas = new Canvas(mScratchBitmap);
                    }

                    // Clears the reused bitmap so glyphs from the last frame don't remain.
                    mScratchCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
                    mScratchCanvas.save();
                    // Text is laid out at full width but rasterized at a quarter of it.
                    mScratchCanvas.scale(AntialiasingImageView.SCALEPIXEL_X, AntialiasingImageView.SCALEPIXEL_Y);
                    super.onDraw(mScratchCanvas);
                    mScratchCanvas.restore();

                    getLocationOnScreen(mScratchLocation);

                    // Keep the absolute screen position aligned to within 4px.
                    int extraXOffsetAmount = (((-mScratchLocation[0] % 4) + 4) % 4);

                    // The offset rounds screen x up to the next multiple of 4: x = 7 gives ((-3) +
                    // 4) % 4 = 1, so drawing starts at 8.
                    canvas.translate(extraXOffsetAmount, 0);
                    // Each bitmap column now covers 4 screen columns; it is applied after the
                    // translate so the shift stays in screen pixels.
                    canvas.scale(AntialiasingImageView.RESIZE_IMAGE_X, AntialiasingImageView.RESIZE_IMAGE_Y);
                    canvas.drawBitmap(
                            // We know this bitmap can't be null because it was defined just above.
                            Objects.requireNonNull(mScratchBitmap),
                            0,
                            0,
                            null);
                }
            } else {
                // Zero width or height, as on a canvas under 4 px wide, draws normally.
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
            // Registering lets onBacklightModeChanged switch draw paths later, and the current
            // mode is read now.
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
        // Invalidate so the next onDraw takes the path for the new mode.
        invalidate();
    }

    @Override
    public void onBacklightDisableReasonChanged(Set<BacklightDisableReason> set) {
    }
}
