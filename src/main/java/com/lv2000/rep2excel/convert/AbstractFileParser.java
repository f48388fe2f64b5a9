package com.lv2000.rep2excel.convert;

import com.lv2000.rep2excel.convert.html.span.SpanGrid;
import com.lv2000.rep2excel.convert.model.sheet.SheetCell;
import com.lv2000.rep2excel.convert.model.type.ReportFormat;
import com.lv2000.rep2excel.core.HtmlCursor;
import com.lv2000.rep2excel.core.model.AttributeToken;
import com.lv2000.rep2excel.core.model.ColumnSpan;
import com.lv2000.rep2excel.core.model.ConvertOptions;
import com.lv2000.rep2excel.core.model.ImageInfo;
import com.lv2000.rep2excel.core.model.PageRange;
import com.lv2000.rep2excel.core.model.ProgressInfo;
import com.lv2000.rep2excel.core.model.RowSpan;
import com.lv2000.rep2excel.core.model.SheetData;
import com.lv2000.rep2excel.core.model.format.CellFormat;
import com.lv2000.rep2excel.core.model.layout.CellLayout;
import com.lv2000.rep2excel.core.model.layout.MergeRegion;
import com.lv2000.rep2excel.core.model.output.OutputFileFormat;
import com.lv2000.rep2excel.util.hfb.Hfb;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.commons.logging.LogFactory;

/**
 * The base of the file converters. A converter sets the cursor, the file and the options, opens
 * the output with initOutput and hands each batch of pages to the result builder. Between those,
 * the table converter places cells on the grid; finishTables, finishRows and finishColumns turn
 * the grid into the rows, columns and sheet of the batch. The cursor and file are also seen as
 * scanner and buffer: one cursor over one file.
 */
public abstract class AbstractFileParser {
	protected HtmlCursor cursor;
	protected Hfb file;
	protected HtmlCursor scanner;
	protected Hfb buffer;
	protected boolean breakOnNewline;
	protected ReportFormat reportFormat;
	protected boolean pageBreak;
	protected String filePath;
	protected String sheetName;
	protected int headerRows;
	protected int scale;
	protected String autoFit;
	protected boolean wrapText;
	protected int indent;
	protected String title;
	protected CellFormat format;
	protected ResultBuilder resultBuilder;
	protected ResultBuilder pageWriter;
	protected SpanGrid grid = new SpanGrid();
	protected int currentRow;
	protected boolean lastPage;
	protected int tableTotal;
	protected int rowCount;
	protected int columnCount;
	protected RowSpan[] rowSpans;
	protected RowSpan[] rowInfos;
	protected ColumnSpan[] columns;
	protected SheetData sheet;
	protected int sheetWidth;
	protected int sheetHeight;
	/** Rows of the batch after which a page break goes; -1 puts one before the batch. */
	protected ArrayList<Integer> pageBreakRows = new ArrayList<Integer>();
	/** Style sheets read from the report, by where they came from. */
	protected Map<String, String> cssMap = new LinkedHashMap<String, String>();
	protected String dumpDir;
	protected String sourcePath;
	protected String pageOptions;
	protected boolean debugging;
	protected boolean needsRefresh;
	protected String baseUrl;

	public AbstractFileParser(String dumpDir, String sourcePath, boolean breakOnNewline, String cookie, boolean remoteDebug) {
		this.dumpDir = dumpDir;
		this.sourcePath = sourcePath;
		this.breakOnNewline = breakOnNewline;
	}

	public abstract Object convert(ConvertOptions options, ArrayList<PageRange> pages, HtmlCursor cursor, Hfb file, String targetFile) throws Exception;

	public void setPageOptions(String pageOptions) {
		this.pageOptions = pageOptions;
	}

	public void setDebugging(boolean debugging) {
		this.debugging = debugging;
	}

	public Map<String, String> getCssMap() {
		return cssMap;
	}

	/** Opens the output for the format and joins scanner and buffer to the cursor and file. */
	protected void initOutput(OutputFileFormat format, int pageCount, String targetFile) throws Exception {
		scanner = cursor;
		buffer = file;
		resultBuilder = new ResultBuilder(this, format, targetFile);
		pageWriter = resultBuilder;
	}

	protected void setProgress(int progress) {
		ProgressInfo info = ConverterBase.threadProgress();
		if (null != info) {
			info.setProgress(progress);
		}
	}

