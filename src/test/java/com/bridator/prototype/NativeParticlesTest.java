/*
 * Tests the static curve and position helpers of NativeParticles on small JSON fixtures, plus one
 * emitter update. Curve keys are [time, value] pairs. Position keys are [time, x, y, z, curved
 * flag], where a curved key adds a control point.
 */
package com.bridator.prototype;

import static com.bridator.prototype.NativeParticles.curve;
import static com.bridator.prototype.NativeParticles.position;
import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeParticlesTest {
    /**
     * Curve "c" has keys at times 1, 2 and 4, and "e" has none.
     */
    static final JSONObject KEYS = json("{'c':[[1,4],[2,10],[4,30]],'e':[]}");

    static JSONObject json(String text) {
        try { return new JSONObject(text); } catch (Exception e) { throw new AssertionError(e); }
    }

    /**
     * An empty key list ("e") or an absent one ("x") gives the fallback 7. Before time 1 the
     * result is the first value 4, and after time 4 it is the last value 30.
     */
    @Test public void curveGivesFallbackWithoutKeysAndClampsOutsideThem() {
        assertEquals(7, curve(KEYS, "e", 0, 7), 0);
        assertEquals(7, curve(KEYS, "x", 0, 7), 0);
        assertEquals(4, curve(KEYS, "c", 0, 7), 0);
        assertEquals(30, curve(KEYS, "c", 9, 7), 0);
    }

    /**
     * At 1.5, between (1, 4) and (2, 10): 4 + .5·6 = 7. At 3, between (2, 10) and (4, 30): 10 +
     * .5·20 = 20.
     */
    @Test public void curveInterpolatesBetweenKeys() {
        assertEquals(7, curve(KEYS, "c", 1.5f, 0), 1e-5);
        assertEquals(10, curve(KEYS, "c", 2, 0), 1e-5);
        assertEquals(20, curve(KEYS, "c", 3, 0), 1e-5);
    }

    /**
     * An empty "positions" array falls back to the fixed "position" vector; with neither key the
     * result is zeros.
     */
    @Test public void positionWithoutKeysUsesVectorOrZeros() {
        assertArrayEquals(new float[] {1, 2, 3}, position(json("{'position':[1,2,3],'positions':[]}"), 5), 0);
        assertArrayEquals(new float[3], position(json("{}"), 5), 0);
    }

    static final JSONObject PATH = json("{'positions':[[1,0,0,0,false],[2,10,20,30,false],[4,30,20,10,false]]}");

    @Test public void positionClampsToTheEndKeys() {
        assertArrayEquals(new float[] {0, 0, 0}, position(PATH, 1), 0);
        assertArrayEquals(new float[] {30, 20, 10}, position(PATH, 9), 0);
    }

    @Test public void positionIsLinearWithinEachSegment() {
        // At 1.25, a quarter of the way from (0, 0, 0) to (10, 20, 30), the result is (2.5, 5,
        // 7.5). At 3, halfway from (10, 20, 30) to (30, 20, 10), it is (20, 20, 20).
        assertArrayEquals(new float[] {2.5f, 5, 7.5f}, position(PATH, 1.25f), 1e-5f);
        assertArrayEquals(new float[] {20, 20, 20}, position(PATH, 3), 1e-5f);
    }

    @Test public void curvedSegmentIsQuadraticBezier() {
        // At t .5 the quadratic Bezier weights are .25, .5 and .25: .25·(0,0,0) + .5·(2,4,0) +
        // .25·(0,8,0) = (1, 4, 0).
        JSONObject o = json("{'positions':[[0,0,0,0,true,2,4,0],[1,0,8,0,false]]}");
        assertArrayEquals(new float[] {1, 4, 0}, position(o, .5f), 1e-5f);
    }

    @Test public void emitterWithoutRotationKeysSpawnsUnrotatedParticles() {
        NativeParticles emitter = new NativeParticles(1);
        // Identity world matrix.
        float[] world = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
        // One 0.1 s step with emission key 600 must spawn at least one particle. With no rotation
        // keys, its rotation and spin stay 0.
        emitter.update(json("{'emission':[[0,600]],'lifetime':[[0,1]],'textures':['a']}"), .1f, world);
        NativeParticles.Particle particle = emitter.particles.get(0);
        assertEquals(0, particle.rotation, 0);
        assertEquals(0, particle.spin, 0);
    }
}
