package com.lv2000.rep2excel.core;

import com.lv2000.rep2excel.util.hfb.Hfb;

/**
 * A read position in an Hfb, with the steps the parsers take over HTML: literals, names,
 * whitespace and searches, all ignoring ASCII case. Names are returned as one long, the start in
 * the high and the length in the low 32 bits, as Hfb.strEqualsIgnoreCaseCombine takes them. The
 * method pairs (getPosition/position, consume/skipLiteral, ...) are the same step.
 */
public class HtmlCursor {
	private final Hfb buffer;
	private long position;

	public HtmlCursor(Hfb buffer) {
		this.buffer = buffer;
	}

	public long getPosition() {
		return position;
	}

	public long position() {
		return position;
	}

	public void setPosition(long position) {
		this.position = position;
	}

	public void seek(long position) {
		this.position = position;
	}

	public boolean isAtEnd() {
		return position >= buffer.getFileLength_Long();
	}

	public boolean atEnd() {
		return isAtEnd();
	}

	public boolean startsWith(String s) {
		return buffer.strEqualsIgnoreCase(position, s.length(), s);
	}

	public boolean startsWithAny(String[] s) {
		for (String one : s) {
			if (startsWith(one)) {
				return true;
			}
		}
		return false;
	}

	public boolean atAny(String[] s) {
		return startsWithAny(s);
	}

	/** At a '<' that opens a tag: a letter follows it. */
	public boolean isAtStartTag() {
		return position + 1 < buffer.getFileLength_Long() && buffer.byteAt(position) == '<'
				&& Character.isLetter((char) (buffer.byteAt(position + 1) & 0xFF));
	}

	public boolean isTagOpen() {
		return isAtStartTag();
	}

	public void consume(String s) {
		position += s.length();
	}

	public void skipLiteral(String s) {
		consume(s);
	}

	/** Reads the name (letters, digits, ':', '_', '-') at the position and moves past it. */
	public long readTagName() {
		long start = position;
		long length = buffer.getFileLength_Long();
		while (position < length) {
			char c = (char) (buffer.byteAt(position) & 0xFF);
			if (!(Character.isLetterOrDigit(c) || c == ':' || c == '_' || c == '-')) {
				break;
			}
			position++;
		}
		return (start << 32) | (position - start);
	}

	public long readName() {
		return readTagName();
	}

	public long skipName() {
		return readTagName();
	}

	public void skipSpaces() {
		while (!isAtEnd() && HtmlCharUtil.isWhitespace(buffer.byteAt(position))) {
			position++;
		}
	}

	public void skipWhitespace() {
		skipSpaces();
	}

	public void skipChar() {
		position++;
	}

	public void advance() {
		skipChar();
	}

	/** Moves just past the next s, or to the end when there is none. */
	public void skipPast(String s) {
		long found = find(s);
		position = found < 0 ? buffer.getFileLength_Long() : found + s.length();
	}

	/** Moves to the next s, or to the end when there is none. */
	public void moveTo(String s) {
		long found = find(s);
		position = found < 0 ? buffer.getFileLength_Long() : found;
	}

	/** Moves to the next s, or to the end when there is none, and returns the distance moved. */
	public long indexOf(String s) {
		long start = position;
		moveTo(s);
		return position - start;
	}

	private long find(String s) {
		long last = buffer.getFileLength_Long() - s.length();
		for (long i = position; i <= last; i++) {
			if (buffer.strEqualsIgnoreCase(i, s.length(), s)) {
				return i;
			}
		}
		return -1;
	}
}
