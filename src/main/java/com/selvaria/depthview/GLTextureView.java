package com.selvaria.depthview;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.view.TextureView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * A TextureView that draws with its own GL thread, as GLSurfaceView does for a SurfaceView. The
 * thread starts when the view gets its SurfaceTexture, owns an OpenGL ES 3 context on it and asks
 * the renderer for frames continuously until the SurfaceTexture is destroyed.
 */
public class GLTextureView extends TextureView implements TextureView.SurfaceTextureListener {
    /**
     * Called on the GL thread with the context current. EGL14 has no GL10 or khronos EGLConfig
     * objects, so null is passed for both: renderers draw through GLES20.
     */
    public interface Renderer {
        void onSurfaceCreated(GL10 gl, EGLConfig config);

        void onSurfaceChanged(GL10 gl, int width, int height);

        void onSurfaceDestroyed();

        /**
         * @return whether a frame was drawn, so the buffers are swapped.
         */
        boolean onDrawFrame(GL10 gl);
    }

    private Renderer mRenderer;
    private GLThread mGLThread;

    public GLTextureView(Context context) {
        super(context);
        setSurfaceTextureListener(this);
    }

    public void setRenderer(Renderer renderer) {
        mRenderer = renderer;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        mGLThread = new GLThread(surface, mRenderer, width, height);
        mGLThread.start();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        if (mGLThread != null) {
            mGLThread.onWindowResize(width, height);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // The thread draws into the surface, so it must be gone before the view releases it.
        if (mGLThread != null) {
            mGLThread.requestExitAndWait();
            mGLThread = null;
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    private static class GLThread extends Thread {
        /**
         * About one frame of a 60 Hz display; on a device eglSwapBuffers paces the loop as well.
         */
        private static final long FRAME_INTERVAL_MS = 16;

        private final SurfaceTexture mSurfaceTexture;
        private final Renderer mRenderer;
        private int mWidth;
        private int mHeight;
        private boolean mSizeChanged = true;
        private boolean mShouldExit;

        GLThread(SurfaceTexture surfaceTexture, Renderer renderer, int width, int height) {
            super("GLThread");
            mSurfaceTexture = surfaceTexture;
            mRenderer = renderer;
            mWidth = width;
            mHeight = height;
        }

        synchronized void onWindowResize(int width, int height) {
            mWidth = width;
            mHeight = height;
            mSizeChanged = true;
            notifyAll();
        }

        void requestExitAndWait() {
            synchronized (this) {
                mShouldExit = true;
                notifyAll();
            }
            try {
                join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        @Override
        public void run() {
            EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            int[] version = new int[2];
            checkEgl(EGL14.eglInitialize(display, version, 0, version, 1), "eglInitialize");

            int[] configAttributes = {
                    EGL14.EGL_RED_SIZE, 8,
                    EGL14.EGL_GREEN_SIZE, 8,
                    EGL14.EGL_BLUE_SIZE, 8,
                    EGL14.EGL_ALPHA_SIZE, 8,
                    EGL14.EGL_RENDERABLE_TYPE, EGLExt.EGL_OPENGL_ES3_BIT_KHR,
                    EGL14.EGL_NONE};
            android.opengl.EGLConfig[] configs = new android.opengl.EGLConfig[1];
            int[] numConfigs = new int[1];
            checkEgl(EGL14.eglChooseConfig(display, configAttributes, 0, configs, 0, 1, numConfigs, 0)
                    && numConfigs[0] > 0, "eglChooseConfig");

            // ES 3: the renderer uploads a mat4 with transpose=true, which ES 2 rejects.
            int[] contextAttributes = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 3, EGL14.EGL_NONE};
            EGLContext context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                    contextAttributes, 0);
            checkEgl(context != null && !context.equals(EGL14.EGL_NO_CONTEXT), "eglCreateContext");

            EGLSurface surface = EGL14.eglCreateWindowSurface(display, configs[0], mSurfaceTexture,
                    new int[]{EGL14.EGL_NONE}, 0);
            checkEgl(surface != null && !surface.equals(EGL14.EGL_NO_SURFACE), "eglCreateWindowSurface");
            checkEgl(EGL14.eglMakeCurrent(display, surface, surface, context), "eglMakeCurrent");

            mRenderer.onSurfaceCreated(null, null);
            try {
                while (true) {
                    boolean sizeChanged;
                    int width;
                    int height;
                    synchronized (this) {
                        if (mShouldExit) {
                            break;
                        }
                        sizeChanged = mSizeChanged;
                        mSizeChanged = false;
                        width = mWidth;
                        height = mHeight;
                    }

                    if (sizeChanged) {
                        mRenderer.onSurfaceChanged(null, width, height);
                    }
                    if (mRenderer.onDrawFrame(null)) {
                        EGL14.eglSwapBuffers(display, surface);
                    }

                    synchronized (this) {
                        if (!mShouldExit && !mSizeChanged) {
                            wait(FRAME_INTERVAL_MS);
                        }
                    }
                }
            } catch (InterruptedException e) {
                // Interrupted: exit as if asked to.
            }
            mRenderer.onSurfaceDestroyed();

            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(display, surface);
            EGL14.eglDestroyContext(display, context);
            EGL14.eglTerminate(display);
        }

        private static void checkEgl(boolean ok, String call) {
            if (!ok) {
                throw new RuntimeException(call + " failed: EGL error 0x" + Integer.toHexString(EGL14.eglGetError()));
            }
        }
    }
}
