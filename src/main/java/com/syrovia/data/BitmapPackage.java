/*
 * Turns an Android Bitmap into a chain of printer command packets held in a DataBuffer.BlockChain,
 * with different commands for model 16, model 303 and all other models. printBitmap reads the
 * option Bundle, appends setup commands and passes the image to encodeBitmap. encodeBitmap
 * thresholds each row into one bit per dot and runs a small state machine that counts blank rows
 * and merges identical consecutive rows. Pending runs are written by emitBlankLines and
 * flushPendingLines; when softwareFlags allow, flushPendingLines tries several run-length packings
 * and keeps the shortest. Dot statistics gathered along the way are written back into a
 * placeholder packet near the start of the buffer, and all per-job state lives in instance fields,
 * so one object handles one job at a time.
 */
package com.syrovia.data;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.syrovia.barcode.BarcodeWriter;
import com.syrovia.ble.BluetoothUtils;
import com.syrovia.common.ArrayUtils;
import com.syrovia.common.BitUtils;
import com.syrovia.common.BitmapUtils;
import com.syrovia.common.IntRef;
import com.syrovia.common.Logger;
import com.syrovia.printer.IDzPrinter2;
import com.syrovia.printer.PrinterConfig;

public final class BitmapPackage {

    /**
     * States of the row encoder: START outside a job, ROWS while blank rows are being counted,
     * REPEAT while a non-blank row is held and its repeats are counted.
     */
    public static final class PrintState {
        public static final int STATE_START = 1;
        public static final int STATE_ROWS = 2;
        public static final int STATE_REPEAT = 3;

        private static final int[] stateValues = {STATE_START, STATE_ROWS, STATE_REPEAT};
        protected PrintState() {}
        /**
         * Returns a copy, so callers cannot change the shared array.
         */
        public static int[] getValues() { return stateValues.clone(); }
    }

    private static Logger logger = Logger.getLogger("DzPrinter.BitmapPackage");
    /**
     * Read once when the class loads; together with extendedCommands it decides whether
     * flushPendingLines may try the packed row forms.
     */
    private static boolean flagEnabled = BarcodeWriter.getResourceBoolean(PrinterConfig.Keys.COMPRESS_BITMAP, true);

    private BluetoothUtils.DeviceInfo printer;
    private short printerModel;
    private int softwareFlags;
    private int printerDpi;
    private int printerWidth;
    /**
     * Output of the current job; null until printBitmap creates it, and sendCommand and sendBytes
     * rely on it being set.
     */
    private DataBuffer.BlockChain buffer;
    /**
     * Offset within the head block where the placeholder command 37 begins, so printBitmap can
     * overwrite it once the dot counts are known.
     */
    private int bufferHandle;
    /**
     * One of the PrintState values; it decides how encodeBitmap treats each new row.
     */
    private int state;
    private int threshold;
    private int alignment;
    private BitmapUtils.Direction direction;
    private int horizontalOffset;
    private int verticalOffset;
    private boolean antiColor;
    private boolean needsConvert;
    private int leftMargin;
    private int rightMargin;
    private int topMargin;
    private int bottomMargin;
    /**
     * Bytes per output row, set by encodeBitmap from the output width; the run encoders also use
     * it as their output size limit.
     */
    private int lineBytes;
    /**
     * In ROWS, the number of pending blank rows; in REPEAT, how many times lastLine has occurred
     * in a row.
     */
    private int lineCount;
    /**
     * The held non-blank row, kept by reference; this is why encodeBitmap allocates a new array
     * for every row.
     */
    private byte[] lastLine;
    private int lastLineLen;
    /**
     * The last row written by flushPendingLines and the reference for the delta packings 45 and
     * 61; emitBlankLines clears it.
     */
    private byte[] prevLine;
    /**
     * Holds the length in bytes of lastLine up to and including its last non-zero byte, not a
     * number of repeats.
     */
    private int repeatCount;
    private boolean useRepeats;
    /**
     * Ring of per-row dot counts covering about 3 mm of paper; ringIndex is the next slot to
     * overwrite and ringSum is the sum of all slots.
     */
    private int[] lineHistory;
    private int ringIndex;
    private int ringSum;
    /**
     * Highest dot count on any single row; maxLeDots is the highest average over the lineHistory
     * window.
     */
    private int maxSfDots;
    private int maxLeDots;
    /**
     * Lowest non-zero single-row dot count seen by recordLineStats.
     */
    private int minSfDots;
    private int totalDots;
    private int sumLines;
    /**
     * Rows sent as plain '+', 33 or raster packets; the sumTypeNN counters and savedBytesNN totals
     * track rows and estimated bytes saved per packed type, for the debug log only.
     */
    private int sumPrints;
    private int sumType41Lines;
    private int sumType44Lines;
    private int sumType45Lines;
    private int sumType60Lines;
    private int sumType61Lines;
    private int sumRepeats;
    private int savedBytes41;
    private int savedBytes44;
    private int savedBytes45;
    private int savedBytes60;
    private int savedBytes61;
    private IDzPrinter2.PrinterParam printerParam;
    /**
     * Field initializers run before the constructor body, so this is already set when useRepeats
     * is computed; it also enables the short feed form in emitBlankLines.
     */
    private boolean extendedCommands = Packet.hasDefaultMarkers();

    /**
     * Run lengths indexed by the low bits of each 5-bit and 6-bit code; encodeRun5 and encodeRun6
     * read them from index 15 and 31 downward.
     */
    private static short[] codes5Table = new short[0];
    private static short[] codes6Table = new short[0];

    /**
     * Copies the model and printer parameters and sets defaults; printBitmap resets the per-job
     * state again before encoding, so one instance can print several bitmaps in turn.
     */
    public BitmapPackage(BluetoothUtils.DeviceInfo device, IDzPrinter2.PrinterParam param) {
        // Packed row forms need both the resource flag and extendedCommands.
        useRepeats = flagEnabled && extendedCommands;
        lineBytes = 48;
        alignment = 0;
        direction = BitmapUtils.Direction.Normal;
        horizontalOffset = 0;
        verticalOffset = 0;
        threshold = 192;
        maxSfDots = 0;
        maxLeDots = 0;
        minSfDots = 0;
        totalDots = 0;
        leftMargin = 0;
        rightMargin = 0;
        topMargin = 0;
        bottomMargin = 0;
        sumLines = 0;
        sumPrints = 0;
        sumType41Lines = 0;
        sumType44Lines = 0;
        sumType45Lines = 0;
        sumType60Lines = 0;
        sumType61Lines = 0;
        sumRepeats = 0;
        savedBytes41 = 0;
        savedBytes44 = 0;
        savedBytes45 = 0;
        savedBytes60 = 0;
        savedBytes61 = 0;
        printer = device;
        printerParam = param;
        printerModel = device.model;
        softwareFlags = param.softwareFlags;
        printerDpi = param.printerDPI;
        printerWidth = param.printerWidth;
        state = PrintState.STATE_START;
    }

