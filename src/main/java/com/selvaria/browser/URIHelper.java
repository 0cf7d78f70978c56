package com.selvaria.browser;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.util.Objects;
import java.util.Stack;

import timber.log.Timber;

public class URIHelper {
    public static String getFileName(Context context, Uri uri) {
        String filePath = filePathFromUri(context, uri);
        if (filePath != null && !filePath.isEmpty()) {
            // lastIndexOf gives -1 for a path without a slash, so the +1 starts the substring at 0
            // and the whole path is returned.
            return filePath.substring(filePath.lastIndexOf("/") + 1);
        } else {
            String result = null;
            // Only content Uris are queried; other schemes go straight to the encoded-path
            // fallback.
            if (uri.getScheme() != null && uri.getScheme().equals("content")) {
                // try-with-resources closes the cursor, and a null cursor from query is handled by
                // the check below.
                try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
                    if (cursor != null && cursor.moveToFirst()) {
                        // getColumnIndex returns -1 when the provider lacks the column, so
                        // DISPLAY_NAME is preferred and the _data column is only the second
                        // choice.
                        int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        if (index >= 0) result = cursor.getString(index);
                        else {
                            index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                            if (index >= 0) {
                                String fullPath = cursor.getString(index);
                                // Example: a _data value of /storage/emulated/0/DCIM/x.jpg splits
                                // into segments whose last is x.jpg.
                                String[] splitPath = fullPath.split("/");
                                String filename = splitPath[splitPath.length - 1];
                                result = filename;
                            }
                        }
                    }
                } catch (SecurityException ignored) {} //Could happen when the file can't be read or the content source is unknown
            }
            // Reached when no column gave a value, the query was skipped, or it was refused with
            // SecurityException.
            if (result == null) {
                // Cannot be null here, because getFileUri has already thrown for a Uri without a
                // path; percent escapes such as %20 stay in the returned name.
                result = uri.getEncodedPath();
                int cut = result.lastIndexOf('/');
                if (cut != -1) {
                    result = result.substring(cut + 1);
                }
            }
            return result;
        }
    }

    /**
     * Throws whatever getFileUri throws, and returns null when the resolved Uri has no path.
     */
    public static String filePathFromUri(Context context, Uri uri) {
        return getFileUri(context, uri).getPath();
    }

    /**
     * Both arguments must be non-null (NullPointerException) and the Uri must have a non-empty
     * scheme and encoded path (IllegalStateException). Each rule below returns as soon as it
     * matches, so their order decides which conversion wins, and a Uri that no rule resolves comes
     * back unchanged.
     */
    public static Uri getFileUri(Context context, Uri uri) {
        Objects.requireNonNull(context);
        Objects.requireNonNull(uri);
        final String encodedPath = uri.getEncodedPath();
        final String scheme = uri.getScheme();
        if (encodedPath == null || encodedPath.isEmpty() || scheme == null || scheme.isEmpty()) {
            throw new IllegalStateException("Supplied uri to use is missing components or empty: " + uri.toString());
        } else {
            String result;
            // The comparison ignores case, so FILE and Content count as file and content.
            if (!scheme.equalsIgnoreCase("file") && !scheme.equalsIgnoreCase("content")) {
                Timber.d("Uri schema is neither file nor content: %s", scheme);
                return uri;
            } else {
                String externalStorageAbsolutePath = Environment.getExternalStorageDirectory().getAbsolutePath();
                // Both the encoded and the decoded path are checked, because an embedded path may
                // have its slashes percent-encoded.
                String decodedPath = Uri.decode(encodedPath);
                String sdCardRoot;
                // Entered only when neither form contains the external storage root; otherwise the
                // else branch at the end cuts the path out directly.
                if (!encodedPath.contains(externalStorageAbsolutePath) && !decodedPath.contains(externalStorageAbsolutePath)) {
                    // Gives the prefix the path starts with, or null for neither;
                    // /external_storage_root/ is tested first.
                    String badRootDirectory = encodedPath.startsWith("/external_storage_root/")
                            ? "/external_storage_root/"
                            : (encodedPath.startsWith("/external_files/") ? "/external_files/" : null);
                    if (badRootDirectory != null) {
                        if (encodedPath.contains("/emulated/0/")) {
                            result = encodedPath.replaceFirst(badRootDirectory, "/storage/");
                            Timber.d("Uri replaced bad root with result: %s", result);
                            return Uri.parse("file://" + result);
                        } else {
                            result = makeCleanUri(externalStorageAbsolutePath, encodedPath.replaceFirst(badRootDirectory, ""));
                            Timber.d("Uri removed bad root with result: %s", result);
                            return Uri.parse(result);
                        }
                    } else {
                        // StorageUtil supplies an SD card root or null; the same value is used
                        // again by the externalstorage documents rule further down.
                        sdCardRoot = StorageUtil.getSDCardDir(context);
                        if (sdCardRoot != null && encodedPath.contains(sdCardRoot)) {
                            final String sdCardUri = sdCardRoot + uri.toString().split(sdCardRoot)[1];
                            Timber.d("External SD Card path detected: %s", sdCardUri);
                            return Uri.parse("file://" + sdCardUri);
                        } else {
                            final String host = uri.getHost();
                            String[] split;
                            // The host rules run only for Uris with an authority, and they compare
                            // with contains, so any host holding the text matches.
                            if (host != null && !host.isEmpty()) {
                                if (host.contains("com.android.bluetooth") && encodedPath.contains("bluetooth/")) {
                                    split = encodedPath.split("bluetooth/");
                                    result = makeCleanUri(externalStorageAbsolutePath, "/bluetooth/" + split[split.length - 1]);
                                    Timber.d("Bluetooth Uri detected: %s", result);
                                    return Uri.parse(result);
                                }

                                if (host.contains("com.google.android.apps.hangouts") && encodedPath.contains("share_path/")) {
                                    // Everything after the last share_path/ is taken as a path
                                    // relative to the external root.
                                    split = encodedPath.split("share_path/");
                                    result = makeCleanUri(externalStorageAbsolutePath, split[split.length - 1]);
                                    Timber.d("Hangouts Uri detected: %s", result);
                                    return Uri.parse(result);
                                }

                                if (host.contains("com.android.externalstorage.documents") && decodedPath.contains(":")) {
                                    final String downloadsPath = decodedPath.substring(decodedPath.lastIndexOf(":") + 1);
                                    // Tested on the encoded path, where the colon may appear as
                                    // %3A, so only the text before the colon is matched.
                                    if (encodedPath.contains("/document/primary")) {
                                        result = makeCleanUri(externalStorageAbsolutePath, downloadsPath);
                                        Timber.d("Downloads Internal Uri detected: %s", result);
                                        return Uri.parse(result);
                                    }

                                    // Any other volume is put under the SD card root; with no SD
                                    // card root the code falls through to the resolver query.
                                    if (sdCardRoot != null) {
                                        result = makeCleanUri(sdCardRoot, downloadsPath);
                                        Timber.d("Downloads SD Card Uri detected: %s", result);
                                        return Uri.parse(result);
                                    }
                                }
                            }

                            // The resolver query is the next fallback; a null or empty cursor
                            // skips ahead to the document ID rule.
                            try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
                                String path;
                                int index;
                                File file;
                                if (cursor != null && cursor.moveToFirst()) {
                                    index = cursor.getColumnIndex("_data");
                                    if (index > -1) { //Content providers may expose the file path in the _data column
                                        path = cursor.getString(index);
                                        if (path != null) {
                                            if (path.startsWith("/data/user_de/") || path.startsWith(externalStorageAbsolutePath)) { //Means this is an absolute directory
                                                file = new File(path);
                                                Timber.d("Application data file found: %s", file.getAbsolutePath());
                                                return Uri.fromFile(file);
                                            }

                                            // Any other _data value is taken as relative to the
                                            // external root.
                                            result = makeCleanUri(externalStorageAbsolutePath, path);
                                            Timber.d("Data column data Uri found: %s", result);
                                            return Uri.parse(result);
                                        }
                                    }

                                    if (host != null && host.contains("com.android") && host.contains(".downloads")) { //Looks like the downloads provider, check to see if its on the external storage path
                                        index = cursor.getColumnIndex("document_id");
                                        int contentTypeIndex = cursor.getColumnIndex("mime_type");
                                        int titleIndex = cursor.getColumnIndex("_display_name");
                                        if (titleIndex > -1) {
                                            path = cursor.getString(titleIndex);
                                            if (path != null) {
                                                File downloadsFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                                                result = makeCleanUri(downloadsFolder.getAbsolutePath(), path);
                                                Timber.d("Downloads folder path found: %s", result);
                                                return Uri.parse(result);
                                            }
                                        }

                                        if (index >= 0 && contentTypeIndex >= 0) {
                                            String downloadId = cursor.getString(index);

                                            try {
                                                String contentType = cursor.getString(contentTypeIndex);
                                                // Long.valueOf throws NumberFormatException for an
                                                // ID that is not a number, and the catch below
                                                // handles that case.
                                                Uri downloadContentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(downloadId));
                                                if (contentType.contains("image/") || contentType.contains("video/") || contentType.contains("video3d/")) {
                                                }


                                                // Asks the public downloads table for the _data path
                                                // of that _id. A path already under the external
                                                // root is used as a file, and any other path is
                                                // treated as relative to the root.
                                                try (Cursor downloadCursor = context.getContentResolver().query(downloadContentUri, new String[]{MediaStore.MediaColumns.DATA}, "_id=?", new String[]{downloadId}, null)) {
                                                    if (downloadCursor != null && downloadCursor.moveToFirst()) {
                                                        String dataPath = downloadCursor.getString(downloadCursor.getColumnIndex(MediaStore.MediaColumns.DATA));
                                                        if (dataPath.startsWith(externalStorageAbsolutePath)) { //Already an absolute path under the external root
                                                            return Uri.fromFile(new File(dataPath));
                                                        }
                                                        result = makeCleanUri(externalStorageAbsolutePath, dataPath);
                                                        Timber.d("Data column data Uri found: %s", result);
                                                        return Uri.parse(result);
                                                    }
                                                }
                                            } catch (NumberFormatException e) {
                                                Timber.e("Number format exception with Uri: %s", uri);
                                                if (downloadId.contains(externalStorageAbsolutePath)) {
                                                    split = downloadId.split(externalStorageAbsolutePath);
                                                    result = makeCleanUri(externalStorageAbsolutePath, split[split.length - 1]);
                                                    Timber.d("Id contained root path with result: %s", result);
                                                    return Uri.parse(result);
                                                }
                                            }
                                        }
                                    }

                                    if (host != null && host.contains("com.dropbox.android")) { //If its Dropbox, we need to comb through the files in the app directory to find the filename
                                        index = cursor.getColumnIndex("_display_name");
                                        if (index >= 0) {
                                            // Only the provider's files folder under Android/data
                                            // on the external root is searched.
                                            file = new File(externalStorageAbsolutePath + "/Android/data/com.dropbox.android/files");
                                            // listFiles returns null for a missing or unreadable
                                            // folder, so the search runs only when the folder has
                                            // at least one entry.
                                            if (file.listFiles() != null && file.listFiles().length > 0) {
                                                Stack<File> search_stack = new Stack<>();
                                                search_stack.add(file);

                                                while (!search_stack.isEmpty()) { //Iterate over stack with depth first search to locate filename
                                                    File[] current_files = search_stack.pop().listFiles();

                                                    // Subfolders are pushed for later and files are
                                                    // compared by exact name with the display name. The
                                                    // first match returns, and with no match the code
                                                    // falls through.
                                                    for (File child : current_files) {
                                                        if (child.isDirectory()) {
                                                            search_stack.add(child);
                                                        } else if (child.getName().equals(cursor.getString(index))) {
                                                            Timber.d("Dropbox file found with path: %s", child.getAbsolutePath());
                                                            return Uri.fromFile(child);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            // Runs for document Uris that no earlier rule resolved, including
                            // those whose resolver query gave nothing usable.
                            if (DocumentsContract.isDocumentUri(context, uri)) {
                                String docId = DocumentsContract.getDocumentId(uri);
                                // Document IDs are split on colons and only the second part is
                                // used, so an ID without a colon skips this rule. Example:
                                // video:42 gives 42.
                                split = docId.split(":");
                                if (split.length > 1) {
                                    String id = split[1];
                                    if (id.contains(externalStorageAbsolutePath)) {
                                        result = makeCleanUri(externalStorageAbsolutePath, id);
                                        Timber.d("Document ID had path with result: %s", result);
                                        return Uri.parse(result);
                                    }

                                    // Only the external video table is searched, with the ID as
                                    // _id. A match returns its _data path as a file Uri; otherwise
                                    // the original Uri is returned.
                                    Uri contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                                    final String selection = "_id=?";
                                    final String[] selectionArgs = new String[]{id};
                                    try(Cursor cursor = context.getContentResolver().query(contentUri, new String[]{MediaStore.Video.Media.DATA}, selection, selectionArgs, null)) {
                                        if (cursor != null && cursor.moveToFirst()) {
                                            int dataColumnIndex = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
                                            if (dataColumnIndex > -1) {
                                                String filePath = cursor.getString(dataColumnIndex);
                                                Timber.d("External Media Uri has file path with result: %s", filePath);
                                                return Uri.parse("file://" + filePath);
                                            }
                                        }
                                    }
                                }
                            }

                            Timber.d("Returning original Uri without changes: %s", uri);
                            return uri;
                        }
                    }
                } else {
                    //Uri does contain the correct root directory
                    sdCardRoot = null;
                    int startOfPath = encodedPath.indexOf(externalStorageAbsolutePath);
                    if (startOfPath != -1) {
                        sdCardRoot = encodedPath.substring(startOfPath);
                    } else {
                        startOfPath = decodedPath.indexOf(externalStorageAbsolutePath);
                        // indexOf cannot be -1 here, because the branch condition already found
                        // the root in one of the two forms.
                        sdCardRoot = decodedPath.substring(startOfPath);
                    }

                    Timber.d("Uri contained real file path: %s", sdCardRoot);
                    return Uri.parse("file://" + sdCardRoot);
                }
            }
        }
    }

    private static String makeCleanUri(final String externalStorageAbsolutePath, final String dataPath) {
        StringBuilder built = new StringBuilder();
        built.append("file://");
        built.append(externalStorageAbsolutePath);
        if (!Environment.getExternalStorageDirectory().getAbsolutePath().endsWith("/")
            && !dataPath.startsWith("/")) {
            built.append("/");
        }
        built.append(dataPath);
        return built.toString();
    }

    /**
     * Reads the size in bytes of the file at the resolved path. requireNonNull throws
     * NullPointerException when the resolved Uri has no path, and File.length returns 0 for a
     * missing file.
     */
    public static long getFileLength(Context context, Uri uri) {
        return new File(Objects.requireNonNull(filePathFromUri(context, uri))).length();
    }
}
