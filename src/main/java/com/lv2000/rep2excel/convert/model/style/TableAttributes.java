package com.lv2000.rep2excel.convert.model.style;

/** Attributes read from a table tag. */
public class TableAttributes {
	private int width;

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}
}