    /**
     * Builds the full command buffer for one bitmap and returns false if the image cannot be read,
     * converted or rotated; on success the result is read with getBuffer. A null Bundle is treated
     * as empty, so every setting falls back to its default.
     */
    public final boolean printBitmap(Bitmap source, Bundle options) {
        if (options == null) {
            options = new Bundle();
        }

        logger.info("Start BitmapPackage");
        if (logger.isDebugEnabled()) {
            logger.debug(options.toString());
            logger.debug("PrinterDPI   : " + printerDpi);
            logger.debug("PrinterWidth : " + printerWidth);
        }
        // A fresh buffer per call, so a second call replaces the previous job's output.
        buffer = new DataBuffer.BlockChain();

        switch (printerModel) {
            case 16:
                break;
            case 303:
                sendBytes(new byte[0], 11);
                break;
            default:
                // Other models get command 32 first, then command 37 with both dot counts set to
                // the base value 16384 as a placeholder; bufferHandle is taken before command 37
                // is appended, so it points at that packet's first byte.
                sendCommandShort((byte)32, (short)0, false);
                bufferHandle = buffer.getHead().getSize();
                byte[] placeholder = new byte[4];
                Packet.writeLength(placeholder, 0, (short)16384);
                Packet.writeLength(placeholder, 2, (short)16384);
                sendCommand(new Packet((byte)37, placeholder));
                break;
        }

        antiColor = options.getBoolean("ANTI_COLOR", false);
        needsConvert = options.getBoolean("", false);

        int px;
        // Each margin may be given in hundredths of a millimetre or in pixels; the 0.01 mm key
        // wins when set and is converted as value / 100 mm × dpi / 25.4. For example 300 at 203
        // dpi gives 3 × 7.99 = 23.98, rounded to 24 dots. With neither key set, -1 is clamped to
        // 0.
        px = options.getInt("LEFT_MARGIN_01MM", -1);
        leftMargin = Math.max(0, px < 0 ? options.getInt("LEFT_MARGIN_PX", -1) :
              Math.round(px / 100.0f * (printerDpi / 25.4f)));

        px = options.getInt("RIGHT_MARGIN_01MM", -1);
        rightMargin = Math.max(0, px < 0 ? options.getInt("RIGHT_MARGIN_PX", -1) :
              Math.round(px / 100.0f * (printerDpi / 25.4f)));

        px = options.getInt("TOP_MARGIN_01MM", -1);
        topMargin = Math.max(0, px < 0 ? options.getInt("TOP_MARGIN_PX", -1) :
              Math.round(px / 100.0f * (printerDpi / 25.4f)));

        px = options.getInt("BOTTOM_MARGIN_01MM", -1);
        bottomMargin = Math.max(0, px < 0 ? options.getInt("BOTTOM_MARGIN_PX", -1) :
              Math.round(px / 100.0f * (printerDpi / 25.4f)));

        int darkness = options.getInt("PRINT_DENSITY", -1);

        // Density is sent only when it lies in 0..254 and below the printer's darknessCount; model
        // 303 takes the value one higher, so a request of 0 goes out as 1.
        if (darkness >= 0 && darkness < 255 && printerParam.darknessCount > darkness) {
            if (printer.model != 303) {
                sendCommandPair((byte)67, (byte)darkness);
            } else {
                sendCommandPair((byte)67, (byte)(darkness + 1));
            }
        }

        int speed = options.getInt("PRINT_SPEED", -1);
        // Same range check and model 303 offset as density, against speedCount.
        if (speed >= 0 && speed < 255 && printerParam.speedCount > speed) {
            if (printer.model != 303) {
                sendCommandPair((byte)68, (byte)speed);
            } else {
                sendCommandPair((byte)68, (byte)(speed + 1));
            }
        }

        int gapType = options.getInt("GAP_TYPE", -1);
        // The gap type itself is sent to every model except 303; a gap length is only considered
        // for non-zero types on models other than 16 and 303.
        if (gapType >= 0 && gapType < 255) {
            if (printer.model != 303) {
                sendCommandPair((byte)66, (byte)gapType);
            }

            if (gapType != 0) {
                if (printer.model != 16
                      && printer.model != 303) {
                    int gapLen = options.getInt("GAP_LENGTH_01MM", -1);
                    if (gapLen < 0) {
                        int px2 = options.getInt("GAP_LENGTH_PX", -1);
                        if (px2 >= 0) {
                            // Pixel lengths are converted to 0.01 mm with integer division: 16 px
                            // at 203 dpi gives 40640 / 203 = 200, that is 2 mm.
                            gapLen = px2 * 2540 / printerDpi;
                        }
                    }

                    if (gapLen >= 0) {
                        // Lengths up to 16383 go out as a short in command 69; larger ones are
                        // clamped and take the other branch.
                        if (gapLen > 16383) {
                            gapLen = Math.min(gapLen, 4194303);
                            sendCommand(new Packet((byte)69, new byte[0]));
                        } else {
                            sendCommandShort((byte)69, (short)gapLen, true);
                        }
                    }
                }
            }
        }

        // Motor mode is sent only to models other than 16 and 303, and only for values 0..254.
        if (printer.model != 16) {
            if (printer.model != 303) {
                int motorMode = options.getInt("MOTOR_MODE", -1);
                if (motorMode >= 0 && motorMode < 255) {
                    sendCommandPair((byte)71, (byte)motorMode);
                }
            }
        }

        // The default keeps only bits 512 and 1024 of softwareFlags, the two bits encodeBitmap
        // tests.
        alignment = options.getInt("PRINT_ALIGNMENT", softwareFlags & 1536);
        int dirVal = options.getInt("PRINT_DIRECTION", -1);
        // A missing or negative PRINT_DIRECTION keeps the image unrotated.
        if (dirVal >= 0) {
            direction = BitmapUtils.Direction.fromValue(dirVal);
        } else {
            direction = BitmapUtils.Direction.Normal;
        }
        logger.debug("Direction    : " + direction.toString());

        // Integer.MIN_VALUE marks an absent key, so negative offsets remain valid; the pixel key
        // is the fallback and defaults to 0.
        int hor01mm = options.getInt("HORIZONTAL_OFFSET_01MM", Integer.MIN_VALUE);
        horizontalOffset = hor01mm == Integer.MIN_VALUE ? options.getInt("HORIZONTAL_OFFSET_PX", 0) :
              Math.round(hor01mm / 100.0f * (printerDpi / 25.4f));
        logger.debug("HorOffset    : " + horizontalOffset);

        int ver01mm = options.getInt("VERTICAL_OFFSET_01MM", Integer.MIN_VALUE);
        verticalOffset = ver01mm == Integer.MIN_VALUE ? options.getInt("VERTICAL_OFFSET_PX", 0) :
              Math.round(ver01mm / 100.0f * (printerDpi / 25.4f));
        logger.debug("VerOffset    : " + verticalOffset);

        int threshVal = options.getInt("IMAGE_THRESHOLD", -1);
        // Only 1..254 is accepted; 0, 255 and anything outside fall back to 192.
        if (threshVal > 0 && threshVal < 255) {
            threshold = threshVal;
        } else {
            threshold = 192;
        }
        logger.debug("Threshold    : " + threshold);

        // A positive vertical offset becomes extra top margin; a negative one is kept, and
        // encodeBitmap then skips that many source rows and shortens the page height.
        if (verticalOffset > 0) {
            topMargin += verticalOffset;
            verticalOffset = 0;
        }

        // Reset the encoder: ROWS with lineCount equal to topMargin, so the top margin counts as
        // blank rows and goes out together with any blank rows at the top of the image.
        state = PrintState.STATE_ROWS;
        lastLine = null;
        lastLineLen = 0;
        lineCount = topMargin;
        prevLine = null;
        repeatCount = 0;
        // Window length is 3 mm in dots, rounded: at 203 dpi, 609 / 25.4 = 23.98, plus 0.5 gives
        // 24 slots.
        int windowSize = (int)((3 * printerDpi / 25.4) + 0.5);
        lineHistory = new int[windowSize];
        ringIndex = 0;
        ringSum = 0;
        maxSfDots = 0;
        maxLeDots = 0;
        minSfDots = 0;
        totalDots = 0;
        sumLines = 0;
        sumPrints = 0;
        sumType41Lines = 0;
        sumType44Lines = 0;
        sumType45Lines = 0;
        sumType60Lines = 0;
        sumType61Lines = 0;
        sumRepeats = 0;
        savedBytes41 = 0;
        savedBytes44 = 0;
        savedBytes45 = 0;
        savedBytes60 = 0;
        savedBytes61 = 0;

        if (!encodeBitmap(source)) {
            return false;
        }

        // Close the last run: pending blank rows are merged with the bottom margin into one
        // emitBlankLines call, while a held row is flushed first and the margin follows it.
        switch (state) {
            case PrintState.STATE_ROWS:
                emitBlankLines(lineCount + bottomMargin);
                break;
            case PrintState.STATE_REPEAT:
                flushPendingLines();
                emitBlankLines(bottomMargin);
                break;
            default:
                return false;
        }

        state = PrintState.STATE_START;
        short dotsCode;
        switch (printerModel) {
            case 16:
                sendBytes(new byte[0], 1);
                break;
            case 303:
                sendBytes(new byte[0], 4);
                break;
            default:
                // The placeholder is rebuilt with 16384 plus the single-row peak and the averaged
                // peak and written over the original bytes at bufferHandle; command 40 then ends
                // the job.
                dotsCode = (short)(16384 + maxSfDots);
                short dotsCode2 = (short)(16384 + maxLeDots);
                byte[] updateBuf = new byte[4];
                Packet.writeLength(updateBuf, 0, dotsCode);
                Packet.writeLength(updateBuf, 2, dotsCode2);
                Packet packet = new Packet((byte)37, updateBuf);
                byte[] encoded = packet.encode();
                // Overwrite the placeholder dot counts written at the start
                ArrayUtils.overwrite(buffer.getHead().buffer, bufferHandle, encoded);
                sendCommand(new Packet((byte)40));
                break;
        }

        // Every row sent counts once; repeated copies are already inside these counters, because
        // flushPendingLines adds all nLines of a run.
        int totalLines = sumLines + sumPrints + sumType41Lines + sumType44Lines +
                             sumType45Lines + sumType60Lines + sumType61Lines;

        if (logger.isDebugEnabled()) {
            if (antiColor) {
                logger.debug("Anti  Color  : YES");
            }
            logger.debug("Line  Bytes  : " + lineBytes);
            logger.debug("Image Lines  : " + totalLines);
            logger.debug("Buffer Count : " + buffer.countBlocks());
            logger.debug(" MaxSfDots   : " + maxSfDots);
            logger.debug(" MaxLEDots   : " + maxLeDots);
            logger.debug(" MinSfDots   : " + minSfDots);
            logger.debug(" TotalDots   : " + totalDots);
            logger.debug(" =============");
            logger.debug(" SumLines    : " + sumLines);
            logger.debug(" SumPrints   : " + sumPrints);
            if (extendedCommands) {
                logger.debug("" + sumType41Lines);
                logger.debug("" + sumType44Lines);
                logger.debug("" + sumType45Lines);
                logger.debug("" + sumType60Lines);
                logger.debug("" + sumType61Lines);
                logger.debug(" SumRepeats  : " + sumRepeats);
                logger.debug(" =============");
                logger.debug("" + savedBytes41);
                logger.debug("" + savedBytes44);
                logger.debug("" + savedBytes45);
                logger.debug("" + savedBytes60);
                logger.debug("" + savedBytes61);
            }
        }
        logger.info(" Total Bytes : " + buffer.countBytes());
        // Size the image would take with every row sent raw, used as the base of the compression
        // percentage.
        int uncompressedSize = lineBytes * totalLines;
        logger.info(" Image Bytes : " + uncompressedSize);
        logger.info(String.format("    Percent  : %.2f%%",
              (buffer.countBytes() * 100.0) / uncompressedSize));
        logger.info("End   BitmapPackage");
        return true;
    }

