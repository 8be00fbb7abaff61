package com.syrovia.ble;

import com.syrovia.data.DataPackage;
import com.syrovia.data.PackageReceiver;

/**
 * Hands each complete package assembled from notification bytes back to the owner.
 */
final class ChannelDataReceiver extends PackageReceiver {

	private DataChannelBLE owner;

	ChannelDataReceiver(DataChannelBLE owner) {
		this.owner = owner;
	}

	@Override
	protected final void onPackage(DataPackage data) {
		this.owner.send(data);
	}

}
