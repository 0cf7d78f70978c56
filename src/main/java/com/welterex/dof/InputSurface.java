/*
 * Wraps an Android Surface in an EGL14 display, an OpenGL ES 2 context and a window surface so
 * that GL drawing can target the surface and be read back. The constructor does all EGL setup;
 * makeCurrent must then bind it on the drawing thread before any GL call or getBitmap.
 * makeUnCurrent and release undo this in order. The three EGL fields start as EGL_NO_* and return
 * to those values on release.
 */
package com.welterex.dof;

import android.graphics.Bitmap;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.view.Surface;

import java.nio.IntBuffer;
import java.util.Objects;

public class InputSurface {
    private Surface surface;
    private EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;

    public InputSurface(Surface surface) {
        this.surface = Objects.requireNonNull(surface);
        initEgl();
    }

    private void initEgl() {
        // The default display is used; failure to get it throws before any other EGL state is
        // created.
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (eglDisplay == EGL14.EGL_NO_DISPLAY) {
            throw new RuntimeException("unable to get EGL14 display");
        }

        int[] version = new int[2];
        // The major version is written to index 0 and the minor version to index 1 of the same
        // array.
        if (!EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) {
            eglDisplay = null;
            throw new RuntimeException("unable to initialize EGL14");
        }

        // Asks for 8-bit red, green and blue, ES 2 rendering and the Android recordable flag; no
        // alpha size is requested.
        int[] attribList = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGLExt.EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE
        };

        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];

        // Only one config slot is offered, so the first match is used, and zero matches throws.
        if (!EGL14.eglChooseConfig(eglDisplay, attribList, 0, configs, 0, configs.length,
                numConfigs, 0) || numConfigs[0] == 0) {
            throw new RuntimeException("unable to find RGB888+recordable ES2 EGL config");
        }

        int[] contextAttribs = {
                EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                EGL14.EGL_NONE
        };
        // The context shares with no other context and requests client version 2, matching the ES2
        // config.
        eglContext = EGL14.eglCreateContext(eglDisplay, configs[0], EGL14.EGL_NO_CONTEXT,
                contextAttribs, 0);
        checkEglError("eglCreateContext");
        if (eglContext == null) {
            throw new RuntimeException("null context");
        }
        int[] surfaceAttribs = {
                EGL14.EGL_NONE
        };
        // The window surface renders into the wrapped Surface, with no extra attributes.
        eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, configs[0], surface,
                surfaceAttribs, 0);
        checkEglError("eglCreateWindowSurface");
        if (eglSurface == null) {
            throw new RuntimeException("surface was null");
        }
    }

    /**
     * Reads from the framebuffer of the context current on this thread, so makeCurrent must come
     * first. glReadPixels fills rows starting at the bottom of the framebuffer, where
     * DofQuadRenderer draws the bitmap's top row (texture v = 0), so the rows keep the bitmap's
     * order.
     */
    public Bitmap getBitmap(int width, int height) {
        int[] pixels = new int[width * height];
        IntBuffer buffer = IntBuffer.wrap(pixels);
        buffer.position(0);
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
        // The bytes R, G, B, A make the little-endian int 0xAABBGGRR: red and blue swap for ARGB.
        for (int i = 0; i < pixels.length; i++) {
            // Example: the bytes R=0x11, G=0x22, B=0x33, A=0x44 read as 0x44332211. Masking keeps
            // 0x44002200, red moves up to 0x110000 and blue moves down to 0x33, giving ARGB
            // 0x44112233. The & 0xff drops any sign bits from the arithmetic shift.
            pixels[i] = (pixels[i] & 0xff00ff00) | ((pixels[i] & 0xff) << 16) | ((pixels[i] >> 16) & 0xff);
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    public Surface getSurface() {
        return surface;
    }

    public void makeCurrent() {
        // Binds the context and surface to the calling thread; GL calls on other threads do not
        // see them.
        if (!EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
            throw new RuntimeException("eglMakeCurrent failed");
        }
    }

    public void makeUnCurrent() {
        // Detaches any context from this thread so that the surface and context can be destroyed.
        if (!EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE,
                EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)) {
            throw new RuntimeException("eglMakeCurrent failed");
        }
    }

    public void release() {
        // EGL objects are destroyed only while a display is held; the wrapped Surface is released
        // in both cases.
        if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglDestroySurface(eglDisplay, eglSurface);
            EGL14.eglDestroyContext(eglDisplay, eglContext);
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(eglDisplay);
        }
        surface.release();
        eglDisplay = EGL14.EGL_NO_DISPLAY;
        eglContext = EGL14.EGL_NO_CONTEXT;
        eglSurface = EGL14.EGL_NO_SURFACE;
        surface = null;
    }

    /**
     * Stamps the next swap of this surface with a time in nanoseconds.
     */
    public void setPresentationTime(long nsec) {
        EGLExt.eglPresentationTimeANDROID(eglDisplay, eglSurface, nsec);
    }

    /**
     * Returns EGL's success flag without throwing.
     */
    public boolean swapBuffers() {
        return EGL14.eglSwapBuffers(eglDisplay, eglSurface);
    }

    public int getHeight() {
        int[] data = new int[1];
        EGL14.eglQuerySurface(eglDisplay, eglSurface, EGL14.EGL_HEIGHT, data, 0);
        return data[0];
    }

    public int getWidth() {
        int[] data = new int[1];
        EGL14.eglQuerySurface(eglDisplay, eglSurface, EGL14.EGL_WIDTH, data, 0);
        return data[0];
    }

    private void checkEglError(String msg) {
        int error;
        if ((error = EGL14.eglGetError()) != EGL14.EGL_SUCCESS) {
            throw new RuntimeException(msg + ": EGL error: 0x" + Integer.toHexString(error));
        }
    }
}