	/** Stops the conversion when its thread was interrupted, as on a timeout. */
	protected void checkCancelled() throws Exception {
		if (Thread.currentThread().isInterrupted()) {
			throw new InterruptedException("The conversion was cancelled.");
		}
	}

	protected boolean readAttribute(AttributeToken token) throws Exception {
		return ConverterBase.readAttribute(scanner, buffer, token);
	}

	protected long getTagEndPosition(long position) throws Exception {
		return ConverterBase.findTagEnd(buffer, position);
	}

	/** Reads the report's style blocks into the css class styles and the css map. */
	protected void initTables(ArrayList<PageRange> pages) throws Exception {
		long saved = cursor.getPosition();
		cursor.setPosition(0);
		while (!cursor.isAtEnd()) {
			cursor.moveTo("<style");
			if (cursor.isAtEnd()) {
				break;
			}
			cursor.skipPast(">");
			long start = cursor.getPosition();
			cursor.moveTo("</style");
			String css = file.getString(start, (int) (cursor.getPosition() - start));
			CssClassParser.parse(css);
			cssMap.put(sourcePath + "#style" + (cssMap.size() + 1), css);
		}
		cursor.setPosition(saved);
	}

	/** The pages of the batch: those from start on that share the first page's columns. */
	protected int countTables(ArrayList<PageRange> pages, int pageCount, int start) throws Exception {
		return Math.max(1, Math.min(pageCount, pages.size() - start));
	}

	protected void finishTables() throws Exception {
		rowCount = grid.getUsedRows();
		columnCount = grid.getColumnCount();
	}

	/** Makes the sheet of the batch from the grid, and the rows. */
	protected void finishRows() throws Exception {
		sheet = new SheetData(columnCount, rowCount);
		for (int r = 0; r < rowCount; r++) {
			for (int c = 0; c < columnCount; c++) {
				Object slot = grid.get(c, r);
				if (!(slot instanceof CellLayout)) {
					sheet.setCell(c, r, new SheetCell());
					continue;
				}
				CellLayout layout = (CellLayout) slot;
				SheetCell cell = new SheetCell();
				cell.setValue(layout.getText());
				cell.setCellType(layout.getCellType());
				cell.layout = layout;
				while (covers(grid.get(c + cell.colSpan, r), r, c)) {
					cell.colSpan++;
				}
				int span = 1;
				while (covers(grid.get(c, r + span), r, c)) {
					span++;
				}
				cell.setRowSpan(span);
				sheet.setCell(c, r, cell);
			}
		}
		rowSpans = new RowSpan[rowCount];
		for (int r = 0; r < rowCount; r++) {
			rowSpans[r] = new RowSpan();
		}
		rowInfos = rowSpans;
		calculateHide();
		updateLayout();
	}

	private static boolean covers(Object slot, int row, int position) {
		return slot instanceof MergeRegion && ((MergeRegion) slot).row == row && ((MergeRegion) slot).position == position;
	}

	protected void finishColumns() throws Exception {
		columns = new ColumnSpan[columnCount];
		for (int c = 0; c < columnCount; c++) {
			columns[c] = new ColumnSpan();
		}
	}

	protected void setNeedsRefresh(boolean needsRefresh) {
		this.needsRefresh = needsRefresh;
	}

	/** Finds the rows that end a table of the batch; returns the row count. */
	protected int addPageBreak(CellFormat format) throws Exception {
		pageBreakRows.clear();
		return rowCount;
	}

	/** Puts a page break after each row before end whose next row belongs to another table. */
	protected void applyPageBreak(CellFormat format, int end) throws Exception {
		for (int r = 0; r + 1 < end; r++) {
			if (rowSpans[r].getRow() != rowSpans[r + 1].getRow()) {
				pageBreakRows.add(r);
			}
		}
	}

	protected ArrayList<ColumnSpan> createColumnSpans() throws Exception {
		return new ArrayList<ColumnSpan>(Arrays.asList(columns));
	}

	/** Scales the column widths by the scale option (in percent). */
	protected void applyColumnSpans(ArrayList<ColumnSpan> columns, int pageStart) throws Exception {
		if (scale > 0 && scale != 100) {
			for (ColumnSpan column : columns) {
				column.setWidth(column.getWidth() * scale / 100);
			}
		}
	}

