/*
 * Loads GLSL text from raw resources, compiles a vertex shader and a fragment shader, and links
 * them into a program whose handle is returned. Only a failure to create a shader or program
 * object throws. Compile and link failures are logged and yield handle 0 instead.
 */
package com.welterex.dof;

import android.content.Context;
import android.opengl.GLES20;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * A set of utilities for shader setup and compilation.
 */
public class ShaderUtils {
    private ShaderUtils() {
    }

    private static int compileShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        // Zero from glCreateShader means no shader object exists, so this throws instead of
        // returning.
        if (shader == 0) {
            throw new RuntimeException(
                    "Error creating GLSL shader: GLES20.glCreateShader() failed.");
        }

        // Load in the shader source.
        GLES20.glShaderSource(shader, source);
        // Compile the shader.
        GLES20.glCompileShader(shader);
        // Check the compile status.
        int[] compileStatus = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compileStatus, 0);
        // A failed compile is logged with the driver's info log, deleted, and reported to the
        // caller as handle 0.
        if (compileStatus[0] == 0) {
            Log.e("ShaderUtils", "Error compiling GLSL shader: "
                    + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            shader = 0;
        }

        return shader;
    }

    protected static int createAndLinkProgram(Context context, int vshRes, int fshRes) {
        int vshId = compileShader(GLES20.GL_VERTEX_SHADER, readRawResource(context, vshRes));
        int fshId = compileShader(GLES20.GL_FRAGMENT_SHADER, readRawResource(context, fshRes));
        // Both shaders are compiled before the program is created, so a resource or compile
        // failure happens first.
        int prog = GLES20.glCreateProgram();

        if (prog == 0) {
            throw new RuntimeException(
                    "Error creating GLSL program: GLES20.glCreateProgram() failed.");
        }

        GLES20.glAttachShader(prog, vshId);
        GLES20.glAttachShader(prog, fshId);
        GLES20.glLinkProgram(prog);
        // Flagged for deletion, the shaders go with the program.
        GLES20.glDeleteShader(vshId);
        GLES20.glDeleteShader(fshId);
        int[] linkStatus = new int[1];
        GLES20.glGetProgramiv(prog, GLES20.GL_LINK_STATUS, linkStatus, 0);
        // A failed link is logged, the program is deleted, and 0 is returned.
        if (linkStatus[0] == 0) {
            Log.e("ShaderUtils", "Error linking GLSL program: "
                    + GLES20.glGetProgramInfoLog(prog));
            GLES20.glDeleteProgram(prog); // forget about this program.
            prog = 0;
        }

        return prog;
    }

    private static String readRawResource(Context context, int resourceId) {
        InputStream is = context.getResources().openRawResource(resourceId);
        InputStreamReader isr = new InputStreamReader(is);
        BufferedReader brd = new BufferedReader(isr);
        StringBuilder text = new StringBuilder();
        // Closing the reader also closes the wrapped InputStreamReader and resource stream, and an
        // IOException is rethrown unchecked.
        try (brd) {
            while (true) {
                String line = brd.readLine();
                if (line == null) {
                    break;
                }
                // readLine strips line endings, so '\n' is added back after every line. This keeps
                // preprocessor directives such as #version on their own lines.
                text.append(line);
                text.append('\n');
            }
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
        return text.toString();
    }
}
