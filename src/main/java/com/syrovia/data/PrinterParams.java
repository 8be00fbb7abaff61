/*
 * Supplies printer parameters for an address by cloning one static default and overwriting its
 * address, address type, name and DPI. The default reads DPI and width from resource values, with
 * 203 and 384 as fallbacks.
 */
package com.syrovia.data;

import com.syrovia.barcode.BarcodeWriter;
import com.syrovia.ble.BluetoothUtils;
import com.syrovia.printer.IDzPrinter;
import com.syrovia.printer.IDzPrinter2;
import com.syrovia.printer.PrinterDefaults;

/**
 * 创建PrinterParam对象
 */
public final class PrinterParams {
    private static int[] splitTable = {2, 3, 0};
    private static int[] emptyTable = {};
    private static int[] flagTable = {17, 1};
    private static IDzPrinter2.PrinterParam defaultParam = new IDzPrinter2.PrinterParam(
            2,
            "",
            "2.0",
            "",
            "",
            0,
            BarcodeWriter.getResourceInt(PrinterDefaults.Key.DPI, 203),
            BarcodeWriter.getResourceInt(PrinterDefaults.Key.WIDTH, 384),
            5,
            15,
            5,
            2,
            5,
            2,
            300,
            0,
            15,
            17,
            splitTable,
            emptyTable,
            flagTable,
            "",
            "",
            "",
            0,
            0,
            0,
            0,
            0
    );

    /**
     * 根据一个打印机地址对象生成默认的参数
     *
     * @return 默认参数
     */
    public static IDzPrinter2.PrinterParam fromAddress(final IDzPrinter.PrinterAddress address) {
        // Each call starts from a clone, so the assignments below leave the static default as it
        // was for the next call.
        IDzPrinter2.PrinterParam param = defaultParam.clone();
        // adjust info
        if (address != null) {
            param.deviceAddress = address.macAddress;
            param.deviceAddrType = IDzPrinter.AddressType.value(address.addressType);
            param.deviceName = address.shownName;
            final BluetoothUtils.DeviceInfo info = new BluetoothUtils.DeviceInfo();
            BluetoothUtils.parseName(param.deviceName, info);
            param.printerDPI = info.printerDpi;
        }
        // For a null address, the clone keeps the default address fields and the default DPI.
        return param;
    }
}
