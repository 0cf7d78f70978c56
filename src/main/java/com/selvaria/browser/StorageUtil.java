/*
 * Decides whether a Uri points to primary shared storage or to a removable SD card.
 * isOnInternalStorage resolves a file path through URIHelper and tests its prefix against the
 * primary external directory. isOnSDCard instead searches the Uri's encoded path for the SD card
 * root that getSDCardDir derives from the second external media directory.
 */
package com.selvaria.browser;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.Objects;

/**
 * Class responsible for determining on which storage a file is located.
 */
public class StorageUtil
{
    private StorageUtil()
    {

    }

    public static String getSDCardDir(Context context)
    {
        final File[] externalMediaDirs = context.getExternalMediaDirs();
        File sdDirectory = null;
        String SDCardDirectory = null;
        // Index 0 is the primary volume; a second entry exists only for a secondary volume and may
        // be null when that volume is unavailable.
        if (externalMediaDirs.length >= 2 && externalMediaDirs[1] != null)
        {
            sdDirectory = externalMediaDirs[1];
            final String sdDirectoryPath = sdDirectory.getAbsolutePath();
            final String[] sdCardDirectories = sdDirectoryPath.split("/");
            if (sdCardDirectories.length > 2 && sdCardDirectories[1] != null && sdCardDirectories[2] != null)
            {
                // For "/storage/XXXX-XXXX/Android/media/app" the split gives "", "storage",
                // "XXXX-XXXX", ..., so the result is "/storage/XXXX-XXXX".
                SDCardDirectory = "/" + sdCardDirectories[1] + "/" + sdCardDirectories[2];
            }
        }
        return SDCardDirectory;
    }

    public static boolean isOnInternalStorage(Context context, Uri uri)
    {
        Objects.requireNonNull(context);
        Objects.requireNonNull(uri);
        final String path = URIHelper.filePathFromUri(context, uri);
        final File sdcard = Environment.getExternalStorageDirectory();

        // An unresolvable Uri gives a null path and counts as not internal.
        return path != null && path.startsWith(sdcard.getPath());
    }

    public static boolean isOnSDCard(Context context, Uri uri)
    {
        Objects.requireNonNull(context);
        if (uri == null){
            return false;
        }
        String SDCardDirectory = getSDCardDir(context);
        final String encodedPath = uri.getEncodedPath();
        if (SDCardDirectory != null && encodedPath.contains(SDCardDirectory)){
            return true;
        }
        return false;
    }
}
