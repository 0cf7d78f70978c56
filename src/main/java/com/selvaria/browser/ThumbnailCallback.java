package com.selvaria.browser;

import android.graphics.Bitmap;

/**
 * An interface for passing the loaded thumbnail back to the caller.
 */
public interface ThumbnailCallback
{
    /**
     * Notify caller on 4v thumbnail loaded.
     * @param thumbnail the loaded thumbnail.
     */
    void on4vThumbnailLoaded(Bitmap thumbnail);
}
