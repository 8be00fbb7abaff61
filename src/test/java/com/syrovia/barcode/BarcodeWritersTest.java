/*
 * Tests the project's barcode writers against ZXing. Each code is encoded to a BitMatrix, drawn
 * into an ARGB pixel array inside a quiet zone and decoded back with the matching ZXing reader.
 * The 2-of-5 family is also checked module by module. The expected texts show how the writers
 * complete their input, for example by adding a check digit.
 */
package com.syrovia.barcode;

import static org.junit.Assert.assertEquals;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Reader;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.datamatrix.DataMatrixReader;
import com.google.zxing.oned.CodaBarReader;
import com.google.zxing.oned.Code128Reader;
import com.google.zxing.oned.Code39Reader;
import com.google.zxing.oned.Code93Reader;
import com.google.zxing.oned.EAN13Reader;
import com.google.zxing.oned.EAN8Reader;
import com.google.zxing.oned.ITFReader;
import com.google.zxing.oned.UPCAReader;
import com.google.zxing.oned.UPCEReader;
import com.google.zxing.qrcode.QRCodeReader;
import com.syrovia.encoding.BarcodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BarcodeWritersTest {

	@Test
	public void linearCodesDecodeWithZxing() throws Exception {
		assertDecodes(BarcodeFormat.CODE_128, "Hello-128", new Code128Reader(), "Hello-128");
		assertDecodes(BarcodeFormat.CODE_39, "CODE 39", new Code39Reader(), "CODE 39");
		assertDecodes(BarcodeFormat.ECODE_39, "Code-39e", new Code39Reader(false, true), "Code-39e");
		assertDecodes(BarcodeFormat.CODE_93, "Code 93", new Code93Reader(), "Code 93");
		assertDecodes(BarcodeFormat.ITF, "12345678", new ITFReader(), "12345678");
		// ITF-14 gets a check digit: weights 3 and 1 alternate from the left, giving
		// 3×(1+3+5+7+9+1+3) + (2+4+6+8+0+2) = 87 + 22 = 109, and 10 − 9 gives the final 1.
		assertDecodes(BarcodeFormat.ITF_14, "1234567890123", new ITFReader(), "12345678901231");
		// The 13th digit is the check digit: weights 1 and 3 alternate from the left, giving
		// (5+0+2+4+2+4) + 3×(9+1+3+1+3+5) = 17 + 66 = 83, so the digit is 10 − 3 = 7.
		assertDecodes(BarcodeFormat.EAN_13, "590123412345", new EAN13Reader(), "5901234123457");
		assertDecodes(BarcodeFormat.ISBN, "978-3-16-148410-0", new EAN13Reader(), "9783161484100");
		assertDecodes(BarcodeFormat.EAN_8, "9638507", new EAN8Reader(), "96385074");
		assertDecodes(BarcodeFormat.UPC_A, "03600029145", new UPCAReader(), "036000291452");
		assertDecodes(BarcodeFormat.UPC_E, "0509689", new UPCEReader(), "05096893");
		// ZXing's Codabar reader leaves the A and B start and stop characters out of the text it
		// returns by default.
		assertDecodes(BarcodeFormat.CODABAR, "A40156B", new CodaBarReader(), "40156");
		// 2 of 5 refuses letters, so the writer falls back to Code 128
		assertDecodes(BarcodeFormat.MATRIX_25, "12AB", new Code128Reader(), "12AB");
	}

	/**
	 * Each Industrial 2 of 5 digit spans 14 modules: five bars of 3, 1, 1, 1 and 3 modules, each
	 * followed by a one-module space.
	 */
	@Test
	public void twoOfFiveCodesHaveTheStandardModules() {
		// start, digit 1 (WNNNW), digit 2 (NWNNW), stop; a wide element is 3 modules
		assertEquals("1110111010" + "11101010101110" + "10111010101110" + "111010111",
				modules(BarcodeFormat.INDUSTRIAL_25, "12"));
		// Matrix 2 of 5 and China Post share the same ten-module digit patterns here, 1110101110
		// for 1 and 1000101110 for 2, and differ only in their start and stop patterns.
		assertEquals("111101010" + "1110101110" + "1000101110" + "11110101",
				modules(BarcodeFormat.MATRIX_25, "12"));
		assertEquals("1010" + "1110101110" + "1000101110" + "11101",
				modules(BarcodeFormat.CHINA_POST, "12"));
	}

	@Test
	public void twoDimensionalCodesDecodeWithZxing() throws Exception {
		Map<String, Object> hints = new HashMap<String, Object>();
		hints.put("MARGIN", 2);
		hints.put("QRCODE_VERSION", 5);
		String text = "Hello, \u4e16\u754c";
		BitMatrix qr = new QrCodeWriter(hints).encode(text, 0, 0).bitMatrix;
		// A version 5 symbol is 17 + 4×5 = 37 modules wide, and a margin of 2 modules on each side
		// makes 41.
		assertEquals(37 + 2 * 2, qr.getWidth()); // version 5 has 37 modules
		assertEquals(text, decode(new QRCodeReader(), qr));

		BitMatrix dm = new DataMatrixWriter().encode("DM 12345", 0, 0).bitMatrix;
		assertEquals(dm.getWidth(), dm.getHeight()); // square by default
		assertEquals("DM 12345", decode(new DataMatrixReader(), dm));
	}

	private static void assertDecodes(BarcodeFormat format, String text, Reader reader, String expected)
			throws Exception {
		BitMatrix row = new OneDimensionalWriter(format, null).encode(text, 0, 0).bitMatrix;
		assertEquals(format.name(), expected, decode(reader, row));
	}

	private static String modules(BarcodeFormat format, String text) {
		BitMatrix row = new OneDimensionalWriter(format, null).encode(text, 0, 0).bitMatrix;
		StringBuilder sb = new StringBuilder();
		// Reads row 0 from left to right, writing 1 for a dark module and 0 for a light one.
		for (int x = 0; x < row.getWidth(); x++)
			sb.append(row.get(x, 0) ? '1' : '0');
		return sb.toString();
	}

	/** Draws the matrix 3 px per module (a single row 30 px high) inside a quiet zone and decodes it. */
	private static String decode(Reader reader, BitMatrix m) throws Exception {
		// One-row linear codes are stretched to 30 px high so the reader has bars to scan; a
		// 41-module QR becomes (41 + 20) × 3 = 183 px square.
		int quiet = 10, sx = 3, sy = m.getHeight() == 1 ? 30 : 3;
		int w = (m.getWidth() + 2 * quiet) * sx, h = (m.getHeight() + 2 * quiet) * sy;
		int[] pixels = new int[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// Maps each pixel back to its module; anything in the 10-module border falls
				// outside the matrix and stays white.
				int mx = x / sx - quiet, my = y / sy - quiet;
				boolean dark = mx >= 0 && my >= 0 && mx < m.getWidth() && my < m.getHeight() && m.get(mx, my);
				pixels[y * w + x] = dark ? 0xFF000000 : 0xFFFFFFFF;
			}
		}
		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)));
		Map<DecodeHintType, Object> hints = new HashMap<DecodeHintType, Object>();
		// PURE_BARCODE tells ZXing the image holds only the code, so it reads the symbol straight
		// from the image instead of searching for it.
		hints.put(DecodeHintType.PURE_BARCODE, Boolean.TRUE);
		return reader.decode(bitmap, hints).getText();
	}
}
