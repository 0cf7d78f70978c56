/*
 * Classifies file names as video, image or neither from their extension. Names are lowercased and
 * stripped of punctuation and whitespace before the JDK's name-based guess, and the h4v extension
 * is recognised directly. getMimeType falls back to Android's extension map on the unsanitized
 * name and returns file/unknown when nothing matches.
 */
package com.selvaria.browser;

import android.webkit.MimeTypeMap;

import java.io.File;
import java.net.URLConnection;
import java.util.Locale;

public class MimeTypeGetterUtil {
    private MimeTypeGetterUtil() {
    }

    public static boolean checkIsVideo(File file) {
        // A null file counts as not video.
        return (file != null) && (checkIsVideo(file.getName()));
    }

    public static boolean checkIsVideo(final String filename) {
        final String sanitizedFilename = sanitizeFileName(filename);

        if ((sanitizedFilename.toLowerCase(Locale.ROOT).endsWith(".h4v"))) {
            return true;
        }

        // Only the video/ and video3d/ prefixes count; image types and unknown extensions give
        // false.
        final String mime = URLConnection.guessContentTypeFromName(sanitizedFilename);
        if (mime != null) {
            return mime.startsWith("video/") || mime.startsWith("video3d/");
        }

        return false;
    }

    public static String getMimeType(File file) {
        return (file != null)
                ? getMimeType(file.getName())
                : "file/unknown";
    }

    public static String getMimeType(final String filename) {
        final String sanitizedFilename = sanitizeFileName(filename);

        if ((sanitizedFilename.toLowerCase(Locale.ROOT).endsWith(".h4v"))) {
            return "video/h4v";
        }

        final String mime = URLConnection.guessContentTypeFromName(sanitizedFilename);
        if ((mime != null)
                && mime.contains("/")
                && (mime.contains("video/") || mime.contains("image/") || mime.contains("video3d/"))) {
            return mime.toLowerCase(Locale.ROOT);
        }

        // This fallback reads the original filename, not the sanitized one.
        String extension = MimeTypeMap.getFileExtensionFromUrl(filename);

        if (extension != null) {
            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if ((type != null)
                    && type.contains("/")
                    && (type.contains("video/") || type.contains("image/") || type.contains("video3d/"))) {
                return type.toLowerCase(Locale.ROOT);
            }
        }

        return "file/unknown";
    }

    /**
     * Lowercases the name and removes the listed symbols and whitespace, keeping dots and
     * underscores, so My Clip (1).MP4 becomes myclip1.mp4. A null name throws.
     */
    private static String sanitizeFileName(String dirtyFilename) {
        // Convert the filename to lowercase
        final String lowercaseFileName = dirtyFilename.toLowerCase(Locale.ROOT);

        // Define the pattern for the characters to be removed
        String pattern = "[-+!@#$\\[\\]{}()%^&=|*<>`~,?;:'\"\\s]";

        // Remove the characters from the filename
        return lowercaseFileName.replaceAll(pattern, "");
    }
}