    /**
     * Rotates the bitmap, places it on the printer width, sends the row width and page height,
     * then converts rows to bits and feeds them to the row state machine. Returns false only when
     * the source is null or conversion or rotation returns null. Working bitmaps made here are
     * recycled; the caller's bitmap is not.
     */
    private boolean encodeBitmap(Bitmap src) {
        Bitmap converted = src;
        if (src == null) {
            return false;
        }

        if (needsConvert) {
            converted = BitmapUtils.convert(src, 0);
            if (converted == null) {
                return false;
            }
        }

        // ARGB_8888 output is requested so getPixels below returns packed colour ints.
        Bitmap transformed = BitmapUtils.rotate(converted, direction, Bitmap.Config.ARGB_8888);
        if (transformed == null) {
            return false;
        }

        int srcW = transformed.getWidth();
        int srcH = transformed.getHeight();
        int totalW = leftMargin + srcW + rightMargin;
        int outputWidth = printerWidth;
        int overflow = totalW - outputWidth;

        int dstOffset;
        int readOffset;
        int readCount;

        // The image plus margins is wider than the printer: bit 512 trims half the excess from
        // each side, bit 1024 keeps the left margin and trims the right, and with neither bit the
        // left side is trimmed. Example: width 384, margins 8, image 400 give overflow 32; with
        // bit 512 it becomes 16, startX is 8 - 16 = -8, so 8 source pixels are skipped and 384 are
        // read into destination 0.
        if (overflow > 0) {
            if ((alignment & 512) != 0) {
                overflow /= 2;
            } else if ((alignment & 1024) != 0) {
                overflow = 0;
            }

            int startX = leftMargin - overflow + horizontalOffset;
            int skipSrc = 0;
            if (startX < 0) {
                skipSrc = -startX;
                startX = 0;
            }

            dstOffset = Math.min(startX, outputWidth);
            readOffset = Math.min(skipSrc, srcW);
            int availDst = outputWidth - dstOffset;
            readCount = Math.min(availDst, srcW - readOffset);
        } else {
            int available;

            if ((alignment & 512) != 0) {
                int twoOff = Math.abs(horizontalOffset) << 1;
                available = totalW + twoOff;
            } else if ((alignment & 1024) == 0) {
                available = totalW - horizontalOffset;
            } else {
                available = totalW + horizontalOffset;
            }
            int excess = available - printerWidth;

            outputWidth = Math.max(Math.min(available, printerWidth), 0);

            // With a non-negative offset reading starts at source column 0; the alignment bits set
            // where the image lands and how many columns fit.
            if (horizontalOffset >= 0) {
                int endPos;
                if ((alignment & 512) != 0) {
                    overflow /= 2;
                    dstOffset = leftMargin + (horizontalOffset << 1) - (excess > 0 ? excess / 2 : 0);
                    endPos = rightMargin + srcW - overflow;
                } else if ((alignment & 1024) == 0) {
                    dstOffset = leftMargin;
                    endPos = rightMargin + srcW;
                } else {
                    dstOffset = leftMargin + horizontalOffset;
                    endPos = rightMargin + srcW - overflow;
                }
                dstOffset = Math.min(dstOffset, printerWidth);
                readCount = Math.max(Math.min(endPos - horizontalOffset, srcW), 0);
                readOffset = 0;
            } else {
                int startPos;
                int endPos;
                int skip;
                if ((alignment & 512) == 0 && (alignment & 1024) != 0) {
                    startPos = leftMargin + horizontalOffset;
                    endPos = srcW + leftMargin + horizontalOffset;
                    skip = -(leftMargin + horizontalOffset);
                } else {
                    if ((alignment & 512) != 0) {
                        overflow /= 2;
                    }
                    skip = -(leftMargin - overflow + horizontalOffset);
                    startPos = leftMargin - overflow + horizontalOffset;
                    endPos = srcW + leftMargin - overflow + horizontalOffset;
                }
                dstOffset = Math.max(Math.min(startPos, leftMargin), 0);
                readCount = Math.max(Math.min(endPos, srcW), 0);
                readOffset = Math.min(Math.max(skip, 0), srcW);
            }
        }

        // Rows are padded to whole bytes: 300 dots need (300 + 7) / 8 = 38 bytes. lineBytes has to
        // be set here, before any row is encoded, because the run encoders use it as their size
        // limit.
        int bytesPerLine = (outputWidth + 7) / 8;
        lineBytes = bytesPerLine;
        // Model 303 gets no row-width command; other models get command 39 carrying the byte
        // count.
        if (printerModel == 303) {
            int halfW = (printer.printableWidth - outputWidth) / 2;
            if (halfW > 0) {
                int val = (int)((double)halfW / ((double)printer.dpi / 25.4)) + 150;
                sendBytes(new byte[0], 3);
            }
        } else {
            sendCommandShort((byte)39, (short)bytesPerLine, true);
        }

        // Page height in rows is the image plus both margins, less the rows skipped by a negative
        // vertical offset: 500 rows, margins 24 and 24 and offset -10 give 538.
        int yOverflow = Math.min(verticalOffset, 0);
        int pageHeight = srcH + topMargin + bottomMargin + yOverflow;

        switch (printerModel) {
            case 16:
                // Model 16 uses its own layout of command 38, with the height split into high and
                // low bytes.
                Packet heightPacket = new Packet((byte)38, (byte)(-64), IntRef.highByte(pageHeight), (byte)pageHeight);
                sendCommand(heightPacket);
                break;
            case 303:
                break;
            default:
                Packet heightPacket2 = new Packet((byte)38, (short)pageHeight, true);
                sendCommand(heightPacket2);
                break;
        }

        // Rows per getPixels call shrink as the image widens, so the int buffer stays bounded: in
        // the first four tiers srcW × chunkH stays below 10,485,760 pixels, for example 5119 ×
        // 2048, while images 20480 or wider use 256 rows.
        int chunkH;
        if (srcW < 2048) {
            chunkH = 4096;
        } else if (srcW < 5120) {
            chunkH = 2048;
        } else if (srcW < 10240) {
            chunkH = 1024;
        } else if (srcW < 20480) {
            chunkH = 512;
        } else {
            chunkH = 256;
        }

        // One chunk of rows, or the whole image when it is shorter than a chunk.
        int[] pixels = new int[chunkH < srcH ? srcW * chunkH : srcW * srcH];
        int rowStart = Math.max(-verticalOffset, 0);
        int linesInChunk = 0;
        int cursor = 0;

        for (int i = rowStart; i < srcH; i++) {
            // A chunk is loaded on the first row, which may sit mid-chunk when rows are skipped,
            // and at each chunk boundary; cursor is the chunk's first row, and the last chunk is
            // cut to the rows left. Example: chunkH 4096 and srcH 5000 make row 4096 load rows
            // 4096 to 4999.
            if (linesInChunk <= 0 || i % chunkH == 0) {
                cursor = i / chunkH * chunkH;
                if (cursor + chunkH > srcH) {
                    linesInChunk = srcH - cursor;
                } else {
                    linesInChunk = chunkH;
                }
                transformed.getPixels(pixels, 0, srcW, 0, cursor, srcW, linesInChunk);
            }

            // A new array per row is required, because lastLine and prevLine keep references to
            // earlier rows and reusing one buffer would change them.
            byte[] lineData = new byte[lineBytes];
            int rowOff = (i - cursor) * srcW + readOffset;

            for (int j = 0; j < readCount; j++) {
                int pixelColor = pixels[rowOff + j];
                // A set bit means print: by default pixels whose gray level is at or below the
                // threshold are printed, and ANTI_COLOR inverts that. Bits go most significant
                // first, so dot 10 lands in byte 1 under mask 128 >>> 2 = 32.
                boolean isLight = BitmapUtils.grayLevel(pixelColor) > threshold;
                if (isLight == antiColor) {
                    int bitIdx = dstOffset + j;
                    lineData[bitIdx / 8] |= (byte)(128 >>> bitIdx % 8);
                }
            }

            // Trim trailing zero bytes; lastNonZero below 0 means an all-blank row.
            if (state != PrintState.STATE_START) {
                int eff = lineBytes < lineData.length ? lineBytes : lineData.length;
                int lastNonZero = eff - 1;
                while (lastNonZero >= 0) {
                    if (lineData[lastNonZero] == 0) {
                        lastNonZero--;
                    } else {
                        break;
                    }
                }

                if (lastNonZero < 0) {
                    switch (state) {
                        case PrintState.STATE_ROWS:
                            lineCount++;
                            break;
                        // A blank row ends a held row: it is flushed, and the state returns to
                        // ROWS with this blank row as the first pending one.
                        case PrintState.STATE_REPEAT:
                            flushPendingLines();
                            lastLine = null;
                            repeatCount = 0;
                            lineCount = 1;
                            state = PrintState.STATE_ROWS;
                            break;
                        default:
                            break;
                    }
                } else {
                    // Two rows count as equal only when their trimmed lengths and every byte up to
                    // that length match.
                    int repLen = lastNonZero + 1;

                    switch (state) {
                        case PrintState.STATE_ROWS:
                            // Pending blank rows go out before the new row is held; with none
                            // pending emitBlankLines returns at once.
                            emitBlankLines(lineCount);
                            break;
                        case PrintState.STATE_REPEAT:
                            if (repeatCount == repLen) {
                                boolean matches = false;
                                if (repLen > 0 && repLen <= lastLine.length && repLen <= lineData.length) {
                                    matches = true;
                                    for (int k = 0; k < repLen; k++) {
                                        if (lastLine[k] != lineData[k]) {
                                            matches = false;
                                            break;
                                        }
                                    }
                                }
                                // A repeat only bumps lineCount; continue skips the assignments
                                // below, so the earlier array stays in lastLine.
                                if (matches) {
                                    lineCount++;
                                    continue;
                                }
                            }
                            flushPendingLines();
                            break;
                        default:
                            continue;
                    }
                    // Hold this row as a run of one.
                    lastLine = lineData;
                    repeatCount = repLen;
                    lineCount = 1;
                    state = PrintState.STATE_REPEAT;
                }
            }
        }

        // Each working bitmap is recycled only if it is not the caller's own.
        if (transformed != src) {
            transformed.recycle();
        }
        if (converted != src) {
            converted.recycle();
        }
        return true;
    }

