/*
 * Reads video metadata by running the FFprobe binary on a file and turning its JSON output into a
 * VideoMetadata. initializeHelper must run first: it checks FFprobe support asynchronously and
 * sets the shared mIsInitialized flag, and probeWithoutCache throws while that flag is unset. The
 * probe asks for quiet JSON describing the container format and the first video stream. The
 * handler then reads the comment tag, width, height and duration, derives the 3D layout and the
 * full-width flag, and completes the returned future. Parse errors and failed runs both complete
 * it with the dummy 2D metadata rather than failing it.
 */
package com.selvaria.browser;

import android.content.Context;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import nl.bravobit.ffmpeg.ExecuteBinaryResponseHandler;
import nl.bravobit.ffmpeg.FFprobe;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FFProbeHelper {

    /**
     * Created eagerly when the class loads, so getInstance always returns the same object.
     */
    private static volatile FFProbeHelper sInstance = new FFProbeHelper();
    /**
     * Written by the async check in initializeHelper and read by probeWithoutCache on other
     * threads; volatile makes that write visible. If FFprobe is unsupported the flag stays false,
     * so every later probe throws.
     */
    private volatile boolean mIsInitialized;

    private FFProbeHelper() {
        // Private constructor
    }

    public static synchronized FFProbeHelper getInstance() {
        return sInstance;
    }

    public void initializeHelper(Context context) {
        CompletableFuture
                .runAsync(() -> {
                    FFprobe ffProbe = FFprobe.getInstance(context.getApplicationContext());
                    if (!ffProbe.isSupported()) {
                        throw new IllegalStateException("FFProbe not supported.");
                    }
                    mIsInitialized = true;
                });
    }

    public CompletableFuture<VideoMetadata> probeWithoutCache(
            Context context,
            File file
    ) {
        CompletableFuture<VideoMetadata> future = new CompletableFuture<>();

        FFprobe ffProbe = FFprobe.getInstance(context.getApplicationContext());
        // A probe started before the async check in initializeHelper has finished throws here,
        // even if FFprobe is supported.
        if (!getInstance().mIsInitialized) {
            throw new IllegalStateException("FFProbe was not properly initialized.");
        }

        // Selecting stream v:0 leaves only the first video stream, so index 0 of "streams" is that
        // stream; -show_format supplies the tags and the duration.
        String[] command = new String[]{
                "-v", "quiet",
                "-print_format", "json",
                "-i", file.getAbsolutePath(),
                "-hide_banner",
                "-show_streams",
                "-show_format",
                "-select_streams", "v:0",
        };
        ffProbe.execute(
                command,
                new ExecuteBinaryResponseHandler() {
                    @Override
                    public void onSuccess(String message) {
                        super.onSuccess(message);

                        try {
                            JSONObject messageJson = new JSONObject(message);
                            String comments = getComments(messageJson.getJSONObject("format"));
                            int[] widthHeight = getWidthHeight(messageJson.getJSONArray("streams"));
                            int width = widthHeight[0];
                            int height = widthHeight[1];
                            int duration = getDuration(messageJson.getJSONObject("format"));
                            MediaTypeUtil.MediaType mediaType = getFFVideoInterlace(comments);
                            // HalfWidthUtil answers whether the frame is half width, so its result
                            // is negated here.
                            boolean isFullWidth = !HalfWidthUtil.checkVideoHalfWidth(file, comments, width, height);
                            VideoMetadata videoMetadata = new VideoMetadata(
                                    file.getAbsolutePath(),
                                    duration,
                                    mediaType,
                                    isFullWidth);
                            future.complete(videoMetadata);
                        } catch (JSONException e) {
                            // The metadata is not formatted as expected.
                            // Generate a dummy one to unblock.
                            future.complete(VideoMetadata.getDummy2dMetadata());
                        }

                    }

                    @Override
                    public void onFailure(String message) {
                        super.onFailure(message);

                        // No metadata. Generate a dummy one to unblock.
                        future.complete(VideoMetadata.getDummy2dMetadata());
                    }
                }
        );

        return future;
    }

    /**
     * The comment is lower-cased first, and only comments containing leia3d_layout count as 3D.
     * 2x1 is tested before quad, so a comment holding both "2x1" and "_quad" gives VIDEO_3D_2x1;
     * "leia3d_layout=2x2" gives VIDEO_3D_2x2; "leia3d_layout=other" falls through to VIDEO_2D.
     */
    private MediaTypeUtil.MediaType getFFVideoInterlace(String comments) {
        comments = comments.toLowerCase(Locale.ROOT);
        if (!comments.contains("leia3d_layout")) {
            return MediaTypeUtil.MediaType.VIDEO_2D;
        }
        if (comments.contains("2x1") || comments.contains("_sbs")) {
            return MediaTypeUtil.MediaType.VIDEO_3D_2x1;
        } else if (comments.contains("_quad") || comments.contains("2x2")) {
            return MediaTypeUtil.MediaType.VIDEO_3D_2x2;
        }
        return MediaTypeUtil.MediaType.VIDEO_2D;
    }

    /**
     * A missing tags object or comment yields "", which getFFVideoInterlace maps to VIDEO_2D.
     */
    private String getComments(JSONObject format) {
        try {
            return format
                    .getJSONObject("tags")
                    .getString("comment");
        } catch (JSONException e) {
            // Ignore - comment field did not exist in the format
        }

        return "";
    }

    /**
     * An empty array or a stream without width or height yields {0, 0}. HalfWidthUtil treats that
     * as half width when neither the file name nor a tag decides.
     */
    private int[] getWidthHeight(JSONArray streams) {
        try {
            JSONObject stream = streams.getJSONObject(0);
            return new int[] { stream.getInt("width"), stream.getInt("height") };
        } catch (JSONException e) {
            // width and height fields did not exist in the stream
        }

        return new int[] { 0, 0 };
    }

    /**
     * getInt accepts a number or a numeric string and drops the fraction, so a duration of 12.7
     * gives 12; a missing field gives 0.
     */
    private int getDuration(JSONObject format) {
        try {
            return format.getInt("duration");
        } catch (JSONException e) {
            // Ignore - duration field did not exist in the format
        }

        return 0;
    }
}
