/*
 * Declares the contract a uni-app plugin module offers for a printer API, in two forms. The outer
 * interface returns each result directly as a fastjson JSONObject. The nested IAsyncModule offers
 * the same operations but returns nothing and hands its results to a UniJSCallback. In both forms
 * every operation takes all of its parameters inside a single JSONObject, so adding a parameter
 * changes no Java signature. Neither interface holds state or enforces a call order, so any
 * ordering between the job, page and drawing calls is left to the implementing class.
 */
package com.syrovia.lpapi.uniplugin;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

/**
 * Both the arguments and the result of every method here are untyped JSON. The compiler cannot
 * check their field names or types, so callers and implementations must agree on the keys
 * themselves.
 */
public interface IModule {

    /**
     * Every method in this outer interface has an IAsyncModule counterpart with the same name and
     * the same JSONObject argument. A rename or a new operation here should be mirrored there to
     * keep the two forms in step.
     */
    JSONObject getPrinters(JSONObject args);

    JSONObject getFirstPrinter(JSONObject args);

    JSONObject openPrinter(JSONObject args);

    JSONObject closePrinter(JSONObject args);

    JSONObject isPrinterOpened(JSONObject args);

    JSONObject getPrinterName(JSONObject args);

    JSONObject getPrinterState(JSONObject args);

    JSONObject getPrinterInfo(JSONObject args);

    /**
     * The job calls and the page calls that follow all share the same JSONObject-in,
     * JSONObject-out shape as the printer queries above.
     */
    JSONObject startJob(JSONObject args);

    JSONObject commitJob(JSONObject args);

    JSONObject cancel(JSONObject args);

    JSONObject abortJob(JSONObject args);

    JSONObject endJob(JSONObject args);

    JSONObject startPage(JSONObject args);

    JSONObject endPage(JSONObject args);

    JSONObject getJobPages(JSONObject args);

    /**
     * Each of the four item setters in this group is matched by a getter with the same suffix in
     * the next group.
     */
    JSONObject setItemOrientation(JSONObject args);
    JSONObject setItemHorizontalAlignment(JSONObject args);
    JSONObject setItemVerticalAlignment(JSONObject args);
    JSONObject setItemPenAlignment(JSONObject args);

    JSONObject getItemOrientation(JSONObject args);
    JSONObject getItemHorizontalAlignment(JSONObject args);
    JSONObject getItemVerticalAlignment(JSONObject args);
    JSONObject getItemPenAlignment(JSONObject args);

    JSONObject setDrawParam(JSONObject args);

    JSONObject drawText(JSONObject args);

    JSONObject draw1DBarcode(JSONObject args);

    JSONObject draw2DQRCode(JSONObject args);

    JSONObject draw2DPdf417(JSONObject args);

    JSONObject drawImage(JSONObject args);

    JSONObject drawRectangle(JSONObject args);
    JSONObject fillRectangle(JSONObject args);

    JSONObject drawRoundRectangle(JSONObject args);

    JSONObject fillRoundRectangle(JSONObject args);

    JSONObject drawLine(JSONObject args);

    JSONObject drawDashLine(JSONObject args);

    JSONObject drawCircle(JSONObject args);
    JSONObject fillCircle(JSONObject args);

    JSONObject drawEllipse(JSONObject args);

    JSONObject fillEllipse(JSONObject args);

    JSONObject printImage(JSONObject args);

    JSONObject setBackground(JSONObject args);

    /**
     * Each method in this asynchronous form returns void and delivers its outcome only through the
     * UniJSCallback it is given, so an implementation must invoke that callback for the caller to
     * get a result. Six methods here have no synchronous counterpart: init, isPrinterSupported,
     * requestBluetoothAuth, getBleDevices, startDiscovery and stopDiscovery.
     */
    interface IAsyncModule {
        void init(JSONObject args, UniJSCallback callback);

        void isPrinterSupported(JSONObject args, UniJSCallback callback);

        void requestBluetoothAuth(JSONObject args, UniJSCallback callback);

        void getBleDevices(JSONObject args, UniJSCallback callback);

        void getPrinters(JSONObject args, UniJSCallback callback);

        /**
         * startDiscovery and stopDiscovery exist only in the asynchronous form. Code that uses
         * just the outer interface has no way to reach them.
         */
        void startDiscovery(JSONObject args, UniJSCallback callback);

        void stopDiscovery(JSONObject args, UniJSCallback callback);

        void getFirstPrinter(JSONObject args, UniJSCallback callback);

        void openPrinter(JSONObject args, UniJSCallback callback);

        void closePrinter(JSONObject args, UniJSCallback callback);

        void isPrinterOpened(JSONObject args, UniJSCallback callback);

        void getPrinterName(JSONObject args, UniJSCallback callback);

        void getPrinterState(JSONObject args, UniJSCallback callback);

        void getPrinterInfo(JSONObject args, UniJSCallback callback);

        /**
         * From this point on, the methods follow the outer interface's order one for one, each
         * with an extra callback parameter added.
         */
        void startJob(JSONObject args, UniJSCallback callback);

        void commitJob(JSONObject args, UniJSCallback callback);

        void cancel(JSONObject args, UniJSCallback callback);

        void abortJob(JSONObject args, UniJSCallback callback);

        void endJob(JSONObject args, UniJSCallback callback);

        void startPage(JSONObject args, UniJSCallback callback);

        void endPage(JSONObject args, UniJSCallback callback);

        void getJobPages(JSONObject args, UniJSCallback callback);

        void setItemOrientation(JSONObject args, UniJSCallback callback);
        void setItemHorizontalAlignment(JSONObject args, UniJSCallback callback);
        void setItemVerticalAlignment(JSONObject args, UniJSCallback callback);
        void setItemPenAlignment(JSONObject args, UniJSCallback callback);

        void getItemOrientation(JSONObject args, UniJSCallback callback);
        void getItemHorizontalAlignment(JSONObject args, UniJSCallback callback);
        void getItemVerticalAlignment(JSONObject args, UniJSCallback callback);
        void getItemPenAlignment(JSONObject args, UniJSCallback callback);

        void setDrawParam(JSONObject args, UniJSCallback callback);

        void drawText(JSONObject args, UniJSCallback callback);

        void draw1DBarcode(JSONObject args, UniJSCallback callback);

        void draw2DQRCode(JSONObject args, UniJSCallback callback);

        void draw2DPdf417(JSONObject args, UniJSCallback callback);

        void drawImage(JSONObject args, UniJSCallback callback);

        void drawRectangle(JSONObject args, UniJSCallback callback);

        void fillRectangle(JSONObject args, UniJSCallback callback);

        void drawRoundRectangle(JSONObject args, UniJSCallback callback);

        void fillRoundRectangle(JSONObject args, UniJSCallback callback);

        void drawLine(JSONObject args, UniJSCallback callback);

        void drawDashLine(JSONObject args, UniJSCallback callback);

        void drawCircle(JSONObject args, UniJSCallback callback);

        void fillCircle(JSONObject args, UniJSCallback callback);

        void drawEllipse(JSONObject args, UniJSCallback callback);

        void fillEllipse(JSONObject args, UniJSCallback callback);

        void printImage(JSONObject args, UniJSCallback callback);

        void setBackground(JSONObject args, UniJSCallback callback);
    }
}
