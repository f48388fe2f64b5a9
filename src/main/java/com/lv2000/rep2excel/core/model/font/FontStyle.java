package com.lv2000.rep2excel.core.model.font;

import com.lv2000.rep2excel.convert.model.type.Alignment;

/** The font of the text being parsed: face index, colour, size in pt and style flags; -1 when unset. */
public class FontStyle {
	public static final int BOLD = 1;

	private int faceIndex = -1;
	private int color = -1;
	private int fontSize = -1;
	private int styleFlags;
	private Alignment alignment = Alignment.undefined;

	public void reset() {
		faceIndex = -1;
		color = -1;
		fontSize = -1;
		styleFlags = 0;
		alignment = Alignment.undefined;
	}

	/** A copy that keeps these values when this one is reset for the next cell. */
	public FontStyle copy() {
		FontStyle f = new FontStyle();
		f.faceIndex = faceIndex;
		f.color = color;
		f.fontSize = fontSize;
		f.styleFlags = styleFlags;
		f.alignment = alignment;
		return f;
	}

	public int getFaceIndex() {
		return faceIndex;
	}

	public void setFaceIndex(int faceIndex) {
		this.faceIndex = faceIndex;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public int getFontSize() {
		return fontSize;
	}

	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
	}

	public int getStyleFlags() {
		return styleFlags;
	}

	public Alignment getAlignment() {
		return alignment;
	}

	public void setBold(boolean bold) {
		styleFlags = bold ? styleFlags | BOLD : styleFlags & ~BOLD;
	}

	public boolean isBold() {
		return (styleFlags & BOLD) != 0;
	}
}
