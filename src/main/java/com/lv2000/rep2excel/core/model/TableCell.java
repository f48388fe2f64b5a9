/*
 * Holds the td currently being read, one object reused for each cell. reset() restores the
 * defaults and returns this so the call can be chained, and the constructor calls it so a new cell
 * starts the same way. The text, size, span, type, image and font fields are public for direct
 * writes; alignments, background and style index go through accessors.
 */
package com.lv2000.rep2excel.core.model;

import com.lv2000.rep2excel.convert.model.type.Alignment;
import com.lv2000.rep2excel.convert.model.type.CellType;
import com.lv2000.rep2excel.core.model.font.FontStyle;

/** A td being parsed: its text, size, spans, font, colours and style index; -1 means not given. */
public class TableCell {
	public String text;
	public int textLength;
	public int width;
	public int height;
	public int rowSpan;
	public int colSpan;
	public CellType cellType;
	public ImageInfo image;
	public FontStyle font;
	private Alignment alignment;
	private Alignment verticalAlignment;
	private int backgroundColor;
	private int styleIndex;

	public TableCell() {
		reset();
	}

	public TableCell reset() {
		text = null;
		textLength = 0;
		// -1 marks a width not given, while height starts at 0 and both spans at 1.
		width = -1;
		height = 0;
		rowSpan = 1;
		colSpan = 1;
		cellType = CellType.text;
		image = null;
		// A fresh FontStyle rather than resetting the old one, so anything still holding the
		// previous cell's font does not see it cleared.
		font = new FontStyle();
		alignment = Alignment.undefined;
		verticalAlignment = Alignment.undefined;
		backgroundColor = -1;
		styleIndex = -1;
		return this;
	}

	/** Recomputes the text length after the text was replaced, as by an image's text. */
	public void updateSize() {
		// textLength is cached, so it goes stale if text changes without this call; null text
		// counts as 0.
		textLength = null == text ? 0 : text.length();
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getRowSpan() {
		return rowSpan;
	}

	public void setRowSpan(int rowSpan) {
		this.rowSpan = rowSpan;
	}

	public int getColSpan() {
		return colSpan;
	}

	public void setColSpan(int colSpan) {
		this.colSpan = colSpan;
	}

	public Alignment getAlignment() {
		return alignment;
	}

	public void setAlignment(Alignment alignment) {
		this.alignment = alignment;
	}

	public Alignment getVerticalAlignment() {
		return verticalAlignment;
	}

	public void setVerticalAlignment(Alignment alignment) {
		this.verticalAlignment = alignment;
	}

	public int getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(int color) {
		this.backgroundColor = color;
	}

	public int getStyleIndex() {
		return styleIndex;
	}

	public void setStyle(int styleIndex) {
		this.styleIndex = styleIndex;
	}
}
