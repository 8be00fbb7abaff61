/*
 * Builds and parses framed protocol packets. A packet is a type byte plus a payload. encode frames
 * it as start byte, type, a one- or two-byte length, payload and a one-byte checksum, while type 0
 * means raw bytes sent unframed. parse reverses this: it returns null until enough bytes have
 * arrived and throws on a wrong first byte or a checksum mismatch. The marker bytes and the
 * checksum switch are static and shared, so changing them affects all later encode and parse
 * calls. PacketReader walks a payload with a cursor and yields zero or empty values instead of
 * failing when bytes run out.
 */
package com.syrovia.data;

import com.syrovia.common.ByteUtils;
import com.syrovia.common.IntRef;
import com.syrovia.common.StringUtils;

import java.io.InvalidObjectException;
import java.util.Arrays;

import lombok.SneakyThrows;

public final class Packet {
    public final byte type;
    public final byte[] payload;

    /**
     * When true, encode writes the fixed byte 0x88 in place of the checksum; parse accepts 0x88 in
     * that slot whatever this flag holds.
     */
    public static boolean checksumDisabled = false;

    /**
     * start byte
     */
    public static byte startByte = (byte) 0x1F;

    /**
     * protocol byte
     */
    public static byte protocolByte = (byte) 0x1F;

    /**
     * reset All bytes to default value
     */
    public static void resetMarkers() {
        startByte = (byte) 0x1F;
        protocolByte = (byte) 0x1F;
    }

    /**
     * set All bytes to alternative value
     */
    public static void useAltMarkers() {
        startByte = (byte) 0xAA;
        protocolByte = (byte) 0xBB;
    }

    /**
     * check if start byte is set to default value
     * @return true or false
     */
    public static boolean hasDefaultMarkers() {
        // Only startByte is compared; protocolByte is not looked at.
        return startByte == (byte) 0x1F;
    }

    /**
     * 将数据转换为一个包
     *
     * @param data 数据
     * @param len  数据的有效长度
     * @return 包
     */
    @SneakyThrows
    public static Packet parse(byte[] data, int pos, int len) {
        // A wrong first byte throws rather than returning null, so the buffer must begin exactly
        // at a frame start.
        if (data[0] != protocolByte) {
            throw new InvalidObjectException("Package should start with 0x" + IntRef.toHex(protocolByte));
        }
        // Null means the frame is still incomplete. The shortest frame is 4 bytes: marker, type,
        // length and checksum, with an empty payload.
        if (len < 4) {
            return null;
        } else if ((0xFF & data[2]) >= 0xC0) {
            if (len < 5) {
                return null;
            }
            // E.g. the bytes C1 2C give size 0x012C = 300, so the complete frame needs 5 + 300 =
            // 305 bytes.
            int size = IntRef.toWord(data[3], (byte) (data[2] & ~0xC0));
            if (len < 5 + size) {
                return null;
            }
            // The stored checksum is the complement of the sum over type, length and payload.
            // Adding it back makes that low byte 0xFF, so checksum over the range including it
            // returns 0 for a valid frame.
            if (data[size + 4] != (byte) 0x88 && checksum(data, 1, size + 5) != 0) {
                throw new InvalidObjectException("Package CRC error!");
            }
            // A zero length returns the shared empty payload instead of allocating an array.
            if (size <= 0) {
                return new Packet(data[1]);
            } else {
                return new Packet(data[1], Arrays.copyOfRange(data, 4, size + 4));
            }
        } else {
            // Below 0xC0 the length byte is the payload size itself; e.g. 1F 10 01 05 E9 is type
            // 0x10 with payload 05, where E9 = ~(0x10 + 0x01 + 0x05).
            int size = 0xFF & data[2];
            if (len < 4 + size) {
                return null;
            }
            if (data[size + 3] != (byte) 0x88 && checksum(data, 1, size + 4) != 0) {
                throw new InvalidObjectException("Package CRC error!");
            }
            if (size <= 0) {
                return new Packet(data[1]);
            } else {
                return new Packet(data[1], Arrays.copyOfRange(data, 3, size + 3));
            }
        }
    }

    /**
     * 将一个字节数组封装为一个包
     *
     * @param data 字节数组
     * @return 包
     */
    public static Packet of(byte... data) {
        // Type 0 marks raw data: encode returns this payload array itself, and encodedLength is
        // its plain length.
        return new Packet((byte) 0, data);
    }

    public Packet(byte type) {
        this.type = type;
        this.payload = EMPTY_BYTES;
    }


    public Packet(byte type, byte[] payload) {
        this.type = type;
        // A null payload is replaced by the shared empty array, so payload is never null after
        // this constructor.
        this.payload = payload == null ? EMPTY_BYTES : payload;
    }


