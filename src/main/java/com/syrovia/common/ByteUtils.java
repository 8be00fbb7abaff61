package com.syrovia.common;

import java.nio.charset.StandardCharsets;

/**
 * 字节数组的复制和格式化；end都是结束位置（不包含）
 */
public final class ByteUtils {
    public enum Format {
        /** 每个字节一个字符 */
        TEXT,
        /** 空格分隔的两位十六进制数 */
        HEX
    }

    private ByteUtils() {
    }

    /**
     * 把src[srcStart, srcEnd)复制到dst的dstPos处，src和dst可以是同一个数组
     */
    public static void copy(byte[] dst, int dstPos, byte[] src, int srcStart, int srcEnd) {
        System.arraycopy(src, srcStart, dst, dstPos, srcEnd - srcStart);
    }

    public static void copyAll(byte[] dst, int dstPos, byte[] src) {
        copy(dst, dstPos, src, 0, src.length);
    }

    public static String toHex(byte[] data, int start, int end) {
        return format(data, start, end, Format.HEX);
    }

    public static String format(byte[] data, Format format) {
        return format(data, 0, data.length, format);
    }

    public static String format(byte[] data, int start, int end, Format format) {
        if (format == Format.TEXT) {
            return new String(data, start, end - start, StandardCharsets.ISO_8859_1);
        }
        StringBuilder sb = new StringBuilder();
        for (int i = start; i < end; i++) {
            if (i > start) sb.append(' ');
            sb.append(HexUtils.toHex(data[i]));
        }
        return sb.toString();
    }
}
