package com.lv2000.rep2excel.convert;

import java.util.HashMap;
import java.util.Map;

/** HTML colours as 0xRRGGBB integers; -1 means no colour. */
public class ColorUtils {
	private static final Map<String, Integer> NAMES = new HashMap<String, Integer>();
	static {
		String[] names = {"black", "white", "red", "lime", "blue", "yellow", "aqua", "fuchsia",
				"gray", "silver", "maroon", "green", "navy", "olive", "purple", "teal"};
		int[] values = {0x000000, 0xFFFFFF, 0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00, 0x00FFFF, 0xFF00FF,
				0x808080, 0xC0C0C0, 0x800000, 0x008000, 0x000080, 0x808000, 0x800080, 0x008080};
		for (int i = 0; i < names.length; i++) {
			NAMES.put(names[i], values[i]);
		}
	}

	/**
	 * Parses "#rrggbb", "#rgb", "rrggbb" or a colour name; -1 when it is none of these. With readRgb
	 * set, a value of the form "rgb(r,g,b)" is read too.
	 */
	public static int parseColor(String value, boolean readRgb) {
		if (null == value) {
			return -1;
		}
		String v = value.trim().toLowerCase();
		Integer named = NAMES.get(v);
		if (null != named) {
			return named;
		}
		try {
			if (readRgb && v.startsWith("rgb(") && v.endsWith(")")) {
				String[] p = v.substring(4, v.length() - 1).split(",");
				return (Integer.parseInt(p[0].trim()) << 16) | (Integer.parseInt(p[1].trim()) << 8)
						| Integer.parseInt(p[2].trim());
			}
			if (v.startsWith("#")) {
				v = v.substring(1);
			}
			if (v.length() == 3) {
				v = "" + v.charAt(0) + v.charAt(0) + v.charAt(1) + v.charAt(1) + v.charAt(2) + v.charAt(2);
			}
			return v.length() == 6 ? Integer.parseInt(v, 16) : -1;
		} catch (RuntimeException e) {
			return -1;
		}
	}

	/** "#rrggbb" of a colour. */
	public static String toHtmlColor(int color) {
		return String.format("#%06X", color & 0xFFFFFF);
	}
}
