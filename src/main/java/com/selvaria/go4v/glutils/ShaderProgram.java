/*
 * Reads both GLSL sources from raw resources as UTF-8, compiles each shader, links them into one
 * program and keeps only its handle. A failed compile or link deletes the failed object and throws
 * a RuntimeException carrying the GL info log, so a constructed instance always holds a linked
 * program.
 */
package com.selvaria.go4v.glutils;

import android.content.Context;
import android.opengl.GLES20;

import com.welterex.dof.GlUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Owns one program linked from a vertex and a fragment shader held in raw resources. Create and
 * release it on the thread holding the GL context.
 */
public class ShaderProgram {
    private final int mHandle;

    public ShaderProgram(Context context, int vertexRawId, int fragmentRawId) {
        final int vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, readRawResource(context, vertexRawId));
        final int fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, readRawResource(context, fragmentRawId));

        mHandle = GLES20.glCreateProgram();
        GLES20.glAttachShader(mHandle, vertexShader);
        GLES20.glAttachShader(mHandle, fragmentShader);
        GLES20.glLinkProgram(mHandle);
        // The program keeps what it needs; the shader objects go once it is linked.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);

        final int[] status = new int[1];
        GLES20.glGetProgramiv(mHandle, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] == 0) {
            // The log is read before the program is deleted, because it goes with the object.
            final String log = GLES20.glGetProgramInfoLog(mHandle);
            GLES20.glDeleteProgram(mHandle);
            throw new RuntimeException("Error linking GLSL program: " + log);
        }
        GlUtils.checkGlError();
    }

    public int getHandle() {
        return mHandle;
    }

    public void release() {
        GLES20.glDeleteProgram(mHandle);
        GlUtils.checkGlError();
    }

    /**
     * Returns a compiled shader handle that the caller must delete; on failure the log is taken
     * before the shader is deleted, as with the program.
     */
    private static int compileShader(int type, String source) {
        final int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        final int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            final String log = GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            throw new RuntimeException("Error compiling GLSL shader: " + log);
        }
        return shader;
    }

    private static String readRawResource(Context context, int resourceId) {
        // The resource's length is not known in advance, so it is read in 4096-byte chunks into
        // memory; try-with-resources closes the stream, and an IOException is rethrown unchecked.
        try (InputStream inputStream = context.getResources().openRawResource(resourceId)) {
            final ByteArrayOutputStream text = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            int n;
            while ((n = inputStream.read(buffer)) != -1) {
                text.write(buffer, 0, n);
            }
            // Decoding only after every byte is collected keeps a multi-byte UTF-8 character from
            // being split across two chunks.
            return text.toString("UTF-8");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
