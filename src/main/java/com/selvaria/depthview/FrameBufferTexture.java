package com.selvaria.depthview;

import android.graphics.Point;
import android.opengl.GLES20;
import android.util.Log;

/**
 * Holds an RGBA color texture and a 16-bit depth renderbuffer attached to one framebuffer. Every
 * method issues GL calls, so it needs a current GL context on the calling thread. The ids are -1
 * while nothing is allocated.
 */
public class FrameBufferTexture {
    private static final String TAG = FrameBufferTexture.class.getSimpleName();

    //Size
    private int mWidth;
    private int mHeight;

    //texture and data buffer for the texture
    private int mFrameBuffer = -1;//framebuffer id

    private int mGLTexture = -1;//texture id
    private int mRenderBuffer = -1;//renderbuffer id

    /**
     * Throws if the framebuffer is incomplete or a GL error occurs while it is built, after
     * releasing whatever was created. A pending GL error makes checkGlError throw first, with its
     * own message.
     */
    public FrameBufferTexture(int width, int height) {
        int frameBufferStatus;
        try {
            frameBufferStatus = makeFrameBuffers(width, height);
        } catch (RuntimeException e) {
            freeBuffers();
            throw e;
        }

        if (frameBufferStatus != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            //we didn't setup up properly
            freeBuffers();
            GLES20Helper.checkGlError();

            Log.e(TAG, "mFrameBuffer: giving up on complete framebuffer");
            throw new RuntimeException("mFrameBuffer: giving up on building a complete framebuffer");

        }
    }

    /**
     * Null, or an object whose framebuffer id is not positive (for example after freeBuffers),
     * binds the default framebuffer 0 instead.
     */
    public static void useframebuffer(FrameBufferTexture buff) {
        if (buff != null && buff.mFrameBuffer > 0) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, buff.mFrameBuffer);
        } else {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        }
    }

    public Point getResolution() {
        return new Point(mWidth, mHeight);
    }


    /**
     * Each id is reset to -1 after deletion, and the delete helpers skip ids <= 0, so a second
     * call deletes nothing.
     */
    public void freeBuffers() {

        GLES20Helper.deleteATexture(mGLTexture);
        mGLTexture = -1;

        deleteARenderbuffer(mRenderBuffer);
        mRenderBuffer = -1;

        deleteAFramebuffer(mFrameBuffer);
        mFrameBuffer = -1;

        GLES20Helper.checkGlError();
    }

    /**
     * Returns the status instead of throwing, so the constructor can free the partial objects. The
     * texture, renderbuffer and framebuffer bindings are all 0 on return, even when the
     * framebuffer is incomplete.
     */
    private int makeFrameBuffers(int width, int height) {
        mWidth = width;
        mHeight = height;

        //create a texture
        mGLTexture = GLES20Helper.createNewGlTexture();
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mGLTexture);//bind the texture
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        //wrapping in x
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        //wrapping in y
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20Helper.checkGlError();

        //allocate texture memory
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20Helper.checkGlError();
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);//unbind the texture
        GLES20Helper.checkGlError();


        //Create a render buffer
        mRenderBuffer = createARenderbuffer();
        // The depth storage uses the same width and height as the texture; GLES 2.0 reports
        // attachments of different sizes as incomplete.
        GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, mRenderBuffer);

        //first we allocate memory
        GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, width, height);


        GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, 0);//unbind render buffer
        GLES20Helper.checkGlError();

        //Create Frame buffer
        mFrameBuffer = createAFramebuffer();
        // The attach calls below act on the bound framebuffer, so it must be bound first.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBuffer);

        //attach our Texture
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, mGLTexture, 0);

        //attach our render buffer
        GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_RENDERBUFFER, mRenderBuffer);

        //make sure we are complete
        int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
        // Only logged here; the caller decides what to do with the returned status.
        if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            Log.e(TAG, "FrameBuffer Incomplete!!! " + status);
        }


        //unbind (back to main)
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

        return status;
    }


    private int createAFramebuffer() {
        int[] bufferIds = new int[1];
        GLES20.glGenFramebuffers(1, bufferIds, 0);

        return bufferIds[0];
    }

    private int createARenderbuffer() {
        //Create a render buffer

        int[] bufferIds = new int[1];
        GLES20.glGenRenderbuffers(1, bufferIds, 0);

        return bufferIds[0];
    }

    private void deleteAFramebuffer(int buffer) {

        // Generated names are never 0, so 0 and -1 both mean there is nothing to delete.
        if (buffer <= 0)
            return;

        int[] bufferIds = new int[1];
        bufferIds[0] = buffer;
        GLES20.glDeleteFramebuffers(1, bufferIds, 0);
    }

    private void deleteARenderbuffer(int buffer) {

        if (buffer <= 0)
            return;

        int[] bufferIds = new int[1];
        bufferIds[0] = buffer;
        GLES20.glDeleteRenderbuffers(1, bufferIds, 0);
    }

    /**
     * Returns -1 after freeBuffers or before the texture exists.
     */
    public int getColorTexture() {
        return mGLTexture;
    }
}
