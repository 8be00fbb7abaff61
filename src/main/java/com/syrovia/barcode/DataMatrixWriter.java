/*
 * Encodes text as a Data Matrix symbol through the shared BarcodeEncoder. It maps the Data Matrix
 * keys of the hints map onto encoder hints with defaults, encodes the contents at the encoder's
 * natural size, and wraps the matrix in a BarcodeResult.
 */
package com.syrovia.barcode;

import android.text.TextUtils;

import com.syrovia.common.BarcodeEncoder;
import com.syrovia.encoding.BarcodeFormat;
import com.syrovia.encoding.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.datamatrix.encoder.SymbolShapeHint;

import java.util.Map;

public final class DataMatrixWriter extends BarcodeWriter {

	public DataMatrixWriter() {
		this(null, null);
	}

	private DataMatrixWriter(SymbolShapeHint shape, Map<String, Object> hints) {
		super(null);
	}

	/**
	 * Empty or null text becomes one space, so the encoder never receives an empty string.
	 */
	@Override
	protected final String adjustContents(String text) {
		if (TextUtils.isEmpty(text))
			return " ";
		return text;
	}

	/**
	 * Starts from the base margin and charset hints, then adds the Data Matrix ones.
	 */
	@Override
	protected final Map<EncodeHintType, Object> getEncodeHints(String contents) {
		Map<EncodeHintType, Object> encodeHints = super.getEncodeHints(contents);
		encodeHints.remove("MARGIN");

		Object value = hints.get("DATA_MATRIX_SHAPE");
		// Shape defaults to square symbols and compact mode to off; the size limits are passed
		// only when the hints set them.
		encodeHints.put(EncodeHintType.DATA_MATRIX_SHAPE, value != null ? value : SymbolShapeHint.FORCE_SQUARE);

		value = hints.get("DATA_MATRIX_COMPACT");
		encodeHints.put(EncodeHintType.DATA_MATRIX_COMPACT, value != null ? value : Boolean.FALSE);

		value = hints.get("DATA_MATRIX_MINSIZE");
		if (value != null)
			encodeHints.put(EncodeHintType.MIN_SIZE, value);

		value = hints.get("DATA_MATRIX_MAXSIZE");
		if (value != null)
			encodeHints.put(EncodeHintType.MAX_SIZE, value);

		return encodeHints;
	}

	@Override
	public final BarcodeResult encode(String content, int width, int height) {
		// The options hold the adjusted contents, and that same text is what gets encoded.
		EncodeOptions options = new EncodeOptions(BarcodeFormat.DATA_MATRIX, adjustContents(content));
		content = options.contents;
		try {
			BitMatrix bitMatrix = new BarcodeEncoder().encode(content, BarcodeFormat.DATA_MATRIX,
					0, 0, getEncodeHints(content));
			Integer marginValue = (Integer) hints.get("MARGIN");
			int margin = marginValue != null ? marginValue : 0;

			int resultWidth = bitMatrix.getWidth();
			int resultHeight = bitMatrix.getHeight();
			// Reported dimensions add the margin on both sides: a 10x10 symbol with MARGIN 2 is
			// reported as 14x14.
			return new BarcodeResult(options, 0, 0, resultWidth + (margin << 1), resultHeight + (margin << 1), bitMatrix);
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, including a MARGIN hint that is not an Integer, yields a result with a
			// null matrix.
			return new BarcodeResult(options, 0, 0, 0, 0, null);
		}
	}
}
