/*
 * Static helpers that wrap OpenGL ES 2.0 calls and turn failures into RuntimeExceptions, mostly by
 * reading glGetError right after the call. A program is built by creating a handle, reading vertex
 * and fragment source through RawResourceReader, compiling each shader, attaching both and
 * linking; the load methods then look up an attribute or uniform by name on that program and set
 * it, and runShaders draws with it. Because glGetError returns any flag still pending, an error
 * left by an earlier unchecked call is raised by whichever check runs next; flushGlErrors clears
 * them first. Every method needs a current GL context on the calling thread.
 */
package com.selvaria.depthview;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.util.Log;

import java.nio.FloatBuffer;

class GLES20Helper
{
    private static final String TAG = "GLES20Helper";

    private static final float[] IDENTITY_MATRIX = new float[16];
    static
    {
        Matrix.setIdentityM(IDENTITY_MATRIX, 0);
    }

    private static int createNewShaderWithType(int shaderType)
    {
        int result = GLES20.glCreateShader(shaderType);

        // A zero handle is also treated as failure, since glCreateShader returns 0 when it cannot
        // create a shader.
        int glError = GLES20.glGetError();
        if (glError != GLES20.GL_NO_ERROR || result == 0)
        {
            String msg = "Unable to create " + getStringForShaderType(shaderType) + " shader with error " + glError;
            throw new RuntimeException(msg);
        }

        return result;
    }

    private static int createNewFragmentShader()
    {
        return createNewShaderWithType(GLES20.GL_FRAGMENT_SHADER);
    }

    private static int createNewVertexShader()
    {
        return createNewShaderWithType(GLES20.GL_VERTEX_SHADER);
    }

    /**
     * Asks GL for the shader's type so error messages can say Vertex or Fragment; any other value
     * reads as Unknown.
     */
    private static String getStringForShaderHandle(int shaderHandle)
    {
        int[] valTuple = new int[1];
        GLES20.glGetShaderiv(shaderHandle, GLES20.GL_SHADER_TYPE, valTuple, 0);
        return getStringForShaderType(valTuple[0]);
    }

    private static void compileShaderSource(int shaderHandle, String source)
    {
        GLES20.glShaderSource(shaderHandle, source);
        GLES20.glCompileShader(shaderHandle);

        int[] valTuple = new int[1];
        GLES20.glGetShaderiv(shaderHandle, GLES20.GL_COMPILE_STATUS, valTuple, 0);
        if (valTuple[0] == 0)
        {
            //didn't compile!
            String compileLog = GLES20.glGetShaderInfoLog(shaderHandle);
            String msg = "Failed to compile " + getStringForShaderHandle(shaderHandle) + " shader " + shaderHandle;

            Log.e(TAG, msg);
            Log.e(TAG, compileLog);

            // The failed shader is deleted here, so callers do not have to free it after the
            // exception.
            GLES20.glDeleteShader(shaderHandle);
            throw new RuntimeException(msg);
        }
    }

    static int createNewGlTexture()
    {
        int[] texture = new int[1];
        GLES20.glGenTextures(1, texture, 0);

        int glError = GLES20.glGetError();
        // glGenTextures never hands out 0 as a texture name, so a 0 result counts as failure even
        // without a GL error.
        if (glError != GLES20.GL_NO_ERROR || texture[0] == 0)
        {
            String msg = "Unable to create GlTexture with error: " + glError;
            throw new RuntimeException(msg);
        }

        return texture[0];
    }

    static void deleteATexture(int handle)
    {
        // Handles of 0 or below are skipped, so the -1 placeholder used for never-created objects
        // and the default texture 0 are both no-ops.
        if (handle <= 0)
            return;

        int[] texHandles = new int[1];
        texHandles[0] = handle;
        //free this texture
        GLES20.glDeleteTextures(1, texHandles, 0);
    }

