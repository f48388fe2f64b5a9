package com.lv2000.rep2excel.convert;

import com.lv2000.rep2excel.convert.model.CellStyle;
import com.lv2000.rep2excel.convert.model.type.Alignment;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The styles of the css classes that a report's style sheet defines, by class name: width (in
 * tenths of a pixel, or a percentage), background colour, text-align and vertical-align. A class
 * that no sheet defines gives an empty style.
 */
public class CssClassParser {
	private static final Map<String, CellStyle> classes = new ConcurrentHashMap<String, CellStyle>();

	public static CellStyle getStyle(String className) {
		CellStyle style = null == className ? null : classes.get(className.trim());
		return null == style ? new CellStyle() : style;
	}

	/** Reads the class rules (".name { ... }") of a style sheet. */
	public static void parse(String css) {
		int pos = 0;
		while (true) {
			int open = css.indexOf('{', pos);
			int close = open < 0 ? -1 : css.indexOf('}', open);
			if (close < 0) {
				return;
			}
			CellStyle style = parseDeclarations(css.substring(open + 1, close));
			for (String selector : css.substring(pos, open).split(",")) {
				String s = selector.trim();
				int dot = s.lastIndexOf('.');
				if (dot >= 0 && s.length() > dot + 1) {
					classes.put(s.substring(dot + 1), style);
				}
			}
			pos = close + 1;
		}
	}

	private static CellStyle parseDeclarations(String declarations) {
		CellStyle style = new CellStyle();
		for (String decl : declarations.split(";")) {
			int colon = decl.indexOf(':');
			if (colon < 0) {
				continue;
			}
			String name = decl.substring(0, colon).trim().toLowerCase();
			String value = decl.substring(colon + 1).trim().toLowerCase();
			if ("width".equals(name)) {
				if (value.endsWith("%")) {
					style.setWidthPercent((int) Math.round(number(value)));
				} else {
					style.setWidth((int) Math.round(number(value) * 10));
				}
			} else if ("background-color".equals(name) || "background".equals(name)) {
				style.setBackgroundColor(ColorUtils.parseColor(value, true));
			} else if ("text-align".equals(name)) {
				style.setTextAlign(Alignment.parse(value));
			} else if ("vertical-align".equals(name)) {
				style.setVerticalAlignment(Alignment.parse("middle".equals(value) ? "center" : value));
			}
		}
		return style;
	}

	/** The leading number of a css length, 0 when there is none. */
	static double number(String value) {
		int end = 0;
		while (end < value.length() && (Character.isDigit(value.charAt(end)) || value.charAt(end) == '.'
				|| (end == 0 && value.charAt(end) == '-'))) {
			end++;
		}
		try {
			return Double.parseDouble(value.substring(0, end));
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