    public Packet(byte type, byte[] payload1, int payload1Pos, int payload1Len,
                  byte[] payload2, int payload2Pos, int payload2Len) {
        this.type = type;

        int len = payload2Len - payload2Pos + payload1Len;
        payload = new byte[len];
        ByteUtils.copy(payload, 0, payload1, payload1Pos, payload1Pos + payload1Len);
        ByteUtils.copy(payload, payload1Len, payload2, payload2Pos, payload2Len);
    }


    public Packet(byte type, byte b) {
        this.type = type;
        payload = new byte[1];
        payload[0] = b;
    }


    public Packet(byte type, byte b1, byte b2) {
        this.type = type;
        payload = new byte[2];
        payload[0] = b1;
        payload[1] = b2;
    }


    public Packet(byte type, byte b1, byte b2, byte b3) {
        this.type = type;
        payload = new byte[3];
        payload[0] = b1;
        payload[1] = b2;
        payload[2] = b3;
    }


    public Packet(byte type, short s) {
        this(type, s, false);
    }


    /**
     * The compact form matches the frame length encoding. Values below 0xC0 take one byte; larger
     * ones take two, with the top two bits of the first byte set. E.g. 100 becomes 64, and 300
     * becomes C1 2C.
     */
    public Packet(byte type, short s, boolean compact) {
        this.type = type;
        if (compact) {
            if (s >= 0xC0) {
                payload = new byte[2];
                payload[0] = (byte) (0xC0 | (s >>> 8));
                payload[1] = (byte) s;
            } else {
                payload = new byte[1];
                payload[0] = (byte) s;
            }
        } else {
            // The non-compact form is two bytes, high byte first; e.g. 300 becomes 01 2C.
            payload = new byte[2];
            payload[0] = (byte) (s >>> 8);
            payload[1] = (byte) s;
        }
    }

    /**
     * 获取payload的校验和
     *
     * @param data  数据
     * @param start 起始位置
     * @param end   结束位置
     * @return 校验和
     */
    private static byte checksum(byte[] data, int start, int end) {
        // Bytes are summed as unsigned values, and the low byte of the complement is returned; an
        // empty range gives ~0, which is 0xFF.
        int crc = 0;
        for (int i = start; i < end; i++) {
            crc += (data[i] & 0xFF);
        }
        return (byte) (~crc);
    }


    public int encodedLength() {
        int len = payload.length;
        if (type == 0) {
            return len;
        }
        // The two-byte length form adds one header byte; e.g. a 200-byte payload encodes to 205
        // bytes and a 10-byte payload to 14.
        if (len >= 0xC0) {
            return len + 5;// start, type, length(2), checksum
        }
        return len + 4;
    }

    /**
     * 将一个包按规则编码转换为字节数组
     *
     * @return 字节数组
     */
    public byte[] encode() {
        // Raw packets return the payload array itself, not a copy, so writing into the result
        // changes the packet.
        if (type == 0) {
            return payload;
        }
        byte[] data = new byte[encodedLength()];
        data[0] = startByte;
        data[1] = type;
        byte[] content = payload;
        int len = content.length;
        if (len >= 0xC0) {
            // E.g. length 300 (0x12C) writes C1 2C; lengths up to 0x3FFF fit in the 14 bits left
            // beside the two flag bits.
            data[2] = (byte) (0xC0 | (len >>> 8));
            data[3] = (byte) len;
            ByteUtils.copy(data, 4, content, 0, len);
            if (checksumDisabled) {
                data[len + 4] = (byte) 0x88;
            } else {
                // The checksum covers type, length bytes and payload, but not the start byte.
                data[len + 4] = checksum(data, 1, len + 4);
            }
        } else {
            data[2] = (byte) len;
            ByteUtils.copy(data, 3, content, 0, len);
            if (checksumDisabled) {
                data[len + 3] = (byte) 0x88;
            } else {
                data[len + 3] = checksum(data, 1, len + 3);
            }
        }
        return data;
    }

    /**
     * 将字节数组转换为一个有效的字符串
     *
     * @return 字符串
     */
    @Override
    public String toString() {
        // Formats the encoded frame, so a raw packet shows its payload bytes unchanged.
        return ByteUtils.format(encode(), ByteUtils.Format.HEX);
    }

    /**
     * 写入长度，小于0xC0时占1个字节，否则占2个字节（首字节高两位置1）
     *
     * @param data   将数据转换进来的byte[]
     * @param offset 写入的起始位置
     * @param length 需要转换的内容
     * @return 写入后的下一个位置
     */
    public static int writeLength(byte[] data, int offset, short length) {
        if (length >= 0xC0) {
            data[offset] = (byte) (0xC0 | (length >>> 8));
            data[offset + 1] = (byte) length;
            return offset + 2;
        }
        data[offset] = (byte) length;
        return offset + 1;
    }

    /**
     * @param data   将数据转换进来的byte[]
     * @param offset 写入的起始位置
     * @param length 需要转换的内容
     * @return 写入后的下一个位置
     */
    public static int writeLengthInt(byte[] data, int offset, int length) {
        // The int is cut to a short before the length test, so values above 32767 wrap; e.g. 40000
        // becomes -25536 and is written as one byte.
        return writeLength(data, offset, (short) length);
    }

