package com.lv2000.rep2excel.convert.model.type;

/** Horizontal or vertical alignment of a cell; undefined when the report gives none. */
public enum Alignment {
	undefined, left, center, right;

	/** Parses an align value case-insensitively; an unknown or missing value is undefined. */
	public static Alignment parse(String value) {
		if (null != value) {
			for (Alignment a : values()) {
				if (a.name().equalsIgnoreCase(value.trim())) {
					return a;
				}
			}
		}
		return undefined;
	}
}
