/*
 * Starts the whole web application once for the class on a free local port, with its config and
 * cache folders inside a temporary folder, then drives its pages over HTTP like a browser. Checks
 * read back the properties file that the settings pages write into the config folder. The server
 * and its saved settings last for the whole class, so what one test saves is still in place when
 * the next one runs.
 */
package com.lv2000.rep2excel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lv2000.rep2excel.convert.ReportConverterTest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Drives the web application started by Main, as a browser would. */
public class WebAppTest {
	/**
	 * As a class rule the folder exists before start and is removed only after the last test,
	 * since the running server keeps using the folders inside it.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	private static String base;
	private static File report;

	@BeforeClass
	public static void start() throws Exception {
		// Binding port 0 lets the system pick a free port; the socket is closed at once so the
		// server can bind that number.
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		// The folders are passed as system properties before the server thread starts;
		// savedSettings and the cache check read the same properties back.
		System.setProperty("rep2excel.port", String.valueOf(port));
		System.setProperty("rep2excel.config.dir", tmp.newFolder("config").getPath());
		System.setProperty("rep2excel.cache.dir", tmp.newFolder("cache").getPath());
		// Main.main runs on its own daemon thread so start can go on to poll and the thread does
		// not keep the JVM alive; the checked exception is wrapped because a Runnable can not
		// throw it.
		Thread server = new Thread(() -> {
			try {
				Main.main(new String[0]);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		server.setDaemon(true);
		server.start();
		base = "http://localhost:" + port;
		report = tmp.newFile("table.html");
		Files.write(report.toPath(), ReportConverterTest.TABLE_REPORT.getBytes(StandardCharsets.UTF_8));
		// Polls up to 100 times, 200 ms apart (about 20 seconds), until the server answers; a
		// refused connection arrives as an IOException and means it is not listening yet.
		for (int i = 0; i < 100; i++) {
			try {
				request("GET", "/charset.do", null);
				return;
			} catch (java.io.IOException notYet) {
				Thread.sleep(200);
			}
		}
	}

	/**
	 * Only the folder properties are cleared; the port property stays set.
	 */
	@AfterClass
	public static void clearSettings() {
		System.clearProperty("rep2excel.config.dir");
		System.clearProperty("rep2excel.cache.dir");
	}

	/**
	 * Sends the form, if any, as a URL-encoded body; any status but 200 fails the test before the
	 * body is read.
	 */
	private static byte[] request(String method, String path, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
		c.setRequestMethod(method);
		if (null != form) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = c.getOutputStream()) {
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
		}
		assertEquals(200, c.getResponseCode());
		try (InputStream in = c.getInputStream()) {
			return in.readAllBytes();
		}
	}

	private static String page(String method, String path, String form) throws Exception {
		return new String(request(method, path, form), StandardCharsets.UTF_8);
	}

	private static Properties savedSettings() throws Exception {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(new File(System.getProperty("rep2excel.config.dir"), "rep2excel.properties"))) {
			p.load(in);
		}
		return p;
	}

	private static String enc(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8");
	}

	@Test
	public void charsetPageSavesRestoresAndReportsEmptyChoice() throws Exception {
		String shown = page("GET", "/charset.do", null);
		assertTrue(shown.contains("value=\"ISO-8859-1\""));
		assertTrue(page("POST", "/charset.do", "submit=Save").contains("Please choose a default charset."));

		// The two displayedcharset values are saved as one comma-joined value, in the order sent.
		page("POST", "/charset.do", "submit=Save&defaultcharset=ISO-8859-1&displayedcharset=ISO-8859-1&displayedcharset=UTF-8");
		assertEquals("ISO-8859-1", savedSettings().getProperty("defaultcharset"));
		assertEquals("ISO-8859-1,UTF-8", savedSettings().getProperty("displayedcharset"));

		// The cancel parameter makes the post save nothing, so the earlier default stays.
		page("POST", "/charset.do", "submit=Save&defaultcharset=UTF-8&org.apache.struts.taglib.html.CANCEL=Cancel");
		assertEquals("ISO-8859-1", savedSettings().getProperty("defaultcharset"));

		page("POST", "/charset.do", "submit=" + enc("Restore default setting"));
		assertFalse(savedSettings().containsKey("defaultcharset"));
	}

	@Test
	public void settingsPageSavesAndConversionFollowsIt() throws Exception {
		String path = "/getexcel.do?url=" + enc(report.getPath());
		byte[] xls = request("GET", path, null);
		// With the initial settings the answer is the workbook itself, checked by its first four
		// bytes.
		assertArrayEquals(new byte[] {(byte) 0xD0, (byte) 0xCF, 0x11, (byte) 0xE0}, Arrays.copyOf(xls, 4));
		assertTrue(page("GET", path + "&outputfile=out.xls", null).contains("can not be saved"));

		page("POST", "/conversionParam.do", "fileformat=delimited&outputfile=tocachedir&dateformat=mmdd&adjustcolumnwidth=yes&formatdetect=yes");
		assertEquals("delimited", savedSettings().getProperty("fileformat"));
		// The (?s) flag lets the dot cross line breaks, so the value and its checked mark are
		// found wherever they sit in the page.
		assertTrue(page("GET", "/conversionParam.do", null).matches("(?s).*value=\"tocachedir\"\\s+checked.*"));
		assertTrue(page("GET", path, null).startsWith("Name,Qty,Price"));
		// With output set to the cache folder a bare name is saved there; a full path outside that
		// folder is refused.
		assertTrue(page("GET", path + "&outputfile=out.csv", null).contains("saved"));
		assertTrue(new File(System.getProperty("rep2excel.cache.dir"), "out.csv").isFile());
		assertTrue(page("GET", path + "&outputfile=" + enc(new File(tmp.getRoot(), "out.csv").getPath()), null).contains("can not be saved"));

		page("POST", "/conversionParam.do", "fileformat=xml&org.apache.struts.taglib.html.CANCEL=Cancel");
		assertEquals("delimited", savedSettings().getProperty("fileformat"));
		page("POST", "/conversionParam.do", "fileformat=auto&outputfile=disabled");
		assertEquals("auto", savedSettings().getProperty("fileformat"));
		// A missing file still answers with status 200, since page asserts it, and the error is in
		// the page text.
		assertTrue(page("GET", "/getexcel.do?url=" + enc(report.getPath() + ".none"), null).contains("File not found"));
	}
}
