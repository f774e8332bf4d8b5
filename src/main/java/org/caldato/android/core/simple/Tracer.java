/*
 * Formats log text for the logging classes. appendMessages joins variadic message parts into one
 * line, rendering strings, dates, string arrays, byte arrays and exception chains, then escapes
 * control characters and collapses spaces. getOrigin finds the first caller outside this package
 * from a fresh stack trace. getClassification and appendNDC use that origin and an optional sender
 * to build a logger name and a thread|sender|method()#line prefix. getThrowables separates
 * exceptions from the other parameters.
 */
package org.caldato.android.core.simple;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Tracer {

	protected static final char SEPARATOR = '|';
	private static final String[] ASCII_PROXIES = { "NUL", "SOH", "STX", "ETX", "EOT", "ENQ", "ACK", "BEL", "BS", "HT",
			"LF", "VT", "FF", "CR", "SO", "SI", "DLE", "DC1", "DC2", "DC3", "DC4", "NAK", "SYN", "ETB", "CAN", "EM",
			"SUB", "ESC", "FS", "GS", "RS", "US" };
	/**
	 * SimpleDateFormat is not thread-safe, so appendMessages formats under a lock on this shared
	 * instance.
	 */
	private static final DateFormat DATE_FORMATTER = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS Z");

	/**
	 * Moves every Throwable out of params into a right-sized array and nulls their slots in the
	 * caller's array. For example, {"x", ex, 3} becomes {"x", null, 3} and returns {ex}.
	 */
	Throwable[] getThrowables(Object[] params) {
		Throwable[] throwables;
		Throwable[] tempThrowables = new Throwable[params.length];
		int index = 0;
		for (int i = 0; i < params.length; ++i) {
			if (params[i] != null && params[i] instanceof Throwable) {
				tempThrowables[index++] = (Throwable) params[i];
				params[i] = null;
			}
		}

		throwables = new Throwable[index];
		if (index > 0) {
			System.arraycopy(tempThrowables, 0, throwables, 0, index);
		}
		return throwables;
	}

	/**
	 * Skips frames until the first class whose name starts with this object's runtime package. It
	 * returns the class, method and line (or "native") of the first frame after leaving that
	 * package; all three stay null if no such frame exists.
	 */
	synchronized String[] getOrigin() {
		String[] origin = new String[3];
		try {
			throw new Exception();
		} catch (Exception e) {
			boolean foundBegin = false;
			String thisPackageName = getClass().getPackage().getName();
			for (StackTraceElement ste : e.getStackTrace()) {
				if (!foundBegin && ste.getClassName().startsWith(thisPackageName)) {
					foundBegin = true;
				}
				if (foundBegin && !ste.getClassName().startsWith(thisPackageName)) {
					origin[0] = ste.getClassName();
					origin[1] = ste.getMethodName();
					if (ste.isNativeMethod()) {
						origin[2] = "native";
					} else {
						origin[2] = String.valueOf(ste.getLineNumber());
					}
					break;
				}
			}
		}
		return origin;
	}

	/**
	 * A Class sender gives its name, a String is used as is, and any other object gives its class
	 * name. With no sender, the origin class is used, or else "root".
	 */
	String getClassification(Object sender, String[] origin) {
		String logger = "root";
		if (sender == null) {
			if (origin != null && origin.length > 0 && origin[0] != null) {
				logger = origin[0];
			}
		} else {
			if (sender instanceof Class<?>) {
				logger = ((Class<?>) sender).getName();
			} else if (sender instanceof String) {
				logger = (String) sender;
			} else {
				logger = sender.getClass().getName();
			}
		}
		return logger;
	}

	void appendNDC(StringBuilder ot, Object sender, String[] origin) {
		if (origin != null) {
			ot.append(Thread.currentThread().getName());
			ot.append('@');
			ot.append(Integer.toHexString(Thread.currentThread().hashCode()));
			ot.append(SEPARATOR);

			if (sender == null) {
				if (origin[0] != null) {
					ot.append(origin[0]);
				} else {
					ot.append('-');
				}
			} else if (sender instanceof String) {
				ot.append(sender);
			} else if (sender instanceof Class<?>) {
				ot.append(sender.toString());
			} else {
				ot.append(sender.getClass().getName()).append('@').append(Integer.toHexString(sender.hashCode()));
			}
			ot.append(SEPARATOR);
			if (origin[0] != null) {
				ot.append(origin[1]).append("()#").append(origin[2]);
			} else {
				ot.append('-');
			}
		}
	}

	/**
	 * Appends the non-null parts, using a space when a String follows a string, date or
	 * string-array part, and '|' otherwise; ("a", "b", 5) gives "a b|5". Empty strings and empty
	 * string arrays add nothing and reset the first-part flag, so no stray separator follows.
	 * Afterwards the whole builder, including text already in it, is rewritten.
	 */
	void appendMessages(StringBuilder ot, Object[] messages) {
		boolean lastString = false;
		boolean firstPassed = false;
		if (messages != null) {
			for (int i = 0; i < messages.length; ++i) {
				if (messages[i] != null) {
					// delimiter
					if (firstPassed) {
						if (lastString && messages[i] instanceof String) {
							ot.append(' ');
						} else {
							ot.append(SEPARATOR);
						}
					} else {
						firstPassed = true;
					}
					if (messages[i] instanceof String || messages[i] instanceof Calendar
							|| messages[i] instanceof Date) {
						String s;
						if (messages[i] instanceof String) {
							s = ((String) messages[i]).trim();
						} else {
							Date d;
							if (messages[i] instanceof Calendar) {
								d = ((Calendar) messages[i]).getTime();
							} else {
								d = (Date) messages[i];
							}
							synchronized (DATE_FORMATTER) {
								s = DATE_FORMATTER.format(d);
							}
						}

						if (s.length() > 0) {
							ot.append(s);
							lastString = true;
						} else {
							firstPassed = false;
						}
					} else if (messages[i] instanceof String[]) {
						String[] ss = (String[]) messages[i];
						boolean someAdded = false;
						if (ss.length > 0) {
							for (String s : ss) {
								s = s == null ? "" : s.trim();
								if (s.length() > 0) {
									ot.append(s.trim()).append(' ');
									someAdded = true;
								}
							}
						}
						if (someAdded) {
							lastString = true;
							ot.setLength(ot.length() - 1);
						} else {
							firstPassed = false;
						}
					} else if (messages[i] instanceof byte[]) {
						byte b[] = (byte[]) messages[i];
						if (b.length > 0) {
							for (int j = 0; j < b.length; ++j) {
								// Adds 0x100 to negative bytes to get 0..255, printed as two hex
								// digits, so {10, -1} gives "0a ff".
								String s = Integer.toHexString((b[j] < 0) ? b[j] + 0x100 : b[j]);
								if (s.length() == 1) {
									ot.append('0');
								}
								ot.append(s).append(' ');
							}
							ot.setLength(ot.length() - 1);
						}
						lastString = false;
					} else if (messages[i] instanceof Throwable) {
						Throwable e = (Throwable) messages[i];
						int deep = 0;
						while (e != null) {
							ot.append(' ').append(e.toString()).append(':');
							StackTraceElement[] stes = e.getStackTrace();
							// Prints at most 5 frames for the top exception, then one fewer for
							// each cause: 5, 4, 3 and so on. After five levels, a remaining cause
							// is shown as "...".
							int top = Math.min(5 - deep++, stes.length);
							for (int j = 0; j < top; j++) {
								ot.append(stes[j].getClassName()).append('.');
								ot.append(stes[j].getMethodName()).append("()#");
								if (stes[j].isNativeMethod()) {
									ot.append("native");
								} else {
									ot.append(stes[j].getLineNumber());
								}
								ot.append(';');
							}
							// Drops the trailing ';', or the ':' if no frame was printed.
							ot.setLength(ot.length() - 1);
							e = e.getCause();
							if (e != null) {
								ot.append("==");
							}
							if (deep == 5) {
								if (e != null) {
									ot.append("...");
								}
								break;
							}
						}
						lastString = false;
					} else {
						ot.append(messages[i].toString());
						lastString = false;
					}
				}
			}
		}
		StringBuilder buff = new StringBuilder();
		char last = 0;
		for (int i = 0; i < ot.length(); ++i) {
			char c = ot.charAt(i);
			// Characters below space are shown by name in angle brackets, and runs of spaces
			// become one space.
			if (c < ' ') {
				buff.append('<').append(ASCII_PROXIES[c]).append('>');
			} else if (c == ' ') {
				if (last != ' ') {
					buff.append(c);
				}
			} else {
				buff.append(c);
			}
			last = c;
		}
		ot.replace(0, ot.length(), buff.toString());
	}

}
