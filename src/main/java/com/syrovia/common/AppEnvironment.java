package com.syrovia.common;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

/**
 * 运行环境：应用Context和蓝牙是否可用
 */
public final class AppEnvironment {
    private AppEnvironment() {
    }

    public static Context getContext() {
        return AppContext.getContext();
    }

    /**
     * @return 有默认蓝牙适配器并且已经打开时返回true
     */
    @SuppressWarnings("deprecation")
    public static boolean isBluetoothAvailable() {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            return adapter != null && adapter.isEnabled();
        } catch (Throwable e) {
            return false;
        }
    }
}
