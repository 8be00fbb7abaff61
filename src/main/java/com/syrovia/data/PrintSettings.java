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
    public PrintSettings(PrinterAdjustment printer, Bundle mConfigureInfo) {
        if (mConfigureInfo != null) {
            int density = mConfigureInfo.getInt("PRINT_DENSITY", -1);
            if (density >= 0 && density <= 255) {
                packetBuilder.appendPair((byte) 67, (byte) density);
            }
            int speed = mConfigureInfo.getInt("PRINT_SPEED", -1);
            if (speed >= 0 && speed <= 255) {
                packetBuilder.appendPair((byte) 68, (byte) speed);
            }
            int mode = mConfigureInfo.getInt("GAP_TYPE", -1);
            if (mode >= 0 && mode <= 255) {
                packetBuilder.appendPair((byte) 66, (byte) mode);
            }
            int length = mConfigureInfo.getInt("GAP_LENGTH_01MM", -1);
            if (length >= 0) {
                if (length > 0x3FFF) {
                    int limited = Math.min(length, 4194303);
                    byte csn[] = new byte[0];
                    packetBuilder.appendEntry(new Packet((byte) 69, csn));
                } else {
                    packetBuilder.appendEntry(new Packet((byte) 69, (short) length, true));
                }
            }
            int mm = mConfigureInfo.getInt("MOTOR_MODE", -1);
            if (mm >= 0 && mm <= 255) {
                packetBuilder.appendPair((byte) 71, (byte) mm);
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
