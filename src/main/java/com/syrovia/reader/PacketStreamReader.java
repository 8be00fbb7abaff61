package com.syrovia.reader;

import com.syrovia.data.PackageReader;
import com.syrovia.data.Packet;

import java.io.InputStream;

/**
 * 将Socket读到的数据组装成包
 */
public abstract class PacketStreamReader extends SocketReader {
    // Created on first use: the reader thread may deliver bytes before the constructor returns.
    private PackageReader reader;

    public PacketStreamReader(InputStream stream) {
        super(stream);
    }

    private synchronized PackageReader reader() {
        if (reader == null) {
            reader = new PackageReader() {
                @Override
                protected void onPackage(Packet packet) {
                    PacketStreamReader.this.onPackage(packet);
                }
            };
        }
        return reader;
    }

    public final void dispatch(PackageReader.LengthCalculator calculator) {
        reader().setLengthCalculator(calculator);
    }

    @Override
    protected void onStart() {
    }

    @Override
    protected final void onByte(byte b) {
        reader().feedByte(b);
    }

    protected abstract void onPackage(Packet packet);
}
