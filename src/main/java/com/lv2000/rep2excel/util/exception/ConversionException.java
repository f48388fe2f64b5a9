package com.lv2000.rep2excel.util.exception;

/** A report that can not be converted; the converter answers it with the debug zip. */
public class ConversionException extends Exception {
	private static final long serialVersionUID = 1L;

	public ConversionException(String message) {
		super(message);
	}
}
