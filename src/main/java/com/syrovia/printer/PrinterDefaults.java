/*
 * Holds integer keys for the default printer DPI and print width.
 */
package com.syrovia.printer;

/**
 * 打印机默认参数，应用可以通过同一ID的字符串资源设置
 */
public final class PrinterDefaults {
    public static final class Key {
        public static final int DPI = 0x7f0e0001;
        public static final int WIDTH = 0x7f0e0002;
    }
}
