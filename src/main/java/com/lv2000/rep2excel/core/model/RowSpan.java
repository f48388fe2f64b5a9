package com.lv2000.rep2excel.core.model;

/** A sheet row: the table (page) it comes from and its height, 0 for a row that holds no cell. */
public class RowSpan {
	private int row;
	private int height;

	public int getRow() {
		return row;
	}

	public void setRow(int row) {
		this.row = row;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}
}
