package com.selvaria.go4v;

import static android.opengl.GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
import static android.opengl.GLES20.GL_COLOR_BUFFER_BIT;
import static android.opengl.GLES20.GL_TEXTURE0;
import static android.opengl.GLES20.glActiveTexture;
import static android.opengl.GLES20.glBindTexture;
import static android.opengl.GLES20.glClear;
import static android.opengl.GLES20.glClearColor;
import static android.opengl.GLES20.glDeleteTextures;
import static android.opengl.GLES20.glGenTextures;
import static android.opengl.GLES20.glGetUniformLocation;
import static android.opengl.GLES20.glUniform1f;
import static android.opengl.GLES20.glViewport;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.selvaria.go4v.glutils.FrameBufferTexture;
import com.selvaria.go4v.glutils.FullScreenRenderer;
import com.welterex.dof.InputSurface;
import com.selvaria.mylibrary.R;
import com.welterex.dof.GlUtils;

import java.util.Objects;

/**
 * Owns a render thread with its own GL context. It draws SurfaceTexture frames into the output
 * surface only on request: a new input frame or a parameter change.
 */
public class Go4vSurfaceRenderer {
  private final Object mSyncObject = new Object();
  private final SurfaceTextureCallback mSurfaceTextureCallback;
  private final Context mContext;
  private final InputSurface mInputSurface;
  private final TextureShape mTextureShape;
  private final DisparityAnalysisCallback mDisparityAnalysisCallback;
  private SurfaceTexture mSurfaceTexture;
  private FrameBufferTexture mFrameBufferTexture;
  private int mTextureId;
  private Go4VRenderer mGo4vRenderer;
  private boolean mRenderRequested;
  private boolean mReleased;
  private float mConvergence;
  private float mGain = 0.5f;
  private RenderMode mRenderMode = RenderMode.GO4V;
  private FullScreenRenderer mCameraToFrameBuffer;
  private int mInputSurfaceWidth;
  private int mInputSurfaceHeight;

  public interface SurfaceTextureCallback {
    void onSurfaceTextureReady(final SurfaceTexture surfaceTexture);
  }

  public Go4vSurfaceRenderer(final Context context, final Surface outputSurface, final TextureShape shape, final SurfaceTextureCallback surfaceTextureCallback) {
    this(context, outputSurface, shape, surfaceTextureCallback, null);
  }

  /**
   * disparityAnalysisCallback may be null. The thread starts at once; the SurfaceTexture reaches
   * the callback on the main thread once the render thread has made it.
   */
  public Go4vSurfaceRenderer(final Context context, final Surface outputSurface, final TextureShape shape, final SurfaceTextureCallback surfaceTextureCallback, final DisparityAnalysisCallback disparityAnalysisCallback) {
    mContext = context;
    mInputSurface = new InputSurface(outputSurface);
    mSurfaceTextureCallback = surfaceTextureCallback;
    mTextureShape = Objects.requireNonNull(shape);
    mDisparityAnalysisCallback = disparityAnalysisCallback;
    final Thread renderThread = new Thread() {
      @Override
      public void run() {
        initRendering();
        drawLoop();
      }
    };
    renderThread.setName("go4v_renderer");
    renderThread.start();
  }

  private void initRendering() {
    // set the input surface
    mInputSurface.makeCurrent();

    // This constructor leaves the texture detached, so drawFrame attaches it to mTextureId each
    // frame.
    mSurfaceTexture = new SurfaceTexture(false);

    mCameraToFrameBuffer = new FullScreenRenderer(mContext, R.raw.vertex, R.raw.convergence_fragment);

    final int[] hTex = new int[1];
    glGenTextures(1, hTex, 0);
    mTextureId = hTex[0];
    GlUtils.checkGlError();

    mInputSurfaceWidth = mInputSurface.getWidth();
    mInputSurfaceHeight = mInputSurface.getHeight();
    mFrameBufferTexture = new FrameBufferTexture(mInputSurfaceWidth, mInputSurfaceHeight, false);

    // set the default buffer size
    mSurfaceTexture.setDefaultBufferSize(1000, 1000);

    // The caller drives its player from the callback, so it runs on the main thread.
    new Handler(Looper.getMainLooper()).post(() -> mSurfaceTextureCallback.onSurfaceTextureReady(mSurfaceTexture));

    mSurfaceTexture.setOnFrameAvailableListener(surfaceTexture -> {
      requestRender();
    });

    GlUtils.checkGlError();

    // detach the current context
    mInputSurface.makeUnCurrent();
  }

