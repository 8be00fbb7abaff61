package com.syrovia.encoding.oned;

import com.syrovia.barcode.BarcodeWriter;
import com.syrovia.encoding.BarcodeFormat;

/**
 * EAN-13 through ZXing (12 digits get their check digit added); ISBN is nested here.
 */
public final class EAN13Writer extends LinearBarcodeWriter {
	public EAN13Writer() {
		super(BarcodeFormat.EAN_13, new com.google.zxing.oned.EAN13Writer());
	}

	/**
	 * ISBN-13 as EAN-13, after dropping the hyphens and spaces of the printed form.
	 */
	public static final class ISBNWriter extends LinearBarcodeWriter {
		public ISBNWriter() {
			super(BarcodeFormat.ISBN, new com.google.zxing.oned.EAN13Writer());
		}

		@Override
		public BarcodeWriter.EncodeOptions createOptions(String contents) {
			return super.createOptions(contents.replaceAll("[- ]", ""));
		}
	}
}
