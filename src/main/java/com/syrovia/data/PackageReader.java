/*
 * Splits an incoming byte stream into binary packets and text lines, with timer-based
 * resynchronisation. feedByte gates each byte through the ignoreUntil timer, then processByte adds
 * it to a 1024-byte buffer. An optional LengthCalculator may first consume leading bytes. A buffer
 * starting with Packet.protocolByte goes to Packet.parse, and each complete Packet goes to
 * onPackage. A buffer starting with a byte in 0..126 is gathered as a text line up to NUL, CR or
 * LF and only logged. A rejected byte clears the buffer and drops input for one second.
 */
package com.syrovia.data;

import android.os.SystemClock;
import android.text.TextUtils;

import com.syrovia.common.ByteUtils;
import com.syrovia.common.IntValue;
import com.syrovia.common.Logger;
import com.syrovia.common.StringValue;

import java.io.InvalidObjectException;

public abstract class PackageReader {
    private static Logger LOG = Logger.get("DzPrinter.PackageReader");
    private byte[] buffer = new byte[1024];
    private int length = 0;
    private LengthCalculator lengthCalculator = null;
    // > 0: deadline for completing a partial package; < 0: input is ignored until the negated time
    private long ignoreUntil = 0;

    public interface LengthCalculator {
        int measure();
    }

    /**
     * Installing a calculator at once runs it over the bytes already buffered.
     */
    public final void setLengthCalculator(LengthCalculator calculator) {
        this.lengthCalculator = calculator;
        if (this.lengthCalculator != null) {
            consumeCompletePackages();
        }

    }

    protected abstract void onPackage(Packet packet);

    /**
     * After an accepted byte leaves data pending, the buffer has 10 s to complete. A later byte
     * drops the buffer, and that byte is dropped too if it comes within 1 s of the deadline. In
     * ignore mode each byte is dropped and pushes the end 1 s further, so input resumes only after
     * 1 s of silence. For example, with deadline 10000, bytes at 10500 and 11200 are dropped (end
     * 11500, then 12200), and a byte at 12300 is processed.
     */
    public final void feedByte(byte value) {
        long now = SystemClock.uptimeMillis();
        if (this.ignoreUntil != 0L) {
            if (this.ignoreUntil > 0L) {
                if (now >= this.ignoreUntil) {
                    if (this.length != 0) {
                        LOG.warn("Ignored data: " + ByteUtils.toHex(this.buffer, 0, this.length));
                        this.length = 0;
                    }

                    if (now < this.ignoreUntil + 1000L) {
                        LOG.warn("Ignored data: 0x" + IntValue.toHex(value));
                        this.ignoreUntil = -(now + 1000L);
                        return;
                    }
                }
            } else if (now < -this.ignoreUntil) {
                LOG.warn("Ignored data: 0x" + IntValue.toHex(value));
                this.ignoreUntil = -(now + 1000L);
                return;
            }
        }

        if (this.processByte(value)) {
            if (this.length > 0) {
                this.ignoreUntil = now + 10000L;
            } else {
                this.ignoreUntil = 0L;
            }
        } else {
            this.ignoreUntil = -(now + 1000L);
            this.length = 0;
        }

    }

    /**
     * Feeds data[0] to data[count - 1], so count must not exceed data.length.
     */
    public final void feedBytes(byte[] data, int count) {
        if (data != null && count > 0) {
            for (int i = 0; i < count; ++i) {
                this.feedByte(data[i]);
            }

        }
    }

    public final void feedRange(byte[] data, int offset, int count) {
        if (data != null && count > 0) {
            for (int i = 0; i < count; ++i) {
                this.feedByte(data[offset + i]);
            }

        }
    }

    /**
     * Returning false makes feedByte clear the buffer and enter ignore mode. Returning true keeps
     * the buffer, whether or not bytes remain in it.
     */
    private boolean processByte(byte value) {
        if (this.length >= this.buffer.length) {
            LOG.warn("Package exceeds max package size!");
            return false;
        } else {
            this.buffer[this.length++] = value;
            if (this.lengthCalculator != null) {
                // A negative measurement counts as handled, and so does a buffer the calculator
                // emptied; otherwise the remaining bytes go through the checks below.
                if (this.consumeCompletePackages()) {
                    return true;
                }

                if (this.length <= 0) {
                    return true;
                }
            }

            if (this.buffer[0] == Packet.protocolByte) {
                try {
                    // Packet.parse may throw InvalidObjectException without declaring it
                    if (false) {
                        throw (InvalidObjectException) null;
                    }
                    Packet packet = Packet.parse(this.buffer, 0, this.length);
                    // A null result leaves the bytes buffered for later bytes. Exceptions from
                    // onPackage are printed, and the buffer is still cleared.
                    if (packet != null) {
                        try {
                            onPackage(packet);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        this.length = 0;
                    }

                } catch (InvalidObjectException e) {
                    LOG.warn("Invalid package: " + ByteUtils.toHex(this.buffer, 0, this.length));
                    e.printStackTrace();
                    return false;
                }
                return true;
            } else {
                // Only the first byte selects the text path, and later bytes are not
                // range-checked. A lone terminator (length 1) is discarded without logging.
                if (this.buffer[0] >= 0 && this.buffer[0] < 127) {
                    if (value != 0 && value != '\r' && value != '\n') {
                        return true;
                    } else {
                        if (this.length > 1) {
                            String command = StringValue.decode(this.buffer, 0, this.length);
                            if (command == null) {
                                LOG.warn("Invalid command: " + ByteUtils.toHex(this.buffer, 0, this.length));
                                return false;
                            }

                            String trimmed = command.trim();
                            if (!TextUtils.isEmpty(trimmed) && LOG.isDebugEnabled()) {
                                LOG.debug("onReadCommand: " + trimmed);
                            }
                        }

                        this.length = 0;
                        return true;
                    }
                } else {
                    LOG.warn("Invalid leading byte: " + ByteUtils.toHex(this.buffer, 0, this.length));
                    return false;
                }
            }
        }
    }

    /**
     * Calls measure() until it returns <= 0 or consumed reaches length, adding each positive
     * result, then drops the consumed prefix. With length 10, results 4, 4, 0 leave 2 bytes at the
     * front, while 4, 4, 4 clears the buffer. Returns true only when the last result was negative.
     */
    private boolean consumeCompletePackages() {
        int measured = 0;

        int consumed;
        for(consumed = 0; consumed < this.length; consumed += measured) {
            if (this.lengthCalculator == null) {
                measured = 0;
                break;
            }

            measured = this.lengthCalculator.measure();
            if (measured <= 0) {
                break;
            }
        }

        if (consumed > 0) {
            if (consumed < this.length) {
                ByteUtils.copy(this.buffer, 0, this.buffer, consumed, this.length);
                this.length -= consumed;
            } else {
                this.length = 0;
            }
        }

        return measured < 0;
    }
}
