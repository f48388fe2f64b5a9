/*
 * Carries the settings of one conversion. GetExcelAction fills the output format, body-only,
 * auto-fit and charset from AppConfig and hands the object to HtmlReportService.convertHtml. When
 * no workbook comes back, it reads getOutputFormat again to name the output: delimited gives .csv,
 * anything else .xml.
 */
package com.lv2000.rep2excel.core.model;

import com.lv2000.rep2excel.core.model.format.CellFormat;
import com.lv2000.rep2excel.core.model.output.OutputFileFormat;

/** The options of one conversion, built by the caller from the saved settings. */
public class ConvertOptions {
	/**
	 * Starts at auto. A caller that never sets it keeps that value, which the download naming
	 * treats like any other non-delimited format.
	 */
	private OutputFileFormat outputFormat = OutputFileFormat.auto;
	private boolean pageBreak;
	private boolean compact;
	private boolean bodyOnly;
	private String filePath;
	private String sheetName;
	private int headerRows;
	private int scale = 100;
	/**
	 * A string, not a flag: GetExcelAction copies it straight from config.getAdjustColumnWidth.
	 */
	private String autoFit;
	private boolean wrapText;
	private int indent;
	private String title;
	private CellFormat format;
	/**
	 * Set from config.getDefaultCharset, and null when the caller sets nothing.
	 */
	private String charset;

	public OutputFileFormat getOutputFormat() {
		return outputFormat;
	}

	public void setOutputFormat(OutputFileFormat outputFormat) {
		this.outputFormat = outputFormat;
	}

	public boolean isPageBreak() {
		return pageBreak;
	}

	public void setPageBreak(boolean pageBreak) {
		this.pageBreak = pageBreak;
	}

	public boolean isCompact() {
		return compact;
	}

	public boolean isBodyOnly() {
		return bodyOnly;
	}

	public void setBodyOnly(boolean bodyOnly) {
		this.bodyOnly = bodyOnly;
	}

	public String getFilePath() {
		return filePath;
	}

	public String getSheetName() {
		return sheetName;
	}

	public void setSheetName(String sheetName) {
		this.sheetName = sheetName;
	}

	public int getHeaderRows() {
		return headerRows;
	}

	public int getScale() {
		return scale;
	}

	public String getAutoFit() {
		return autoFit;
	}

	public void setAutoFit(String autoFit) {
		this.autoFit = autoFit;
	}

	public boolean getWrapText() {
		return wrapText;
	}

	public int getIndent() {
		return indent;
	}

	public String getTitle() {
		return title;
	}

	public CellFormat getFormat() {
		return format;
	}

	public String getCharset() {
		return charset;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}
}
