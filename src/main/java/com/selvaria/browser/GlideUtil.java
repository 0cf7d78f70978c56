/*
 * Loads image and video thumbnails into an ImageView through Glide and crops stereo layouts first.
 * Each loader picks a crop for the layout (quad for 2x2, side-by-side for 2x1), appends the
 * optional caller transform, and applies both in that order as one MultiTransformation. The
 * request is keyed on the backing file's last-modified time, so an edited file is loaded again
 * instead of served from cache, and the result fades in over 100 ms. Images detect the layout
 * through MediaTypeUtil, while videos decide from the file name alone.
 */
package com.selvaria.browser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class GlideUtil {

    private GlideUtil() {}

    public static void loadImage(Uri uri, ImageView imageView) {
        loadImage(uri, imageView, null);
    }

    public static void loadImage(Uri uri, ImageView imageView, Transformation<Bitmap> extraTransform) {
        Objects.requireNonNull(uri);

        List<Transformation<Bitmap>> transformations = new ArrayList<>();
        RequestBuilder<Drawable> builder;
        Context context = imageView.getContext();

        if (context == null) {
            return;
        }

        Transformation<Bitmap> mediaTransformation = getCropTransformForImageUri(context, uri);
        if (mediaTransformation != null) {
            transformations.add(mediaTransformation);
        }
        if (extraTransform != null) {
            transformations.add(extraTransform);
        }

        builder = Glide.with(imageView).load(uri);
        // With no transform, the request keeps Glide's default options.
        if (transformations.size() >= 1) {
            builder = builder.apply(RequestOptions.bitmapTransform(new MultiTransformation<>(transformations)));
        }
        // File.lastModified returns 0 for a missing file, so every missing file gets the same
        // cache signature.
        File file = new File(URIHelper.filePathFromUri(context, uri));
        builder
                .signature(new ObjectKey(file.lastModified()))
                .transition(DrawableTransitionOptions.withCrossFade(100))
                .into(imageView);
    }

    private static Transformation<Bitmap> getCropTransformForImageUri(Context context, Uri uri) {
        // 2x2 is tested before 2x1, so a uri that matches both gets the quad crop.
        if (MediaTypeUtil.checkIs2x2(context, uri)) {
            return new CropQuadTransformation();
        } else if (MediaTypeUtil.checkIs2x1(context, uri)) {
            // Reads the uri's last segment, which must exist or requireNonNull throws.
            boolean isHalfAlreadyInName = Objects.requireNonNull(uri.getLastPathSegment()).contains("_half");
            return new CropSbsTransformation(isHalfAlreadyInName);
        }

        return null;
    }

    /**
     * Unlike loadImage, the half-width flag comes from the caller rather than from the file name.
     */
    public static void loadVideo(
            Uri uri,
            ImageView imageView,
            boolean isHalfAlreadyInName,
            Transformation<Bitmap> extraTransform)
    {
        Objects.requireNonNull(uri);

        List<Transformation<Bitmap>> transformations = new ArrayList<>();
        RequestBuilder<Drawable> builder;
        Context context = imageView.getContext();

        if (context == null) {
            return;
        }

        Transformation<Bitmap> mediaTransformation = getCropTransformForVideoUri(uri, isHalfAlreadyInName);
        if (mediaTransformation != null) {
            transformations.add(mediaTransformation);
        }
        if (extraTransform != null) {
            transformations.add(extraTransform);
        }

        builder = Glide.with(imageView).load(uri);
        if (transformations.size() >= 1) {
            builder = builder.apply(RequestOptions.bitmapTransform(new MultiTransformation<>(transformations)));
        }
        File file = new File(URIHelper.filePathFromUri(context, uri));
        builder
                .signature(new ObjectKey(file.lastModified()))
                .transition(DrawableTransitionOptions.withCrossFade(100))
                .into(imageView);
    }

    private static Transformation<Bitmap> getCropTransformForVideoUri(Uri uri, boolean isHalfAlreadyInName) {
        String lastPathSegment = Objects.requireNonNull(uri.getLastPathSegment());
        // The name match is case-sensitive and tests _2x2 first: clip_2x1.mp4 gets the
        // side-by-side crop, and clip.mp4 gets none.
        if (lastPathSegment.contains("_2x2")) {
            return new CropQuadTransformation();
        } else if (lastPathSegment.contains("_2x1")) {
            return new CropSbsTransformation(isHalfAlreadyInName);
        }

        return null;
    }
}
