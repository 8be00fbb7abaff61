package com.syrovia.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.text.TextUtils;

import com.syrovia.barcode.BarcodeWriter;
import com.syrovia.printer.PrinterDefaults;

/**
 * 蓝牙设备名称与地址的工具
 */
public final class BluetoothUtils {

    public static final class ParseStatus {
        public static final int OK = 1;
        public static final int FAILED = 2;
    }

    public static final class DeviceInfo {
        public short model;
        public int printerDpi;
        public int dpi;
        public int printableWidth;

        public DeviceInfo() {
        }
    }

    /**
     * 解析打印机名称"型号-序号"，型号和序号都不能为空
     *
     * @param name 蓝牙名称
     * @param out  解析得到的打印机信息
     */
    public static int parseName(String name, DeviceInfo out) {
        if (TextUtils.isEmpty(name)) return ParseStatus.FAILED;
        int dash = name.indexOf('-');
        if (dash <= 0 || dash >= name.length() - 1) return ParseStatus.FAILED;
        out.printerDpi = out.dpi = BarcodeWriter.getResourceInt(PrinterDefaults.Key.DPI, 203);
        out.printableWidth = BarcodeWriter.getResourceInt(PrinterDefaults.Key.WIDTH, 384);
        return ParseStatus.OK;
    }

    public static String getAddress(BluetoothDevice device) {
        return device == null ? null : device.getAddress();
    }

    public static String formatAddress(BluetoothDevice device) {
        return getAddress(device);
    }

    public static void closeSocket(BluetoothSocket socket) {
        try {
            socket.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
