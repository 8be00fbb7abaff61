/*
 * Wraps a DzPrinter for finding, connecting and printing, and builds label jobs as bitmaps whose
 * coordinates are given in millimetres. startJob takes the DPI from the connected printer or from
 * the default printer parameters and opens the first page. Each draw call converts millimetres
 * with px and, except lines, draws through drawInBox, which rotates the item about its box centre
 * by the item orientation. endPage rotates the finished page by the job orientation and appends it
 * to mPages, and commitJobWithParam hands each page to the printer. Connection state reaches
 * mLastState through the forwarding callback, guarded by mStateLock, and openPrinterSync waits on
 * it.
 */
package com.syrovia.lpapi;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;

import com.google.zxing.common.BitMatrix;
import com.syrovia.barcode.BarcodeResult;
import com.syrovia.barcode.BarcodeWriter;
import com.syrovia.barcode.OneDimensionalWriter;
import com.syrovia.barcode.QrCodeWriter;
import com.syrovia.common.AppEnvironment;
import com.syrovia.common.BitmapUtils;
import com.syrovia.common.BooleanValue;
import com.syrovia.data.PrinterParams;
import com.syrovia.encoding.BarcodeFormat;
import com.syrovia.printer.DzPrinter;
import com.syrovia.printer.IDzPrinter;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

/**
 * 标签打印接口：打印机操作交给打印机层，标签任务在位图上以毫米为单位绘制
 */
public class LPAPI {
    private static final String TAG = "LPAPI";

    /** openPrinterSync 等待连接结果的最长时间 */
    private static final long OPEN_TIMEOUT_MS = 15000;

    /**
     * Printer events. LPAPI gives DzPrinter its own implementation and relays each event to the
     * caller's one, which may be null.
     */
    public interface Callback {
        void onStateChange(IDzPrinter.PrinterAddress printerAddress, IDzPrinter.PrinterState printerState);

        void onPrinterDiscovery(IDzPrinter.PrinterAddress printerAddress, Object data);

        void onProgressInfo(IDzPrinter.ProgressInfo info, Object data);

        void onPrintProgress(IDzPrinter.PrinterAddress printerAddress, Object data, IDzPrinter.PrintProgress printProgress, Object addiInfo);
    }

    /**
     * The constructor is private, so this is how callers get an instance.
     */
    public static final class Factory {
        public static LPAPI createInstance(Callback callback) {
            return new LPAPI(callback);
        }
    }

    private final IDzPrinter mPrinter;
    /**
     * Guards mLastState; the forwarder sets it and calls notifyAll under this lock so a waiter in
     * openPrinterSync cannot miss a change.
     */
    private final Object mStateLock = new Object();
    // The last state reported through the callback; openPrinterSync waits on it.
    private IDzPrinter.PrinterState mLastState = IDzPrinter.PrinterState.Disconnected;
    /**
     * Read by both open methods; DzPrinter only uses BLE when the device also reports LE support.
     */
    private boolean mPreferBle;

    // 标签任务
    private boolean mJobStarted;
    /**
     * Job size in millimetres, used for each new page and as the default image extent.
     */
    private double mJobWidth;
    private double mJobHeight;
    /**
     * Normalized to 0, 90, 180 or 270 degrees clockwise; applied to each page in endPage.
     */
    private int mJobOrientation;
    /**
     * Set by startJob; px returns 0 before any job, which makes drawInBox reject every box.
     */
    private int mDpi;
    /**
     * -1 means the default; it is also the int value of Color.WHITE, so default and explicit white
     * give the same page.
     */
    private int mBackground = -1;
    private Bitmap mPage;
    /**
     * Null whenever no page is open; each draw method checks this and returns false.
     */
    private Canvas mCanvas;
    /**
     * Finished pages; getJobPages hands out this live list, and startJob and abortJob replace it
     * rather than clearing it.
     */
    private List<Bitmap> mPages = new ArrayList<>();

