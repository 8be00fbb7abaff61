package com.syrovia.common;

/**
 * 字节数组复制；srcEnd是结束位置（不包含），不是个数
 */
public final class ArrayUtils {
    private ArrayUtils() {
    }

    public static void copy(byte[] dst, int dstPos, byte[] src, int srcStart, int srcEnd) {
        ByteUtils.copy(dst, dstPos, src, srcStart, srcEnd);
    }

    public static void copyRange(byte[] dst, int dstPos, byte[] src, int srcStart, int srcEnd) {
        ByteUtils.copy(dst, dstPos, src, srcStart, srcEnd);
    }

    /**
     * 把src全部复制到dst的dstPos处
     */
    public static void overwrite(byte[] dst, int dstPos, byte[] src) {
        ByteUtils.copyAll(dst, dstPos, src);
    }
}
