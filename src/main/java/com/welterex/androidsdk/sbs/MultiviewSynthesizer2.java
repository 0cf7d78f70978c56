package com.welterex.androidsdk.sbs;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Pair;

import com.welterex.androidsdk.photoformat.MultiviewImage;
import com.welterex.androidsdk.photoformat.ViewPoint;
import com.welterex.dof.DofProcessor;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class MultiviewSynthesizer2 {

  private final NativeMultiviewLib nativeLib;
  private StereoDisparityProcessor stereoProcessor;
  private MonoDisparityProcessorImpl monoProcessor;
  /**
   * Held weakly so this object does not keep the Context alive. Once the Context is collected,
   * applyDepthOfField returns the image without the effect.
   */
  private final WeakReference<Context> contextRef;

  private final BitmapSizeValidator sizeValidator;

  private boolean usingNeuralDisparity = true;
  public native void nativeCrash();

  MultiviewSynthesizer2(Context context,
      NativeMultiviewLib nativeLib,
      StereoDisparityProcessor stereoProcessor,
      MonoDisparityProcessorImpl monoProcessor,
      BitmapSizeValidator sizeValidator) {
    this.contextRef = new WeakReference<>(context);
    this.monoProcessor = monoProcessor;
    this.stereoProcessor = stereoProcessor;
    this.nativeLib = nativeLib;
    this.sizeValidator = sizeValidator;
  }

  public static MultiviewSynthesizer2 createMultiviewSynthesizer(Context context) {

    NativeMultiviewLibImpl nativeLib = new NativeMultiviewLibImpl();
    StereoDisparityProcessorImpl stereoProcessor = new StereoDisparityProcessorImpl(context, nativeLib);
    MonoDisparityProcessorImpl monoProcessor = new MonoDisparityProcessorImpl(nativeLib);
    BitmapSizeValidator sizeValidator = new BitmapSizeValidator(nativeLib);

    return new MultiviewSynthesizer2(context, nativeLib, stereoProcessor, monoProcessor, sizeValidator);
  }

  public MultiviewImage applyDepthOfField(MultiviewImage multiviewImage) {
    // When the input multiview image contains a depth of field multiplier information,
    // perform rendered depth of field bokeh effect for all views.
    MultiviewImage result = new MultiviewImage(multiviewImage);
    // Even with no effect to apply, a new MultiviewImage is returned rather than the argument.
    if (result.getDepthOfFieldMultiplier() == null || result.getDepthOfFieldMultiplier() <= 0.0f) {
      return result;
    }

    // make sure input has disparity maps and member variables
    result = populateDisparityMaps(result);

    ArrayList<ViewPoint> dofViewPoints = new ArrayList<>();
    // Views are rebuilt from the populated view points. A view whose disparity is null keeps its
    // albedo unprocessed.
    List<ViewPoint> viewPoints = new ArrayList<>(result.getViewPoints());
    result.getViewPoints().clear();

    // Unboxing needs gain and convergence to be set after population, or a NullPointerException is
    // thrown.
    float disparityGain = Objects.requireNonNull(result.getGain());
    float disparityConvergence = Objects.requireNonNull(result.getConvergence());
    float dofMultiplier = Objects.requireNonNull(result.getDepthOfFieldMultiplier());
    for (ViewPoint viewPoint : viewPoints) {
      Bitmap dofAlbedo = viewPoint.getAlbedo();
      if (dofMultiplier > 0.0f) {
        Context context = contextRef.get();
        if(context == null) {
          return new MultiviewImage(multiviewImage);
        }
        // A DofProcessor is made per view at that view's albedo size and released before the next
        // view.
        DofProcessor processor = new DofProcessor(context, dofAlbedo.getWidth(), dofAlbedo.getHeight());
        Bitmap disparity = viewPoint.getDisparity();
        if (disparity != null) {
          dofAlbedo = processor.process(dofAlbedo, disparity, disparityGain, disparityConvergence, dofMultiplier);
        }
        processor.release();
      }

      // copy-over everything but albedo (do not reference original)
      ViewPoint dofViewPoint = new ViewPoint(viewPoint);
      dofViewPoint.setAlbedo(dofAlbedo);
      dofViewPoints.add(dofViewPoint);
    }

    result.getViewPoints().addAll(dofViewPoints);
    // The multiplier is cleared so passing the result through again does not reapply the effect.
    result.setDepthOfFieldMultiplier(null);
    return result;
  }

  /**
   * Calculate and return the Min/Max disparity for a given multiviewimage
   *
   * @param multiviewImage      input image
   * @param numViews            Number of views
   * @param fov                 The FOV of the camera
   * @param calculateRightDepth Flag passed to the native calculation
   * @return disparity min and max value
   */
  public Pair<Integer, Integer> getDisparityMinMax(MultiviewImage multiviewImage, int numViews, float fov, boolean calculateRightDepth) {
    // Reconverged first so the native code never sees a CAI image. This happens before numViews is
    // validated.
    multiviewImage = MultiviewImageUtil.reconvergeCAIImageAndDisparity(multiviewImage);
    if (numViews < 1) {
      throw new IllegalArgumentException("Number of views cannot be less than 1.");
    }
    // The array length sets how many viewpoint positions are requested from the native pattern
    // call.
    float[] viewpointLocationPattern = new float[numViews];
    nativeLib.getEvenlySpacedViewpointPatternFixedFov(viewpointLocationPattern);
    int[] results = nativeLib.getDisparityMinMax(multiviewImage, viewpointLocationPattern, fov, calculateRightDepth);
    // The native array carries the minimum at index 0 and the maximum at index 1.
    return Pair.create(results[0], results[1]);
  }

  public void initializeStereoDisparityNN() {
    stereoProcessor.initializeStereoDisparityNN();
  }

  public boolean isUsingNeuralDisparity() {
    return usingNeuralDisparity;
  }

  /**
   * Add Depth Maps and gain/convergence values to the MultiviewImage passed in. The Depth Maps are
   * only added to the primary views of the passed in MultiviewImage.
   *
   * @param multiviewImage The MultiviewImage to add Depth Maps and gain/convergence values
   * @return The MultiviewImage with Depth Maps and gain/convergence values
   */
  public MultiviewImage populateDisparityMaps(MultiviewImage multiviewImage) {

    // reconverge a CAI image and strip its CAI parameters
    multiviewImage = MultiviewImageUtil.reconvergeCAIImageAndDisparity(multiviewImage);

    final boolean requiresDisparityMapEstimate = MultiviewImageUtil.requiresDisparityMapEstimate(multiviewImage);
    final boolean requiresGainConvergenceEstimate = MultiviewImageUtil.requiresGainConvergenceEstimate(multiviewImage);
    if (requiresDisparityMapEstimate || requiresGainConvergenceEstimate) {
      // The mono path needs a mono processor and exactly one primary view. Everything else goes to
      // the stereo processor.
      if (monoProcessor != null && MultiviewImageUtil.checkHasSingleView(multiviewImage)) {
        multiviewImage = monoProcessor.populateDisparityMap(multiviewImage);
      } else {
        MultiviewImage newMultiviewImage = stereoProcessor.populateDisparityMap(multiviewImage, usingNeuralDisparity, requiresDisparityMapEstimate);
        // Gain and convergence already on the input override the stereo estimates, so only missing
        // values come from estimation.
        if (multiviewImage.getConvergence() != null) {
          newMultiviewImage.setConvergence(multiviewImage.getConvergence());
        }
        if (multiviewImage.getGain() != null) {
          newMultiviewImage.setGain(multiviewImage.getGain());
        }
        multiviewImage = newMultiviewImage;
      }
    }

    return multiviewImage;
  }

  public boolean setUsingNeuralDisparity(boolean useNeuralDisparity) {
    // The assignment's value is returned, so callers get back the flag they passed.
    return this.usingNeuralDisparity = useNeuralDisparity;
  }

  public MultiviewImage synthesizeEightViews(MultiviewImage stereoInput) {
    return synthesizeViews(stereoInput, 8);
  }

  public MultiviewImage synthesizeFourViews(MultiviewImage stereoInput) {
    return synthesizeViews(stereoInput, 4);
  }

  /**
   * Synthesize <code>numViews</code> images from the input albedos and depth maps.
   *
   * @param stereoInput     The input MultiviewImage
   * @param numViews        Number of ouputs you want.
   * @param disparityCheckL Optional flag passed to the view synthesis, true by default
   * @return Return the synthesized MultiviewImage
   */
  public MultiviewImage synthesizeViews(MultiviewImage stereoInput, int numViews, boolean... disparityCheckL) {
    if (numViews < 1) {
      throw new IllegalArgumentException("Number of views cannot be less than 1.");
    }
    // An input that already has numViews or more views is returned as is: not reconverged and not
    // synthesized.
    if (stereoInput.getViewPoints().size() >= numViews) {
      return stereoInput;
    }
    float[] viewpointLocationPattern = new float[numViews];
    nativeLib.getEvenlySpacedViewpointPatternFixedFov(viewpointLocationPattern);
    final boolean disparityCheck;
    // Only the first vararg is read. With none given, the check defaults to true.
    disparityCheck = disparityCheckL.length == 0 ? true : disparityCheckL[0];

    return synthesizeViews(stereoInput, viewpointLocationPattern, 0.0f, disparityCheck);
  }

  public Bitmap toOctBitmap(MultiviewImage multiviewImage) {
    MultiviewImage octView = synthesizeEightViews(multiviewImage);
    if (octView.getViewPoints().size() != 8) {
      throw new IllegalStateException();
    }
    return toTiledBitmap(octView);
  }

  public Bitmap toQuadBitmap(MultiviewImage multiviewImage) {
    MultiviewImage quadView = synthesizeFourViews(multiviewImage);
    if (quadView.getViewPoints().size() != 4) {
      throw new IllegalStateException();
    }
    // The first synthesized view must keep the input's first-view size.
    if (!MultiviewImageUtil.checkSizeMatch(quadView, multiviewImage)) {
      throw new IllegalStateException();
    }
    return toTiledBitmap(quadView);
  }

  /**
   * Pack an array of Albedos into a single Bitmap
   *
   * @param multiviewImage Input of MultiviewImage
   * @return Packed Bitmaps
   */
  public Bitmap toTiledBitmap(MultiviewImage multiviewImage) {
    List<ViewPoint> viewPoints = multiviewImage.getViewPoints();

    int numViews = viewPoints.size();
    if (numViews == 0) {
      throw new IllegalArgumentException("Number of views cannot be less than 1.");
    }

    int width = viewPoints.get(0).getAlbedo().getWidth();
    int height = viewPoints.get(0).getAlbedo().getHeight();
    for (ViewPoint viewPoint : viewPoints) {
      if (viewPoint.getAlbedo().getWidth() != width || viewPoint.getAlbedo().getHeight() != height) {
        throw new IllegalArgumentException("Albedos must be of same resolution");
      }
    }

    // This converts the caller's albedos too, not just a copy.
    MultiviewImageUtil.convertToARGB_8888(multiviewImage);

    return nativeLib.toTiledBitmap(multiviewImage);
  }

  /**
   * Synthesize <code>viewPattern.length</code> images from the input albedos and depth maps.
   *
   * @param stereoInput   The input MultiviewImage
   * @param viewPattern   The view location in pattern
   * @param fov           The camera FOV
   * @param disparityCheck Flag passed to the view synthesis
   * @return Return the synthesized MultiviewImage
   */
  public MultiviewImage synthesizeViews(MultiviewImage stereoInput, float[] viewPattern, float fov, boolean disparityCheck) {
    stereoInput = MultiviewImageUtil.reconvergeCAIImageAndDisparity(stereoInput);
    if (viewPattern.length < 1) {
      throw new IllegalArgumentException("Number of views cannot be less than 1.");
    }

    // Copy stereoInput so the following operations do not modify it
    MultiviewImage copyMultiviewImage = new MultiviewImage();
    for (ViewPoint viewPoint : stereoInput.getViewPoints()) {
      Bitmap primaryAlbedo = Bitmap.createBitmap(viewPoint.getAlbedo());
      Bitmap primaryDisparity = viewPoint.getDisparity() == null ? null : Bitmap.createBitmap(viewPoint.getDisparity());

      ViewPoint copyViewPoint = new ViewPoint(primaryAlbedo, primaryDisparity, viewPoint.getLocation().x, viewPoint.getLocation().y);
      copyMultiviewImage.getViewPoints().add(copyViewPoint);
    }

    // Copy Gain, Convergence and the other image parameters
    copyMultiviewImage.setGain(stereoInput.getGain());
    copyMultiviewImage.setConvergence(stereoInput.getConvergence());
    copyMultiviewImage.setDisparitySource(stereoInput.getDisparitySource());
    copyMultiviewImage.setDepthOfFieldMultiplier(stereoInput.getDepthOfFieldMultiplier());
    // The CAI flag is not copied; stereoInput was already reconverged at entry, so it is no longer
    // CAI.
    copyMultiviewImage.setPreConvergence(stereoInput.getPreConvergence());

    // apply depth of field if a multiplier is present
    copyMultiviewImage = applyDepthOfField(copyMultiviewImage);

    // if input image is mono, downscale for faster speed / output image still full size
    if (MultiviewImageUtil.checkHasSingleView(stereoInput)) {
      // The albedo and its disparity are downscaled with the same argument so they stay the same
      // size.
      copyMultiviewImage.getViewPoints().get(0).setAlbedo(BitmapDownscaler.downscale(copyMultiviewImage.getViewPoints().get(0).getAlbedo(), 2880));
      copyMultiviewImage.getViewPoints().get(0).setDisparity(BitmapDownscaler.downscale(copyMultiviewImage.getViewPoints().get(0).getDisparity(), 2880));
    }

    // populate(mono or stereo)
    copyMultiviewImage = populateDisparityMaps(copyMultiviewImage);

    // check input image
    Objects.requireNonNull(copyMultiviewImage);
    // Checked after population, so the view count and disparity are validated on what the native
    // code will receive.
    if (copyMultiviewImage.getViewPoints().size() < 1 || copyMultiviewImage.getViewPoints().size() > 2) {
      throw new IllegalArgumentException("We currently only support stereo or mono inputs.");
    }
    for (ViewPoint viewPoint : copyMultiviewImage.getViewPoints()) {
      if (viewPoint.getDisparity() == null) {
        throw new IllegalArgumentException("All input views must have disparity.");
      }
    }
    // The native synthesis expects the first view at the origin.
    if (!copyMultiviewImage.getViewPoints().get(0).getLocation().equals(0, 0)) {
      throw new IllegalStateException("The primary view is expected to be at the origin");
    }

    MultiviewImageUtil.convertToARGB_8888(copyMultiviewImage);

    copyMultiviewImage = nativeLib.synthesizeViews(copyMultiviewImage, viewPattern, fov, disparityCheck);

    // hack to resize back to orig size
    if (MultiviewImageUtil.checkHasSingleView(stereoInput)) {
      int origWidth = stereoInput.getViewPoints().get(0).getAlbedo().getWidth();
      int origHeight = stereoInput.getViewPoints().get(0).getAlbedo().getHeight();
      for (ViewPoint viewPoint : copyMultiviewImage.getViewPoints()) {
        Bitmap scaledAlbedo = Bitmap.createScaledBitmap(viewPoint.getAlbedo(), origWidth, origHeight, true);
        viewPoint.setAlbedo(scaledAlbedo);
      }
    }

    // reset gain and convergence for the synthesized result
    copyMultiviewImage.setConvergence(0f);
    copyMultiviewImage.setGain(1f);

    return copyMultiviewImage;
  }
}
