/*
 * Encodes text as a one-dimensional barcode. The symbology comes from the constructor argument,
 * else the hints' FORMAT entry, else Code 128, and createWriter maps it to a LinearBarcodeWriter.
 * encode lets that writer build the options, encodes the contents into a boolean module array, and
 * copies the array into a one-row BitMatrix.
 */
package com.syrovia.barcode;

import android.text.TextUtils;

import com.syrovia.encoding.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.syrovia.encoding.oned.CodabarWriter;
import com.syrovia.encoding.oned.Code128Writer;
import com.syrovia.encoding.oned.Code39Writer;
import com.syrovia.encoding.oned.EAN13Writer;
import com.syrovia.encoding.oned.EAN8Writer;
import com.syrovia.encoding.oned.ITFWriter;
import com.syrovia.encoding.oned.LinearBarcodeWriter;
import com.syrovia.encoding.oned.UPCAWriter;
import com.syrovia.encoding.oned.UPCE;

import java.util.Map;

public final class OneDimensionalWriter extends BarcodeWriter {
	private BarcodeFormat format;

	public OneDimensionalWriter() {
		this(null, null);
	}

	/**
	 * The format is never null afterwards, so the switch in createWriter always has a value; a
	 * FORMAT hint that is not a BarcodeFormat makes the cast throw.
	 */
	public OneDimensionalWriter(BarcodeFormat format, Map<String, Object> hints) {
		super(hints);
		if (format == null && hints != null) {
			format = (BarcodeFormat) hints.get("FORMAT");
		}
		this.format = format == null ? BarcodeFormat.CODE_128 : format;
	}

	/**
	 * Returns a new writer on each call. Formats without a case of their own, including CODE_128
	 * itself, get a Code128Writer.
	 */
	private LinearBarcodeWriter createWriter() {
		switch (format) {
			case CODE_39:
				return new Code39Writer();
			case ITF:
				return new ITFWriter();
			case EAN_13:
				return new EAN13Writer();
			case EAN_8:
				return new EAN8Writer();
			case UPC_A:
				return new UPCAWriter();
			case UPC_E:
				return new UPCE.UPCEWriter();
			case ISBN:
				return new EAN13Writer.ISBNWriter();
			case CODABAR:
				return new CodabarWriter();
			case CODE_93:
				return new Code39Writer.Code93Writer();
			case ECODE_39:
				return new Code39Writer.ExtendedCode39Writer();
			case ITF_14:
				return new ITFWriter.ITF14Writer();
			case CHINA_POST:
				return new ITFWriter.ChinaPostWriter();
			case MATRIX_25:
				return new ITFWriter.Matrix25Writer();
			case INDUSTRIAL_25:
				return new ITFWriter.Industrial25Writer();
			default:
				return new Code128Writer();
		}
	}

	/**
	 * Null and empty text both become the empty string.
	 */
	@Override
	protected final String adjustContents(String text) {
		if (TextUtils.isEmpty(text))
			return "";
		return text;
	}

	@Override
	public final BarcodeResult encode(String content, int width, int height) {
		// The selected writer builds the options and may change the contents, so encoding uses
		// options.contents rather than the caller's text.
		EncodeOptions options = createWriter().createOptions(adjustContents(content));
		content = options.contents;
		boolean[] code;
		try {
			code = createWriter().encode(content);
		} catch (Throwable e) {
			// fall back to Code 128 when the selected symbology cannot encode the contents
			try {
				code = new Code128Writer().encode(content);
			} catch (Throwable e2) {
				e2.printStackTrace();
				code = null;
			}
		}
		// Both the chosen writer and the Code 128 fallback failed.
		if (code == null)
			return new BarcodeResult(options, 0, 0, 0, 0, null);
		try {
			int length = code.length;
			// One pixel row with one column per module; for modules {true, false, true}, the width
			// is 3 and only columns 0 and 2 are set.
			BitMatrix bitMatrix = new BitMatrix(length, 1);
			for (int i = 0; i < length; i++) {
				if (code[i])
					bitMatrix.setRegion(i, 0, 1, 1);
			}
			return new BarcodeResult(options, 0, 0, length, 1, bitMatrix);
		} catch (Exception e) {
			e.printStackTrace();
			return new BarcodeResult(options, 0, 0, 0, 0, null);
		}
	}
}
