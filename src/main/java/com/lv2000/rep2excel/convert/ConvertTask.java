/*
 * Holds the shared state of one conversion task: a cancel flag, the error, a progress record, a
 * ConvertResult2 result and a ReportConverter converter, each with plain accessors. The accessors
 * do not synchronize; getLock exposes one fixed lock object for callers that do.
 */
package com.lv2000.rep2excel.convert;

import com.lv2000.rep2excel.core.model.ConvertOptions;
import com.lv2000.rep2excel.core.model.ProgressInfo;
import com.lv2000.rep2excel.convert.model.task.BaseTask;
import com.lv2000.rep2excel.convert.model.task.ConvertResult2;
import com.lv2000.rep2excel.util.hfb.Hfb;

public class ConvertTask extends BaseTask {
	
	public ConvertTask(String remoteFileUrl, String cookie,
			ConvertOptions options, String styleContent, String cssFile,
			boolean compress, Hfb htmlFileContent) {
		super(remoteFileUrl, cookie, options, styleContent, cssFile, compress,
				htmlFileContent);
	}

	ConvertResult2 result;
	ReportConverter	converter;
	
	public ReportConverter getConverter() {
		return converter;
	}

	public void setConverter(ReportConverter converter) {
		this.converter = converter;
	}

	public ProgressInfo getProgress() {
		return progress;
	}

	public Throwable getError() {
		return error;
	}

	public void setError(Throwable error) {
		this.error = error;
	}

	public ConvertResult2 getResult() {
		return result;
	}

	public void setResult(ConvertResult2 result) {
		this.result = result;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}

	public Object getLock() {
		return lock;
	}

	/**
	 * Final, so every caller that synchronizes on getLock uses the same monitor.
	 */
	final Object lock=new Object();
	boolean cancelled=false;
	Throwable error=null;
	/**
	 * Created with the task, so getProgress returns this object, never null, until it is replaced.
	 */
	ProgressInfo progress=new ProgressInfo();
	
}
