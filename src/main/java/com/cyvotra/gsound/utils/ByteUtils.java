package com.cyvotra.gsound.utils;

import java.util.Arrays;

public class ByteUtils {

    public static byte[] copyOfRange(byte[] original, int from, int to) {
        return Arrays.copyOfRange(original, from, to);
    }

    public static byte[] appendByteArray(byte[] array, byte value) {
        byte[] result = Arrays.copyOf(array, array.length + 1);
        result[array.length] = value;
        return result;
    }

    public static byte[] appendByteArray(byte[] array, byte[] values) {
        byte[] result = Arrays.copyOf(array, array.length + values.length);
        System.arraycopy(values, 0, result, array.length, values.length);
        return result;
    }

    /**
     * One int a bit, bit 0 of low first, then the bits of high.
     */
    public static int[] byteToBinaryArray(byte high, byte low) {
        int bits = ((high & 0xFF) << 8) | (low & 0xFF);
        int[] result = new int[16];
        for (int i = 0; i < result.length; i++) {
            result[i] = (bits >> i) & 1;
        }
        return result;
    }

    public static String getHexString(byte value) {
        return String.format("%02X", value & 0xFF);
    }
}
