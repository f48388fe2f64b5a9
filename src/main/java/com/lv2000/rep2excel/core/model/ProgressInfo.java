package com.lv2000.rep2excel.core.model;

/** The progress of a conversion (0 to 10000) and when it last changed, in milliseconds. */
public class ProgressInfo {
	private int progress;
	private long lastUpdate;

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
		this.lastUpdate = System.currentTimeMillis();
	}

	public long getLastUpdate() {
		return lastUpdate;
	}
}
