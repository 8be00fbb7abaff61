/*
 * Connects to label printers over Bluetooth and prints bitmaps on them. Printers come from bonded
 * devices that pass Factory.isPrinterSupported, plus devices found by a discovery broadcast
 * receiver. connect opens a BLE channel when BLE is preferred and the device supports LE,
 * otherwise an SPP socket on a single worker thread, which also runs print jobs in order. Each
 * channel reports through setState, which ignores stale channels, clears the channel on disconnect
 * and forwards changes to the callback. send packs the bitmap into a BitmapPackage and writes its
 * blocks; for BLE it waits on writeResults for each block's acknowledgement, which cancel and
 * disconnect also feed to end the wait.
 */
package com.syrovia.printer;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.syrovia.barcode.BarcodeWriter;
import com.syrovia.ble.BluetoothSocketPrinter;
import com.syrovia.ble.BluetoothUtils;
import com.syrovia.ble.DataChannelBLE;
import com.syrovia.data.BitmapPackage;
import com.syrovia.data.DataBuffer;
import com.syrovia.data.Packet;
import com.syrovia.data.PrinterInterface;
import com.syrovia.data.PrinterParams;
import com.syrovia.lpapi.LPAPI;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 蓝牙打印机：列出已配对的打印机，搜索，通过SPP或BLE连接，打印位图
 */
public final class DzPrinter implements IDzPrinter2 {
    private static final String TAG = "DzPrinter";
    /**
     * Service UUID for the RFCOMM socket opened in connect.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final Context context;
    private final LPAPI.Callback callback;
    // Connecting over SPP and printing block, so both run here, one at a time and in order.
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, TAG);
        // Daemon, so a queued connect or print does not keep the process alive.
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Discovered devices keyed by address, in order found; a repeat replaces the entry, each
     * startDiscovery clears it, and findDevice reads it under this object's lock.
     */
    private final Map<String, BluetoothDevice> foundDevices = new LinkedHashMap<>();
    /**
     * BLE write acknowledgements; false entries also come from cancel and from Disconnected to
     * wake a waiting send.
     */
    private final BlockingQueue<Boolean> writeResults = new LinkedBlockingQueue<>();

    /**
     * Non-null only while registered; stopReceiving clears it.
     */
    private BroadcastReceiver discoveryReceiver;
    /**
     * The live link or null; reports from any other channel are ignored.
     */
    private volatile PrinterInterface channel;
    private volatile PrinterState state = PrinterState.Disconnected;
    private volatile PrinterAddress address;
    /**
     * Parameters derived from the connected address; getPrinterInfo returns them only while not
     * Disconnected.
     */
    private volatile PrinterParam param;
    private volatile boolean cancelled;
    private short clientType;
    private Activity resumedActivity;
    /**
     * The Activity resumed when connect ran, or null if none had been seen.
     */
    private Activity openedBy;

