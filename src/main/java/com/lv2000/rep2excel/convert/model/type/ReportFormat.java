package com.lv2000.rep2excel.convert.model.type;

/** The report format a parser reads. */
public enum ReportFormat { REPORT_DESFORMAT_HTML }
