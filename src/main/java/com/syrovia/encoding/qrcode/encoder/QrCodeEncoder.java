package com.syrovia.encoding.qrcode.encoder;

import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.Encoder;
import com.google.zxing.qrcode.encoder.QRCode;
import com.syrovia.encoding.EncodeHintType;

import java.util.Map;

/**
 * Encodes QR codes through ZXing's Encoder, passing on the hints it knows.
 */
public final class QrCodeEncoder {
	/**
	 * Static calls only.
	 */
	private QrCodeEncoder() {
	}

	/**
	 * The hints go to ZXing as EncodeHintType.toZxing maps them; its Encoder reads CHARACTER_SET and
	 * QR_VERSION. Throws when the contents do not fit (for example in a requested version).
	 */
	public static QRCode encode(String contents, ErrorCorrectionLevel level, Map<EncodeHintType, Object> hints)
			throws WriterException {
		// The level goes to ZXing as given; hints reach it only as EncodeHintType.toZxing converts
		// them.
		return Encoder.encode(contents, level, EncodeHintType.toZxing(hints));
	}
}
