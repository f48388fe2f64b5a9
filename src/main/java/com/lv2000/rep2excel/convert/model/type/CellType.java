package com.lv2000.rep2excel.convert.model.type;

/** Kind of a cell: text, image, or a space-hold copy of a row-spanning cell. */
public enum CellType { text, img, spaceHold }
