package com.selvaria.go4v;

import static android.opengl.GLES20.GL_LINEAR;
import static android.opengl.GLES20.GL_LUMINANCE;
import static android.opengl.GLES20.GL_RGBA;
import static android.opengl.GLES20.GL_TEXTURE0;
import static android.opengl.GLES20.GL_TEXTURE_2D;
import static android.opengl.GLES20.GL_TEXTURE_MAG_FILTER;
import static android.opengl.GLES20.GL_TEXTURE_MIN_FILTER;
import static android.opengl.GLES20.GL_UNSIGNED_BYTE;
import static android.opengl.GLES20.glActiveTexture;
import static android.opengl.GLES20.glBindTexture;
import static android.opengl.GLES20.glGetUniformLocation;
import static android.opengl.GLES20.glReadPixels;
import static android.opengl.GLES20.glTexImage2D;
import static android.opengl.GLES20.glTexParameteri;
import static android.opengl.GLES20.glUniform1i;
import static android.opengl.GLES20.glViewport;

import android.content.Context;
import android.util.ArrayMap;

import com.qualcomm.qti.snpe.FloatTensor;
import com.qualcomm.qti.snpe.NeuralNetwork;
import com.selvaria.go4v.glutils.FrameBufferTexture;
import com.selvaria.go4v.glutils.FullScreenRenderer;
import com.selvaria.mylibrary.R;
import com.welterex.dof.GlUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;

/**
 * Estimates the disparity of a side-by-side stereo frame with the shape's network. The frame is
 * drawn at twice the model's input width (one input width per half) and read back; the halves
 * feed input layers "0" (left) and "1" (right), and the first output becomes a GL_TEXTURE_2D of
 * the disparity. Every GL call here needs the caller's context to be current.
 */
class GlDisparityEstimator {
    private final ModelDef mModelDef;
    private final NeuralNetwork mNetwork;
    private final Map<String, FloatTensor> mInputs = new ArrayMap<>();
    private final FullScreenRenderer mDownloadRenderer;
    private final FrameBufferTexture mDownloadFrameBuffer;
    private final ByteBuffer mPixels;
    private final float[] mLeft;
    private final float[] mRight;
    private final int mDisparityTexture;

    GlDisparityEstimator(final Context context, final TextureShape shape) {
        mModelDef = shape.mModelDef;
        mNetwork = mModelDef.loadNetwork(context);
        final int width = mModelDef.mInputWidth;
        final int height = mModelDef.mInputHeight;
        mInputs.put("0", mNetwork.createFloatTensor(1, height, width, 3));
        mInputs.put("1", mNetwork.createFloatTensor(1, height, width, 3));
        mLeft = new float[width * height * 3];
        mRight = new float[width * height * 3];

        mDownloadRenderer = new FullScreenRenderer(context, R.raw.vertex, R.raw.texture_download_fragment);
        mDownloadFrameBuffer = new FrameBufferTexture(2 * width, height, false);
        mPixels = ByteBuffer.allocateDirect(2 * width * height * 4).order(ByteOrder.nativeOrder());

        mDisparityTexture = FrameBufferTexture.createNewGlTexture();
        glBindTexture(GL_TEXTURE_2D, mDisparityTexture);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
        glBindTexture(GL_TEXTURE_2D, 0);
        GlUtils.checkGlError();
    }

    /**
     * Returns the disparity texture, refilled for this frame. The default framebuffer is bound
     * afterwards; the viewport is left at the read-back size.
     */
    int convertStereoToDisparityTexture(final int target, final int tex, final DisparityAnalysisCallback disparityAnalysisCallback) {
        final int width = mModelDef.mInputWidth;
        final int height = mModelDef.mInputHeight;

        // read the stereo frame back at the model's input size
        FrameBufferTexture.useframebuffer(mDownloadFrameBuffer);
        glViewport(0, 0, 2 * width, height);
        mDownloadRenderer.prerender();
        glActiveTexture(GL_TEXTURE0);
        glBindTexture(target, tex);
        glUniform1i(glGetUniformLocation(mDownloadRenderer.getProgram(), "cameraTex"), 0);
        mDownloadRenderer.render();
        mPixels.clear();
        glReadPixels(0, 0, 2 * width, height, GL_RGBA, GL_UNSIGNED_BYTE, mPixels);
        GlUtils.checkGlError();
        glBindTexture(target, 0);
        FrameBufferTexture.useframebuffer(null);

        // RGB in 0..1, the left half to input "0" and the right half to input "1"
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                final int left = (y * 2 * width + x) * 4;
                final int right = left + width * 4;
                final int in = (y * width + x) * 3;
                for (int c = 0; c < 3; c++) {
                    mLeft[in + c] = (mPixels.get(left + c) & 0xff) / 255.f;
                    mRight[in + c] = (mPixels.get(right + c) & 0xff) / 255.f;
                }
            }
        }
        mInputs.get("0").write(mLeft, 0, mLeft.length, 0);
        mInputs.get("1").write(mRight, 0, mRight.length, 0);

        // The network belongs to the ModelDef constant, which other renderers share.
        final Map<String, FloatTensor> output;
        synchronized (mNetwork) {
            output = mNetwork.execute(mInputs);
        }
        final FloatTensor disparity = output.values().iterator().next();
        uploadDisparity(disparity);
        for (FloatTensor tensor : output.values()) {
            tensor.release();
        }
        return mDisparityTexture;
    }

    /**
     * The first channel of a 1 x h x w x c output, the disparity as a fraction of the view width,
     * goes up as bytes of a w x h luminance texture, clamped to 0..1.
     */
    private void uploadDisparity(final FloatTensor disparity) {
        final int[] shape = disparity.getShape();
        final int height = shape[1];
        final int width = shape[2];
        final int channels = shape.length > 3 ? shape[3] : 1;
        final float[] values = new float[width * height * channels];
        disparity.read(values, 0, values.length, 0);
        final ByteBuffer bytes = ByteBuffer.allocateDirect(width * height);
        for (int i = 0; i < width * height; i++) {
            bytes.put(i, (byte) Math.round(Math.max(0.f, Math.min(1.f, values[i * channels])) * 255.f));
        }
        glBindTexture(GL_TEXTURE_2D, mDisparityTexture);
        glTexImage2D(GL_TEXTURE_2D, 0, GL_LUMINANCE, width, height, 0, GL_LUMINANCE, GL_UNSIGNED_BYTE, bytes);
        glBindTexture(GL_TEXTURE_2D, 0);
        GlUtils.checkGlError();
    }

    /**
     * Frees the GL objects and the input tensors. The network stays with its ModelDef.
     */
    void release() {
        mDownloadRenderer.release();
        mDownloadFrameBuffer.freeBuffers();
        FrameBufferTexture.deleteATexture(mDisparityTexture);
        for (FloatTensor tensor : mInputs.values()) {
            tensor.release();
        }
    }
}
