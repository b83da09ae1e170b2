package com.tutk.module.kidewarp;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the vendor dewarp library's renderer: draws KIDewarp's latest frame as one
 * textured quad, showing the part that the scale and offset select.
 */
public class KIRender implements GLSurfaceView.Renderer {

    public interface OnSurfaceCreatedListener {
        void onSurfaceCreated();
    }

    private static final String VERTEX_SHADER =
            "attribute vec2 aPos; attribute vec2 aTex; varying vec2 vTex;"
                    + "void main() { gl_Position = vec4(aPos, 0.0, 1.0); vTex = aTex; }";
    private static final String FRAGMENT_SHADER =
            "precision mediump float; uniform sampler2D uTex; varying vec2 vTex;"
                    + "void main() { gl_FragColor = texture2D(uTex, vTex); }";

    private OnSurfaceCreatedListener mListener = null;
    private int mProgram = 0;
    private int mTexture = 0;
    private boolean mHasTexture = false;
    private int mViewWidth = 0;
    private int mViewHeight = 0;

    public void setOnSurfaceCreatedListener(OnSurfaceCreatedListener listener) {
        mListener = listener;
    }

    public int getViewWidth() {
        return mViewWidth;
    }

    public int getViewHeight() {
        return mViewHeight;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        mProgram = GLES20.glCreateProgram();
        GLES20.glAttachShader(mProgram, shader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(mProgram, shader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(mProgram);
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        mTexture = textures[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTexture);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        mHasTexture = false;
        KIDewarp.frameChanged = KIDewarp.frame != null;
        if (mListener != null) {
            mListener.onSurfaceCreated();
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        mViewWidth = width;
        mViewHeight = height;
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTexture);
        if (KIDewarp.frameChanged && KIDewarp.frame != null && !KIDewarp.frame.isRecycled()) {
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, KIDewarp.frame, 0);
            KIDewarp.frameChanged = false;
            mHasTexture = true;
        }
        if (!mHasTexture) {
            return;
        }
        float half = 0.5f / KIDewarp.scale;
        float cx = 0.5f + KIDewarp.offsetX;
        float cy = 0.5f + KIDewarp.offsetY;
        float[] quad = {
                -1f, -1f, cx - half, cy + half,
                1f, -1f, cx + half, cy + half,
                -1f, 1f, cx - half, cy - half,
                1f, 1f, cx + half, cy - half};
        FloatBuffer buffer = ByteBuffer.allocateDirect(quad.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(quad);
        GLES20.glUseProgram(mProgram);
        int pos = GLES20.glGetAttribLocation(mProgram, "aPos");
        int tex = GLES20.glGetAttribLocation(mProgram, "aTex");
        buffer.position(0);
        GLES20.glVertexAttribPointer(pos, 2, GLES20.GL_FLOAT, false, 16, buffer);
        GLES20.glEnableVertexAttribArray(pos);
        buffer.position(2);
        GLES20.glVertexAttribPointer(tex, 2, GLES20.GL_FLOAT, false, 16, buffer);
        GLES20.glEnableVertexAttribArray(tex);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    private static int shader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }
}
