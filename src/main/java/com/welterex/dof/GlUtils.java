package com.welterex.dof;

import static android.opengl.GLES20.GL_LINEAR;
import static android.opengl.GLES20.GL_LINEAR_MIPMAP_LINEAR;
import static android.opengl.GLES20.GL_MIRRORED_REPEAT;
import static android.opengl.GLES20.GL_NO_ERROR;
import static android.opengl.GLES20.GL_TEXTURE_2D;
import static android.opengl.GLES20.GL_TEXTURE_MAG_FILTER;
import static android.opengl.GLES20.GL_TEXTURE_MIN_FILTER;
import static android.opengl.GLES20.GL_TEXTURE_WRAP_S;
import static android.opengl.GLES20.GL_TEXTURE_WRAP_T;
import static android.opengl.GLES20.glBindTexture;
import static android.opengl.GLES20.glGenTextures;
import static android.opengl.GLES20.glGenerateMipmap;
import static android.opengl.GLES20.glGetError;
import static android.opengl.GLES20.glTexParameteri;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

public class GlUtils {
    private GlUtils() {
    }

    /**
     * Reads a single error. Any other queued errors remain for later calls, and flushGlErrors
     * drains them.
     */
    public static void checkGlError() {
        int code = glGetError();
        if (code != GL_NO_ERROR) {
            throw new IllegalStateException(String.format("GL ERROR 0x%x", code));
        }
    }

    /**
     * Queries the framebuffer bound to GL_FRAMEBUFFER. An incomplete status is left to the caller;
     * only a failed query, which leaves a GL error, throws.
     */
    public static void checkFramebufferStatus() {
        if (GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER) != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            checkGlError();
        }
    }

    public static void flushGlErrors() {
        // glGetError returns 0 (GL_NO_ERROR) once the queue is empty.
        while (glGetError() != GL_NO_ERROR)
            ;
    }

    /**
     * Uploads the bitmap to GPU RAM and returns its OpenGL texture handle. The
     * returned texture will <b>not</b> have mipmaps or clamping mode set.
     * <p>
     * Equivalent to {@code GlUtils.uploadTexture(bitmap, false, false)}.
     *
     * @param bitmap Bitmap to upload to GL.
     * @return Texture handle of the uploaded bitmap.
     */
    public static int uploadTexture(Bitmap bitmap) {
        return uploadTextureInternal(bitmap, -1, false, false);
    }

    /**
     * Uploads the bitmap to GPU RAM and returns its OpenGL texture handle. This method
     * provides config options for mipmaps and clamping mode.
     *
     * @param bitmap Bitmap to upload to GL.
     * @param mipmap If true, this texture will have mip-maps generated. The mipmaps will be
     *               set to use trilinear filtering, and the base will always be linear filtering.
     * @param clamp  If true, this texture will have {@link android.opengl.GLES20#GL_MIRRORED_REPEAT}
     *               wrap mode set. If false the wrap mode is left unchanged.
     * @return Texture handle of the uploaded bitmap.
     */
    public static int uploadTexture(Bitmap bitmap, boolean mipmap, boolean clamp) {
        return uploadTextureInternal(bitmap, -1, mipmap, clamp);
    }

    /**
     * A handle of -1 allocates a new texture. Any other value re-specifies level 0 of that
     * texture. The texture is left bound to GL_TEXTURE_2D on the active unit.
     */
    private static int uploadTextureInternal(Bitmap bitmap, int handle, boolean mipmap, boolean clamp) {
        if (handle == -1) {
            int[] textures = new int[1];
            glGenTextures(1, textures, 0);
            handle = textures[0];
        }

        glBindTexture(GL_TEXTURE_2D, handle);
        // Level 0, border 0. The format and type come from the bitmap's config.
        GLUtils.texImage2D(GL_TEXTURE_2D, 0, bitmap, 0);

        // clamp selects GL_MIRRORED_REPEAT on both axes.
        if (clamp) {
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_MIRRORED_REPEAT);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_MIRRORED_REPEAT);
        }

        if (mipmap) {
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR_MIPMAP_LINEAR);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
            glGenerateMipmap(GLES20.GL_TEXTURE_2D);
        } else {
            // Without mipmaps the min filter has to be non-mipmap. The default
            // NEAREST_MIPMAP_LINEAR would leave the texture incomplete.
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
        }

        return handle;
    }
}
