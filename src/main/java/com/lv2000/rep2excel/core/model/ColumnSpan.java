package com.lv2000.rep2excel.core.model;

/**
 * A column of a table row: its width and where it starts. The start is first the offset in width
 * units, which also serves as the column's index until the parser renumbers it to a grid position.
 */
public class ColumnSpan {
	private int width;
	private int start;

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setOffset(int offset) {
		this.start = offset;
	}

	public int getIndex() {
		return start;
	}

	public void setIndex(int index) {
		this.start = index;
	}

	public int getStart() {
		return start;
	}

	public void setStart(int start) {
		this.start = start;
	}
}