  /**
   * Each wake-up draws at most one frame, however many requests came in; a request or release made
   * before the loop first waits is not missed. After release the loop ends and the GL objects, the
   * SurfaceTexture and the input surface are freed in the order shown.
   */
  private void drawLoop() {
    try {
      synchronized (mSyncObject) {
        while (true) {
          while (!mRenderRequested && !mReleased) {
            mSyncObject.wait();
          }
          if (mRenderRequested) {
            mRenderRequested = false;
            drawFrame();
          }
          // This is checked after drawing, so a pending frame is still drawn before exit.
          if (mReleased) {
            break;
          }
        }
        mInputSurface.makeCurrent();
        if (mGo4vRenderer != null) {
          mGo4vRenderer.release();
        }
        if (mFrameBufferTexture != null) {
          mFrameBufferTexture.freeBuffers();
        }
        if (mCameraToFrameBuffer != null) {
          mCameraToFrameBuffer.release();
        }
        glDeleteTextures(1, new int[]{mTextureId}, 0);
        mSurfaceTexture.release();
        // check for GL errors at release
        GlUtils.checkGlError();
        mInputSurface.release();
      }
    } catch (InterruptedException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Attach, update, draw, detach, swap, release context. The texture must be detached again before
   * the next frame attaches it.
   */
  private void drawFrame() {
    // set the input surface
    mInputSurface.makeCurrent();
    // attach the surface texture to the current context so we can use it in the main loop
    mSurfaceTexture.attachToGLContext(mTextureId);

    mSurfaceTexture.updateTexImage();
    final int inputSurfaceWidth = mInputSurface.getWidth();
    final int inputSurfaceHeight = mInputSurface.getHeight();
    // The frame buffer follows the output surface size, not the camera buffer size. It is rebuilt
    // when that size changes.
    if (inputSurfaceWidth != mInputSurfaceWidth || inputSurfaceHeight != mInputSurfaceHeight) {
      mFrameBufferTexture.freeBuffers();
      mInputSurfaceWidth = inputSurfaceWidth;
      mInputSurfaceHeight = inputSurfaceHeight;
      mFrameBufferTexture = new FrameBufferTexture(mInputSurfaceWidth, mInputSurfaceHeight, false);
    }

    // create the go4v renderer if necessary
    if (mGo4vRenderer == null) {
      // Creating the renderer needs a current context, so it is built here on the render thread on
      // the first frame.
      mGo4vRenderer = new Go4VRenderer(mContext, mTextureShape);
    }
    // Gain and render mode are handed over on every frame, so values set before the renderer was
    // built reach it too.
    mGo4vRenderer.setGain(mGain);
    mGo4vRenderer.setRenderMode(mRenderMode);

    // render to the frame buffer
    FrameBufferTexture.useframebuffer(mFrameBufferTexture);
    glActiveTexture(GL_TEXTURE0);
    glBindTexture(GL_TEXTURE_EXTERNAL_OES, mTextureId);

    // set the viewport
    glViewport(0, 0, mInputSurface.getWidth(), mInputSurface.getHeight());

    // clear the frame buffer
    glClearColor(0.f, 0.5f, 0.f, 1.0f);
    glClear(GL_COLOR_BUFFER_BIT);

    // video to frame buffer rendering
    mCameraToFrameBuffer.prerender();
    // Convergence is read on every frame, so setConvergence takes effect on the next drawn frame.
    final int uConvergenceLoc = glGetUniformLocation(mCameraToFrameBuffer.getProgram(), "uConvergence");
    glUniform1f(uConvergenceLoc, mConvergence);
    GlUtils.checkGlError();
    // render the video to the converged frame buffer
    mCameraToFrameBuffer.render();
    GlUtils.checkGlError();

    // The external texture is unbound so that only the converged frame buffer feeds the next pass.
    glBindTexture(GL_TEXTURE_EXTERNAL_OES, 0);

    // reset the frame buffer
    FrameBufferTexture.useframebuffer(null);

    // render go4v format
    mGo4vRenderer.renderFourView(GLES20.GL_TEXTURE_2D, mFrameBufferTexture.getColorTexture(), mDisparityAnalysisCallback, mInputSurface.getWidth(), mInputSurface.getHeight());
    // detach the surface texture so we can use it again on the next iteration
    mSurfaceTexture.detachFromGLContext();

    // commit the rendered frame
    mInputSurface.swapBuffers();

    // dissociate the input surface
    mInputSurface.makeUnCurrent();
  }

  public void setGain(final float gain) {
    mGain = gain;
    requestRender();
  }

  public void setConvergence(final float convergence) {
    mConvergence = convergence;
    requestRender();
  }

  public void setRenderMode(final RenderMode renderMode) {
    mRenderMode = renderMode;
    // render a single frame to update
    requestRender();
  }

  /**
   * The mode last set, GO4V until then; the next drawn frame uses it.
   */
  public RenderMode getRenderMode() {
    return mRenderMode;
  }

  /**
   * Only sets the flag and wakes the render thread. Drawing happens on that thread.
   */
  private void requestRender() {
    mRenderRequested = true;
    synchronized (mSyncObject) {
      mSyncObject.notifyAll();
    }
  }

  /**
   * Returns at once. GL resources are freed on the render thread after its loop ends.
   */
  public void release() {
    mReleased = true;
    synchronized (mSyncObject) {
      mSyncObject.notifyAll();
    }
  }
}