    static void loadResourceIntoGlTexture2D(Bitmap tilesBitmap, int textureId)
    {
        // A recycled bitmap is only logged and the method returns without touching GL, so the
        // texture keeps whatever contents it had.
        if (tilesBitmap.isRecycled())
        {
            Log.e(TAG, "Bitmap already recycled.");
            return;
        }

        // Bind to the texture in OpenGL
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        //filter policy
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        // Only level 0 is uploaded and no mipmaps are built, so the minification filter must stay
        // a non-mipmap one like GL_LINEAR or the texture would be incomplete.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        //wrapping in x
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        //wrapping in y
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

        // Load the bitmap into the bound texture.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, tilesBitmap, 0);

        //error checking
        int glError = GLES20.glGetError();
        // The texture stays bound to GL_TEXTURE_2D after this method returns, whether it succeeds
        // or throws.
        if (glError != GLES20.GL_NO_ERROR)
        {
            String msg = "Unable to bind texture " + textureId + "with error " + glError;
            Log.e(TAG, msg);
            Log.e(TAG, "Bitmap: " + tilesBitmap.toString());
            throw new RuntimeException(msg);
        }
    }

    private static int createNewProgram()
    {
        int programHandle = GLES20.glCreateProgram();
        int glError = GLES20.glGetError();
        if (glError != GLES20.GL_NO_ERROR || programHandle == 0)
        {
            throw new RuntimeException("Unable to crate program with error " + glError);
        }
        return programHandle;
    }

    private static void attachShadersToProgram(int shReceiveProgram, int[] shIds)
    {
        // Shaders are attached in array order and the loop stops at the first one that raises a GL
        // error.
        for (int shId : shIds)
        {
            GLES20.glAttachShader(shReceiveProgram, shId);
            int glError = GLES20.glGetError();
            if (glError != GLES20.GL_NO_ERROR)
            {
                throw new RuntimeException("Unable to attach " + getStringForShaderHandle(shId) +
                        " shader " + shId + " to program " + shReceiveProgram + " with error " + glError);
            }
        }
    }

    /**
     * Compiles the vertex shader, then the fragment shader, and attaches both in that order. A
     * compile or link failure throws. linkProgram deletes the program on link failure. The attached
     * shaders are only flagged for deletion, so GL frees them with the program.
     */
    static int buildAProgram(Context ctx, int vertexShaderRawId, int fragmentShaderRawId)
    {
        int programHandle = GLES20Helper.createNewProgram();

        //shader read from a file
        String vertexRawShader = RawResourceReader.readTextFileFromRawResource(ctx, vertexShaderRawId);
        int vertexShH = GLES20Helper.createNewVertexShader();
        GLES20Helper.compileShaderSource(vertexShH, vertexRawShader);

        //frag shader read from a file
        String fragRawShader = RawResourceReader.readTextFileFromRawResource(ctx, fragmentShaderRawId);
        int fragShH = GLES20Helper.createNewFragmentShader();
        GLES20Helper.compileShaderSource(fragShH, fragRawShader);

        GLES20Helper.attachShadersToProgram(programHandle, new int[]{vertexShH, fragShH});
        GLES20.glDeleteShader(vertexShH);
        GLES20.glDeleteShader(fragShH);
        GLES20Helper.linkProgram(programHandle);
        return programHandle;
    }

    static void loadFloatBufferIntoProgramAttribute(int shReceiveProgram, String attributeName, FloatBuffer fb, int numElements)
    {
        // An unknown name yields -1, which as an unsigned index exceeds the attribute limit, so
        // the glVertexAttribPointer call raises GL_INVALID_VALUE and the check below throws.
        int attributeLoc = GLES20.glGetAttribLocation(shReceiveProgram, attributeName);
        // Point the attribute at the buffer and enable it.
        GLES20.glVertexAttribPointer(attributeLoc, numElements, GLES20.GL_FLOAT, false,
                numElements * 4, fb);

        // The stride is numElements floats of 4 bytes each, so numElements 2 gives a tightly
        // packed 8-byte stride.
        GLES20.glEnableVertexAttribArray(attributeLoc);
        int glError = GLES20.glGetError();
        if (glError != GLES20.GL_NO_ERROR)
        {
            String msg = "Unable to load \"" + attributeName + "\" attribute into program " + shReceiveProgram;
            Log.e(TAG, msg);
            Log.e(TAG, "Float buffer with " + numElements + " elements per entry.");
            Log.e(TAG, fb.toString());
            throw new RuntimeException(msg);
        }
    }

