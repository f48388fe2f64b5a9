/*
 * Records where a div's marker and style attributes lie in the file, as start and length pairs.
 * reset() marks both absent (start -1, length 0) and returns this, so a reused object can be
 * cleared and passed on in one expression.
 */
package com.lv2000.rep2excel.core.model.attr;

/** Positions in the file of a div's marker and style attributes; -1 when absent. */
public class DivAttrs {
	private long markerStart;
	private int markerLength;
	private long styleStart;
	private int styleLength;

	public DivAttrs reset() {
		markerStart = -1;
		markerLength = 0;
		styleStart = -1;
		styleLength = 0;
		return this;
	}

	public long getMarkerStart() {
		return markerStart;
	}

	public void setMarkerStart(long start) {
		this.markerStart = start;
	}

	public void setMarkerLength(int length) {
		this.markerLength = length;
	}

	public long getStyleStart() {
		return styleStart;
	}

	public void setStyleStart(long start) {
		this.styleStart = start;
	}

	public int getStyleLength() {
		return styleLength;
	}

	public void setStyleLength(int length) {
		this.styleLength = length;
	}
}
