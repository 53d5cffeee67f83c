/*
 * Checks AssetCompression.decode. A blob is packed only when it starts with an 8-byte
 * little-endian header (a magic int, then the declared size), followed by a gzip stream. Anything
 * else comes back as the very same array. A packed blob is inflated, its length is checked against
 * the size rounded up to four, and its four byte planes are interleaved back into the original
 * order.
 */
package com.bridator.prototype;

import static com.bridator.prototype.AssetCompression.decode;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.GZIPOutputStream;
import org.junit.Test;

public class AssetCompressionTest {
    /**
     * Writes the 8-byte header (magic, then size, both little-endian) and then gzips the plane
     * data after it.
     */
    static byte[] packed(int size, byte[] inflated) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(0x31475342).putInt(size).array());
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) { gzip.write(inflated); }
        return out.toByteArray();
    }

    /**
     * Returns the message of the IOException that decode throws, so tests can compare error texts.
     */
    static String error(int size, byte[] inflated) {
        return assertThrows(IOException.class, () -> decode(packed(size, inflated))).getMessage();
    }

    @Test public void plainBlobIsReturnedAsIs() throws IOException {
        // Seven bytes are one short of the 8-byte header; the second array differs in the magic's
        // last byte; assertSame proves that no copy is made.
        byte[] tooShort = {0x42, 0x53, 0x47, 0x31, 0, 0, 0};
        byte[] otherMagic = {0x42, 0x53, 0x47, 0x32, 0, 0, 0, 0, 9};
        assertSame(tooShort, decode(tooShort));
        assertSame(otherMagic, decode(otherMagic));
    }

    @Test public void packedBlobIsInflatedAndDeinterleaved() throws IOException {
        // 10 bytes in four 3-byte planes: plane p holds bytes p, p+4, p+8; 99 is padding.
        byte[] planes = {10, 14, 18, 11, 15, 19, 12, 16, 99, 13, 17, 99};
        // Size 10 pads to 12 inflated bytes, 3 per plane; output byte i comes from plane i%4 at
        // position i/4, so byte 5 is planes[3+1] = 15.
        assertArrayEquals(new byte[] {10, 11, 12, 13, 14, 15, 16, 17, 18, 19}, decode(packed(10, planes)));
    }

    @Test public void declaredSizeMustBe0To128MiB() throws IOException {
        // Sizes below 0 or above 128 MiB are refused before inflating.
        assertEquals("Invalid asset size", error(-1, new byte[4]));
        assertEquals("Invalid asset size", error(128 * 1024 * 1024 + 1, new byte[4]));
        // Exactly 128 MiB passes the size check, but 4 inflated bytes don't match the padded
        // length.
        assertEquals("Invalid shuffled asset", error(128 * 1024 * 1024, new byte[4]));
        assertEquals(0, decode(packed(0, new byte[0])).length);
    }

    @Test public void inflatingPastSizePlus4Stops() {
        // Declared size 4 allows at most 4+4 = 8 inflated bytes, so 12 stops the inflation with
        // the exceeds error.
        assertEquals("Asset exceeds declared size", error(4, new byte[12]));
    }

    @Test public void inflatedLengthMustBePaddedToFour() {
        // The inflated length must equal the size rounded up to four: 10 needs 12, not 11; 13
        // needs 16, not 12; 8 needs 8, and 12 is within 8+4, so it fails the shape check rather
        // than the size check.
        assertEquals("Invalid shuffled asset", error(10, new byte[11]));
        assertEquals("Invalid shuffled asset", error(13, new byte[12]));
        assertEquals("Invalid shuffled asset", error(8, new byte[12]));
    }
}
