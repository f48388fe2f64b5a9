package com.lv2000.rep2excel.admin.charset;

/** A charset of the JVM as the charset page lists it. */
public class CharsetEntry {
	private final String name;
	private final String description;
	private final boolean displayed;

	public CharsetEntry(String name, String description, boolean displayed) {
		this.name = name;
		this.description = description;
		this.displayed = displayed;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public boolean isDisplayed() {
		return displayed;
	}
}
