package com.syrovia.common;

import com.google.zxing.Dimension;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.datamatrix.DataMatrixWriter;
import com.google.zxing.datamatrix.encoder.SymbolShapeHint;
import com.syrovia.encoding.BarcodeFormat;
import com.syrovia.encoding.EncodeHintType;

import java.util.EnumMap;
import java.util.Map;

/**
 * Encodes two-dimensional symbols to a BitMatrix through ZXing; Data Matrix is the only format
 * asked of it.
 */
public final class BarcodeEncoder {

	/**
	 * Width and height 0 give one pixel per module and no quiet zone. The Data Matrix hints go to
	 * ZXing: DATA_MATRIX_SHAPE as the SymbolShapeHint of the same name, DATA_MATRIX_COMPACT,
	 * CHARACTER_SET (used by ZXing in compact mode only), and MIN_SIZE / MAX_SIZE when they are
	 * ZXing Dimensions. Throws on another format or contents ZXing refuses.
	 */
	public BitMatrix encode(String contents, BarcodeFormat format, int width, int height,
			Map<EncodeHintType, Object> hints) {
		if (format != BarcodeFormat.DATA_MATRIX)
			throw new IllegalArgumentException("Unsupported format: " + format);
		Map<com.google.zxing.EncodeHintType, Object> zxingHints =
				new EnumMap<com.google.zxing.EncodeHintType, Object>(com.google.zxing.EncodeHintType.class);
		if (hints != null) {
			for (Map.Entry<EncodeHintType, Object> entry : hints.entrySet()) {
				Object value = entry.getValue();
				if (value == null)
					continue;
				switch (entry.getKey()) {
					case DATA_MATRIX_SHAPE:
						zxingHints.put(com.google.zxing.EncodeHintType.DATA_MATRIX_SHAPE,
								SymbolShapeHint.valueOf(value.toString()));
						break;
					case DATA_MATRIX_COMPACT:
						zxingHints.put(com.google.zxing.EncodeHintType.DATA_MATRIX_COMPACT, value);
						break;
					case CHARACTER_SET:
						zxingHints.put(com.google.zxing.EncodeHintType.CHARACTER_SET, value);
						break;
					case MIN_SIZE:
					case MAX_SIZE:
						if (value instanceof Dimension)
							zxingHints.put(com.google.zxing.EncodeHintType.valueOf(entry.getKey().name()), value);
						break;
					default:
						break;
				}
			}
		}
		return new DataMatrixWriter().encode(contents, com.google.zxing.BarcodeFormat.DATA_MATRIX, width, height,
				zxingHints);
	}
}
