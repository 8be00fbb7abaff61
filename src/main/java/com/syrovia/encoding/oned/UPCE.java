package com.syrovia.encoding.oned;

import com.syrovia.encoding.BarcodeFormat;

/**
 * Holds the UPC-E writer.
 */
public final class UPCE {
	/**
	 * Holder only; never instantiated.
	 */
	private UPCE() {
	}

	/**
	 * UPC-E through ZXing (7 digits get their check digit added).
	 */
	public static final class UPCEWriter extends LinearBarcodeWriter {
		public UPCEWriter() {
			// Uses the inherited encode unchanged.
			super(BarcodeFormat.UPC_E, new com.google.zxing.oned.UPCEWriter());
		}
	}
}
