package com.lv2000.rep2excel.core.model;

/** What a style attribute gives: hidden, and top and left in tenths of a pixel (-1 when not given). */
public class ElementStyle {
	private boolean hidden;
	private int top;
	private int left;

	public ElementStyle reset() {
		hidden = false;
		top = -1;
		left = -1;
		return this;
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public int getTop() {
		return top;
	}

	public void setTop(int top) {
		this.top = top;
	}

	public int getLeft() {
		return left;
	}

	public void setLeft(int left) {
		this.left = left;
	}
}
