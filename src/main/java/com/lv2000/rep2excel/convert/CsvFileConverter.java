/*
 * Turns the whole file into one sheet: it splits the file into lines and each line into
 * comma-separated cells, with no quote handling. The sheet is added as page 0 to resultBuilder.
 * Output is opened for a single page, whatever page ranges are passed in.
 */
package com.lv2000.rep2excel.convert;

import com.lv2000.rep2excel.core.model.output.OutputFileFormat;
import com.lv2000.rep2excel.core.model.ConvertOptions;
import com.lv2000.rep2excel.core.model.CsvCell;
import com.lv2000.rep2excel.core.model.PageRange;
import com.lv2000.rep2excel.core.model.SheetData;
import com.lv2000.rep2excel.core.HtmlCursor;
import com.lv2000.rep2excel.util.hfb.Hfb;

import java.util.ArrayList;

public class CsvFileConverter extends AbstractFileParser {

	public CsvFileConverter(String dumpDir, String sourcePath,
			boolean breakOnNewline, String cookie, boolean remoteDebug) {
		super(dumpDir, sourcePath, breakOnNewline, cookie, remoteDebug);
	}

	@Override
	public Object convert(ConvertOptions options, ArrayList<PageRange> pages,

			HtmlCursor cursor, Hfb file, String targetFile) throws Exception {
		// getting arguments
		this.cursor = cursor;

		OutputFileFormat format = options.getOutputFormat();

		pageBreak = options.isPageBreak();
		this.file = file;
		filePath = options.getFilePath();
		sheetName = options.getSheetName();
		headerRows = options.getHeaderRows();
		scale = options.getScale();
		autoFit = options.getAutoFit();
		wrapText = options.getWrapText();
		indent = options.getIndent();
		title = options.getTitle();
		this.format = options.getFormat();

		this.initOutput(format, 1, targetFile);

		int pageIndex = 0;

		ArrayList<SheetData> vSheets = new ArrayList<SheetData>();
		long fsize = file.getFileLength_Long();

		// split the file into trimmed, non-empty lines
		long mark = 0;
		ArrayList<String> rows = new ArrayList<String>();
		// Consecutive newlines add no row, but a line of only spaces, or one ending in a carriage
		// return, is trimmed and kept, even if nothing remains. Text after the last newline
		// becomes the final row.
		for (long i = 0; i < fsize; i++) {
			if (file.byteAt(i) == (int) '\n') {
				if (mark < i) {
					String str = file.getString(mark, (int) (i - mark)).trim();
					rows.add(str);
				}
				mark = i + 1;
			}
		}
		if (mark < fsize) {
			rows.add(file.getString(mark, (int) (fsize - mark)).trim());
		}
		int r = 0;
		int maxCol = 0;
		ArrayList<CsvCell> cells = new ArrayList<CsvCell>();
		for (String item : rows) {
			// split drops trailing empty fields, so "a,b,," gives 2 cells while an empty line
			// gives 1 empty cell. columnCount is the widest row's field count.
			String[] items = item.split(",");

			int i = 0;
			for (String cellText : items) {
				CsvCell cell = new CsvCell();
				cell.column = i++;
				cell.row = r;
				cell.setText(cellText);
				cell.rowSpan = 1;
				cell.colSpan = 1;
				cells.add(cell);
			}
			if (items.length > maxCol)
				maxCol = items.length;
			r++;
		}
		SheetData sheet = new SheetData();
		sheet.columnCount = maxCol;
		sheet.cells = cells;
		sheet.rowCount = rows.size();

		vSheets.add(sheet);
		resultBuilder.addPage(pageIndex, vSheets);
		
		return resultBuilder.build();
	}
	
}
