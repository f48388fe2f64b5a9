package com.lv2000.rep2excel.convert.runtime;

/**
 * Limits of the conversion service, read from system properties with defaults:
 * rep2excel.maxForeThreadFileSize (MB, default 5), rep2excel.maxWaitSeconds (default 60),
 * rep2excel.taskThreads (default 2), rep2excel.maxQueuedTasks (default 20).
 */
public class AppContext {
	private static final AppContext instance = new AppContext();

	public static AppContext getInstance() {
		return instance;
	}

	/**
	 * Files smaller than this many megabytes are converted in the calling thread.
	 */
	public int getMaxSizeOfFileRunInForeThread() {
		return Integer.getInteger("rep2excel.maxForeThreadFileSize", 5);
	}

	public int getMaxWaitSeconds() {
		return Integer.getInteger("rep2excel.maxWaitSeconds", 60);
	}

	int getTaskThreads() {
		return Integer.getInteger("rep2excel.taskThreads", 2);
	}

	int getMaxQueuedTasks() {
		return Integer.getInteger("rep2excel.maxQueuedTasks", 20);
	}
}
