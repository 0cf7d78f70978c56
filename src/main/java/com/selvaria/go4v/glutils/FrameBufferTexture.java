/*
 * Builds an offscreen render target: a new framebuffer with a linearly filtered, edge-clamped RGBA
 * texture of the requested size as color attachment 0, plus an optional 16-bit depth renderbuffer.
 * The constructor runs makeFrameBuffers, and if the result is not complete it frees what was
 * created through freeBuffers and throws. Callers bind the target with useframebuffer, sample its
 * color through getColorTexture, and call freeBuffers when done. The -1 starting value in each
 * handle field lets the delete helpers skip objects never created or already freed.
 */
package com.selvaria.go4v.glutils;

import android.graphics.Point;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.opengl.GLES32;
import android.util.Log;

import com.welterex.dof.GlUtils;

public class FrameBufferTexture {
  private static final String TAG = FrameBufferTexture.class.getSimpleName();

  private int mFrameBuffer = -1;
  private int mGLTexture = -1;
  private int mRenderBuffer = -1;//depth buffer

  private int mWidth;
  private int mHeight;
  /**
   * Decides whether a depth renderbuffer is made and attached, and whether freeBuffers deletes it.
   */
  private boolean mUseDepth;

  public FrameBufferTexture(int w, int h, boolean useDepth) {
    mUseDepth = useDepth;
    // On an incomplete framebuffer or a GL error, every object created so far is deleted before
    // the throw.
    final int status;
    try {
      status = makeFrameBuffers(w, h); // FBO.  Return check on status.
    } catch (RuntimeException e) {
      freeBuffers();
      throw e;
    }
    if (status != GLES32.GL_FRAMEBUFFER_COMPLETE) {
      freeBuffers();
      GlUtils.checkGlError();
      Log.e(TAG, "mFrameBuffer: giving up on complete framebuffer");
      throw new RuntimeException("mFrameBuffer: giving up on building a complete framebuffer");
    }
    else {
      Log.e(TAG, "mFrameBuffer: found a complete framebuffer");
    }

  }

