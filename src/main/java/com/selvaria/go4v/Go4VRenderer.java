/*
 * Draws one output frame from a stereo input texture. Each call first runs the frame through a
 * disparity estimator to get a disparity texture. It then picks one of four full-screen shader
 * programs by render mode and draws with the camera texture on unit 0, the disparity texture on
 * unit 1 and a gain uniform. Mode and gain are plain fields read on each call, so a change shows
 * on the next frame. The estimator and all four programs are built in the constructor and freed
 * together by release.
 */
package com.selvaria.go4v;

import static android.opengl.GLES20.GL_TEXTURE0;
import static android.opengl.GLES20.GL_TEXTURE1;
import static android.opengl.GLES20.GL_TEXTURE_2D;
import static android.opengl.GLES20.glActiveTexture;
import static android.opengl.GLES20.glBindTexture;
import static android.opengl.GLES20.glGetUniformLocation;
import static android.opengl.GLES20.glUniform1f;
import static android.opengl.GLES20.glUniform1i;
import static android.opengl.GLES20.glViewport;

import android.content.Context;

import com.selvaria.go4v.glutils.FullScreenRenderer;
import com.selvaria.mylibrary.R;
import com.welterex.dof.GlUtils;

class Go4VRenderer {
  private final GlDisparityEstimator mGlDisparityEstimator;
  private RenderMode mRenderMode = RenderMode.GO4V;
  private float mGain = 0.5f;
  private final FullScreenRenderer mGo4VFullScreenRenderer;
  private final FullScreenRenderer mStereoFullScreenRenderer;
  private final FullScreenRenderer mDisparityFullScreenRenderer;
  private final FullScreenRenderer mPassThruFullScreenRenderer;

  /**
   * The four renderers share one vertex shader and differ only by fragment shader, one per
   * RenderMode value.
   */
  Go4VRenderer(final Context context, final TextureShape shape) {
    mGlDisparityEstimator = new GlDisparityEstimator(context, shape);
    GlUtils.checkGlError();
    mGo4VFullScreenRenderer = new FullScreenRenderer(context, R.raw.vertex, R.raw.go4v_fragment);
    mStereoFullScreenRenderer = new FullScreenRenderer(context, R.raw.vertex, R.raw.stereo_fragment);
    mDisparityFullScreenRenderer = new FullScreenRenderer(context, R.raw.vertex, R.raw.disparity_fragment);
    mPassThruFullScreenRenderer = new FullScreenRenderer(context, R.raw.vertex, R.raw.passthru_fragment);
  }

  /**
   * A null mode is refused here, so the switches in renderFourView always see one of the four
   * values.
   */
  void setRenderMode(RenderMode renderMode) {
    if (renderMode == null) {
      throw new NullPointerException();
    }
    mRenderMode = renderMode;
  }

  RenderMode getRenderMode() {
    return mRenderMode;
  }

  void setGain(float gain) {
    mGain = gain;
  }

  /**
   * cameraTarget is the GL target that cameraTex is bound with, such as GL_TEXTURE_2D; the
   * viewport covers videoWidth by videoHeight from the origin.
   */
  void renderFourView(int cameraTarget, int cameraTex, DisparityAnalysisCallback disparityAnalysisCallback, int videoWidth, int videoHeight) {
    // analyse the stereo frame
    int disparityTex = mGlDisparityEstimator.convertStereoToDisparityTexture(cameraTarget, cameraTex, disparityAnalysisCallback);

    // disconnect the disparity texture if we are in stereo or pass thru mode
    switch (mRenderMode) {
      case GO4V:
      case DISPARITY:
        // keep the disparity texture as is
        break;
      // The estimate above is still computed in these modes; only the texture id handed to the
      // shader changes.
      case STEREO:
      case PASSTHRU:
        // remove disparity texture
        disparityTex = -1;
        break;
      default:
        throw new RuntimeException("renderFourView: bad renderMode !!");
    }

    // set the viewport to the dimensions of the video
    glViewport(0, 0, videoWidth, videoHeight);

    // select which shader to use
    final FullScreenRenderer fullScreenRenderer;
    switch (mRenderMode) {
      case GO4V:
        fullScreenRenderer = mGo4VFullScreenRenderer;
        break;
      case STEREO:
        fullScreenRenderer = mStereoFullScreenRenderer;
        break;
      case PASSTHRU:
        fullScreenRenderer = mPassThruFullScreenRenderer;
        break;
      case DISPARITY:
        fullScreenRenderer = mDisparityFullScreenRenderer;
        break;
      default:
        throw new IllegalStateException();
    }

    // set the program
    fullScreenRenderer.prerender();

    // camera texture
    final int cameraTexLoc = glGetUniformLocation(fullScreenRenderer.getProgram(), "cameraTex");
    // The unit made active here and the value 0 given to glUniform1i must match, or the sampler
    // reads another texture.
    glActiveTexture(GL_TEXTURE0);
    GlUtils.checkGlError();
    glBindTexture(cameraTarget, cameraTex);
    GlUtils.checkGlError();
    glUniform1i(cameraTexLoc, 0);
    GlUtils.checkGlError();

    // disparity texture
    final int disparityTexLoc = glGetUniformLocation(fullScreenRenderer.getProgram(), "disparityTex");
    glActiveTexture(GL_TEXTURE1);
    GlUtils.checkGlError();
    // The disparity texture is always bound as GL_TEXTURE_2D on unit 1, whatever target the camera
    // texture uses.
    glBindTexture(GL_TEXTURE_2D, disparityTex);
    GlUtils.checkGlError();
    glUniform1i(disparityTexLoc, 1);
    GlUtils.checkGlError();

    // set the gain
    final int uGainLoc = glGetUniformLocation(fullScreenRenderer.getProgram(), "uGain");
    // If the chosen shader has no uGain uniform the location is -1 and GL ignores the set, so
    // every mode can take the same calls.
    glUniform1f(uGainLoc, mGain);
    GlUtils.checkGlError();

    // render
    fullScreenRenderer.render();
  }

  /**
   * Frees the four programs and then the estimator, the same set the constructor built.
   */
  void release() {
    mGo4VFullScreenRenderer.release();
    mPassThruFullScreenRenderer.release();
    mStereoFullScreenRenderer.release();
    mDisparityFullScreenRenderer.release();
    mGlDisparityEstimator.release();
  }
}
