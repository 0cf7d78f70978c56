/*
 * Draws one full-screen quad through a depth-of-field program that is compiled from two raw shader
 * resources. The constructor builds the program and caches its attribute and uniform locations. It
 * needs a current GL context, such as the one set by InputSurface.makeCurrent. Each draw needs
 * prerender to bind the program, vertex layout, two textures and float uniforms, and then render
 * to issue the draw call. The vertex buffer is shared by both, and prerender moves its position.
 */
package com.welterex.dof;

import static android.opengl.GLES20.GL_CULL_FACE;
import static android.opengl.GLES20.GL_FLOAT;
import static android.opengl.GLES20.GL_TEXTURE3;
import static android.opengl.GLES20.GL_TEXTURE4;
import static android.opengl.GLES20.GL_TRIANGLES;
import static android.opengl.GLES20.glActiveTexture;
import static android.opengl.GLES20.glBindTexture;
import static android.opengl.GLES20.glClearColor;
import static android.opengl.GLES20.glDisable;
import static android.opengl.GLES20.glDrawArrays;
import static android.opengl.GLES20.glEnableVertexAttribArray;
import static android.opengl.GLES20.glGetAttribLocation;
import static android.opengl.GLES20.glGetUniformLocation;
import static android.opengl.GLES20.glUniform1f;
import static android.opengl.GLES20.glUniform1i;
import static android.opengl.GLES20.glUseProgram;
import static android.opengl.GLES20.glVertexAttribPointer;

