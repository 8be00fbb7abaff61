/*
 * Holds one encoding's outcome: the options used and the resulting bit matrix, which the encoders
 * leave null when encoding fails.
 */
package com.syrovia.barcode;

import com.google.zxing.common.BitMatrix;

/**
 * <編碼結果>
 */
public final class BarcodeResult {
	public final BarcodeWriter.EncodeOptions options;
	public final BitMatrix bitMatrix;

	public BarcodeResult(BarcodeWriter.EncodeOptions options, int left, int top, int resultWidth, int resultHeight, BitMatrix bitMatrix) 
	{		
		this.options = options;
		this.bitMatrix = bitMatrix;
	}
}
