/*
 * Owns one GL renderbuffer name, generated at construction with no storage; getHandle exposes it,
 * and release deletes it, each GL call followed by an error check.
 */
package com.selvaria.go4v.glutils;

import android.opengl.GLES20;

import com.welterex.dof.GlUtils;

public class RenderBuffer {
  private final int mHandle;

  public RenderBuffer() {
    int[] n = new int[1];

    GLES20.glGenRenderbuffers(1, n, 0);

    GlUtils.checkGlError();

    mHandle = n[0];
  }

  public int getHandle() {
    return mHandle;
  }

  public void release() {
    int[] n = new int[1];

    n[0] = mHandle;

    GLES20.glDeleteRenderbuffers(1, n, 0);

    GlUtils.checkGlError();
  }
}
