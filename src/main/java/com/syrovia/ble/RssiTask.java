package com.syrovia.ble;

import android.bluetooth.BluetoothGatt;

final class RssiTask implements Runnable {
    private DataChannelBLE.GattCallback callback;
    private BluetoothGatt gatt;
    private int status, rssi;

    RssiTask(DataChannelBLE.GattCallback callback, BluetoothGatt gatt, int status, int rssi) {
        this.callback = callback;
        this.gatt = gatt;
        this.status = status;
        this.rssi = rssi;
    }

    @Override
    public final void run() {
        if (!callback.channel.isCurrentGatt(gatt)) return;
        callback.channel.postMessage(5, status, rssi);
    }
}
