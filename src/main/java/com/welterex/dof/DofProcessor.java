package com.welterex.dof;

import static android.opengl.GLES20.GL_TEXTURE_2D;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.media.ImageReader;
import android.opengl.GLES20;
import android.util.Log;
import android.util.Size;

import com.selvaria.multiview.R;

/**
 * Processes bitmap with depth of field using the dof_vertex and dof_fragment shaders.
 * <p>
 * To use, provide an RGB bitmap and a disparity bitmap to the [process] method. You
 * can process as many times as needed. The render surface will be recreated with the new
 * dimensions after [setSize] is called with a different size.
 * <p>
 * When you're finished, be sure to call [release] to clean up resources.
 */
public class DofProcessor {
    private final Context context;

    private ImageReader imageReader;
    private InputSurface inputSurface;


    private DofQuadRenderer quadRenderer;

    private int width;
    private int height;
    /**
     * Set by setSize. The next process call then releases everything, so the surface is rebuilt at
     * the new size.
     */
    private boolean pendingResize = false;

    public DofProcessor(Context context, int width, int height) {
        this.context = context;
        this.width = width;
        this.height = height;
    }

    /**
     * Processes the given RGB and disparity bitmap with depth of field.
     * <p>
     * This function will retry 10 times if it encounters an error.
     *
     * @param rgb       RGB bitmap
     * @param disparity Disparity bitmap.
     * @param gain      Gain parameter of the dof shader
     * @param convergence Convergence parameter of the dof shader
     * @param multiplier Blurring multiplier of the dof shader
     * @return Bitmap of the dof render
     */
    public Bitmap process(Bitmap rgb, Bitmap disparity, float gain, float convergence, float multiplier) {
        int attempt;
        Bitmap result = rgb;
        // Up to 10 attempts. Every failure releases the GL state, so the next pass rebuilds the
        // surface, context and renderer from scratch.
        for (attempt = 0; attempt < 10; attempt++) {
            try {
                try {
                    if (pendingResize) {
                        pendingResize = false;
                        release();
                    }

                    if (inputSurface == null) {
                        // The reader's surface is only the EGL window target. Pixels are read back
                        // with glReadPixels, not from the reader.
                        imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 1);
                        inputSurface = new InputSurface(imageReader.getSurface());
                        inputSurface.makeCurrent();
                    }

                    int colorTex = GlUtils.uploadTexture(rgb, true, true);

                    try {
                        int disparityTex = GlUtils.uploadTexture(disparity, true, true);

                        if (quadRenderer == null) {
                            // Built only after makeCurrent because it compiles shaders. release()
                            // clears it because the program belongs to the destroyed context.
                            quadRenderer = new DofQuadRenderer(context, R.raw.dof_vertex, R.raw.dof_fragment);
                        }

                        Size colorSize = new Size(rgb.getWidth(), rgb.getHeight());
                        Size screenSize = new Size(width, height);

                        quadRenderer.prerender(GL_TEXTURE_2D, colorTex, disparityTex, colorSize, screenSize, multiplier,convergence, gain);
                        quadRenderer.render();

                        result = inputSurface.getBitmap(width, height);
                        GLES20.glDeleteTextures(2, new int[]{colorTex, disparityTex}, 0);
                        // A zero pixel at (0,0) counts as a failed render and is retried. An
                        // output whose corner really is transparent black also takes this path.
                        boolean bitmapBlank = result.getPixel(0, 0) == 0;
                        if (bitmapBlank) {
                            throw new RuntimeException("Bitmap is blank!");
                        }
                        // Leaving here keeps attempt below 10, which is how success is told apart
                        // from running out of attempts.
                        break;
                    } catch (RuntimeException e) {
                        // Error occurred after color image was uploaded.
                    }
                } catch (RuntimeException ex) {
                    // An error occurred either with upload or rendering
                }
                // Safe to release surface
                release();
            } catch (RuntimeException e) {
                // Releasing failed. Unclear what happened.
                // Assume large error and start over.
                inputSurface = null;
                quadRenderer = null;
            }
        }

        // After all attempts fail, the caller gets the unprocessed rgb bitmap itself.
        if (attempt >= 10) {
            Log.e("DOF", "Failed to process with " + (attempt + 1) + " attempts.");
            result = rgb;
        }

        return result;
    }

    /**
     * Does nothing when no surface exists. The context is made not current before it is destroyed,
     * and the reader is closed after the EGL surface.
     */
    public void release() {
        if (inputSurface != null) {
            inputSurface.makeUnCurrent();
            inputSurface.release();
            imageReader.close();
            imageReader = null;
            inputSurface = null;
            quadRenderer = null;
        }
    }

    /**
     * An unchanged size is a no-op and does not trigger a rebuild.
     */
    public void setSize(int width, int height) {
        if (this.width == width && this.height == height) {
            return;
        }

        this.width = width;
        this.height = height;
        pendingResize = true;
    }

    /**
     * Defaults: gain 0.2, convergence 0, multiplier 1.
     */
    public Bitmap process(Bitmap rgb, Bitmap disparity) {
        return process(rgb, disparity, 0.2f, 0, 1);
    }

}
