/*
 * Reads the positioned texts of every page range into per-page maps keyed by pixel top and left,
 * then lays them out as one sheet whose columns are the distinct lefts of all pages. readPage
 * walks a page's markup, remembering the place of the last visible positioned element and filing
 * each following text run there. convert gathers the pages, builds the column spans and cells,
 * records page breaks, and hands everything to the result builder once.
 */
package com.lv2000.rep2excel.convert;

import com.lv2000.rep2excel.convert.model.sheet.SheetCell;
import com.lv2000.rep2excel.core.HtmlCursor;
import com.lv2000.rep2excel.core.model.ColumnSpan;
import com.lv2000.rep2excel.core.model.ConvertOptions;
import com.lv2000.rep2excel.core.model.ElementStyle;
import com.lv2000.rep2excel.core.model.PageRange;
import com.lv2000.rep2excel.core.model.SheetData;
import com.lv2000.rep2excel.util.exception.ConversionException;
import com.lv2000.rep2excel.util.hfb.Hfb;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Converts a positioned-div report: each text sits in an element whose style gives its top and
 * left. Texts at the same top of a page share a row, rows follow in order of top and page after
 * page, and the distinct left positions become the columns, right to left when the report reads
 * right to left. The sheet goes to the same result builder as the table converter's.
 */
public class HtmlConverter extends AbstractFileParser {
	public HtmlConverter(String dumpDir, String sourcePath, boolean breakOnNewline, String cookie, boolean remoteDebug, String cssFile) {
		super(dumpDir, sourcePath, breakOnNewline, cookie, remoteDebug);
		// A style sheet given in a file is parsed into CssClassParser's shared class styles; when
		// reading fails, the css map keeps the error text under the file's path instead.
		if (null != cssFile && new File(cssFile).isFile()) {
			try {
				String css = new String(Files.readAllBytes(new File(cssFile).toPath()), StandardCharsets.UTF_8);
				CssClassParser.parse(css);
				cssMap.put(cssFile, css);
			} catch (java.io.IOException e) {
				cssMap.put(cssFile, "Failed to read: " + e.getMessage());
			}
		}
	}

	@Override
	public Object convert(ConvertOptions options, ArrayList<PageRange> pages, HtmlCursor cursor, Hfb file, String targetFile) throws Exception {
		this.cursor = cursor;
		this.file = file;
		pageBreak = options.isPageBreak();
		sheetName = options.getSheetName();
		scale = options.getScale();
		autoFit = options.getAutoFit();
		wrapText = options.getWrapText();
		initOutput(options.getOutputFormat(), pages.size(), targetFile);
		initTables(pages);

		// per page: top -> (left -> text)
		ArrayList<TreeMap<Integer, TreeMap<Integer, String>>> pageRows = new ArrayList<TreeMap<Integer, TreeMap<Integer, String>>>();
		TreeSet<Integer> lefts = new TreeSet<Integer>();
		int rows = 0;
		for (int i = 0; i < pages.size(); i++) {
			// Reading the pages takes progress from 1000 up toward 9000; with 4 pages it reports
			// 1000, 3000, 5000 and 7000.
			setProgress(1000 + i * 8000 / pages.size());
			checkCancelled();
			TreeMap<Integer, TreeMap<Integer, String>> texts = readPage(pages.get(i));
			for (TreeMap<Integer, String> row : texts.values()) {
				lefts.addAll(row.keySet());
			}
			rows += texts.size();
			pageRows.add(texts);
		}
		if (lefts.isEmpty()) {
			throw new ConversionException("No positioned text was found in the report.");
		}
		ArrayList<Integer> columnLefts = new ArrayList<Integer>(lefts);
		ArrayList<ColumnSpan> columnList = new ArrayList<ColumnSpan>();
		for (int c = 0; c < columnLefts.size(); c++) {
			ColumnSpan column = new ColumnSpan();
			column.setStart(columnLefts.get(c));
			// A column is as wide as the gap to the next left, and the last gets 100; lefts 20,
			// 150 and 300 give widths 130, 150 and 100.
			column.setWidth(c + 1 < columnLefts.size() ? columnLefts.get(c + 1) - columnLefts.get(c) : 100);
			columnList.add(column);
		}
		// the report's direction comes in the third constructor argument
		if (!breakOnNewline) {
			// Both lists are reversed together, so the indexOf lookup below places the rightmost
			// left in column 0.
			Collections.reverse(columnLefts);
			Collections.reverse(columnList);
		}
		sheet = new SheetData(columnLefts.size(), rows);
		pageBreakRows.clear();
		int r = 0;
		for (TreeMap<Integer, TreeMap<Integer, String>> texts : pageRows) {
			for (TreeMap<Integer, String> row : texts.values()) {
				for (Map.Entry<Integer, String> e : row.entrySet()) {
					SheetCell cell = new SheetCell();
					cell.setValue(e.getValue());
					sheet.setCell(columnLefts.indexOf(e.getKey()), r, cell);
				}
				r++;
			}
			// A break follows the last row of each page except the final one and pages before any
			// row; pages of 3 and 2 rows give a break after row 2 only.
			if (pageBreak && r > 0 && r < rows) {
				pageBreakRows.add(r - 1);
			}
		}
		applyColumnSpans(columnList, 0);
		resultBuilder.addPage(0, columnList);
		pageWriter.finish();
		return resultBuilder.build();
	}

