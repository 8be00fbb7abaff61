/*
 * Runs label jobs through LPAPISyncModule with JSON arguments and checks the pages that commitJob
 * returns. Positions and sizes are given in millimetres at 203 dots per inch. Each test turns them
 * into pixels and crops regions. It then decodes barcodes with ZXing or counts dark pixels to
 * prove that text, shapes, images and page rotation landed where expected.
 */
package com.syrovia.lpapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.syrovia.lpapi.uniplugin.LPAPIBridge;
import com.syrovia.lpapi.uniplugin.LPAPISyncModule;

import io.dcloud.feature.uniapp.AbsSDKInstance;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/** Label jobs as uni-app runs them: through the sync module, pages back as PNG data URLs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LPAPIJobTest {
    /**
     * 203 dots per inch is about 7.99 dots per mm, so the 40 by 30 label becomes 320 by 240 pixels
     * after rounding.
     */
    private static final float DOTS_PER_MM = 203 / 25.4f;
    private LPAPISyncModule module;

    @Before
    public void setUp() {
        module = new LPAPISyncModule();
        // The module is given an SDK instance that wraps a Robolectric activity taken through its
        // create, start and resume steps.
        module.mUniSDKInstance = new AbsSDKInstance(Robolectric.buildActivity(Activity.class).setup().get());
    }

    private static JSONObject args(Object... keyValues) {
        JSONObject json = new JSONObject();
        // Arguments come as alternating keys and values, and each key must be a String.
        for (int i = 0; i < keyValues.length; i += 2) json.put((String) keyValues[i], keyValues[i + 1]);
        return json;
    }

    private static boolean ok(JSONObject result) {
        // Every check in these tests counts a code of 0 as success.
        return result.getIntValue("code") == 0;
    }

    private void startPreview(int orientation) {
        assertTrue(ok(module.startJob(args("jobName", "#!#preview", "width", 40, "height", 30, "orientation", orientation))));
    }

    private Bitmap commitOnePage() {
        JSONObject result = module.commitJob(new JSONObject());
        assertTrue(ok(result));
        JSONArray pages = result.getJSONObject("resultInfo").getJSONArray("pages");
        assertEquals(1, pages.size());
        // Each page must be a PNG data URL with nonempty base64 data before it is decoded back to
        // a Bitmap.
        assertTrue(pages.getString(0).matches("data:image/png;base64,[A-Za-z0-9+/]+=*"));
        return LPAPIBridge.decodeBase64(pages.getString(0));
    }

    /** The page region in mm, copied onto a white canvas with a quiet zone around it. */
    private static Bitmap region(Bitmap page, float x, float y, float w, float h) {
        // Millimetres become dots by rounding: region(page, 0, 0, 16, 16) crops 128 by 128 pixels
        // and pads the crop to 188 by 188, leaving 30 white pixels on each side as the quiet zone
        // a reader needs.
        Bitmap crop = Bitmap.createBitmap(page, Math.round(x * DOTS_PER_MM), Math.round(y * DOTS_PER_MM),
                Math.round(w * DOTS_PER_MM), Math.round(h * DOTS_PER_MM));
        Bitmap padded = Bitmap.createBitmap(crop.getWidth() + 60, crop.getHeight() + 60, Bitmap.Config.ARGB_8888);
        padded.eraseColor(Color.WHITE);
        new Canvas(padded).drawBitmap(crop, 30, 30, null);
        return padded;
    }

    private static BinaryBitmap binary(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)));
    }

    private static String read1D(Bitmap bitmap) throws Exception {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        // Limiting the reader to Code 128 keeps other linear formats from matching.
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.CODE_128));
        return new MultiFormatReader().decode(binary(bitmap), hints).getText();
    }

    private static int darkPixels(Bitmap page, float x, float y, float w, float h) {
        int count = 0;
        // The bounds are rounded the same way as in region, and the end bound is exclusive.
        for (int py = Math.round(y * DOTS_PER_MM); py < Math.round((y + h) * DOTS_PER_MM); py++) {
            for (int px = Math.round(x * DOTS_PER_MM); px < Math.round((x + w) * DOTS_PER_MM); px++) {
                int c = page.getPixel(px, py);
                // A pixel counts as dark when its three channels sum below 384, that is, when
                // their average is under 128.
                if (Color.red(c) + Color.green(c) + Color.blue(c) < 3 * 128) count++;
            }
        }
        return count;
    }

    @Test
    public void previewJobReturnsPageWithReadableCodesTextShapesAndImage() throws Exception {
        startPreview(0);
        assertTrue(ok(module.draw2DQRCode(args("text", "https://syrovia.example/label?id=42", "x", 1, "y", 1, "width", 14))));
        assertTrue(ok(module.drawText(args("text", "Label 42", "x", 18, "y", 1, "width", 21, "height", 6, "fontHeight", 4))));
        assertTrue(ok(module.drawRectangle(args("x", 18, "y", 9, "width", 21, "height", 6, "lineWidth", 0.5))));
        Bitmap black = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        black.eraseColor(Color.DKGRAY);
        assertTrue(ok(module.drawImage(args("image", LPAPIBridge.encodeBase64(black), "x", 1, "y", 19, "width", 8, "height", 8))));
        assertTrue(ok(module.draw1DBarcode(args("text", "12345678", "type", 0, "x", 12, "y", 17, "width", 27, "height", 12, "textHeight", 3))));
        Bitmap page = commitOnePage();

        assertEquals(Math.round(40 * DOTS_PER_MM), page.getWidth());
        assertEquals(Math.round(30 * DOTS_PER_MM), page.getHeight());
        // The QR code was drawn at 1 mm with a width of 14, so a crop from 0 to 16 mm holds it
        // with a margin.
        assertEquals("https://syrovia.example/label?id=42", new QRCodeReader().decode(binary(region(page, 0, 0, 16, 16))).getText());
        // The 9 mm crop holds only the bars; the bottom 3 mm, set aside by textHeight, are checked
        // for dark text below.
        assertEquals("12345678", read1D(region(page, 12, 17, 27, 9)));
        assertTrue(darkPixels(page, 18, 1, 21, 6) > 50);
        // Text under the bars must leave dark pixels in the barcode's bottom 3 mm.
        assertTrue(darkPixels(page, 12, 26, 27, 3) > 20);
        // the outline leaves the inside of the rectangle white; the image is black (grey under the threshold)
        assertTrue(darkPixels(page, 18, 9, 21, 6) > 200);
        // This 17 by 2 mm patch lies 2 mm inside the 0.5 mm outline, so it must stay empty.
        assertEquals(0, darkPixels(page, 20, 11, 17, 2));
        // An 8 mm square covers 64 × 7.99² ≈ 4088 pixels, and the tolerance of 64 × 7.99 ≈ 511
        // allows for a ring of edge pixels.
        assertEquals(8 * 8 * DOTS_PER_MM * DOTS_PER_MM, darkPixels(page, 1, 19, 8, 8), 8 * 8 * DOTS_PER_MM);
    }

    @Test
    public void orientationTurnsItemsAndPages() throws Exception {
        // The barcode turns within its tall box: the bars run across and read once turned back.
        startPreview(0);
        assertTrue(ok(module.draw1DBarcode(args("text", "ABC-123", "x", 14, "y", 1, "width", 12, "height", 28, "orientation", 90))));
        Bitmap page = commitOnePage();
        Bitmap box = region(page, 14, 1, 12, 28);
        Matrix back = new Matrix();
        back.postRotate(-90);
        // Rotating the crop 90 degrees counterclockwise turns the bars upright again for the
        // reader.
        assertEquals("ABC-123", read1D(Bitmap.createBitmap(box, 0, 0, box.getWidth(), box.getHeight(), back, false)));

        // A job of orientation 90 turns its pages clockwise: a wide label comes back tall.
        startPreview(90);
        assertTrue(ok(module.fillRectangle(args("x", 0, "y", 0, "width", 10, "height", 5))));
        page = commitOnePage();
        // A job with orientation 90 swaps the page sides, giving a page 240 pixels wide and 320
        // high.
        assertEquals(Math.round(30 * DOTS_PER_MM), page.getWidth());
        assertEquals(Math.round(40 * DOTS_PER_MM), page.getHeight());
        // the top-left corner of the label is now at the top right of the page
        assertTrue(darkPixels(page, 30 - 5, 0, 5, 10) > 5 * 10 * DOTS_PER_MM * DOTS_PER_MM * 0.9);
        assertEquals(0, darkPixels(page, 0, 0, 5, 10));
    }

    @Test
    public void refusesEmptyTextAndDrawingOutsideAJobButTakesDashStrings() {
        startPreview(0);
        // Empty text is refused even inside an open job.
        assertTrue(!ok(module.drawText(args("text", "", "x", 1, "y", 1, "width", 20, "height", 5, "fontHeight", 3))));
        // A dash pattern may come as a comma string as well as an array.
        assertTrue(ok(module.drawLine(args("x1", 1, "y1", 9, "x2", 30, "y2", 9, "dashLen", "2,1.5"))));
        // Once endJob has run, drawing calls and startPage are refused.
        module.endJob(null);
        assertTrue(!ok(module.drawText(args("text", "late", "x", 1, "y", 1, "width", 20, "height", 5, "fontHeight", 3))));
        assertTrue(!ok(module.fillRectangle(args("x", 1, "y", 1, "width", 5, "height", 5))));
        assertTrue(!ok(module.startPage(null)));
    }
}
