package com.syrovia.ble;

import android.bluetooth.BluetoothGatt;

final class CharacteristicChangedTask implements Runnable {
    private DataChannelBLE.GattCallback callback;
    private BluetoothGatt gatt;
    private byte[] value;

    CharacteristicChangedTask(DataChannelBLE.GattCallback callback, BluetoothGatt gatt, byte[] value) {
        this.callback = callback;
        this.gatt = gatt;
        this.value = value;
    }

    @Override
    public final void run() {
        if (!callback.channel.isCurrentGatt(gatt)) return;
        callback.channel.postMessage(258, 0, value);
    }
}
