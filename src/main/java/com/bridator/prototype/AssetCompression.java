/*
 * Unpacks asset blobs that start with an 8-byte header, a fixed little-endian magic word and a
 * declared size, followed by gzip data whose inflated bytes are stored as four interleaved byte
 * planes. Blobs without that header are returned unchanged. Others are inflated under a size cap,
 * checked for length and padding, then de-interleaved back to exactly the declared size.
 */
package com.bridator.prototype;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.GZIPInputStream;

final class AssetCompression {
    static byte[] decode(byte[] blob) throws IOException {
        if (blob.length < 8 || ByteBuffer.wrap(blob).order(ByteOrder.LITTLE_ENDIAN).getInt() != 0x31475342) return blob;
        int size = ByteBuffer.wrap(blob).order(ByteOrder.LITTLE_ENDIAN).getInt(4);
        if (size < 0 || size > 128 * 1024 * 1024) throw new IOException("Invalid asset size");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(blob, 8, blob.length - 8))) {
            byte[] chunk = new byte[32 * 1024]; int read;
            while ((read = gzip.read(chunk)) != -1) {
                // Inflation stops early once output would pass size + 4 bytes, so a bad stream
                // cannot grow the buffer unbounded.
                if (out.size() + read > size + 4) throw new IOException("Asset exceeds declared size");
                out.write(chunk, 0, read);
            }
        }
        byte[] shuffled = out.toByteArray();
        if (shuffled.length % 4 != 0 || shuffled.length < size || shuffled.length - size > 3) {
            throw new IOException("Invalid shuffled asset");
        }
        int plane = shuffled.length / 4;
        byte[] output = new byte[size];
        // Byte i comes from plane i % 4 at offset i / 4; with size 10 and 12 inflated bytes, plane
        // is 3 and output[5] reads shuffled[1 * 3 + 1] = shuffled[4].
        for (int i = 0; i < size; i++) output[i] = shuffled[(i % 4) * plane + i / 4];
        return output;
    }
}
