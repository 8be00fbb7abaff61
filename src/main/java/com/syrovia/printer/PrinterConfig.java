/*
 * Holds integer keys for print settings; COMPRESS_BITMAP is the only key.
 */
package com.syrovia.printer;

/**
 * 打印配置，应用可以通过同一ID的字符串资源设置
 */
public final class PrinterConfig {
    public static final class Keys {
        public static final int COMPRESS_BITMAP = 0x7f0e0003;
    }
}
