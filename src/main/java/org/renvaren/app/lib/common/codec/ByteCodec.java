/*
 * Both methods work in place on the first length bytes only, so a partly filled read buffer can be
 * passed along with its byte count.
 */
package org.renvaren.app.lib.common.codec;

/**
 * Byte transform of the stored collection files (see CollectionFileIo). Each byte is rotated by
 * three bits, so the transform needs no state across buffers and decode undoes encode exactly.
 */
public class ByteCodec {
    public static void encode(byte[] buffer, int length) {
        for (int i = 0; i < length; i++) {
            // The & 0xFF mask stops sign extension, so encode turns 0x81 into 0x0C and decode
            // turns 0x0C back into 0x81.
            int b = buffer[i] & 0xFF;
            buffer[i] = (byte) ((b << 3) | (b >>> 5));
        }
    }

    public static void decode(byte[] buffer, int length) {
        for (int i = 0; i < length; i++) {
            int b = buffer[i] & 0xFF;
            buffer[i] = (byte) ((b >>> 3) | (b << 5));
        }
    }
}
