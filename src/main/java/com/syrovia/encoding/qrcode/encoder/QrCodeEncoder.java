package com.syrovia.encoding.qrcode.encoder;

import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.Encoder;
import com.syrovia.encoding.EncodeHintType;
import com.syrovia.printer.QrCode;

import java.util.EnumMap;
import java.util.Map;

/**
 * Encodes QR codes through ZXing's Encoder, passing on the hints it knows.
 */
public final class QrCodeEncoder {
	private QrCodeEncoder() {
	}

	/**
	 * CHARACTER_SET, QRCODE_VERSION (as QR_VERSION) and ERROR_CORRECTION go to ZXing; MARGIN, the
	 * watermark and the segment hints are not encoder hints there and are dropped. Throws when
	 * the contents do not fit (for example in a requested version).
	 */
	public static QrCode encode(String contents, ErrorCorrectionLevel level, Map<EncodeHintType, Object> hints)
			throws WriterException {
		Map<com.google.zxing.EncodeHintType, Object> zxingHints =
				new EnumMap<com.google.zxing.EncodeHintType, Object>(com.google.zxing.EncodeHintType.class);
		if (hints != null) {
			for (Map.Entry<EncodeHintType, Object> entry : hints.entrySet()) {
				Object value = entry.getValue();
				if (value == null)
					continue;
				switch (entry.getKey()) {
					case CHARACTER_SET:
						zxingHints.put(com.google.zxing.EncodeHintType.CHARACTER_SET, value);
						break;
					case QRCODE_VERSION:
						zxingHints.put(com.google.zxing.EncodeHintType.QR_VERSION, value);
						break;
					case ERROR_CORRECTION:
						zxingHints.put(com.google.zxing.EncodeHintType.ERROR_CORRECTION, value);
						break;
					default:
						break;
				}
			}
		}
		return new QrCode(Encoder.encode(contents, level, zxingHints));
	}
}