    /**
     * Null both before printBitmap has run and when it produced no bytes, so callers need only a
     * null check.
     */
    public final DataBuffer.BlockChain getBuffer() {
        return buffer == null || buffer.isEmpty() ? null : buffer;
    }

    @Override
    public final String toString() {
        if (buffer == null || buffer.isEmpty()) {
            return "Empty Bitmap Package";
        } else {
            return "Bitmap Buffer Count : " + buffer.countBlocks() +
                   ", Total Bytes : " + buffer.countBytes();
        }
    }

    /**
     * Sends count blank rows as feed commands and records them as zero-dot rows. Models 16 and 303
     * send full blocks of 255 with a separate command and the rest as the three bytes 27, 74,
     * count. Other models send command 34 carrying the count minus one, at most 16383, so each
     * full block covers 16384 rows; with extendedCommands a remainder up to 255 uses the
     * three-byte form. Example: 20000 rows give one 34 for 16384, then 3616 as 34 with 3615.
     */
    private void emitBlankLines(int count) {
        if (count <= 0) {
            return;
        }

        recordLineStats(0, count);
        sumLines += count;
        int remaining = count;

        switch (printerModel) {
            case 16:
            case 303:
                while (remaining >= 255) {
                    sendCommand(Packet.of(new byte[0]));
                    remaining -= 255;
                }
                if (remaining > 0) {
                    byte[] pkt = {27, 74, (byte)remaining};
                    sendCommand(Packet.of(pkt));
                }
                break;
            default:
                while (remaining > 16383) {
                    sendCommandShort((byte)34, (short)16383, true);
                    remaining -= 16384;
                }
                if (remaining > 0) {
                    if (extendedCommands && remaining <= 255) {
                        byte[] pkt = {27, 74, (byte)remaining};
                        sendCommand(Packet.of(pkt));
                    } else {
                        sendCommandShort((byte)34, (short)(remaining - 1), true);
                    }
                }
                break;
        }

        // After a feed the next printed row has no neighbour to diff against, so the delta
        // packings 45 and 61 are not tried for it.
        prevLine = null;
        lastLineLen = 0;
    }

