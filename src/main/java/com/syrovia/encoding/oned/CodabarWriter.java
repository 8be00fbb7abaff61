package com.syrovia.encoding.oned;

import com.syrovia.encoding.BarcodeFormat;

/**
 * Codabar through ZXing, which adds start and stop characters A when they are missing.
 */
public final class CodabarWriter extends LinearBarcodeWriter {
	public CodabarWriter() {
		super(BarcodeFormat.CODABAR, new com.google.zxing.oned.CodaBarWriter());
	}
}
