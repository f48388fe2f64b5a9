package com.lv2000.rep2excel.util.hfb;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The bytes of a report file, held in memory, with the charset its text is decoded in (from the
 * HTTP answer, a meta tag or the settings; UTF-8 when none is known) and the local file it was
 * read from, if any.
 */
public class Hfb {
	private byte[] data;
	private String charset;
	private final String localFilePath;

	public Hfb(byte[] data, String localFilePath) {
		this.data = data;
		this.localFilePath = localFilePath;
	}

	public long getFileLength_Long() {
		return data.length;
	}

	public byte byteAt(long index) {
		return data[(int) index];
	}

	public String getString(long start, int length) {
		Charset cs = StandardCharsets.UTF_8;
		try {
			if (null != charset) {
				cs = Charset.forName(charset);
			}
		} catch (RuntimeException e) {
			// an unknown charset name: keep UTF-8
		}
		return new String(data, (int) start, length, cs);
	}

	/** Whether the length bytes at start are s, ignoring ASCII case. */
	public boolean strEqualsIgnoreCase(long start, int length, String s) {
		if (length != s.length() || start < 0 || start + length > data.length) {
			return false;
		}
		for (int i = 0; i < length; i++) {
			if (Character.toLowerCase((char) (data[(int) start + i] & 0xFF)) != Character.toLowerCase(s.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	/** Whether the name at start is s: its bytes match and no name character follows them. */
	public boolean strEqualsIgnoreCase_LengthByStr(long start, String s) {
		if (!strEqualsIgnoreCase(start, s.length(), s)) {
			return false;
		}
		long next = start + s.length();
		if (next >= data.length) {
			return true;
		}
		char c = (char) (data[(int) next] & 0xFF);
		return !(Character.isLetterOrDigit(c) || c == ':' || c == '_' || c == '-');
	}

	/** As strEqualsIgnoreCase, with the start in the high and the length in the low 32 bits. */
	public boolean strEqualsIgnoreCaseCombine(long startAndLength, String s) {
		return strEqualsIgnoreCase(startAndLength >>> 32, (int) (startAndLength & 0xFFFFFFFFL), s);
	}

	public String getCharsetString() {
		return charset;
	}

	public void setCharsetString(String charset) {
		this.charset = charset;
	}

	public String getLocalFilePath() {
		return localFilePath;
	}

	/** Frees the bytes once the conversion is done with them. */
	public void clearDataBeforeRemoved() {
		data = new byte[0];
	}
}
