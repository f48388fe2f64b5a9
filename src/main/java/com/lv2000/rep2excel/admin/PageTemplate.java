/*
 * Writes the HTML that opens and closes each admin page; a page calls writeHeader before its own
 * content and writeFooter after it, because the header leaves the body open.
 */
package com.lv2000.rep2excel.admin;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspWriter;

/** The frame the admin pages share: head, styles, the select-all script, the menu and the end. */
public class PageTemplate {
	/**
	 * Each entry is the action path, relative to the context path, and the menu label; the index
	 * of an entry is the menuIndex that marks it current.
	 */
	private static final String[][] MENU = {{"conversionParam.do", "Settings"}, {"charset.do", "Charset"}};

	public static void writeHeader(JspWriter out, HttpServletRequest request, int menuIndex) throws IOException {
		String base = request.getContextPath() + "/";
		out.write("<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>Report to Excel - Admin</title>\n"
				+ "<style>body{font-family:sans-serif} .fieldName{font-weight:bold;vertical-align:top;padding:4px}"
				+ " .fieldContent{padding:4px} .menu a{margin-right:16px} .menu a.current{font-weight:bold}</style>\n"
				+ "<script>function checkSelectAllBoxEvent(name, allId){var all=document.getElementById(allId);"
				+ "var boxes=document.getElementsByName(name);for(var i=0;i<boxes.length;i++){boxes[i].checked=all.checked;}}</script>\n"
				+ "</head><body>\n<div class=\"menu\">");
		for (int i = 0; i < MENU.length; i++) {
			// A menuIndex outside 0 to MENU.length - 1, such as -1, marks no entry as current.
			out.write("<a href=\"" + base + MENU[i][0] + "\"" + (i == menuIndex ? " class=\"current\"" : "") + ">" + MENU[i][1] + "</a>");
		}
		out.write("</div><hr>\n");
	}

	public static String sectionTitle(String title) {
		return "<h3>" + title + "</h3>";
	}

	public static void writeFooter(JspWriter out, HttpServletRequest request) throws IOException {
		out.write("\n<hr></body></html>\n");
	}
}
