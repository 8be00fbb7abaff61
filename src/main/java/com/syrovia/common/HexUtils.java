package com.syrovia.common;

/**
 * 十六进制文本
 */
public final class HexUtils {
    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    private HexUtils() {
    }

    /**
     * @return 两位大写十六进制数字，不带"0x"
     */
    public static String toHex(byte value) {
        return new String(new char[] { DIGITS[(value >> 4) & 0xF], DIGITS[value & 0xF] });
    }
}
