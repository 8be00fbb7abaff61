package com.syrovia.common;

/**
 * 位运算工具
 */
public final class BitUtils {
    private BitUtils() {
    }

    /**
     * @return 字节中为1的位数
     */
    public static int countBits(byte value) {
        return Integer.bitCount(value & 0xFF);
    }
}
