package com.lv2000.rep2excel.convert.model.type;

/** Where a cell layout is anchored in its slot. */
public enum CellAnchor { citLeftTop }
