/*
 * Feeds every byte from the stream into an inner PackageReader, which assembles packets and passes
 * each finished one to the subclass's onPackage. The dispatch method sets how that reader works
 * out packet lengths.
 */
package com.syrovia.reader;

import com.syrovia.data.PackageReader;
import com.syrovia.data.Packet;

import java.io.InputStream;

/**
 * 将Socket读到的数据组装成包
 */
public abstract class PacketStreamReader extends SocketReader {
    private final PackageReader reader = new PackageReader() {
        @Override
        protected void onPackage(Packet packet) {
            // This call is qualified with the outer class because a plain onPackage call here
            // would call this same method again, without end.
            PacketStreamReader.this.onPackage(packet);
        }
    };

    public PacketStreamReader(InputStream stream) {
        super(stream);
    }

    public final void dispatch(PackageReader.LengthCalculator calculator) {
        reader.setLengthCalculator(calculator);
    }

    @Override
    protected void onStart() {
    }

    @Override
    protected final void onByte(byte b) {
        reader.feedByte(b);
    }

    protected abstract void onPackage(Packet packet);
}
