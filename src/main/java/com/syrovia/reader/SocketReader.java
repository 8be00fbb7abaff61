package com.syrovia.reader;

import com.syrovia.common.Logger;

import java.io.InputStream;

/**
 * 读取Socket端的数据
 */

public abstract class SocketReader {

    protected final InputStream stream;
    private final Thread thread;

    public SocketReader(InputStream stream) {
        this(stream, 8);
    }

    private SocketReader(InputStream stream, int priority) {
        this.stream = stream;
        thread = new ReaderThread(this);
        thread.setPriority(priority);
    }

    /**
     * Starts reading; called once the subclass is fully constructed, so no callback sees it half
     * built.
     */
    public final void start() {
        thread.start();
    }

    protected abstract void onStart();

    protected abstract void onByte(byte b);

    public static final Logger LOG = Logger.create("DzPrinter.SocketReader");
}
