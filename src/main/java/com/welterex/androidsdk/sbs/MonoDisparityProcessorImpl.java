package com.welterex.androidsdk.sbs;

import com.welterex.androidsdk.photoformat.MultiviewImage;

public class MonoDisparityProcessorImpl {

  private NativeMultiviewLib lib;

  public MonoDisparityProcessorImpl(NativeMultiviewLib lib) {
    this.lib = lib;
  }

  /**
   * Add mono disparity info to the MultiviewImage passed in. The passed in MultiviewImage
   * should contain a single view point that already has a disparity map.
   *
   * @param multiviewImage The mono MultiviewImage
   * @return The passed in MultiviewImage
   */
  public MultiviewImage populateDisparityMap(MultiviewImage multiviewImage) {

    // estimating a missing mono disparity map is not supported
    if (!MultiviewImageUtil.checkHasMonoDepth(multiviewImage)) {
      // checkHasMonoDepth reads view 0, so an image with no view points throws
      // IndexOutOfBoundsException before reaching here.
      throw new UnsupportedOperationException("Not implemented, yet");
    }
    else {
      // The native call returns nothing, so its result lands in this same instance.
      lib.nativePopulateMonoDisparityInfo(multiviewImage);
    }

    return multiviewImage;
  }
}
