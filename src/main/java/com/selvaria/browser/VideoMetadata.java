/*
 * Room entity holding video metadata, one row per filename: a duration, a media type and a
 * full-width flag.
 */
package com.selvaria.browser;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;

import java.util.Objects;

@Entity(primaryKeys = {"filename"}) // Name of table is the name of the class
public class VideoMetadata {
    @NonNull public String filename;

    public int duration;

    @ColumnInfo(name = "media_type")
    public MediaTypeUtil.MediaType mediaType;

    public boolean full_width;

    // 2D placeholder with an empty filename, zero duration and full width set.
    public static VideoMetadata getDummy2dMetadata() {
        return new VideoMetadata("", 0, MediaTypeUtil.MediaType.VIDEO_2D, true);
    }

    // Rejects a null filename with NullPointerException and a negative duration with
    // IllegalArgumentException. Rows read back through this constructor face the same checks.
    public VideoMetadata(@NonNull String filename_, int duration_, MediaTypeUtil.MediaType mediaType_, boolean full_width_) {
        filename = Objects.requireNonNull(filename_);

        if (duration_ < 0)
            throw new IllegalArgumentException("duration must be >= 0. Got" + duration_);
        duration = duration_;
        mediaType = mediaType_;
        full_width = full_width_;
    }
}
