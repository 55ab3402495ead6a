package se.dradedex.util;

import java.text.NumberFormat;

import se.dradedex.milenix.Msg;

/**
 * Formats byte counts for display, like "1.2 MB".
 */
public class DataSizeFormatter {
	private static final String[] UNITS = { "B", "KB", "MB", "GB", "TB", "PB" };

	private DataSizeFormatter() {
	}

	/**
	 * Like {@link #formatBytes(long)}.
	 */
	public static String format(long bytes) {
		return formatBytes(bytes);
	}

	/**
	 * The size in the largest unit (of 1024) that keeps it at 1 or more, with one decimal above
	 * bytes: "512 B", "1.2 MB".
	 */
	public static String formatBytes(long bytes) {
		double size = bytes;
		int unit = 0;
		while (Math.abs(size) >= 1024 && unit < UNITS.length - 1) {
			size /= 1024;
			unit++;
		}
		NumberFormat nf = NumberFormat.getNumberInstance();
		nf.setMaximumFractionDigits(unit == 0 ? 0 : 1);
		return nf.format(size) + " " + UNITS[unit];
	}

	/**
	 * The number with the locale's thousands separators: "1,234,567".
	 */
	public static String groupByThousands(long n) {
		return NumberFormat.getIntegerInstance().format(n);
	}

	/**
	 * The text of msgKey with both sizes formatted as its arguments.
	 */
	public static String formatXofY(String msgKey, long x, long y) {
		return Msg.get(msgKey, format(x), format(y));
	}
}
