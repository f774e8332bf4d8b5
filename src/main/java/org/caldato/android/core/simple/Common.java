/*
 * Small static helpers used by other classes: null-tolerant text checks and padding, hex encoding
 * that stores binary data as text, and a stream copy that can hand each written chunk to a
 * CopyAdapter.
 */
package org.caldato.android.core.simple;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Static helpers for texts, padding, hex conversion and stream copying.
 */
public final class Common {

	/**
	 * Indexed by a nibble value from 0 to 15.
	 */
	private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

	private Common() {
	}

	/**
	 * Callback for {@link Common#copy(InputStream, OutputStream, CopyAdapter)}: gets every chunk
	 * after it was written to the output stream. Throwing an IOException stops the copy.
	 */
	public static class CopyAdapter {

		/**
		 * Every method of the base class does nothing, so a subclass overrides only copy.
		 */
		public CopyAdapter() {
		}

		/**
		 * @param buffer the chunk just written
		 * @param n number of valid bytes in buffer
		 */
		public void copy(byte[] buffer, int n) throws IOException {
		}
	}

	/**
	 * true if s is null or has length 0.
	 */
	public static boolean isEmptyNull(CharSequence s) {
		return s == null || s.length() == 0;
	}

	/**
	 * Never returns null: null gives "", anything else its trimmed text.
	 */
	public static String normText(CharSequence s) {
		// Whitespace-only text trims to "", so the result may be empty but is never null.
		return s == null ? "" : s.toString().trim();
	}

	/**
	 * s, or def if s is null or empty.
	 */
	public static String normText(String s, String def) {
		// Unlike the one-argument form, this does not trim: " " is returned as it is.
		return isEmptyNull(s) ? def : s;
	}

	/**
	 * s, or null if s is null or empty.
	 */
	public static String emptyNull(String s) {
		return isEmptyNull(s) ? null : s;
	}

	/**
	 * Null-safe equals.
	 */
	public static boolean myEqual(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * The decimal text of v, prefixed with pad until it is at least len long: lPad(42, 5, "0") gives "00042".
	 */
	public static String lPad(int v, int len, String pad) {
		StringBuilder sb = new StringBuilder(String.valueOf(v));
		// pad must not be empty, or the loop never ends. A pad of several characters can overshoot
		// len, because each pass inserts all of it.
		while (sb.length() < len) {
			sb.insert(0, pad);
		}
		return sb.toString();
	}

	/**
	 * s (null as "") followed by pad, cut to exactly len characters.
	 */
	public static String rPad(String s, int len, String pad) {
		StringBuilder sb = new StringBuilder(s == null ? "" : s);
		while (sb.length() < len) {
			sb.append(pad);
		}
		// setLength also cuts text that was already longer than len. Example: rPad("ab", 5, "xy")
		// builds "abxyxy" and returns "abxyx".
		sb.setLength(len);
		return sb.toString();
	}

	/**
	 * Joins the text of the parts with sep between them.
	 */
	public static String unsplit(Object[] parts, String sep) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) {
				sb.append(sep);
			}
			// StringBuilder.append(Object) writes a null part as "null".
			sb.append(parts[i]);
		}
		return sb.toString();
	}

	/**
	 * Bytes to hex text, two lowercase digits per byte.
	 */
	public static String fromByteArray(byte[] b) {
		char[] c = new char[b.length * 2];
		for (int i = 0; i < b.length; i++) {
			// Masking after the shift drops the sign extension of negative bytes, so byte -1 gives
			// "ff".
			c[2 * i] = HEX_DIGITS[(b[i] >> 4) & 0x0f];
			c[2 * i + 1] = HEX_DIGITS[b[i] & 0x0f];
		}
		return new String(c);
	}

	/**
	 * Hex text to bytes, the inverse of {@link #fromByteArray(byte[])}.
	 */
	public static byte[] toByteArray(String hex) {
		// A trailing odd character is ignored. A pair that is not hex makes Integer.parseInt throw
		// NumberFormatException.
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	/**
	 * Copies in to out until the end of in. Neither stream is closed.
	 *
	 * @return number of bytes copied
	 */
	public static long copy(InputStream in, OutputStream out) throws IOException {
		return copy(in, out, null);
	}

	/**
	 * Copies in to out until the end of in. Each chunk is written to out first and then passed to
	 * the adapter (if not null), whose IOException stops the copy. Neither stream is closed.
	 *
	 * @return number of bytes copied
	 */
	public static long copy(InputStream in, OutputStream out, CopyAdapter adapter) throws IOException {
		byte[] buffer = new byte[8192];
		long count = 0;
		int n;
		// read may return fewer bytes than the buffer holds; only those n bytes are written,
		// passed on and counted.
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
			if (adapter != null) {
				// The adapter gets the chunk only after it is in out. The buffer is refilled on
				// the next read, so the adapter must not keep it.
				adapter.copy(buffer, n);
			}
			count += n;
		}
		return count;
	}
}
