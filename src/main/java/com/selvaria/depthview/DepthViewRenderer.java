/*
 * Draws frames from a SurfaceTexture-backed external OES texture onto a GL surface, and interlaces
 * several packed views for multi-view displays. onSurfaceCreated builds the two shader programs
 * and the input texture, then hands the SurfaceTexture to a registered callback on the main
 * thread. onSurfaceChanged picks the sharpening and gamma settings and sizes an offscreen
 * framebuffer. Each onDrawFrame latches the newest frame, derives the draw matrix from the scale
 * type, and sets interlacing uniforms from the display layout and backlight mode. Outside 2D, the
 * first pass renders into the framebuffer and a second program draws that result to the screen.
 */
package com.selvaria.depthview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Point;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.util.Size;

import com.selvaria.android.lights.LeiaDisplayManager;
import com.selvaria.android.lights.LeiaSDK;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class DepthViewRenderer implements GLTextureView.Renderer {
  /**
   * Tolerance used by validateInputMatrix when comparing matrix entries against 0 or 1.
   */
  private static final double EPSILON = 1e-6;

  /**
   * Result of getScaleViewport; origin and dimension are surface pixels passed straight to
   * glViewport.
   */
  private static class ScaleViewport {
    Point origin;
    Size dimension;
    Pair<Float, Float> cropOffset;
  }

  // Vertex coordinates.
  private static final float[] vertexCoordinates = {
      -1.0f, +1.0f, // top left
      -1.0f, -1.0f, // bottom left
      +1.0f, +1.0f, // top right

      -1.0f, -1.0f, // bottom left
      +1.0f, +1.0f, // top right
      +1.0f, -1.0f, // bottom right
  };

  // Texture coordinates.
  private static final float[] textureCoordinates = {
      0.0f, 0.0f, // top left
      0.0f, 1.0f, // bottom left
      1.0f, 0.0f, // top right

      0.0f, 1.0f, // bottom left
      1.0f, 0.0f, // top right
      1.0f, 1.0f, // bottom right
  };

  // Vertex coordinates buffer
  private final FloatBuffer mVertexBuffer =
      ByteBuffer.allocateDirect(vertexCoordinates.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
  // Texture coordinates buffer
  private final FloatBuffer mTextureBuffer =
      ByteBuffer.allocateDirect(textureCoordinates.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();

  /**
   * Tells onDrawFrame how views are packed in the input frame; set by getInputSurfaceTexture.
   */
  private DepthView.ViewLayout mViewLayout = DepthView.ViewLayout.VIEW_2x2;
  /**
   * getScaleViewport may overwrite this when CROP_FIT_SQUARE resolves to CROP_FILL or FIT_CENTER.
   */
  private ScaleType mScaleType = ScaleType.FILL;
  /**
   * Private copy of the caller's matrix, kept only while the scale type is MATRIX.
   */
  private Matrix mExternalTransformationMatrix;

  /**
   * Uploaded as uMVP; starts as identity and is recomputed every frame from
   * mDrawMatrixInScreenSpace.
   */
  private float[] mDrawMatrixInRenderSpace = {
      1.0f, 0.0f, 0.0f, 0.0f,
      0.0f, 1.0f, 0.0f, 0.0f,
      0.0f, 0.0f, 1.0f, 0.0f,
      0.0f, 0.0f, 0.0f, 1.0f,
  };

  /**
   * Screen-space matrix of the last frame drawn; null until the first frame.
   */
  private Matrix mDrawMatrixInScreenSpace;

  private int mSurfaceWidth;
  private int mSurfaceHeight;
  /**
   * Created in onSurfaceCreated, then released and nulled in onSurfaceDestroyed; onDrawFrame draws
   * nothing while it is null.
   */
  private MeasuringSurfaceTexture mSurfaceTexture;
  /**
   * Volatile so that a callback registered on one thread is seen by the GL callbacks and the
   * main-thread posts.
   */
  private volatile SurfaceTextureReadyCallback mSurfaceTextureCallback;
  /**
   * Filled from the SurfaceTexture after each updateTexImage, then Y-inverted.
   */
  private float[] mSurfaceTextureMat = new float[16];

  private final Context mContext;
  private final DisplayConfig mDisplayConfig;
  private int mProgramHandle = -1;

  /**
   * Chosen per display in onSurfaceChanged; supplies the sharpening and gamma values for the
   * second pass.
   */
  private ACTSettings mACTSettings;
  /**
   * Final and true, so whether the second pass runs depends only on the display config in use.
   */
  private final boolean mShouldApplyACT = true;
  private int mProgramHandlePass2 = -1;
  /**
   * Offscreen target for the first pass; freed and recreated at each surface size change.
   */
  private FrameBufferTexture mFrameBufferTexture;
  private int mTextureHandle;

  DepthViewRenderer(Context context) {
    mContext = context;
    // Detected once here; getDisplayType throws for view grids it does not recognise.
    mDisplayConfig = DisplayConfig.getDisplayType(mContext);
  }

  void setScaleType(ScaleType scaleType) {
    mScaleType = scaleType;

    // Leaving MATRIX drops the external matrix, so returning to MATRIX needs a new setImageMatrix
    // call.
    if (mScaleType != ScaleType.MATRIX) {
      mExternalTransformationMatrix = null;
    }
  }

  ScaleType getScaleType() {
    return mScaleType;
  }

  void getInputSurfaceTexture(SurfaceTextureReadyCallback callback, DepthView.ViewLayout viewLayout) {
    mViewLayout = viewLayout;
    // When the texture already exists the callback runs at once on the caller's thread. It is also
    // stored, so it fires again after later surface creation or size changes.
    if (mSurfaceTexture != null) {
      callback.onSurfaceTextureReady(mSurfaceTexture);
    }

    mSurfaceTextureCallback = callback;
  }

  void setImageMatrix(Matrix matrix) {
    if (mScaleType != ScaleType.MATRIX) {
      // Nothing to do here!
      mExternalTransformationMatrix = null;
      return;
    }

    // Validation throws before anything is stored, so a rejected matrix leaves the previous one in
    // place. Calls made before setScaleType(MATRIX) are dropped.
    validateInputMatrix(matrix);
    mExternalTransformationMatrix = new Matrix(matrix);
  }

  Matrix getImageMatrix() {
    // Intentionally return the mutable matrix! We will not modify its state.
    return mDrawMatrixInScreenSpace;
  }

  /**
   * Validates that a matrix given as an argument fits our assumptions.
   *
   * There are 4 assumptions:
   * 1. MSKEW_X == 0
   * 2. MSKEW_Y == 0
   * 3. Correct perspective transformations are in place:
   *    - MPERSP_0 == 0
   *    - MPERSP_1 == 0
   *    - MPERSP_2 == 1
   * 4. MSCALE_X and MSCALE_Y are non-negative
   *
   * If any assumption is violated, then an exception is thrown.
   */
  private static void validateInputMatrix(Matrix matrix) {
    // Android's Matrix holds 3x3 values in row-major order, indexed by the M* constants.
    float[] matrixComponents = new float[9];
    matrix.getValues(matrixComponents);

    // Assumptions on the transform matrix
    // TODO: don't assume Android naming scheme. Follow SILK!

    if (Math.abs(matrixComponents[Matrix.MSKEW_X] - 0.0f) > EPSILON) {
      throw new IllegalStateException("Matrix.MSKEW_X must be zero!");
    }

    if (Math.abs(matrixComponents[Matrix.MSKEW_Y] - 0.0f) > EPSILON) {
      throw new IllegalStateException("Matrix.MSKEW_Y must be zero!");
    }

    // From the Android docstring:
    //     Affine: m[Matrix.MPERSP_0] and m[Matrix.MPERSP_1] must be zero,
    //             and m[Matrix.MPERSP_2] must be 1

    if (Math.abs(matrixComponents[Matrix.MPERSP_0] - 0.0f) > EPSILON) {
      throw new IllegalStateException("Matrix.MPERSP_0 must be zero!");
    }

    if (Math.abs(matrixComponents[Matrix.MPERSP_1] - 0.0f) > EPSILON) {
      throw new IllegalStateException("Matrix.MPERSP_1 must be zero!");
    }

    if (Math.abs(matrixComponents[Matrix.MPERSP_2] - 1.0f) > EPSILON) {
      throw new IllegalStateException("Matrix.MPERSP_2 must be 1.0f!");
    }

    // The scale checks are exact, so -0.0f passes (it is not less than 0.0f) while any negative
    // scale throws.
    if (matrixComponents[Matrix.MSCALE_X] < 0.0f) {
      throw new IllegalStateException("Matrix.MSCALE_X must be a non-negative value!");
    }

    if (matrixComponents[Matrix.MSCALE_Y] < 0.0f) {
      throw new IllegalStateException("Matrix.MSCALE_Y must be a non-negative value!");
    }
  }

  @Override public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    // Black background
    GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
    GLES20.glDisable(GLES20.GL_CULL_FACE);
    GLES20Helper.checkGlError();

    // Both programs must exist before the first draw; the second is only used for non-2D output.
    mProgramHandle = GLES20Helper.buildAProgram(mContext, R.raw.vertex_universal_integer, R.raw.fragment_universal_integer);

    mProgramHandlePass2 = GLES20Helper.buildAProgram(mContext, R.raw.vertex_pass2_act, R.raw.fragment_pass2_act);

    mTextureHandle = GLES20Helper.createNewGlTexture();
    GLES20Helper.checkGlError();

    // Wraps the external texture created just above, so the texture must be made first.
    mSurfaceTexture = new MeasuringSurfaceTexture(mTextureHandle);

    // Notify reliably about the new surface texture on the main thread.
    if (mSurfaceTextureCallback != null) {
      // The post runs later on the main thread, so mSurfaceTexture is checked again in case the
      // surface was destroyed in between.
      new Handler(Looper.getMainLooper()).post(() -> {
        if (mSurfaceTexture != null) {
          mSurfaceTextureCallback.onSurfaceTextureReady(mSurfaceTexture);
        }
      });
    }
  }

  @Override public void onSurfaceChanged(GL10 gl, int width, int height) {
    mSurfaceWidth = width;
    mSurfaceHeight = height;

    // DISPLAY_2D has no settings class and reaches the throwing default.
    switch (mDisplayConfig) {
      case DISPLAY_4x4: {
        mACTSettings = new ACTSettingsH1(mContext);
      } break;
      case DISPLAY_8x1_LANDSCAPE: {
        mACTSettings = new ACTSettingsLandscapeTablet();
      } break;
      case DISPLAY_8x1_PORTRAIT: {
        mACTSettings = new ACTSettingsPortraitTablet();
      } break;
      default: throw new RuntimeException("Invalid display type!");
    }

    // The old framebuffer's GL objects are freed before a new one is allocated at the new size.
    if(mFrameBufferTexture != null) {
      mFrameBufferTexture.freeBuffers();
    }

    mFrameBufferTexture = new FrameBufferTexture(width, height);

    // Notify reliably about the new surface texture on the main thread.
    if (mSurfaceTextureCallback != null) {
      new Handler(Looper.getMainLooper()).post(() -> {
        if (mSurfaceTexture != null) {
          mSurfaceTextureCallback.onSurfaceTextureReady(mSurfaceTexture);
        }
      });
    }
  }

  private ScaleViewport getScaleViewport() {
    // Having checks like this one reduces the need for null checks everywhere
    if (mSurfaceTexture == null || mSurfaceTexture.getWidth() == 0 || mSurfaceTexture.getHeight() == 0) {
      ScaleViewport scaleViewport = new ScaleViewport();
      scaleViewport.origin = new Point(0, 0);
      scaleViewport.dimension = new Size(mSurfaceWidth, mSurfaceHeight);
      scaleViewport.cropOffset = new Pair<>(0.f, 0.f);
      return scaleViewport;
    }

    float textureAspectRatio = (float)mSurfaceTexture.getWidth() / mSurfaceTexture.getHeight();
    float surfaceAspectRatio = (float)mSurfaceWidth / mSurfaceHeight;

    ScaleViewport scaleViewport = new ScaleViewport();
    int viewportWidth = mSurfaceWidth;
    int viewportHeight = mSurfaceHeight;

    // Code the gliding between fitCenter/close square blob, and cropFill for square cameras
    // TODO: clean/refactor this
    if (mScaleType == ScaleType.CROP_FIT_SQUARE && (textureAspectRatio - 1) * (surfaceAspectRatio - 1) >= 0) {
      if (textureAspectRatio > 1) { // landscape aspects
        if (textureAspectRatio > surfaceAspectRatio) {
          mScaleType = ScaleType.CROP_FILL;
        } else {
          mScaleType = ScaleType.FIT_CENTER;
        }
      } else { // portrait aspects
        if (textureAspectRatio > surfaceAspectRatio) {
          mScaleType = ScaleType.FIT_CENTER;
        } else {
          mScaleType = ScaleType.CROP_FILL;
        }
      }
    }

    // Both return paths give origin (0,0) and the full surface size; scaling is applied through
    // the draw matrix in onDrawFrame.
    float cropOffsetX = 0, cropOffsetY = 0;

    scaleViewport.origin = new Point(0, 0);
    scaleViewport.dimension = new Size(viewportWidth, viewportHeight);
    scaleViewport.cropOffset = new Pair<>(cropOffsetX, cropOffsetY);
    return scaleViewport;
  }

  @Override public void onSurfaceDestroyed() {
    // The framebuffer reference is kept, and onSurfaceChanged frees it again before replacing it.
    if(mFrameBufferTexture != null) {
      mFrameBufferTexture.freeBuffers();
    }

    if (mSurfaceTexture != null) {
      // Nulling the field makes onDrawFrame return false and makes pending main-thread posts skip
      // their callback.
      mSurfaceTexture.release();
      mSurfaceTexture = null;
    }
  }

  @Override public boolean onDrawFrame(GL10 gl) {
    // Returns false when there is no texture to draw, and true after a frame has been rendered.
    MeasuringSurfaceTexture surfaceTexture = mSurfaceTexture;
    if (surfaceTexture == null) {
      return false;
    }

    // Update the texture with the new frame.
    surfaceTexture.updateTexImage();
    // The transform belongs to the frame just latched, so it must be read after updateTexImage.
    surfaceTexture.getTransformMatrix(mSurfaceTextureMat);
    MatrixUtil.getInstance().invertY(mSurfaceTextureMat);

    ScaleViewport scaleViewport = getScaleViewport();
    int viewportX = scaleViewport.origin.x;
    int viewportY = scaleViewport.origin.y;
    int viewportWidth = scaleViewport.dimension.getWidth();
    int viewportHeight = scaleViewport.dimension.getHeight();

    if (mScaleType == ScaleType.MATRIX) {
      // In MATRIX mode with no external matrix, the previous frame's screen-space matrix is
      // reused.
      if (mExternalTransformationMatrix != null) {
        mDrawMatrixInScreenSpace = mExternalTransformationMatrix;
      }
    } else {
      // This runs after getScaleViewport, so it sees any CROP_FIT_SQUARE resolution made above.
      mDrawMatrixInScreenSpace = mScaleType.getMatrixScreenSpace(mSurfaceWidth, mSurfaceHeight, mSurfaceTexture.getWidth(), mSurfaceTexture.getHeight());
    }

    mDrawMatrixInRenderSpace = ScaleType.convertToRenderSpace(mDrawMatrixInScreenSpace, mSurfaceWidth, mSurfaceHeight, mSurfaceTexture.getWidth(), mSurfaceTexture.getHeight());

    GLES20.glViewport(viewportX, viewportY, viewportWidth, viewportHeight);
    GLES20Helper.checkGlError("Unable to resize viewport to " + viewportWidth + "x" + viewportHeight);

    int numViews;
    int viewOffset;
    float texVsize;
    int viewSkip;
    int displayViewsPerInputViews;
    float[] uDisplayResolution = new float[2];
    float[] uDisplayResolutionSharpening = new float[] {mSurfaceWidth, mSurfaceHeight};
    // Identity with the bottom-right entry zeroed. Entries 12–14 receive a per-display offset and
    // are uploaded transposed.
    float[] uInterlaceMatrix = {
        1.0f, 0.0f, 0.0f, 0.0f,
        0.0f, 1.0f, 0.0f, 0.0f,
        0.0f, 0.0f, 1.0f, 0.0f,
        0.0f, 0.0f, 0.0f, 0.0f
    };
    float[] uInterlaceVector = new float[] {0.0f, 0.0f, 0.0f, 0.0f};

    uDisplayResolution[0] = viewportWidth;
    uDisplayResolution[1] = viewportHeight;

    float interlaceMatrixSign = 1.0f;

    // Stays MODE_2D when no display manager is available.
    LeiaDisplayManager.BacklightMode backlightModeTmp = LeiaDisplayManager.BacklightMode.MODE_2D;
    LeiaDisplayManager leiaDisplayManager =  LeiaSDK.getDisplayManager(mContext);
    if (leiaDisplayManager != null) {
      backlightModeTmp = leiaDisplayManager.getBacklightMode();
    }
    boolean is3DModeActive =  backlightModeTmp == LeiaDisplayManager.BacklightMode.MODE_3D;

    // With the backlight in 2D, a single view is drawn. The 8x1 landscape display keeps its
    // multi-view path regardless.
    DisplayConfig overrideDisplayConfig = DisplayConfig.DISPLAY_2D;
    if ( is3DModeActive ) {
      overrideDisplayConfig = mDisplayConfig;
    }

    boolean testHiDPIOneView = (mDisplayConfig == DisplayConfig.DISPLAY_8x1_LANDSCAPE); //todo: elevate this to flag
    if (testHiDPIOneView) {
      overrideDisplayConfig = mDisplayConfig;
    }

    switch (overrideDisplayConfig) {
      // One view is shown, and viewOffset picks which packed view: index 1 for 2x2 input, index 3
      // for 2x4.
      case DISPLAY_2D: {
        viewOffset = 0;
        viewSkip = 0;
        displayViewsPerInputViews = 1;
        switch (mViewLayout) {
          case VIEW_2x2:
            numViews = 1;
            texVsize = 2.0f;
            viewOffset = 1;
            break;
          case VIEW_2x4:
            numViews = 1;
            texVsize = 1.0f;
            viewOffset = 3;
            break;
          default: throw new IllegalStateException("Unexpected ViewLayout enum value: " + mViewLayout);
        }
      } break;
      case DISPLAY_4x4: {
        numViews = 4;
        viewOffset = 0;
        displayViewsPerInputViews = 1;
        // For example, a 1440-pixel-wide viewport gives entry 12 = 1440 / 4 = 360, while entries
        // 13 and 14 are 0.
        uInterlaceMatrix[12] = 1.0f * uDisplayResolution[0] / 4f;
        uInterlaceMatrix[13] = 0.0f * uDisplayResolution[1] / 4f;
        uInterlaceMatrix[14] = 0.0f / 4f;//todo: delete these
        switch (mViewLayout) {
          case VIEW_2x2:
            viewSkip = 1;
            texVsize = 2.0f;
            break;
          case VIEW_2x4:
            viewOffset = 1;
            viewSkip = 2;
            texVsize = 1.0f;
            break;
          default: throw new IllegalStateException("Unexpected ViewLayout enum value: " + mViewLayout);
        }
      } break;
      case DISPLAY_8x1_PORTRAIT:  // FALL THROUGH
      case DISPLAY_8x1_LANDSCAPE: {
        numViews = 8;
        // The sign flips the row offset for portrait. For example, a 1080x1920 portrait viewport
        // gives entries 12 = 3·1080/8 = 405, 13 = −1920/8 = −240 and 14 = 0.375.
        interlaceMatrixSign = (overrideDisplayConfig == DisplayConfig.DISPLAY_8x1_PORTRAIT)?(-1.0f):(1.0f);
        viewOffset = 0;
        displayViewsPerInputViews = 1;
        uInterlaceMatrix[12] = 3.0f * uDisplayResolution[0] / 8f;
        uInterlaceMatrix[13] = interlaceMatrixSign * uDisplayResolution[1] / 8f;
        uInterlaceMatrix[14] = 3 / 8f;//todo: delete these
        switch (mViewLayout) {
          case VIEW_2x2:
            // With only four input views on eight display views, each input view covers two
            // display views.
            displayViewsPerInputViews = 2;
            viewOffset = 2;
            texVsize = 2.0f;
            viewSkip = 1;
            break;
          case VIEW_2x4:
            viewSkip = 1;
            texVsize = 1.0f;
            break;
          default: throw new IllegalStateException("Unexpected ViewLayout enum value: " + mViewLayout);
        }
      } break;
      default: throw new IllegalStateException("Unexpected DisplayConfig enum value: " + overrideDisplayConfig);
    }

    // 0/numViews is 0 for every numViews set above, so uInterlaceVector stays all zero.
    float uViewMxN = 0.0f / numViews;
    uInterlaceVector[3] = uViewMxN;

    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
    GLES20Helper.checkGlError("Unable to clear background");

    // glUniform calls write to the program in use, so it is bound before the uploads.
    GLES20.glUseProgram(mProgramHandle);

    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    GLES20Helper.checkGlError();
    GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureHandle);
    GLES20Helper.checkGlError();
    int uTextureSamplerLocation = GLES20.glGetUniformLocation(mProgramHandle, "uViewMxn");
    GLES20Helper.checkGlError("Unable to initialize renderer");
    // Points the sampler at texture unit 0, where the external texture was just bound.
    GLES20.glUniform1i(uTextureSamplerLocation, 0);
    GLES20Helper.checkGlError();

    GLES20Helper.loadFloatIntoProgramUniform(mProgramHandle, "uNumViews", numViews);
    GLES20Helper.loadFloatBuffer2IntoProgramUniform(mProgramHandle,"uDisplayResolution", uDisplayResolution);
    GLES20Helper.loadMatIntoProgramUniform(mProgramHandle, "uInterlaceMatrix", uInterlaceMatrix, true);
    GLES20Helper.loadFloatBuffer4IntoProgramUniform(mProgramHandle, "uInterlaceVector", uInterlaceVector);
    GLES20Helper.loadIntIntoProgramUniform(mProgramHandle, "uViewOffset", viewOffset);
    GLES20Helper.loadIntIntoProgramUniform(mProgramHandle, "uViewSkip", viewSkip);
    GLES20Helper.loadFloatIntoProgramUniform(mProgramHandle, "uTexVsize", texVsize);
    GLES20Helper.loadIntIntoProgramUniform(mProgramHandle, "uDisplayViewsPerInputViews", displayViewsPerInputViews);

    // clear() resets position and limit so put() refills from the start, and position(0) rewinds
    // the buffer for GL to read.
    mVertexBuffer.clear();
    mVertexBuffer.put(vertexCoordinates).position(0);
    GLES20Helper.loadFloatBufferIntoProgramAttribute(mProgramHandle, "position", mVertexBuffer, 2);

    mTextureBuffer.clear();
    mTextureBuffer.put(textureCoordinates).position(0);
    GLES20Helper.loadFloatBufferIntoProgramAttribute(mProgramHandle, "texCoord", mTextureBuffer, 2);

    GLES20Helper.loadMatIntoProgramUniform(mProgramHandle, "uMVP", mDrawMatrixInRenderSpace, false);
    GLES20Helper.loadMatIntoProgramUniform(mProgramHandle, "uSurfaceTextureMat", mSurfaceTextureMat, false);

    GLES20.glUseProgram(mProgramHandle);
    GLES20Helper.checkGlError("Unable to use program " + mProgramHandle);

    // The second pass runs whenever the chosen config is not DISPLAY_2D.
    boolean apply2DEmulation = (overrideDisplayConfig != DisplayConfig.DISPLAY_2D) && (mShouldApplyACT);

    if(apply2DEmulation) {
      // The first pass goes into the offscreen framebuffer, which is cleared separately from the
      // screen.
      FrameBufferTexture.useframebuffer(mFrameBufferTexture);
      GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
    }
    GLES20Helper.runShaders(6);

    if(apply2DEmulation) {
      // Passing null restores the default framebuffer, so the second pass draws to the screen.
      FrameBufferTexture.useframebuffer(null);

      GLES20.glUseProgram(mProgramHandlePass2);

      GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
      GLES20Helper.checkGlError();
      // The first pass's colour output is sampled as an ordinary 2D texture.
      GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mFrameBufferTexture.getColorTexture());
      GLES20Helper.checkGlError();
      int u_TextureSampler = GLES20.glGetUniformLocation(mProgramHandlePass2, "uViewMxn");
      GLES20Helper.checkGlError("Unable to initialize renderer");
      GLES20.glUniform1i(u_TextureSampler, 0);
      GLES20Helper.checkGlError();

      // mACTSettings comes from onSurfaceChanged, so that call must have run before the first
      // non-2D frame.
      GLES20Helper.loadFloatArrayIntoProgramUniform(mProgramHandlePass2, "uSharpeningX", mACTSettings.mSharpeningX);
      GLES20Helper.loadFloatArrayIntoProgramUniform(mProgramHandlePass2, "uSharpeningY", mACTSettings.mSharpeningY);
      GLES20Helper.loadFloatIntoProgramUniform(mProgramHandlePass2, "uSharpeningCenter", mACTSettings.mSharpeningCenter);
      GLES20Helper.loadFloatIntoProgramUniform(mProgramHandlePass2, "uGamma", mACTSettings.mGamma);
      GLES20Helper.loadFloatBuffer2IntoProgramUniform(mProgramHandlePass2, "uDisplayResolution", uDisplayResolutionSharpening);

      mVertexBuffer.clear();
      mVertexBuffer.put(vertexCoordinates).position(0);
      // Only the position attribute is reloaded for the second pass.
      GLES20Helper.loadFloatBufferIntoProgramAttribute(mProgramHandlePass2, "position", mVertexBuffer, 2);

      GLES20Helper.runShaders(6);
    }

    return true;
  }
}
