package com.lv2000.rep2excel.core.model;

/** Size and alternative text of an img tag. */
public class ImageInfo {
	public int width;
	public int height;
	public String text;
}
