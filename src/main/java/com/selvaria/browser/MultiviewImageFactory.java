/*
 * Builds a four-view quad preview from one side-by-side stereo bitmap by cutting it into left and
 * right halves and passing them to the synthesizer.
 */
package com.selvaria.browser;

import android.content.Context;
import android.graphics.Bitmap;

import com.welterex.androidsdk.photoformat.MultiviewImage;
import com.welterex.androidsdk.photoformat.ViewPoint;
import com.welterex.androidsdk.sbs.MultiviewSynthesizer2;

import java.util.List;

public class MultiviewImageFactory {

    private MultiviewImageFactory() {}

    /**
     * @param stereoBitmap : the bitmap with the left and right image side by side
     * @param context : used to create the synthesizer
     */
    public static Bitmap generatePreviewQuadFromStereo(Bitmap stereoBitmap, Context context) {
        MultiviewImage multiviewImage = new MultiviewImage();
        List<ViewPoint> viewpoints = multiviewImage.getViewPoints();

        // The halves use integer division: a 1921-pixel-wide input gives two 960-wide halves
        // starting at 0 and 960, so the last column is dropped. An input narrower than 2 pixels
        // gives a zero width, which createBitmap rejects.
        Bitmap leftBitmap = Bitmap.createBitmap(
                stereoBitmap,
                0,
                0,
                stereoBitmap.getWidth() / 2,
                stereoBitmap.getHeight()
        );
        // The left half fills the first two viewpoints (third argument 0 and 1), and the right
        // half fills the last two (2 and 3).
        viewpoints.add(new ViewPoint(leftBitmap, null, 0, 0));
        viewpoints.add(new ViewPoint(leftBitmap, null, 1, 0));

        Bitmap rightBitmap = Bitmap.createBitmap(
                stereoBitmap,
                stereoBitmap.getWidth() / 2,
                0,
                stereoBitmap.getWidth() / 2,
                stereoBitmap.getHeight()
        );
        viewpoints.add(new ViewPoint(rightBitmap, null, 2, 0));
        viewpoints.add(new ViewPoint(rightBitmap, null, 3, 0));

        return MultiviewSynthesizer2
                .createMultiviewSynthesizer(context)
                .toQuadBitmap(multiviewImage);
    }
}
