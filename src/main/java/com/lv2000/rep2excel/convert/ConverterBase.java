package com.lv2000.rep2excel.convert;

import com.lv2000.rep2excel.core.HtmlCharUtil;
import com.lv2000.rep2excel.core.HtmlCursor;
import com.lv2000.rep2excel.core.model.AttributeToken;
import com.lv2000.rep2excel.core.model.ElementStyle;
import com.lv2000.rep2excel.core.model.ProgressInfo;
import com.lv2000.rep2excel.util.hfb.Hfb;

import java.io.File;

/**
 * What a converter shares: the file and its cursor, the text direction, the page options, the
 * directory for temporary and debug files, the progress record, and the readers of tags,
 * attributes and style attributes. The progress record is also kept for the converting thread,
 * so that the parsers it starts report to it.
 */
public class ConverterBase {
	private static final ThreadLocal<ProgressInfo> threadProgress = new ThreadLocal<ProgressInfo>();

	protected Hfb source;
	protected HtmlCursor cursor;
	protected boolean leftToRight = true;
	protected String pageOptions;
	protected boolean isDebuging;
	private String dumpDir;
	private ProgressInfo progressInfo;

	public ConverterBase() {
	}

	/** The directory the converter's temporary and debug files go to. */
	public void setDumpDir(String dumpDir) {
		this.dumpDir = dumpDir;
	}

	public void setProgressInfo(ProgressInfo progressInfo) {
		this.progressInfo = progressInfo;
		threadProgress.set(progressInfo);
	}

	public void setProgress(int progress) {
		if (null != progressInfo) {
			progressInfo.setProgress(progress);
		}
	}

	/** The progress record of the conversion running in this thread, or null. */
	static ProgressInfo threadProgress() {
		return threadProgress.get();
	}

	public String getDumpDir() {
		new File(dumpDir).mkdirs();
		return dumpDir;
	}

	/** Takes the charset of a meta tag (charset, or the content of http-equiv content-type). */
	protected void readMetaTag(long nameStart) throws Exception {
		cursor.setPosition(nameStart);
		long endPos = findTagEnd(nameStart);
		cursor.skipName();
		cursor.skipWhitespace();
		while (!cursor.atAny(new String[]{"<", "/>", ">"}) && !cursor.atEnd()) {
			long pos = cursor.getPosition();
			AttributeToken token = new AttributeToken();
			if (readAttribute(token)) {
				if (token.getValueStart() + token.getValueLength() > endPos) {
					break;
				}
				String value = source.getString(token.getValueStart(), token.getValueLength());
				int p = value.toLowerCase().indexOf("charset=");
				if (source.strEqualsIgnoreCase(token.getNameStart(), token.getNameLength(), "charset")) {
					source.setCharsetString(value.trim());
				} else if (p >= 0 && source.strEqualsIgnoreCase(token.getNameStart(), token.getNameLength(), "content")) {
					source.setCharsetString(value.substring(p + 8).split(";")[0].trim());
				}
			} else if (pos == cursor.getPosition()) {
				cursor.advance();
			}
		}
	}

	protected boolean readAttribute(AttributeToken token) throws Exception {
		return readAttribute(cursor, source, token);
	}

	protected long findTagEnd(long position) throws Exception {
		return findTagEnd(source, position);
	}

	protected boolean parseStyle(ElementStyle style, long start, long end) throws Exception {
		return parseStyle(source.getString(start, (int) (end - start)), style);
	}

	/**
	 * Reads the attribute at the cursor (name, and value quoted, unquoted or none) and moves past it
	 * and the whitespace after it. False, with the cursor unmoved, when no name is there.
	 */
	static boolean readAttribute(HtmlCursor cursor, Hfb file, AttributeToken token) {
		cursor.skipWhitespace();
		long name = cursor.readName();
		int nameLength = (int) (name & 0xFFFFFFFFL);
		if (0 == nameLength) {
			return false;
		}
		token.setNameStart(name >>> 32);
		token.setNameLength(nameLength);
		cursor.skipWhitespace();
		token.setValueStart(cursor.getPosition());
		token.setValueLength(0);
		if (cursor.startsWith("=")) {
			cursor.consume("=");
			cursor.skipWhitespace();
			long start = cursor.getPosition();
			long length = file.getFileLength_Long();
			if (cursor.startsWith("\"") || cursor.startsWith("'")) {
				String quote = cursor.startsWith("\"") ? "\"" : "'";
				cursor.consume(quote);
				start = cursor.getPosition();
				cursor.moveTo(quote);
				token.setValueStart(start);
				token.setValueLength((int) (cursor.getPosition() - start));
				cursor.consume(quote);
			} else {
				long p = start;
				while (p < length && !HtmlCharUtil.isWhitespace(file.byteAt(p)) && file.byteAt(p) != '>') {
					p++;
				}
				token.setValueStart(start);
				token.setValueLength((int) (p - start));
				cursor.setPosition(p);
			}
		}
		cursor.skipWhitespace();
		return true;
	}

	/** The position of the '>' that ends the tag at position, skipping quoted values; the file length when none. */
	static long findTagEnd(Hfb file, long position) {
		long length = file.getFileLength_Long();
		byte quote = 0;
		for (long i = position; i < length; i++) {
			byte b = file.byteAt(i);
			if (0 != quote) {
				if (b == quote) {
					quote = 0;
				}
			} else if (b == '"' || b == '\'') {
				quote = b;
			} else if (b == '>') {
				return i;
			}
		}
		return length;
	}

	/**
	 * Reads top and left (in tenths of a pixel) and visibility:hidden or display:none from a style
	 * attribute. False when a declaration has no ':'.
	 */
	static boolean parseStyle(String css, ElementStyle style) {
		for (String decl : css.split(";")) {
			if (decl.trim().isEmpty()) {
				continue;
			}
			int colon = decl.indexOf(':');
			if (colon < 0) {
				return false;
			}
			String name = decl.substring(0, colon).trim().toLowerCase();
			String value = decl.substring(colon + 1).trim().toLowerCase();
			if ("top".equals(name)) {
				style.setTop(toTenthPixels(value));
			} else if ("left".equals(name)) {
				style.setLeft(toTenthPixels(value));
			} else if (("visibility".equals(name) && "hidden".equals(value)) || ("display".equals(name) && "none".equals(value))) {
				style.setHidden(true);
			}
		}
		return true;
	}

	/** A css length (px, pt, in, cm, mm; px when no unit) in tenths of a pixel. */
	private static int toTenthPixels(String value) {
		double n = CssClassParser.number(value);
		if (value.endsWith("pt")) {
			n = n * 96 / 72;
		} else if (value.endsWith("in")) {
			n = n * 96;
		} else if (value.endsWith("cm")) {
			n = n * 96 / 2.54;
		} else if (value.endsWith("mm")) {
			n = n * 96 / 25.4;
		}
		return (int) Math.round(n * 10);
	}
}
