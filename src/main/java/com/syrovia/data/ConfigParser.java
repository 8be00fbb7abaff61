/*
 * Reads a line-based upgrade description from an app asset or a file path into a list of
 * UpgradeEntry chains and a few header values. load picks the source, parseFile and parseStream
 * open it, and parseReader walks the lines. '*' lines fill header fields, '!' lines open or
 * configure an entry, and ':' lines append decoded hex data while two running checksums grow. An
 * entry closes on a blank line, a '#' line or end of input, and at that point its checksums must
 * equal its ContentCRC1 and ContentCRC2. Failures are reported as ParseResult codes.
 */
package com.syrovia.data;

import android.content.Context;
import android.text.TextUtils;

import com.syrovia.common.AppContext;
import com.syrovia.common.IntValue;
import com.syrovia.common.StringValue;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public final class ConfigParser {
	/**
	 * Its inherited block chain holds each ':' line's bytes between a start byte and a fixed
	 * trailing byte; the int fields come from its '!' lines.
	 */
	public static final class UpgradeEntry extends DataBuffer.BlockChain {
		/**
		 * Bit set from PostAction values: 1 RomUpgrade, 2 RebootDevice, 4 SaveManuParam, 8
		 * SaveUserParam.
		 */
		int postAction;
		int flashBase;
		int romOffset;
		int contentCrc1;
		int contentCrc2;
	}

	static final class ParseFailure extends Exception {
	}

	public static final class ParseResult {
		public static final int OK = 1;
		public static final int EMPTY_INPUT = 2;
		public static final int IO_ERROR = 3;
		public static final int FORMAT_ERROR = 4;
		private static int spare = 5;
		private static final int[] VALUES = new int[]{1, 2, 3, 4, 5};

		protected ParseResult() {
		}
	}

	private static ParseFailure formatError = new ParseFailure();
	public final ArrayList<UpgradeEntry> entries = new ArrayList<UpgradeEntry>();
	private String deviceSeries;
	private String software;
	public int hardwareType;

	private int parseFile(String path) {
		if (TextUtils.isEmpty(path)) {
			return ParseResult.EMPTY_INPUT;
		}

		try {
			FileInputStream stream = new FileInputStream(path);
			return this.parseStream(stream);
		} catch (Exception e) {
			return ParseResult.IO_ERROR;
		}
	}

	private int parseStream(InputStream stream) {
		if (stream == null) {
			return ParseResult.EMPTY_INPUT;
		}

		// Closing the reader also closes the wrapped stream, so the stream passed in is closed
		// when parsing ends.
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {
			return this.parseReader(reader);
		} catch (Exception e) {
			return ParseResult.IO_ERROR;
		}
	}

	private int parseReader(BufferedReader reader) {
		try {
			byte[] start = new byte[]{Packet.startByte};
			byte[] action = new byte[]{-120};
			StringValue key = new StringValue();
			StringValue value = new StringValue();

			// Both sums cover every ':' line of the current entry and are reset only when a '!'
			// line outside an entry creates a new entry, which is added to entries at once.
			IntValue cksumFirst = new IntValue();
			IntValue cksumSecond = new IntValue();

			UpgradeEntry entry = null;
			String rawLine = null;

			while (true) {
				rawLine = reader.readLine();
				if (rawLine == null) {
					if (entry == null) {
						break;
					}

					if (entry.contentCrc1 != cksumFirst.value || entry.contentCrc2 != cksumSecond.value) {
						throw ConfigParser.formatError;
					}

					break;
				}

				String line = rawLine.trim();
				if (line.isEmpty()) {
					if (entry == null) {
						continue;
					}

					if (entry.contentCrc1 != cksumFirst.value || entry.contentCrc2 != cksumSecond.value) {
						throw ConfigParser.formatError;
					}

					entry = null;
					continue;
				}

				// '#' ends an entry, '*' sets a header value, ':' holds hex data, '!' sets an entry value
				char token = line.charAt(0);
				switch (token) {
					case '#':
						if (entry == null) {
							break;
						}

						if (entry.contentCrc1 != cksumFirst.value || entry.contentCrc2 != cksumSecond.value) {
							throw ConfigParser.formatError;
						}

						entry = null;
						break;
					case '*':
						// Header lines may appear anywhere, and unknown keys are ignored. A
						// recognised key with a non-integer value throws from unwrapInt and ends
						// as FORMAT_ERROR.
						if (!StringValue.splitKeyValue(line.substring(1), key, value)) {
							return ParseResult.FORMAT_ERROR;
						}

						if (key.value.equalsIgnoreCase("DeviceSeries")) {
							this.deviceSeries = value.value;
						} else if (key.value.equalsIgnoreCase("Software")) {
							this.software = value.value;
						} else if (key.value.equalsIgnoreCase("Hardware")) {
							this.hardwareType = unwrapInt(value);
						} else if (key.value.equalsIgnoreCase("UpgradeVer")) {
							// only validated
							unwrapInt(value);
						} else if (key.value.equalsIgnoreCase("UpgradeCRC")) {
							// only validated
							unwrapInt(value);
						}
						break;
					case ':':
						if (entry == null) {
							return ParseResult.FORMAT_ERROR;
						}

						// Counting the leading ':', the length must be odd and at least 5, so the
						// hex part has an even digit count of at least 4, which is two or more
						// bytes.
						if (line.length() < 5) {
							return ParseResult.FORMAT_ERROR;
						}

						if ((line.length() & 1) != 1) {
							return ParseResult.FORMAT_ERROR;
						}

						byte[] bytes = hexToBytes(line.substring(1));
						entry.appendFields(start, bytes, action);

						// cksumFirst XORs the bytes as little-endian 32-bit words, and cksumSecond
						// adds each byte times weight (idx mod 256) + 1; idx restarts at 0 for
						// every line. For bytes 0x12 0x34, first ^= 0x12 ^ 0x3400 = 0x3412 and
						// second += 0x12*1 + 0x34*2 = 122.
						for (int idx = 0; idx < bytes.length; ++idx) {
							int b = bytes[idx] & 255;
							cksumFirst.value ^= b << ((idx & 3) << 3);
							cksumSecond.value += b * ((idx & 255) + 1);
						}
						break;
					case '!':
						if (!StringValue.splitKeyValue(line.substring(1), key, value)) {
							return ParseResult.FORMAT_ERROR;
						}

						if (entry == null) {
							entry = new UpgradeEntry();
							this.entries.add(entry);
							cksumSecond.value = 0;
							cksumFirst.value = 0;
						}

						if (key.value.equalsIgnoreCase("PostAction")) {
							// None clears the flags, and each other known action ORs in its bit,
							// so several PostAction lines combine; unknown values change nothing.
							if (value.value.equalsIgnoreCase("None")) {
								entry.postAction = 0;
							} else if (value.value.equalsIgnoreCase("RomUpgrade")) {
								entry.postAction |= 1;
							} else if (value.value.equalsIgnoreCase("RebootDevice")) {
								entry.postAction |= 2;
							} else if (value.value.equalsIgnoreCase("SaveManuParam")) {
								entry.postAction |= 4;
							} else if (value.value.equalsIgnoreCase("SaveUserParam")) {
								entry.postAction |= 8;
							}
						} else if (key.value.equalsIgnoreCase("FlashBase")) {
							entry.flashBase = unwrapInt(value);
						} else if (key.value.equalsIgnoreCase("FlashLen")) {
							// only validated
							unwrapInt(value);
						} else if (key.value.equalsIgnoreCase("CheckSum1")) {
							// only validated
							unwrapInt(value);
						} else if (key.value.equalsIgnoreCase("CheckSum2")) {
							// only validated
							unwrapInt(value);
						} else if (key.value.equalsIgnoreCase("RomOffset")) {
							entry.romOffset = unwrapInt(value);
						} else if (key.value.equalsIgnoreCase("ContentCRC1")) {
							entry.contentCrc1 = unwrapInt(value);
						} else if (key.value.equalsIgnoreCase("ContentCRC2")) {
							entry.contentCrc2 = unwrapInt(value);
						}
						break;
					default:
						return ParseResult.FORMAT_ERROR;
				}
			}

			// Whole-file checks: at least one entry must exist, an entry with the RomUpgrade bit
			// needs both DeviceSeries and Software headers, and each entry must hold data bytes.
			int cnt = this.entries.size();
			if (cnt <= 0) {
				return ParseResult.FORMAT_ERROR;
			}

			for (int idx = 0; idx < cnt; ++idx) {
				UpgradeEntry cur = this.entries.get(idx);
				if ((cur.postAction & 1) != 0 && (TextUtils.isEmpty(this.deviceSeries) || TextUtils.isEmpty(this.software))) {
					return ParseResult.FORMAT_ERROR;
				}

				if (cur.countBytes() <= 0) {
					return ParseResult.FORMAT_ERROR;
				}

				// A positive RomOffset requires FlashBase to be exactly 16640; otherwise FlashBase
				// must be a multiple of 4096, and 0 passes.
				if (cur.romOffset > 0) {
					if (cur.flashBase != 16640) {
						return ParseResult.FORMAT_ERROR;
					}
				} else if ((cur.flashBase & 4095) != 0) {
					return ParseResult.FORMAT_ERROR;
				}
			}

			return ParseResult.OK;

		} catch (ParseFailure e1) {
			return ParseResult.FORMAT_ERROR;
		} catch (Exception e) {
			return ParseResult.IO_ERROR;
		}
	}

	/**
	 * A name containing '/', '\' or ':' is read as a file path; any other name is opened from the
	 * application's assets through AppContext. Null or empty names give EMPTY_INPUT.
	 */
	public final int load(Context context, String name) {
		if (TextUtils.isEmpty(name)) {
			return ParseResult.EMPTY_INPUT;
		}

		try {
			Context appContext = AppContext.getContext();
			if (StringValue.indexOfAny(name, "/\\:") >= 0) {
                return this.parseFile(name);
			}

			InputStream stream = appContext.getAssets().open(name);
			return this.parseStream(stream);
		} catch (Exception e) {
			return ParseResult.IO_ERROR;
		}
	}

	private static int unwrapInt(Object value) throws ParseFailure {
		IntValue v = IntValue.parse(value);
		if (v == null) {
			throw formatError;
		}

		return v.value;
	}

	/**
	 * Decodes pairs of hex digits into bytes, so "1A2B" becomes {0x1A, 0x2B}. An empty string
	 * gives an empty array, and an odd length or a pair Integer.parseInt rejects throws the shared
	 * format failure.
	 */
	private static byte[] hexToBytes(String hex) throws ParseFailure {
		if (TextUtils.isEmpty(hex)) {
			return new byte[0];
		}
		if ((hex.length() & 1) != 0) {
			throw formatError;
		}

		try {
			byte[] bytes = new byte[hex.length() / 2];
			for (int idx = 0; idx < bytes.length; ++idx) {
				int pos = idx << 1;
				String sub = hex.substring(pos, pos + 2);
				int digit = Integer.parseInt(sub, 16);

				bytes[idx] = (byte) digit;
			}

			return bytes;
		} catch (Exception e) {
			throw formatError;
		}
	}
}
