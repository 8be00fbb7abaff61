package com.syrovia.encoding.oned;

import com.syrovia.encoding.BarcodeFormat;

/**
 * Code 39 through ZXing, which switches to the extended (full ASCII) form by itself when the
 * contents need it; Code 93 and Extended Code 39 are nested here.
 */
public final class Code39Writer extends LinearBarcodeWriter {
	public Code39Writer() {
		super(BarcodeFormat.CODE_39, new com.google.zxing.oned.Code39Writer());
	}

	public static final class Code93Writer extends LinearBarcodeWriter {
		public Code93Writer() {
			super(BarcodeFormat.CODE_93, new com.google.zxing.oned.Code93Writer());
		}
	}

	public static final class ExtendedCode39Writer extends LinearBarcodeWriter {
		public ExtendedCode39Writer() {
			super(BarcodeFormat.ECODE_39, new com.google.zxing.oned.Code39Writer());
		}
	}
}
