package com.selvaria.browser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import timber.log.Timber;

/**
 * This class is an implementation of LRUCache on disk for saving loaded images.
 */

public class ThumbnailLoadingDiskCache {
    // Max size for the disk drive on cache
    private static final int CACHE_SIZE = 1024 * 1024 * 500; // 500MB
    /**
     * Buffer size in bytes, 8 KiB.
     */
    private static final int IO_BUFFER_SIZE = 8192;

    /**
     * One instance per directory, because DiskLruCache allows one open instance per directory.
     * Access goes only through the synchronized factory.
     */
    private static HashMap<File, ThumbnailLoadingDiskCache> mCachedFileMap = new HashMap<>();
    /**
     * Changing this makes DiskLruCache discard the existing entries when the cache is opened.
     */
    private static final int APP_VERSION = 1;
    /**
     * Each entry holds one file, always read and written at index 0.
     */
    private static final int VALUE_COUNT = 1;
    private DiskLruCache diskLruCache;


    private ThumbnailLoadingDiskCache(File directory) {
        try {
            diskLruCache = DiskLruCache.open(directory, APP_VERSION, VALUE_COUNT, CACHE_SIZE);
        } catch (IOException e) {
            Timber.e(e);
            // Nothing is put in the map when opening fails, so the next request tries to open the
            // cache again.
            throw new IllegalStateException("Thumbnail loading disk LRU cache is not opened correctly path:" + directory);
        }
    }

    /**
     * Get or create a new cache on disk using subDirectory.
     *
     * @param context used to get disk space
     * @param cacheDirectoryName name of the cache subdirectory
     * @return a thumbnail disk cache object.
     */
    public synchronized static ThumbnailLoadingDiskCache getThumbnailLoadingDiskCache(Context context, String cacheDirectoryName) {
        File cacheDirectory = getDiskCacheDir(context, cacheDirectoryName);

        if (mCachedFileMap.containsKey(cacheDirectory)) {
            return mCachedFileMap.get(cacheDirectory);
        } else {
            ThumbnailLoadingDiskCache loader = new ThumbnailLoadingDiskCache(cacheDirectory);
            mCachedFileMap.put(cacheDirectory, loader);
            return loader;
        }
    }

    /**
     * Push bitmap into disk lru cache by key.
     *
     * @param key cache key of the bitmap
     * @param value bitmap to store
     */
    public void pushBitmapToCacheWithKey(final String key, final Bitmap value) {
        DiskLruCache.Editor editor = null;
        try {
            // will add new edit tmp file.
            editor = diskLruCache.edit(convertToUniqueString(key));
            // The edit is null while another edit of the same key is in progress, and the write is
            // then skipped.
            if (editor == null) {
                return;
            }
            if (writeBitmapToFile(value, editor)) {
                diskLruCache.flush();
                editor.commit();
            } else {
                editor.abort();
            }
        } catch (final IOException ignored) {
            // Aborting releases the entry so later edits of the key can proceed. A failure here is
            // ignored because nothing else can be done.
            if (editor != null) {
                try {
                    editor.abort();
                } catch (final IOException ignoredAgain) {
                }
            }
        }
    }

    /**
     * Dump content of bitmap to disk through output stream.
     *
     * @param value bitmap to write
     * @param editor cache entry editor to write to
     * @return true if bitmap is successful saved to disk
     * @throws IOException if the output stream fails
     */
    private boolean writeBitmapToFile(Bitmap value, DiskLruCache.Editor editor) throws IOException {
        boolean successfullyWritten;
        // The try-with-resources block closes the stream before the caller commits, so the
        // committed file is complete.
        try (OutputStream out = new BufferedOutputStream(editor.newOutputStream(0), IO_BUFFER_SIZE)) {
            // JPEG at quality 95, so any alpha channel is not kept.
            successfullyWritten = value.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return successfullyWritten;
    }

    /**
     * Lookup for bitmap from disk cache.
     *
     * @param key cache key of the bitmap
     * @return a bitmap if retrieved from cache.
     */
    public Bitmap getBitmapFromDiskCache(String key) {
        Bitmap result = null;
        InputStream in = null;
        try {
            DiskLruCache.Snapshot snapshot = diskLruCache.get(convertToUniqueString(key));
            if (snapshot != null) {
                in = snapshot.getInputStream(0);
                // This is null when the stored bytes cannot be decoded, and the caller then sees a
                // miss.
                result = BitmapFactory.decodeStream(in);
                in.close();
                snapshot.close();
            }
        } catch (IOException e) {
            // Read failures are logged and reported as a miss, returning null.
            Timber.d("read disk lru cache error with key : %s", e.toString());
        }
        return result;
    }

    /**
     * Convert a normal string to a hex md5 string to conform to file name specs.
     *
     * @param input string that is going to be converted
     * @return converted string
     */
    private static String convertToUniqueString(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(input.getBytes(StandardCharsets.UTF_8));
            byte[] bytes = md.digest();
            // Signum 1 keeps the value positive. toString(16) drops leading zeros, so names can be
            // shorter than 32 characters, but each key still always maps to the same name.
            BigInteger bi = new BigInteger(1, bytes);
            return bi.toString(16);
        } catch (NoSuchAlgorithmException e) {
            Timber.e(e, "Failed to convert file name to an unique string : %s", input);
        }

        // Reached only if MD5 is unavailable, which every Java platform is required to support.
        throw new AssertionError();
    }

    /**
     * Get path of cache dir on disk.
     *
     * @param context       Application context
     * @param subDirectory The name of the subdirectory to open (Get path on disk)
     * @return A {@link File} representing a writable directory
     */
    private static File getDiskCacheDir(Context context, String subDirectory) {
        String cachePath;
        File externalCacheDir = context.getExternalCacheDir();
        // The external cache is used while it is mounted or cannot be removed, and is available.
        // Otherwise the internal cache is used.
        if ((Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                || !Environment.isExternalStorageRemovable()) && externalCacheDir != null) {
            cachePath = externalCacheDir.getPath();
        } else {
            cachePath = context.getCacheDir().getPath();
        }
        return new File(cachePath + File.separator + subDirectory);
    }
}
