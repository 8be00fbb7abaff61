/*
 * Encodes text as a QR code. The constructors take the error-correction level, watermark settings
 * and segment mode from the hints, and getEncodeHints forwards these with the base margin and
 * charset hints to QrCodeEncoder. encode then copies the resulting module matrix into a BitMatrix,
 * offset by the margin on each side.
 */
package com.syrovia.barcode;

import android.text.TextUtils;

import com.syrovia.common.BooleanValue;
import com.syrovia.common.IntegerValue;
import com.syrovia.encoding.BarcodeFormat;
import com.syrovia.encoding.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.syrovia.encoding.qrcode.encoder.QrCodeEncoder;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.QRCode;

import java.util.Map;

/**
 * <二维码编码>
 */
public final class QrCodeWriter extends BarcodeWriter {
	/**
	 * Sent to the encoder as ENCODING_SEGMENT on every call; defaults to true.
	 */
	private boolean encodeSegment;

	private ErrorCorrectionLevel errorCorrection;

	/**
	 * A negative mode means no watermark hints are sent; the seed is only used when the mode is
	 * zero or more.
	 */
	private int watermarkMode;
	private int watermarkSeed;

	public QrCodeWriter() {
		this(null, -1, 0);
	}

	public QrCodeWriter(Map<String, Object> hints) {
		this(null, hints);
	}

	private QrCodeWriter(ErrorCorrectionLevel errorCorrection, int watermarkMode, int watermarkSeed) {
		super(null);
		this.errorCorrection = ErrorCorrectionLevel.L;
		this.watermarkMode = -1;
		this.watermarkSeed = 0;
		this.encodeSegment = true;
	}

	/**
	 * The hints override the errorCorrection argument, and the level falls back to L when neither
	 * supplies one.
	 */
	private QrCodeWriter(ErrorCorrectionLevel errorCorrection, Map<String, Object> hints) {
		super(hints);
		ErrorCorrectionLevel errorLevel = errorCorrection;
		if (hints != null) {
			Object errorCorrectionObj = hints.get("ERROR_CORRECTION");
			if (errorCorrectionObj instanceof ErrorCorrectionLevel) {
				errorLevel = (ErrorCorrectionLevel) errorCorrectionObj;
			} else if (errorCorrectionObj instanceof Integer) {
				// An Integer is taken as an index into ErrorCorrectionLevel.values(), in L, M, Q,
				// H order, so 2 selects Q; a value outside 0-3 throws.
				errorLevel = ErrorCorrectionLevel.values()[(Integer) errorCorrectionObj];
			}
		}

		this.errorCorrection = errorLevel != null ? errorLevel : ErrorCorrectionLevel.L;

		// IntegerValue.toInt supplies -1 or 0 when the entry is missing or unusable.
		this.watermarkMode = hints != null ? IntegerValue.toInt(hints.get("DTWATERMARK_MODE"), -1) : -1;
		this.watermarkSeed = hints != null ? IntegerValue.toInt(hints.get("DTWATERMARK_SEED"), 0) : 0;

		BooleanValue isSegmentValue = null;
		if (hints != null)
			isSegmentValue = BooleanValue.valueOf(hints.get("ENCODING_SEGMENT"));

		// A missing or unparsable ENCODING_SEGMENT leaves segment encoding on.
		this.encodeSegment = isSegmentValue != null ? isSegmentValue.value : true;
	}

	@Override
	protected final String adjustContents(String text) {
		if (TextUtils.isEmpty(text))
			return " ";
		return text;
	}

	@Override
	protected final Map<EncodeHintType, Object> getEncodeHints(String contents) {
		Map<EncodeHintType, Object> encodeHints = super.getEncodeHints(contents);
		encodeHints.remove("MARGIN");

		// A version is forced only when the hints carry QRCODE_VERSION.
		Object value = hints.get("QRCODE_VERSION");
		if (value != null)
			encodeHints.put(EncodeHintType.QRCODE_VERSION, value);

		if (errorCorrection != null)
			encodeHints.put(EncodeHintType.ERROR_CORRECTION, errorCorrection);

		if (watermarkMode >= 0) {
			encodeHints.put(EncodeHintType.DT_WATERMARK_MODE, watermarkMode);
			encodeHints.put(EncodeHintType.DT_WATERMARK_SEED, watermarkSeed);
		}

		encodeHints.put(EncodeHintType.ENCODING_SEGMENT, encodeSegment);

		return encodeHints;
	}

	@Override
	public final BarcodeResult encode(String content, int width, int height) {
		EncodeOptions options = new EncodeOptions(BarcodeFormat.QR_CODE, adjustContents(content));
		content = options.contents;
		try {
			// errorCorrection is passed both directly and inside the hint map.
			QRCode code = QrCodeEncoder.encode(content, errorCorrection, getEncodeHints(content));

			Integer marginValue = (Integer) hints.get("MARGIN");
			int margin = marginValue == null ? 0 : marginValue;
			ByteMatrix input = code.getMatrix();
			int inputWidth = input.getWidth();
			int inputHeight = input.getHeight();
			// A 21x21 symbol with MARGIN 4 becomes 29x29, and module (0,0) lands at (4,4).
			int qrWidth = inputWidth + (margin << 1);
			int qrHeight = inputHeight + (margin << 1);

			// Zero divided by the positive height is 0, so multiple is 1 and each module becomes
			// one pixel.
			int multiple = Math.max(1, 0 / qrHeight);
			int leftPadding = (margin * multiple);
			int topPadding = (margin * multiple);
			BitMatrix output = new BitMatrix(qrWidth * multiple, qrHeight * multiple);

			for (int inputY = 0, outputY = topPadding; inputY < inputHeight; inputY++, outputY += multiple) {
				// Write the contents of this row of the bytematrix
				for (int inputX = 0, outputX = leftPadding; inputX < inputWidth; inputX++, outputX += multiple) {
					// Only cells equal to 1 are dark; cells holding 0 or any other value stay
					// clear.
					if (input.get(inputX, inputY) == 1) {
						output.setRegion(outputX, outputY, multiple, multiple);
					}
				}
			}

			return new BarcodeResult(options, 0, 0, qrWidth, qrHeight, output);
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, including a MARGIN hint that is not an Integer, yields a result with a
			// null matrix.
			return new BarcodeResult(options, 0, 0, 0, 0, null);
		}
	}
}
