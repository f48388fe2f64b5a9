package com.lv2000.rep2excel.core.model;

/** A page of the report: its start and length in the file, and its line count for div reports. */
public class PageRange {
	private long start;
	private int length;
	private int lineCount;

	public long getStart() {
		return start;
	}

	public void setStart(long start) {
		this.start = start;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public int getLineCount() {
		return lineCount;
	}

	public void setLineCount(int lineCount) {
		this.lineCount = lineCount;
	}
}
