package com.lv2000.rep2excel.core.model;

/** One attribute of a tag, as positions in the file: name start and length, value start and length. */
public class AttributeToken {
	private long nameStart;
	private int nameLength;
	private long valueStart;
	private int valueLength;

	public long getNameStart() {
		return nameStart;
	}

	public void setNameStart(long nameStart) {
		this.nameStart = nameStart;
	}

	public int getNameLength() {
		return nameLength;
	}

	public void setNameLength(int nameLength) {
		this.nameLength = nameLength;
	}

	public long getValueStart() {
		return valueStart;
	}

	public void setValueStart(long valueStart) {
		this.valueStart = valueStart;
	}

	public int getValueLength() {
		return valueLength;
	}

	public void setValueLength(int valueLength) {
		this.valueLength = valueLength;
	}
}
