/*
 * Adapts the packet reader so that each complete packet it assembles goes straight to the owning
 * channel's send method.
 */
package com.syrovia.ble;

import com.syrovia.data.Packet;
import com.syrovia.data.PackageReader;

final class ChannelDataReceiver extends PackageReader {

	private DataChannelBLE owner;

	ChannelDataReceiver(DataChannelBLE owner) {
		this.owner = owner;
	}

	@Override
	protected final void onPackage(Packet data) {
		this.owner.send(data);
	}

}
