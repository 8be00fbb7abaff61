/*
 * Queued when a write ends or a queued buffer is dropped; running it reports the success flag
 * through notifyWriteFinished.
 */
package com.syrovia.ble;

final class WriteFinishedTask implements Runnable {
	private DataChannelBLE owner;
	private byte[] data;
	private boolean success;

	WriteFinishedTask(DataChannelBLE owner, byte[] data, boolean success) {
		this.owner = owner;
		this.data = data;
		this.success = success;
	}

	@Override
	public final void run() {
		this.owner.notifyWriteFinished(this.success);
	}
}
