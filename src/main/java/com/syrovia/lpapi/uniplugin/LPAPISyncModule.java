/*
 * Exposes a label printer to the uni-app JavaScript layer through synchronous module methods, each
 * of which logs its name and JSON arguments and then hands off to one LPAPIBridge that is created
 * on first use from the host Activity. The methods that find or open printers first run a
 * runtime-permission check. When permissions are missing, a callback is parked in a field and
 * completed later from onRequestPermissionsResult. Bridge results are either returned unchanged or
 * wrapped by LPAPIBridge.getResult together with a success flag.
 */
package com.syrovia.lpapi.uniplugin;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.common.core.permission.PermissionControler;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniModule;

public class LPAPISyncModule extends UniModule implements IModule {
    private final String TAG = "LPAPISyncModule";

    /**
     * Cached bridge that stays null until bridge() first runs, so other code should call bridge()
     * instead of reading this field.
     */
    LPAPIBridge _bridge = null;
    /**
     * Creates the bridge lazily from the module's context; the cast means the context must be an
     * Activity, or a ClassCastException is thrown on first use.
     */
    public LPAPIBridge bridge() {
        if (_bridge == null) {
            _bridge = LPAPIBridge.getInstance((Activity) mUniSDKInstance.getContext());
        }

        return _bridge;
    }

    /**
     * Holds the callback between the request made in checkPermission and its result. Only one can
     * be pending: a second request made before the answer overwrites it, and the earlier callback
     * is never completed.
     */
    private LPAPIBridge.PermissionRequestResult mPermissionRequestCallback;
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // If checkPermission was given a null callback, as getPrinters does, the result is only
        // passed to super and is never reported.
        if (mPermissionRequestCallback == null) return;