    /**
     * 根据byte数组生成一个Packet对象
     * @param data byte数组
     * @param length 长度
     * @return Packet
     */
    public static Packet fromPrefix(byte[] data, int length) {
        // When length equals the array size, the array itself is wrapped; otherwise the first
        // length bytes are copied. Either way the result is a raw type-0 packet.
        if (length == data.length) {
            return of(data);
        }
        byte[] prefix = new byte[length];
        ByteUtils.copy(prefix, 0, data, 0, length);
        return of(prefix);
    }

    /**
     * 包的读取器
     */
    public final class PacketReader {
        /**
         * Always the enclosing packet; position below is the index of the next unread payload byte
         * and only moves forward.
         */
        private Packet packet;

        private int position;

        public PacketReader() {
            this.packet = Packet.this;
            this.position = 0;
        }

        public final int remaining() {
            return packet.payload.length - position;
        }

        public final String readString() {
            return readStringAs(null);
        }

        /**
         * 读取编码为csn的字符串
         *
         * @param csn 字符编码
         * @return 读取的字符串
         */
        public final String readStringAs(String csn) {
            // Returns an empty string rather than null, both when nothing is left and when
            // decoding yields null.
            if (remaining() <= 0) {
                return "";
            }
            // The decoder advances the offset through the IntRef, and the cursor takes whatever
            // value it leaves, so the next read starts after the string.
            IntRef off = new IntRef(position);
            String s = StringUtils.decode(packet.payload, off, packet.payload.length, csn);
            position = off.value;
            return s == null ? "" : s;
        }

        public final byte[] readRemaining() {
            return readBytes(remaining());
        }

        public final byte[] readBytes(int num) {
            // Asking for more than remains returns null and leaves the position unchanged;
            // readRemaining asks for exactly what remains, so it never gets null.
            if (num > remaining()) {
                return null;
            }
            byte[] data = new byte[num];
            for (int i = 0; i < num; i++) {
                data[i] = packet.payload[position + i];
            }
            position += num;
            return data;
        }

        /**
         * Returns every remaining byte as a value from 0 to 255 and moves the cursor to the end.
         */
        public final int[] readUnsignedBytes() {
            int num = remaining();
            if (num > remaining()) {
                return null;
            }
            int[] data = new int[num];
            for (int i = 0; i < num; i++) {
                data[i] = 0xFF & packet.payload[position + i];
            }
            position += num;
            return data;
        }

        /**
         * 从字节数组中读取一个字节
         *
         * @return 对应的字节
         */
        public final byte readByte() {
            // Past the end this returns 0 without moving, so a 0 can be either a real zero byte or
            // no data.
            byte value = 0;
            if (position < packet.payload.length) {
                value = packet.payload[position++];
            }
            return value;
        }

        /**
         * 从字节数组中读取一个short数据
         *
         * @return 对应的short值
         */
        public final short readShort() {
            short value = 0;
            // Reads two bytes high byte first; with one byte left, that byte is returned unsigned.
            // E.g. 01 2C gives 300, and a lone FF gives 255.
            if (position + 2 <= packet.payload.length) {
                value = (short) IntRef.toWord(packet.payload[position + 1], packet.payload[position]);
                position += 2;
            } else if (position < packet.payload.length) {
                value = (short) (0xFF & packet.payload[position++]);
            }
            return value;
        }

        /**
         * 从字节数组中读取一个short数据，
         * 如果第一个字节小于0xC0，short占用一个字节; 否则short占用两个字节。
         *
         * @return 对应的short值
         */
        public final short readCompactShort() {
            short value = 0;
            if (position < packet.payload.length) {
                value = (short) (0xFF & packet.payload[position]);
                // A flagged first byte with only one byte left is returned as its raw value (e.g.
                // 0xC1 gives 193), and only that byte is consumed.
                if (value >= 0xC0 && position + 2 <= packet.payload.length) {
                    value = (short) IntRef.toWord(packet.payload[position + 1], (byte) (value & ~0xC0));
                    position += 2;
                } else {
                    position += 1;
                }
            }
            return value;
        }

        /**
         * 从字节数组中读取一个int数据
         *
         * @return 对应的int值
         */
        public final int readInt() {
            int value = 0;
            // With fewer than four bytes remaining, this returns 0 and does not move; otherwise it
            // reads high byte first, e.g. 00 00 01 2C gives 300.
            if (position + 4 <= packet.payload.length) {
                value = 0;
                value |= (0xFF & packet.payload[position + 0]) << 24;
                value |= (0xFF & packet.payload[position + 1]) << 16;
                value |= (0xFF & packet.payload[position + 2]) << 8;
                value |= 0xFF & packet.payload[position + 3];
                position += 4;
            }
            return value;
        }
    }

    /**
     * Shared by every empty packet, so all zero-length payloads built here are this one array.
     */
    private static byte[] EMPTY_BYTES = new byte[0];
}
