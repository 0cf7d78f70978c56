/*
 * Owns one GL framebuffer name, generated at construction; getHandle exposes it for binding, and
 * release deletes it, with an error check after each GL call.
 */
package com.selvaria.go4v.glutils;

import android.opengl.GLES20;

import com.welterex.dof.GlUtils;

public class FrameBuffer {
  private final int mHandle;

  public FrameBuffer() {
    int[] n = new int[1];

    GLES20.glGenFramebuffers(1, n, 0);

    GlUtils.checkGlError();

    mHandle = n[0];
  }

  public int getHandle() {
    return mHandle;
  }

  public void release() {
    int[] n = new int[1];

    n[0] = mHandle;

    GLES20.glDeleteFramebuffers(1, n, 0);

    GlUtils.checkGlError();
  }
}
