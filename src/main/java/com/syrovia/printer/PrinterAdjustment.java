/*
 * Pairs one command byte with its argument bytes, stores the array as passed without copying, and
 * builds a new Packet from them on each toPacket call.
 */
package com.syrovia.printer;

import com.syrovia.data.Packet;

/**
 * 打印机的一条调整命令：命令字和它的参数
 */
public final class PrinterAdjustment {
    private final byte command;
    private final byte[] values;

    public PrinterAdjustment(byte command, byte... values) {
        this.command = command;
        this.values = values;
    }

    public Packet toPacket() {
        return new Packet(command, values);
    }
}
