/*
 * Runs one conversion on a worker thread and reports back through flags and monitors shared with
 * the caller. run marks the task started and waits for acceptance when there is no user variable
 * id. It then converts, stores the output, caches it under the id if one is given, and always
 * marks completion. The caller reads the outcome from getResult once the task has completed.
 */
package com.lv2000.rep2excel.convert.model.task;

import com.lv2000.rep2excel.convert.runtime.AppConfig;
import com.lv2000.rep2excel.common.MyLoggerFactory;
import com.lv2000.rep2excel.convert.ReportCache;
import com.lv2000.rep2excel.convert.ReportConverter;
import com.lv2000.rep2excel.convert.runtime.AppContext;

import java.util.ArrayList;

import org.apache.commons.logging.Log;

/**
 * Runs the conversion of a BaseTask on the task executor. The hand-off with the caller goes
 * through three monitors, in order: the task signals start, waits until the caller accepts it
 * (unless the output goes to the cache under a user variable id), converts, stores the result
 * and signals completion.
 */
public class ReportTask implements Runnable {
	private static Log log = MyLoggerFactory.getLogger();
	private final Object startSignal = new Object();
	private final Object acceptSignal = new Object();
	private final Object completeSignal = new Object();
	private final BaseTask task;
	private final String userVarsId;
	private final ConvertResult result;
	/**
	 * Each flag is set before its monitor is notified, so a caller that checks the flag while
	 * holding the monitor, before it waits, cannot miss the signal.
	 */
	private volatile boolean started = false;
	private volatile boolean accepted = false;
	private volatile boolean completed = false;

	public ReportTask(String taskId, BaseTask task, String reportId,
			ArrayList<String> pptPicturePaths, String userVarsId) {
		this.task = task;
		this.userVarsId = userVarsId;
		this.result = new ConvertResult(taskId);
	}

	public void run() {
		synchronized (startSignal) {
			started = true;
			startSignal.notify();
		}
		try {
			// With a user variable id the output goes to the cache, so no caller waits to accept
			// it.
			if (null == userVarsId && !waitAccepted()) {
				log.error("Task " + result.getTaskId() + " was not accepted by its caller; skipped.");
				return;
			}
			ReportConverter converter = new ReportConverter(AppConfig.getInstance().getTempDir());
			ConvertResult2 r = converter.convert(task.getRemoteFileUrl(), task.getCookie(),
					task.getOptions(), task.getStyleContent(), null, task.getCssFile(),
					task.isCompress(), task.getHtmlFileContent());
			result.setOutput(r);
			if (null != userVarsId) {
				String err = null;
				if (r.isExcel()) {
					err = ReportCache.saveWorkbook(userVarsId, task.getRemoteFileUrl(), r.getWorkbook());
				} else if (r.isPpt()) {
					err = ReportCache.saveData(userVarsId, task.getRemoteFileUrl(), r.getPptData());
				}
				// A cache failure is only logged, and the output stays in result.
				if (null != err) {
					log.error(err);
				}
			}
		} catch (Throwable t) {
			log.error("Failed to convert the report in task " + result.getTaskId(), t);
			// Any failure is kept for the caller, an interrupted wait included.
			result.setError(t);
		} finally {
			task.setDone(true);
			// Reached on a skip, a failure and a success alike, so anyone waiting for completion
			// is always released.
			synchronized (completeSignal) {
				completed = true;
				completeSignal.notify();
			}
		}
	}

	/**
	 * Waits up to the configured wait time (0: no limit) for setAccepted(true).
	 */
	private boolean waitAccepted() throws InterruptedException {
		// For example, 30 seconds gives 30000 ms; 0 sets no deadline, and wait(0) blocks until
		// notified.
		long waitMillis = AppContext.getInstance().getMaxWaitSeconds() * 1000L;
		long deadline = System.currentTimeMillis() + waitMillis;
		synchronized (acceptSignal) {
			// The flag is checked again after every wake-up. setAccepted only sets the flag, so a
			// caller must also notify the accept monitor, or else the wait ends only at the
			// deadline, which then sees the flag.
			while (!accepted) {
				long left = deadline - System.currentTimeMillis();
				if (waitMillis > 0 && left <= 0) {
					return false;
				}
				acceptSignal.wait(waitMillis > 0 ? left : 0);
			}
		}
		return true;
	}

	public Object getStartSignal() {
		return startSignal;
	}

	public Object getAcceptSignal() {
		return acceptSignal;
	}

	public Object getCompleteSignal() {
		return completeSignal;
	}

	public ConvertResult getResult() {
		return result;
	}

	public boolean isStarted() {
		return started;
	}

	public boolean isCompleted() {
		return completed;
	}

	public void setAccepted(boolean accepted) {
		this.accepted = accepted;
	}
}