import android.content.Context;
import android.util.Size;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class DofQuadRenderer {
    private final int program;
    /**
     * 30 floats at 4 bytes each makes 120 bytes, holding six vertices of five floats. The buffer
     * is direct and in native order, because GL reads client-side arrays in the platform's byte
     * order.
     */
    private final FloatBuffer vertexBuffer = ByteBuffer.allocateDirect(30 * 4)
            .order(ByteOrder.nativeOrder()).asFloatBuffer();
    private final int positionAttrib;
    private final int textureCoordAttrib;
    private final int colorImageUniform;
    private final int disparityImageUniform;
    private final int textureWidthUniform;
    private final int textureHeightUniform;
    private final int screenWidthUniform;
    private final int screenHeightUniform;
    private final int blurMultiplierUniform;
    private final int convergenceUniform;
    private final int gainUniform;

    DofQuadRenderer(Context context, int vertexRes, int fragmentRes) {
        // Each row is x, y, z, u, v. Two triangles span clip space from -1 to 1 with u and v from
        // 0 to 1, so the corner (-1,-1) samples texel (0,0). The second triangle reuses the
        // diagonal from (+1,-1) to (-1,+1).
        final float[] vertPositions = new float[]{
                -1, -1, 0, 0, 0,
                +1, -1, 0, 1, 0,
                -1, +1, 0, 0, 1,
                +1, +1, 0, 1, 1,
                +1, -1, 0, 1, 0,
                -1, +1, 0, 0, 1
        };

        // put leaves the position at 30, so it is rewound so that the pointer setup starts at the
        // first vertex.
        vertexBuffer.put(vertPositions).position(0);

        // The first triangle winds counter-clockwise and the second clockwise: the cross product
        // of (0,-2) and (-2,0) is -4. With culling enabled, one half of the quad could be dropped.
        glClearColor(1, 0, 1, 1);
        glDisable(GL_CULL_FACE);

        // Each following lookup is checked at once, so the first pending GL error throws
        // IllegalStateException from this constructor. A name the program lacks returns -1, which
        // is not a GL error.
        this.program = ShaderUtils.createAndLinkProgram(context, vertexRes, fragmentRes);
        GlUtils.checkGlError();
        this.positionAttrib = glGetAttribLocation(program, "aPosition");
        GlUtils.checkGlError();
        this.textureCoordAttrib = glGetAttribLocation(program, "aTextureCoord");
        GlUtils.checkGlError();
        this.colorImageUniform = glGetUniformLocation(program, "colorImage");
        GlUtils.checkGlError();
        this.disparityImageUniform = glGetUniformLocation(program, "disparityImage");
        GlUtils.checkGlError();
        this.textureWidthUniform = glGetUniformLocation(program, "textureWidth");
        GlUtils.checkGlError();
        this.textureHeightUniform = glGetUniformLocation(program, "textureHeight");
        GlUtils.checkGlError();
        this.screenWidthUniform = glGetUniformLocation(program, "screenWidth");
        GlUtils.checkGlError();
        this.screenHeightUniform = glGetUniformLocation(program, "screenHeight");
        GlUtils.checkGlError();
        this.blurMultiplierUniform = glGetUniformLocation(program, "blurMultiplier");
        GlUtils.checkGlError();
        this.convergenceUniform = glGetUniformLocation(program, "convergence");
        GlUtils.checkGlError();
        this.gainUniform = glGetUniformLocation(program, "gain");
        GlUtils.checkGlError();
    }

    /**
     * Sets up OpenGL state. Pass -1 as the texture target to skip texture binding.
     * These textures will be bound to every draw call after this. Call this only with
     * a context bound.
     *
     * @param colorTex                   OpenGL texture handle of the color texture
     * @param disparityTex               OpenGL texture handle of the disparity (alpha) texture
     * @param textureTarget              OpenGL texture target, such as [GL_TEXTURE_2D]
     * @param blurMultiplier             Multiplier of the DOF blurring effect
     */
    protected void prerender(int textureTarget, int colorTex, int disparityTex,
                             Size colorTexSize, Size screenSize, float blurMultiplier, float convergence, float gain) {
        glUseProgram(this.program);
        GlUtils.checkGlError();
        // glVertexAttribPointer with a Buffer starts reading at the buffer's current position.
        // With a 20-byte stride, position 0 feeds x, y, z and position 3 feeds u, v, so this order
        // of steps must be kept.
        vertexBuffer.position(0);
        glVertexAttribPointer(this.positionAttrib, 3, GL_FLOAT, false, 5 * 4, vertexBuffer);
        GlUtils.checkGlError();
        vertexBuffer.position(3);
        glEnableVertexAttribArray(this.positionAttrib);
        GlUtils.checkGlError();

        // The texture-coordinate setup is skipped when the program has no aTextureCoord, so that
        // index -1 never reaches GL.
        if (this.textureCoordAttrib != -1) {
            glVertexAttribPointer(this.textureCoordAttrib, 2, GL_FLOAT, false, 5 * 4, vertexBuffer);
            GlUtils.checkGlError();
            glEnableVertexAttribArray(this.textureCoordAttrib);
            GlUtils.checkGlError();
        }

        // With -1 as the target, nothing is bound and no uniform is set, so the program keeps
        // whatever values it last received.
        if (textureTarget != -1) {
            // Sampler uniforms take a texture unit number, not a texture handle: 3 matches
            // GL_TEXTURE3 and 4 matches GL_TEXTURE4. Changing one side alone would make the shader
            // sample the wrong unit.
            glActiveTexture(GL_TEXTURE3);
            glBindTexture(textureTarget, colorTex);
            glUniform1i(this.colorImageUniform, 3);
            GlUtils.checkGlError();
            glActiveTexture(GL_TEXTURE4);
            glBindTexture(textureTarget, disparityTex);
            glUniform1i(this.disparityImageUniform, 4);
            GlUtils.checkGlError();
            // Sizes are sent as floats, for example color 640x360 against a 1920x1080 screen.
            glUniform1f(this.textureWidthUniform, colorTexSize.getWidth());
            GlUtils.checkGlError();
            glUniform1f(this.textureHeightUniform, colorTexSize.getHeight());
            GlUtils.checkGlError();
            glUniform1f(this.screenWidthUniform, screenSize.getWidth());
            GlUtils.checkGlError();
            glUniform1f(this.screenHeightUniform, screenSize.getHeight());
            GlUtils.checkGlError();
            glUniform1f(this.blurMultiplierUniform, blurMultiplier);
            GlUtils.checkGlError();
            glUniform1f(this.convergenceUniform, convergence);
            GlUtils.checkGlError();
            glUniform1f(this.gainUniform, gain);
            GlUtils.checkGlError();
        }
    }

    /**
     * Call this only with the context bound.
     */
    protected void render() {
        // Draws the six vertices, or two triangles, set up by prerender, which must run first on
        // the same current context.
        glDrawArrays(GL_TRIANGLES, 0, 6);
        GlUtils.checkGlError();
    }
}
