package com.syrovia.encoding.oned;

import com.google.zxing.oned.OneDimensionalCodeWriter;
import com.syrovia.barcode.BarcodeWriter;
import com.syrovia.encoding.BarcodeFormat;

/**
 * Common supertype of the linear writers: encodes contents as one row of modules (true = bar,
 * no quiet zone), through the given ZXing writer unless a subclass overrides {@link #encode}.
 */
public abstract class LinearBarcodeWriter {
	private final BarcodeFormat format;
	private final OneDimensionalCodeWriter writer;

	/**
	 * format only labels the options built by createOptions; the ZXing writer does the encoding
	 * unless a subclass overrides encode.
	 */
	protected LinearBarcodeWriter(BarcodeFormat format, OneDimensionalCodeWriter writer) {
		this.format = format;
		this.writer = writer;
	}

	/**
	 * Subclasses override this to tidy the contents first; the options carry what is to be
	 * encoded.
	 */
	public BarcodeWriter.EncodeOptions createOptions(String contents) {
		return new BarcodeWriter.EncodeOptions(format, contents);
	}

	/**
	 * Throws IllegalArgumentException when the contents do not fit the symbology.
	 */
	public boolean[] encode(String contents) {
		// UPCAWriter changes the contents before they reach this call.
		return writer.encode(contents);
	}
}
