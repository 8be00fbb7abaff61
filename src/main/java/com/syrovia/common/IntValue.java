package com.syrovia.common;

/**
 * 可修改的int值，以及整数文本的解析
 */
public final class IntValue {
    public int value;

    public IntValue() {
    }

    /**
     * 解析数字、StringValue或文本（十进制，或以0x开头的十六进制，最多32位）
     *
     * @return 解析结果，不能解析时返回null
     */
    public static IntValue parse(Object obj) {
        if (obj == null) return null;
        IntValue result = new IntValue();
        if (obj instanceof Number) {
            result.value = ((Number) obj).intValue();
            return result;
        }
        String s = obj instanceof StringValue ? ((StringValue) obj).value : obj.toString();
        if (s == null) return null;
        s = s.trim();
        try {
            if (s.startsWith("0x") || s.startsWith("0X")) {
                long v = Long.parseLong(s.substring(2), 16);
                if (v < 0 || v > 0xFFFFFFFFL) return null;
                result.value = (int) v;
            } else {
                result.value = Integer.parseInt(s);
            }
            return result;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static String toHex(byte value) {
        return HexUtils.toHex(value);
    }
}
