package com.syrovia.common;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.datamatrix.DataMatrixWriter;
import com.syrovia.encoding.BarcodeFormat;
import com.syrovia.encoding.EncodeHintType;

import java.util.Map;

/**
 * Encodes two-dimensional symbols to a BitMatrix through ZXing; Data Matrix is the only format
 * asked of it.
 */
public final class BarcodeEncoder {

	/**
	 * Width and height 0 give one pixel per module and no quiet zone. The Data Matrix hints go to
	 * ZXing: DATA_MATRIX_SHAPE (a ZXing SymbolShapeHint), DATA_MATRIX_COMPACT,
	 * CHARACTER_SET (used by ZXing in compact mode only), and MIN_SIZE / MAX_SIZE when they are
	 * ZXing Dimensions. Throws on another format or contents ZXing refuses.
	 */
	public BitMatrix encode(String contents, BarcodeFormat format, int width, int height,
			Map<EncodeHintType, Object> hints) {
		if (format != BarcodeFormat.DATA_MATRIX)
			throw new IllegalArgumentException("Unsupported format: " + format);
		return new DataMatrixWriter().encode(contents, com.google.zxing.BarcodeFormat.DATA_MATRIX, width, height,
				EncodeHintType.toZxing(hints));
	}
}
