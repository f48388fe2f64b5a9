package com.lv2000.rep2excel.core.model.layout;

/** Marks a grid slot covered by a spanning cell: the row and position of that cell's anchor. */
public class MergeRegion {
	public final int row;
	public final int position;

	public MergeRegion(int row, int position) {
		this.row = row;
		this.position = position;
	}
}
