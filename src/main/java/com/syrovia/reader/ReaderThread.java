/*
 * Runs a SocketReader on its own daemon thread. It calls onStart once, then reads the stream in
 * blocks of up to 1024 bytes and passes each byte, in order, to onByte. This goes on until read
 * returns -1 or throws an IOException, which is only logged at debug level.
 */
package com.syrovia.reader;

import java.io.IOException;

/**
 * 读取线程：依次把流中的字节交给SocketReader，直到流结束或出错
 */
final class ReaderThread extends Thread {
    private final SocketReader reader;

    ReaderThread(SocketReader reader) {
        super("DzPrinter.SocketReader");
        this.reader = reader;
        setDaemon(true);
    }

    @Override
    public void run() {
        reader.onStart();
        byte[] buffer = new byte[1024];
        try {
            int count;
            while ((count = reader.stream.read(buffer)) >= 0) {
                for (int i = 0; i < count; i++) {
                    reader.onByte(buffer[i]);
                }
            }
        } catch (IOException e) {
            SocketReader.LOG.debug("Reader stopped: " + e);
        }
    }
}
