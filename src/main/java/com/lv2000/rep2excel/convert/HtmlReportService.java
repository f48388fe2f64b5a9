/*
 * Converts one HTML report, given as a URL or a local file, into workbook or slide output and
 * returns a ConvertResult. convertHtml first loads the report into an Hfb buffer. That buffer's
 * length decides whether the work runs in the calling thread or is handed to the shared task
 * executor. In the background path the caller and the task hand off through three monitor objects
 * (start, accept, complete), always in that order. When a user variable id is given, the
 * foreground path also stores the output in ReportCache.
 */
package com.lv2000.rep2excel.convert;

import com.lv2000.rep2excel.common.MyLoggerFactory;
import com.lv2000.rep2excel.core.model.ConvertOptions;
import com.lv2000.rep2excel.convert.model.task.BaseTask;
import com.lv2000.rep2excel.convert.model.task.ConvertResult;
import com.lv2000.rep2excel.convert.model.task.ConvertResult2;
import com.lv2000.rep2excel.convert.model.task.ReportTask;
import com.lv2000.rep2excel.convert.runtime.AppConfig;
import com.lv2000.rep2excel.convert.runtime.AppContext;
import com.lv2000.rep2excel.convert.runtime.TaskExecutorHolder;
import com.lv2000.rep2excel.util.hfb.Hfb;
import com.lv2000.rep2excel.util.hfb.HfbHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.RejectedExecutionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Report conversion: convert an HTML report to an Excel workbook.
 */
public class HtmlReportService {
	/**
	 * Shared static logger for errors. The info lines about file size are written through a
	 * separate commons-logging Log obtained per call for this class.
	 */
	private static Log log = MyLoggerFactory.getLogger();	
	
	/**
	 * Perform the conversion. When taskInSeparatedThread is true and the file is large enough,
	 * the conversion will be processed in separated thread. Otherwise, it will be performed in the current thread.
	 * @param taskInSeparatedThread	Set true to enable the concurrent conversion, if the file is larger than a limit value.
	 * @param reportId The report ID
	 * @param fileOrUrl The html file path or URL
	 * @param fileFolder The temp file folder
	 * @param options The conversion options
	 * @param excelFile The path of the excel file
	 * @param userVarsId	The user variable id; when set, the output is cached.
	 * @param excelSheetName The excel sheet name.
	 * @param bkColorTransparent	TRUE = create transparent background color for the excel cell
	 * @param customTaskObj Optional value passed to the task
	 * @return	The conversion result 
	 */
	public ConvertResult convertHtml(boolean taskInSeparatedThread, 
			String reportId, String fileOrUrl, String fileFolder, 
			ConvertOptions options,
			String excelFile, ArrayList<String> pptPicturePaths,
			String userVarsId, String excelSheetName, 
			boolean bkColorTransparent,
			String customTaskObj){
		
		Hfb hfb = null;
		fileOrUrl = ReportConverter.normalizeUrl(fileOrUrl);
		
		// Carries an empty id because a task id exists only once one of the two conversion paths
		// runs; it is the result returned for load failures.
		ConvertResult ro = new ConvertResult("");	//For storing the result
		// The limit is in megabytes, as the log lines show, and is multiplied out to bytes in the
		// size check below.
		int sizeOfFileRunInForeThread = AppContext.getInstance().getMaxSizeOfFileRunInForeThread() ;
		
		//Get the HFB
		try{
			if (fileOrUrl.startsWith("http://") || fileOrUrl.startsWith("https://") ){
				long t1 = (new Date()).getTime();
				hfb = HfbHelper.getHtmlFileBuffer(fileOrUrl, fileFolder, "htm", 
						AppConfig.getInstance().getTempDir());
				long t2 = (new Date()).getTime();
				LogFactory.getLog(this.getClass()).info("Download and initial the file: " + fileOrUrl + ". " +
						"It takes " + (t2-t1) + " ms. " +
						"File size: " + hfb.getFileLength_Long() + ", " +
						"maxSizeOfFileRunInForeThread=" + sizeOfFileRunInForeThread + "M." );
				//Retry with "https:" for this domain when the "http:" download returned an empty file
				if (0 == hfb.getFileLength_Long() && 
						fileOrUrl.startsWith("http://") && fileOrUrl.toLowerCase().indexOf("mot.gov.sa")>0){
					fileOrUrl = fileOrUrl.replace("http://", "https://");
					hfb = HfbHelper.getHtmlFileBuffer(fileOrUrl, fileFolder, "htm", 
							AppConfig.getInstance().getTempDir());
				}
			}else{
				// Checking for existence first gives a plain "File not found" result instead of
				// whatever exception the buffer loader would raise.
				if (false == new File(fileOrUrl).exists()){
					log.error("Failed to initial HFB. File not found: " + fileOrUrl);
					ro.setErrorMessage("File not found: " + fileOrUrl);
					return ro;					
				}
				hfb = HfbHelper.getHtmlFileBuffer(fileOrUrl);
				LogFactory.getLog(this.getClass()).info("Initial the file: " + fileOrUrl + ". " +
						"File size: " + hfb.getFileLength_Long() + ", " +
						"maxSizeOfFileRunInForeThread=" + sizeOfFileRunInForeThread + "M." );
			}
		}catch(Throwable t){
			log.error("Failed to initial HFB.", t);
			ro.setError(t);
			return ro;
		}
		
		//Check if file size to determine if it is concurrent thread task or not.
		if (hfb.getFileLength_Long() < (sizeOfFileRunInForeThread * 1024 * 1024L) ){
			taskInSeparatedThread = false;
		}
		
		if (taskInSeparatedThread){
			return convertInBackground(
					reportId, fileOrUrl, fileFolder, 
					options, excelFile, pptPicturePaths, userVarsId, 
					excelSheetName, bkColorTransparent, 
					hfb, customTaskObj);
		}else{
			return convertInForeground(fileOrUrl, fileFolder, 
					options, excelFile, 
					userVarsId, excelSheetName, bkColorTransparent, hfb);
		}
	}