  /**
   * A null target, or one whose framebuffer handle is not positive (for example after
   * freeBuffers), binds 0, the default framebuffer, so passing null ends offscreen drawing.
   */
  public static void useframebuffer(FrameBufferTexture fb) {
    if (fb != null && fb.mFrameBuffer > 0) {
      GLES30.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fb.mFrameBuffer);
    } else {
      GLES30.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }
  }

  public Point getResolution() {
    return new Point(mWidth, mHeight);
  }

  /**
   * Deletes the texture, then the depth renderbuffer when used, then the framebuffer, resetting
   * each field to -1; a second call deletes nothing, since the helpers ignore handles of 0 or
   * below.
   */
  public void freeBuffers() {
    deleteATexture(mGLTexture);
    mGLTexture = -1;
    if(mUseDepth) {
      deleteARenderbuffer(mRenderBuffer);
      mRenderBuffer = -1;
    }
    deleteAFramebuffer(mFrameBuffer);
    mFrameBuffer = -1;
    GlUtils.checkGlError();
  }


  // Return status of check.
  private int makeFrameBuffers(int w, int h) {

    // Stored only for getResolution; nothing here checks that w and h are positive.
    mWidth = w; mHeight = h;
    int ret;

    // Make Texture
    mGLTexture = createNewGlTexture();

    GLES32.glBindTexture(GLES32.GL_TEXTURE_2D, mGLTexture);
    GLES32.glTexParameteri(GLES32.GL_TEXTURE_2D, GLES32.GL_TEXTURE_MAG_FILTER, GLES32.GL_LINEAR);
    GLES32.glTexParameteri(GLES32.GL_TEXTURE_2D, GLES32.GL_TEXTURE_MIN_FILTER, GLES32.GL_LINEAR);
    GLES32.glTexParameteri(GLES32.GL_TEXTURE_2D, GLES32.GL_TEXTURE_WRAP_S, GLES32.GL_CLAMP_TO_EDGE);
    GLES32.glTexParameteri(GLES32.GL_TEXTURE_2D, GLES32.GL_TEXTURE_WRAP_T, GLES32.GL_CLAMP_TO_EDGE);
    GlUtils.checkGlError();

    // Null data allocates w by h RGBA storage at 4 bytes per pixel with undefined contents; for
    // example, 1920 by 1080 takes 8,294,400 bytes.
    GLES32.glTexImage2D(GLES32.GL_TEXTURE_2D, 0, GLES32.GL_RGBA, w, h, 0,
        GLES32.GL_RGBA, GLES32.GL_UNSIGNED_BYTE, null);
    GlUtils.checkGlError();


    GLES32.glBindTexture(GLES32.GL_TEXTURE_2D, 0);  // Unbind
    GlUtils.checkGlError();

    if(mUseDepth){
      // Make RenderBuffer
      mRenderBuffer = createARenderbuffer();
      GLES32.glBindRenderbuffer(GLES32.GL_RENDERBUFFER, mRenderBuffer);
      // Depth storage uses the same width and height as the color texture.
      GLES32.glRenderbufferStorage(GLES32.GL_RENDERBUFFER, GLES32.GL_DEPTH_COMPONENT16, w, h);
      GLES32.glBindRenderbuffer(GLES32.GL_RENDERBUFFER, 0);
      GlUtils.checkGlError();
    }

    // Make FrameBuffer
    mFrameBuffer = createAFramebuffer();
    // Must be bound here so the attach calls and the status check below act on this new
    // framebuffer.
    GLES32.glBindFramebuffer(GLES32.GL_FRAMEBUFFER, mFrameBuffer);

    GLES32.glFramebufferTexture2D(GLES32.GL_FRAMEBUFFER, GLES32.GL_COLOR_ATTACHMENT0,
        GLES32.GL_TEXTURE_2D, mGLTexture, 0);

    if(mUseDepth){
      GLES32.glFramebufferRenderbuffer(GLES32.GL_FRAMEBUFFER, GLES32.GL_DEPTH_ATTACHMENT,
          GLES32.GL_RENDERBUFFER, mRenderBuffer);
    }

    // Checked only after every attachment is made; the value is returned so the constructor
    // decides whether to free everything and throw.
    ret = GLES32.glCheckFramebufferStatus(GLES32.GL_FRAMEBUFFER);
    if(ret == GLES32.GL_FRAMEBUFFER_COMPLETE)
    {
      Log.e(TAG, "FrameBuffer Complete!");
    }
    else{
      Log.e(TAG, "FrameBuffer INComplete!!! " + ret);
    }
    GlUtils.checkFramebufferStatus();
    // Binding 0 restores the default framebuffer, so building a target does not change where later
    // draws go.
    GLES32.glBindFramebuffer(GLES32.GL_FRAMEBUFFER, 0);

    return ret;
  }

  private int createAFramebuffer() {
    int[] n = new int[1];
    GLES32.glGenFramebuffers(1, n, 0);
    return n[0];
  }

  private int createARenderbuffer() {
    final int[] n = new int[1];
    GLES32.glGenRenderbuffers(1, n, 0);
    return n[0];
  }

  /**
   * Handles of 0 or below, including the -1 starting value, are skipped; 0 is never a generated GL
   * name.
   */
  private void deleteAFramebuffer(final int buffer) {
    if (buffer <= 0)
      return;
    final int[] n = new int[1];
    n[0] = buffer;
    GLES32.glDeleteFramebuffers(1, n, 0);
  }

  private void deleteARenderbuffer(final int buffer) {
    if (buffer <= 0)
      return;
    final int[] n = new int[1];
    n[0] = buffer;
    GLES32.glDeleteRenderbuffers(1, n, 0);
  }


  /**
   * Unlike the other create helpers, this one reads glGetError and throws on an error or a zero
   * name; the constructor catches that throw to free what was made.
   */
  public static int createNewGlTexture()
  {
    final int[] textures = new int[1];
    GLES32.glGenTextures(1, textures, 0);
    int errCode = GLES32.glGetError();
    if (errCode != GLES32.GL_NO_ERROR || textures[0] == 0) {
      throw new RuntimeException("Unable to create GlTexture with error: " + errCode);
    }
    return textures[0];
  }

  public static void deleteATexture(final int texture) {
    if (texture <= 0)
      return;
    final int[] n = new int[1];
    n[0] = texture;
    GLES32.glDeleteTextures(1, n, 0);
  }

  /**
   * Returns -1 once freeBuffers has run.
   */
  public int getColorTexture() {
    return mGLTexture;
  }


}
