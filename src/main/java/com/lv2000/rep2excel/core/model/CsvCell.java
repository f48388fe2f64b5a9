package com.lv2000.rep2excel.core.model;

/** A cell of a CSV file: its text at a row and column. */
public class CsvCell {
	public int column;
	public int row;
	public int rowSpan;
	public int colSpan;
	private String text;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