    /**
     * Writes the held row lastLine once and then its lineCount - 1 further copies, choosing the
     * packet form per model and, when useRepeats is set, the smallest packing. Leading zero bytes
     * are skipped through a start offset carried in the header. Afterwards the row becomes
     * prevLine for the next delta encoding.
     */
    private void flushPendingLines() {
        int nLines = lineCount;
        if (nLines <= 0) {
            return;
        }

        byte[] rowData = lastLine;
        int start = 0;
        // start counts leading zero bytes; since the row was trimmed and is not blank, len is at
        // least 1.
        while (start < repeatCount && rowData[start] == 0) {
            start++;
        }
        int len = repeatCount - start;

        int activeDots = 0;
        for (int j = start; j < repeatCount; j++) {
            activeDots += BitUtils.countBits(rowData[j]);
        }
        // Dots are recorded once per copy through the count argument.
        recordLineStats(activeDots, nLines);

        if (useRepeats) {
            // Encode with packing type 41 (0x29): byte-run RLE (repeat/literal)
            int rleLen = 0;
            byte[] rleBuf = null;
            // Each encoder gets 4 bytes beyond lineBytes, the limit it checks against.
            if ((softwareFlags & 128) != 0) {
                rleBuf = new byte[lineBytes + 4];
                rleLen = encodeByteRuns(rowData, repeatCount, rleBuf);
            }

            // Encode with packing type 44 (0x2C): 1bpp RLE, 5-bit run codes
            int bRle5Len = 0;
            byte[] bRle5Buf = null;
            if ((softwareFlags & 16) != 0) {
                bRle5Buf = new byte[lineBytes + 4];
                bRle5Len = encodeBitRuns5(rowData, repeatCount, bRle5Buf);
            }

            // Encode with packing type 45 (0x2D): runs of bits changed from the previous line, 5-bit run codes
            int dRle5Len = 0;
            byte[] dRle5Buf = null;
            // Delta packings need a previous row, which is absent for the first row of a job and
            // after any blank feed.
            if ((softwareFlags & 16) != 0 && prevLine != null) {
                dRle5Buf = new byte[lineBytes + 4];
                dRle5Len = encodeDeltaRuns5(prevLine, lastLineLen, rowData, repeatCount, dRle5Buf);
            }

            // Encode with packing type 60 (0x3C): 1bpp RLE, 6-bit run codes
            int bRle6Len = 0;
            byte[] bRle6Buf = null;
            if ((softwareFlags & 32) != 0) {
                bRle6Buf = new byte[lineBytes + 4];
                bRle6Len = encodeBitRuns6(rowData, repeatCount, bRle6Buf);
            }

            // Encode with packing type 61 (0x3D): runs of bits changed from the previous line, 6-bit run codes
            int dRle6Len = 0;
            byte[] dRle6Buf = null;
            if ((softwareFlags & 32) != 0 && prevLine != null) {
                dRle6Buf = new byte[lineBytes + 4];
                dRle6Len = encodeDeltaRuns6(prevLine, lastLineLen, rowData, repeatCount, dRle6Buf);
            }

            // Length of the plain row command
            int origLen = (start >= 192 ? 4 : 3) + (len >= 192 ? 2 : 1) + len;

            // Byte-run encoding
            int rleTotal = rleLen > 0 ? (rleLen + (rleLen >= 192 ? 4 : 3)) : (lineBytes + 100);

            // 1bpp 5-bit
            int bTotal = bRle5Len > 0 ? ((bRle5Len * 5 + 7) / 8 + (bRle5Len >= 192 ? 4 : 3)) : (lineBytes + 100);

            // Delta rows and 5-bit run codes
            int dTotal = dRle5Len > 0 ? ((dRle5Len * 5 + 7) / 8 + (dRle5Len >= 192 ? 4 : 3)) : (lineBytes + 100);

            // 1bpp 6-bit
            int bTotal6 = bRle6Len > 0 ? ((bRle6Len * 6 + 7) / 8 + (bRle6Len >= 192 ? 4 : 3)) : (lineBytes + 100);

            // Delta rows and 6-bit run codes
            int dTotal6 = dRle6Len > 0 ? ((dRle6Len * 6 + 7) / 8 + (dRle6Len >= 192 ? 4 : 3)) : (lineBytes + 100);

            // Send the row with the shortest encoding
            if (dTotal < origLen && dTotal < rleTotal && dTotal < bTotal && dTotal < bTotal6 && dTotal <= dTotal6) {
                // Taken when the 5-bit delta packing is strictly smaller than the plain row and
                // every other candidate, tying only with its 6-bit twin. Sizes assume a length
                // field of one byte below 192 and two from 192 up: a plain row with start 2 and
                // len 40 costs 3 + 1 + 40 = 44 bytes, while 20 five-bit codes cost (100 + 7) / 8 +
                // 3 = 16. Disabled or overflowing candidates are priced at lineBytes + 100, above
                // any plain row (at most lineBytes + 6), so they never win.
                sumType45Lines += nLines;
                savedBytes45 += origLen - dTotal;
                emitPackedRow5((byte)45, dRle5Buf, dRle5Len);
            } else if (dTotal6 < origLen && dTotal6 < rleTotal && dTotal6 < bTotal && dTotal6 < bTotal6) {
                sumType61Lines += nLines;
                savedBytes61 += origLen - dTotal6;
                emitPackedRow6((byte)61, dRle6Buf, dRle6Len);
            } else if (bTotal < origLen && bTotal < rleTotal && bTotal <= bTotal6) {
                sumType44Lines += nLines;
                savedBytes44 += origLen - bTotal;
                emitPackedRow5((byte)44, bRle5Buf, bRle5Len);
            } else if (bTotal6 < origLen && bTotal6 < rleTotal) {
                sumType60Lines += nLines;
                savedBytes60 += origLen - bTotal6;
                emitPackedRow6((byte)60, bRle6Buf, bRle6Len);
            } else if (rleTotal < origLen) {
                sumType41Lines += nLines;
                savedBytes41 += origLen - rleTotal;
                emitGraphicsRow((byte)41, rleBuf, rleLen);
            } else {
                // Plain form: start byte, 43, the leading-zero count and payload length, then the
                // len payload bytes; len + 6 covers the largest header.
                sumPrints += nLines;
                byte[] dataPacket = new byte[len + 6];
                dataPacket[0] = Packet.startByte;
                dataPacket[1] = 43; // '+'
                int offset = Packet.writeLengthInt(dataPacket, 2, start);
                offset = Packet.writeLengthInt(dataPacket, offset, len);
                ArrayUtils.copyRange(dataPacket, offset, rowData, start, repeatCount);
                offset += len;
                sendCommand(Packet.fromPrefix(dataPacket, offset));
            }

            // Every copy after the first goes out as a repeat packet.
            nLines--;
            emitEmptyRows(nLines);
        } else {
            sumPrints += nLines;
            switch (printerModel) {
                case 16:
                    byte[] header16 = new byte[len + 6];
                    header16[0] = Packet.startByte;
                    header16[1] = 43; //'+'
                    int offset = Packet.writeLengthInt(header16, 2, start);
                    offset = Packet.writeLengthInt(header16, offset, len);
                    ArrayUtils.copyRange(header16, offset, rowData, start, repeatCount);
                    offset += len;
                    sendCommand(Packet.fromPrefix(header16, offset));
                    nLines--;
                    emitEmptyRows(nLines);
                    break;
                case 303:
                    // Model 303 gets one raster command per copy: bytes 4 and 5 hold repeatCount
                    // low byte first, bytes 6 and 7 hold 1, and the whole trimmed row follows,
                    // leading zeros included.
                    int totalLen = repeatCount + 8;
                    byte[] rasterCommand = new byte[totalLen];
                    rasterCommand[0] = 29; // '\035'
                    rasterCommand[1] = 118; // 'v'
                    rasterCommand[2] = 48; // '0'
                    rasterCommand[3] = 0; // '\0'
                    rasterCommand[4] = (byte)repeatCount;
                    rasterCommand[5] = IntRef.highByte(repeatCount);
                    rasterCommand[6] = 1;
                    rasterCommand[7] = 0; // '\0'
                    ArrayUtils.copyRange(rasterCommand, 8, rowData, 0, repeatCount);
                    for (int i = 0; i < nLines; ++i) {
                        sendBytes(rasterCommand, totalLen);
                    }
                    break;
                default:
                    int rleCount;
                    // Command 33 carries a copy count minus one and the start offset before the
                    // payload, so one packet covers up to 16384 copies and the rest go through
                    // emitEmptyRows. Example: 20000 copies give one 33 for 16384 and 3616 repeats.
                    if (nLines > 16383) {
                        rleCount = 16383;
                        byte[] header1 = new byte[4];
                        offset = Packet.writeLength(header1, 0, (short)rleCount);
                        offset = Packet.writeLength(header1, offset, (short)start);
                        sendCommand(new Packet((byte)33, header1, 0, offset, rowData, start, repeatCount));
                        nLines -= rleCount + 1;
                        emitEmptyRows(nLines);
                    } else if (nLines > 0) {
                        rleCount = nLines - 1;
                        byte[] header2 = new byte[4];
                        offset = Packet.writeLength(header2, 0, (short)rleCount);
                        offset = Packet.writeLength(header2, offset, (short)start);
                        sendCommand(new Packet((byte)33, header2, 0, offset, rowData, start, repeatCount));
                    }
                    break;
            }
        }

        // Repeats duplicate the written row, so it stays the reference for the next delta
        // encoding.
        prevLine = lastLine;
        lastLineLen = repeatCount;
    }

