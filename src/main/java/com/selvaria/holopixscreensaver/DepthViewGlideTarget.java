/*
 * Glide target that hands each decoded bitmap to a DepthView and asks Glide for a decode size of
 * half the view's width and height. Glide calls getSize to learn that size and stores its request
 * through setRequest and getRequest. On success onResourceReady passes the bitmap to setBitmap,
 * while the lifecycle, placeholder, failure and clear callbacks do nothing, so a failed or cleared
 * load leaves the view showing what it had.
 */
package com.selvaria.holopixscreensaver;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.ViewTreeObserver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.selvaria.depthview.DepthView;

public class DepthViewGlideTarget implements Target<Bitmap> {
    private Request mRequest;
    private DepthView mDepthView;

    public DepthViewGlideTarget(DepthView depthView) {
        mDepthView = depthView;
    }

    @Override
    public void onStart() {}

    @Override
    public void onStop() {}

    @Override
    public void onDestroy() {}

    @Override
    public void onLoadStarted(@Nullable Drawable placeholder) {}

    @Override
    public void onLoadFailed(@Nullable Drawable errorDrawable) {}

    @Override
    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
        mDepthView.setBitmap(resource);
    }

    @Override
    public void onLoadCleared(@Nullable Drawable placeholder) {}

    @Override
    public void getSize(@NonNull SizeReadyCallback cb) {
        // Width and height are 0 until layout, so the size of a view not yet laid out is reported
        // from the first global layout pass; a laid-out view may get no further pass.
        ViewTreeObserver.OnGlobalLayoutListener observer = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener unregisters itself before reporting so that later layout passes do
                // not call cb a second time.
                mDepthView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // Multiplying by 2 and then dividing by 4 halves each side with integer division:
                // a 1080 by 1920 view requests 540 by 960, and an odd width of 1081 also gives
                // 540.
                int glideWidth = mDepthView.getWidth() * 2 / 4;
                int glideHeight = mDepthView.getHeight() * 2 / 4;
                cb.onSizeReady(glideWidth, glideHeight);
            }
        };
        if (mDepthView.getWidth() > 0 && mDepthView.getHeight() > 0) {
            observer.onGlobalLayout();
        } else {
            mDepthView.getViewTreeObserver().addOnGlobalLayoutListener(observer);
        }
    }

    @Override
    public void removeCallback(@NonNull SizeReadyCallback cb) {}

    @Override
    public void setRequest(@Nullable Request request) {
        // Glide reads this back through getRequest to find the earlier load on this target when a
        // new one is started into it.
        mRequest = request;
    }

    @Nullable
    @Override
    public Request getRequest() {
        return mRequest;
    }
}
