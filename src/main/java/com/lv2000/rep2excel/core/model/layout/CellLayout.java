/*
 * Describes one cell after it is placed on the grid, set field by field through setters. The
 * defaults match an ordinary cell: spans of 1, no background (-1), undefined alignments and text
 * type. Unlike TableCell it keeps no cached length: getTextLength counts the text on each call, so
 * it never goes stale when the text is replaced.
 */
package com.lv2000.rep2excel.core.model.layout;

import com.lv2000.rep2excel.convert.model.type.Alignment;
import com.lv2000.rep2excel.convert.model.type.CellAnchor;
import com.lv2000.rep2excel.convert.model.type.CellType;
import com.lv2000.rep2excel.core.model.ImageInfo;
import com.lv2000.rep2excel.core.model.font.FontStyle;

/** A cell placed on the grid: its text, font, colours, alignment, spans, size and image. */
public class CellLayout {
	private CellAnchor anchor;
	private FontStyle font;
	private String text;
	private boolean styleMatched;
	/** -1 means no background colour. */
	private int backgroundColor = -1;
	private int colSpan = 1;
	private int rowSpan = 1;
	private Alignment alignment = Alignment.undefined;
	private Alignment verticalAlignment = Alignment.undefined;
	private CellType cellType = CellType.text;
	private int width;
	private int height;
	private ImageInfo image;

	public void setAnchor(CellAnchor anchor) {
		this.anchor = anchor;
	}

	public FontStyle getFont() {
		return font;
	}

	/** Keeps a copy, since the parser resets its font for the next cell. */
	public void setFont(FontStyle font) {
		// A null font stays null. Otherwise the copy is taken here, so the caller may reset its
		// own FontStyle right after this call without changing this cell.
		this.font = null == font ? null : font.copy();
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public int getTextLength() {
		// Null text counts as 0, so callers need no null check of their own.
		return null == text ? 0 : text.length();
	}

	public void setStyleMatched(boolean matched) {
		this.styleMatched = matched;
	}

	public int getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(int color) {
		this.backgroundColor = color;
	}

	public int getColSpan() {
		return colSpan;
	}

	public void setColSpan(int colSpan) {
		this.colSpan = colSpan;
	}

	public int getRowSpan() {
		return rowSpan;
	}

	public void setRowSpan(int rowSpan) {
		this.rowSpan = rowSpan;
	}

	public Alignment getAlignment() {
		return alignment;
	}

	public void setAlignment(Alignment alignment) {
		this.alignment = alignment;
	}

	public void setVerticalAlignment(Alignment alignment) {
		this.verticalAlignment = alignment;
	}

	public CellType getCellType() {
		return cellType;
	}

	public void setCellType(CellType cellType) {
		this.cellType = cellType;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public void setImage(ImageInfo image) {
		this.image = image;
	}
}