    // Sends a row encoded with byte runs
    private void emitGraphicsRow(byte packType, byte[] data, int dataLen) {
        // Layout: start byte, pack type, the byte count written by writeLengthInt, then the bytes;
        // 8 spare bytes cover the header. A zero length means the encoder gave up, and nothing is
        // sent.
        if (dataLen <= 0) {
            return;
        }
        byte[] packet = new byte[dataLen + 4 + 4];
        int offset = 0;
        packet[offset++] = Packet.startByte;
        packet[offset++] = packType;
        offset = Packet.writeLengthInt(packet, offset, dataLen);
        ArrayUtils.copyRange(packet, offset, data, 0, dataLen);
        offset += dataLen;
        sendCommand(Packet.fromPrefix(packet, offset));
    }

    /**
     * Appends the byte-run form of count copies of val at pos, returning false if the output would
     * pass lineBytes bytes, which rules this packing out for the row. A prefix byte is 192 plus a
     * count of 1 to 63, followed by the value; full blocks of 63 use 255. Example: 130 zero bytes
     * give 255, 0, 255, 0 for 126 and then 196, 0 for 4, six bytes in all.
     */
    private boolean encodeRepeat(byte[] data, IntRef pos, byte val, int count) {
        while (count >= 63) {
            if (pos.index + 2 > lineBytes) {
                return false;
            }
            data[pos.index++] = (byte)255;
            data[pos.index++] = val;
            count -= 63;
        }
        switch (count) {
            case 1: // a single byte above 192 needs a count prefix
                // Written raw, such a value would look like a prefix byte 192 | count.
                if ((val & 255) > 192) {
                    if (pos.index + 2 > lineBytes) {
                        return false;
                    }
                    data[pos.index++] = (byte)193;
                    data[pos.index++] = val;
                    break;
                }
                if (pos.index + 1 > lineBytes) {
                    return false;
                }
                data[pos.index++] = val;
                break;
            case 2: // two equal bytes: a count prefix above 192, else the pair itself
                if (pos.index + 2 > lineBytes) {
                    return false;
                }
                if ((val & 255) > 192) {
                    data[pos.index++] = (byte)194;
                    data[pos.index++] = val;
                } else {
                    data[pos.index++] = val;
                    data[pos.index++] = val;
                }
                break;
            default:
                // A count of 0 writes nothing; 3 to 62 take one prefix byte and the value.
                if (count > 0) {
                    if (pos.index + 2 > lineBytes) {
                        return false;
                    }
                    data[pos.index++] = (byte)(count | 192); // count prefix with the top two bits set
                    data[pos.index++] = val;
                }
                break;
        }
        return true;
    }

    /**
     * Splits src[0..len) into runs of equal bytes and encodes each with encodeRepeat, leading
     * zeros included. Returns the number of bytes written, or 0 when the result would exceed
     * lineBytes, which the caller treats as no candidate.
     */
    private int encodeByteRuns(byte[] src, int len, byte[] dst) {
        if (len <= 0) {
            return 0;
        }
        IntRef pos = new IntRef();
        byte currentVal = src[0];
        int runLen = 1;
        for (int i = 1; i < len; i++) {
            if (src[i] == currentVal) {
                runLen++;
            } else {
                if (!encodeRepeat(dst, pos, currentVal, runLen)) {
                    return 0;
                }
                currentVal = src[i];
                runLen = 1;
            }
        }
        if (!encodeRepeat(dst, pos, currentVal, runLen)) {
            return 0;
        }
        return pos.index;
    }

    /**
     * Adds count rows of dots each to the statistics. maxSfDots tracks the single-row peak and
     * totalDots the sum; lineHistory keeps the last window of rows, so maxLeDots is the highest
     * average over about 3 mm. Example: a 24-slot window of zeros followed by 12 rows of 48 dots
     * gives ringSum 576 and an average of 24.
     */
    private void recordLineStats(int dots, int count) {
        if (maxSfDots < dots) {
            maxSfDots = dots;
        } else if (dots > 0 && (minSfDots == 0 || minSfDots > dots)) {
            minSfDots = dots;
        }
        totalDots += dots * count;

        // When the run fills the whole window, every slot becomes dots and that value is the
        // window average; otherwise each new row replaces the oldest slot.
        if (count >= lineHistory.length) {
            for (int i = 0; i < lineHistory.length; i++) {
                lineHistory[i] = dots;
            }
            ringSum = lineHistory.length * dots;
            if (maxLeDots < dots) {
                maxLeDots = dots;
            }
        } else {
            // The new rows are added to ringSum first, and the loop subtracts each slot it
            // replaces.
            ringSum += dots * count;
            for (int i = 0; i < count; i++) {
                ringSum -= lineHistory[ringIndex];
                lineHistory[ringIndex] = dots;
                ringIndex++;
                if (ringIndex >= lineHistory.length) {
                    ringIndex = 0;
                }
            }
            int avg = ringSum / lineHistory.length;
            if (maxLeDots < avg) {
                maxLeDots = avg;
            }
        }
    }

