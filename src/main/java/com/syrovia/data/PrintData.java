package com.syrovia.data;

/**
 * 打印数据的状态
 */
final class PrintData {
    enum PrintState {
        STATE_ROWS, STATE_REPEAT;

        static PrintState[] getValues() {
            return values();
        }
    }
}
