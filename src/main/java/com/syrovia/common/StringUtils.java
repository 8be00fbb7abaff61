package com.syrovia.common;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * 允许null的字符串工具
 */
public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static String toUpper(String s) {
        return s == null ? null : s.toUpperCase(Locale.ROOT);
    }

    /**
     * 链接中的前缀和内容不区分大小写，统一转为大写
     */
    public static String convertCase(String s) {
        return toUpper(s);
    }

    /**
     * 去掉首尾空白并转为大写
     */
    public static String normalize(String s) {
        return s == null ? null : toUpper(s.trim());
    }

    /**
     * 位置超出范围时截到字符串两端
     */
    public static String substring(String s, int begin, int end) {
        if (s == null) return null;
        begin = Math.max(0, Math.min(begin, s.length()));
        end = Math.max(begin, Math.min(end, s.length()));
        return s.substring(begin, end);
    }

    /**
     * @return 前n个字符，不足n个时返回s本身
     */
    public static String cut(String s, int n) {
        return s == null || s.length() <= n ? s : s.substring(0, n);
    }

    /**
     * 区分大小写比较，两个null相等
     */
    public static boolean isEqual(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * 不区分大小写比较，两个null相等
     */
    public static boolean isSame(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    /**
     * @return s不以prefix开头（不区分大小写）时返回true
     */
    public static boolean missingPrefix(String s, String prefix) {
        return s == null || !s.regionMatches(true, 0, prefix, 0, prefix.length());
    }

    /**
     * 按separator拆分，保留空的部分；s为null时返回null
     */
    public static String[] split(String s, char separator) {
        return s == null ? null : s.split(Pattern.quote(String.valueOf(separator)), -1);
    }

    /**
     * 从offset.value开始解码到0结束符或end为止的字符串，offset.value移到结束符之后。
     *
     * @param charsetName 字符编码，null为UTF-8
     * @return 解码结果，失败时返回null
     */
    public static String decode(byte[] data, IntRef offset, int end, String charsetName) {
        int start = offset.value;
        int stop = start;
        while (stop < end && data[stop] != 0) {
            stop++;
        }
        offset.value = stop < end ? stop + 1 : end;
        try {
            Charset charset = charsetName == null ? StandardCharsets.UTF_8 : Charset.forName(charsetName);
            return new String(data, start, stop - start, charset);
        } catch (Exception e) {
            return null;
        }
    }
}
