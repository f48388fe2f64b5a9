package com.lv2000.rep2excel.core.model;

import com.lv2000.rep2excel.convert.model.sheet.SheetCell;

import java.util.ArrayList;

/** The cells of one sheet: a list of CSV cells, or a grid of sheet cells by column and row. */
public class SheetData {
	public int columnCount;
	public int rowCount;
	public ArrayList<CsvCell> cells;
	private SheetCell[][] grid;

	public SheetData() {
	}

	public SheetData(int columnCount, int rowCount) {
		this.columnCount = columnCount;
		this.rowCount = rowCount;
		this.grid = new SheetCell[columnCount][rowCount];
	}

	public SheetCell getCell(int column, int row) {
		return grid[column][row];
	}

	public void setCell(int column, int row, SheetCell cell) {
		grid[column][row] = cell;
	}
}
