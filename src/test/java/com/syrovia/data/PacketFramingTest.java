/*
 * Frames packets with Packet.encode and DataBuffer, feeds the bytes to one PackageReader that
 * collects each finished packet in a list, and checks their types and payloads. It also checks
 * that text lines are skipped. After a corrupt packet, the reader drops further input until the
 * main looper's clock has moved on.
 */
package com.syrovia.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Packets framed by Packet.encode come back whole through PackageReader, byte by byte.
 */
@RunWith(RobolectricTestRunner.class)
public class PacketFramingTest {
    private final List<Packet> packets = new ArrayList<>();
    private final PackageReader reader = new PackageReader() {
        @Override
        protected void onPackage(Packet packet) {
            packets.add(packet);
        }
    };

    private void feed(byte[] data) {
        reader.feedBytes(data, data.length);
    }

    @Test
    public void shortAndLongPacketsAreFramedAndChecked() {
        // 300 bytes is more than one byte can count, so this covers a payload longer than 255.
        byte[] longPayload = new byte[300];
        for (int i = 0; i < longPayload.length; i++) longPayload[i] = (byte) i;
        feed(new Packet((byte) 0x40, (byte) 7, (byte) 8).encode());
        feed(new Packet((byte) 0x41, longPayload).encode());
        feed(new Packet((byte) 0x42).encode());

        assertEquals(3, packets.size());
        assertEquals(0x40, packets.get(0).type);
        assertArrayEquals(new byte[]{7, 8}, packets.get(0).payload);
        assertArrayEquals(longPayload, packets.get(1).payload);
        // A packet with no payload still arrives, with an empty array rather than null.
        assertEquals(0, packets.get(2).payload.length);
    }

    @Test
    public void textIsSkippedAndACorruptPacketSilencesTheLinkForASecond() {
        byte[] good = new Packet((byte) 0x40, (byte) 7).encode();
        byte[] corrupt = good.clone();
        // Changing one byte makes this copy fail its check, so the reader rejects it.
        corrupt[3]++;
        feed("OK\r\n".getBytes());
        feed(good);
        feed(corrupt);
        feed(good);
        // The good copy fed after the corrupt one is dropped too, because the reader stays silent
        // for a while.
        assertEquals(1, packets.size());

        // Robolectric keeps the main looper paused, so its clock is moved two seconds forward to
        // end the silence.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        feed(good);
        assertEquals(2, packets.size());
    }

    @Test
    public void buildersKeepTheTypeDataAndFormTheyAreGiven() {
        DataBuffer.Block block = new DataBuffer.Block(new byte[]{1, 2, 3}, 3);
        assertArrayEquals(new byte[]{1, 2, 3}, Arrays.copyOf(block.buffer, block.getSize()));

        DataBuffer buffer = new DataBuffer();
        buffer.appendShort((byte) 0x26, (short) 5);
        buffer.appendShortFlag((byte) 0x27, (short) 5, false);
        // Both packets sit back to back in one buffer and are fed in a single call.
        feed(Arrays.copyOf(buffer.buffer, buffer.getSize()));
        assertEquals(0x26, packets.get(0).type);
        assertEquals(0x27, packets.get(1).type);
        // The short value 5 comes out high byte first.
        assertArrayEquals(new byte[]{0, 5}, packets.get(1).payload);

        Packet joined = new Packet((byte) 0x22, new byte[]{9, 1, 2}, 1, 2, new byte[]{9, 3, 4}, 1, 3);
        assertEquals(0x22, joined.type);
        // The leading 9 of each source array is left out of the joined payload.
        assertArrayEquals(new byte[]{1, 2, 3, 4}, joined.payload);
    }
}
