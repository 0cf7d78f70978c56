/*
 * Registers itself for changes to the media store authority and every Uri below it as soon as it
 * is built, and runs the given Runnable for each change until destroy unregisters it.
 */
package com.selvaria.browser;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.MediaStore;

/**
 * Watches the media store and runs the given action on the handler's thread whenever it changes.
 */
public class MediaStoreObserver extends ContentObserver {

    private final Context mContext;
    private final Runnable mOnChange;

    public MediaStoreObserver(Handler handler, Context context, Runnable onChange) {
        super(handler);
        mContext = context;
        mOnChange = onChange;
        // Callbacks can start before the constructor's caller has the object, so onChange must be
        // ready here.
        mContext.getContentResolver().registerContentObserver(
                MediaStore.AUTHORITY_URI, true, this);
    }

    @Override
    public void onChange(boolean selfChange) {
        // selfChange is ignored, and each notification runs the action once.
        mOnChange.run();
    }

    public void destroy() {
        mContext.getContentResolver().unregisterContentObserver(this);
    }
}
