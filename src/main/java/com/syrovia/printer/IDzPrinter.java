/*
 * Declares the printer contract for finding, connecting to and printing on a printer, together
 * with the value types it passes around: state and progress enums, an immutable address record, a
 * mutable info record and a Factory of static helpers. Factory accepts a device name only when
 * BluetoothUtils.parseName does not report FAILED. It can also require the model before the first
 * dash to appear in a comma-separated list. Factory also holds the process-wide autoDisconnect
 * switch.
 */
package com.syrovia.printer;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;

import com.syrovia.ble.BluetoothUtils;

import java.util.List;

/**
 * 打印机接口：查找、连接、打印
 */
public interface IDzPrinter {

    enum PrinterState {
        Disconnected, Connecting, Connected, Connected2
    }

    enum GeneralProgress {
        Start, Info, Success, Cancelled
    }

    enum PrintProgress {
        Success, Failed
    }

    enum ProgressInfo {
    }

    enum AddressType {
        SPP, BLE, DUAL;

        public static int value(AddressType type) {
            // Maps a type to its ordinal, so SPP gives 0, BLE 1 and DUAL 2; null also gives 0 and
            // cannot be told apart from SPP.
            return type == null ? 0 : type.ordinal();
        }
    }

    /**
     * All three fields are final and set once in the constructor, and none is checked for null.
     */
    final class PrinterAddress {
        public final String shownName;
        public final String macAddress;
        public final AddressType addressType;

        public PrinterAddress(String shownName, String macAddress, AddressType addressType) {
            this.shownName = shownName;
            this.macAddress = macAddress;
            this.addressType = addressType;
        }
    }

    class PrinterInfo {
        public String deviceName;
        public String deviceAddress;
        public int deviceAddrType;
        public String deviceVersion;
        public String softwareVersion;
        public int deviceWidth;
        public int deviceType;
        public int deviceDPI;
        public String manufacturer;
        public String seriesName;
        public String devIntName;
        public int hardwareFlags;
        public int softwareFlags;
        public int mcuId;
    }

    final class Factory {
        /**
         * Volatile so a change made through enableAutoDisconnect on one thread is seen by reads on
         * any other; it starts as true.
         */
        static volatile boolean autoDisconnect = true;

        /**
         * 名称可以解析为打印机名称（型号-序号），且型号在逗号分隔的型号列表中（忽略大小写）
         */
        public static boolean isPrinterSupported(String name, String models) {
            if (!isPrinterSupported(name)) return false;
            if (TextUtils.isEmpty(models)) return true;
            // The model is the text before the first dash, trimmed. For example, name "P1-0042"
            // with models "x2, p1" gives "P1", which equals " p1" once that is trimmed and case is
            // ignored, so the result is true.
            String model = name.substring(0, name.indexOf('-')).trim();
            for (String m : models.split(",")) {
                if (model.equalsIgnoreCase(m.trim())) return true;
            }
            return false;
        }

        public static boolean isPrinterSupported(String name) {
            return BluetoothUtils.parseName(name, new BluetoothUtils.DeviceInfo()) != BluetoothUtils.ParseStatus.FAILED;
        }

        /**
         * 打开打印机的Activity销毁时是否自动关闭打印机
         */
        public static void enableAutoDisconnect(boolean enable) {
            autoDisconnect = enable;
        }
    }

    /** 已配对的打印机，名称为空时返回全部，否则返回名称以其开头的打印机（忽略大小写） */
    List<PrinterAddress> getAllPrinters(String name);

    boolean startDiscovery();

    void cancelDiscovery();

    /** 异步连接名称或MAC地址对应的打印机 */
    boolean connect(String nameOrMac, boolean preferBle);

    void disconnect();

    PrinterState getPrinterState();

    PrinterInfo getPrinterInfo();

    /** 异步打印，结果通过打印进度回调 */
    boolean print(Bitmap bitmap, Bundle params);

    void cancel();

    void setClientType(short type);
}