	/** With page breaks, a batch after the first starts on a new page. */
	protected void applyPageBreaks(ArrayList<PageRange> pages, int pageStart, ArrayList<ColumnSpan> columns) throws Exception {
		if (pageBreak && pageStart > 0 && !pageBreakRows.contains(-1)) {
			pageBreakRows.add(0, -1);
		}
	}

	/** Reads width, height and alt of the img tag at the scanner, and moves past it. */
	protected void readImageAttributes(ImageInfo image) throws Exception {
		readTagAttributes(token -> {
			String value = buffer.getString(token.getValueStart(), token.getValueLength());
			if (buffer.strEqualsIgnoreCase(token.getNameStart(), token.getNameLength(), "width")) {
				image.width = (int) CssClassParser.number(value);
			} else if (buffer.strEqualsIgnoreCase(token.getNameStart(), token.getNameLength(), "height")) {
				image.height = (int) CssClassParser.number(value);
			} else if (buffer.strEqualsIgnoreCase(token.getNameStart(), token.getNameLength(), "alt")) {
				image.text = value;
			}
		});
	}

	/** Reads the href of the base tag at the scanner, and moves past it. */
	protected void readBaseTag() throws Exception {
		readTagAttributes(token -> {
			if (buffer.strEqualsIgnoreCase(token.getNameStart(), token.getNameLength(), "href")) {
				baseUrl = buffer.getString(token.getValueStart(), token.getValueLength());
			}
		});
	}

	/** Hands each attribute of the tag at the scanner, whose value lies inside the tag, to the reader, and moves past the tag. */
	protected void readTagAttributes(Consumer<AttributeToken> reader) throws Exception {
		long end = getTagEndPosition(scanner.getPosition());
		while (scanner.getPosition() < end && !scanner.isAtEnd()) {
			long pos = scanner.getPosition();
			AttributeToken token = new AttributeToken();
			if (readAttribute(token) && token.getValueStart() + token.getValueLength() <= end) {
				reader.accept(token);
			} else if (pos == scanner.getPosition()) {
				scanner.skipChar();
			}
		}
		scanner.skipPast(">");
	}

	protected void handleComment(String comment) throws Exception {
		if (debugging) {
			LogFactory.getLog(getClass()).debug("Comment in report: " + comment);
		}
	}

	protected String collapseSpaces(String text) {
		return text.replaceAll("\\s+", " ");
	}

	/** Replaces the character references of HTML text. */
	protected String unescapeText(String text) {
		if (text.indexOf('&') < 0) {
			return text;
		}
		StringBuilder sb = new StringBuilder(text.length());
		int i = 0;
		while (i < text.length()) {
			char ch = text.charAt(i);
			int semi = text.indexOf(';', i);
			if (ch != '&' || semi < 0 || semi - i > 10) {
				sb.append(ch);
				i++;
				continue;
			}
			String name = text.substring(i + 1, semi);
			String value = null;
			if (name.startsWith("#x") || name.startsWith("#X")) {
				value = codePoint(name.substring(2), 16);
			} else if (name.startsWith("#")) {
				value = codePoint(name.substring(1), 10);
			} else {
				int k = Arrays.asList("amp", "lt", "gt", "quot", "apos", "nbsp").indexOf(name);
				value = k < 0 ? null : String.valueOf("&<>\"'\u00a0".charAt(k));
			}
			if (null == value) {
				sb.append(ch);
				i++;
			} else {
				sb.append(value);
				i = semi + 1;
			}
		}
		return sb.toString();
	}

	private static String codePoint(String digits, int radix) {
		try {
			return new String(Character.toChars(Integer.parseInt(digits, radix)));
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** Takes the sheet's size. */
	protected void calculateHide() throws Exception {
		sheetWidth = null == sheet ? 0 : sheet.columnCount;
		sheetHeight = null == sheet ? 0 : sheet.rowCount;
	}

	/** Gives each row a height: 1 when a cell of the sheet starts or is held there, 0 when none. */
	protected void updateLayout() throws Exception {
		for (int r = 0; r < sheetHeight && r < rowInfos.length; r++) {
			int height = 0;
			for (int c = 0; c < sheetWidth; c++) {
				SheetCell cell = sheet.getCell(c, r);
				if (null != cell) {
					height = Math.max(height, Math.max(1, null == cell.layout ? 0 : cell.layout.getHeight()));
				}
			}
			rowInfos[r].setHeight(height);
		}
	}
}
