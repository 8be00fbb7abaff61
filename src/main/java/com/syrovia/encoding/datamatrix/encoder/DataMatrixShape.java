package com.syrovia.encoding.datamatrix.encoder;

/**
 * Data Matrix symbol shape; handed to ZXing as the SymbolShapeHint of the same name.
 */
public enum DataMatrixShape {
	FORCE_SQUARE
}