    public DzPrinter(Context context, LPAPI.Callback callback) {
        this.context = context;
        this.callback = callback;
        // Lifecycle tracking is set up only with an Application context; without it, auto
        // disconnect never runs.
        if (context != null && context.getApplicationContext() instanceof Application) {
            ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override public void onActivityCreated(Activity activity, Bundle state) { }
                @Override public void onActivityStarted(Activity activity) { }
                @Override public void onActivityResumed(Activity activity) { resumedActivity = activity; }
                @Override public void onActivityPaused(Activity activity) { }
                @Override public void onActivityStopped(Activity activity) { }
                @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }

                @Override
                public void onActivityDestroyed(Activity activity) {
                    if (resumedActivity == activity) resumedActivity = null;
                    // Unknown opener: the printer was opened before this printer object saw any Activity.
                    if (Factory.autoDisconnect && (openedBy == null || openedBy == activity)) disconnect();
                }
            });
        }
    }

    private static BluetoothAdapter adapter() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Null when the device has no adapter or Bluetooth is off.
        return adapter != null && adapter.isEnabled() ? adapter : null;
    }

    private static PrinterAddress toAddress(BluetoothDevice device) {
        int type = device.getType();
        // LE maps to BLE, dual to DUAL, and classic or unknown types to SPP.
        AddressType addressType = type == BluetoothDevice.DEVICE_TYPE_LE ? AddressType.BLE
                : type == BluetoothDevice.DEVICE_TYPE_DUAL ? AddressType.DUAL : AddressType.SPP;
        return new PrinterAddress(device.getName(), device.getAddress(), addressType);
    }

    private List<BluetoothDevice> bondedPrinters(String name) {
        List<BluetoothDevice> printers = new ArrayList<>();
        BluetoothAdapter adapter = adapter();
        Set<BluetoothDevice> bonded = adapter == null ? null : adapter.getBondedDevices();
        if (bonded == null) return printers;
        for (BluetoothDevice device : bonded) {
            String shownName = device.getName();
            if (Factory.isPrinterSupported(shownName)
                    && (TextUtils.isEmpty(name) || shownName.toLowerCase().startsWith(name.toLowerCase()))) {
                printers.add(device);
            }
        }
        return printers;
    }

    @Override
    public List<PrinterAddress> getAllPrinters(String name) {
        List<PrinterAddress> addresses = new ArrayList<>();
        for (BluetoothDevice device : bondedPrinters(name)) {
            addresses.add(toAddress(device));
        }
        return addresses;
    }

    @Override
    public synchronized boolean startDiscovery() {
        BluetoothAdapter adapter = adapter();
        if (adapter == null) {
            callback.onPrinterDiscovery(null, GeneralProgress.Cancelled);
            return false;
        }
        // A receiver is created only when none is registered, so repeated calls share one
        // registration.
        if (discoveryReceiver == null) {
            discoveryReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        if (device != null && Factory.isPrinterSupported(device.getName())) {
                            // The map is filled under the same lock findDevice uses.
                            synchronized (DzPrinter.this) {
                                foundDevices.put(device.getAddress(), device);
                            }
                            callback.onPrinterDiscovery(toAddress(device), GeneralProgress.Info);
                        }
                    } else if (stopReceiving(this)) {
                        callback.onPrinterDiscovery(null, GeneralProgress.Success);
                    }
                }
            };
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            BarcodeWriter.registerReceiver(context, discoveryReceiver, filter);
        }
        foundDevices.clear();
        // If the adapter refuses, the receiver is removed and Cancelled is reported instead of
        // Start.
        if (!adapter.startDiscovery()) {
            stopReceiving(discoveryReceiver);
            callback.onPrinterDiscovery(null, GeneralProgress.Cancelled);
            return false;
        }
        callback.onPrinterDiscovery(null, GeneralProgress.Start);
        return true;
    }

    private synchronized boolean stopReceiving(BroadcastReceiver receiver) {
        // Stale or null receivers are ignored, so unregistering happens once.
        if (receiver == null || receiver != discoveryReceiver) return false;
        BarcodeWriter.unregisterReceiver(context, receiver);
        discoveryReceiver = null;
        return true;
    }

    @Override
    public void cancelDiscovery() {
        // Reports nothing itself; connect reports Cancelled when it calls this.
        stopReceiving(discoveryReceiver);
        BluetoothAdapter adapter = adapter();
        if (adapter != null) adapter.cancelDiscovery();
    }

    private synchronized BluetoothDevice findDevice(String nameOrMac) {
        List<BluetoothDevice> devices = bondedPrinters(null);
        // An empty name picks the first bonded printer; discovered devices are not considered
        // then.
        if (TextUtils.isEmpty(nameOrMac)) return devices.isEmpty() ? null : devices.get(0);
        devices.addAll(foundDevices.values());
        // Bonded devices come first, so they win a name or address match over discovered ones.
        for (BluetoothDevice device : devices) {
            if (nameOrMac.equalsIgnoreCase(device.getName()) || nameOrMac.equalsIgnoreCase(device.getAddress())) {
                return device;
            }
        }
        return null;
    }

    @Override
    public boolean connect(String nameOrMac, boolean preferBle) {
        final BluetoothDevice device = findDevice(nameOrMac);
        if (device == null) return false;
        // The old link is dropped without a Disconnected report: the state goes on to Connecting.
        PrinterInterface old = channel;
        // Clearing the channel before closing makes the old channel's own reports stale in
        // setState.
        channel = null;
        if (old != null) old.close();
        // An active discovery is stopped before connecting and reported as Cancelled.
        if (discoveryReceiver != null) {
            cancelDiscovery();
            callback.onPrinterDiscovery(null, GeneralProgress.Cancelled);
        }
        address = toAddress(device);
        param = PrinterParams.fromAddress(address);
        openedBy = resumedActivity;
        // The & test is true for LE and dual devices; the result is that of the BLE connect call,
        // and states arrive from the channel.
        if (preferBle && (device.getType() & BluetoothDevice.DEVICE_TYPE_LE) != 0) {
            BleChannel ble = new BleChannel(context);
            channel = ble;
            return ble.connect(device);
        }
        // Connecting is reported here, before the worker starts the blocking socket connect.
        setState(null, PrinterState.Connecting);
        worker.execute(() -> {
            BluetoothSocket socket = null;
            try {
                socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                socket.connect();
                SppChannel spp = new SppChannel(socket);
                // The channel is set before Connected is reported, so setState accepts the report
                // and print sees the channel.
                channel = spp;
                setState(spp, PrinterState.Connected);
            } catch (Exception e) {
                Log.w(TAG, "SPP connect failed: " + e);
                // A failed socket is closed and the state goes to Disconnected, which ends an
                // openPrinterSync wait.
                if (socket != null) BluetoothUtils.closeSocket(socket);
                setState(null, PrinterState.Disconnected);
            }
        });
        return true;
    }

    /**
     * Only the current channel may report; a null source is the printer itself.
     */
    private void setState(PrinterInterface source, PrinterState newState) {
        // Reports from a channel that is no longer current are dropped.
        if (source != null && source != channel) return;
        if (newState == PrinterState.Disconnected) {
            channel = null;
            // Any send waiting for a BLE acknowledgement receives false and stops.
            writeResults.offer(false);
        }
        // Repeated states are not reported twice.
        if (newState == state) return;
        state = newState;
        callback.onStateChange(address, newState);
    }

    @Override
    public void disconnect() {
        PrinterInterface current = channel;
        // Cleared before close so the channel's own Disconnected report is ignored; the report
        // below then comes from the printer with a null source.
        channel = null;
        if (current != null) current.close();
        setState(null, PrinterState.Disconnected);
    }

    @Override
    public PrinterState getPrinterState() {
        return state;
    }

    @Override
    public PrinterInfo getPrinterInfo() {
        return state == PrinterState.Disconnected ? null : param;
    }

    @Override
    public boolean print(final Bitmap bitmap, final Bundle params) {
        // Channel and address are captured now, so the job targets the printer that was current
        // when queued.
        final PrinterInterface target = channel;
        final PrinterAddress printer = address;
        // Only Connected allows printing; Connected2 and Connecting return false.
        if (bitmap == null || target == null || state != PrinterState.Connected) return false;
        // Reset here, so a cancel made before this call does not stop the new job.
        cancelled = false;
        worker.execute(() -> {
            boolean done = send(target, bitmap, params == null ? new Bundle() : params);
            // The bitmap is passed back as the progress data.
            callback.onPrintProgress(printer, bitmap, done ? PrintProgress.Success : PrintProgress.Failed, null);
        });
        return true;
    }

    private boolean send(PrinterInterface target, Bitmap bitmap, Bundle params) {
        BluetoothUtils.DeviceInfo info = new BluetoothUtils.DeviceInfo();
        BluetoothUtils.parseName(param.deviceName, info);
        BitmapPackage pkg = new BitmapPackage(info, param);
        // Packing failure or an empty buffer ends the job as Failed without writing.
        if (!pkg.printBitmap(bitmap, params) || pkg.getBuffer() == null) return false;
        // Clears acknowledgements left from an earlier job.
        writeResults.clear();
        // PRINT_COPIES below 1 or absent becomes 1; with 3 the whole buffer is written three
        // times.
        for (int copy = Math.max(1, params.getInt("PRINT_COPIES", 1)); copy > 0; copy--) {
            for (DataBuffer.Block block = pkg.getBuffer().getHead(); block != null; block = block.getNext()) {
                // Stops on cancel, on a channel change, or on a failed write.
                if (cancelled || target != channel || !target.writeBytes(block.buffer, 0, block.getSize())) return false;
                // Each BLE block waits up to 30 seconds; false or a timeout, which polls null,
                // ends the job.
                try {
                    // BLE takes a block at a time and tells when it has sent it.
                    if (target instanceof BleChannel && !Boolean.TRUE.equals(writeResults.poll(30, TimeUnit.SECONDS))) return false;
                } catch (InterruptedException e) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void cancel() {
        // Sets the flag for the block loop and wakes a waiting BLE send.
        cancelled = true;
        writeResults.offer(false);
    }

    @Override
    public void setClientType(short type) {
        clientType = type;
    }

    private void onPacket(Packet packet) {
        // Incoming packets are only logged.
        Log.d(TAG, "Received " + packet);
    }

    /**
     * Socket link whose state reports go through setState with itself as source.
     */
    private final class SppChannel extends BluetoothSocketPrinter {
        SppChannel(BluetoothSocket socket) {
            super(socket);
        }

        @Override
        public void send(Packet packet) {
            onPacket(packet);
        }

        @Override
        public void onStateChanged(PrinterState state) {
            setState(this, state);
        }
    }

    /**
     * BLE link; besides state reports it feeds write acknowledgements to writeResults.
     */
    private final class BleChannel extends DataChannelBLE {
        BleChannel(Context context) {
            super(context);
        }

        @Override
        public void send(Packet packet) {
            onPacket(packet);
        }

        @Override
        public void onStateChanged(PrinterState state) {
            setState(this, state);
        }

        @Override
        public void onProgress(int rssi) {
        }

        @Override
        public void notifyWriteFinished(boolean success) {
            // Each acknowledgement, true or false, is queued for the block loop in send.
            writeResults.offer(success);
        }
    }
}
