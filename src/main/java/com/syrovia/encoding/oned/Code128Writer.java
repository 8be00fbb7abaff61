package com.syrovia.encoding.oned;

import com.syrovia.encoding.BarcodeFormat;

/**
 * Code 128 through ZXing; also the fallback when another symbology refuses the contents.
 */
public final class Code128Writer extends LinearBarcodeWriter {
	public Code128Writer() {
		super(BarcodeFormat.CODE_128, new com.google.zxing.oned.Code128Writer());
	}
}
