/*
 * Runs HtmlReportService.convertHtml on the shared table report along three paths: a size limit of
 * zero sends the work to a background task, a cache folder plus a user variable id leaves the
 * output there as a file named after the id, and a missing file gives an error message and no
 * output. The system properties a test sets are cleared after it so they can not leak into the
 * next.
 */
package com.lv2000.rep2excel.convert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lv2000.rep2excel.convert.model.task.ConvertResult;
import com.lv2000.rep2excel.core.model.ConvertOptions;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HtmlReportServiceTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void clearSettings() {
		System.clearProperty("rep2excel.maxForeThreadFileSize");
		System.clearProperty("rep2excel.cache.dir");
	}

	/**
	 * Each call gets a fresh temporary folder; only the path and the user variable id vary between
	 * tests.
	 */
	private ConvertResult convert(String path, String userVarsId) throws Exception {
		return new HtmlReportService().convertHtml(true, null, path, tmp.newFolder().getPath(),
				new ConvertOptions(), null, null, userVarsId, null, false, null);
	}

	private String tableReport() throws Exception {
		File f = tmp.newFile("table.html");
		Files.write(f.toPath(), ReportConverterTest.TABLE_REPORT.getBytes(StandardCharsets.UTF_8));
		return f.getPath();
	}

	@Test
	public void largeFileRunsInBackgroundTask() throws Exception {
		System.setProperty("rep2excel.maxForeThreadFileSize", "0");
		ConvertResult r = convert(tableReport(), null);
		// The error message doubles as the assertion text, so a failure shows it.
		assertNull(r.getErrorMessage(), r.getErrorMessage());
		assertEquals("Pear", ReportConverterTest.text(r.getOutput().getWorkbook().getSheetAt(0), 3, 0));
	}

	@Test
	public void foregroundOutputIsCachedUnderUserVariableId() throws Exception {
		File cache = tmp.newFolder("cache");
		System.setProperty("rep2excel.cache.dir", cache.getPath());
		ConvertResult r = convert(tableReport(), "user1");
		assertNull(r.getErrorMessage(), r.getErrorMessage());
		// Row 1, column 1 holds the report's colspan cell, so the cached file carries the
		// converted layout.
		try (Workbook wb = WorkbookFactory.create(new File(cache, "user1.xls"))) {
			assertEquals("Merged two", ReportConverterTest.text(wb.getSheetAt(0), 1, 1));
		}
	}

	@Test
	public void missingFileIsReported() throws Exception {
		String path = new File(tmp.getRoot(), "none.html").getPath();
		ConvertResult r = convert(path, null);
		assertNull(r.getOutput());
		assertEquals("File not found: " + path, r.getErrorMessage());
	}
}
