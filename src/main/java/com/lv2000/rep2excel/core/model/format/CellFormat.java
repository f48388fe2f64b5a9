package com.lv2000.rep2excel.core.model.format;

/** Cell format hints handed to the page-break steps; the conversion uses none. */
public class CellFormat { }
