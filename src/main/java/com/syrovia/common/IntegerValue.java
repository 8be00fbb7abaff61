package com.syrovia.common;

/**
 * 从文本或对象取得的int值
 */
public final class IntegerValue {
    public final int value;

    private IntegerValue(int value) {
        this.value = value;
    }

    /**
     * @return 解析结果，不能解析时返回null
     */
    public static IntegerValue valueOf(String s) {
        IntValue v = IntValue.parse(s);
        return v == null ? null : new IntegerValue(v.value);
    }

    /**
     * @return obj对应的整数，不能解析时返回defaultValue
     */
    public static int toInt(Object obj, int defaultValue) {
        IntValue v = IntValue.parse(obj);
        return v == null ? defaultValue : v.value;
    }
}