    static void loadIntIntoProgramUniform(int shReceiveProgram, String uniformName, int val)
    {
        int uniformLoc = GLES20.glGetUniformLocation(shReceiveProgram, uniformName);
        // GL ignores a location of -1 without raising an error, so a misspelled uniform name
        // passes silently here; checkLocation can catch that case.
        GLES20.glUniform1i(uniformLoc, val);
        int glError = GLES20.glGetError();
        if (glError != GLES20.GL_NO_ERROR)
        {
            throw new RuntimeException("Unable to load \"" + uniformName + "\" uniform with value " + val + " into program " + shReceiveProgram);
        }
    }

    static void loadFloatIntoProgramUniform(int shReceiveProgram, String uniformName, float val)
    {
        int uniformLoc = GLES20.glGetUniformLocation(shReceiveProgram, uniformName);
        GLES20.glUniform1f(uniformLoc, val);
        int glError = GLES20.glGetError();
        if (glError != GLES20.GL_NO_ERROR)
        {
            throw new RuntimeException("Unable to load \"" + uniformName + "\" uniform with value " + val + " into program " + shReceiveProgram);
        }
    }

    static void loadFloatArrayIntoProgramUniform(int shReceiveProgram, String uniformName, float[] val)
    {
        int uniformLoc = GLES20.glGetUniformLocation(shReceiveProgram, uniformName);
        GLES20.glUniform1fv(uniformLoc, val.length, val, 0);
        int glError = GLES20.glGetError();
        if (glError != GLES20.GL_NO_ERROR)
        {
            throw new RuntimeException("Unable to load \"" + uniformName + "\" uniform with value " + val + " into program " + shReceiveProgram);
        }
    }

    static void loadFloatBuffer2IntoProgramUniform(int shReceiveProgram, String uniformName, float[] val)
    {
        int uniformLoc = GLES20.glGetUniformLocation(shReceiveProgram, uniformName);
        // Count 1 means only the first two floats of val are read, so val must hold at least two.
        GLES20.glUniform2fv(uniformLoc, 1, val, 0);
        int glError = GLES20.glGetError();
        if (glError != GLES20.GL_NO_ERROR)
        {
            throw new RuntimeException("Unable to load \"" + uniformName + "\" uniform with vec2 into program " + shReceiveProgram);
        }
    }

    static void loadIntBuffer2IntoProgramUniform(int shReceiveProgram, String uniformName, int[] val)
    {
        int uniformLoc = GLES20.glGetUniformLocation(shReceiveProgram, uniformName);
        GLES20.glUniform2iv(uniformLoc, 1, val, 0);
        int glError = GLES20.glGetError();
        if (glError != GLES20.GL_NO_ERROR)
        {
            throw new RuntimeException("Unable to load \"" + uniformName + "\" uniform with ivec2 into program " + shReceiveProgram);
        }
    }

    static void loadFloatBuffer4IntoProgramUniform(int shReceiveProgram, String uniformName, float[] val)
    {
        int uniformLoc = GLES20.glGetUniformLocation(shReceiveProgram, uniformName);
        // Only the first four floats of val are read as one vec4.
        GLES20.glUniform4fv(uniformLoc, 1, val, 0);
        int glError = GLES20.glGetError();
        if (glError != GLES20.GL_NO_ERROR)
        {
            throw new RuntimeException("Unable to load \"" + uniformName + "\" uniform with vec4 into program " + shReceiveProgram);
        }
    }

