/*
 * Static helpers for the protocol's byte buffers: joining arrays, and converting a long or an int
 * array to and from little-endian bytes.
 */
package com.xj.gamesir.sdk;

/**
 * Byte and integer conversions of the gamepad protocol. Multi-byte values are little endian: the
 * low byte comes first.
 */
public class BitConverter {

    /**
     * Sizes the result first, then copies each array in argument order. No arguments give an empty
     * array, and a null array throws NullPointerException.
     */
    public static byte[] Concat(byte[]... arrays) {
        int length = 0;
        for (byte[] array : arrays) {
            length += array.length;
        }
        byte[] result = new byte[length];
        int pos = 0;
        for (byte[] array : arrays) {
            System.arraycopy(array, 0, result, pos, array.length);
            pos += array.length;
        }
        return result;
    }

    /**
     * The eight bytes of the value, low byte first.
     */
    public static byte[] GetBytes(long value) {
        byte[] bytes = new byte[8];
        for (int i = 0; i < bytes.length; i++) {
            // The cast keeps the low 8 bits of each shift. For example, 0x0102 gives 02, 01 and
            // then six zero bytes.
            bytes[i] = (byte) (value >> (8 * i));
        }
        return bytes;
    }

    /**
     * Four bytes an int, low byte first; a last group of fewer than four bytes is padded with 0.
     */
    public static int[] bytesToInts(byte[] bytes) {
        int[] ints = new int[(bytes.length + 3) / 4];
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xff stops a negative byte from sign-extending over the higher bytes.
            // For example, 5 bytes give 2 ints, with the fifth byte alone in the low byte of
            // ints[1].
            ints[i / 4] |= (bytes[i] & 0xff) << (8 * (i % 4));
        }
        return ints;
    }

    public static byte[] intsTobytes(int[] ints) {
        byte[] bytes = new byte[ints.length * 4];
        for (int i = 0; i < bytes.length; i++) {
            // This undoes bytesToInts only when the byte count was a multiple of 4; otherwise the
            // padding zeros come back as extra bytes.
            bytes[i] = (byte) (ints[i / 4] >> (8 * (i % 4)));
        }
        return bytes;
    }
}
