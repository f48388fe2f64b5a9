package com.lv2000.rep2excel.core.model.output;

/** Output formats of the settings page. */
public enum OutputFileFormat { auto, delimited, excel, excel2007, xml }
