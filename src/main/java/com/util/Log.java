/*
 * Prints debug messages and stack traces, each prefixed with HEADER, to a replaceable stream, but
 * only while the debug flag is set.
 */
package com.util;

import java.io.PrintStream;

public class Log {
	public static final String HEADER = "DEBUG : ";

	/**
	 * Read once at class load from the system property debug; it is true only for the text true,
	 * in any case.
	 */
	public static boolean debug = Boolean.getBoolean("debug");
	private static PrintStream out = System.out;
	private static PrintStream err = System.err;

	public static void log(String arg) {
		if (debug) {
			out.print(HEADER);
			out.println(arg);
		}
	}

	public static void log(Throwable arg) {
		if (debug) {
			out.print(HEADER);
			arg.printStackTrace(out);
		}
	}

	public static void setOutput(PrintStream out) {
		Log.out = out;
	}

	public static void setErrOut(PrintStream err) {
		Log.err = err;
	}
}
