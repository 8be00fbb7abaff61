/*
 * Wraps a connected Bluetooth socket as a printer channel. The constructor takes the socket's
 * streams and hands the input stream to a packet reader, which it starts at once; writes go
 * straight to the output stream. Closing releases the socket and drops every stream and reader
 * reference, after which isConnected reports false and writes return false.
 */
package com.syrovia.ble;

import android.bluetooth.BluetoothSocket;

import com.syrovia.data.PackageReader;
import com.syrovia.data.PrinterInterface;
import com.syrovia.printer.IDzPrinter2;
import com.syrovia.reader.PacketStreamReader;

import java.io.InputStream;
import java.io.OutputStream;

import lombok.SneakyThrows;

public abstract class BluetoothSocketPrinter implements PrinterInterface {

    @SneakyThrows
    public BluetoothSocketPrinter(BluetoothSocket socket) {
        mInputStream = socket.getInputStream();
        mOutputStream = socket.getOutputStream();
        mPacketReader = new BluetoothStreamReader(this, mInputStream);
        mSocket = socket;
        // Started last, once the socket and both streams are assigned, so anything the reader
        // thread calls back into already sees them set.
        mPacketReader.start();
    }

    /**
     * 判断是否有连接的设备
     */
    private boolean isConnected() {
        return mSocket != null;
    }

    @Override
    public final String getAddress() {
        BluetoothSocket socket = mSocket;
        return socket == null ? null : BluetoothUtils.formatAddress(socket.getRemoteDevice());
    }

    @Override
    public final boolean supportsFeature(IDzPrinter2.PrinterParam param) {
        // Only bit 0 of the attribute flags decides support; e.g. flags 17 (binary 10001) gives
        // true and 16 gives false.
        return (param.attributeFlags & 1) != 0;
    }

    @Override
    public final void dispatch(PackageReader.LengthCalculator calculator) {
        mPacketReader.dispatch(calculator);
    }

    /**
     * 发送数据，始终从数据的开头写入
     *
     * @param data 需要发送的数据
     * @param offset 未使用
     * @param length 需要发送数据的长度
     * @return 是否发送成功
     */
    @Override
    public final boolean writeBytes(byte[] data, int offset, int length) {
        // Bytes are taken from index 0, so the length must fit the whole array; e.g. length 10 on
        // an 8-byte array returns false and nothing is written.
        if (data == null || length <= 0 || length > data.length) return false;
        if (!isConnected()) return false;
        try {
            mOutputStream.write(data, 0, length);
            mOutputStream.flush();
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public final void close() {
        if (isConnected()) {
            BluetoothUtils.closeSocket(mSocket);
            mSocket = null;
            mInputStream = null;
            mOutputStream = null;
            mPacketReader = null;
        }
    }

    private BluetoothSocket mSocket;
    private InputStream mInputStream;
    private OutputStream mOutputStream;
    private PacketStreamReader mPacketReader;
}
