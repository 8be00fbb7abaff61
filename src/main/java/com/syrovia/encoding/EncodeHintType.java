package com.syrovia.encoding;

import com.google.zxing.Dimension;

import java.util.EnumMap;
import java.util.Map;

/**
 * Keys of the hint maps handed to the encoders; those ZXing knows are passed on to it by name
 * (QRCODE_VERSION as QR_VERSION), the watermark and segment hints have no ZXing counterpart.
 */
public enum EncodeHintType {
	MARGIN,
	CHARACTER_SET,
	DATA_MATRIX_SHAPE,
	DATA_MATRIX_COMPACT,
	MIN_SIZE,
	MAX_SIZE,
	QRCODE_VERSION,
	ERROR_CORRECTION,
	DT_WATERMARK_MODE,
	DT_WATERMARK_SEED,
	ENCODING_SEGMENT;

	/**
	 * ZXing's hints for these: MIN_SIZE and MAX_SIZE only when they are ZXing Dimensions; hints
	 * ZXing has no name for are dropped.
	 */
	public static Map<com.google.zxing.EncodeHintType, Object> toZxing(Map<EncodeHintType, Object> hints) {
		Map<com.google.zxing.EncodeHintType, Object> zxingHints =
				new EnumMap<com.google.zxing.EncodeHintType, Object>(com.google.zxing.EncodeHintType.class);
		if (hints == null)
			return zxingHints;
		for (Map.Entry<EncodeHintType, Object> entry : hints.entrySet()) {
			Object value = entry.getValue();
			switch (entry.getKey()) {
				case DT_WATERMARK_MODE:
				case DT_WATERMARK_SEED:
				case ENCODING_SEGMENT:
					continue;
				case MIN_SIZE:
				case MAX_SIZE:
					value = value instanceof Dimension ? value : null;
					break;
				default:
					break;
			}
			if (value != null) {
				zxingHints.put(entry.getKey() == QRCODE_VERSION ? com.google.zxing.EncodeHintType.QR_VERSION
						: com.google.zxing.EncodeHintType.valueOf(entry.getKey().name()), value);
			}
		}
		return zxingHints;
	}
}