        // Results that carry any other request code than the one checkPermission passes belong to
        // other requests and are ignored here.
        if (requestCode == LPAPIBridge.REQUEST_CODE_PERMISSION) {
            Log.i(TAG, "-------------------------------");
            // The loop stops at the first denial and reports that permission. For example,
            // permissions {A, B} with results {GRANTED, DENIED} gives complete(false, B). An empty
            // grantResults array skips the loop and reaches the success branch.
            for (int i = 0; i < grantResults.length; i++) {
                Log.i(TAG, String.format("权限：'%s' 授权结果：%d", permissions[i], grantResults[i]));
                if (grantResults[i]== PackageManager.PERMISSION_DENIED) {
                    mPermissionRequestCallback.complete(false, permissions[i]);
                    // The field is cleared before returning so a later result with the same code
                    // cannot complete this callback a second time.
                    mPermissionRequestCallback = null;
                    return;
                }
            }

            Log.i(TAG, "蓝牙权限申请成功！");
            mPermissionRequestCallback.complete(true, null);
            mPermissionRequestCallback = null;
        }
    }

    /**
     * LPAPIBridge.checkPermission returns the permissions still to be requested. If the list is
     * non-empty, the request is started and this method returns at once, before the user answers.
     * If it is empty, the callback is completed synchronously on the calling thread.
     */
    private void checkPermission(LPAPIBridge.PermissionRequestResult callback) {
        Activity activity = (Activity) mUniSDKInstance.getContext();
        String[] permissions = LPAPIBridge.checkPermission(activity);

        if (permissions.length > 0) {
            mPermissionRequestCallback = callback;
            // The answer arrives asynchronously in onRequestPermissionsResult, matched through the
            // same REQUEST_CODE_PERMISSION.
            PermissionControler.requestPermissions(activity, permissions, LPAPIBridge.REQUEST_CODE_PERMISSION);
        } else {
            Log.i(TAG, "------ 以获取所有蓝牙权限！");
            if (callback != null) {
                callback.complete(true, null);
            }
        }
    }

    /**
     * With uiThread = false, uni-app runs the call off the UI thread and hands the returned
     * JSONObject straight back to JavaScript.
     */
    @UniJSMethod(uiThread = false)
    @Override
    public JSONObject getPrinters(JSONObject args) {
        Log.i(TAG, "getPrinters");
        Log.i(TAG, JSON.toJSONString(args));

        // The permission request is started with a null callback, so its outcome is not awaited
        // and the address lookup below runs immediately, whether or not permissions have been
        // granted yet.
        checkPermission(null);

        // The success flag is always true here, whatever getAllPrinterAddresses returns.
        return LPAPIBridge.getResult(true, bridge().getAllPrinterAddresses(args));
    }

    @UniJSMethod(uiThread = false)
    @Override
    public JSONObject getFirstPrinter(JSONObject args) {
        Log.i(TAG, "getFirstPrinter");
        Log.i(TAG, JSON.toJSONString(args));

        checkPermission(null);

        return bridge().getFirstPrinter(args);
    }

    @UniJSMethod(uiThread = false)
    @Override
    public JSONObject openPrinter(JSONObject args) {
        Log.i(TAG, "openPrinter");
        Log.i(TAG, JSON.toJSONString(args));

        // An empty lambda is non-null, so it gets stored and cleared when the result arrives, but
        // it has no effect, and openPrinterSync does not wait for the user's answer.
        checkPermission((success, permission) -> {});

        JSONObject res = bridge().openPrinterSync(args);
        // Success is derived from whether openPrinterSync returned an object, so a null result
        // becomes getResult(false, null).
        return LPAPIBridge.getResult(res != null, res);
    }

    @UniJSMethod(uiThread = false)
    @Override
    public JSONObject getPrinterName(JSONObject args) {
        Log.i(TAG, "getPrinterName");
        Log.i(TAG, JSON.toJSONString(args));
        return bridge().getPrinterName();
    }

    @UniJSMethod(uiThread = false)
    @Override
    public JSONObject getPrinterInfo(JSONObject args) {
        Log.i(TAG, "getPrinterInfo");
        Log.i(TAG, JSON.toJSONString(args));
        // The bridge is queried with null, so args affects only the log line.
        return LPAPIBridge.getResult(true, bridge().getPrinterInfo(null));
    }

    @UniJSMethod(uiThread = false)
    @Override
    public JSONObject getPrinterState(JSONObject args) {
        Log.i(TAG, "getPrinterState");
        Log.i(TAG, JSON.toJSONString(args));
        return bridge().getPrinterState();
    }

    @UniJSMethod(uiThread = false)
    @Override
    public JSONObject isPrinterOpened(JSONObject args) {
        Log.i(TAG, "isPrinterOpened");
        Log.i(TAG, JSON.toJSONString(args));
        return bridge().isPrinterOpened();
    }

    @UniJSMethod(uiThread = false)
    @Override
    public JSONObject cancel(JSONObject args) {
        Log.i(TAG, "cancel");
        Log.i(TAG, JSON.toJSONString(args));
        return bridge().cancel();
    }

    @UniJSMethod(uiThread = false)
    @Override
    public JSONObject closePrinter(JSONObject args) {
        Log.i(TAG, "closePrinter");
        Log.i(TAG, JSON.toJSONString(args));
        return bridge().closePrinter();
    }

    @UniJSMethod(uiThread = false)
    @Override
    public JSONObject printImage(JSONObject args) {
        Log.i(TAG, "printImage");
        Log.i(TAG, JSON.toJSONString(args));

        // The bridge returns a boolean, which getResult turns into the JSON reply; the second
        // argument passed is null.
        boolean res = bridge().printImage(args, null);
        return LPAPIBridge.getResult(res);
    }

    @UniJSMethod(uiThread = false)
    @Override
    public JSONObject startJob(JSONObject args) {
        Log.i(TAG, "startJob");
        Log.i(TAG, JSON.toJSONString(args));

        // startJob also returns a boolean that is wrapped the same way as printImage.
        return LPAPIBridge.getResult(bridge().startJob(args));
    }

    @UniJSMethod(uiThread = false)
    @Override
    public JSONObject abortJob(JSONObject args) {
        Log.i(TAG, "abortJob");
        Log.i(TAG, JSON.toJSONString(args));
        return bridge().abortJob();
    }

    @UniJSMethod(uiThread = false)
    @Override
    public JSONObject commitJob(JSONObject args) {
        Log.i(TAG, "commitJob");
        Log.i(TAG, JSON.toJSONString(args));

        // A one-element array is used because a lambda can only capture effectively final locals,
        // but it can still write into an array slot.
        JSONObject[] result = new JSONObject[] {null};
        // Java evaluates arguments left to right, so commitJob runs before result[0] is read.
        // result[0] holds the callback's value only if commitJob called the callback before
        // returning; otherwise it is still null.
        return LPAPIBridge.getResult(bridge().commitJob(args, (success, res) -> result[0] = res), result[0]);
    }

    @UniJSMethod(uiThread = false)
    @Override
    public JSONObject startPage(JSONObject args) {
        Log.i(TAG, "startPage");
        Log.i(TAG, JSON.toJSONString(args));
        return bridge().startPage();
    }

    @UniJSMethod(uiThread = false)
    @Override
    public JSONObject endPage(JSONObject args) {
        Log.i(TAG, "endPage");
        Log.i(TAG, JSON.toJSONString(args));
        return bridge().endPage();
    }

    @UniJSMethod(uiThread = false)
    @Override
    public JSONObject endJob(JSONObject args) {
        Log.i(TAG, "endJob");
        Log.i(TAG, JSON.toJSONString(args));
        return bridge().endJob();
    }

    @UniJSMethod(uiThread = false)
    @Override
    public JSONObject getJobPages(JSONObject args) {
        Log.i(TAG, "getJobPages");
        Log.i(TAG, JSON.toJSONString(args));
        // getJobPages is always reported as successful, with the page data passed through as the
        // payload.
        return LPAPIBridge.getResult(true, bridge().getJobPages());
    }

    @UniJSMethod(uiThread = false)
    @Override
    public JSONObject setDrawParam(JSONObject args) {
        Log.i(TAG, "setDrawParam");
        Log.i(TAG, JSON.toJSONString(args));
        // From here on, setters and getters return the bridge's JSONObject unchanged, with no
        // getResult wrapping, and args are forwarded as received.
        return bridge().setDrawParam(args);
    }

    @UniJSMethod(uiThread = false)
    @Override
    public JSONObject getItemOrientation(JSONObject args) {
        Log.i(TAG, "getItemOrientation");
        Log.i(TAG, JSON.toJSONString(args));
        return bridge().getItemOrientation();
    }

    @UniJSMethod(uiThread = false)
    @Override
    public JSONObject setItemOrientation(JSONObject args) {
        Log.i(TAG, "setItemOrientation");
        Log.i(TAG, JSON.toJSONString(args));
        return bridge().setItemOrientation(args);
    }

    @UniJSMethod(uiThread = false)
    @Override
    public JSONObject getItemHorizontalAlignment(JSONObject args) {
        Log.i(TAG, "getItemHorizontalAlignment");
        Log.i(TAG, JSON.toJSONString(args));
        return bridge().getItemHorizontalAlignment();
    }

    @UniJSMethod(uiThread = false)
    @Override
    public JSONObject setItemHorizontalAlignment(JSONObject args) {
        Log.i(TAG, "setItemHorizontalAlignment");
        Log.i(TAG, JSON.toJSONString(args));
        return bridge().setItemHorizontalAlignment(args);
    }

    @UniJSMethod(uiThread = false)
    @Override
    public JSONObject getItemVerticalAlignment(JSONObject args) {
        Log.i(TAG, "getItemVerticalAlignment");
        Log.i(TAG, JSON.toJSONString(args));
        return bridge().getItemVerticalAlignment();
    }

    @UniJSMethod(uiThread = false)
    @Override
    public JSONObject setItemVerticalAlignment(JSONObject args) {
        Log.i(TAG, "setItemVerticalAlignment");
        Log.i(TAG, JSON.toJSONString(args));
        return bridge().setItemVerticalAlignment(args);
    }

    @UniJSMethod(uiThread = false)
    @Override
    public JSONObject getItemPenAlignment(JSONObject args) {
        Log.i(TAG, "getItemPenAlignment");
        Log.i(TAG, JSON.toJSONString(args));
        return bridge().getItemPenAlignment();
    }

    @UniJSMethod(uiThread = false)
    @Override
    public JSONObject setItemPenAlignment(JSONObject args) {
        Log.i(TAG, "setItemPenAlignment");
        Log.i(TAG, JSON.toJSONString(args));
        return bridge().setItemPenAlignment(args);
    }

    @UniJSMethod(uiThread = false)
    @Override
    public JSONObject setBackground(JSONObject args) {
        Log.i(TAG, "setBackground");
        Log.i(TAG, JSON.toJSONString(args));
        return bridge().setBackground(args);
    }

    @UniJSMethod(uiThread = false)
    @Override
    public JSONObject drawText(JSONObject args) {
        Log.i(TAG, "drawText");
        Log.i(TAG, JSON.toJSONString(args));
        // Drawing calls forward their arguments unchanged, so any parsing of coordinates, text or
        // styles happens inside the bridge.
        return bridge().drawText(args);
    }

    @UniJSMethod(uiThread = false)
    @Override
    public JSONObject draw1DBarcode(JSONObject args) {
        Log.i(TAG, "draw1DBarcode");
        Log.i(TAG, JSON.toJSONString(args));
        return bridge().draw1DBarcode(args);
    }

    @UniJSMethod(uiThread = false)
    @Override
    public JSONObject draw2DQRCode(JSONObject args) {
        Log.i(TAG, "draw2DQRCode");
        Log.i(TAG, JSON.toJSONString(args));
        return bridge().draw2DQRCode(args);
    }

    @UniJSMethod(uiThread = false)
    @Override
    public JSONObject draw2DPdf417(JSONObject args) {
        // The log tag text is capitalised as draw2DPDF417, unlike the method name, so a log search
        // for draw2DPdf417 will not match it.
        Log.i(TAG, "draw2DPDF417");
        Log.i(TAG, JSON.toJSONString(args));
        return bridge().draw2DPdf417(args);
    }

    @UniJSMethod(uiThread = false)
    @Override
    public JSONObject drawRectangle(JSONObject args) {
        Log.i(TAG, "drawRectangle");
        Log.i(TAG, JSON.toJSONString(args));
        return bridge().drawRectangle(args);
    }

    @UniJSMethod(uiThread = false)
    @Override
    public JSONObject fillRectangle(JSONObject args) {
        Log.i(TAG, "fillRectangle");
        Log.i(TAG, JSON.toJSONString(args));
        return bridge().fillRectangle(args);
    }

    @UniJSMethod(uiThread = false)
    @Override
    public JSONObject drawRoundRectangle(JSONObject params) {
        Log.i(TAG, "drawRoundRectangle");
        Log.i(TAG, JSON.toJSONString(params));
        return bridge().drawRoundRectangle(params);
    }

    @UniJSMethod(uiThread = false)
    @Override
    public JSONObject fillRoundRectangle(JSONObject params) {
        Log.i(TAG, "fillRoundRectangle");
        Log.i(TAG, JSON.toJSONString(params));
        return bridge().fillRoundRectangle(params);
    }

    @UniJSMethod(uiThread = false)
    @Override
    public JSONObject drawEllipse(JSONObject params) {
        Log.i(TAG, "drawEllipse");
        Log.i(TAG, JSON.toJSONString(params));
        return bridge().drawEllipse(params);
    }

    @UniJSMethod(uiThread = false)
    @Override
    public JSONObject fillEllipse(JSONObject params) {
        Log.i(TAG, "fillEllipse");
        Log.i(TAG, JSON.toJSONString(params));
        return bridge().fillEllipse(params);
    }

    @UniJSMethod(uiThread = false)
    @Override
    public JSONObject drawCircle(JSONObject params) {
        Log.i(TAG, "drawCircle");
        Log.i(TAG, JSON.toJSONString(params));
        return bridge().drawCircle(params);
    }

    @UniJSMethod(uiThread = false)
    @Override
    public JSONObject fillCircle(JSONObject params) {
        Log.i(TAG, "fillCircle");
        Log.i(TAG, JSON.toJSONString(params));
        return bridge().fillCircle(params);
    }

    @UniJSMethod(uiThread = false)
    @Override
    public JSONObject drawLine(JSONObject params) {
        Log.i(TAG, "drawLine");
        Log.i(TAG, JSON.toJSONString(params));
        return bridge().drawLine(params);
    }

    @UniJSMethod(uiThread = false)
    @Override
    public JSONObject drawDashLine(JSONObject params) {
        Log.i(TAG, "drawDashLine");
        Log.i(TAG, JSON.toJSONString(params));
        return bridge().drawDashLine(params);
    }

    @UniJSMethod(uiThread = false)
    @Override
    public JSONObject drawImage(JSONObject params) {
        Log.i(TAG, "drawImage");
        Log.i(TAG, JSON.toJSONString(params));
        // drawImage ends the list of pass-throughs and, like the other drawing methods, returns
        // the bridge's reply directly.
        return bridge().drawImage(params);
    }

}
