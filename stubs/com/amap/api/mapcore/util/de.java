// Stand-in for the host map SDK's GL shader manager: builds a plain colour program with GLES20.
package com.amap.api.mapcore.util;

import android.opengl.GLES20;

public class de {
    /** How many times a program was asked for. */
    public int requests = 0;

    public f a(int type) {
        requests++;
        f shader = new f();
        shader.d = GLES20.glCreateProgram();
        if (shader.d != 0) {
            attach(shader.d, GLES20.GL_VERTEX_SHADER, "uniform mat4 aMVP;attribute vec2 aVertex;"
                    + "void main(){gl_Position=aMVP*vec4(aVertex,0.0,1.0);}");
            attach(shader.d, GLES20.GL_FRAGMENT_SHADER, "precision mediump float;uniform vec4 aColor;"
                    + "void main(){gl_FragColor=aColor;}");
            GLES20.glLinkProgram(shader.d);
        }
        shader.a = GLES20.glGetUniformLocation(shader.d, "aMVP");
        shader.b = GLES20.glGetAttribLocation(shader.d, "aVertex");
        shader.c = GLES20.glGetUniformLocation(shader.d, "aColor");
        return shader;
    }

    private static void attach(int program, int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        GLES20.glAttachShader(program, shader);
    }

    public static class f {
        /** mvp uniform, position attribute, colour uniform, program. */
        public int a, b, c, d;

        /** True when GL no longer knows the program, so it must be fetched again. */
        public boolean c() {
            return !GLES20.glIsProgram(d);
        }
    }
}
