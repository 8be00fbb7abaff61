package com.syrovia.ble;

/**
 * 蓝牙帮助类
 */
public abstract class BluetoothHelper {
    /**
     * 始终返回解析失败
     *
     * @param features 芯片型号的特征码
     * @param info 打印机信息
     */
    public static int parseResult(String features, BluetoothUtils.DeviceInfo info) {
        return BluetoothUtils.ParseStatus.FAILED;
    }

    private static BluetoothHelper instance;
}
