/*
 * Collects the pages of one report into a single sheet and returns the result. The constructor
 * makes the workbook and the sheet. Each addPage call writes its rows from nextRow and then moves
 * nextRow past them, so pages stack in call order. build runs finish if it has not run yet, then
 * returns the workbook or dumps the sheet to an XML or CSV file. All pages share the per-column
 * widths and the style cache.
 */
package com.lv2000.rep2excel.convert;

import com.lv2000.rep2excel.convert.model.sheet.SheetCell;
import com.lv2000.rep2excel.convert.model.type.Alignment;
import com.lv2000.rep2excel.convert.model.type.CellType;
import com.lv2000.rep2excel.core.model.ColumnSpan;
import com.lv2000.rep2excel.core.model.CsvCell;
import com.lv2000.rep2excel.core.model.SheetData;
import com.lv2000.rep2excel.core.model.font.FontStyle;
import com.lv2000.rep2excel.core.model.layout.CellLayout;
import com.lv2000.rep2excel.core.model.output.OutputFileFormat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Writes the pages that a parser hands it into one sheet of a workbook: the text of each cell in
 * its row and column, merged regions for spans, column widths, fonts and background colours, and
 * page breaks. build gives the workbook (HSSF for auto and excel, XSSF for excel2007), or the path
 * of the file it wrote: an XML spreadsheet for xml, comma-separated text for delimited.
 */
public class ResultBuilder {
	private final AbstractFileParser parser;
	private final OutputFileFormat format;
	private final String targetFile;
	private final Workbook workbook;
	private final Sheet sheet;
	/**
	 * Styles keyed by their font, colour and alignment values, so cells that look alike share one
	 * workbook style rather than each cell getting its own.
	 */
	private final Map<String, CellStyle> styles = new HashMap<String, CellStyle>();
	/**
	 * The largest width each column has had over all pages, by column index; a column is widened
	 * but never narrowed.
	 */
	private final ArrayList<Integer> reportWidths = new ArrayList<Integer>();
	/**
	 * Sheet row where the next page starts, zero before the first page.
	 */
	private int nextRow;
	private boolean finished;

	public ResultBuilder(AbstractFileParser parser, OutputFileFormat format, String targetFile) {
		this.parser = parser;
		// A null format counts as auto, which gives an HSSF workbook as excel does; only excel2007
		// gives XSSF.
		this.format = null == format ? OutputFileFormat.auto : format;
		this.targetFile = targetFile;
		this.workbook = this.format == OutputFileFormat.excel2007 ? new XSSFWorkbook() : new HSSFWorkbook();
		String name = null == parser.sheetName || parser.sheetName.trim().isEmpty() ? "Sheet1" : parser.sheetName;
		// A missing or blank name becomes Sheet1; POI's safe name replaces characters a sheet name
		// may not hold and cuts it to 31 characters.
		this.sheet = workbook.createSheet(WorkbookUtil.createSafeSheetName(name));
	}

