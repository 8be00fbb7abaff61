/*
 * Posted by close(): moves the channel to its disconnected state, then reports Disconnected to
 * listeners.
 */
package com.syrovia.ble;

import com.syrovia.printer.IDzPrinter;

final class DisconnectTask implements Runnable {
	private DataChannelBLE owner;

	DisconnectTask(DataChannelBLE owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		this.owner.gotoState(16777216);
		this.owner.onStateChanged(IDzPrinter.PrinterState.Disconnected);
	}
}
