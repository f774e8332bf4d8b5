/*
 * Turns a dimension string such as "12dp" into whole pixels. A regular expression splits the
 * number from the unit, the unit is mapped to a TypedValue code, TypedValue.applyDimension scales
 * the number by the display metrics, and the result is rounded.
 */
package org.caldato.android.core.ui;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * Converts dimension texts of raw XML attributes (e.g. "12dp") to pixels.
 */
public final class DimensionConverter {

	/**
	 * Accepts an optional minus sign, integer or decimal digits (".5" too), surrounding spaces and
	 * one of seven units. Anything else, "@" references included, fails to match.
	 */
	private static final Pattern DIMENSION = Pattern.compile("^\\s*(-?\\d+(?:\\.\\d+)?|-?\\.\\d+)\\s*(dp|dip|sp|px|pt|in|mm)\\s*$");

	private DimensionConverter() {
	}

	/**
	 * Parses a number with one of the units dp, dip, sp, px, pt, in or mm and rounds the pixel size as
	 * Resources.getDimensionPixelSize does.
	 *
	 * @return the size in pixels, or def for null, references ("@...") and unparsable text
	 */
	public static int stringToDimensionPixelSize(String dim, DisplayMetrics dm, int def) {
		if (dim == null) {
			return def;
		}
		Matcher matcher = DIMENSION.matcher(dim);
		if (!matcher.matches()) {
			return def;
		}
		float value = Float.parseFloat(matcher.group(1));
		String unit = matcher.group(2);
		int unitCode;
		if ("dp".equals(unit) || "dip".equals(unit)) {
			unitCode = TypedValue.COMPLEX_UNIT_DIP;
		} else if ("sp".equals(unit)) {
			unitCode = TypedValue.COMPLEX_UNIT_SP;
		} else if ("px".equals(unit)) {
			unitCode = TypedValue.COMPLEX_UNIT_PX;
		} else if ("pt".equals(unit)) {
			unitCode = TypedValue.COMPLEX_UNIT_PT;
		} else if ("in".equals(unit)) {
			unitCode = TypedValue.COMPLEX_UNIT_IN;
		} else {
			unitCode = TypedValue.COMPLEX_UNIT_MM;
		}
		float f = TypedValue.applyDimension(unitCode, value, dm);
		// Rounds half away from zero: 2.5 gives 3 and -2.5 gives -3.
		final int res = (int) (f >= 0 ? f + 0.5f : f - 0.5f);
		// A nonzero size that rounds to 0 still takes one pixel. Example: at density 1.5, "0.2dp"
		// is 0.3 px and gives 1, not 0.
		if (res != 0) {
			return res;
		}
		if (value == 0) {
			return 0;
		}
		return value > 0 ? 1 : -1;
	}
}