	/**
	 * Adds a batch below the rows written so far: CSV sheets (a list of SheetData), or the parser's
	 * sheet with its columns (a list of ColumnSpan).
	 */
	public void addPage(int pageIndex, ArrayList<?> pageData) throws Exception {
		// The first element decides the kind of batch; an empty list takes the column path, where
		// nothing is widened and only the parser's sheet is written.
		if (!pageData.isEmpty() && pageData.get(0) instanceof SheetData) {
			for (Object o : pageData) {
				SheetData data = (SheetData) o;
				for (CsvCell c : data.cells) {
					// CSV cells are placed from the batch start: with nextRow 40, a cell at row 2,
					// column 3 lands in sheet row 42.
					cell(nextRow + c.row, c.column).setCellValue(c.getText());
				}
				nextRow += data.rowCount;
			}
			return;
		}
		SheetData data = parser.sheet;
		for (int c = 0; c < pageData.size(); c++) {
			int width = ((ColumnSpan) pageData.get(c)).getWidth();
			// The first page that reaches a column records its width, even zero, as the starting
			// value.
			if (c >= reportWidths.size()) {
				reportWidths.add(width);
			}
			if (width > 0 && width >= reportWidths.get(c)) {
				reportWidths.set(c, width);
				// The width divided by 7, plus one, gives characters, in POI's 1/256-character
				// units, capped at 255 characters: width 70 gives 2560+256 = 2816, eleven
				// characters.
				sheet.setColumnWidth(c, Math.min(255 * 256, width * 256 / 7 + 256));
			}
		}
		for (int r = 0; r < data.rowCount; r++) {
			for (int c = 0; c < data.columnCount; c++) {
				SheetCell sc = data.getCell(c, r);
				// Null slots, space-hold copies of row-spanning cells, and slots with neither text
				// nor layout get no sheet cell.
				if (null == sc || sc.getCellType() == CellType.spaceHold || (null == sc.getValue() && null == sc.layout)) {
					continue;
				}
				Cell cell = cell(nextRow + r, c);
				if (null != sc.getValue()) {
					cell.setCellValue(sc.getValue());
				}
				if (null != sc.layout) {
					cell.setCellStyle(style(sc.layout));
				}
				if (sc.getRowSpan() > 1 || sc.colSpan > 1) {
					// With nextRow 10, r 2, rowSpan 3, colSpan 2 at c 1, this merges rows 12 to 14
					// and columns 1 to 2.
					sheet.addMergedRegion(new CellRangeAddress(nextRow + r, nextRow + r + sc.getRowSpan() - 1, c, c + sc.colSpan - 1));
				}
			}
		}
		// Break rows are offsets within the page, shifted by its start row; negative results are
		// skipped.
		for (int row : parser.pageBreakRows) {
			if (nextRow + row >= 0) {
				sheet.setRowBreak(nextRow + row);
			}
		}
		nextRow += data.rowCount;
	}

	/** Fits the column widths to their text as the auto fit option says: yes for all, auto where the report gave none. */
	public void finish() throws Exception {
		// Set first, so build skips finish even when auto fit is off.
		finished = true;
		if (!"yes".equals(parser.autoFit) && !"auto".equals(parser.autoFit)) {
			return;
		}
		int columns = 0;
		for (Row row : sheet) {
			// getLastCellNum is one past the last cell, or -1 for an empty row, so columns ends as
			// the width of the widest row.
			columns = Math.max(columns, row.getLastCellNum());
		}
		for (int c = 0; c < columns; c++) {
			if ("yes".equals(parser.autoFit) || c >= reportWidths.size() || reportWidths.get(c) <= 0) {
				// The true flag makes sizing count merged cells; under auto, columns the report
				// gave a positive width keep that width.
				sheet.autoSizeColumn(c, true);
			}
		}
	}

