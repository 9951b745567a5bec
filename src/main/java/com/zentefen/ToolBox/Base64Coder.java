/*
 * Converts UTF-8 text to and from Base64 using whichever 64-character alphabet sMap holds at the
 * moment. Because sMap is one static switch shared by every caller, callers that need the
 * alternate map set it, encode or decode, and then set it back, as GSAccount and the test's alt
 * helper do. For example, "Ma" is bytes 77 and 97 and encodes under the standard map to "TWE=".
 */
package com.zentefen.ToolBox;

import java.nio.charset.StandardCharsets;

/**
 * Base64 with the standard alphabet, or with a second 64-character alphabet while the
 * alternate map is set. '=' pads the last group in both.
 */
public class Base64Coder {
	private static final String STANDARD_MAP = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
	private static final String ALTERNATE_MAP = "0123456789zyxwvutsrqponmlkjihgfedcbaZYXWVUTSRQPONMLKJIHGFEDCBA-_";

	private static String sMap = STANDARD_MAP;

	public static void setMapType(boolean alternate) {
		sMap = alternate ? ALTERNATE_MAP : STANDARD_MAP;
	}

	public static String encodeString(String s) {
		return encode(s.getBytes(StandardCharsets.UTF_8));
	}

	public static String decodeString(String s) {
		return new String(decode(s), StandardCharsets.UTF_8);
	}

	private static String encode(byte[] in) {
		// The capacity is exactly ceil(n/3)*4; for example, 2 input bytes give 4 characters.
		StringBuilder out = new StringBuilder((in.length + 2) / 3 * 4);
		for (int i = 0; i < in.length; i += 3) {
			int b0 = in[i] & 0xff;
			int b1 = i + 1 < in.length ? in[i + 1] & 0xff : 0;
			int b2 = i + 2 < in.length ? in[i + 2] & 0xff : 0;
			out.append(sMap.charAt(b0 >> 2));
			out.append(sMap.charAt(((b0 & 3) << 4) | (b1 >> 4)));
			// A missing second or third input byte gives '=' here, so one leftover byte ends its
			// group in "==" and two leftover bytes end it in "=".
			out.append(i + 1 < in.length ? sMap.charAt(((b1 & 15) << 2) | (b2 >> 6)) : '=');
			out.append(i + 2 < in.length ? sMap.charAt(b2 & 63) : '=');
		}
		return out.toString();
	}

	/**
	 * Throws IllegalArgumentException when the text is not a whole number of 4-character groups
	 * of the current map.
	 */
	private static byte[] decode(String s) {
		if (s.length() % 4 != 0) {
			throw new IllegalArgumentException("Base64 length is not a multiple of 4");
		}
		int pad = s.endsWith("==") ? 2 : s.endsWith("=") ? 1 : 0;
		// The output size drops the padded bytes; for example, "TWE=" gives 4/4*3-1 = 2 bytes.
		byte[] out = new byte[s.length() / 4 * 3 - pad];
		int o = 0;
		for (int i = 0; i < s.length(); i += 4) {
			int group = 0;
			for (int j = 0; j < 4; j++) {
				char c = s.charAt(i + j);
				int v = 0;
				// An '=' is read as zero only in the padded final positions of the last group.
				// Anywhere else it goes to the map lookup, which rejects it.
				if (c != '=' || i + 4 < s.length() || j < 4 - pad) {
					v = sMap.indexOf(c);
					if (v < 0) {
						throw new IllegalArgumentException("Illegal character in Base64 text");
					}
				}
				group = (group << 6) | v;
			}
			// Shifts of 16, 8 and 0 take the three bytes out of the 24-bit group, and the o <
			// out.length check skips the bytes that came only from padding.
			for (int k = 16; k >= 0 && o < out.length; k -= 8) {
				out[o++] = (byte) (group >> k);
			}
		}
		return out;
	}
}
