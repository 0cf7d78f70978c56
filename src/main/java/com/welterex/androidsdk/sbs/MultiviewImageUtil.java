package com.welterex.androidsdk.sbs;

import android.graphics.Bitmap;

import com.welterex.androidsdk.photoformat.MultiviewImage;
import com.welterex.androidsdk.photoformat.MultiviewImageRotator;
import com.welterex.androidsdk.photoformat.ViewPoint;

import java.util.List;
import java.util.Objects;

public class MultiviewImageUtil {

  protected static boolean checkHasMonoDepth(MultiviewImage multiviewImage) {
    // Only view 0 is checked. An empty view list throws IndexOutOfBoundsException.
    return multiviewImage.getViewPoints().get(0).getDisparity() != null;
  }

  /**
   * <p>
   *   check if there is a single view inside a MultiviewImage
   * </p>
   */
  protected static boolean checkHasSingleView(MultiviewImage multiviewImage) {
    boolean hasSingleView = false;

    List<ViewPoint> viewPoints = multiviewImage.getViewPoints();

    // Zero views or several views return false. A single non-primary view throws AssertionError
    // instead.
    if (viewPoints.size()==1){
      if(viewPoints.get(0).isPrimaryView()){
        hasSingleView = true;
      }else{
        throw new AssertionError("The single view point is not a primary view.");
      }
    }

    return hasSingleView;
  }

  /**
   *  check size of the multiviewImage input
   */
  public static boolean checkSizeMatch(MultiviewImage multiviewImage1, MultiviewImage multiviewImage2){

    //get size of image1
    int height1 = multiviewImage1.getViewPoints().get(0).getAlbedo().getHeight();
    int width1 = multiviewImage1.getViewPoints().get(0).getAlbedo().getWidth();

    //get size of image2
    int height2 = multiviewImage2.getViewPoints().get(0).getAlbedo().getHeight();
    int width2 = multiviewImage2.getViewPoints().get(0).getAlbedo().getWidth();

    return (height1==height2) && (width1==width2) ;
  }

  protected static MultiviewImage convertToARGB_8888(MultiviewImage multiviewImage) {
    for (ViewPoint viewPoint : multiviewImage.getViewPoints()) {
      // Bitmaps already in ARGB_8888 are kept. Others are replaced by a mutable copy, so the input
      // image is changed and the same instance is returned.
      if (viewPoint.getAlbedo().getConfig() != Bitmap.Config.ARGB_8888) {
        Bitmap convertedAlbedo = viewPoint.getAlbedo().copy(Bitmap.Config.ARGB_8888, true);
        if (convertedAlbedo != null) {
          viewPoint.setAlbedo(convertedAlbedo);
        } else {
          throw new IllegalArgumentException("Failed to convert Bitmap from " + viewPoint.getAlbedo().getConfig().toString() + " to ARGB_8888 config. For more info, see https://developer.android.com/reference/android/graphics/Bitmap.html#copy");
        }
      }
    }
    return multiviewImage;
  }

  /**
   * Takes a MultiviewImage of CAI type. Returns a reconverged MultiviewImage
   * with CAI parameters stripped.
   */
  protected static MultiviewImage reconvergeCAIImageAndDisparity(MultiviewImage multiviewImage) {

    // Images that are not CAI come back as the same instance, untouched. That makes a repeated
    // call harmless.
    if (!multiviewImage.getIsCAI()) {
      return multiviewImage;
    }

    Objects.requireNonNull(multiviewImage.getPreConvergence(), "CAI image must have preconvergence");

    // CAI = Rotate, Reconverge, Rotate Back
    DisparityOrientation disparityOrientation = DisparityOrientation.getDisparityOrientationForImage(multiviewImage);
    MultiviewImageRotator rotator = new MultiviewImageRotator();
    // Rotating by the orientation's degrees lets the crop below shift along x only. The rotation
    // back at the end undoes it.
    MultiviewImage result = rotator.rotate(multiviewImage, disparityOrientation.getValueInDegrees());

    Bitmap primaryBitmap = result.getViewPoints().get(0).getAlbedo();
    Bitmap secondaryBitmap = result.getViewPoints().get(1).getAlbedo();
    Bitmap primaryDisparity = result.getViewPoints().get(0).getDisparity();
    Bitmap secondaryDisparity = result.getViewPoints().get(1).getDisparity();

    int initialWidth = primaryBitmap.getWidth();
    int initialHeight = primaryBitmap.getHeight();

    // Example: width 1000, height 750, preConvergence 0.05. That gives xOffset 50, newWidth 950,
    // and newHeight (int)(750*950/1000) = 712. Height shrinks in proportion, and rows are taken
    // from the top.
    int xOffset = (int) (initialWidth * result.getPreConvergence());

    int newWidth = initialWidth - Math.abs(xOffset);
    int newHeight = (int) ((float)initialHeight * newWidth / initialWidth);

    // crop images and disparity maps
    if (xOffset > 0) {
      primaryBitmap = Bitmap.createBitmap(primaryBitmap, 0, 0, newWidth, newHeight);
      secondaryBitmap = Bitmap.createBitmap(secondaryBitmap, xOffset, 0, newWidth, newHeight);
      result.getViewPoints().get(0).setAlbedo(primaryBitmap);
      result.getViewPoints().get(1).setAlbedo(secondaryBitmap);

      primaryDisparity = Bitmap.createBitmap(primaryDisparity, 0, 0, newWidth, newHeight);
      secondaryDisparity = Bitmap.createBitmap(secondaryDisparity, xOffset, 0, newWidth, newHeight);
      result.getViewPoints().get(0).setDisparity(primaryDisparity);
      result.getViewPoints().get(1).setDisparity(secondaryDisparity);
    } else {
      primaryBitmap = Bitmap.createBitmap(primaryBitmap, -xOffset, 0, newWidth, newHeight);
      secondaryBitmap = Bitmap.createBitmap(secondaryBitmap, 0, 0, newWidth, newHeight);
      result.getViewPoints().get(0).setAlbedo(primaryBitmap);
      result.getViewPoints().get(1).setAlbedo(secondaryBitmap);

      primaryDisparity = Bitmap.createBitmap(primaryDisparity, -xOffset, 0, newWidth, newHeight);
      secondaryDisparity = Bitmap.createBitmap(secondaryDisparity, 0, 0, newWidth, newHeight);
      result.getViewPoints().get(0).setDisparity(primaryDisparity);
      result.getViewPoints().get(1).setDisparity(secondaryDisparity);
    }

    // mark result as not CAI and rotate it back
    result.setIsCAI(false);
    result.setPreConvergence(null);
    return rotator.rotate(result, -disparityOrientation.getValueInDegrees());
  }

  /**
   * Returns true when one or more primary view points in the image does not have a disparity
   * map
   * @param multiviewImage the image to check for Depth Maps
   */
  protected static boolean requiresDisparityMapEstimate(MultiviewImage multiviewImage) {
    for (ViewPoint viewPoint : multiviewImage.getViewPoints()) {
      // Only primary views count. A non-primary view without disparity does not request an
      // estimate.
      if (viewPoint.isPrimaryView() && viewPoint.getDisparity() == null) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns true when the image does not have a gain or a convergence value
   * @param multiviewImage the image to check for gain and convergence
   */
  protected static boolean requiresGainConvergenceEstimate(MultiviewImage multiviewImage){
    return (multiviewImage.getGain() == null || multiviewImage.getConvergence() == null);
  }
}
