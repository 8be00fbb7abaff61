/*
 * STATE_ROWS maps to case 1 and STATE_REPEAT to case 2, and every other ordinal stays 0; a
 * NoSuchFieldError for either constant is swallowed, leaving its slot at 0.
 */
package com.syrovia.data;

/**
 * PrintState的switch映射表
 */
final class ModeMap {
    static final int[] ordinalMap = new int[PrintData.PrintState.getValues().length];
    static {
        try {
            ordinalMap[PrintData.PrintState.STATE_ROWS.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            ordinalMap[PrintData.PrintState.STATE_REPEAT.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
    }
}
