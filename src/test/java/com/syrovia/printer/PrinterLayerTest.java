/*
 * Drives LPAPIBridge the way the modules do, against PrinterStandIn, which makes named printers
 * bonded Bluetooth devices and counts the pages in the bytes sent to them over SPP or BLE.
 * Callbacks come from other threads, so results is a CopyOnWriteArrayList, and waitFor polls while
 * advancing both real time and the main looper, where broadcasts and timers run. The tests cover
 * opening, printing and closing, auto-disconnect when an Activity is destroyed, discovery status
 * sequences, switching printers by name or MAC, and which names count as supported.
 */
package com.syrovia.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.syrovia.lpapi.uniplugin.LPAPIBridge;
import com.syrovia.standin.PrinterStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The printer layer as the modules reach it, through LPAPIBridge, against the printer stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PrinterLayerTest {
    private ActivityController<Activity> activity;
    private PrinterStandIn printers;
    private LPAPIBridge bridge;
    private final List<Object> results = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup();
        printers = new PrinterStandIn(activity.get(), "B21-10001/00:11:22:33:44:55");
        bridge = new LPAPIBridge(activity.get());
    }

    /**
     * Polls up to 1000 rounds of 10 ms real sleep plus 10 ms of main-looper time, about 10 s of
     * each, then fails with "timed out" if the condition still does not hold.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    private static JSONObject args(String key, Object value) {
        JSONObject args = new JSONObject();
        args.put(key, value);
        return args;
    }

    /**
     * pagesBefore is needed because PrinterStandIn's page count keeps growing across opens within
     * one test.
     */
    private void openAndPrint(boolean ble, int pagesBefore) throws Exception {
        JSONObject open = args("name", "B21-10001");
        open.put("bleMode", ble);
        results.clear();
        assertTrue(bridge.openPrinter(open, (done, data) -> results.add(done)));
        // Waits for both the callback's true and the bridge state, since either can come first.
        waitFor(() -> results.contains(true) && bridge.getPrinterState().getJSONObject("resultInfo").getString("name").equals("Connected"));
        assertEquals("B21-10001", bridge.getPrinterInfo(null).getString("name"));

        // An 80 by 40 all-black bitmap, sent as base64, must come back with code 0 and raise the
        // page count by exactly one.
        Bitmap label = Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888);
        label.eraseColor(Color.BLACK);
        results.clear();
        assertTrue(bridge.printImage(args("image", LPAPIBridge.encodeBase64(label)), (done, data) -> results.add(data)));
        waitFor(() -> !results.isEmpty());
        assertEquals(0, ((JSONObject) results.get(0)).getIntValue("code"));
        waitFor(() -> printers.pages() == pagesBefore + 1);
    }

    @Test
    public void opensOverSppAndBlePrintsAndCloses() throws Exception {
        openAndPrint(false, 0);
        JSONObject job = args("width", 30);
        job.put("height", 20);
        job.put("jobName", "label");
        assertTrue(bridge.startJob(job));
        JSONObject text = args("text", "Label");
        text.put("width", 30);
        text.put("fontHeight", 5);
        bridge.drawText(text);
        results.clear();
        // Two copies of one job are counted as two pages, taking the count from 1 to 3.
        assertTrue(bridge.commitJob(args("PRINT_COPIES", 2), (done, data) -> results.add(data)));
        waitFor(() -> !results.isEmpty());
        assertEquals(0, ((JSONObject) results.get(0)).getIntValue("code"));
        waitFor(() -> printers.pages() == 3);

        results.clear();
        bridge.closePrinter();
        // closePrinter answers the open call's callback with false before it returns, so no wait
        // is needed here.
        assertEquals(false, results.get(0));
        assertEquals("Disconnected", bridge.getPrinterState().getJSONObject("resultInfo").getString("name"));

        // The same open and print over BLE, starting from the 3 pages counted so far.
        openAndPrint(true, 3);
        bridge.closePrinter();
    }

    @Test
    public void theOpenPrinterClosesWithTheActivityUnlessAutoDisconnectIsOff() throws Exception {
        IDzPrinter.Factory.enableAutoDisconnect(false);
        assertTrue(bridge.openPrinter(args("name", "B21-10001"), (done, data) -> results.add(done)));
        waitFor(() -> results.contains(true));
        // With auto-disconnect off, destroying the Activity the bridge was built with leaves the
        // printer open (code 0).
        activity.pause().stop().destroy();
        assertEquals(0, bridge.isPrinterOpened().getIntValue("code"));

        IDzPrinter.Factory.enableAutoDisconnect(true);
        // With it back on, destroying a different, freshly built Activity is enough to close the
        // printer.
        Robolectric.buildActivity(Activity.class).setup().pause().stop().destroy();
        assertEquals("Disconnected", bridge.getPrinterState().getJSONObject("resultInfo").getString("name"));
    }

    @Test
    public void discoveryReportsFoundPrintersThenCompletesOrStops() throws Exception {
        JSONObject scan = args("interval", 100);
        scan.put("timeout", 2500);
        // Each answer is recorded as its status, plus the device count when a list comes with it.
        bridge.startBleDiscovery(scan, (status, devices) -> results.add(status + (devices == null ? "" : ":" + devices.size())));
        waitFor(() -> results.contains("COMPLETE"));
        // PrinterStandIn reports its one printer 100 ms into discovery and ends discovery after 1
        // s, well before the 2500 ms timeout.
        assertEquals("[OK, DEVICE_FOUND:1, COMPLETE]", results.toString());
        assertEquals("00:11:22:33:44:55", bridge.getBleDevices().getJSONObject(0).getString("mac"));

        results.clear();
        bridge.startBleDiscovery(new JSONObject(), (status, devices) -> results.add(status));
        // The completed scan's timeout passes and leaves this one running.
        Thread.sleep(2500);
        assertEquals("[OK]", results.toString());
        // Stopping answers STOP before stopBleDiscovery returns.
        bridge.stopBleDiscovery();
        assertEquals("[OK, STOP]", results.toString());
    }

    /**
     * Waits for the link that an open call started to be fully up, and gives the last answer: an
     * answer from the link before it may still come in after the call.
     */
    private JSONObject lastOpenAnswer() throws InterruptedException {
        waitFor(() -> !results.isEmpty() && bridge.getPrinterState().getJSONObject("resultInfo").getString("name").equals("Connected"));
        return (JSONObject) results.get(results.size() - 1);
    }

    @Test
    public void anotherPrinterAskedForByNameOrMacIsOpenedInsteadOfTheOpenOne() throws Exception {
        // A second PrinterStandIn makes both printers the bonded devices.
        new PrinterStandIn(activity.get(), "B21-10001/00:11:22:33:44:55", "B21-10002/00:11:22:33:44:66");
        // The first listed printer is the one a call without name or MAC would reach.
        JSONObject first = bridge.getAllPrinterAddresses(null).getJSONObject(0);
        JSONObject second = bridge.getAllPrinterAddresses(null).getJSONObject(1);
        JSONObject open = args("name", first.getString("name"));
        open.put("bleMode", true);
        assertTrue(bridge.openPrinter(open, (done, data) -> results.add(data)));
        lastOpenAnswer();

        results.clear();
        JSONObject other = args("name", second.getString("name"));
        other.put("deviceId", second.getString("mac"));
        other.put("bleMode", true);
        assertTrue(bridge.openPrinter(other, (done, data) -> results.add(data)));
        assertEquals(second.getString("name"), lastOpenAnswer().getString("name"));

        // The sync open by the first name switches back from the second printer and returns the
        // first one's info.
        assertEquals(first.getString("name"), bridge.openPrinterSync(args("name", first.getString("name"))).getString("name"));

        results.clear();
        JSONObject byMac = args("deviceId", second.getString("mac"));
        byMac.put("bleMode", true);
        assertTrue(bridge.openPrinter(byMac, (done, data) -> results.add(data)));
        // A MAC alone, with no name, is enough to pick the printer.
        assertEquals(second.getString("mac"), lastOpenAnswer().getString("mac"));
        bridge.closePrinter();
    }

    @Test
    public void supportFollowsNameAndModelAndMissingPrintersDoNotOpen() {
        assertFalse(IDzPrinter.Factory.isPrinterSupported("Headphones"));
        // The name must match one of the comma-separated models; case does not matter, as "b3,B21"
        // accepts B21-10001 while "B3" does not.
        assertTrue(IDzPrinter.Factory.isPrinterSupported("B21-10001", "b3,B21"));
        assertFalse(IDzPrinter.Factory.isPrinterSupported("B21-10001", "B3"));
        // A lower-case name filter still finds the single B21 printer.
        assertEquals(1, bridge.getAllPrinterAddresses(args("name", "b21")).size());
        // A printer that is not bonded makes openPrinter return false at once.
        assertFalse(bridge.openPrinter(args("name", "B3-404"), (done, data) -> results.add(done)));
    }
}
