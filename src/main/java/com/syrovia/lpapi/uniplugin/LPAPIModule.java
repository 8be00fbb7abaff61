/*
 * Exposes a label-printer API to uni-app JavaScript: each JS-callable method reads a JSONObject of
 * options, forwards it to a lazily created LPAPIBridge, and returns the outcome through a
 * UniJSCallback. Bluetooth-related calls first go through checkPermission, which either answers at
 * once or parks its callback in a single field until onRequestPermissionsResult delivers the
 * runtime permission outcome. Discovery keeps one JS callback alive across repeated status events
 * and releases it on a terminal status. Because the pending permission callback is one slot, a
 * second request issued before the first result arrives overwrites the earlier callback.
 */
package com.syrovia.lpapi.uniplugin;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syrovia.printer.IDzPrinter;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class LPAPIModule extends UniModule implements IModule.IAsyncModule {
  private final String TAG = "LPAPIModule";
  /**
   * Cached bridge, created on the first bridge() call and reused by every later JS call on this
   * module instance.
   */
  LPAPIBridge _bridge = null;

  /**
   * Lazy accessor that all API methods use instead of the field, so the bridge is only built once
   * a JS call actually arrives and the context is available.
   */
  public LPAPIBridge bridge() {
    if (_bridge == null) {
      // The cast requires the instance context to be an Activity; any other context type makes
      // this throw ClassCastException.
      _bridge = LPAPIBridge.getInstance((Activity) mUniSDKInstance.getContext());
    }

    return _bridge;
  }

  /**
   * Callback waiting for a runtime permission result; set by checkPermission just before
   * requesting, and reset to null once a result has been delivered so it fires at most once per
   * stored request.
   */
  private LPAPIBridge.PermissionRequestResult mPermissionRequestCallback;

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    Log.i(TAG, String.format("------- onRequestPermissionsResult: requestCode = %d", requestCode));
    // The base class still receives every result before this module filters by request code.
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Results that arrive with nothing pending are ignored, as are results carrying any request
    // code other than the bridge's.
    if (null == mPermissionRequestCallback) {
      return;
    } else if (requestCode == LPAPIBridge.REQUEST_CODE_PERMISSION) {
      Log.i(TAG, "-------------------------------");
      // The first denied entry decides the outcome: permissions [A, B] with grants [GRANTED,
      // DENIED] completes with (false, B), and B is passed so JS can tell which permission was
      // refused.
      for (int i = 0; i < grantResults.length; i++) {
        Log.i(TAG, String.format("权限：'%s' 授权结果：%d", permissions[i], grantResults[i]));
        if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
          mPermissionRequestCallback.complete(false, permissions[i]);
          // Cleared before returning so a later result for the same code cannot invoke this
          // callback a second time.
          mPermissionRequestCallback = null;
          return;
        }
      }

      Log.i(TAG, "蓝牙权限申请成功！");
      // Reached when no entry was denied, including when grantResults is empty, which also reports
      // success.
      mPermissionRequestCallback.complete(true, null);
      mPermissionRequestCallback = null;
    }
  }

  /**
   * Asks the bridge which permissions are still missing; an empty array means all are held and the
   * callback completes synchronously with true, otherwise the callback is stored and the system
   * request is made, so the answer arrives later through onRequestPermissionsResult.
   */
  private void checkPermission(LPAPIBridge.PermissionRequestResult callback) {
    Activity activity = (Activity) mUniSDKInstance.getContext();
    String[] permissions = LPAPIBridge.checkPermission(activity);
    if (permissions.length > 0) {
      // Stored before the request is issued so the result handler can find it even if the result
      // is delivered quickly.
      mPermissionRequestCallback = callback;
      // When the bridge reports that the request could not be issued, the caller is told false
      // right away, with no permission name.
      if (!LPAPIBridge.requestPermissions(activity, permissions) && callback != null) {
        callback.complete(false, null);
      }
    } else {
      Log.i(TAG, "------ 已获取所有蓝牙权限！");
      callback.complete(true, null);
    }
  }

  // <editor-fold defaultstate="collapsed" desc="API函数">
  @UniJSMethod(uiThread = true)
  public void init(JSONObject options, UniJSCallback callback) {
    // fastjson's getIntValue yields 0 for a missing key, so an absent clientType still passes the
    // non-negative check below and sets 0.
    int clientType = options.getIntValue("clientType");
    String models = options.getString("models");
    Boolean autoDisconnect = options.getBoolean("autoDisconnect");
    if (clientType >= 0) {
      // The value is narrowed to a byte before widening to short, so only the low 8 bits survive:
      // 300 becomes 44, and 200 becomes -56.
      bridge().getApi().setCT((short)(byte)clientType);
    }
    // Model list is applied only when a non-empty string is supplied; otherwise the bridge keeps
    // its current setting.
    if (!TextUtils.isEmpty(models)) {
      bridge().setPrinterModels(models);
    }

    // Auto-disconnect defaults to on; only an explicit false turns it off.
    IDzPrinter.Factory.enableAutoDisconnect(autoDisconnect == null || autoDisconnect.booleanValue());
    // Configuration above is applied regardless of the permission outcome; the JS callback reports
    // only whether the permissions are held.
    checkPermission((res, perm) -> {
      callback.invoke(LPAPIBridge.getResult(res));
    });
  }

  @UniJSMethod(uiThread = true)
  public void requestBluetoothAuth(JSONObject options, UniJSCallback callback) {
    checkPermission((res, perm) -> {
      callback.invoke(LPAPIBridge.getResult(res));
    });
  }

  /**
   * For Bluetooth
   *
   * @param options
   */
  @UniJSMethod(uiThread = true)
  public void startDiscovery(JSONObject options, final UniJSCallback callback) {
    Log.i(TAG, "startDiscovery");
    Log.i(TAG, JSON.toJSONString(options));
    // Discovery starts from inside the permission callback, so it begins only after the permission
    // step completes, and only when the permissions are held.
    checkPermission((res, perm) -> {
      if (!res) {
        // Discovery reports permission failure as the FAILED_PERMISSION ordinal plus the name of
        // the refused permission, which is null when the request could not be issued.
        callback.invoke(LPAPIBridge.getResult(LPAPIBridge.EDiscoveryStatus.FAILED_PERMISSION.ordinal(), perm));
        return;
      }
      // OK and DEVICE_FOUND keep the JS callback alive for further events; any other status is
      // treated as terminal and releases it. Status is sent as an enum ordinal, so reordering
      // EDiscoveryStatus changes the numbers JS receives.
      bridge().startBleDiscovery(options, (status, devices) -> {
        if (status == LPAPIBridge.EDiscoveryStatus.OK) {
          callback.invokeAndKeepAlive(LPAPIBridge.getResult(status.ordinal(), null));
        } else if (status == LPAPIBridge.EDiscoveryStatus.DEVICE_FOUND) {
          // Each DEVICE_FOUND event carries the device list converted to a JSON array by the
          // bridge.
          JSONArray value = LPAPIBridge.getDeviceArray(devices);
          callback.invokeAndKeepAlive(LPAPIBridge.getResult(status.ordinal(), value));
        } else {
          callback.invoke(LPAPIBridge.getResult(status.ordinal(), null));
        }
      });
    });
  }

  @UniJSMethod(uiThread = true)
  public void getBleDevices(JSONObject options, UniJSCallback callback) {
    // No permission check here; it returns whatever device list the bridge currently holds, always
    // reported as success.
    JSONArray value = bridge().getBleDevices();
    callback.invoke(LPAPIBridge.getResult(true, value));
  }

  @UniJSMethod(uiThread = true)
  public void stopDiscovery(JSONObject options, UniJSCallback callback) {
    Log.i(TAG, "stopDiscovery");
    // Stops scanning and reports success without waiting for any confirmation from the bridge.
    bridge().stopBleDiscovery();
    callback.invoke(LPAPIBridge.getResult(true));
  }

  // </editor-fold>

  // <editor-fold defaultstate="collapsed" desc="IPrinter">
  @UniJSMethod(uiThread = true)
  public void getPrinters(JSONObject options, UniJSCallback callback) {
    Log.i(TAG, "getPrinters");
    Log.i(TAG, JSON.toJSONString(options));
    // The permission result is not consulted; the address lookup runs and is reported as success
    // whether or not permissions were granted.
    checkPermission((res, perm) -> {
      JSONObject result = LPAPIBridge.getResult(true, bridge().getAllPrinterAddresses(options));
      callback.invoke(result);
    });

  }

  @UniJSMethod(uiThread = true)
  public void getFirstPrinter(JSONObject options, UniJSCallback callback) {
    Log.i(TAG, "getFirstPrinter");
    Log.i(TAG, JSON.toJSONString(options));
    checkPermission((res, perm) -> {
      // The bridge's object is passed to JS as is rather than wrapped with getResult, unlike
      // getPrinters.
      JSONObject o = bridge().getFirstPrinter(options);
      callback.invoke(o);
    });
  }

  @UniJSMethod(uiThread = true)
  public void openPrinter(JSONObject options, UniJSCallback callback) {
    Log.i(TAG, "openPrinter");
    Log.i(TAG, JSON.toJSONString(options));
    checkPermission((res, perm) -> {
      // Two ways to answer: if the bridge accepts the request, its asynchronous listener delivers
      // the outcome; if it returns false, failure is reported immediately here.
      boolean ok = bridge().openPrinter(options, (success, value) -> {
        callback.invoke(LPAPIBridge.getResult(success, value));
      });
      if (!ok) {
        callback.invoke(LPAPIBridge.getResult(false));
      }
    });
  }

  @UniJSMethod(uiThread = true)
  public void getPrinterName(JSONObject options, UniJSCallback callback) {
    Log.i(TAG, "getPrinterName");
    Log.i(TAG, JSON.toJSONString(options));
    // Like most of the getters and setters below, the bridge's return value goes to JS without
    // getResult wrapping, so its shape is whatever the bridge produces.
    callback.invoke(bridge().getPrinterName());
  }

  @UniJSMethod(uiThread = true)
  public void getPrinterInfo(JSONObject options, UniJSCallback callback) {
    Log.i(TAG, "getPrinterInfo");
    Log.i(TAG, JSON.toJSONString(options));
    // Options are ignored; the bridge is queried with null and the info is always wrapped as a
    // success.
    callback.invoke(LPAPIBridge.getResult(true, bridge().getPrinterInfo(null)));
  }

  @UniJSMethod(uiThread = true)
  public void getPrinterState(JSONObject options, UniJSCallback callback) {
    Log.i(TAG, "getPrinterState");
    Log.i(TAG, JSON.toJSONString(options));
    callback.invoke(bridge().getPrinterState());
  }

  @UniJSMethod(uiThread = true)
  public void isPrinterOpened(JSONObject options, UniJSCallback callback) {
    Log.i(TAG, "isPrinterOpened");
    Log.i(TAG, JSON.toJSONString(options));
    // No permission check or option parsing; the query reflects the bridge's current connection
    // state.
    callback.invoke(bridge().isPrinterOpened());
  }

  @UniJSMethod(uiThread = true)
  public void isPrinterSupported(JSONObject options, UniJSCallback callback) {
    Log.i(TAG, "isPrinterSupported");
    Log.i(TAG, JSON.toJSONString(options));
    // Unlike the neighbouring queries, the options are forwarded so the bridge can decide support
    // from them.
    callback.invoke(bridge().isPrinterSupported(options));
  }

  @UniJSMethod(uiThread = true)
  public void cancel(JSONObject options, UniJSCallback callback) {
    Log.i(TAG, "cancel");
    Log.i(TAG, JSON.toJSONString(options));
    // Result of the bridge's cancel is returned unchanged; the options are only logged.
    callback.invoke(bridge().cancel());
  }

  @UniJSMethod(uiThread = true)
  public void closePrinter(JSONObject options, UniJSCallback callback) {
    Log.i(TAG, "closePrinter");
    Log.i(TAG, JSON.toJSONString(options));
    // Closing skips the permission step, so it can run even after permissions were revoked.
    callback.invoke(bridge().closePrinter());
  }
  // </editor-fold>

  // <editor-fold defaultstate="collapsed" desc="IPrinterOperate">
  @UniJSMethod(uiThread = true)
  public void printImage(JSONObject options, UniJSCallback callback) {
    Log.i(TAG, "printImage");
    Log.i(TAG, JSON.toJSONString(options));
    // Same accept-or-fail pattern as openPrinter, but without a permission check first.
    boolean ok = bridge().printImage(options, (success, value) -> {
      callback.invoke(LPAPIBridge.getResult(success, value));
    });
    if (!ok) {
      callback.invoke(LPAPIBridge.getResult(false));
    }
  }
  // </editor-fold>

  // <editor-fold defaultstate="collapsed" desc="IJob">
  @UniJSMethod(uiThread = true)
  public void startJob(JSONObject options, UniJSCallback callback) {
    Log.i(TAG, "startJob");
    Log.i(TAG, JSON.toJSONString(options));
    // The bridge's job-start result is wrapped with getResult before returning, whereas abortJob
    // and endJob below pass their results through directly.
    callback.invoke(LPAPIBridge.getResult(bridge().startJob(options)));
  }

  @UniJSMethod(uiThread = true)
  public void abortJob(JSONObject options, UniJSCallback callback) {
    Log.i(TAG, "abortJob");
    Log.i(TAG, JSON.toJSONString(options));
    callback.invoke(bridge().abortJob());
  }

  @UniJSMethod(uiThread = true)
  public void commitJob(JSONObject options, UniJSCallback callback) {
    Log.i(TAG, "commitJob");
    Log.i(TAG, JSON.toJSONString(options));
    // Same accept-or-fail pattern as printImage: the listener answers on success, an immediate
    // failure otherwise.
    boolean ok = bridge().commitJob(options, (success, value) -> {
      callback.invoke(LPAPIBridge.getResult(success, value));
    });
    if (!ok) {
      callback.invoke(LPAPIBridge.getResult(false));
    }
  }
  // </editor-fold>

  // <editor-fold defaultstate="collapsed" desc="IJobPage">
  @UniJSMethod(uiThread = true)
  public void startPage(JSONObject options, UniJSCallback callback) {
    Log.i(TAG, "startPage");
    Log.i(TAG, JSON.toJSONString(options));
    // Page start and end calls take no options; the bridge tracks which page is open.
    callback.invoke(bridge().startPage());
  }

  @UniJSMethod(uiThread = true)
  public void endPage(JSONObject options, UniJSCallback callback) {
    Log.i(TAG, "endPage");
    Log.i(TAG, JSON.toJSONString(options));
    callback.invoke(bridge().endPage());
  }

  @UniJSMethod(uiThread = true)
  public void endJob(JSONObject options, UniJSCallback callback) {
    Log.i(TAG, "endJob");
    Log.i(TAG, JSON.toJSONString(options));
    // endJob returns whatever the bridge produces; commitJob above is the asynchronous path that
    // reports through a listener.
    callback.invoke(bridge().endJob());
  }

  @UniJSMethod(uiThread = true)
  public void getJobPages(JSONObject options, UniJSCallback callback) {
    Log.i(TAG, "getJobPages");
    Log.i(TAG, JSON.toJSONString(options));
    // Page list from the bridge is always wrapped as a success.
    callback.invoke(LPAPIBridge.getResult(true, bridge().getJobPages()));
  }
  // </editor-fold>

  // <editor-fold defaultstate="collapsed" desc="IDrawPaper">
  @UniJSMethod(uiThread = true)
  public void setDrawParam(JSONObject options, UniJSCallback callback) {
    Log.i(TAG, "setDrawParam");
    Log.i(TAG, JSON.toJSONString(options));
    // Drawing parameters are forwarded whole; all parsing of the options happens inside the
    // bridge.
    callback.invoke(bridge().setDrawParam(options));
  }
  // </editor-fold>

  // <editor-fold defaultstate="collapsed" desc="IDrawContext">
  @UniJSMethod(uiThread = true)
  public void getItemOrientation(JSONObject options, UniJSCallback callback) {
    Log.i(TAG, "getItemOrientation");
    Log.i(TAG, JSON.toJSONString(options));
    // Orientation and alignment getters take no input and return the bridge's current item
    // setting; each matching setter below forwards the full options object.
    callback.invoke(bridge().getItemOrientation());
  }

  @UniJSMethod(uiThread = true)
  public void setItemOrientation(JSONObject options, UniJSCallback callback) {
    Log.i(TAG, "setItemOrientation");
    Log.i(TAG, JSON.toJSONString(options));
    callback.invoke(bridge().setItemOrientation(options));
  }

  @UniJSMethod(uiThread = true)
  public void getItemHorizontalAlignment(JSONObject options, UniJSCallback callback) {
    Log.i(TAG, "getItemHorizontalAlignment");
    Log.i(TAG, JSON.toJSONString(options));
    callback.invoke(bridge().getItemHorizontalAlignment());
  }

  @UniJSMethod(uiThread = true)
  public void setItemHorizontalAlignment(JSONObject options, UniJSCallback callback) {
    Log.i(TAG, "setItemHorizontalAlignment");
    Log.i(TAG, JSON.toJSONString(options));
    callback.invoke(bridge().setItemHorizontalAlignment(options));
  }

  @UniJSMethod(uiThread = true)
  public void getItemVerticalAlignment(JSONObject options, UniJSCallback callback) {
    Log.i(TAG, "getItemVerticalAlignment");
    Log.i(TAG, JSON.toJSONString(options));
    callback.invoke(bridge().getItemVerticalAlignment());
  }

  @UniJSMethod(uiThread = true)
  public void setItemVerticalAlignment(JSONObject options, UniJSCallback callback) {
    Log.i(TAG, "setItemVerticalAlignment");
    Log.i(TAG, JSON.toJSONString(options));
    callback.invoke(bridge().setItemVerticalAlignment(options));
  }

  @UniJSMethod(uiThread = true)
  public void getItemPenAlignment(JSONObject options, UniJSCallback callback) {
    Log.i(TAG, "getItemPenAlignment");
    Log.i(TAG, JSON.toJSONString(options));
    callback.invoke(bridge().getItemPenAlignment());
  }

  @UniJSMethod(uiThread = true)
  public void setItemPenAlignment(JSONObject options, UniJSCallback callback) {
    Log.i(TAG, "setItemPenAlignment");
    Log.i(TAG, JSON.toJSONString(options));
    callback.invoke(bridge().setItemPenAlignment(options));
  }

  /**
   * Background and the drawing calls that follow all forward the options unchanged and return the
   * bridge's result directly.
   */
  @UniJSMethod(uiThread = true)
  public void setBackground(JSONObject options, UniJSCallback callback) {
    Log.i(TAG, "setBackground");
    Log.i(TAG, JSON.toJSONString(options));
    callback.invoke(bridge().setBackground(options));
  }

  @UniJSMethod(uiThread = true)
  public void drawText(JSONObject options, UniJSCallback callback) {
    Log.i(TAG, "drawText");
    Log.i(TAG, JSON.toJSONString(options));
    callback.invoke(bridge().drawText(options));
  }

  /**
   * Barcode, QR and PDF417 calls differ only in which bridge method receives the options.
   */
  @UniJSMethod(uiThread = true)
  public void draw1DBarcode(JSONObject options, UniJSCallback callback) {
    Log.i(TAG, "draw1DBarcode");
    Log.i(TAG, JSON.toJSONString(options));
    callback.invoke(bridge().draw1DBarcode(options));
  }

  @UniJSMethod(uiThread = true)
  public void draw2DQRCode(JSONObject options, UniJSCallback callback) {
    Log.i(TAG, "draw2DQRCode");
    Log.i(TAG, JSON.toJSONString(options));
    callback.invoke(bridge().draw2DQRCode(options));
  }

  @UniJSMethod(uiThread = true)
  public void draw2DPdf417(JSONObject options, UniJSCallback callback) {
    Log.i(TAG, "draw2DPDF417");
    Log.i(TAG, JSON.toJSONString(options));
    callback.invoke(bridge().draw2DPdf417(options));
  }

  /**
   * Outline and filled shape variants are separate bridge calls with identical forwarding here.
   */
  @UniJSMethod(uiThread = true)
  public void drawRectangle(JSONObject options, UniJSCallback callback) {
    Log.i(TAG, "drawRectangle");
    Log.i(TAG, JSON.toJSONString(options));
    callback.invoke(bridge().drawRectangle(options));
  }

  @UniJSMethod(uiThread = true)
  public void fillRectangle(JSONObject options, UniJSCallback callback) {
    Log.i(TAG, "fillRectangle");
    Log.i(TAG, JSON.toJSONString(options));
    callback.invoke(bridge().fillRectangle(options));
  }

  @UniJSMethod(uiThread = true)
  public void drawRoundRectangle(JSONObject options, UniJSCallback callback) {
    Log.i(TAG, "drawRoundRectangle");
    Log.i(TAG, JSON.toJSONString(options));
    callback.invoke(bridge().drawRoundRectangle(options));
  }

  @UniJSMethod(uiThread = true)
  public void fillRoundRectangle(JSONObject options, UniJSCallback callback) {
    Log.i(TAG, "fillRoundRectangle");
    Log.i(TAG, JSON.toJSONString(options));
    callback.invoke(bridge().fillRoundRectangle(options));
  }

  @UniJSMethod(uiThread = true)
  public void drawEllipse(JSONObject options, UniJSCallback callback) {
    Log.i(TAG, "drawEllipse");
    Log.i(TAG, JSON.toJSONString(options));
    callback.invoke(bridge().drawEllipse(options));
  }

  @UniJSMethod(uiThread = true)
  public void fillEllipse(JSONObject options, UniJSCallback callback) {
    Log.i(TAG, "fillEllipse");
    Log.i(TAG, JSON.toJSONString(options));
    callback.invoke(bridge().fillEllipse(options));
  }

  @UniJSMethod(uiThread = true)
  public void drawCircle(JSONObject options, UniJSCallback callback) {
    Log.i(TAG, "drawCircle");
    Log.i(TAG, JSON.toJSONString(options));
    callback.invoke(bridge().drawCircle(options));
  }

  @UniJSMethod(uiThread = true)
  public void fillCircle(JSONObject options, UniJSCallback callback) {
    Log.i(TAG, "fillCircle");
    Log.i(TAG, JSON.toJSONString(options));
    callback.invoke(bridge().fillCircle(options));
  }

  /**
   * Solid and dashed line calls forward the options unchanged.
   */
  @UniJSMethod(uiThread = true)
  public void drawLine(JSONObject options, UniJSCallback callback) {
    Log.i(TAG, "drawLine");
    Log.i(TAG, JSON.toJSONString(options));
    callback.invoke(bridge().drawLine(options));
  }

  @UniJSMethod(uiThread = true)
  public void drawDashLine(JSONObject options, UniJSCallback callback) {
    Log.i(TAG, "drawDashLine");
    Log.i(TAG, JSON.toJSONString(options));
    callback.invoke(bridge().drawDashLine(options));
  }

  @UniJSMethod(uiThread = true)
  public void drawImage(JSONObject options, UniJSCallback callback) {
    Log.i(TAG, "drawImage");
    Log.i(TAG, JSON.toJSONString(options));
    // Image drawing forwards the options unchanged and returns the bridge's result directly.
    callback.invoke(bridge().drawImage(options));
  }
  // </editor-fold>
}
