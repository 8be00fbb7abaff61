/*
 * Runs on the channel's state machine after connectGatt returns. A null handle sends the channel
 * back to its disconnected state and reports Disconnected. Otherwise the new device and handle are
 * installed with default link settings.
 */
package com.syrovia.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

import com.syrovia.printer.IDzPrinter;

final class ConnectTask implements Runnable {
	private DataChannelBLE owner;
	private BluetoothGatt gatt;
	private BluetoothDevice device;

	ConnectTask(DataChannelBLE owner, BluetoothGatt gatt, BluetoothDevice device) {
		this.owner = owner;
		this.gatt = gatt;
		this.device = device;
	}

	@Override
	public final void run() {
		if (this.gatt == null) {
			this.owner.gotoState(16777216);
			this.owner.onStateChanged(IDzPrinter.PrinterState.Disconnected);
			return;
		}

		// The lock is held so that isCurrentGatt and getAddress see the device and the handle
		// change together.
		synchronized (this.owner) {
			this.owner.device = this.device;
			this.owner.gatt = this.gatt;
			// 23 is the default BLE ATT MTU, and 20 is what a write carries after the 3-byte ATT
			// header.
			this.owner.mtu = 23;
			this.owner.chunkSize = 20;
			this.owner.writeDelay = 5;
		}
	}
}
