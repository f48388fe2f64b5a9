/*
 * Holds the style values of a cell or css class as plain fields with getters and setters; nothing
 * here checks or converts them, so each reader must know a value's unit and default.
 */
package com.lv2000.rep2excel.convert.model;

import com.lv2000.rep2excel.convert.model.type.Alignment;

/** A cell style: font data interned by the table parser, or what a css class gives. */
public class CellStyle {
	private int styleFlags;
	/**
	 * Starts at -1, as when no size is given.
	 */
	private int fontSize = -1;
	/**
	 * The three alignments start as undefined rather than left, so an unset value can be told
	 * apart from a set one.
	 */
	private Alignment alignment = Alignment.undefined;
	/**
	 * Kept as the text it was given, unlike the background colour, which is an int.
	 */
	private String fontColor;
	private String faceName;
	/**
	 * width and widthPercent both start at 0 and are set separately.
	 */
	private int width;
	private int widthPercent;
	/** -1 means no background colour. */
	private int backgroundColor = -1;
	private Alignment verticalAlignment = Alignment.undefined;
	private Alignment textAlign = Alignment.undefined;

	public int getStyleFlags() {
		return styleFlags;
	}

	public void setStyleFlags(int flags) {
		this.styleFlags = flags;
	}

	public int getFontSize() {
		return fontSize;
	}

	public void setFontSize(int size) {
		this.fontSize = size;
	}

	public Alignment getAlignment() {
		return alignment;
	}

	public void setAlignment(Alignment alignment) {
		this.alignment = alignment;
	}

	public String getFontColor() {
		return fontColor;
	}

	public void setFontColor(String color) {
		this.fontColor = color;
	}

	public String getFaceName() {
		return faceName;
	}

	public void setFaceName(String faceName) {
		this.faceName = faceName;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getWidthPercent() {
		return widthPercent;
	}

	public void setWidthPercent(int widthPercent) {
		this.widthPercent = widthPercent;
	}

	public int getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public Alignment getVerticalAlignment() {
		return verticalAlignment;
	}

	public void setVerticalAlignment(Alignment verticalAlignment) {
		this.verticalAlignment = verticalAlignment;
	}

	public Alignment getTextAlign() {
		return textAlign;
	}

	public void setTextAlign(Alignment textAlign) {
		this.textAlign = textAlign;
	}
}