    private void sendCommand(Packet pkt) {
        // Appends to the current job's buffer; printBitmap must have created it.
        buffer.appendEntry(pkt);
    }

    private void sendBytes(byte[] data, int len) {
        buffer.appendBlock(data, len);
    }

    private void sendCommandPair(byte cmd, byte param) {
        sendCommand(new Packet(cmd, param));
    }

    private void sendCommandShort(byte cmd, short param, boolean big) {
        sendCommand(new Packet(cmd, param, big));
    }

    /**
     * Appends one run of runLen bits as 5-bit codes packed most significant bit first. A code's
     * low four bits index codes5Table and bit 16 is set for runs passed with isWhite true; the run
     * is split greedily, taking the entry at idx while the remaining length reaches it, else
     * moving idx down, straight to runLen - 1 once 12 or fewer remain. The buffer must start
     * zeroed, since codes are ORed in.
     */
    private boolean encodeRun5(byte[] buf, IntRef pos, boolean isWhite, int runLen) {
        if (runLen <= 0) {
            return true;
        }
        // pos.index counts codes, so the byte holding the next code's first bit is index × 5 / 8;
        // 8 codes fill exactly 5 bytes.
        int bytePos = pos.index * 5 / 8;
        int idx = 15;
        while (runLen > 0) {
            short limit = codes5Table[idx];
            if (runLen >= limit) {
                runLen -= limit;
                int val = idx | (isWhite ? 16 : 0);
                pos.index++;
                // Codes × 5 bits must fit lineBytes × 8, so a 38-byte row allows at most 60 codes.
                if (pos.index * 5 > lineBytes << 3) {
                    return false;
                }
                // Cases are the code's 1-based position modulo 8: code 1 takes the top 5 bits of
                // byte 0, code 2 the low 3 bits of byte 0 and the top 2 of byte 1, code 8 the low
                // 5 bits of byte 4.
                switch (pos.index & 7) {
                    case 0:
                        buf[bytePos] = (byte)(val | buf[bytePos]);
                        bytePos++;
                        break;
                    case 1:
                        buf[bytePos] |= (byte)(val << 3);
                        break;
                    case 2:
                        buf[bytePos] |= (byte)(val >>> 2);
                        bytePos++;
                        buf[bytePos] |= (byte)((val & 3) << 6);
                        break;
                    case 3:
                        buf[bytePos] |= (byte)(val << 1);
                        break;
                    case 4:
                        buf[bytePos] |= (byte)(val >>> 4);
                        bytePos++;
                        buf[bytePos] |= (byte)((val & 15) << 4);
                        break;
                    case 5:
                        buf[bytePos] |= (byte)(val >>> 1);
                        bytePos++;
                        buf[bytePos] |= (byte)((val & 1) << 7);
                        break;
                    case 6:
                        buf[bytePos] |= (byte)(val << 2);
                        break;
                    case 7:
                        buf[bytePos] |= (byte)(val >>> 3);
                        bytePos++;
                        buf[bytePos] |= (byte)((val & 7) << 5);
                        break;
                }
            } else {
                idx--;
                if (runLen <= 12) {
                    idx = runLen - 1;
                }
            }
        }
        return true;
    }

    /**
     * Encodes a row as alternating runs of clear and set bits, starting with clear, over lineLen
     * bytes. A row that begins with a set bit writes no first clear run, since a zero-length run
     * emits nothing, and a trailing clear run is left out. Returns the code count, or 0 if the
     * codes would exceed lineBytes.
     */
    private int encodeBitRuns5(byte[] src, int lineLen, byte[] dst) {
        if (lineLen <= 0) {
            return 0;
        }
        IntRef pos = new IntRef();
        int i = 0;
        int mask = 128;
        int runLen = 0;
        boolean isWhite = false;
        while (true) {
            if ((src[i] & mask) != 0) {
                if (isWhite) {
                    runLen++;
                } else {
                    if (!encodeRun5(dst, pos, false, runLen)) {
                        return 0;
                    }
                    isWhite = true;
                    runLen = 1;
                }
            } else if (!isWhite) {
                runLen++;
            } else {
                if (!encodeRun5(dst, pos, true, runLen)) {
                    return 0;
                }
                isWhite = false;
                runLen = 1;
            }
            if (mask == 1) {
                if (++i >= lineLen) {
                    if (isWhite && !encodeRun5(dst, pos, true, runLen)) {
                        return 0;
                    }
                    return pos.index;
                }
                mask = 128;
            } else {
                mask >>>= 1;
            }
        }
    }

    /**
     * Same coding as encodeBitRuns5, applied to where curr differs from prev: set-flag runs mark
     * changed bits and clear runs unchanged ones. Past the shorter row, the longer row's set bits
     * count as changed, as if the shorter were padded with zeros. A trailing unchanged run is left
     * out, so a row equal to prev yields 0 codes, which the caller treats as no candidate.
     */
    private int encodeDeltaRuns5(byte[] prev, int prevLen, byte[] curr, int currLen, byte[] out) {
        IntRef pos = new IntRef();
        int runLen = 0;
        boolean isWhite = false;
        int minLen = Math.min(prevLen, currLen);

        if (minLen > 0) {
            int i = 0;
            int mask = 128;
            while (true) {
                // Compare current bits with previous bits to find changes
                boolean differs = (curr[i] & mask) != (prev[i] & mask);
                if (differs) {
                    if (isWhite) {
                        runLen++;
                    } else {
                        if (!encodeRun5(out, pos, false, runLen)) {
                            return 0;
                        }
                        isWhite = true;
                        runLen = 1;
                    }
                } else {
                    if (!isWhite) {
                        runLen++;
                    } else {
                        if (!encodeRun5(out, pos, true, runLen)) {
                            return 0;
                        }
                        isWhite = false;
                        runLen = 1;
                    }
                }
                if (mask == 1) {
                    i++;
                    if (i >= minLen) {
                        break;
                    }
                    mask = 128;
                } else {
                    mask >>>= 1;
                }
            }
        }

        // Past the shorter line, each set bit of the longer line counts as changed
        if (prevLen != currLen) {
            int longerLen;
            byte[] longerData;
            if (prevLen < currLen) {
                longerLen = currLen;
                longerData = curr;
            } else {
                longerLen = prevLen;
                longerData = prev;
            }
            int i = minLen;
            int mask = 128;
            while (true) {
                if ((longerData[i] & mask) != 0) {
                    if (isWhite) {
                        runLen++;
                    } else {
                        if (!encodeRun5(out, pos, false, runLen)) {
                            return 0;
                        }
                        isWhite = true;
                        runLen = 1;
                    }
                } else {
                    if (!isWhite) {
                        runLen++;
                    } else {
                        if (!encodeRun5(out, pos, true, runLen)) {
                            return 0;
                        }
                        isWhite = false;
                        runLen = 1;
                    }
                }
                if (mask == 1) {
                    i++;
                    if (i >= longerLen) {
                        break;
                    }
                    mask = 128;
                } else {
                    mask >>>= 1;
                }
            }
        }

        if (isWhite && !encodeRun5(out, pos, true, runLen)) {
            return 0;
        }
        return pos.index;
    }

    /**
     * Layout: start byte, type, the code count rather than a byte count, then the codes in (len ×
     * 5 + 7) / 8 bytes; 20 codes take 13 bytes.
     */
    private void emitPackedRow5(byte packType, byte[] data, int len) {
        if (len <= 0) {
            return;
        }
        int dataLen = (len * 5 + 7) / 8;
        byte[] packet = new byte[dataLen + 4 + 4];
        int offset = 0;
        packet[offset++] = Packet.startByte;
        packet[offset++] = packType;
        offset = Packet.writeLengthInt(packet, offset, len);
        ArrayUtils.copyRange(packet, offset, data, 0, dataLen);
        offset += dataLen;
        sendCommand(Packet.fromPrefix(packet, offset));
    }

