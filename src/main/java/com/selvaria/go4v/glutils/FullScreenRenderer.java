/*
 * Draws a full-screen quad with a caller-chosen shader program. The constructor puts six vertices,
 * two triangles covering clip space from -1 to 1, into a direct buffer, builds the program and
 * looks up its aPosition and aTextureCoord attributes. For each frame, prerender clears the
 * target, activates the program and points both attributes into the buffer, then render issues the
 * draw. release frees the program.
 */
package com.selvaria.go4v.glutils;

import android.content.Context;
import android.opengl.GLES32;

import com.welterex.dof.GlUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class FullScreenRenderer {
    private final FloatBuffer mTriangleVertices;
    private final ShaderProgram mProgram;
    private final int mPositionLocation;
    private final int mTextureLocation;

    private static final int FLOAT_SIZE_BYTES = 4;
    /**
     * Each vertex is five floats, X Y Z U V, so consecutive vertices are 20 bytes apart.
     */
    private static final int TRIANGLE_VERTICES_DATA_STRIDE_BYTES = 5 * FLOAT_SIZE_BYTES;
    private static final int TRIANGLE_VERTICES_DATA_POS_OFFSET = 0;
    /**
     * Counted in floats, not bytes: position() on a FloatBuffer moves by floats, and UVs start at
     * the fourth float of each vertex.
     */
    private static final int TRIANGLE_VERTICES_DATA_UV_OFFSET = 3;

    public FullScreenRenderer(Context context, int vertexShader, int fragmentShader) {
        // V is 1 at the bottom edge and 0 at the top, so texture row 0 lands at the top of the
        // screen.
        final float[] triangleVertices = {
            // X, Y, Z, U, V
            -1.0f, -1.0f, 0, 0.f, 1.f,
            1.0f, -1.0f, 0, 1.f, 1.f,
            -1.0f, 1.0f, 0, 0.f, 0.f,
            1.0f, 1.0f, 0, 1.f, 0.f,
            1.0f, -1.0f, 0, 1.f, 1.f,
            -1.0f, 1.0f, 0, 0.f, 0.f,
        };

        // Direct, native-order storage lets GL read the floats straight from client memory on each
        // draw.
        mTriangleVertices = ByteBuffer.allocateDirect(triangleVertices.length
            * FLOAT_SIZE_BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mTriangleVertices.put(triangleVertices).position(0);

        // Magenta is the color prerender clears to before drawing.
        GLES32.glClearColor(1.0f, 0.0f, 1.0f, 1.0f);
        GLES32.glDisable(GLES32.GL_CULL_FACE);

        this.mProgram = new ShaderProgram(context, vertexShader, fragmentShader);

        GlUtils.checkGlError();

        mPositionLocation = GLES32.glGetAttribLocation(mProgram.getHandle(), "aPosition");
        GlUtils.checkGlError();

        mTextureLocation = GLES32.glGetAttribLocation(mProgram.getHandle(), "aTextureCoord");
        GlUtils.checkGlError();
    }

    public int getProgram() {
        return mProgram.getHandle();
    }

    public void prerender() {
        GLES32.glClear(GLES32.GL_COLOR_BUFFER_BIT | GLES32.GL_DEPTH_BUFFER_BIT);

        GLES32.glUseProgram(mProgram.getHandle());
        GlUtils.checkGlError();

        // glVertexAttribPointer takes the buffer's current position as the start of the data, so
        // the position must be set before each pointer call.
        mTriangleVertices.position(TRIANGLE_VERTICES_DATA_POS_OFFSET);
        GLES32.glVertexAttribPointer(mPositionLocation, 3, GLES32.GL_FLOAT, false, TRIANGLE_VERTICES_DATA_STRIDE_BYTES, mTriangleVertices);
        GlUtils.checkGlError();

        mTriangleVertices.position(TRIANGLE_VERTICES_DATA_UV_OFFSET);
        GLES32.glEnableVertexAttribArray(mPositionLocation);
        GlUtils.checkGlError();

        GLES32.glVertexAttribPointer(mTextureLocation, 2, GLES32.GL_FLOAT, false, TRIANGLE_VERTICES_DATA_STRIDE_BYTES, mTriangleVertices);
        GlUtils.checkGlError();

        GLES32.glEnableVertexAttribArray(mTextureLocation);
        GlUtils.checkGlError();
    }

    public void render() {
        // Draws six vertices as two separate triangles; prerender must run first so the program
        // and attributes are set.
        GLES32.glDrawArrays(GLES32.GL_TRIANGLES, 0, 6);
        GlUtils.checkGlError();
    }

    public void release() {
        this.mProgram.release();
    }
}