	/**
	 * Convert the HTML report to excel in a task thread, and wait for the result.
	 */
	private ConvertResult convertInBackground(
			String reportId, String fileOrUrl, String fileFolder, 
			ConvertOptions options,
			String excelFile, ArrayList<String> pptPicturePaths,
			String userVarsId, String excelSheetName, 
			boolean bkColorTransparent,
			Hfb hfb, String customTaskObj){

		/* For ensure the task report success/error info could be returned. 
		 * The report flow is based on the notify sign mechanism: thread-based.
		*/		
		BaseTask mainProcessTask = new BaseTask(
				fileOrUrl, fileFolder, options, excelFile, 
				excelSheetName, bkColorTransparent, 
				hfb);
		
		mainProcessTask.setCustomTaskObject(customTaskObj);
		// The id registers the task with the executor holder and is removed again at the end of
		// the synchronized block, whichever way it is left.
		String taskId = TaskExecutorHolder.getInstance().newTaskId();
		ReportTask rt = new ReportTask(taskId, mainProcessTask, reportId, 
				pptPicturePaths, userVarsId);
		
		// Submitting while holding the start-signal monitor means a notify on that monitor cannot
		// be delivered until wait() below releases it, so a fast start is not missed.
		synchronized (rt.getStartSignal() )
		{
			try {
				TaskExecutorHolder.getInstance().submit(rt);
			}catch (RejectedExecutionException e){
				// The executor refused the task, for example because its queue is full; the result
				// is returned without waiting.
				rt.getResult().setErrorMessage("Maximize waiting task exceeded. The server can not accept more request. Please try again later.");
				TaskExecutorHolder.getInstance().removeTask(taskId);
				return rt.getResult();
			}
			//Waiting task start processing:
			int millisToWait = AppContext.getInstance().getMaxWaitSeconds() * 1000;
			if (null != userVarsId){
				//Only wait 1 ms for the task to start when a user variable id is given.
				millisToWait = 1;
			}
			try { 
				// Object.wait takes milliseconds, so the configured seconds were multiplied by
				// 1000. A configured value of 0 makes this wait(0), which waits until notified
				// with no timeout. wait can return on timeout as well as on notify, so isStarted
				// decides which happened.
				rt.getStartSignal().wait(millisToWait);
				if (!rt.isStarted()){
					//Not started the task, then return error info.
					rt.getResult().setNotStartedError();
					return rt.getResult();
				}
				// Marks the task accepted, then wakes one thread waiting on the accept signal.
				rt.setAccepted(true);
				synchronized(rt.getAcceptSignal()){
					rt.getAcceptSignal().notify();
				}
				
				//Waiting the report task thread to complete.
				synchronized(rt.getCompleteSignal()){
					try {
						// Completion gets a fixed 10,000 ms once the task has started, independent
						// of the configured start wait.
						// A task that completed before this monitor was entered has already notified.
						if (!rt.isCompleted()) rt.getCompleteSignal().wait(10000); //After extra 10 seconds, we assumed it has no response from downstream.
						if (!rt.isCompleted()){
							rt.getResult().setErrorMessage("Failed to get report output. Information for vendor: Wait SignalC time out");
							return rt.getResult();
						}
					} catch (InterruptedException e) {
						log.error("Failed to process the signal.", e);
						rt.getResult().setError(e);
					}
				}
			} catch (InterruptedException e) { 
				log.error("Failed to process the signal #2.", e);
				rt.getResult().setError(e);
			} finally {
				TaskExecutorHolder.getInstance().removeTask(taskId);
			}
		}
		return rt.getResult();
	}

