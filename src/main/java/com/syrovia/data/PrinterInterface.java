/*
 * Contract a printer transport implements: packet and raw byte output, handing a length calculator
 * to its reader, address lookup, feature checks, closing and state notification, plus nested
 * callbacks for debug mode, busy state and write completion.
 */
package com.syrovia.data;

import com.syrovia.printer.IDzPrinter;
import com.syrovia.printer.IDzPrinter2;

public interface PrinterInterface {

    interface ModeListener {
        void onToggle(boolean debugging);
    }

    interface StateListener {
        boolean accept(boolean busy);
        void onProgress(int position);
    }

    interface Transmitter {
        void notifyWriteFinished(boolean success);
    }

    boolean supportsFeature(IDzPrinter2.PrinterParam param);

    boolean writeBytes(byte[] data, int offset, int length);

    void dispatch(PackageReader.LengthCalculator lengthCalculator);

    void send(Packet packet);

    String getAddress();

    void close();

    /**
     * 设置当前连接状态
     * @param state 当前连接状态
     */
    void onStateChanged(IDzPrinter.PrinterState state);
}