    /**
     * 6-bit counterpart of encodeRun5: the low five bits index codes6Table from 31 downward,
     * jumping to count - 1 once 20 or fewer remain, and bit 32 flags runs passed with isWhite
     * true. Four codes fill three bytes: case 1 takes a byte's top 6 bits, case 2 its low 2 and
     * the next byte's top 4, case 3 the low 4 and next top 2, case 0 the low 6.
     */
    private boolean encodeRun6(byte[] data, IntRef pos, boolean isWhite, int count) {
        if (count <= 0) {
            return true;
        }
        int byteIdx = pos.index * 6 / 8;
        int code = 31;

        while (count > 0) {
            if (count >= codes6Table[code]) {
                count -= codes6Table[code];
                int val = code | (isWhite ? 32 : 0);

                pos.index++;
                // Codes × 6 bits must fit lineBytes × 8, so a 38-byte row allows at most 50 codes.
                if (pos.index * 6 > lineBytes << 3) {
                    return false;
                }

                switch (pos.index & 3) {
                    case 0:
                        data[byteIdx] = (byte)(val | data[byteIdx]);
                        byteIdx++;
                        break;
                    case 1:
                        data[byteIdx] |= (byte)(val << 2);
                        break;
                    case 2:
                        data[byteIdx] |= (byte)(val >>> 4);
                        byteIdx++;
                        data[byteIdx] |= (byte)((val & 15) << 4);
                        break;
                    case 3:
                        data[byteIdx] |= (byte)(val >>> 2);
                        byteIdx++;
                        data[byteIdx] |= (byte)((val & 3) << 6);
                        break;
                }
            } else {
                code--;
                if (count <= 20) {
                    code = count - 1;
                }
            }
        }
        return true;
    }

    /**
     * 6-bit version of encodeBitRuns5. The parameter lineBytes shadows the field: here it is the
     * trimmed row length to scan, while encodeRun6 still checks capacity against the field.
     */
    private int encodeBitRuns6(byte[] data, int lineBytes, byte[] out) {
        if (lineBytes <= 0) {
            return 0;
        }
        IntRef pos = new IntRef();
        int i = 0;
        int mask = 128;
        int runLen = 0;
        boolean isWhite = false;

        while (true) {
            boolean isBlack = (data[i] & mask) != 0;
            if (isBlack) {
                if (isWhite) {
                    runLen++;
                } else {
                    if (!encodeRun6(out, pos, false, runLen)) return 0;
                    isWhite = true;
                    runLen = 1;
                }
            } else {
                if (!isWhite) {
                    runLen++;
                } else {
                    if (!encodeRun6(out, pos, true, runLen)) return 0;
                    isWhite = false;
                    runLen = 1;
                }
            }

            if (mask == 1) {
                if (++i < lineBytes) {
                    mask = 128;
                } else {
                    // At the row end a pending set-bit run is written; if that fails the loop
                    // exits and 0 is returned.
                    if (!isWhite || encodeRun6(out, pos, true, runLen)) {
                        return pos.index;
                    }
                    break;
                }
            } else {
                mask >>>= 1;
            }
        }
        return 0;
    }

    /**
     * 6-bit version of encodeDeltaRuns5, with the same handling of unequal lengths and trailing
     * unchanged bits.
     */
    private int encodeDeltaRuns6(byte[] prev, int prevLen, byte[] curr, int currLen, byte[] out) {
        IntRef pos = new IntRef();
        int runLen = 0;
        boolean isWhite = false;
        int minLen = Math.min(prevLen, currLen);
        int i = 0;

        // Compare current bits with previous bits to find changes
        if (minLen > 0) {
            int mask = 128;
            while (true) {
                boolean differs = (curr[i] & mask) != (prev[i] & mask);
                if (differs) {
                    if (isWhite) {
                        runLen++;
                    } else {
                        if (!encodeRun6(out, pos, false, runLen)) {
                            return 0;
                        }
                        isWhite = true;
                        runLen = 1;
                    }
                } else {
                    if (isWhite) {
                        if (!encodeRun6(out, pos, true, runLen)) {
                            return 0;
                        }
                        isWhite = false;
                        runLen = 1;
                    } else {
                        runLen++;
                    }
                }
                if (mask == 1) {
                    i++;
                    if (i >= minLen) {
                        break;
                    }
                    mask = 128;
                } else {
                    mask >>>= 1;
                }
            }
        }

        // Past the shorter line, each set bit of the longer line counts as changed
        if (prevLen != currLen) {
            int longerLen;
            byte[] longerData;
            if (prevLen < currLen) {
                longerData = curr;
                longerLen = currLen;
            } else {
                longerData = prev;
                longerLen = prevLen;
            }
            int remStart = minLen;
            int mask = 128;
            while (true) {
                boolean isBlack = (longerData[remStart] & mask) != 0;
                if (isBlack) {
                    if (isWhite) {
                        runLen++;
                    } else {
                        if (!encodeRun6(out, pos, false, runLen)) {
                            return 0;
                        }
                        isWhite = true;
                        runLen = 1;
                    }
                } else {
                    if (isWhite) {
                        if (!encodeRun6(out, pos, true, runLen)) {
                            return 0;
                        }
                        isWhite = false;
                        runLen = 1;
                    } else {
                        runLen++;
                    }
                }
                if (mask == 1) {
                    remStart++;
                    if (remStart >= longerLen) {
                        break;
                    }
                    mask = 128;
                } else {
                    mask >>>= 1;
                }
            }
        }

        if (isWhite && !encodeRun6(out, pos, true, runLen)) {
            return 0;
        }

        return pos.index;
    }

    /**
     * Same layout as emitPackedRow5 with (len × 6 + 7) / 8 bytes of codes: 20 codes take 15 bytes.
     */
    private void emitPackedRow6(byte packType, byte[] data, int len) {
        if (len <= 0) return;
        int dataLen = (len * 6 + 7) / 8;
        byte[] packet = new byte[dataLen + 4 + 4];

        int offset = 0;
        packet[offset++] = Packet.startByte;
        packet[offset++] = packType;
        offset = Packet.writeLengthInt(packet, offset, len);
        ArrayUtils.copyRange(packet, offset, data, 0, dataLen);
        offset += dataLen;
        sendCommand(Packet.fromPrefix(packet, offset));
    }

    /**
     * Sends count further copies of the row just written as command 46 packets, each carrying a
     * copy count minus one, so a full packet covers batch + 1 copies. Model 16 uses batches of
     * 191, below the 192 at which the size estimates assume a two-byte length. Model 303 sends
     * nothing here, since flushPendingLines already sent each copy. Example for model 16: 400
     * copies give two packets of 192 and a last one holding 15 for 16.
     */
    private void emitEmptyRows(int count) {
        if (count <= 0) return;
        sumRepeats += count;
        byte[] header = {Packet.startByte, 46, 0, 0};
        int batchSize = 16383;
        switch (printerModel) {
            case 16:
                batchSize = 191;
                break;
            case 303:
                return;
            default:
                break;
        }
        while (count > batchSize) {
            Packet.writeLength(header, 2, (short)batchSize);
            sendCommand(Packet.of(header));
            count -= batchSize + 1;
        }
        if (count > 0) {
            int r = count - 1;
            // The last packet is cut to the bytes writeLength reports as used.
            int len = Packet.writeLength(header, 2, (short)r);
            sendCommand(Packet.fromPrefix(header, len));
        }
    }

}
