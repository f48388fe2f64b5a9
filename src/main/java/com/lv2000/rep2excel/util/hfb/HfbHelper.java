package com.lv2000.rep2excel.util.hfb;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

/** Loads a report into an Hfb: a local file, or a download over http or https. */
public class HfbHelper {
	public static Hfb getHtmlFileBuffer(String localFile) throws IOException {
		return new Hfb(Files.readAllBytes(new File(localFile).toPath()), localFile);
	}

	/**
	 * Downloads url, sending the cookie when one is given (a text holding "name=value"), takes the
	 * charset from the answer's content type, and keeps a copy with the extension in dir when dir
	 * is a directory. An answer other than 200 gives an empty buffer.
	 */
	public static Hfb getHtmlFileBuffer(String url, String cookie, String extension, String dir) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setInstanceFollowRedirects(true);
		if (null != cookie && cookie.indexOf('=') > 0) {
			con.setRequestProperty("Cookie", cookie);
		}
		byte[] data = new byte[0];
		if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
			try (InputStream in = con.getInputStream()) {
				data = in.readAllBytes();
			}
		}
		String path = null;
		if (null != dir && new File(dir).isDirectory()) {
			File f = File.createTempFile("r2e-download-", "." + (null == extension || extension.isEmpty() ? "htm" : extension), new File(dir));
			Files.write(f.toPath(), data);
			path = f.getPath();
		}
		Hfb hfb = new Hfb(data, path);
		String type = con.getContentType();
		int p = null == type ? -1 : type.toLowerCase().indexOf("charset=");
		if (p >= 0) {
			hfb.setCharsetString(type.substring(p + 8).replace("\"", "").split(";")[0].trim());
		}
		con.disconnect();
		return hfb;
	}
}
