/*
 * Runnable that forwards a characteristic callback status to the channel as message 6, but only
 * while the gatt it was created for is still the channel's current one.
 */
package com.syrovia.ble;

import android.bluetooth.BluetoothGatt;

final class CharacteristicTask implements Runnable {
    private DataChannelBLE.GattCallback callback;
    private BluetoothGatt gatt;
    private int status;

    CharacteristicTask(DataChannelBLE.GattCallback callback, BluetoothGatt gatt, int status) {
        this.callback = callback;
        this.gatt = gatt;
        this.status = status;
    }

    @Override
    public final void run() {
        if (!callback.channel.isCurrentGatt(gatt)) return;
        callback.channel.postMessage(6, status, null);
    }
}