    // 绘制参数
    private int mItemOrientation;
    /**
     * Horizontal and vertical alignments are clamped to 0 start, 1 centre, 2 end.
     */
    private int mHorizontalAlignment;
    private int mVerticalAlignment;
    /**
     * Stored as given; only the value 1 changes drawing, in penBox.
     */
    private int mPenAlignment;
    /**
     * Also passed whole to the barcode and QR writers as their encode options.
     */
    private final Map<String, Object> mDrawParams = new HashMap<>();

    private LPAPI(final Callback callback) {
        // The printer reports to this forwarding callback, so state changes are seen here first.
        mPrinter = new DzPrinter(AppEnvironment.getContext(), new Callback() {
            @Override
            public void onStateChange(IDzPrinter.PrinterAddress printerAddress, IDzPrinter.PrinterState printerState) {
                // State and notify happen under the lock before the caller's callback runs, so
                // openPrinterSync sees the change even if the callback blocks.
                synchronized (mStateLock) {
                    mLastState = printerState;
                    mStateLock.notifyAll();
                }
                if (callback != null) callback.onStateChange(printerAddress, printerState);
            }

            @Override
            public void onPrinterDiscovery(IDzPrinter.PrinterAddress printerAddress, Object data) {
                if (callback != null) callback.onPrinterDiscovery(printerAddress, data);
            }

            @Override
            public void onProgressInfo(IDzPrinter.ProgressInfo info, Object data) {
                if (callback != null) callback.onProgressInfo(info, data);
            }

            @Override
            public void onPrintProgress(IDzPrinter.PrinterAddress printerAddress, Object data, IDzPrinter.PrintProgress printProgress, Object addiInfo) {
                if (callback != null) callback.onPrintProgress(printerAddress, data, printProgress, addiInfo);
            }
        });
    }

    // ---------------------------------------------------------------- 打印机

    public List<IDzPrinter.PrinterAddress> getAllPrinterAddresses(String name) {
        // Bonded printers whose names pass the supported check and start with the given name,
        // case-insensitively.
        return mPrinter.getAllPrinters(name);
    }

    public boolean isPrinterSupported(String name, String models) {
        // An empty model list falls back to the single-argument support check.
        if (TextUtils.isEmpty(models)) {
            return IDzPrinter.Factory.isPrinterSupported(name);
        }
        return IDzPrinter.Factory.isPrinterSupported(name, models);
    }

    public void discovery() {
        mPrinter.startDiscovery();
    }

    public void stopDiscovery() {
        mPrinter.cancelDiscovery();
    }

    /**
     * Both Connected and Connected2 count as opened here, although DzPrinter.print only sends in
     * Connected.
     */
    public boolean isPrinterOpened() {
        IDzPrinter.PrinterState state = mPrinter.getPrinterState();
        return state == IDzPrinter.PrinterState.Connected || state == IDzPrinter.PrinterState.Connected2;
    }

    public IDzPrinter.PrinterInfo getPrinterInfo() {
        // Null while not opened, so getPrinterName also yields null then.
        return isPrinterOpened() ? mPrinter.getPrinterInfo() : null;
    }

    public String getPrinterName() {
        IDzPrinter.PrinterInfo info = getPrinterInfo();
        return info == null ? null : info.deviceName;
    }

    public IDzPrinter.PrinterState getPrinterState() {
        return mPrinter.getPrinterState();
    }

    public void setCT(short clientType) {
        mPrinter.setClientType(clientType);
    }

    public void supportPreferBluetoothBLE(boolean preferBle) {
        mPreferBle = preferBle;
    }

    public boolean openPrinter(String name) {
        // True only means a connection attempt started: for SPP the socket connects later on
        // DzPrinter's worker thread, and the result arrives through onStateChange.
        return mPrinter.connect(name, mPreferBle);
    }

