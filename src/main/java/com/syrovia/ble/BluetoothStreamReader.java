package com.syrovia.ble;

import com.syrovia.data.Packet;
import com.syrovia.reader.PacketStreamReader;

import java.io.InputStream;

/**
 * Hands each package read from the socket back to the owner.
 */
final class BluetoothStreamReader extends PacketStreamReader {
    private final BluetoothSocketPrinter owner;

    BluetoothStreamReader(BluetoothSocketPrinter owner, InputStream in) {
        super(in);
        this.owner = owner;
    }

    @Override
    protected void onPackage(Packet packet) {
        owner.send(packet);
    }
}
