package com.lv2000.rep2excel.core.model;

/** A page div of a positioned report: where it starts and ends in the file, and its top. */
public class DivPage {
	private long start;
	private long end;
	private int top;

	public void reset() {
		start = -1;
		end = -1;
		top = -1;
	}

	public long getStart() {
		return start;
	}

	public void setStart(long start) {
		this.start = start;
	}

	public long getEnd() {
		return end;
	}

	public void setEnd(long end) {
		this.end = end;
	}

	public int getTop() {
		return top;
	}

	public void setTop(int top) {
		this.top = top;
	}
}
