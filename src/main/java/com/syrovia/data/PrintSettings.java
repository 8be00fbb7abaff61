/*
 * Turns optional print settings from a Bundle into a chain of setting packets, then appends the
 * printer's adjustment packet. Each key is read with -1 as the absent marker, so missing keys add
 * nothing to the chain.
 */
package com.syrovia.data;

import android.os.Bundle;

import com.syrovia.printer.PrinterAdjustment;

public final class PrintSettings {
    private DataBuffer.BlockChain packetBuilder = new DataBuffer.BlockChain();

    /**
     * 创建打印机设置
     *
     * @param printer 打印机打印设置
     */
    public PrintSettings(PrinterAdjustment printer, Bundle configureInfo) {
        if (configureInfo != null) {
            int density = configureInfo.getInt("PRINT_DENSITY", -1);
            // Single-byte settings are accepted only from 0 to 255; e.g. a density of 300 is
            // skipped rather than truncated.
            if (density >= 0 && density <= 255) {
                packetBuilder.appendPair((byte) 67, (byte) density);
            }
            int speed = configureInfo.getInt("PRINT_SPEED", -1);
            if (speed >= 0 && speed <= 255) {
                packetBuilder.appendPair((byte) 68, (byte) speed);
            }
            int gapType = configureInfo.getInt("GAP_TYPE", -1);
            if (gapType >= 0 && gapType <= 255) {
                packetBuilder.appendPair((byte) 66, (byte) gapType);
            }
            int gapLength = configureInfo.getInt("GAP_LENGTH_01MM", -1);
            if (gapLength >= 0) {
                if (gapLength > 0x3FFF) {
                    int limited = Math.min(gapLength, 4194303);
                    byte csn[] = new byte[0];
                    packetBuilder.appendEntry(new Packet((byte) 69, csn));
                } else {
                    // Gap lengths up to 0x3FFF use the compact short form: below 0xC0 it is one
                    // byte, otherwise two, so 500 becomes C1 F4.
                    packetBuilder.appendEntry(new Packet((byte) 69, (short) gapLength, true));
                }
            }
            int motorMode = configureInfo.getInt("MOTOR_MODE", -1);
            if (motorMode >= 0 && motorMode <= 255) {
                packetBuilder.appendPair((byte) 71, (byte) motorMode);
            }
        }
        Packet adjusts = printer.toPacket();
        packetBuilder.appendEntry(adjusts);
    }

    public final DataBuffer.BlockChain build() {
        if (packetBuilder.isEmpty()) {
            return null;
        }
        return packetBuilder;
    }
}
