/*
 * Connects callers that speak in JSON objects to the printer SDK held in mApi: each public method
 * unpacks its parameters, calls the SDK and usually wraps the outcome with getResult as
 * {statusCode, code, resultInfo}. One shared instance from getInstance owns the SDK object and the
 * stored discovery, open and print callbacks, and the single SDK callback made in the constructor
 * routes state, discovery and print-progress events to whichever callback is stored at that
 * moment. Discovery clears two device maps, starts a timeout timer and a batch timer, collects
 * found devices into the maps, and ends on timeout, stop, cancel or completion. Printing runs
 * startJob, then drawing calls, then commitJob, which either returns preview pages at once or
 * sends the job and reports through the print callback. Static helpers turn bitmaps into data URLs
 * and back, build device and result JSON, and check or request Bluetooth and location permissions.
 */
package com.syrovia.lpapi.uniplugin;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syrovia.lpapi.LPAPI;
import com.syrovia.printer.IDzPrinter;

import io.dcloud.common.core.permission.PermissionControler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class LPAPIBridge {
    private static final String TAG = LPAPIBridge.class.getName();

    // 权限请求
    public static final int REQUEST_CODE_PERMISSION = 0x9998;

    /**
     * Keys read from the JSON parameter objects. With fastjson a missing key gives null from
     * getString, getInteger, getDouble and getBoolean, but 0 or false from getIntValue and
     * getDoubleValue, so the methods below use the boxed forms where "missing" must differ from
     * zero.
     */
    private static final String PARAMS_NAME = "name";
    private static final String PARAMS_ADDRESS_TYPE = "addressType";
    private static final String PARAMS_MAC_ADDRESS = "macAddress";

    private static final String PARAMS_WIDTH = "width";
    private static final String PARAMS_HEIGHT = "height";
    private static final String PARAMS_ORIENTATION = "orientation";
    private static final String PARAMS_TEXT = "text";
    private static final String PARAMS_TEXT_HEIGHT = "textHeight";
    private static final String PARAMS_FONT_HEIGHT = "fontHeight";
    private static final String PARAMS_FONT_STYLE = "fontStyle";
    private static final String PARAMS_LINE_SPACE = "lineSpace";
    private static final String PARAMS_FONT_NAME = "fontName";
    private static final String PARAMS_X = "x";
    private static final String PARAMS_Y = "y";
    private static final String PARAMS_FILL = "fill";
    private static final String PARAMS_RADIUS = "radius";
    private static final String PARAMS_CORNER_WIDTH = "cornerWidth";
    private static final String PARAMS_CORNER_HEIGHT = "cornerHeight";
    private static final String PARAMS_COLOR = "color";
    private static final String PARAMS_VALUE = "value";
    private static final String PARAMS_TYPE = "type";
    private static final String PARAMS_ECC_LEVEL = "eccLevel";
    private static final String PARAMS_IMAGE = "image";
    private static final String PARAMS_THRESHOLD = "threshold";
    private static final String PARAMS_ALIGNMENT = "alignment";
    private static final String PARAMS_ALIGN_HOR = "horizontalAlignment";
    private static final String PARAMS_ALIGN_VER = "verticalAlignment";
    private static final String PARAMS_LINE_WIDTH = "lineWidth";
    private static final String PARAMS_DASH_LEN = "dashLen";
    private static final String PARAMS_AUTO_RETURN = "autoReturn";
    private static final String PARAMS_NAME_SHOWN = "name";
    private static final String PARAMS_X1 = "x1";
    private static final String PARAMS_Y1 = "y1";
    private static final String PARAMS_X2 = "x2";
    private static final String PARAMS_Y2 = "y2";
    /**
     * Key of the model filter that startBleDiscovery passes on to setPrinterModels.
     */
    private static final String MODELS = "models";

    // 默认绘制参数
    private static final int DEFAULT_THRESHOLD = 0xC0;
    /**
     * Stroke width used when a line width is absent; most draw methods also use it for a width of
     * zero or less, but drawRectangle uses it only when the key is missing.
     */
    private static final double DEFAULT_LINE_WIDTH = 0.4;
    /**
     * Radius used by drawCircle and fillCircle when the given radius is missing, zero or negative.
     */
    private static final double DEFAULT_RADIUS = 10;

    /**
     * A job counts as a preview when its name starts with "#!#prev" or "#!#trans", ignoring case;
     * an empty or null name is never a preview.
     */
    private static boolean isPreviewJob(String jobName) {
        if (TextUtils.isEmpty(jobName)) {
            return false;
        }
        // Lower-casing first makes "#!#Preview1" and "#!#TRANS" match the lowercase prefixes
        // below.
        jobName = jobName.toLowerCase();
        return jobName.startsWith("#!#prev") || jobName.startsWith("#!#trans");
    }

    /**
     * Page size, orientation and name of the current job, filled by startJob and read by commitJob
     * to choose preview or print and to build the commit result.
     */
    public static class JobInfo {

        public double width;
        public double height;
        public int orientation;
        public String jobName;
    }

    /**
     * Result callback for opening and printing: done is the outcome flag and data the JSON
     * payload, which may be null.
     */
    public interface IResponse {
        void onResult(boolean done, JSONObject data);
    }

    /**
     * Status sent to the discovery callback: OK when the SDK starts scanning, DEVICE_FOUND with
     * devices, and COMPLETE, CANCEL or STOP once at the end of a scan.
     */
    public enum EDiscoveryStatus {
        OK, DEVICE_FOUND, COMPLETE, CANCEL, STOP, FAILED_PERMISSION,
    }

    /**
     * The collection is non-null only for DEVICE_FOUND; it can be the live value view of the
     * recent-device map, which is cleared as soon as the callback returns.
     */
    public interface IDiscoveryResponse {
        void onStatusChanged(EDiscoveryStatus status, Collection<IDzPrinter.PrinterAddress> printerAddresses);
    }

    /**
     * Puts value under key into result, making a new object when result is null; an empty key
     * becomes "data". A null value adds nothing, so getJsonData("addiInfo", null) returns null
     * rather than an empty object.
     */
    public static JSONObject getJsonData(String key, Object value, JSONObject result) {
        if (value != null) {
            if (TextUtils.isEmpty(key)) {
                key = "data";
            }
            if (result == null) {
                result = new JSONObject();
            }
            result.put(key, value);
        }
        return result;
    }

    /**
     * Same as the three-argument form with a fresh object, so a null value gives null.
     */
    public static JSONObject getJsonData(String key, Object data) {
        return getJsonData(key, data, null);
    }

    /**
     * Builds the device JSON for one address; a null address gives an empty object.
     */
    public static JSONObject getDeviceObject(IDzPrinter.PrinterAddress printerAddress) {
        JSONObject device = new JSONObject();

        if (printerAddress == null) {
            return device;
        }
        // The MAC is written under macAddress, deviceId and mac, the same keys getPrinterInfo
        // writes and the ones openPrinter reads, so a found device can be passed straight back to
        // open it.
        try {
            device.put("name", printerAddress.shownName);
            device.put("addressType", printerAddress.addressType);
            device.put("macAddress", printerAddress.macAddress);
            device.put("deviceId", printerAddress.macAddress);
            device.put("mac", printerAddress.macAddress);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
        return device;
    }

    /**
     * Builds the commit result for a preview job: job size, orientation and name, plus device and
     * pages only when given; a null job gives an empty object.
     */
    public static JSONObject getCommitResult(JobInfo jobInfo, JSONObject device, JSONArray pages) {
        JSONObject result = new JSONObject();

        if (jobInfo == null) {
            return result;
        }

        try {
            result.put("width", jobInfo.width);
            result.put("height", jobInfo.height);
            result.put("orientation", jobInfo.orientation);
            result.put("jobName", jobInfo.jobName);
            if (device != null) {
                result.put("device", device);
            }
            if (pages != null) {
                result.put("pages", pages);
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
        return result;
    }

    /**
     * Converts addresses to device JSON in the collection's iteration order, skipping null
     * entries.
     */
    public static JSONArray getDeviceArray(Collection<IDzPrinter.PrinterAddress> printerAddresses) {
        JSONArray deviceArray = new JSONArray();

        for (IDzPrinter.PrinterAddress printerAddress : printerAddresses) {
            if (printerAddress == null) {
                continue;
            }
            JSONObject device = getDeviceObject(printerAddress);
            deviceArray.add(device);
        }
        return deviceArray;

    }

    /**
     * The activity reaches the constructor only on the first call; later calls return the existing
     * instance whatever activity they pass.
     */
    public static LPAPIBridge getInstance(Activity activity) {
        if (sInstance == null) {
            sInstance = new LPAPIBridge(activity);
        }
        return sInstance;
    }

    /**
     * The one shared bridge, so discovery state, job state and callbacks are common to every
     * caller of getInstance.
     */
    private static LPAPIBridge sInstance = null;

    /**
     * SDK handle created once in the constructor and used by every instance method.
     */
    private LPAPI mApi;

    /**
     * Stays null until the first startJob; commitJob returns false while it is null.
     */
    private JobInfo mJobInfo;
    private IDiscoveryResponse mDiscoveryCallback;
    /**
     * Set by openPrinter and never cleared here, so connect and disconnect events after the open
     * are also reported to it.
     */
    private IResponse mOpenPrinterCallback;
    /**
     * Replaced by each printImage and non-preview commitJob; progress events go to whichever
     * callback was stored last.
     */
    private IResponse mPrintCallback;

    /**
     * Both timers are null when no scan is running; stopScanTimer cancels and clears them.
     */
    private Timer mScanTimeoutTimer;
    private Timer mScanUpdateTimer;

    /**
     * Model filter applied to discovered devices; empty means every device is kept.
     */
    private String mModels = null;
    /**
     * Every device found since the last startBleDiscovery, keyed by MAC address; getBleDevices
     * reads it.
     */
    private final Map<String, IDzPrinter.PrinterAddress> mDeviceMap = new HashMap<>();
    // Filled on the main thread and drained by the update timer's thread.
    private final Map<String, IDzPrinter.PrinterAddress> mRecentDeviceMap = Collections.synchronizedMap(new HashMap<>());

    /**
     * The SDK callback built here is the only path by which SDK events reach the stored discovery,
     * open and print callbacks.
     */
    public LPAPIBridge(Activity activity) {
        mApi = LPAPI.Factory.createInstance(new LPAPI.Callback() {
            @Override
            public void onStateChange(IDzPrinter.PrinterAddress printerAddress, IDzPrinter.PrinterState printerState) {
                // Only the two connected states and Disconnected are reported; any other state is
                // ignored, and nothing happens when no open callback is stored.
                if (mOpenPrinterCallback != null) {
                    if (printerState == IDzPrinter.PrinterState.Connected || printerState == IDzPrinter.PrinterState.Connected2) {
                        mOpenPrinterCallback.onResult(true, LPAPIBridge.this.getPrinterInfo(null));
                    } else if (printerState == IDzPrinter.PrinterState.Disconnected) {
                        mOpenPrinterCallback.onResult(false, null);
                    }
                }
            }

            @Override
            public void onPrinterDiscovery(IDzPrinter.PrinterAddress printerAddress, Object data) {
                // Info events come once per found device, so only the other discovery events are
                // logged.
                if (data != IDzPrinter.GeneralProgress.Info) {
                    Log.i(TAG, "★★★★★★ onPrinterDiscovery, info = " + data);
                }
                // Start is sent as OK and leaves the callback in place for the devices and end
                // event that follow.
                if (data == IDzPrinter.GeneralProgress.Start) {
                    if (mDiscoveryCallback != null) {
                        mDiscoveryCallback.onStatusChanged(EDiscoveryStatus.OK, null);
                    }
                } else if (data == IDzPrinter.GeneralProgress.Success) {
                    // The COMPLETE status is delivered before the timers stop, and
                    // onDiscoveryFinished clears the callback, so a batch task still running
                    // afterwards finds no callback to report to.
                    LPAPIBridge.this.onDiscoveryFinished(EDiscoveryStatus.COMPLETE);
                    LPAPIBridge.this.stopScanTimer();
                } else if (data == IDzPrinter.GeneralProgress.Info) {
                    LPAPIBridge.this.onBleDevicesFounded(printerAddress);
                } else if (data == IDzPrinter.GeneralProgress.Cancelled) {
                    // Cancellation, like Success, also stops both timers.
                    LPAPIBridge.this.onDiscoveryFinished(EDiscoveryStatus.CANCEL);
                    LPAPIBridge.this.stopScanTimer();
                }
            }

            @Override
            public void onProgressInfo(IDzPrinter.ProgressInfo info, Object data) {

            }

            @Override
            public void onPrintProgress(IDzPrinter.PrinterAddress printerAddress, Object data, IDzPrinter.PrintProgress printProgress, Object addiInfo) {
                // Reading the field once into a local keeps the null check and the call on the
                // same object even if another call stores a new callback meanwhile.
                IResponse printCallback = mPrintCallback;
                if (printCallback == null) {
                    return;
                }
                // For example, a Success with addiInfo null gives getResult(true, null), which is
                // {statusCode: 0, code: 0, resultInfo: "OK"}; with addiInfo set, resultInfo is
                // {addiInfo: ...}.
                if (printProgress == IDzPrinter.PrintProgress.Success) {
                    printCallback.onResult(true, LPAPIBridge.getResult(true, LPAPIBridge.getJsonData("addiInfo", addiInfo)));
                } else if (printProgress == IDzPrinter.PrintProgress.Failed) {
                    printCallback.onResult(true, null);
                }
            }
        });
    }

    public LPAPI getApi() {
        return mApi;
    }

    /**
     * Lists known printers whose name matches the optional "name" key; a null list or any
     * exception gives an empty array.
     */
    public JSONArray getAllPrinterAddresses(JSONObject params) {
        if (params == null) {
            params = new JSONObject();
        }

        try {
            // With no "name" key this passes null on to the SDK.
            String name = params.getString(PARAMS_NAME);
            List<IDzPrinter.PrinterAddress> addresses = mApi.getAllPrinterAddresses(name);
            if (addresses != null) {
                return getDeviceArray(addresses);
            }
        } catch (Exception ex) {
        }
        return new JSONArray();
    }

    /**
     * 设置打印机型号列表
     */
    public void setPrinterModels(String models) {
        // The stored filter is used by onBleDevicesFounded and by isPrinterSupported when no
        // models are passed, and it stays across scans until replaced.
        mModels = models;
    }

    /**
     * 是否能支持该打印机
     */
    public boolean isPrinterSupported(String printerName, String models) {
        // An empty models argument falls back to the stored filter from setPrinterModels or
        // startBleDiscovery.
        if (TextUtils.isEmpty(models)) {
            models = mModels;
        }
        return mApi.isPrinterSupported(printerName, models);
    }

    /**
     * Reports a final status once and drops the callback, so if a timeout has already sent STOP, a
     * later SDK Success or Cancelled reaches no one.
     */
    private void onDiscoveryFinished(EDiscoveryStatus status) {
        if (mDiscoveryCallback != null) {
            IDiscoveryResponse callback = mDiscoveryCallback;
            callback.onStatusChanged(status, null);
            mDiscoveryCallback = null;
        }
    }

    /**
     * Records one discovered device and, when no batch timer runs, reports it at once.
     */
    private void onBleDevicesFounded(IDzPrinter.PrinterAddress deviceAddress) {
        // With a filter set, a device whose shown name the SDK does not accept for the models is
        // logged and dropped without touching either map.
        if (!TextUtils.isEmpty(mModels)) {
            if (!isPrinterSupported(deviceAddress.shownName, mModels)) {
                Log.i(TAG, String.format("---- 受限的设备[%s]: %s => %s", mModels, deviceAddress.shownName, deviceAddress.macAddress));
                return;
            }
            // Keying by MAC means a device seen again replaces its earlier entry, so each batch
            // and getBleDevices hold one entry per address.
            mDeviceMap.put(deviceAddress.macAddress, deviceAddress);
            mRecentDeviceMap.put(deviceAddress.macAddress, deviceAddress);
        } else {
            mDeviceMap.put(deviceAddress.macAddress, deviceAddress);
            mRecentDeviceMap.put(deviceAddress.macAddress, deviceAddress);
        }

        // With no update timer running, each device is reported on its own as soon as it is found.
        // When the timer is running, the timer task reports devices in batches instead.
        // A device that arrives after the scan has ended has no callback to report to.
        IDiscoveryResponse callback = mDiscoveryCallback;
        if (mScanUpdateTimer == null && callback != null) {
            List<IDzPrinter.PrinterAddress> list = new ArrayList<>();
            list.add(deviceAddress);
            callback.onStatusChanged(EDiscoveryStatus.DEVICE_FOUND, list);
        }
    }

    /**
     * Starts the optional timeout timer and the batch timer for one scan; times are in
     * milliseconds as passed to Timer.schedule.
     */
    private void startScanTimer(int maxScanTime, int scanUpdateTime) {
        // Timers of an earlier scan are cancelled, not left running beside the new ones.
        stopScanTimer();
        // Only a positive maxScanTime starts a timeout; with none, the scan runs until the SDK
        // ends it or stopBleDiscovery is called.
        if (maxScanTime > 0) {
            mScanTimeoutTimer = new Timer();
            mScanTimeoutTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // This runs on the timer's own thread; stopBleDiscovery then sends STOP if the
                    // callback is still set.
                    stopScanTimer();
                    stopBleDiscovery();
                }
            }, maxScanTime);
        }

        // A missing or non-positive interval becomes 200, so the batch timer always runs during a
        // scan.
        if (scanUpdateTime <= 0) {
            scanUpdateTime = 200;
        }

        // With an interval of 500, the first batch is sent after 500 ms and then every 500 ms
        // until the timers stop; a tick with no new devices sends nothing.
        mScanUpdateTimer = new Timer();
        mScanUpdateTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                IDiscoveryResponse callback = mDiscoveryCallback;
                // The map is a synchronizedMap, which locks on itself, so holding its lock here
                // keeps puts from onBleDevicesFounded out while the batch is reported and cleared.
                synchronized (mRecentDeviceMap) {
                    if (!mRecentDeviceMap.isEmpty() && callback != null) {
                        // The callback gets the live value view, not a copy, so it must read or
                        // copy the devices before returning; the clear that follows empties the
                        // view.
                        callback.onStatusChanged(EDiscoveryStatus.DEVICE_FOUND, LPAPIBridge.this.mRecentDeviceMap.values());
                        mRecentDeviceMap.clear();
                    }
                }
            }
        }, scanUpdateTime, scanUpdateTime);
    }

    /**
     * Safe to call repeatedly: each timer is cancelled and set to null only when present.
     */
    private void stopScanTimer() {
        if (mScanTimeoutTimer != null) {
            mScanTimeoutTimer.cancel();
            mScanTimeoutTimer = null;
        }

        if (mScanUpdateTimer != null) {
            mScanUpdateTimer.cancel();
            mScanUpdateTimer = null;
        }
    }

    /**
     * Starts a scan; params must not be null and may hold "models", "timeout" and "interval".
     * Devices, batches and the final status arrive through callback.
     */
    public void startBleDiscovery(JSONObject params, IDiscoveryResponse callback) {
        String models = params.getString(MODELS);
        Integer maxScanTime = params.getInteger("timeout");
        Integer scanUpdateTime = params.getInteger("interval");

        // Both maps are emptied before the new callback is stored, so the first batch never holds
        // devices from an earlier scan.
        mRecentDeviceMap.clear();
        mDeviceMap.clear();
        mDiscoveryCallback = callback;

        // An empty or missing models value keeps the filter from earlier calls instead of clearing
        // it.
        if (!TextUtils.isEmpty(models)) {
            setPrinterModels(models);
        }

        // A missing timeout or interval is passed as -1, which means no timeout and the 200 ms
        // default interval.
        startScanTimer(maxScanTime != null ? maxScanTime : -1, scanUpdateTime != null ? scanUpdateTime : -1);
        // The timers start before discovery so the batch task is in place before the first device
        // can be found.
        mApi.discovery();
    }

    /**
     * 获取已搜索的蓝牙设备
     */
    public JSONArray getBleDevices() {
        // Returns every device kept since the last startBleDiscovery, in map order, including
        // devices already sent in batches.
        return LPAPIBridge.getDeviceArray(mDeviceMap.values());
    }

    /**
     * 停止搜索DzDevice蓝牙打印机
     */
    public void stopBleDiscovery() {
        // Stops the SDK scan and both timers, then sends STOP if the discovery callback is still
        // stored.
        mApi.stopDiscovery();
        stopScanTimer();
        onDiscoveryFinished(EDiscoveryStatus.STOP);
    }

    /**
     * Connects to a printer chosen by "name" or by "deviceId"/"mac"; the result comes later
     * through the callback from onStateChange, except when the matching printer is already open.
     */
    public boolean openPrinter(JSONObject params, IResponse callback) {
        String name = params.getString(PARAMS_NAME);
        String mac = params.getString("deviceId");
        if (TextUtils.isEmpty(mac)) {
            mac = params.getString("mac");
        }
        // getIntValue gives 0 when the key is missing, and only a positive value is passed on.
        int clientType = params.getIntValue("clientType");
        Boolean bleMode = params.getBoolean("bleMode");
        if (bleMode == null) {
            bleMode = params.getBoolean("ble");
        }

        // If the open printer matches, the callback is answered at once and no new connection is
        // made; with both name and MAC given both must match, with one given only that one is
        // compared, case-insensitively.
        if (mApi.isPrinterOpened()) {
            IDzPrinter.PrinterInfo printerInfo = mApi.getPrinterInfo();
            if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(mac)) {
                // Given both, the open printer must match both.
                if (name.equalsIgnoreCase(printerInfo.deviceName) && mac.equalsIgnoreCase(printerInfo.deviceAddress)) {
                    callback.onResult(true, getPrinterInfo(printerInfo));
                    return true;
                }
            } else if (!TextUtils.isEmpty(name) && name.equalsIgnoreCase(printerInfo.deviceName)) {
                callback.onResult(true, getPrinterInfo(printerInfo));
                return true;
            } else if (!TextUtils.isEmpty(mac) && mac.equalsIgnoreCase(printerInfo.deviceAddress)) {
                callback.onResult(true, getPrinterInfo(printerInfo));
                return true;
            }
        }

        // The value is cast to short, so only its low 16 bits reach the SDK.
        if (clientType > 0) {
            mApi.setCT((short) clientType);
        }

        // bleMode is read from "bleMode", else "ble"; missing in both means false.
        mApi.supportPreferBluetoothBLE(bleMode != null && bleMode);
        // The callback is stored before the SDK open starts so connection state changes during the
        // open reach it.
        mOpenPrinterCallback = callback;
        // The name is preferred; the MAC is used only when no name is given.
        return mApi.openPrinter(TextUtils.isEmpty(name) ? mac : name);
    }

    /**
     * 打开指定名字或mac的打印机
     */
    public JSONObject openPrinterSync(JSONObject params) {
        // Blocking form of openPrinter that returns the printer info, or null when the open fails.
        if (params == null) {
            params = new JSONObject();
        }

        String name = params.getString("name");
        String mac = params.getString("deviceId");
        if (TextUtils.isEmpty(mac)) {
            mac = params.getString("mac");
        }

        // Unlike openPrinter, a name match alone is enough even when a MAC is also given, and with
        // neither given any already-open printer is returned as is.
        if (mApi.isPrinterOpened()) {
            IDzPrinter.PrinterInfo printerInfo = mApi.getPrinterInfo();
            if (!TextUtils.isEmpty(name) && name.equalsIgnoreCase(printerInfo.deviceName)) {
                return getPrinterInfo(printerInfo);
            } else if (!TextUtils.isEmpty(mac) && mac.equalsIgnoreCase(printerInfo.deviceAddress)) {
                return getPrinterInfo(printerInfo);
            } else if (TextUtils.isEmpty(name) && TextUtils.isEmpty(mac)) {
                return getPrinterInfo(printerInfo);
            }
        }

        // Info is re-read from the SDK after a successful open rather than taken from an earlier
        // snapshot.
        boolean result = mApi.openPrinterSync(TextUtils.isEmpty(name) ? mac : name);
        if (result) {
            return getPrinterInfo(null);
        }
        return null;
    }

    /**
     * Maps the flag to LPA_Result, so getResult(false) gives {statusCode: 2, code: 2, resultInfo:
     * "ERROR_UNKNOWN"} and a null data becomes the result name.
     */
    public static JSONObject getResult(boolean done, Object data) {
        LPA_Result result = done ? LPA_Result.OK : LPA_Result.ERROR_UNKNOWN;
        return getResult(result.ordinal(), data == null ? result.name() : data);
    }

    public static JSONObject getResult(boolean done) {
        return getResult(done, null);
    }

    /**
     * The same code is written under statusCode and code; resultInfo is left out when data is
     * null.
     */
    public static JSONObject getResult(int code, Object data) {
        JSONObject result = new JSONObject();
        result.put("statusCode", code);
        result.put("code", code);
        if (data != null) {
            result.put("resultInfo", data);
        }
        return result;
    }

    /**
     * 获取已打开的打印机的蓝牙名称
     */
    public JSONObject getPrinterName() {
        // A null name gives resultInfo "OK", because getResult replaces null data with the result
        // name.
        String name = mApi.getPrinterName();
        return getResult(true, name);
    }

    /**
     * 获得打印机信息
     */
    public JSONObject getPrinterInfo(IDzPrinter.PrinterInfo info) {
        // Uses the given info, else asks the SDK; when neither has info the result is an empty
        // object.
        JSONObject result = new JSONObject();

        if (info == null) {
            info = mApi.getPrinterInfo();
        }

        if (info == null) {
            return result;
        }
        // Any exception while filling is swallowed and the fields written so far are returned.
        try {
            result.put("name", info.deviceName);
            result.put("macAddress", info.deviceAddress);
            result.put("addressType", info.deviceAddrType);
            result.put("deviceId", info.deviceAddress);
            result.put("mac", info.deviceAddress);

            result.put("deviceVersion", info.deviceVersion);
            result.put("softwareVersion", info.softwareVersion);
            result.put("deviceWidth", info.deviceWidth);
            result.put("deviceType", info.deviceType);
            result.put("deviceDPI", info.deviceDPI);
            result.put("manufacturer", info.manufacturer);
            result.put("seriesName", info.seriesName);
            result.put("devIntName", info.devIntName);
            result.put("hardwareFlags", info.hardwareFlags);
            result.put("softwareFlags", info.softwareFlags);
            result.put("mcuId", info.mcuId);
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * 获取当前打印机的状态
     */
    public JSONObject getPrinterState() {
        // Gives {name, value} for the state, with value the enum ordinal, inside a result that
        // always reports success.
        IDzPrinter.PrinterState state = mApi.getPrinterState();
        JSONObject data = getJsonData("name", state.name());
        getJsonData("value", state.ordinal(), data);
        return getResult(true, data);
    }

    /**
     * Takes the first address the SDK lists for the optional name; with none found, resultInfo is
     * an empty object and the call still reports success. Only name, macAddress and addressType
     * are filled.
     */
    public JSONObject getFirstPrinter(JSONObject params) {
        String name = (params == null) ? "" : params.getString("name");
        List<IDzPrinter.PrinterAddress> list = mApi.getAllPrinterAddresses(name);
        JSONObject printer = new JSONObject();
        if (list != null && !list.isEmpty()) {
            IDzPrinter.PrinterAddress printerAddress = list.get(0);
            printer.put("name", printerAddress.shownName);
            printer.put("macAddress", printerAddress.macAddress);
            printer.put("addressType", printerAddress.addressType);
        }
        return getResult(true, printer);
    }

    /**
     * 打印机是否已打开
     */
    public JSONObject isPrinterOpened() {
        // The open flag becomes the result code: 0 when open, 2 when not.
        return getResult(mApi.isPrinterOpened());
    }

    /**
     * 是否支持该打印机
     */
    public JSONObject isPrinterSupported(JSONObject params) {
        // Both name and model go to the two-argument check; a lone name or a lone model goes to
        // the one-argument check; neither gives false.
        String printerName = params == null ? "" : params.getString("name");
        String printerModel = params == null ? "" : params.getString("model");

        boolean supported = false;
        if (!TextUtils.isEmpty(printerModel) && !TextUtils.isEmpty(printerName)) {
            supported = IDzPrinter.Factory.isPrinterSupported(printerName, printerModel);
        } else if (!TextUtils.isEmpty(printerName)) {
            supported = IDzPrinter.Factory.isPrinterSupported(printerName);
        } else if (!TextUtils.isEmpty(printerModel)) {
            supported = IDzPrinter.Factory.isPrinterSupported(printerModel);
        }
        return getResult(supported);
    }

    /**
     * 打断JOB打印
     */
    public JSONObject cancel() {
        // The SDK call's outcome is not checked, so the result always reports success.
        mApi.cancel();
        return getResult(true);
    }

    /**
     * 关闭打印机
     */
    public JSONObject closePrinter() {
        // Like cancel, this always reports success regardless of what the SDK did.
        mApi.closePrinter();
        return getResult(true);
    }

    /**
     * The ordinals are the codes sent to callers (OK 0, ERROR_PARAM 1, ERROR_UNKNOWN 2), so
     * reordering the constants changes every reported code.
     */
    public enum LPA_Result {
        OK, ERROR_PARAM, ERROR_UNKNOWN
    }

    /**
     * Prints one image given as a data URL under "image", else "data"; returns false without
     * touching the print callback when the string is missing, is not a data URL or does not
     * decode.
     */
    public boolean printImage(JSONObject params, IResponse callback) {
        String imageBase64 = params.getString(PARAMS_IMAGE);
        if (TextUtils.isEmpty(imageBase64)) {
            imageBase64 = params.getString("data");
        }
        // isBase64Image only accepts the data-URL form, so a bare base64 string is refused here.
        if (TextUtils.isEmpty(imageBase64) || !isBase64Image(imageBase64)) {
            return false;
        }

        Bitmap bitmap = decodeBase64(imageBase64);
        if (bitmap == null) {
            return false;
        }

        // Stored only after validation, so a refused image leaves the earlier print callback in
        // place.
        mPrintCallback = callback;

        return mApi.printBitmap(bitmap, getPrintParams(params));
    }

    /**
     * Only data URLs pass, for example "data:image/png;base64,...". The subtype must be 3 to 4
     * lowercase letters, so "png" and "jpeg" match but "svg+xml" does not. The payload may span
     * lines.
     */
    private static final String REG_IMG_BASE64 = "(?s)^data:image/[a-z]{3,4};base64,.*";

    /**
     * True only for a non-empty string matching REG_IMG_BASE64.
     */
    public static boolean isBase64Image(String base64) {
        if (TextUtils.isEmpty(base64)) {
            return false;
        }

        return base64.matches(REG_IMG_BASE64);
    }

    /**
     * Encodes a bitmap as a PNG data URL; a null bitmap gives null and an IOException gives an
     * empty string.
     */
    public static String encodeBase64(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }

        String result = "";
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            // The quality argument has no effect for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            baos.flush();
            // NO_WRAP keeps the data URL on one line. The data URL prefix is added so the result
            // passes isBase64Image.
            result = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
            result = "data:image/png;base64," + result;
        } catch (IOException ignored) {
        }
        return result;
    }

    /**
     * Decodes the part after the first comma of a data URL into a bitmap; a string with no comma,
     * or nothing after it, gives null.
     */
    public static Bitmap decodeBase64(String base64) {
        if (TextUtils.isEmpty(base64)) {
            return null;
        }

        String imageBase64 = "";
        // A comma at index 0 is refused too; for "data:image/png;base64,AAAA" the payload taken is
        // "AAAA".
        if (base64.indexOf(',') > 0) {
            String[] data = base64.split(",");
            imageBase64 = data[1];
        }
        if (TextUtils.isEmpty(imageBase64)) {
            return null;
        }

        try {
            // Base64 or bitmap decoding errors are caught below and give null, as does
            // BitmapFactory when the bytes are not an image.
            byte[] imageBuffer = Base64.decode(imageBase64, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(imageBuffer, 0, imageBuffer.length);
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * Copies the optional print settings into a Bundle under the same upper-case keys; only keys
     * present in the JSON are copied, and null params give an empty Bundle.
     */
    private Bundle getPrintParams(JSONObject params) {
        Bundle bundle = new Bundle();
        if (params == null) {
            return bundle;
        }

        Integer density = params.getInteger("PRINT_DENSITY");
        Integer printSpeed = params.getInteger("PRINT_SPEED");
        Integer gapType = params.getInteger("GAP_TYPE");
        Integer printCopies = params.getInteger("PRINT_COPIES");
        Integer printDirection = params.getInteger("PRINT_DIRECTION");
        Integer imageThreshold = params.getInteger("IMAGE_THRESHOLD");

        if (density != null) {
            bundle.putInt("PRINT_DENSITY", density);
        }

        if (printSpeed != null) {
            bundle.putInt("PRINT_SPEED", printSpeed);
        }

        if (printCopies != null) {
            bundle.putInt("PRINT_COPIES", printCopies);
        }

        if (gapType != null) {
            bundle.putInt("GAP_TYPE", gapType);
        }

        if (printDirection != null) {
            bundle.putInt("PRINT_DIRECTION", printDirection);
        }

        if (imageThreshold != null) {
            bundle.putInt("IMAGE_THRESHOLD", imageThreshold);
        }
        return bundle;
    }

    /**
     * Begins a drawing job from width, height, orientation and jobName, where missing numbers
     * become 0; returns false for null params or when the SDK refuses the job.
     */
    public boolean startJob(JSONObject params) {
        if (params == null) {
            return false;
        }

        // mJobInfo is replaced before the SDK call, so it holds the new job even if the start
        // fails.
        mJobInfo = new JobInfo();
        mJobInfo.width = params.getDoubleValue(PARAMS_WIDTH);
        mJobInfo.height = params.getDoubleValue(PARAMS_HEIGHT);
        mJobInfo.orientation = params.getIntValue(PARAMS_ORIENTATION);
        mJobInfo.jobName = params.getString("jobName");

        // The background is read from "backgroundColor", else "background".
        Integer background = params.getInteger("backgroundColor");
        if (background == null) {
            background = params.getInteger("background");
        }
        boolean isPreview = isPreviewJob(mJobInfo.jobName);
        // A background is applied only to preview jobs and only when it is zero or more; every
        // other case passes -1.
        mApi.setBackground((isPreview && background != null && background >= 0) ? background : -1);
        // The job is started before any preview background is drawn, since the drawing calls need
        // an open job.
        if (!mApi.startJob(mJobInfo.width, mJobInfo.height, mJobInfo.orientation)) {
            return false;
        }

        // For preview jobs, "imageUrl" wins over "backgroundImage"; either is stretched over the
        // whole page from 0,0, and a backgroundImage that does not decode is skipped.
        if (isPreview) {
            String imageUrl = params.getString("imageUrl");
            String imageDataUrl = params.getString("backgroundImage");

            if (!TextUtils.isEmpty(imageUrl)) {
                mApi.drawImageWithThreshold(imageUrl, 0, 0, mJobInfo.width, mJobInfo.height, 257);
            } else if (!TextUtils.isEmpty(imageDataUrl)) {
                Bitmap bitmap = decodeBase64(imageDataUrl);
                if (bitmap != null) {
                    mApi.drawBitmapWithThreshold(bitmap, 0, 0, mJobInfo.width, mJobInfo.height, 257);
                }
            }
        }
        return true;
    }

    /**
     * Always reports success, whatever the SDK abort did.
     */
    public JSONObject abortJob() {
        mApi.abortJob();
        return getResult(true);
    }

    /**
     * Finishes the job started by startJob; returns false when no job was ever started, and then
     * the callback is never called.
     */
    public boolean commitJob(JSONObject params, IResponse callback) {
        if (mJobInfo == null) {
            return false;
        } else if (isPreviewJob(mJobInfo.jobName)) {
            mApi.endJob();

            // Pages are read after endJob so the last page is included.
            JSONArray pages = getJobPages();

            callback.onResult(true, LPAPIBridge.getCommitResult(mJobInfo, null, pages));
            return true;
        } else {
            // For a real print, the callback is stored first and the outcome arrives later through
            // onPrintProgress.
            mPrintCallback = callback;
            return mApi.commitJobWithParam(getPrintParams(params));
        }
    }

    /**
     * The SDK's page-start flag becomes the result code.
     */
    public JSONObject startPage() {
        return getResult(mApi.startPage());
    }

    /**
     * Always reports success, like endJob below.
     */
    public JSONObject endPage() {
        mApi.endPage();
        return getResult(true);
    }

    public JSONObject endJob() {
        mApi.endJob();
        return getResult(true);
    }

    /**
     * Converts each page of the current job to a PNG data URL, in the SDK's page order; a null
     * page list gives an empty array.
     */
    @SuppressWarnings("unchecked")
    public JSONArray getJobPages() {
        JSONArray images = new JSONArray();
        List<Bitmap> pages = mApi.getJobPages();
        if (pages != null) {
            for (Bitmap bitmap : pages) {
                images.add(encodeBase64(bitmap));
            }
        }
        return images;
    }

    /**
     * Passes one named drawing parameter to the SDK as is; an empty or missing name is refused
     * without calling it.
     */
    public JSONObject setDrawParam(JSONObject params) {
        String key = params.getString(PARAMS_NAME);
        Object value = params.get(PARAMS_VALUE);
        if (TextUtils.isEmpty(key)) {
            return getResult(false);
        }
        mApi.setDrawParam(key, value);
        return getResult(true);
    }

    /**
     * 获取元素旋转方向
     */
    public JSONObject getItemOrientation() {
        // The orientation value itself is returned as statusCode and code, with resultInfo true.
        return getResult(mApi.getItemOrientation(), true);
    }

    /**
     * 设置元素旋转方向
     */
    public JSONObject setItemOrientation(JSONObject params) {
        // A missing orientation reports failure and leaves the current orientation unchanged.
        Integer orientation = params.getInteger(PARAMS_ORIENTATION);
        if (orientation != null) {
            mApi.setItemOrientation(orientation);
            return getResult(true);
        }
        return getResult(false);
    }

    /**
     * 获取元素水平对齐方式
     */
    public JSONObject getItemHorizontalAlignment() {
        // Same shape as getItemOrientation: the alignment is the code and resultInfo is true.
        return getResult(mApi.getItemHorizontalAlignment(), true);
    }

    /**
     * 设置元素水平对齐方式
     */
    public JSONObject setItemHorizontalAlignment(JSONObject params) {
        // A missing alignment reports failure and changes nothing.
        Integer alignment = params.getInteger(PARAMS_ALIGNMENT);
        if (alignment != null) {
            mApi.setItemHorizontalAlignment(alignment);
            return getResult(true);
        }
        return getResult(false);
    }

    /**
     * 获取元素垂直对齐方式
     */
    public JSONObject getItemVerticalAlignment() {
        // Same shape as getItemOrientation, for vertical alignment.
        return getResult(mApi.getItemVerticalAlignment(), true);
    }

    /**
     * 设置元素垂直对齐方式
     */
    public JSONObject setItemVerticalAlignment(JSONObject params) {
        // A missing alignment reports failure and changes nothing.
        Integer alignment = params.getInteger(PARAMS_ALIGNMENT);
        if (alignment != null) {
            mApi.setItemVerticalAlignment(alignment);
            return getResult(true);
        }
        return getResult(false);
    }

    /**
     * 获取画笔对齐方式
     */
    public JSONObject getItemPenAlignment() {
        // Same shape as getItemOrientation, for pen alignment.
        return getResult(mApi.getItemPenAlignment(), true);
    }

    /**
     * 设置画笔对齐方式
     */
    public JSONObject setItemPenAlignment(JSONObject params) {
        // A missing alignment reports failure and changes nothing.
        Integer alignment = params.getInteger(PARAMS_ALIGNMENT);
        if (alignment != null) {
            mApi.setItemPenAlignment(alignment);
            return getResult(true);
        }
        return getResult(false);
    }

    /**
     * Only a color above 0 is applied, yet the result always reports success.
     */
    public JSONObject setBackground(JSONObject params) {
        Integer color = params.getInteger(PARAMS_COLOR);
        if (color != null && color > 0) {
            mApi.setBackground(color);
        }
        return getResult(true);
    }

    /**
     * Draws one text block; per-call orientation and alignments are applied only for this draw and
     * the earlier values restored afterwards. Empty text is refused.
     */
    public JSONObject drawText(JSONObject params) {
        String text = params.getString(PARAMS_TEXT);
        if (TextUtils.isEmpty(text)) {
            return getResult(false);
        }

        double x = params.getDoubleValue(PARAMS_X);
        double y = params.getDoubleValue(PARAMS_Y);
        double width = params.getDoubleValue(PARAMS_WIDTH);
        double height = params.getDoubleValue(PARAMS_HEIGHT);

        // Missing numeric keys become 0 and fontStyle 0; lineSpace is narrowed to float for the
        // SDK.
        double fontHeight = params.getDoubleValue(PARAMS_FONT_HEIGHT);
        int fontStyle = params.getIntValue(PARAMS_FONT_STYLE);
        double lineSpace = params.getDoubleValue(PARAMS_LINE_SPACE);
        Boolean autoReturn = params.getBoolean(PARAMS_AUTO_RETURN);
        String fontName = params.getString(PARAMS_FONT_NAME);

        Integer orientation = params.getInteger(PARAMS_ORIENTATION);
        Integer hor = params.getInteger(PARAMS_ALIGN_HOR);
        Integer ver = params.getInteger(PARAMS_ALIGN_VER);
        // Current values are read before any change so they can be put back after the draw.
        int oldOrientation = mApi.getItemOrientation();
        int oldHor = mApi.getItemHorizontalAlignment();
        int oldVer = mApi.getItemVerticalAlignment();

        // The font name is not restored, so it stays in effect for later text.
        if (!TextUtils.isEmpty(fontName)) {
            mApi.setDrawParam("FONT_NAME", fontName);
        }

        if (autoReturn != null) {
            mApi.setDrawParam("FONT_WRAP", autoReturn);
        }

        if (orientation != null) {
            mApi.setItemOrientation(orientation);
        }

        if (hor != null) {
            mApi.setItemHorizontalAlignment(hor);
        }

        if (ver != null) {
            mApi.setItemVerticalAlignment(ver);
        }

        // Restores below run whether or not the draw succeeded.
        boolean done = mApi.drawTextRegular(text, x, y, width, height, fontHeight, fontStyle, (float) lineSpace);

        // Wrapping, when it was overridden, is set to true afterwards rather than to its earlier
        // value.
        if (autoReturn != null) {
            mApi.setDrawParam("FONT_WRAP", true);
        }

        // Only the settings this call overrode are restored.
        if (orientation != null) {
            mApi.setItemOrientation(oldOrientation);
        }

        if (hor != null) {
            mApi.setItemHorizontalAlignment(oldHor);
        }

        if (ver != null) {
            mApi.setItemVerticalAlignment(oldVer);
        }
        return getResult(done);
    }

    /**
     * 画一维条码
     */
    public JSONObject draw1DBarcode(JSONObject params) {
        // Draws a 1D barcode of the given type; empty text is refused, and overrides are applied
        // and restored as in drawText.
        String text = params.getString(PARAMS_TEXT);
        if (TextUtils.isEmpty(text)) {
            return getResult(false);
        }
        int type = params.getIntValue(PARAMS_TYPE);
        double x = params.getDoubleValue(PARAMS_X);
        double y = params.getDoubleValue(PARAMS_Y);
        double width = params.getDoubleValue(PARAMS_WIDTH);
        double height = params.getDoubleValue(PARAMS_HEIGHT);
        double textHeight = params.getDoubleValue(PARAMS_TEXT_HEIGHT);

        Integer orientation = params.getInteger(PARAMS_ORIENTATION);
        Integer hor = params.getInteger(PARAMS_ALIGN_HOR);
        Integer ver = params.getInteger(PARAMS_ALIGN_VER);
        int oldOrientation = mApi.getItemOrientation();
        int oldHor = mApi.getItemHorizontalAlignment();
        int oldVer = mApi.getItemVerticalAlignment();

        if (orientation != null) {
            mApi.setItemOrientation(orientation);
        }
        if (hor != null) {
            mApi.setItemHorizontalAlignment(hor);
        }
        if (ver != null) {
            mApi.setItemVerticalAlignment(ver);
        }
        // Missing size or text-height keys reach the SDK as 0.
        boolean done = mApi.draw1DBarcode(text, type, x, y, width, height, textHeight);
        if (orientation != null) {
            mApi.setItemOrientation(oldOrientation);
        }
        if (hor != null) {
            mApi.setItemHorizontalAlignment(oldHor);
        }
        if (ver != null) {
            mApi.setItemVerticalAlignment(oldVer);
        }
        return getResult(done);
    }

    /**
     * 画二维码
     */
    public JSONObject draw2DQRCode(JSONObject params) {
        // Draws a QR code sized by width only; empty text is refused.
        String text = params.getString(PARAMS_TEXT);
        if (TextUtils.isEmpty(text)) {
            return getResult(false);
        }
        double x = params.getDoubleValue(PARAMS_X);
        double y = params.getDoubleValue(PARAMS_Y);
        double width = params.getDoubleValue(PARAMS_WIDTH);

        Integer qrLevel = params.getInteger(PARAMS_ECC_LEVEL);
        Integer orientation = params.getInteger(PARAMS_ORIENTATION);
        Integer hor = params.getInteger(PARAMS_ALIGN_HOR);
        Integer ver = params.getInteger(PARAMS_ALIGN_VER);

        int oldOrientation = mApi.getItemOrientation();
        int oldHor = mApi.getItemHorizontalAlignment();
        int oldVer = mApi.getItemVerticalAlignment();
        // The error-correction level is set before drawing and not restored, so it carries over to
        // later codes.
        if (qrLevel != null) {
            mApi.setDrawParam("ERROR_CORRECTION", qrLevel);
        }
        if (orientation != null) {
            mApi.setItemOrientation(orientation);
        }
        if (hor != null) {
            mApi.setItemHorizontalAlignment(hor);
        }
        if (ver != null) {
            mApi.setItemVerticalAlignment(ver);
        }
        boolean done = mApi.draw2DQRCode(text, x, y, width);
        if (orientation != null) {
            mApi.setItemOrientation(oldOrientation);
        }
        if (hor != null) {
            mApi.setItemHorizontalAlignment(oldHor);
        }
        if (ver != null) {
            mApi.setItemVerticalAlignment(oldVer);
        }
        return getResult(done);
    }

    /**
     * 画二维码
     */
    public JSONObject draw2DPdf417(JSONObject params) {
        // Takes the same keys and draws through draw2DQRCode.
        return draw2DQRCode(params);
    }

    /**
     * 画矩形
     */
    public JSONObject drawRectangle(JSONObject params) {
        // Either corner key being present sends the call to drawRoundRectangle, which then reads a
        // missing corner size as 0.
        Double cornerWidth = params.getDouble(PARAMS_CORNER_WIDTH);
        Double cornerHeight = params.getDouble(PARAMS_CORNER_HEIGHT);

        if (cornerWidth != null || cornerHeight != null) {
            return drawRoundRectangle(params);
        }

        double x = params.getDoubleValue(PARAMS_X);
        double y = params.getDoubleValue(PARAMS_Y);
        double width = params.getDoubleValue(PARAMS_WIDTH);
        double height = params.getDoubleValue(PARAMS_HEIGHT);
        // Only a missing lineWidth gets the default; an explicit 0 is passed to the SDK as 0.
        Double lineWidth = params.getDouble(PARAMS_LINE_WIDTH);
        Integer orientation = params.getInteger(PARAMS_ORIENTATION);
        if (lineWidth == null) {
            lineWidth = DEFAULT_LINE_WIDTH;
        }

        int oldOrientation = mApi.getItemOrientation();
        if (orientation != null) {
            mApi.setItemOrientation(orientation);
        }
        // fill true draws a filled rectangle and ignores lineWidth.
        Boolean fill = params.getBoolean(PARAMS_FILL);
        boolean result = false;
        if (fill != null && fill) {
            result = mApi.fillRectangle(x, y, width, height);
        } else {
            result = mApi.drawRectangle(x, y, width, height, lineWidth);
        }
        if (orientation != null) {
            mApi.setItemOrientation(oldOrientation);
        }
        return getResult(result);
    }

    /**
     * 画填充矩形
     */
    public JSONObject fillRectangle(JSONObject params) {
        // As in drawRectangle, either corner key sends the call to the rounded form.
        Double cornerWidth = params.getDouble(PARAMS_CORNER_WIDTH);
        Double cornerHeight = params.getDouble(PARAMS_CORNER_HEIGHT);

        if (cornerWidth != null || cornerHeight != null) {
            return fillRoundRectangle(params);
        }

        double x = params.getDoubleValue(PARAMS_X);
        double y = params.getDoubleValue(PARAMS_Y);
        double width = params.getDoubleValue(PARAMS_WIDTH);
        double height = params.getDoubleValue(PARAMS_HEIGHT);
        Integer orientation = params.getInteger(PARAMS_ORIENTATION);
        int oldOrientation = mApi.getItemOrientation();
        if (orientation != null) {
            mApi.setItemOrientation(orientation);
        }
        boolean result = mApi.fillRectangle(x, y, width, height);
        if (orientation != null) {
            mApi.setItemOrientation(oldOrientation);
        }
        return getResult(result);
    }

    /**
     * 画圆角矩形
     */
    public JSONObject drawRoundRectangle(JSONObject params) {
        // Draws a rounded rectangle, filled when "fill" is true, with any orientation override
        // restored afterwards.
        double x = params.getDoubleValue(PARAMS_X);
        double y = params.getDoubleValue(PARAMS_Y);
        double width = params.getDoubleValue(PARAMS_WIDTH);
        double height = params.getDoubleValue(PARAMS_HEIGHT);
        double cornerWidth = params.getDoubleValue(PARAMS_CORNER_WIDTH);
        double cornerHeight = params.getDoubleValue(PARAMS_CORNER_HEIGHT);
        double lineWidth = params.getDoubleValue(PARAMS_LINE_WIDTH);
        // Unlike drawRectangle, a lineWidth of 0 or less also gets the 0.4 default.
        if (lineWidth <= 0) {
            lineWidth = DEFAULT_LINE_WIDTH;
        }

        Integer orientation = params.getInteger(PARAMS_ORIENTATION);
        int oldOrientation = mApi.getItemOrientation();
        if (orientation != null) {
            mApi.setItemOrientation(orientation);
        }
        Boolean fill = params.getBoolean(PARAMS_FILL);
        boolean result = false;
        if (fill != null && fill) {
            result = mApi.fillRoundRectangle(x, y, width, height, cornerWidth, cornerHeight);
        } else {
            result = mApi.drawRoundRectangle(x, y, width, height, cornerWidth, cornerHeight, lineWidth);
        }
        if (orientation != null) {
            mApi.setItemOrientation(oldOrientation);
        }
        return getResult(result);
    }

    /**
     * 画填充圆角矩形
     */
    public JSONObject fillRoundRectangle(JSONObject params) {
        // Filled rounded rectangle; missing corner sizes reach the SDK as 0.
        double x = params.getDoubleValue(PARAMS_X);
        double y = params.getDoubleValue(PARAMS_Y);
        double width = params.getDoubleValue(PARAMS_WIDTH);
        double height = params.getDoubleValue(PARAMS_HEIGHT);
        double cornerWidth = params.getDoubleValue(PARAMS_CORNER_WIDTH);
        double cornerHeight = params.getDoubleValue(PARAMS_CORNER_HEIGHT);

        Integer orientation = params.getInteger(PARAMS_ORIENTATION);
        int oldOrientation = mApi.getItemOrientation();
        if (orientation != null) {
            mApi.setItemOrientation(orientation);
        }
        boolean result = mApi.fillRoundRectangle(x, y, width, height, cornerWidth, cornerHeight);
        if (orientation != null) {
            mApi.setItemOrientation(oldOrientation);
        }
        return getResult(result);
    }

    /**
     * 画椭圆
     */
    public JSONObject drawEllipse(JSONObject params) {
        // Draws an ellipse in the given box, filled when "fill" is true, which ignores lineWidth.
        double x = params.getDoubleValue(PARAMS_X);
        double y = params.getDoubleValue(PARAMS_Y);
        double width = params.getDoubleValue(PARAMS_WIDTH);
        double height = params.getDoubleValue(PARAMS_HEIGHT);
        double lineWidth = params.getDoubleValue(PARAMS_LINE_WIDTH);
        Boolean fill = params.getBoolean(PARAMS_FILL);
        if (lineWidth <= 0) {
            lineWidth = DEFAULT_LINE_WIDTH;
        }

        Integer orientation = params.getInteger(PARAMS_ORIENTATION);
        boolean result = false;
        int oldOrientation = mApi.getItemOrientation();
        if (orientation != null) {
            mApi.setItemOrientation(orientation);
        }
        if (fill != null && fill) {
            result = mApi.fillEllipse(x, y, width, height);
        } else {
            result = mApi.drawEllipse(x, y, width, height, lineWidth);
        }
        if (orientation != null) {
            mApi.setItemOrientation(oldOrientation);
        }
        return getResult(result);
    }

    /**
     * 填充椭圆
     */
    public JSONObject fillEllipse(JSONObject params) {
        // Filled ellipse with the same orientation save and restore as the other shapes.
        double x = params.getDoubleValue(PARAMS_X);
        double y = params.getDoubleValue(PARAMS_Y);
        double width = params.getDoubleValue(PARAMS_WIDTH);
        double height = params.getDoubleValue(PARAMS_HEIGHT);

        Integer orientation = params.getInteger(PARAMS_ORIENTATION);
        int oldOrientation = mApi.getItemOrientation();
        if (orientation != null) {
            mApi.setItemOrientation(orientation);
        }
        boolean result = mApi.fillEllipse(x, y, width, height);
        if (orientation != null) {
            mApi.setItemOrientation(oldOrientation);
        }
        return getResult(result);
    }

    /**
     * 画圆
     */
    public JSONObject drawCircle(JSONObject params) {
        // Draws a circle at x,y; unlike the other shapes it reads no orientation, so the current
        // one applies.
        double x = params.getDoubleValue(PARAMS_X);
        double y = params.getDoubleValue(PARAMS_Y);
        double radius = params.getDoubleValue(PARAMS_RADIUS);
        double lineWidth = params.getDoubleValue(PARAMS_LINE_WIDTH);
        Boolean fill = params.getBoolean(PARAMS_FILL);

        if (lineWidth <= 0) {
            lineWidth = DEFAULT_LINE_WIDTH;
        }
        if (radius <= 0) {
            radius = DEFAULT_RADIUS;
        }
        boolean result = false;
        if (fill != null && fill) {
            result = mApi.fillCircle(x, y, radius);
        } else {
            result = mApi.drawCircle(x, y, radius, lineWidth);
        }
        return getResult(result);
    }

    /**
     * 画填充圆
     */
    public JSONObject fillCircle(JSONObject params) {
        // A radius of 0 or less becomes 10 before filling.
        double x = params.getDoubleValue(PARAMS_X);
        double y = params.getDoubleValue(PARAMS_Y);
        double radius = params.getDoubleValue(PARAMS_RADIUS);

        if (radius <= 0) {
            radius = DEFAULT_RADIUS;
        }

        return getResult(mApi.fillCircle(x, y, radius));
    }

    /**
     * 划线
     */
    public JSONObject drawLine(JSONObject params) {
        // Draws a line from x1,y1 to x2,y2, dashed when getDashLen yields any lengths.
        double x1 = params.getDoubleValue(PARAMS_X1);
        double y1 = params.getDoubleValue(PARAMS_Y1);
        double x2 = params.getDoubleValue(PARAMS_X2);
        double y2 = params.getDoubleValue(PARAMS_Y2);
        double lineWidth = params.getDoubleValue(PARAMS_LINE_WIDTH);
        double[] lineDash = getDashLen(params);

        // An end coordinate of 0 or less is taken from the start point: x1=5, y1=3, x2=0, y2=8
        // draws from 5,3 to 5,8.
        if (x2 <= 0) {
            x2 = x1;
        }
        if (y2 <= 0) {
            y2 = y1;
        }
        if (lineWidth <= 0) {
            lineWidth = DEFAULT_LINE_WIDTH;
        }

        boolean result = false;
        Integer orientation = params.getInteger(PARAMS_ORIENTATION);
        int oldOrientation = mApi.getItemOrientation();
        if (orientation != null) {
            mApi.setItemOrientation(orientation);
        }
        // The dash count passed is the array length, so "2,1" draws dashes of 2 with gaps of 1.
        if (lineDash != null && lineDash.length > 0) {
            result = mApi.drawDashLine(x1, y1, x2, y2, lineWidth, lineDash, lineDash.length);
        } else {
            result = mApi.drawLine(x1, y1, x2, y2, lineWidth);
        }
        if (orientation != null) {
            mApi.setItemOrientation(oldOrientation);
        }
        return getResult(result);
    }

    /**
     * 画虚线
     */
    public JSONObject drawDashLine(JSONObject params) {
        // Always draws a dashed line; unlike drawLine, only a missing end coordinate is copied
        // from the start, so an end at 0 is kept.
        double x1 = params.getDoubleValue(PARAMS_X1);
        double y1 = params.getDoubleValue(PARAMS_Y1);
        Double x2 = params.getDouble(PARAMS_X2);
        Double y2 = params.getDouble(PARAMS_Y2);
        double lineWidth = params.getDoubleValue(PARAMS_LINE_WIDTH);

        if (x2 == null) {
            x2 = x1;
        }
        if (y2 == null) {
            y2 = y1;
        }
        if (lineWidth <= 0) {
            lineWidth = DEFAULT_LINE_WIDTH;
        }

        double[] lineDash = getDashLen(params);
        // With no usable dash lengths the pattern defaults to {1, 1}.
        if (lineDash.length == 0) {
            lineDash = new double[]{1, 1};
        }

        boolean result = false;
        Integer orientation = params.getInteger(PARAMS_ORIENTATION);
        int oldOrientation = mApi.getItemOrientation();
        if (orientation != null) {
            mApi.setItemOrientation(orientation);
        }
        result = mApi.drawDashLine(x1, y1, x2, y2, lineWidth, lineDash, lineDash.length);
        if (orientation != null) {
            mApi.setItemOrientation(oldOrientation);
        }
        return getResult(result);
    }

    // 虚线
    public static double[] getDashLen(JSONObject params) {
        // Reads "dashLen" as a JSON array or a comma-separated string and returns the lengths as
        // doubles; missing, empty or unparsable input gives an empty array.
        List<Double> list = new ArrayList<>();
        // A string value is not asked for as an array, so it is parsed from text below instead.
        JSONArray array = params.get(PARAMS_DASH_LEN) instanceof String ? null : params.getJSONArray(PARAMS_DASH_LEN);
        String lineDash = params.getString(PARAMS_DASH_LEN);
        try {
            if (array != null && !array.isEmpty()) {
                for (int i = 0; i < array.size(); i++) {
                    double value = array.getDoubleValue(i);
                    list.add(value);
                }
            } else if (lineDash != null && !TextUtils.isEmpty(lineDash)) {
                // "2,1.5" splits into 2.0 and 1.5; any part that is not a number throws, is logged
                // and gives an empty array.
                String[] parts = lineDash.split(",");
                for (String part : parts) {
                    list.add(Double.valueOf(part));
                }
            }

            if (!list.isEmpty()) {
                double[] dashLen = new double[list.size()];
                for (int i = 0; i < list.size(); i++) {
                    dashLen[i] = list.get(i);
                }
                return dashLen;
            }
        } catch (Exception ex) {
            // The message and stack trace are logged and parsing falls through to the empty
            // result.
            Log.i(TAG, "[[[" + ex.getMessage() + "]]]");
            Log.i(TAG, Arrays.toString(ex.getStackTrace()));
        }
        return new double[]{};
    }

    /**
     * 画图片
     */
    public JSONObject drawImage(JSONObject params) {
        // Draws an image given as a data URL or as another string handed to the SDK; an empty
        // value is refused.
        String image = params.getString(PARAMS_IMAGE);
        if (TextUtils.isEmpty(image)) {
            return getResult(false);
        }
        double x = params.getDoubleValue(PARAMS_X);
        double y = params.getDoubleValue(PARAMS_Y);
        double width = params.getDoubleValue(PARAMS_WIDTH);
        double height = params.getDoubleValue(PARAMS_HEIGHT);
        // A threshold of 0 or less, including a missing one, becomes 0xC0.
        int threshold = params.getIntValue(PARAMS_THRESHOLD);
        if (threshold <= 0) {
            threshold = DEFAULT_THRESHOLD;
        }
        Integer orientation = params.getInteger(PARAMS_ORIENTATION);
        int oldOrientation = mApi.getItemOrientation();
        if (orientation != null) {
            mApi.setItemOrientation(orientation);
        }
        boolean result;
        // Data URLs are decoded here to a bitmap; every other string goes to the SDK's
        // image-string call unchanged.
        if (isBase64Image(image)) {
            result = mApi.drawBitmapWithThreshold(decodeBase64(image), x, y, width, height, threshold);
        } else {
            result = mApi.drawImageWithThreshold(image, x, y, width, height, threshold);
        }
        if (orientation != null) {
            mApi.setItemOrientation(oldOrientation);
        }
        return getResult(result);
    }

    /**
     * 权限检查
     */
    public static String[] checkPermission(Activity activity) {
        // Returns the Bluetooth and location permissions not yet granted; an empty array means all
        // are granted.
        List<String> permissionList = new ArrayList<>();
        List<String> missing = new ArrayList<>();

        permissionList.add(Manifest.permission.BLUETOOTH);
        permissionList.add(Manifest.permission.BLUETOOTH_ADMIN);
        permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
        permissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Above Android R, the Bluetooth scan and connect permissions are checked as well.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            permissionList.add(Manifest.permission.BLUETOOTH_SCAN);
            permissionList.add(Manifest.permission.BLUETOOTH_CONNECT);
        }

        for (String value : permissionList) {
            if (ContextCompat.checkSelfPermission(activity, value) != PackageManager.PERMISSION_GRANTED) {
                missing.add(value);
            }
        }
        return missing.toArray(new String[0]);
    }

    public interface PermissionRequestResult {
        void complete(boolean granted, String reason);
    }

    /**
     * 请求权限
     */
    public static boolean requestPermissions(Activity activity, String[] permissions) {
        // Null permissions means "request whatever checkPermission finds missing".
        if (permissions == null) {
            permissions = checkPermission(activity);
        }
        // True means a request was sent or nothing was missing; false only when the request threw.
        if (permissions.length > 0) {
            try {
                // The request code 0x9998 marks this request among others the activity may issue.
                PermissionControler.requestPermissions(activity, permissions, REQUEST_CODE_PERMISSION);
                return true;
            } catch (Exception ignored) {
            }
            return false;
        }
        return true;
    }
}