    /**
     * 连接打印机，等到连接成功（true）或断开（false），最多等待15秒
     */
    public boolean openPrinterSync(String nameOrMac) {
        synchronized (mStateLock) {
            // A Disconnected seen before this call must not end the wait.
            mLastState = IDzPrinter.PrinterState.Connecting;
        }
        // connect returns false when no bonded or discovered device matches; no state is reported
        // then, so returning at once is required.
        if (!mPrinter.connect(nameOrMac, mPreferBle)) {
            return false;
        }
        // The 15000 ms budget counts from after connect was started.
        long deadline = System.currentTimeMillis() + OPEN_TIMEOUT_MS;
        synchronized (mStateLock) {
            // Loops because wait can return early or on a state that does not settle the outcome;
            // only Connected succeeds, while Connecting or Connected2 keep waiting until
            // Disconnected or the deadline.
            while (true) {
                if (mLastState == IDzPrinter.PrinterState.Connected) {
                    return true;
                }
                long remaining = deadline - System.currentTimeMillis();
                if (mLastState == IDzPrinter.PrinterState.Disconnected || remaining <= 0) {
                    return false;
                }
                try {
                    // remaining is positive here; wait(0) would wait with no limit, which is why
                    // the deadline check comes first.
                    mStateLock.wait(remaining);
                } catch (InterruptedException e) {
                    // Keeps the interrupt flag set for the caller and reports failure.
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }
    }

    public void closePrinter() {
        mPrinter.disconnect();
    }

    public void cancel() {
        mPrinter.cancel();
    }

    public boolean printBitmap(Bitmap bitmap, Bundle params) {
        // Returns whether the page was queued; the print result comes later through
        // onPrintProgress.
        return mPrinter.print(bitmap, params);
    }

    // ---------------------------------------------------------------- 标签任务

    /**
     * 开始一个标签任务并开始第一页；页面为打印机分辨率下的位图
     */
    public boolean startJob(double width, double height, int orientation) {
        // Non-positive sizes leave any current job untouched.
        if (width <= 0 || height <= 0) {
            return false;
        }
        IDzPrinter.PrinterInfo info = getPrinterInfo();
        // A connected printer with a positive DPI wins; otherwise the default parameters for no
        // address supply it.
        mDpi = info != null && info.deviceDPI > 0 ? info.deviceDPI : PrinterParams.fromAddress(null).printerDPI;
        mJobWidth = width;
        mJobHeight = height;
        // For example -90 becomes 270 and 450 becomes 90.
        mJobOrientation = normalizeOrientation(orientation);
        mPages = new ArrayList<>();
        mPage = null;
        mCanvas = null;
        mJobStarted = true;
        // beginPage sizes the page with the DPI chosen above, so the order of these steps matters.
        beginPage();
        return true;
    }

    public boolean startPage() {
        // Needs a started job; the open page is finished before a new one begins.
        if (!mJobStarted) {
            return false;
        }
        endPage();
        beginPage();
        return true;
    }

    /**
     * 结束当前页，按任务方向顺时针旋转后加入页面列表
     */
    public void endPage() {
        // With no open page this does nothing, so endJob after endPage does not add the page
        // twice.
        if (mPage == null) {
            return;
        }
        Bitmap page = mPage;
        // Rotation is clockwise; a 400 by 300 pixel page turned 90 degrees becomes 300 wide and
        // 400 tall.
        if (mJobOrientation != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(mJobOrientation);
            page = Bitmap.createBitmap(mPage, 0, 0, mPage.getWidth(), mPage.getHeight(), matrix, false);
        }
        mPages.add(page);
        // Clearing the canvas makes later draws return false until a new page begins.
        mPage = null;
        mCanvas = null;
    }

    public void endJob() {
        // The open page is kept as the last page.
        endPage();
        mJobStarted = false;
    }

    public void abortJob() {
        // Drops the open page and all finished ones without printing.
        mPage = null;
        mCanvas = null;
        mPages = new ArrayList<>();
        mJobStarted = false;
    }

    public List<Bitmap> getJobPages() {
        return mPages;
    }

    /**
     * 结束任务，并把每一页交给打印机打印
     */
    public boolean commitJobWithParam(Bundle params) {
        // The job is ended first, so pages are gathered even when printing then fails for want of
        // an open printer or pages.
        endJob();
        if (!isPrinterOpened() || mPages.isEmpty()) {
            return false;
        }
        // Each page is queued on the printer's worker in order; the loop stops at the first
        // refusal, and true means all were queued, not printed.
        for (Bitmap page : mPages) {
            if (!mPrinter.print(page, params)) {
                return false;
            }
        }
        return true;
    }

    private void beginPage() {
        // Each side rounds to the nearest pixel with a minimum of 1; 50 mm at 203 dpi is 399.6, so
        // 400 pixels.
        mPage = Bitmap.createBitmap(toPixels(mJobWidth), toPixels(mJobHeight), Bitmap.Config.ARGB_8888);
        int color = mBackground == -1 ? Color.WHITE : mBackground;
        // An RGB value without alpha is taken as opaque.
        mPage.eraseColor((color >>> 24) == 0 ? color | 0xFF000000 : color);
        // All drawing goes to this canvas until endPage.
        mCanvas = new Canvas(mPage);
    }

    // ---------------------------------------------------------------- 绘制参数

    public void setBackground(int color) {
        // Takes effect from the next page begun, not the open one.
        mBackground = color;
    }

    public int getItemOrientation() {
        return mItemOrientation;
    }

    public void setItemOrientation(int orientation) {
        mItemOrientation = normalizeOrientation(orientation);
    }

    public int getItemHorizontalAlignment() {
        return mHorizontalAlignment;
    }

    public void setItemHorizontalAlignment(int alignment) {
        // For example 5 becomes 2 and -1 becomes 0.
        mHorizontalAlignment = Math.max(0, Math.min(2, alignment));
    }

    public int getItemVerticalAlignment() {
        return mVerticalAlignment;
    }

    public void setItemVerticalAlignment(int alignment) {
        mVerticalAlignment = Math.max(0, Math.min(2, alignment));
    }

    public int getItemPenAlignment() {
        return mPenAlignment;
    }

    /**
     * 0：线的中心在边上；1：线画在边内
     */
    public void setItemPenAlignment(int alignment) {
        mPenAlignment = alignment;
    }

    /**
     * FONT_NAME、FONT_WRAP、ERROR_CORRECTION等；全部参数也作为条码编码参数；值为null时删除
     */
    public void setDrawParam(String key, Object value) {
        // A null value removes the key, so a later draw or encode no longer sees it.
        if (value == null) {
            mDrawParams.remove(key);
            return;
        }
        // The QR writer only takes an Integer level; JSON numbers may come as other types.
        if ("ERROR_CORRECTION".equals(key) && value instanceof Number) {
            // intValue truncates, so 2.0 and 2.7 both become level 2.
            value = ((Number) value).intValue();
        }
        mDrawParams.put(key, value);
    }

    // ---------------------------------------------------------------- 绘制

    public boolean drawTextRegular(String text, double x, double y, double width, double height, double fontHeight, int fontStyle, float lineSpace) {
        // fontHeight is in millimetres and becomes the text size in pixels.
        if (mCanvas == null || TextUtils.isEmpty(text) || fontHeight <= 0) {
            return false;
        }
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(px(fontHeight));
        // fontStyle bits: 1 bold, 2 italic, 4 underline, 8 strikethrough; 3 means bold italic.
        int style = (fontStyle & 1) != 0 ? Typeface.BOLD : Typeface.NORMAL;
        if ((fontStyle & 2) != 0) style |= Typeface.ITALIC;
        Object fontName = mDrawParams.get("FONT_NAME");
        // Without FONT_NAME the default typeface is used in the chosen style.
        Typeface typeface = fontName != null ? Typeface.create(fontName.toString(), style) : Typeface.create(Typeface.DEFAULT, style);
        paint.setTypeface(typeface);
        // Bold is faked only when the created typeface lacks real bold.
        paint.setFakeBoldText((style & Typeface.BOLD) != 0 && !typeface.isBold());
        // A skew of -0.25 stands in for italic when the typeface has none.
        paint.setTextSkewX((style & Typeface.ITALIC) != 0 && !typeface.isItalic() ? -0.25f : 0);
        paint.setUnderlineText((fontStyle & 4) != 0);
        paint.setStrikeThruText((fontStyle & 8) != 0);

        // The layout box is the item's own box: for 90/270 the page box has width and height swapped.
        boolean swap = isSwapped();
        float boxWidth = px(swap ? height : width);
        float boxHeight = px(swap ? width : height);
        BooleanValue wrapValue = BooleanValue.valueOf(mDrawParams.get("FONT_WRAP"));
        // Wrapping is on unless FONT_WRAP parses as false, and needs a positive box width to wrap
        // against.
        boolean wrap = (wrapValue == null || wrapValue.value) && boxWidth > 0;
        // Without wrapping the layout is as wide as the whole text on one line.
        int layoutWidth = wrap ? (int) Math.ceil(boxWidth) : (int) Math.ceil(Layout.getDesiredWidth(text, paint));
        Layout.Alignment alignment = mHorizontalAlignment == 1 ? Layout.Alignment.ALIGN_CENTER
                : mHorizontalAlignment == 2 ? Layout.Alignment.ALIGN_OPPOSITE : Layout.Alignment.ALIGN_NORMAL;
        // The width passed is at least 1 pixel, even for a zero-sized measure.
        final StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(), paint, Math.max(1, layoutWidth))
                .setAlignment(alignment)
                .setLineSpacing(Math.max(0, px(lineSpace)), 1f)
                .setIncludePad(false)
                .build();
        // A zero width or height fits the box to the laid-out text instead.
        if (boxWidth <= 0) boxWidth = layoutWidth;
        if (boxHeight <= 0) boxHeight = layout.getHeight();
        float left = px(x), top = px(y);
        // The item box is turned back into page orientation because drawInBox swaps width and
        // height again for 90 and 270.
        return drawInBox(left, top, swap ? boxHeight : boxWidth, swap ? boxWidth : boxHeight, (canvas, box) -> {
            // Alignment places the layout inside the box; with a 100 pixel box, a 60 pixel layout
            // and vertical alignment 1, the top offset is 20.
            canvas.translate(box.left + align(box.width() - layout.getWidth(), mHorizontalAlignment),
                    box.top + align(box.height() - layout.getHeight(), mVerticalAlignment));
            layout.draw(canvas);
        });
    }

    /**
     * 一维条码：条码填满宽度，textHeight > 0 时在条码下方绘制文本
     */
    public boolean draw1DBarcode(String text, int type, double x, double y, double width, double height, double textHeight) {
        if (mCanvas == null || TextUtils.isEmpty(text)) {
            return false;
        }
        // The item's own height; for 90 and 270 it runs along the page width.
        double itemHeight = isSwapped() ? width : height;
        // Text takes its height from the bottom; 15 mm high with 3 mm of text leaves 12 mm of
        // bars.
        double barHeight = itemHeight - Math.max(0, textHeight);
        if (width <= 0 || height <= 0 || barHeight <= 0) {
            return false;
        }
        BarcodeFormat[] formats = BarcodeFormat.values();
        // type indexes BarcodeFormat.values() in declaration order; anything out of range falls
        // back to CODE_128.
        BarcodeFormat format = type >= 0 && type < formats.length ? formats[type] : BarcodeFormat.CODE_128;
        // A null bitMatrix in the result is treated as an encoding failure.
        BarcodeResult result = new OneDimensionalWriter(format, mDrawParams).encode(text, 0, 0);
        if (result.bitMatrix == null) {
            return false;
        }
        final Bitmap bars = BarcodeWriter.toBitmap(result.bitMatrix);
        return drawInBox(px(x), px(y), px(width), px(height), (canvas, box) -> {
            // box is in item orientation, so its height is the item height and this leaves the
            // text band.
            float textPx = box.height() - px(barHeight);
            // Scaling without filtering keeps bar edges hard instead of blending them into grey.
            Bitmap scaled = Bitmap.createScaledBitmap(bars, Math.max(1, Math.round(box.width())),
                    Math.max(1, Math.round(box.height() - textPx)), false);
            canvas.drawBitmap(scaled, box.left, box.top, null);
            if (textPx > 0) {
                TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
                paint.setColor(Color.BLACK);
                paint.setTextSize(textPx);
                float textWidth = paint.measureText(text);
                // The baseline is raised by the descent so the text sits on the box bottom,
                // aligned like the item.
                canvas.drawText(text, box.left + align(box.width() - textWidth, mHorizontalAlignment),
                        box.bottom - paint.getFontMetrics().descent, paint);
            }
        });
    }

    public boolean draw2DQRCode(String text, double x, double y, double width) {
        if (mCanvas == null || TextUtils.isEmpty(text) || width <= 0) {
            return false;
        }
        BitMatrix matrix;
        try {
            // ZXing errors, such as a level out of range, are caught and logged rather than passed
            // to the caller.
            matrix = new QrCodeWriter(mDrawParams).encode(text, 0, 0).bitMatrix;
        } catch (RuntimeException e) {
            // For example an ERROR_CORRECTION level out of 0..3.
            Log.w(TAG, "draw2DQRCode: " + e);
            return false;
        }
        if (matrix == null) {
            return false;
        }
        final Bitmap code = BarcodeWriter.toBitmap(matrix);
        // A square box of side width; height equals width, so item rotation does not change its
        // shape.
        return drawInBox(px(x), px(y), px(width), px(width), (canvas, box) -> {
            int size = Math.max(1, Math.round(box.width()));
            canvas.drawBitmap(Bitmap.createScaledBitmap(code, size, size, false), box.left, box.top, null);
        });
    }

    public boolean drawRectangle(double x, double y, double width, double height, double lineWidth) {
        // Stroke width is at least 1 pixel, and penBox may inset the outline.
        final Paint paint = strokePaint(lineWidth);
        return drawInBox(px(x), px(y), px(width), px(height), (canvas, box) -> canvas.drawRect(penBox(box, paint), paint));
    }

    public boolean fillRectangle(double x, double y, double width, double height) {
        // Fills take the whole box and ignore pen alignment.
        return drawInBox(px(x), px(y), px(width), px(height), (canvas, box) -> canvas.drawRect(box, fillPaint()));
    }

    public boolean drawRoundRectangle(double x, double y, double width, double height, double cornerWidth, double cornerHeight, double lineWidth) {
        final Paint paint = strokePaint(lineWidth);
        return drawInBox(px(x), px(y), px(width), px(height),
                (canvas, box) -> canvas.drawRoundRect(penBox(box, paint), px(cornerWidth), px(cornerHeight), paint));
    }

    public boolean fillRoundRectangle(double x, double y, double width, double height, double cornerWidth, double cornerHeight) {
        return drawInBox(px(x), px(y), px(width), px(height),
                (canvas, box) -> canvas.drawRoundRect(box, px(cornerWidth), px(cornerHeight), fillPaint()));
    }

    public boolean drawEllipse(double x, double y, double width, double height, double lineWidth) {
        final Paint paint = strokePaint(lineWidth);
        return drawInBox(px(x), px(y), px(width), px(height), (canvas, box) -> canvas.drawOval(penBox(box, paint), paint));
    }

    public boolean fillEllipse(double x, double y, double width, double height) {
        return drawInBox(px(x), px(y), px(width), px(height), (canvas, box) -> canvas.drawOval(box, fillPaint()));
    }

    /**
     * x、y为圆心
     */
    public boolean drawCircle(double x, double y, double radius, double lineWidth) {
        // The circle becomes an ellipse in its bounding square of side 2 times radius.
        return drawEllipse(x - radius, y - radius, radius * 2, radius * 2, lineWidth);
    }

    public boolean fillCircle(double x, double y, double radius) {
        return fillEllipse(x - radius, y - radius, radius * 2, radius * 2);
    }

    public boolean drawLine(double x1, double y1, double x2, double y2, double lineWidth) {
        return drawLine(x1, y1, x2, y2, strokePaint(lineWidth));
    }

    /**
     * dash为毫米长度，取前dashCount个；个数为奇数时重复一次
     */
    public boolean drawDashLine(double x1, double y1, double x2, double y2, double lineWidth, double[] dash, int dashCount) {
        Paint paint = strokePaint(lineWidth);
        // dashCount is capped at the array length; a null array or a count of 0 draws a solid
        // line.
        int count = dash == null ? 0 : Math.min(dashCount, dash.length);
        if (count > 0) {
            // DashPathEffect needs an even count, so an odd list repeats: {2, 1, 3} becomes 2, 1,
            // 3, 2, 1, 3.
            float[] intervals = new float[count % 2 == 0 ? count : count * 2];
            for (int i = 0; i < intervals.length; i++) {
                // Each interval is at least 1 pixel so no dash or gap vanishes.
                intervals[i] = Math.max(px(dash[i % count]), 1f);
            }
            paint.setPathEffect(new DashPathEffect(intervals, 0));
        }
        return drawLine(x1, y1, x2, y2, paint);
    }

    /**
     * 线条绕其中点按元素方向旋转
     */
    private boolean drawLine(double x1, double y1, double x2, double y2, Paint paint) {
        if (mCanvas == null) {
            return false;
        }
        // Lines do not go through drawInBox, so only the item orientation applies, about the
        // midpoint.
        float cx = px((x1 + x2) / 2), cy = px((y1 + y2) / 2);
        // save and restore keep the rotation from reaching later items.
        mCanvas.save();
        mCanvas.rotate(mItemOrientation, cx, cy);
        mCanvas.drawLine(px(x1), px(y1), px(x2), px(y2), paint);
        mCanvas.restore();
        return true;
    }

    /**
     * 图片缩放到指定区域；threshold为0..255时按该灰度二值化，大于255时保持原样
     */
    public boolean drawBitmapWithThreshold(Bitmap bitmap, double x, double y, double width, double height, int threshold) {
        if (mCanvas == null || bitmap == null) {
            return false;
        }
        // A non-positive size runs to the page edge; with a 50 mm job and x of 10, width becomes
        // 40.
        if (width <= 0) width = mJobWidth - x;
        if (height <= 0) height = mJobHeight - y;
        if (width <= 0 || height <= 0) {
            return false;
        }
        return drawInBox(px(x), px(y), px(width), px(height), (canvas, box) -> {
            // Filtered scaling is used here, unlike barcodes, so images resample smoothly before
            // thresholding.
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(box.width())),
                    Math.max(1, Math.round(box.height())), true);
            // Any threshold outside 0..255, negative ones too, keeps the scaled image unchanged.
            canvas.drawBitmap(threshold >= 0 && threshold <= 255 ? toBlackWhite(scaled, threshold) : scaled, null, box, null);
        });
    }

    /**
     * path为文件路径，或http(s)、file等URL
     */
    public boolean drawImageWithThreshold(String path, double x, double y, double width, double height, int threshold) {
        if (mCanvas == null || TextUtils.isEmpty(path)) {
            return false;
        }
        Bitmap bitmap = null;
        try {
            if (path.matches("^[a-zA-Z][a-zA-Z0-9+.-]*://.*")) {
                URLConnection connection = new URL(path).openConnection();
                // Connecting and reading each give up after 10 seconds.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                // try-with-resources closes the stream even when decoding fails.
                try (InputStream in = connection.getInputStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                }
            } else {
                bitmap = BitmapFactory.decodeFile(path);
            }
        } catch (Exception e) {
            // On any failure bitmap stays null, so the call below returns false.
            Log.w(TAG, "drawImageWithThreshold: " + e);
        }
        return drawBitmapWithThreshold(bitmap, x, y, width, height, threshold);
    }

    // ---------------------------------------------------------------- 工具

    /**
     * 在页面上的区域内绘制元素：元素绕区域中心按元素方向旋转，90/270度时元素自身区域的宽高互换
     */
    private boolean drawInBox(float left, float top, float width, float height, BiConsumer<Canvas, RectF> item) {
        // Rejecting empty boxes here covers every shape and barcode that draws through this
        // method.
        if (mCanvas == null || width <= 0 || height <= 0) {
            return false;
        }
        float cx = left + width / 2, cy = top + height / 2;
        // For a page box 20 by 10 at 90 degrees the item box is 10 by 20 about the same centre,
        // and after rotation it covers the page box.
        float w = isSwapped() ? height : width, h = isSwapped() ? width : height;
        // save and restore confine the rotation to this item.
        mCanvas.save();
        mCanvas.rotate(mItemOrientation, cx, cy);
        item.accept(mCanvas, new RectF(cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2));
        mCanvas.restore();
        return true;
    }

    private boolean isSwapped() {
        return mItemOrientation == 90 || mItemOrientation == 270;
    }

    /** 对齐时的偏移：0 起始，1 居中，2 末尾 */
    private static float align(float space, int alignment) {
        // space is the free room; alignment 1 on 40 pixels of space gives an offset of 20.
        return alignment == 1 ? space / 2 : alignment == 2 ? space : 0;
    }

    private static int normalizeOrientation(int orientation) {
        // Division truncates to quarter turns: 45 gives 0, 100 gives 90, -90 gives 270, 450 gives
        // 90.
        return ((orientation / 90 % 4) + 4) % 4 * 90;
    }

    private float px(double mm) {
        // 25.4 mm per inch; 10 mm at 300 dpi is about 118.1 pixels.
        return (float) (mm * mDpi / 25.4);
    }

    private int toPixels(double mm) {
        return Math.max(1, Math.round(px(mm)));
    }

    private Paint strokePaint(double lineWidth) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        // Widths under one pixel, and 0, still draw a 1 pixel line.
        paint.setStrokeWidth(Math.max(1f, px(lineWidth)));
        return paint;
    }

    private static Paint fillPaint() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        return paint;
    }

    /** 画笔对齐为1（线在内侧）时，区域内缩半个线宽 */
    private RectF penBox(RectF box, Paint paint) {
        // Only alignment 1 insets; 0 and any other value stroke centred on the box edge.
        if (mPenAlignment != 1) {
            return box;
        }
        // Half the stroke width puts the outer edge on the box; a 4 pixel stroke insets 2 pixels.
        float inset = paint.getStrokeWidth() / 2;
        return new RectF(box.left + inset, box.top + inset, box.right - inset, box.bottom - inset);
    }

    /**
     * 灰度大于threshold的像素为白色，其余为黑色；透明部分按白色背景计算
     */
    private static Bitmap toBlackWhite(Bitmap src, int threshold) {
        int width = src.getWidth(), height = src.getHeight();
        int[] pixels = new int[width * height];
        src.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            // Strictly greater means a grey equal to the threshold turns black; at 128, 129 is
            // white and 128 black.
            pixels[i] = BitmapUtils.grayLevel(pixels[i]) > threshold ? Color.WHITE : Color.BLACK;
        }
        // The result holds opaque black and white pixels only.
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }
}
