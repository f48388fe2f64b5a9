package com.lv2000.rep2excel.convert.runtime;

import com.lv2000.rep2excel.core.model.output.OutputFileFormat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.apache.commons.logging.LogFactory;

/**
 * The saved settings of the admin pages. They are kept in rep2excel.properties in the
 * configuration directory (system property rep2excel.config.dir) when one is set, and in memory
 * only when not. Temporary files go to rep2excel.temp.dir (default: rep2excel under the JVM's
 * temporary directory), cached output to rep2excel.cache.dir (default: cache under it).
 */
public class AppConfig {
	public static final String FILE_NAME = "rep2excel.properties";
	private static final AppConfig instance = new AppConfig();

	private final Properties defaults = new Properties();
	private final Properties settings = new Properties(defaults);
	private boolean changed;

	private AppConfig() {
		defaults.setProperty("defaultcharset", "UTF-8");
		defaults.setProperty("displayedcharset", "UTF-8,ISO-8859-1,windows-1252,Shift_JIS,GBK,Big5");
		defaults.setProperty("bodyonly", "false");
		defaults.setProperty("fileformat", "auto");
		defaults.setProperty("outputfile", "disabled");
		defaults.setProperty("autoclosewin", "false");
		defaults.setProperty("formatdetect", "true");
		defaults.setProperty("enablecolor", "true");
		defaults.setProperty("enablefont", "true");
		defaults.setProperty("showimg", "false");
		defaults.setProperty("spaishnumfmt", "false");
		defaults.setProperty("dateformat", "mmdd");
		defaults.setProperty("showpagenum", "false");
		defaults.setProperty("adjustcolumnwidth", "auto");
		reload();
	}

	public static AppConfig getInstance() {
		return instance;
	}

	/** Reads the settings file of the configuration directory, if there is one. */
	public synchronized void reload() {
		settings.clear();
		File f = getConfigFile();
		if (null != f && f.isFile()) {
			try (InputStream in = new FileInputStream(f)) {
				settings.load(in);
			} catch (IOException e) {
				LogFactory.getLog(AppConfig.class).error("Failed to read " + f, e);
			}
		}
		changed = false;
	}

	/** The settings file, or null when no configuration directory is set. */
	public File getConfigFile() {
		String dir = System.getProperty("rep2excel.config.dir");
		return null == dir || dir.trim().isEmpty() ? null : new File(dir, FILE_NAME);
	}

	public synchronized String get(String name) {
		return settings.getProperty(name);
	}

	public synchronized void set(String name, String value) {
		if (null == value) {
			settings.remove(name);
		} else {
			settings.setProperty(name, value);
		}
		changed = true;
	}

	public String getVersion() {
		return "1.0";
	}

	public String getTempDir() {
		String dir = System.getProperty("rep2excel.temp.dir",
				new File(System.getProperty("java.io.tmpdir"), "rep2excel").getPath());
		new File(dir).mkdirs();
		return dir;
	}

	public String getCacheDir() {
		String dir = System.getProperty("rep2excel.cache.dir", new File(getTempDir(), "cache").getPath());
		new File(dir).mkdirs();
		return dir;
	}

	/** Writes changed settings to the settings file; without a configuration directory they stay in memory. */
	public synchronized void flush() {
		File f = getConfigFile();
		if (!changed || null == f) {
			return;
		}
		f.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(f)) {
			settings.store(out, "rep2excel settings");
			changed = false;
		} catch (IOException e) {
			LogFactory.getLog(AppConfig.class).error("Failed to write " + f, e);
		}
	}

	/** TRUE when a date like 06/05/2013 is read day first. */
	public Boolean getDayBeforeMonth() {
		return "ddmm".equals(get("dateformat")) ? Boolean.TRUE : Boolean.FALSE;
	}

	public boolean isShowPageNumber() {
		return Boolean.parseBoolean(get("showpagenum"));
	}

	/** auto, yes or no. */
	public String getAdjustColumnWidth() {
		return get("adjustcolumnwidth");
	}

	public OutputFileFormat getFileFormat() {
		try {
			return OutputFileFormat.valueOf(get("fileformat"));
		} catch (IllegalArgumentException e) {
			return OutputFileFormat.auto;
		}
	}

	public boolean isBodyOnly() {
		return Boolean.parseBoolean(get("bodyonly"));
	}

	public String getDefaultCharset() {
		return get("defaultcharset");
	}

	/** disabled, tocachedir or toanydir. */
	public String getOutputFile() {
		return get("outputfile");
	}

	public boolean isAutoCloseWin() {
		return Boolean.parseBoolean(get("autoclosewin"));
	}
}
