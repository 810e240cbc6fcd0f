/*
 * Byte-array helpers: big-endian encoding of an int into a fixed number of bytes, concatenation of
 * several arrays, and parsing of a hex string into bytes.
 */
package com.ralnoto.utils;

import java.util.Arrays;

public class ByteUtils {

    /**
     * Writes the low bytes of num most significant first. For example num 0x1234 gives {0x12,
     * 0x34} with size 2, and {0x00, 0x00, 0x12, 0x34} with size 4.
     */
    public static byte[] getBytesPositive(int num, int size) {
        byte[] buff = new byte[size];

        for (int i = 0; i < size; i++)
            buff[i] = (byte) ((num >> (size - i - 1) * 8) & 0xff);

        return buff;
    }

    public static byte[] concatAll(byte[] first, byte[]... rest) {
        int totalLength = first.length;

        for (byte[] array : rest)
            totalLength += array.length;

        // copyOf pads first with zeros up to the full length, then each remaining array is copied
        // in after it, in order.
        byte[] result = Arrays.copyOf(first, totalLength);
        int offset = first.length;

        for (byte[] array : rest) {
            System.arraycopy(array, 0, result, offset, array.length);
            offset += array.length;
        }

        return result;
    }

    /**
     * Two characters per byte, so "0aff" gives {0x0a, (byte) 0xff}. A null string returns null.
     * With an odd length the last charAt throws, and the array is returned with the bytes filled
     * so far.
     */
    public static byte[] hexStringToByteArray(String s) {

        byte[] b = null;
        try {
            int len = s.length();
            b = new byte[len / 2];
            for (int i = 0; i < len; i += 2) {
                // left shift the high nibble and then add the low nibble
                b[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                        + Character.digit(s.charAt(i + 1), 16));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return b;
    }
}
