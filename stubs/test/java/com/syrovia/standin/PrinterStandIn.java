/*
 * Printer stand-in (a device, not rebuilt): under Robolectric it makes label printers show up as
 * bonded and discoverable Bluetooth devices, takes the bytes the plug-in sends over the SPP socket
 * or the BLE GATT write characteristic, parses them with the project's own Packet reader and counts
 * what it received. It prints nothing and answers nothing.
 */
package com.syrovia.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.syrovia.data.Packet;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public final class PrinterStandIn {
    static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    static final UUID SERVICE_UUID = UUID.fromString("0000FF00-0000-1000-8000-00805F9B34FB");
    static final UUID WRITE_UUID = UUID.fromString("0000FF02-0000-1000-8000-00805F9B34FB");
    static final UUID NOTIFY_UUID = UUID.fromString("0000FF01-0000-1000-8000-00805F9B34FB");
    static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

    private final Context context;
    private final Set<BluetoothDevice> devices = new HashSet<>();
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private int bytes, packets, pages;

    /**
     * Turns Bluetooth on and makes each "name/MAC" printer bonded, discoverable and reachable over
     * both SPP and BLE.
     */
    public PrinterStandIn(Context context, String... namesAndMacs) throws Exception {
        this.context = context;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        for (String entry : namesAndMacs) {
            String[] parts = entry.split("/");
            BluetoothDevice device = adapter.getRemoteDevice(parts[1]);
            shadowOf(device).setName(parts[0]);
            shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_DUAL);
            shadowOf(device).setGattConnectionInterceptor(gatt -> {
                BluetoothGattService service = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
                BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE_UUID,
                        BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE) {
                    @Override
                    public boolean setValue(byte[] value) {
                        receive(value);
                        return super.setValue(value);
                    }
                };
                BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY_UUID,
                        BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
                notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
                service.addCharacteristic(write);
                service.addCharacteristic(notify);
                shadowOf(gatt).addDiscoverableService(service);
                shadowOf(gatt).allowCharacteristicNotification(notify);
                // The link comes up a moment after the connect call, as a radio's would.
                Thread link = new Thread(() -> {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException ignored) {
                    }
                    gatt.connect();
                }, "PrinterStandIn.GATT");
                link.setDaemon(true);
                link.start();
            });
            devices.add(device);
        }
        shadowOf(adapter).setBondedDevices(devices);
        // Robolectric hands every device the same SPP socket: one reader serves them all.
        InputStream sink = shadowOf(devices.iterator().next().createRfcommSocketToServiceRecord(SPP_UUID)).getOutputStreamSink();
        Thread reader = new Thread(() -> {
            byte[] buffer = new byte[1024];
            try {
                for (int n; (n = sink.read(buffer)) >= 0; ) receive(Arrays.copyOf(buffer, n));
            } catch (Exception ignored) {
                // the plug-in closed the link
            }
        }, "PrinterStandIn.SPP");
        reader.setDaemon(true);
        reader.start();
        watchDiscovery(adapter, new Handler(Looper.getMainLooper()));
    }

    /**
     * While the adapter discovers, the printers are found after 100 ms and discovery ends after
     * 1 s, as ACTION_FOUND and ACTION_DISCOVERY_FINISHED broadcasts on the main looper.
     */
    private void watchDiscovery(BluetoothAdapter adapter, Handler handler) {
        handler.postDelayed(new Runnable() {
            int ticks;

            @Override
            public void run() {
                ticks = adapter.isDiscovering() ? ticks + 1 : 0;
                if (ticks == 1) {
                    for (BluetoothDevice device : devices) {
                        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
                    }
                } else if (ticks == 10) {
                    adapter.cancelDiscovery();
                    context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
                }
                handler.postDelayed(this, 100);
            }
        }, 100);
    }

    private synchronized void receive(byte[] data) {
        bytes += data.length;
        pending.write(data, 0, data.length);
        byte[] buffer = pending.toByteArray();
        int pos = 0;
        for (int size; pos < buffer.length && (size = frameSize(buffer, pos)) > 0; pos += size) {
            packets++;
            if (buffer[pos] == Packet.startByte && buffer[pos + 1] == 40) pages++;
        }
        pending.reset();
        pending.write(buffer, pos, buffer.length - pos);
    }

    /**
     * Length of the command at pos, 0 when it is not complete yet. Besides checksummed packets the
     * print stream holds raw rows (0x2B, 0x29, 0x2C, 0x2D, 0x3C, 0x3D), repeats (0x2E) and ESC J.
     */
    private static int frameSize(byte[] b, int pos) {
        int left = b.length - pos;
        if (b[pos] == 27) return left >= 3 ? 3 : 0;
        if (b[pos] != Packet.startByte) return 1;
        if (left < 3) return 0;
        int type = b[pos + 1];
        int head = pos + 2;
        if (type == 43 || type == 46 || type == 41 || type == 44 || type == 45 || type == 60 || type == 61) {
            int first = compact(b, head);
            if (first < 0) return 0;
            head += first >= 0xC0 ? 2 : 1;
            int count = first & (first >= 0xC0 ? 0x3FFF : 0xFF);
            int data = type == 46 ? 0 : type == 41 ? count : type == 44 || type == 45 ? (count * 5 + 7) / 8 : (count * 6 + 7) / 8;
            if (type == 43) {
                int length = compact(b, head);
                if (length < 0) return 0;
                head += length >= 0xC0 ? 2 : 1;
                data = length & (length >= 0xC0 ? 0x3FFF : 0xFF);
            }
            return head + data <= b.length ? head + data - pos : 0;
        }
        try {
            Packet packet = Packet.parse(Arrays.copyOfRange(b, pos, b.length), 0, left);
            return packet == null ? 0 : packet.encodedLength();
        } catch (Exception e) {
            return 1;
        }
    }

    /** A 1- or 2-byte length (two bytes when the first is 0xC0 or more), -1 when cut off. */
    private static int compact(byte[] b, int at) {
        if (at >= b.length) return -1;
        int first = b[at] & 0xFF;
        if (first < 0xC0) return first;
        return at + 1 < b.length ? (first << 8) | (b[at + 1] & 0xFF) : -1;
    }

    public synchronized int pages() {
        return pages;
    }

    public synchronized int bytes() {
        return bytes;
    }

    public synchronized String summary() {
        return "printer stand-in received " + bytes + " bytes, " + packets + " commands, " + pages + " pages";
    }
}
