package com.syrovia.common;

/**
 * 从文本或对象取得的boolean值
 */
public final class BooleanValue {
    public final boolean value;

    private BooleanValue(boolean value) {
        this.value = value;
    }

    /**
     * 接受Boolean、"true"/"false"（不区分大小写）和整数（非0为true）
     *
     * @return 解析结果，不能解析时返回null
     */
    public static BooleanValue valueOf(Object obj) {
        if (obj == null) return null;
        if (obj instanceof Boolean) return new BooleanValue((Boolean) obj);
        String s = obj.toString().trim();
        if (s.equalsIgnoreCase("true")) return new BooleanValue(true);
        if (s.equalsIgnoreCase("false")) return new BooleanValue(false);
        IntValue v = IntValue.parse(obj);
        return v == null ? null : new BooleanValue(v.value != 0);
    }

    public static boolean toBoolean(String s, boolean defaultValue) {
        BooleanValue v = valueOf(s);
        return v == null ? defaultValue : v.value;
    }
}
