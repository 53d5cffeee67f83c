/*
 * A GL surface that is its own renderer and draws a character of the chosen race through
 * EquipmentRenderer, turned by horizontal drags. race and rotation are written on the UI thread,
 * by the setter and by touch, and read on the GL thread, so both are volatile. Surface creation
 * builds the renderer, a size change rebuilds the projection and the combined pv matrix, and each
 * frame builds a fresh actor and rotation matrix.
 */
package com.bridator.prototype;

import android.content.Context;
import android.opengl.GLES30;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

final class CharacterPreview extends GLSurfaceView implements GLSurfaceView.Renderer {
    private volatile int race; private volatile float rotation;
    private float touchX; private EquipmentRenderer equipment;
    private final float[] projection = new float[16], view = new float[16], pv = new float[16], model = new float[16], eye = {0, 1.1f, 3.4f}, fog = new float[]{0.04f, 0.065f, 0.08f};

    CharacterPreview(Context context) {
        // Requests GLES 3 with 8-bit RGB, no alpha, a 16-bit depth buffer and no stencil.
        super(context); setEGLContextClientVersion(3); setEGLConfigChooser(8, 8, 8, 0, 16, 0);
        setPreserveEGLContextOnPause(true); setRenderer(this); setContentDescription("Podgląd postaci 3D — przeciągnij, aby obrócić");
    }

    void race(int value) { race = value; }

    @Override public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        GLES30.glClearColor(fog[0], fog[1], fog[2], 1); GLES30.glEnable(GLES30.GL_DEPTH_TEST);
        // If construction fails, equipment stays null and every frame only clears the screen.
        try { equipment = new EquipmentRenderer(getContext()); } catch (Exception e) { Log.e("RabbitCreator", "Preview failed", e); }
    }

    @Override public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES30.glViewport(0, 0, width, height); float aspect = width / (float) Math.max(1, height);
        // Narrow screens get a wider field of view: 35 / aspect clamped to 35–65 degrees, so
        // aspect 0.5 gives 70, clamped to 65, and landscape aspect 2 gives 17.5, raised to 35.
        Matrix.perspectiveM(projection, 0, Math.max(35f, Math.min(65f, 35f / aspect)), aspect, .05f, 20f);
        Matrix.setLookAtM(view, 0, eye[0], eye[1], eye[2], 0, .85f, 0, 0, 1, 0); Matrix.multiplyMM(pv, 0, projection, 0, view, 0);
    }

    @Override public void onDrawFrame(GL10 gl) {
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT | GLES30.GL_DEPTH_BUFFER_BIT); if (equipment == null) return;
        // A throwaway actor carries only id, type and the current race into the equipment
        // renderer.
        GameConnection.Actor actor = new GameConnection.Actor(); actor.id = 1; actor.type = 6; actor.race = race;
        Matrix.setIdentityM(model, 0); Matrix.rotateM(model, 0, rotation, 0, 1, 0);
        // Seconds of uptime serve as the animation clock.
        equipment.draw(actor, model, pv, view, eye, fog, false, SystemClock.uptimeMillis() / 1000f);
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) { touchX = event.getX(); return true; }
        // Each pixel dragged turns the model 0.4 degrees, so a 100-pixel drag rotates it 40
        // degrees.
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) { rotation += (event.getX() - touchX) * .4f; touchX = event.getX(); return true; }
        // Lifting the finger reports a click for accessibility; every event is consumed.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) performClick(); return true;
    }
    @Override public boolean performClick() { super.performClick(); return true; }
}
