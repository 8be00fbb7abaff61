package com.syrovia.reader;

import com.syrovia.common.Logger;

import java.io.InputStream;

/**
 * 读取Socket端的数据
 */

public abstract class SocketReader {

    protected final InputStream stream;

    public SocketReader(InputStream stream) {
        this(stream, 8);
    }

    private SocketReader(InputStream stream, int priority) {
        this.stream = stream;
        Thread thread = new ReaderThread(this);
        thread.setPriority(priority);
        thread.start();
    }

    protected abstract void onStart();

    protected abstract void onByte(byte b);

    public static final Logger LOG = Logger.create("DzPrinter.SocketReader");
}
