/*
 * Stand-in for the character and equipment renderer: each actor is one solid box coloured by
 * race, briefly lighter after damage(), drawn with its own small shader. anchor() gives fixed
 * actor-local offsets for the bones World3D asks for. Nothing is drawn in the shadow pass.
 */
package com.bridator.prototype;

import android.content.Context;
import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

final class EquipmentRenderer {
    private final Map<Integer, Long> hits = new HashMap<>();
    private final float[] mvp = new float[16];
    private int program, buffer;
    private boolean shadowPass;

    EquipmentRenderer(Context context) {}

    void damage(int actorId) { hits.put(actorId, System.currentTimeMillis()); }

    boolean weaponVisible(int race, int body) { return true; }

    String[] weaponSides(int race, int weapon) { return new String[]{"equip_right"}; }

    float[] anchor(int actorId, String bone) {
        float[] offset = "Bip01".equals(bone) ? new float[]{0, 1f, 0} : "Bip01 Head".equals(bone) ? new float[]{0, 1.7f, 0}
                : "equip_right".equals(bone) ? new float[]{.45f, 1f, 0} : "equip_left".equals(bone) ? new float[]{-.45f, 1f, 0} : null;
        if (offset == null) return null;
        float[] matrix = new float[16];
        Matrix.setIdentityM(matrix, 0);
        Matrix.translateM(matrix, 0, offset[0], offset[1], offset[2]);
        return matrix;
    }

    void shadows(WorldShadows shadows, boolean active) { shadowPass = active; }

    void environment(JSONObject environment) {}

    boolean draw(GameConnection.Actor actor, float[] model, float[] pv, float[] view, float[] eye, float[] fog, boolean moving, float time) {
        if (shadowPass) return true;
        if (program == 0) program = program();
        if (buffer == 0) buffer = box();
        Matrix.multiplyMM(mvp, 0, pv, 0, model, 0);
        int color = Color.HSVToColor(new float[]{actor.race * 47 % 360, .55f, .8f});
        Long hit = hits.get(actor.id);
        float light = hit != null && System.currentTimeMillis() - hit < 250 ? .5f : 0;
        GLES20.glUseProgram(program);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uMVP"), 1, false, mvp, 0);
        GLES20.glUniform4f(GLES20.glGetUniformLocation(program, "uColor"), lighter(Color.red(color), light),
                lighter(Color.green(color), light), lighter(Color.blue(color), light), 1);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffer);
        GLES20.glEnableVertexAttribArray(0);
        GLES20.glVertexAttribPointer(0, 3, GLES20.GL_FLOAT, false, 0, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 36);
        GLES20.glDisableVertexAttribArray(0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        return true;
    }

    void clear() {
        if (buffer != 0) GLES20.glDeleteBuffers(1, new int[]{buffer}, 0);
        buffer = 0;
    }

    private static float lighter(int channel, float amount) { return channel / 255f + (1 - channel / 255f) * amount; }

    private static int program() {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER,
                "uniform mat4 uMVP;attribute vec3 aPosition;void main(){gl_Position=uMVP*vec4(aPosition,1.0);}"));
        GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER,
                "precision mediump float;uniform vec4 uColor;void main(){gl_FragColor=uColor;}"));
        GLES20.glBindAttribLocation(program, 0, "aPosition");
        GLES20.glLinkProgram(program);
        return program;
    }

    private static int shader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    /** 0.8 x 1.8 x 0.5 box standing on the actor's origin, as 12 triangles. */
    private static int box() {
        float[] corner = new float[24];
        for (int i = 0; i < 8; i++) {
            corner[i * 3] = (i & 1) == 0 ? -.4f : .4f;
            corner[i * 3 + 1] = (i & 2) == 0 ? 0 : 1.8f;
            corner[i * 3 + 2] = (i & 4) == 0 ? -.25f : .25f;
        }
        int[] faces = {0, 1, 3, 0, 3, 2, 4, 6, 7, 4, 7, 5, 0, 4, 5, 0, 5, 1, 2, 3, 7, 2, 7, 6, 0, 2, 6, 0, 6, 4, 1, 5, 7, 1, 7, 3};
        FloatBuffer data = ByteBuffer.allocateDirect(36 * 12).order(ByteOrder.nativeOrder()).asFloatBuffer();
        for (int index : faces) data.put(corner, index * 3, 3);
        data.position(0);
        int[] id = new int[1];
        GLES20.glGenBuffers(1, id, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, id[0]);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, 36 * 12, data, GLES20.GL_STATIC_DRAW);
        return id[0];
    }
}
