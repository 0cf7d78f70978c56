/*
 * Frame orientation, each tied to the disparity model sized for that shape.
 */
package com.selvaria.go4v;

public enum TextureShape {
  LANDSCAPE(ModelDef.DISPARITY_NN_c075ccc_LANDSCAPE),
  PORTRAIT(ModelDef.DISPARITY_NN_c075ccc_PORTRAIT),
  ;


  final ModelDef mModelDef;

  TextureShape(final ModelDef modelDef) {
    mModelDef = modelDef;
  }
}