	public Object build() throws Exception {
		if (!finished) {
			finish();
		}
		// auto, excel and excel2007 return the workbook itself, which is not closed here.
		if (format != OutputFileFormat.xml && format != OutputFileFormat.delimited) {
			return workbook;
		}
		boolean xml = format == OutputFileFormat.xml;
		File out = null != targetFile ? new File(targetFile)
				: File.createTempFile("r2e-out-", xml ? ".xml" : ".csv", new File(parser.dumpDir));
		DataFormatter formatter = new DataFormatter();
		try (Writer w = new OutputStreamWriter(new FileOutputStream(out), StandardCharsets.UTF_8)) {
			if (xml) {
				w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<?mso-application progid=\"Excel.Sheet\"?>\n"
						+ "<Workbook xmlns=\"urn:schemas-microsoft-com:office:spreadsheet\" "
						+ "xmlns:ss=\"urn:schemas-microsoft-com:office:spreadsheet\">\n<Worksheet ss:Name=\""
						+ xmlText(sheet.getSheetName()) + "\">\n<Table>\n");
			}
			for (int r = 0; r <= sheet.getLastRowNum(); r++) {
				Row row = sheet.getRow(r);
				// A missing row still writes an empty Row or an empty line, so row positions match
				// the sheet.
				int cells = null == row ? 0 : Math.max(0, row.getLastCellNum());
				w.write(xml ? "<Row>" : "");
				for (int c = 0; c < cells; c++) {
					String text = null == row.getCell(c) ? "" : formatter.formatCellValue(row.getCell(c));
					if (xml) {
						w.write("<Cell ss:Index=\"" + (c + 1) + "\"><Data ss:Type=\"String\">" + xmlText(text) + "</Data></Cell>");
					} else {
						w.write((c > 0 ? "," : "") + csvText(text));
					}
				}
				w.write(xml ? "</Row>\n" : "\r\n");
			}
			if (xml) {
				w.write("</Table>\n</Worksheet>\n</Workbook>\n");
			}
		}
		// The workbook is closed only on this path, because the caller gets just the file path.
		workbook.close();
		return out.getPath();
	}

	private Cell cell(int r, int c) {
		Row row = sheet.getRow(r);
		if (null == row) {
			row = sheet.createRow(r);
		}
		Cell cell = row.getCell(c);
		return null == cell ? row.createCell(c) : cell;
	}

	/** The workbook style of a layout's font, background colour and alignment, made once per kind. */
	private CellStyle style(CellLayout layout) {
		FontStyle f = layout.getFont();
		String face = null;
		// Face names come only from an HTML table parser's list, indexed by the font's face index;
		// other parsers keep the default font.
		if (null != f && f.getFaceIndex() >= 0 && parser instanceof HtmlTableParser) {
			face = ((HtmlTableParser) parser).faceNames.get(f.getFaceIndex());
		}
		boolean bold = null != f && f.isBold();
		int size = null == f ? -1 : f.getFontSize();
		int color = null == f ? -1 : f.getColor();
		int background = layout.getBackgroundColor();
		Alignment align = layout.getAlignment();
		// Every value the style uses is in the key except wrap text, which is the same for all
		// cells of this builder.
		String key = face + "|" + bold + "|" + size + "|" + color + "|" + background + "|" + align;
		CellStyle style = styles.get(key);
		if (null != style) {
			return style;
		}
		style = workbook.createCellStyle();
		Font font = workbook.createFont();
		if (null != face && !face.isEmpty()) {
			// Only the first family of a list like Arial, sans-serif is used.
			font.setFontName(face.split(",")[0].trim());
		}
		font.setBold(bold);
		if (size > 0) {
			font.setFontHeightInPoints((short) size);
		}
		if (color >= 0) {
			// A colour of -1 means none. XSSF takes the exact RGB colour, while HSSF can only use
			// its palette, so it gets the nearest palette entry.
			if (font instanceof XSSFFont) {
				((XSSFFont) font).setColor(new XSSFColor(rgb(color), null));
			} else {
				font.setColor(paletteIndex(color));
			}
		}
		style.setFont(font);
		if (background >= 0) {
			if (style instanceof XSSFCellStyle) {
				((XSSFCellStyle) style).setFillForegroundColor(new XSSFColor(rgb(background), null));
			} else {
				style.setFillForegroundColor(paletteIndex(background));
			}
			style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		}
		if (align == Alignment.left || align == Alignment.center || align == Alignment.right) {
			// Only left, center and right map by name to POI alignments; undefined keeps the
			// default.
			style.setAlignment(HorizontalAlignment.valueOf(align.name().toUpperCase()));
		}
		style.setWrapText(parser.wrapText);
		styles.put(key, style);
		return style;
	}

	/** The index of the HSSF palette colour nearest to the colour. */
	private short paletteIndex(int color) {
		byte[] rgb = rgb(color);
		return ((HSSFWorkbook) workbook).getCustomPalette().findSimilarColor(rgb[0], rgb[1], rgb[2]).getIndex();
	}

	private static byte[] rgb(int color) {
		// Splits 0xRRGGBB into bytes: 0x336699 gives 0x33, 0x66, 0x99, and bits above 24 are
		// dropped.
		return new byte[]{(byte) (color >> 16), (byte) (color >> 8), (byte) color};
	}

	private static String xmlText(String s) {
		// The ampersand is replaced first, so the entities added after it are not escaped again.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String csvText(String s) {
		// Text with a comma, quote or newline is quoted and its inner quotes doubled: a"b,c
		// becomes "a""b,c".
		return s.indexOf(',') < 0 && s.indexOf('"') < 0 && s.indexOf('\n') < 0 ? s : "\"" + s.replace("\"", "\"\"") + "\"";
	}
}
