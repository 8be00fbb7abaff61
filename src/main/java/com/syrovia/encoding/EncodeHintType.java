package com.syrovia.encoding;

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
	ENCODING_SEGMENT
}
