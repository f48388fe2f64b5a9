package com.lv2000.rep2excel.core;

/** Byte tests for HTML text, and the clock in minutes. */
public class HtmlCharUtil {
	/** The current time in minutes since 1970. */
	public static long getTimer() {
		return System.currentTimeMillis() / 60000L;
	}

	public static boolean isWhitespace(byte b) {
		return b == ' ' || b == '\t' || b == '\r' || b == '\n' || b == '\f';
	}

	public static boolean isOneOf(byte b, char c1, char c2, char c3) {
		return b == c1 || b == c2 || b == c3;
	}
}
