/*
 * Tests WorldGeometry. terrain reads a 131x131 grid of little-endian unsigned 16-bit heights and
 * interpolates across the two triangles of each cell. ray intersects a ray with one triangle
 * stored as 9 floats at an offset. Surfaces.height returns the highest surface hit under a point,
 * never lower than the fallback.
 */
package com.bridator.prototype;

import static com.bridator.prototype.WorldGeometry.ray;
import static com.bridator.prototype.WorldGeometry.terrain;
import static org.junit.Assert.*;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import org.junit.Test;

public class WorldGeometryTest {
    static final float INF = Float.POSITIVE_INFINITY;
    static final float[] FLOOR = {0, 0, 0, 10, 0, 0, 0, 0, 10};

    /**
     * Row-major samples of 2 bytes each.
     */
    static ByteBuffer heights() { return ByteBuffer.allocate(131 * 131 * 2).order(ByteOrder.LITTLE_ENDIAN); }
    static void put(ByteBuffer b, int row, int column, int h) { b.putShort((row * 131 + column) * 2, (short) h); }
    /**
     * Casts straight down from y 5, so a hit on the y 0 floor returns 5.
     */
    static float down(float[] g, int i, float x, float z) { return ray(g, i, x, 5, z, 0, -1, 0); }

    @Test public void terrainInterpolatesOnBothTrianglesOfACell() {
        ByteBuffer b = heights();
        // cell (2, 3) reads rows 4-5, columns 3-4
        put(b, 4, 3, 40100); put(b, 4, 4, 40200); put(b, 5, 3, 40300); put(b, 5, 4, 40600);
        // The last argument scales the raw heights to 20050, 20100, 20150 and 20300. x 5 and z 7.5
        // fall at u .5, v .75 of 2-unit cell (2, 3), so the result is 20050 + .75·100 + .5·150 =
        // 20200.
        assertEquals(20200, terrain(b, 5, 7.5f, .5f), 1e-3);   // u .5 <= v .75
        // Here the other triangle gives 20050 + .75·50 + .25·200 = 20137.5.
        assertEquals(20137.5, terrain(b, 5.5f, 6.5f, .5f), 1e-3); // u .75 > v .25
    }

    @Test public void terrainClampsToTheGridAndReadsUnsigned() {
        ByteBuffer b = heights();
        put(b, 1, 1, 42);
        put(b, 129, 129, 0xffff); // h11 of cell (127, 127); its h01 and h10 follow
        put(b, 128, 129, 7);
        put(b, 129, 128, 5);
        // Points far outside clamp to the corner cells. (-10, -10) reads sample (1, 1). (300, 300)
        // reads h11 as 65535, not as the signed -1.
        assertEquals(42, terrain(b, -10, -10, 1), 0);
        assertEquals(65535, terrain(b, 300, 300, 1), 0);
    }

    @Test public void rayHitsInsideOnTheEdgeAndAtTheOrigin() {
        // Storing the floor at offset 9 checks that the index argument is honoured.
        float[] g = new float[18];
        System.arraycopy(FLOOR, 0, g, 9, 9);
        assertEquals(5, down(g, 9, 1, 1), 1e-5);
        // The result is in units of the direction vector: a length-2 ray hits after 2.5.
        assertEquals(2.5, ray(g, 9, 1, 5, 1, 0, -2, 0), 1e-5);
        // 5.00005 + 5 is just past the x + z = 10 edge and still hits, so the edge test has a
        // small tolerance.
        assertEquals(5, down(g, 9, 5.00005f, 5), 1e-5); // just past the edge
        assertEquals(0, ray(g, 9, 1, 0, 1, 0, -1, 0), 1e-5);
    }

    @Test public void rayMissesOutsideBehindAndParallel() {
        assertEquals(INF, down(FLOOR, 0, -1, 1), 0);
        assertEquals(INF, down(FLOOR, 0, 1, -1), 0);
        // 5.01 lies beyond that tolerance. The last two rays point away from the floor or run
        // parallel to it.
        assertEquals(INF, down(FLOOR, 0, 5.01f, 5), 0);
        assertEquals(INF, ray(FLOOR, 0, 1, 5, 1, 0, 1, 0), 0);
        assertEquals(INF, ray(FLOOR, 0, 1, 5, 1, 1, 0, 0), 0);
    }

    // A large triangle at y 2 over cells -2..2, and a small one at y 7 inside cell (0, 0).
    static final WorldGeometry.Surfaces SURFACES = new WorldGeometry.Surfaces(new float[] {
        -20, 2, -20, 40, 2, -20, -20, 2, 40, 1, 7, 1, 9, 7, 1, 1, 7, 9});

    @Test public void surfacesKeepTheHighestHitInThePointsCell() {
        // (2, 2) lies under both triangles, and the higher one at 7 wins. (-18, -18) and (20, -10)
        // lie only under the large one.
        assertEquals(7, SURFACES.height(2, 2, -100), 1e-2);
        assertEquals(2, SURFACES.height(-18, -18, -100), 1e-2);
        assertEquals(2, SURFACES.height(20, -10, -100), 1e-2);
    }

    @Test public void surfacesFallBackWithoutAHigherHit() {
        // (30, 30) lies inside the large triangle's bounding box but past its x + z = 20 edge. At
        // (-5, -5) the hit at 2 is below the fallback 5, so 5 is returned.
        assertEquals(-100, SURFACES.height(100, 100, -100), 0);
        assertEquals(-100, SURFACES.height(30, 30, -100), 0);
        assertEquals(5, SURFACES.height(-5, -5, 5), 0);
    }
}
