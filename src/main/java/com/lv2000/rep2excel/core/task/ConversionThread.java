package com.lv2000.rep2excel.core.task;

import com.lv2000.rep2excel.convert.ConvertTask;
import com.lv2000.rep2excel.convert.ReportConverter;

/**
 * Runs the conversion of a ConvertTask with the task's converter, stores the result or the error,
 * marks the task done and notifies the task's lock.
 */
public class ConversionThread extends Thread {
	private final ConvertTask task;

	public ConversionThread(ConvertTask task) {
		super("rep2excel-conversion");
		setDaemon(true);
		this.task = task;
	}

	@Override
	public void run() {
		try {
			ReportConverter converter = task.getConverter();
			converter.setProgressInfo(task.getProgress());
			task.setResult(converter.convert(task.getRemoteFileUrl(), task.getCookie(),
					task.getOptions(), task.getStyleContent(), null, task.getCssFile(),
					task.isCompress(), task.getHtmlFileContent()));
		} catch (Throwable t) {
			task.setError(t);
		} finally {
			synchronized (task.getLock()) {
				task.setDone(true);
				task.getLock().notifyAll();
			}
		}
	}
}