	/** The texts of a page by top and left of the positioned element they follow. */
	private TreeMap<Integer, TreeMap<Integer, String>> readPage(PageRange page) throws Exception {
		TreeMap<Integer, TreeMap<Integer, String>> texts = new TreeMap<Integer, TreeMap<Integer, String>>();
		ElementStyle style = new ElementStyle();
		// the place of the last positioned element
		ElementStyle placed = new ElementStyle().reset();
		long end = page.getStart() + page.getLength();
		cursor.setPosition(page.getStart());
		while (cursor.getPosition() < end && !cursor.isAtEnd()) {
			if (cursor.isAtStartTag()) {
				cursor.consume("<");
				long name = cursor.readName();
				if (file.strEqualsIgnoreCaseCombine(name, "style") || file.strEqualsIgnoreCaseCombine(name, "script")) {
					// The content of style and script elements is skipped up to the first "</" and
					// the '>' after it, so their text never becomes a cell.
					cursor.skipPast("</");
					cursor.skipPast(">");
					continue;
				}
				readTagAttributes(token -> {
					// Only a visible element with a non-negative top and left moves the place; any
					// other element, hidden ones included, leaves the texts after it under the
					// previous place.
					if (file.strEqualsIgnoreCase(token.getNameStart(), token.getNameLength(), "style")
							&& ConverterBase.parseStyle(file.getString(token.getValueStart(), token.getValueLength()), style.reset())
							&& !style.isHidden() && style.getTop() >= 0 && style.getLeft() >= 0) {
						placed.setTop(style.getTop());
						placed.setLeft(style.getLeft());
					}
				});
			} else if (cursor.startsWith("<!--")) {
				cursor.consume("<!--");
				cursor.skipPast("->");
			} else if (cursor.startsWith("<")) {
				cursor.skipPast(">");
			} else {
				long pos = cursor.getPosition();
				long length = Math.min(cursor.indexOf("<"), end - pos);
				cursor.setPosition(pos + length);
				// Spaces are collapsed before references are replaced, so a non-breaking space
				// from &nbsp; survives, because the regex whitespace class does not match it.
				String text = unescapeText(collapseSpaces(file.getString(pos, (int) length).trim()));
				if (!text.isEmpty() && placed.getTop() >= 0) {
					// Positions are in tenths of a pixel, so dividing by 10 files text at whole
					// pixels: tops of 120 and 125 tenths share row 12.
					TreeMap<Integer, String> row = texts.get(placed.getTop() / 10);
					if (null == row) {
						row = new TreeMap<Integer, String>();
						texts.put(placed.getTop() / 10, row);
					}
					// Texts at the same top and left are joined with a space in the order they
					// appear.
					row.merge(placed.getLeft() / 10, text, (a, b) -> a + " " + b);
				}
			}
		}
		return texts;
	}
}
