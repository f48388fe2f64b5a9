package com.lv2000.rep2excel.convert.model.task;

import org.apache.poi.ss.usermodel.Workbook;

/**
 * The output of one conversion: a workbook, a rewritten parameter form page, the path of an
 * output file (xml spreadsheet or delimited text), or the path of a zip (debug information or a
 * zipped output). No converter of this program makes slide data, so isPpt stays false.
 */
public class ConvertResult2 {
	private final Workbook workbook;
	private final String formContent;
	private final String filePath;
	private final String zipFilePath;
	private byte[] pptData;

	public ConvertResult2(Workbook workbook, String formContent, String xmlFilePath, String zipFilePath) {
		this.workbook = workbook;
		this.formContent = formContent;
		this.filePath = xmlFilePath;
		this.zipFilePath = zipFilePath;
	}

	public boolean isExcel() {
		return null != workbook;
	}

	public Workbook getWorkbook() {
		return workbook;
	}

	public String getFormContent() {
		return formContent;
	}

	public String getFilePath() {
		return filePath;
	}

	public String getZipFilePath() {
		return zipFilePath;
	}

	public boolean isPpt() {
		return null != pptData;
	}

	public byte[] getPptData() {
		return pptData;
	}
}
