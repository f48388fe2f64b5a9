/*
 * Converts small hand-written reports with ReportConverter, each call in a fresh temporary folder,
 * and checks what comes back: cells, merges and fonts for HTML tables and a CSV file, CSV text for
 * the delimited format, cells placed from absolutely positioned divs, debug zips for reports that
 * yield no sheet, and a rewritten form for a page fetched over HTTP. The table report and the text
 * helper are also used by the other test classes.
 */
package com.lv2000.rep2excel.convert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lv2000.rep2excel.convert.model.task.ConvertResult2;
import com.lv2000.rep2excel.core.model.ConvertOptions;
import com.lv2000.rep2excel.core.model.output.OutputFileFormat;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ReportConverterTest {
	/**
	 * Two tables: in the first, Apple spans two rows and "Merged two" spans two columns, Name is
	 * bold and Qty red; the second table's Pear row follows the first table's rows on the same
	 * sheet, as row 3.
	 */
	public static final String TABLE_REPORT = "<html><head><title>r</title></head><body>\n"
			+ "<table width=\"300\">\n"
			+ "<tr><td width=\"100\"><b>Name</b></td><td width=\"100\"><font color=\"#FF0000\">Qty</font></td><td width=\"100\">Price</td></tr>\n"
			+ "<tr><td width=\"100\" rowspan=\"2\">Apple</td><td width=\"200\" colspan=\"2\">Merged two</td></tr>\n"
			+ "<tr><td width=\"100\">3</td><td width=\"100\">1.50</td></tr>\n"
			+ "</table>\n<table width=\"300\">\n"
			+ "<tr><td width=\"100\">Pear</td><td width=\"100\">4</td><td width=\"100\">2.00</td></tr>\n"
			+ "</table>\n</body></html>\n";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Writes UTF-8 text into the rule's root folder, which is new for each test, so the same name
	 * in two tests does not clash.
	 */
	private File write(String name, String content) throws Exception {
		File f = new File(tmp.getRoot(), name);
		Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	private ConvertResult2 convert(String fileOrUrl, ConvertOptions options) throws Throwable {
		return new ReportConverter(tmp.newFolder().getPath()).convert(fileOrUrl, null, options, null, null, null, false, null);
	}

	/**
	 * A missing row or cell throws a NullPointerException here.
	 */
	static String text(Sheet sheet, int row, int col) {
		return sheet.getRow(row).getCell(col).getStringCellValue();
	}

	/** The rows of a sheet as "a|b|c" lines, to compare whole layouts at once. */
	static List<String> rows(Sheet sheet) {
		List<String> rows = new ArrayList<String>();
		for (int r = 0; r <= sheet.getLastRowNum(); r++) {
			StringBuilder sb = new StringBuilder();
			// A missing row gives an empty line and a missing cell an empty field; getLastCellNum
			// is one past the last cell index, so nothing after the last cell is listed. For
			// example the row under Apple yields "|3|1.50": its first cell, covered by the A2:A3
			// merge, is empty.
			for (int c = 0; null != sheet.getRow(r) && c < sheet.getRow(r).getLastCellNum(); c++) {
				sb.append(c > 0 ? "|" : "").append(null == sheet.getRow(r).getCell(c) ? "" : sheet.getRow(r).getCell(c).toString());
			}
			rows.add(sb.toString());
		}
		return rows;
	}

	@Test
	public void tableReportGivesCellsMergesAndFonts() throws Throwable {
		ConvertResult2 r = convert(write("table.html", TABLE_REPORT).getPath(), new ConvertOptions());
		Workbook wb = r.getWorkbook();
		assertTrue(wb instanceof HSSFWorkbook);
		Sheet sheet = wb.getSheetAt(0);
		assertEquals(List.of("Name|Qty|Price", "Apple|Merged two", "|3|1.50", "Pear|4|2.00"), rows(sheet));
		List<String> merges = new ArrayList<String>();
		sheet.getMergedRegions().forEach(m -> merges.add(m.formatAsString()));
		// A2:A3 comes from rowspan="2" on Apple and B2:C2 from colspan="2" on "Merged two".
		assertEquals(List.of("A2:A3", "B2:C2"), merges);
		Font name = wb.getFontAt(sheet.getRow(0).getCell(0).getCellStyle().getFontIndex());
		Font qty = wb.getFontAt(sheet.getRow(0).getCell(1).getCellStyle().getFontIndex());
		assertTrue(name.getBold());
		assertFalse(qty.getBold());
		// The font colour #FF0000 becomes the RED palette index of the binary format.
		assertEquals(IndexedColors.RED.getIndex(), qty.getColor());
	}

	/**
	 * The timeout fails the test if the conversion does not end within 20 seconds.
	 */
	@Test(timeout = 20000)
	public void percentWidthsAndUnreadableAttributesArePassedOver() throws Throwable {
		String html = "<html><body><table width=\"100%\" 'grid'>\n"
				+ "<tr><td colspan=\"2\" width=\"200\">Title</td></tr>\n"
				+ "<tr><td width=\"100\">A</td><td width=\"100\">B</td></tr>\n"
				+ "<tr><td width=\"50%\" height=\"50%\">C</td><td width=\"50%\">D</td></tr>\n</table></body></html>";
		Sheet sheet = convert(write("percent.html", html).getPath(), new ConvertOptions()).getWorkbook().getSheetAt(0);
		// Percent widths and heights and the quoted word 'grid' in the table tag leave the text
		// layout as it is; the merged Title row lists a single cell.
		assertEquals(List.of("Title", "A|B", "C|D"), rows(sheet));
	}

	@Test
	public void excel2007AndDelimitedFormats() throws Throwable {
		String path = write("table.html", TABLE_REPORT).getPath();
		ConvertOptions options = new ConvertOptions();
		options.setOutputFormat(OutputFileFormat.excel2007);
		Workbook wb = convert(path, options).getWorkbook();
		assertTrue(wb instanceof XSSFWorkbook);
		assertEquals("Merged two", text(wb.getSheetAt(0), 1, 1));

		// The same options object is reused, with only the format changed.
		options.setOutputFormat(OutputFileFormat.delimited);
		ConvertResult2 r = convert(path, options);
		// Delimited output gives no workbook, only a file, read here as UTF-8.
		assertEquals(null, r.getWorkbook());
		String csv = new String(Files.readAllBytes(new File(r.getFilePath()).toPath()), StandardCharsets.UTF_8);
		assertTrue(csv, csv.startsWith("Name,Qty,Price"));
		assertTrue(csv, csv.contains("Pear,4,2.00"));
	}

	@Test
	public void csvFileGivesRowsAndColumns() throws Throwable {
		File csv = write("data.csv", "a,b,c,d\n1,2,3,4\n5,6,7,8\n");
		Sheet sheet = convert(csv.getPath(), new ConvertOptions()).getWorkbook().getSheetAt(0);
		assertEquals(List.of("a|b|c|d", "1|2|3|4", "5|6|7|8"), rows(sheet));
	}

	@Test
	public void divReportPlacesTextsByPosition() throws Throwable {
		// Texts whose divs share a top value form one row and their left values set the column, so
		// 10, 110 and 210 px give columns A, B and C; the Apple row has nothing at 110, hence its
		// empty middle field. The empty divs add no rows.
		File div = write("div.html", "<html><head><style>.t{font-size:10pt}</style></head><body>\n"
				+ "<div style=\"position:absolute;top:0px\"></div>\n"
				+ "<div class=\"t\" style=\"position:absolute;top:10px;left:10px\">Name</div>\n"
				+ "<div class=\"t\" style=\"position:absolute;top:10px;left:110px\">Qty</div>\n"
				+ "<div class=\"t\" style=\"position:absolute;top:10px;left:210px\">Price</div>\n"
				+ "<div class=\"t\" style=\"position:absolute;top:30px;left:10px\">Apple</div>\n"
				+ "<div class=\"t\" style=\"position:absolute;top:30px;left:210px\">1.50</div>\n"
				+ "<div style=\"position:absolute;top:100px\"></div>\n"
				+ "<div style=\"position:absolute;top:101px\"></div>\n"
				+ "<div class=\"t\" style=\"position:absolute;top:111px;left:10px\">Pear</div>\n"
				+ "<div class=\"t\" style=\"position:absolute;top:111px;left:110px\">4</div>\n"
				+ "<div style=\"position:absolute;top:201px\"></div>\n</body></html>\n");
		Sheet sheet = convert(div.getPath(), new ConvertOptions()).getWorkbook().getSheetAt(0);
		assertEquals(List.of("Name|Qty|Price", "Apple||1.50", "Pear|4"), rows(sheet));
	}

	@Test
	public void failingDivReportZipHoldsItsStyleSheet() throws Throwable {
		File div = write("empty.html", "<html><head><style>.t{font-size:10pt}</style></head><body>\n"
				+ "<div style=\"position:absolute;top:0px\"></div>\n<div style=\"position:absolute;top:100px\"></div>\n"
				+ "<div style=\"position:absolute;top:101px\"></div>\n<div style=\"position:absolute;top:201px\"></div>\n</body></html>\n");
		// A report of only empty divs yields a zip path, and the zip keeps the page's style block
		// as style-css.txt.
		try (ZipFile zip = new ZipFile(convert(div.getPath(), new ConvertOptions()).getZipFilePath())) {
			String css = new String(zip.getInputStream(zip.getEntry("style-css.txt")).readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(css, css.contains(".t{font-size:10pt}"));
		}
	}

	@Test
	public void framesetGivesDebugZip() throws Throwable {
		File frame = write("frame.html", "<html><frameset cols=\"50%,50%\"><frame src=\"a.html\"></frameset></html>");
		// A frameset page gives a zip holding the report as report.html and a runtime-env.txt that
		// mentions the frameset.
		ConvertResult2 r = convert(frame.getPath(), new ConvertOptions());
		assertNotNull(r.getZipFilePath());
		try (ZipFile zip = new ZipFile(r.getZipFilePath())) {
			List<String> names = new ArrayList<String>();
			for (ZipEntry e : java.util.Collections.list(zip.entries())) {
				names.add(e.getName());
			}
			assertTrue(names.toString(), names.contains("report.html"));
			assertTrue(names.toString(), names.contains("runtime-env.txt"));
			String env = new String(zip.getInputStream(zip.getEntry("runtime-env.txt")).readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(env, env.contains("frameset"));
		}
	}

	@Test
	public void formPageOverHttpIsRewritten() throws Throwable {
		byte[] page = ("<html><head></head><body><form action=\"table.html\" method=\"get\">"
				+ "<table><tr><td><input name=\"p1\" value=\"x\"></td></tr></table></form></body></html>").getBytes(StandardCharsets.UTF_8);
		// The JDK's built-in HTTP server, on a free port, answers every path with the same form
		// page, so the converter reads it as a remote URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", ex -> {
			ex.sendResponseHeaders(200, page.length);
			ex.getResponseBody().write(page);
			ex.close();
		});
		server.start();
		try {
			String url = "http://localhost:" + server.getAddress().getPort() + "/form.html";
			// The fourth argument is the action the rewritten form must point to; the form must
			// also still carry originaction, the old action table.html and the input p1.
			ConvertResult2 r = new ReportConverter(tmp.newFolder().getPath()).convert(url, null,
					new ConvertOptions(), "http://localhost/getexcel.do", null, null, false, null);
			String form = r.getFormContent();
			assertNotNull(form);
			assertTrue(form, form.contains("http://localhost/getexcel.do"));
			assertTrue(form, form.contains("originaction"));
			assertTrue(form, form.contains("table.html"));
			assertTrue(form, form.contains("name=\"p1\""));
		} finally {
			server.stop(0);
		}
	}
}
