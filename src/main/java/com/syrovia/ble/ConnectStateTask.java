package com.syrovia.ble;

import android.bluetooth.BluetoothGatt;

final class ConnectStateTask implements java.lang.Runnable {
    private DataChannelBLE.GattCallback callback;
    private BluetoothGatt gatt;
    private int flag, code;

    ConnectStateTask(DataChannelBLE.GattCallback callback, BluetoothGatt gatt, int flag, int code) {
        this.callback = callback;
        this.gatt = gatt;
        this.flag = flag;
        this.code = code;
    }

    @Override
    public final void run() {
        if (!callback.channel.isCurrentGatt(gatt)) return;
        if (flag == BluetoothGatt.GATT_SUCCESS) {
            callback.channel.postMessage(1, code, null);
            // 新状态不为0时不关闭连接
            if (code != 0) return;
        }
        callback.channel.close();
    }
}
