/*
 * Carries the inputs of one conversion from the caller to the thread that runs it; every input is
 * fixed at construction, while the custom task object and the done flag can change afterwards.
 */
package com.lv2000.rep2excel.convert.model.task;

import com.lv2000.rep2excel.core.model.ConvertOptions;
import com.lv2000.rep2excel.util.hfb.Hfb;

/**
 * The arguments of one ReportConverter.convert call (all but the page options), and whether the
 * conversion is done.
 */
public class BaseTask {
	private final String remoteFileUrl;
	private final String cookie;
	private final ConvertOptions options;
	private final String styleContent;
	private final String cssFile;
	private final boolean compress;
	private final Hfb htmlFileContent;
	/**
	 * Not final, so it can be attached after the task is built.
	 */
	private String customTaskObject;
	/**
	 * Volatile, so that other threads polling isDone see a done flag set by the thread that runs
	 * the conversion.
	 */
	private volatile boolean done = false;

	public BaseTask(String remoteFileUrl, String cookie, ConvertOptions options,
			String styleContent, String cssFile, boolean compress, Hfb htmlFileContent) {
		this.remoteFileUrl = remoteFileUrl;
		this.cookie = cookie;
		this.options = options;
		this.styleContent = styleContent;
		this.cssFile = cssFile;
		this.compress = compress;
		this.htmlFileContent = htmlFileContent;
	}

	public String getRemoteFileUrl() {
		return remoteFileUrl;
	}

	public String getCookie() {
		return cookie;
	}

	public ConvertOptions getOptions() {
		return options;
	}

	public String getStyleContent() {
		return styleContent;
	}

	public String getCssFile() {
		return cssFile;
	}

	public boolean isCompress() {
		return compress;
	}

	public Hfb getHtmlFileContent() {
		return htmlFileContent;
	}

	public String getCustomTaskObject() {
		return customTaskObject;
	}

	public void setCustomTaskObject(String customTaskObject) {
		this.customTaskObject = customTaskObject;
	}

	public boolean isDone() {
		return done;
	}

	public void setDone(boolean done) {
		this.done = done;
	}
}
