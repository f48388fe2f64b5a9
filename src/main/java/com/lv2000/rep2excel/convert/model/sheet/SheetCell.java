package com.lv2000.rep2excel.convert.model.sheet;

import com.lv2000.rep2excel.convert.model.type.CellType;
import com.lv2000.rep2excel.core.model.layout.CellLayout;

/** A cell of the output sheet: its text, kind, spans and the layout it was made from. */
public class SheetCell implements Cloneable {
	private String value;
	private CellType cellType = CellType.text;
	private int rowSpan = 1;
	/** Sheet columns the cell covers. */
	public int colSpan = 1;
	/** Font, colours and alignment of the cell; null for a cell with no style. */
	public CellLayout layout;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public CellType getCellType() {
		return cellType;
	}

	public void setCellType(CellType cellType) {
		this.cellType = cellType;
	}

	public int getRowSpan() {
		return rowSpan;
	}

	public void setRowSpan(int rowSpan) {
		this.rowSpan = rowSpan;
	}

	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
