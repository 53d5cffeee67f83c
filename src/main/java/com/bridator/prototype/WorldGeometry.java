/*
 * Answers height and ray queries over two kinds of world data: a grid of 16-bit heights sampled by
 * terrain, and triangle lists loaded by read as nine floats per triangle. Surfaces sorts those
 * triangles into square cells, so that height only tests the triangles near a point, each through
 * ray.
 */
package com.bridator.prototype;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

final class WorldGeometry {
    // Interpolates the height map on the triangle of the cell that contains the point
    static float terrain(ByteBuffer height, float worldX, float worldY, float scale) {
        // Each grid cell spans 2 world units, and cell indices are clamped to 0..127. worldX 5
        // gives cell 2 with u = 0.5, and points past the edge reuse the last cell with u capped at
        // 1.
        float cellX = worldX / 2;
        float cellY = worldY / 2;
        int x = Math.max(0, Math.min(127, (int) Math.floor(cellX)));
        int y = Math.max(0, Math.min(127, (int) Math.floor(cellY)));
        float u = Math.max(0, Math.min(1, cellX - x));
        float v = Math.max(0, Math.min(1, cellY - y));
        // Rows are 131 samples wide, and the sample for cell (x, y) sits one row and one column
        // in, at row y + 1 and column x + 1. Multiplying the sample index by 2 gives the byte
        // offset, and & 0xffff reads each short as unsigned.
        int row = (y + 1) * 131 + x;
        float h00 = (height.getShort((row + 1) * 2) & 0xffff) * scale;
        float h01 = (height.getShort((row + 2) * 2) & 0xffff) * scale;
        row = (y + 2) * 131 + x;
        float h10 = (height.getShort((row + 1) * 2) & 0xffff) * scale;
        float h11 = (height.getShort((row + 2) * 2) & 0xffff) * scale;
        // The cell is split along its diagonal: u <= v uses the triangle with corners h00, h10 and
        // h11, otherwise h00, h01 and h11. At u = 0.25, v = 0.75 the first branch applies.
        return u <= v ? h00 + (h11 - h10) * u + (h10 - h00) * v : (h11 - h01) * v + (h00 + (h01 - h00) * u);
    }

    /**
     * Returns the distance along the ray, in multiples of the direction's length, to the triangle
     * whose nine coordinates start at geometry[index]. It returns positive infinity when the ray
     * is nearly parallel to the triangle, misses it, or meets it behind the origin.
     */
    static float ray(float[] geometry, int index, float ox, float oy, float oz, float dx, float dy, float dz) {
        float ax = geometry[index], ay = geometry[index + 1], az = geometry[index + 2];
        float e1x = geometry[index + 3] - ax, e1y = geometry[index + 4] - ay, e1z = geometry[index + 5] - az;
        float e2x = geometry[index + 6] - ax, e2y = geometry[index + 7] - ay, e2z = geometry[index + 8] - az;
        float px = dy * e2z - dz * e2y, py = dz * e2x - dx * e2z, pz = dx * e2y - dy * e2x;
        float determinant = e1x * px + e1y * py + e1z * pz;
        if (Math.abs(determinant) < 1e-7f) return Float.POSITIVE_INFINITY;
        float tx = ox - ax, ty = oy - ay, tz = oz - az;
        float inverse = 1 / determinant;
        float u = (tx * px + ty * py + tz * pz) * inverse;
        // The barycentric bounds allow a tolerance of 1e-5, so a ray that lands exactly on an edge
        // still counts as a hit.
        if (u < -1e-5f || u > 1.00001f) return Float.POSITIVE_INFINITY;
        float qx = ty * e1z - tz * e1y, qy = tz * e1x - tx * e1z, qz = tx * e1y - ty * e1x;
        float v = (dx * qx + dy * qy + dz * qz) * inverse;
        if (v < -1e-5f || u + v > 1.00001f) return Float.POSITIVE_INFINITY;
        float distance = (e2x * qx + e2y * qy + e2z * qz) * inverse;
        return distance >= 0 ? distance : Float.POSITIVE_INFINITY;
    }

    static float[] read(byte[] data) {
        ByteBuffer header = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        // The header is little-endian: a marker int, then the triangle count.
        if (header.getInt() != 0x31474352) throw new IllegalArgumentException("Invalid RCG1 geometry");
        int triangles = header.getInt();
        // The rest of the data must be exactly 36 bytes, or nine floats, per triangle; the long
        // cast keeps a huge count from overflowing this check.
        if (triangles < 0 || header.remaining() != (long) triangles * 36) throw new IllegalArgumentException("Invalid geometry length");
        float[] geometry = new float[triangles * 9];
        // The float view keeps the buffer's little-endian order and starts right after the two
        // header ints.
        header.asFloatBuffer().get(geometry);
        return geometry;
    }

    static final class Surfaces {
        private static final float CELL = 16;
        final float[] triangles;
        final Map<Long, int[]> cells = new HashMap<>();

        /**
         * Each triangle is filed under every 16-unit cell its XZ bounding box touches, so a large
         * triangle appears in several cells. The stored int is the triangle's start offset in
         * triangles.
         */
        Surfaces(float[] triangles) {
            this.triangles = triangles;
            Map<Long, ArrayList<Integer>> buckets = new HashMap<>();
            for (int index = 0; index < triangles.length; index += 9) {
                float minX = Math.min(triangles[index], Math.min(triangles[index + 3], triangles[index + 6]));
                float maxX = Math.max(triangles[index], Math.max(triangles[index + 3], triangles[index + 6]));
                float minZ = Math.min(triangles[index + 2], Math.min(triangles[index + 5], triangles[index + 8]));
                float maxZ = Math.max(triangles[index + 2], Math.max(triangles[index + 5], triangles[index + 8]));
                for (int x = (int) Math.floor(minX / CELL); x <= (int) Math.floor(maxX / CELL); x++) {
                    for (int z = (int) Math.floor(minZ / CELL); z <= (int) Math.floor(maxZ / CELL); z++) {
                        buckets.computeIfAbsent(key(x, z), ignored -> new ArrayList<>()).add(index);
                    }
                }
            }
            for (Map.Entry<Long, ArrayList<Integer>> entry : buckets.entrySet()) {
                int[] value = new int[entry.getValue().size()];
                for (int i = 0; i < value.length; i++) value[i] = entry.getValue().get(i);
                cells.put(entry.getKey(), value);
            }
        }

        // Casts a ray straight down from high above and keeps the highest surface hit
        float height(float worldX, float worldZ, float fallback) {
            int cellX = (int) Math.floor(worldX / CELL);
            int cellZ = (int) Math.floor(worldZ / CELL);
            // Only the cell that holds the point is searched; a cell with no triangles returns the
            // fallback.
            int[] local = cells.get(key(cellX, cellZ));
            if (local == null) return fallback;
            float best = fallback;
            for (int index : local) {
                // The ray starts at y = 10000 and points straight down, so 10000 minus the
                // distance is the hit's y. A hit lower than fallback is ignored.
                float distance = ray(triangles, index, worldX, 10000, worldZ, 0, -1, 0);
                if (Float.isFinite(distance)) best = Math.max(best, 10000 - distance);
            }
            return best;
        }

        // Packs both cell coordinates into one long
        private static long key(int x, int z) {
            // z is masked to 32 bits so that a negative z does not overwrite the x half: key(1,
            // -1) is 0x1FFFFFFFF.
            return ((long) x << 32) | (z & 0xffffffffL);
        }
    }
}
