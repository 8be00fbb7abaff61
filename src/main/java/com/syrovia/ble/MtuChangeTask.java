/*
 * Runnable that applies a negotiated MTU to the current channel. It reports the result as message
 * 4, with status 0 on success or 257 on failure.
 */
package com.syrovia.ble;

import android.bluetooth.BluetoothGatt;

final class MtuChangeTask implements Runnable {
    private DataChannelBLE.GattCallback callback;
    private BluetoothGatt gatt;
    private int status, mtu;

    MtuChangeTask(DataChannelBLE.GattCallback callback, BluetoothGatt gatt, int status, int mtu) {
        this.callback = callback;
        this.gatt = gatt;
        this.status = status;
        this.mtu = mtu;
    }

    @Override
    public final void run() {
        if (!callback.channel.isCurrentGatt(gatt)) return;
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // The usable chunk is the smaller of the negotiated and channel MTU, minus 3; e.g. mtu
            // 185 with a channel mtu of 247 gives 182.
            callback.channel.chunkSize = Math.min(mtu, callback.channel.mtu) - 3;
            if (DataChannelBLE.LOG.isDebugEnabled()) DataChannelBLE.LOG.debug("MyBluetoothGattCallback mPackageMTU is changed to " + callback.channel.chunkSize);
            callback.channel.postMessage(4, 0, mtu);
        } else {
            callback.channel.postMessage(4, 257, mtu);
        }
    }
}
