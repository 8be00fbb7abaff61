/*
 * Short link whose query encodes a check value and a type, used to test device addresses. create
 * decodes a five-character query. Its first three characters map to 6-bit indexes, and the last
 * two must be digits and become the prefix. isValid then requires an address of at least 10
 * characters whose StringUtils.cut(address, 2) equals the prefix ignoring case. The DPI parsed
 * from the address must equal the type, and the address's LinkBase checksum must equal the check
 * value.
 */
package com.syrovia.link;

import android.text.TextUtils;

import com.syrovia.barcode.BarcodeWriter;
import com.syrovia.ble.BluetoothUtils;
import com.syrovia.common.StringUtils;

/**
 * 基于Checksum的短链接
 */
public final class CheckedLink extends LinkBase {
    // 类型编号对应的DPI值
    public static final int[] SUBTYPE_TABLE = {};
    private String prefix;
    private int checkType;
    private int checkValue;

    private CheckedLink(String full, String param, String query, String anchor,
                        String address, String prefix, int region, int type, int check) {
        super(full, param, query, anchor, address);
        this.prefix = prefix;
        this.checkType = type;
        this.checkValue = check;
    }

    public final boolean isValid(String address) {
        if (TextUtils.isEmpty(address)) {
            return false;
        }
        if (address.length() < 10) {
            return false;
        }
        if (!StringUtils.cut(address, 2).equalsIgnoreCase(prefix)) {
            return false;
        }
        BluetoothUtils.DeviceInfo deviceInfo = new BluetoothUtils.DeviceInfo();
        if (BluetoothUtils.parseName(address, deviceInfo) == BluetoothUtils.ParseStatus.FAILED) {
            return false;
        }
        if (checkType != deviceInfo.printerDpi) {
            return false;
        }
        return LinkBase.checksum(address) == checkValue;
    }

    protected static CheckedLink create(String full, String param, String query, String anchor,
                                        String address) {
        int p = query.length();
        if (p != 5) {
            return null;
        }
        // p becomes 3, so str is query characters 3 and 4.
        p -= 2;
        String str = query.substring(p, p + 2);
        if (!TextUtils.isDigitsOnly(str)) {
            return null;
        }
        int i1 = BarcodeWriter.EncodeOptions.charToIndex(query.charAt(0));
        if (i1 < 0 || i1 >= 64) {
            return null;
        }
        int i2 = BarcodeWriter.EncodeOptions.charToIndex(query.charAt(1));
        if (i2 < 0 || i2 >= 64) {
            return null;
        }
        int i3 = BarcodeWriter.EncodeOptions.charToIndex(query.charAt(2));
        if (i3 < 0 || i3 >= 64) {
            return null;
        }
        // The check value puts i3 in the low 6 bits and the top three bits of i2 above it. E.g. i2
        // = 45 (binary 101101) and i3 = 10 give check 5 << 6 | 10 = 330, and raw type 5.
        int check = (i3 | (((i2 >>> 3) << 6))) & 0xFFFF;
        int type = (i2 & 0x7);
        if (type < 5) {
            type = SUBTYPE_TABLE[type];
        }
        return new CheckedLink(full, param, query, anchor, address, str, i1, type, check);
    }
}
