/*
 * Room type converters that store Uri, LocalDateTime and MimeType values as strings and read them
 * back. The Uri pair passes null through; the LocalDateTime and MimeType converters call methods
 * on their input and so expect non-null values.
 */
package com.selvaria.browser;

import android.net.Uri;

import androidx.room.TypeConverter;

import java.time.LocalDateTime;

public class UriTypeConverterUtil {
    @TypeConverter
    public static Uri stringToUri(String v) {
        return v == null ? null : Uri.parse(v);
    }

    @TypeConverter
    public static String uriToString(Uri uri) {
        return uri == null ? null : uri.toString();
    }

    @TypeConverter
    public static LocalDateTime stringToLocalDateTime(String v) {
        // Reads back the ISO-8601 text that LocalDateTime.toString writes.
        return LocalDateTime.parse(v);
    }

    @TypeConverter
    public static String localDateTimeToString(LocalDateTime v) {
        return v.toString();
    }

    @TypeConverter
    public static String mimeTypeToString(MimeType mt) {
        return mt.toString();
    }

    @TypeConverter
    public static MimeType stringToMimeType(String s) {
        return MimeType.equivalentMimeType(s);
    }
}