    static void loadMatIntoProgramUniform(int shReceiveProgram, String uniformName, float[] val, boolean transpose)
    {

        int uniformLoc = GLES20.glGetUniformLocation(shReceiveProgram, uniformName);
        // Reads the first 16 floats of val as one 4x4 matrix; transpose is passed through to GL
        // unchanged.
        GLES20.glUniformMatrix4fv(uniformLoc, 1, transpose, val, 0);
        int glError = GLES20.glGetError();
        if (glError != GLES20.GL_NO_ERROR)
        {
            throw new RuntimeException("Unable to load \"" + uniformName + "\" uniform with mat into program " + shReceiveProgram);
        }
    }

    static void linkProgram(int programId)
    {
        GLES20.glLinkProgram(programId);
        int[] linkStatus = new int[1];
        GLES20.glGetProgramiv(programId, GLES20.GL_LINK_STATUS, linkStatus, 0);
        if (linkStatus[0] == 0)
        {
            // The log is read before glDeleteProgram below, since it is lost once the program is
            // deleted.
            String glLog = GLES20.glGetProgramInfoLog(programId);
            String msg = "Failed to link program " + programId;

            Log.e(TAG, msg);
            Log.e(TAG, glLog);

            GLES20.glDeleteProgram(programId);
            throw new RuntimeException(msg);
        }
    }

    /**
     * Runs a set of shaders on a specified number of elements
     *
     * @param numVerts number of verts to process
     */
    static void runShaders(int numVerts)
    {
        //DRAW
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, numVerts);

        // Draws GL_TRIANGLES starting at vertex 0 with the current program and enabled attributes,
        // so numVerts should be a multiple of 3, for example 6 for a quad made of two triangles.
        int glError = GLES20.glGetError();
        if (glError != GLES20.GL_NO_ERROR)
        {
            throw new RuntimeException("Unable to run program!");
        }
    }


    static void checkFramebufferStatus()
    {
        // Checks whichever framebuffer is bound at the moment, and puts the status in hex in the
        // message.
        int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
        if (status != GLES20.GL_FRAMEBUFFER_COMPLETE)
            throw new RuntimeException(String.format("failed to make complete framebuffer object 0x%x", status));
    }

    static void checkLocation(int handle, String label)
    {

        // Locations of 0 are valid; only the -1 that GL returns for a name it cannot find is
        // rejected.
        if (handle < 0)
            throw new RuntimeException("Unable to locate '" + label + "' in program");
    }

    static void flushGlErrors()
    {
        // Loops because GL can hold several error flags at once and each glGetError call clears
        // only one.
        while (GLES20.glGetError() != GLES20.GL_NO_ERROR)
        {
            // no-op
        }
    }

    private static boolean isPowerOfTwo(int x)
    {
        // A positive int is a power of two exactly when it has one set bit, for example 8 is 1000
        // in binary; 0 has none and returns false.
        return Integer.bitCount(x) == 1;
    }

    static void checkGlError()
    {
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR)
        {
            // The code is printed in hex, so GL_INVALID_OPERATION appears as glError 0x502.
            String msg = "glError 0x" + Integer.toHexString(error);
            Log.e(TAG, msg);
            throw new RuntimeException(msg);
        }
    }

    static void checkGlError(String op)
    {
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR)
        {
            // Same as checkGlError but prefixes the caller's label, giving for example draw:
            // glError 0x502.
            String msg = op + ": glError 0x" + Integer.toHexString(error);
            Log.e(TAG, msg);
            throw new RuntimeException(msg);
        }
    }

    private static String getStringForShaderType(int shaderType)
    {
        switch (shaderType)
        {
            case GLES20.GL_FRAGMENT_SHADER:
                return "Fragment";
            case GLES20.GL_VERTEX_SHADER:
                return "Vertex";
            default:
                return "Unknown";
        }
    }
}
