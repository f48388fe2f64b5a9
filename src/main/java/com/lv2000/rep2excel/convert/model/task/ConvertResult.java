package com.lv2000.rep2excel.convert.model.task;

import com.lv2000.rep2excel.convert.model.task.ConvertResult2;

/**
 * The outcome of one conversion request: the converter output, or an error and its message.
 */
public class ConvertResult {
	private final String taskId;
	private volatile ConvertResult2 output;
	private volatile Throwable error;
	private volatile String errorMessage;

	public ConvertResult(String taskId) {
		this.taskId = taskId;
	}

	public String getTaskId() {
		return taskId;
	}

	public ConvertResult2 getOutput() {
		return output;
	}

	public void setOutput(ConvertResult2 output) {
		this.output = output;
	}

	public Throwable getError() {
		return error;
	}

	/**
	 * Records the error; its message becomes the error message.
	 */
	public void setError(Throwable error) {
		this.error = error;
		this.errorMessage = error.getMessage() != null ? error.getMessage() : error.toString();
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public void setNotStartedError() {
		this.errorMessage = "The server is busy and the conversion task has not started. Please try again later.";
	}

	public boolean hasError() {
		return errorMessage != null;
	}
}
