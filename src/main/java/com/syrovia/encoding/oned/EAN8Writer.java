package com.syrovia.encoding.oned;

import com.syrovia.encoding.BarcodeFormat;

/**
 * EAN-8 through ZXing (7 digits get their check digit added).
 */
public final class EAN8Writer extends LinearBarcodeWriter {
	public EAN8Writer() {
		super(BarcodeFormat.EAN_8, new com.google.zxing.oned.EAN8Writer());
	}
}