	/**
	 * Convert the HTML report to excel in the current thread.
	 */
	private ConvertResult convertInForeground(
			String fileOrUrl, String fileFolder, 
			ConvertOptions options,
			String excelFile,
			String userVarsId, String excelSheetName, 
			boolean bkColorTransparent,
			Hfb hfb){
		
		// A task id is drawn even in the foreground, so every result carries an id.
		String taskId = TaskExecutorHolder.getInstance().newTaskId();
		ConvertResult result = new ConvertResult(taskId);
		ConvertResult2 r = null;
		
		try{
			//convert the HTML report
			ReportConverter converter = new ReportConverter(AppConfig.getInstance().getTempDir());
			r = converter.runWithTimeout(
				fileOrUrl, fileFolder, options, excelFile,
				null, excelSheetName, bkColorTransparent, hfb);
			
			// The output is attached before caching, so a later caching failure leaves both output
			// and error on the result.
			result.setOutput(r);
			
			//Save the data into cache if it is required
			if (null != userVarsId){
				try{
					// Output that is neither Excel nor PPT is not cached.
					if (r.isExcel()){
						Workbook wb = r.getWorkbook();
						if (null != userVarsId){
							String errData = ReportCache.saveWorkbook(userVarsId, fileOrUrl, wb);
							// A non-null return is an error text from the cache; it is only logged
							// and does not fail the conversion.
							if (null != errData){
								log.error(errData);
							}
						}
					}else if (r.isPpt()){
						String errData = ReportCache.saveData(userVarsId, fileOrUrl, r.getPptData());
						if (null != errData){
							log.error(errData);
						}
					}
				}catch (IOException ie){
					log.error("Failed to cache report output", ie);
					// Wrapping the IOException sends it to the outer catch, which records it as
					// the result's error.
					throw new Exception("Failed to cache report output. More info: " + ie.getMessage(), ie);
				}
			}
		}catch (Throwable t){
			log.error("Failed to get excel output", t);
			result.setError(t);
		}
		TaskExecutorHolder.getInstance().removeTask(taskId);
		
		return result;
	}
}
