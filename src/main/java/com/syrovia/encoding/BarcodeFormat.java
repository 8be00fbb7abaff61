package com.syrovia.encoding;

/**
 * Symbologies the writers produce. The order is part of the API: a JS {@code type} selects the
 * format by its ordinal.
 */
public enum BarcodeFormat {
	CODE_128,
	CODE_39,
	ITF,
	EAN_13,
	EAN_8,
	UPC_A,
	UPC_E,
	ISBN,
	CODABAR,
	CODE_93,
	ECODE_39,
	ITF_14,
	CHINA_POST,
	MATRIX_25,
	INDUSTRIAL_25,
	DATA_MATRIX,
	QR_CODE
}
