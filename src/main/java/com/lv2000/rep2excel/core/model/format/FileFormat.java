package com.lv2000.rep2excel.core.model.format;

/** The format of an input file, as detectFormat finds it. */
public enum FileFormat { nonhtml, html, htmlcss, csv, frameset }
