package com.syrovia.common;

/**
 * 可在方法间传递的int引用：value用作读取位置，index用作写入位置
 */
public final class IntRef {
    public int value;
    public int index;

    public IntRef() {
    }

    public IntRef(int value) {
        this.value = value;
    }

    public static String toHex(byte value) {
        return HexUtils.toHex(value);
    }

    /**
     * @return 由低字节和高字节组成的16位无符号数
     */
    public static int toWord(byte low, byte high) {
        return ((high & 0xFF) << 8) | (low & 0xFF);
    }

    /**
     * @return 第8~15位
     */
    public static byte highByte(int value) {
        return (byte) (value >> 8);
    }
}
