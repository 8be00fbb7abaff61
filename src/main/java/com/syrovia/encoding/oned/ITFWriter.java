package com.syrovia.encoding.oned;

import com.syrovia.barcode.BarcodeWriter;
import com.syrovia.encoding.BarcodeFormat;

/**
 * Interleaved 2 of 5 through ZXing (an even number of digits); ITF-14 and the 2 of 5 codes ZXing
 * lacks (China Post, Matrix, Industrial) are nested here.
 */
public final class ITFWriter extends LinearBarcodeWriter {
	public ITFWriter() {
		super(BarcodeFormat.ITF, new com.google.zxing.oned.ITFWriter());
	}

	/**
	 * ITF over 14 digits; 13 digits get the GS1 mod-10 check digit appended.
	 */
	public static final class ITF14Writer extends LinearBarcodeWriter {
		public ITF14Writer() {
			super(BarcodeFormat.ITF_14, new com.google.zxing.oned.ITFWriter());
		}

		@Override
		public BarcodeWriter.EncodeOptions createOptions(String contents) {
			if (contents.matches("\\d{13}")) {
				// weights 3,1,3,... from the rightmost digit
				int sum = 0;
				for (int i = 0; i < 13; i++)
					sum += (contents.charAt(i) - '0') * (i % 2 == 0 ? 3 : 1);
				contents += (10 - sum % 10) % 10;
			}
			return super.createOptions(contents);
		}

		@Override
		public boolean[] encode(String contents) {
			if (contents.length() != 14)
				throw new IllegalArgumentException("ITF-14 needs 14 digits: " + contents);
			return super.encode(contents);
		}
	}

	/**
	 * China Post (Code 2 of 5 Data Logic): Matrix 2 of 5 digits between a short start and stop.
	 */
	public static final class ChinaPostWriter extends TwoOfFiveWriter {
		public ChinaPostWriter() {
			super(BarcodeFormat.CHINA_POST, "1111", "311", false);
		}
	}

	/**
	 * Matrix 2 of 5: each digit is bar, space, bar, space, bar, then a narrow space.
	 */
	public static final class Matrix25Writer extends TwoOfFiveWriter {
		public Matrix25Writer() {
			super(BarcodeFormat.MATRIX_25, "411111", "41111", false);
		}
	}

	/**
	 * Industrial (standard) 2 of 5: the digits are in the bars only, every space is narrow.
	 */
	public static final class Industrial25Writer extends TwoOfFiveWriter {
		public Industrial25Writer() {
			super(BarcodeFormat.INDUSTRIAL_25, "313111", "31113", true);
		}
	}

	/**
	 * Non-interleaved 2 of 5 from element widths (narrow 1, wide 3), alternating bar and space
	 * from a bar; digits only, no check digit.
	 */
	private abstract static class TwoOfFiveWriter extends LinearBarcodeWriter {
		// N/W of the five elements of each digit, as widths
		private static final String[] DIGITS = {
				"11331", "31113", "13113", "33111", "11313", "31311", "13311", "11133", "31131", "13131" };

		private final String start;
		private final String stop;
		private final boolean barsOnly;

		TwoOfFiveWriter(BarcodeFormat format, String start, String stop, boolean barsOnly) {
			super(format, null);
			this.start = start;
			this.stop = stop;
			this.barsOnly = barsOnly;
		}

		@Override
		public final boolean[] encode(String contents) {
			if (!contents.matches("\\d+"))
				throw new IllegalArgumentException("Only digits can be encoded: " + contents);
			StringBuilder widths = new StringBuilder(start);
			for (int i = 0; i < contents.length(); i++) {
				// bars only: a narrow space after each of the five bars; else the five widths
				// alternate bar and space and a narrow space follows them
				for (char w : DIGITS[contents.charAt(i) - '0'].toCharArray()) {
					widths.append(w);
					if (barsOnly)
						widths.append('1');
				}
				if (!barsOnly)
					widths.append('1');
			}
			widths.append(stop);

			int length = 0;
			for (int i = 0; i < widths.length(); i++)
				length += widths.charAt(i) - '0';
			boolean[] result = new boolean[length];
			for (int i = 0, pos = 0; i < widths.length(); i++) {
				for (int w = widths.charAt(i) - '0'; w > 0; w--)
					result[pos++] = (i % 2 == 0);
			}
			return result;
		}
	}
}
