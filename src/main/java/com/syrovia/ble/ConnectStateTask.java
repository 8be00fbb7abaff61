/*
 * Runnable that relays a connection-state change to the channel and ignores callbacks from a gatt
 * that is no longer current. A successful change is posted as message 1 carrying the new state.
 * The channel is closed on any failure status or on a successful disconnect.
 */
package com.syrovia.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;

final class ConnectStateTask implements Runnable {
    private DataChannelBLE.GattCallback callback;
    private BluetoothGatt gatt;
    private int status, newState;

    ConnectStateTask(DataChannelBLE.GattCallback callback, BluetoothGatt gatt, int status, int newState) {
        this.callback = callback;
        this.gatt = gatt;
        this.status = status;
        this.newState = newState;
    }

    @Override
    public final void run() {
        if (!callback.channel.isCurrentGatt(gatt)) return;
        if (status == BluetoothGatt.GATT_SUCCESS) {
            callback.channel.postMessage(1, newState, null);
            // 新状态不是断开时不关闭连接
            if (newState != BluetoothProfile.STATE_DISCONNECTED) return;
        }
        callback.channel.close();
    }
}
