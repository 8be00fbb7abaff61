package com.syrovia.encoding.oned;

import com.syrovia.encoding.BarcodeFormat;

/**
 * UPC-A as ZXing draws it: an EAN-13 with a leading 0 (11 digits get their check digit added).
 */
public final class UPCAWriter extends LinearBarcodeWriter {
	public UPCAWriter() {
		super(BarcodeFormat.UPC_A, new com.google.zxing.oned.EAN13Writer());
	}

	@Override
	public boolean[] encode(String contents) {
		// A leading 0 turns UPC-A digits into EAN-13: 11 or 12 digits become 12 or 13.
		return super.encode("0" + contents);
	}
}
