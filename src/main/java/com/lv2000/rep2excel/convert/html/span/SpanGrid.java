package com.lv2000.rep2excel.convert.html.span;

import com.lv2000.rep2excel.core.model.layout.CellLayout;
import com.lv2000.rep2excel.core.model.layout.MergeRegion;

import java.util.ArrayList;

/**
 * The slots of a table by column (the grid position) and row. A slot is free, occupied, or holds
 * the layout of the cell anchored there or the merge region of the spanning cell that covers it.
 * Rows grow as they are used.
 */
public class SpanGrid {
	private static final Object OCCUPIED = new Object();
	private static final CellLayout EMPTY = new CellLayout();

	private final ArrayList<Object[]> rows = new ArrayList<Object[]>();
	private int columnCount;

	public boolean isOccupied(int column, int row) {
		return null != get(column, row);
	}

	public void occupy(int column, int row) {
		set(column, row, OCCUPIED);
	}

	public void reset() {
		rows.clear();
		columnCount = 0;
	}

	public void setColumnCount(int count) {
		columnCount = count;
	}

	/** The number of columns, set by setColumnCount. */
	public int getColumnCount() {
		return columnCount;
	}

	/** The number of rows that hold a slot. */
	public int getUsedRows() {
		return rows.size();
	}

	public void put(int column, int row, CellLayout layout) {
		set(column, row, layout);
	}

	public void put(int column, int row, MergeRegion region) {
		set(column, row, region);
	}

	/** What the slot holds: a CellLayout, a MergeRegion, or null when free. */
	public Object get(int column, int row) {
		if (row < 0 || row >= rows.size() || column < 0 || column >= rows.get(row).length) {
			return null;
		}
		return rows.get(row)[column];
	}

	/**
	 * The layout at the row and column: the cell anchored there, the anchor of a cell that covers
	 * it, or an empty layout for a free slot.
	 */
	public CellLayout cellAt(int row, int column) {
		Object o = get(column, row);
		if (o instanceof MergeRegion) {
			o = get(((MergeRegion) o).position, ((MergeRegion) o).row);
		}
		return o instanceof CellLayout ? (CellLayout) o : EMPTY;
	}

	private void set(int column, int row, Object value) {
		while (rows.size() <= row) {
			rows.add(new Object[Math.max(columnCount, 1)]);
		}
		Object[] r = rows.get(row);
		if (column >= r.length) {
			r = java.util.Arrays.copyOf(r, column + 1);
			rows.set(row, r);
		}
		r[column] = value;
	}
}
