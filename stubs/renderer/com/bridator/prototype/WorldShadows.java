/*
 * Stand-in for the world's shadow renderer: it casts no shadows. shader() declares what
 * World3D's shaders and shadowUniforms() use, with shadowFactor always 1.0 (fully lit); the
 * shadow pass runs with colour and depth writes off, so it leaves no trace.
 */
package com.bridator.prototype;

import android.opengl.GLES20;
import android.opengl.Matrix;

final class WorldShadows {
    final float[] matrix = new float[16];
    int texture;

    static String shader(boolean ignored) {
        return "uniform float uShadowEnabled,uShadowDepth;uniform mat4 uShadowPV;uniform sampler2D uDynamicShadow;"
                + "float shadowFactor(vec3 position){return 1.0;}";
    }

    void create() { Matrix.setIdentityM(matrix, 0); }

    void begin(float x, float y, float z, float[] lightDirection) {
        GLES20.glColorMask(false, false, false, false);
        GLES20.glDepthMask(false);
    }

    void end(int width, int height) {
        GLES20.glColorMask(true, true, true, true);
        GLES20.glDepthMask(true);
        GLES20.glViewport(0, 0, width, height);
    }
}
