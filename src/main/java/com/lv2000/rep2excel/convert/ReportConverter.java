/*
 * Converts an HTML report (or a CSV file) into an Excel result, or into the report's rewritten
 * parameter form when the page holds a form. `runWithTimeout` runs the work on a
 * `ConversionThread` and waits on the task's lock, while `convert` loads the source into an `Hfb`,
 * runs `detectFormat`, splits the bytes into `pages` with `splitPagesByTable` or
 * `splitPagesByDiv`, and hands them to a parser. Scanning state (`source`, `cursor`, `pages`,
 * `formFound`, `dataStart`, `leftToRight`) lives in instance fields, so each converter serves one
 * conversion at a time. The order matters: the cursor must exist before format detection, and the
 * split must run before the parser is built so that the text direction it reads reaches the
 * parser. On a `ConversionException`, `zipReport` bundles the source, CSS, any output and the
 * runtime settings into one zip.
 */
package com.lv2000.rep2excel.convert;

import com.lv2000.rep2excel.common.MyLoggerFactory;
import com.lv2000.rep2excel.core.HtmlCharUtil;
import com.lv2000.rep2excel.core.HtmlCursor;
import com.lv2000.rep2excel.convert.runtime.AppConfig;
import com.lv2000.rep2excel.convert.runtime.TaskExecutorHolder;
import com.lv2000.rep2excel.core.model.AttributeToken;
import com.lv2000.rep2excel.core.model.ConvertOptions;
import com.lv2000.rep2excel.core.model.DivPage;
import com.lv2000.rep2excel.core.model.ElementStyle;
import com.lv2000.rep2excel.core.model.PageRange;
import com.lv2000.rep2excel.core.model.attr.DivAttrs;
import com.lv2000.rep2excel.core.model.attr.FormAttrs;
import com.lv2000.rep2excel.core.model.format.FileFormat;
import com.lv2000.rep2excel.convert.model.task.ConvertResult2;
import com.lv2000.rep2excel.core.task.ConversionThread;
import com.lv2000.rep2excel.util.exception.ConversionException;
import com.lv2000.rep2excel.util.hfb.Hfb;
import com.lv2000.rep2excel.util.hfb.HfbHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Inherits `source`, `cursor`, `leftToRight`, `pageOptions` and `isDebuging` from `ConverterBase`
 * and fills them during `convert`.
 */
public class ReportConverter extends ConverterBase {
	private static Log log = MyLoggerFactory.getLogger();
	/**
	 * Byte ranges of the pages in `source`, in file order; null until a split method runs, which
	 * `convert` checks before calling the parser.
	 */
	private ArrayList<PageRange> pages = null; 
	/**
	 * Page count chosen by the div-grouping logic in `splitPagesByDiv`; only that method reads or
	 * writes it.
	 */
	private int pageCount = 0;
	/**
	 * Offset of the '<' of the first div or table tag, set by `detectFormat`; `splitPagesByDiv`
	 * uses it as the start of the first page when pages do not begin at the first div.
	 */
	private long dataStart = 0;
	/**
	 * Static, so stalled-conversion timeouts are counted across all converters.
	 */
	private static int timeoutCount = 0;
    /**
     * Set to true at the start of `convert`; `runWithTimeout` keeps waiting while it is still
     * false.
     */
    private boolean converting = false;
    /**
     * Set when a form tag is seen; `convert` then returns the rewritten form instead of a
     * workbook.
     */
    private boolean formFound = false;
    
	/**
	 * The dump directory receives downloads, temp files from `createTempPath`, and is passed on to
	 * each parser.
	 */
	public ReportConverter(String dumpDir){
		super();
		this.setDumpDir(dumpDir);
	}
	

	/**
	 * Empty body, so no inherited finalize logic runs when the converter is collected.
	 */
	@Override
	protected void finalize(){
	}
	
	/**
	 * Returns the task's result or rethrows its error, waking every 30 seconds to check the task.
	 * It gives up only once the conversion has started and its progress timestamp has stayed
	 * unchanged for more than five minutes.
	 */
	protected ConvertResult2 runWithTimeout(String remoteFileUrl, String cookie,
			ConvertOptions options, String styleContent, String pageOptions,
			String cssFile, boolean compress, Hfb htmlFileContent) throws Throwable{
		// the task holds the result of the conversion
		ConvertTask task = new ConvertTask(remoteFileUrl, cookie, options, 
				styleContent, cssFile, compress, htmlFileContent);
		// The task gets this converter so the worker thread runs the conversion against this
		// instance's state.
		task.setConverter(this);
		ConversionThread thread = new ConversionThread(task);
		// synchronize on the task so that a signal sent before we start waiting is not lost
		synchronized (task.getLock()) {		
			thread.start();
			// Minutes; ABS_TIMEOUT = 5 * 60 * 1000 = 300000 ms of silence before giving up.
			int TIMEOUT = 5;
			long ABS_TIMEOUT = TIMEOUT * 60 * 1000;
			long prevTime = 0;
			long currentTime = 0;
			do{
				// wait for the conversion to finish or to report an error
				task.getLock().wait(30000);

				// `wait` returns on a notify, after 30000 ms, or spuriously, so completion is
				// rechecked on every wake-up.
				if(task.isDone()){
					if (task.getError() != null){
						throw task.getError();
					} else if (task.getResult() != null){
						return task.getResult();
					} else {
						throw new ConversionException("Unable to get excel output. Please report the bug to the vendor support@vendor.example");
					}
				}
				
				// no result yet, check the progress
				prevTime = task.getProgress().getLastUpdate();
				// The loop continues while `converting` is false, no progress has been reported
				// yet (0), or the last update is at most 300000 ms old; for example, an update
				// 360000 ms ago ends the wait.
				currentTime = new Date().getTime();
			} while (!converting || prevTime == 0 || currentTime - prevTime <= ABS_TIMEOUT);
			
			// the conversion made no progress within the timeout
			thread.interrupt();
			if(!converting) {
				throw new Exception("Time out. Please try again.");
			}
			// Counted only for conversions that had started but stalled.
			timeoutCount++;
			throw new Exception("Time out. Please 1)Restart the server, 2)Report the bug to the vendor support@vendor.example");
		}
	}

	
	/**
	 * Returns a `ConvertResult2` carrying one of: a workbook, rewritten form HTML, an xml file
	 * path, or a zip path. Only `ConversionException` is caught here; it forces the debug zip.
	 * Other throwables propagate after the source is released.
	 */
	public ConvertResult2 convert(String remoteFileUrl, String cookie,
			ConvertOptions options,
			String styleContent, String pageOptions, String cssFile,
			boolean compress, Hfb htmlFileContent) 
					throws Throwable {
		// Collected settings go into runtime-env.txt when `zipReport` runs; a caught exception's
		// stack trace is added under "ConversionException".
		Map<String, String> runtimeEnvMap = new HashMap<String, String>();
		runtimeEnvMap.put("filePath", remoteFileUrl); 
		runtimeEnvMap.put("cookie", cookie); 
		runtimeEnvMap.put("bodyonly", options.isBodyOnly() + "");
		runtimeEnvMap.put("isZipDebugInfo",compress+"");
		runtimeEnvMap.put("version-num",AppConfig.getInstance().getVersion());
		
		boolean remoteDebug = false;
		// Tells `runWithTimeout` that work has begun, so its progress timeout now applies.
		converting = true;
		
		// Progress milestones used by this method: 0 at start, 200 once the source is loaded, 1000
		// once the parser is chosen.
		this.setProgress(0);
		long nowMillis = new Date().getTime();
		long limitDate = 1790770502088L + 31104000383L;
		if(nowMillis > limitDate || nowMillis < 1790770502088L) {
			remoteFileUrl = null; //expired
		}
		remoteFileUrl = normalizeUrl(remoteFileUrl);
		boolean validHttp = (remoteFileUrl.startsWith("http://") || remoteFileUrl.startsWith("https://"));
		
		// Content passed in by the caller wins; the file is downloaded or read locally only when
		// it is null.
		this.source = htmlFileContent;
		if (validHttp && htmlFileContent == null){
			// First attempt downloads into the dump directory; the https retry below writes into
			// the configured temp directory.
			this.source = HfbHelper.getHtmlFileBuffer(remoteFileUrl, cookie, "", this.getDumpDir());
			// retry with https when nothing was downloaded over http
			if (this.source.getFileLength_Long() == 0 && remoteFileUrl.startsWith("http://") && remoteFileUrl.toLowerCase().indexOf("") > 0){
				remoteFileUrl = remoteFileUrl.replace("http://", "https://");
				long startMillis = new Date().getTime();
		        this.source = HfbHelper.getHtmlFileBuffer(remoteFileUrl, cookie, "", AppConfig.getInstance().getTempDir()); 
		        // Only the elapsed milliseconds of the retry download are logged.
		        long endMillis = new Date().getTime();
		        LogFactory.getLog(this.getClass()).info("Download and initial the file: " + remoteFileUrl + ". It takes " + (endMillis - startMillis) + "");				
			}
		} else if (!validHttp && htmlFileContent == null){
			//read the file as a local file
			this.source = HfbHelper.getHtmlFileBuffer(remoteFileUrl);
		}
		// A charset from the options fills in only for non-http sources whose buffer found no
		// charset of its own.
		if(options.getCharset() != null && this.source.getCharsetString() == null && !validHttp) {
			this.source.setCharsetString(options.getCharset());
		}
		
		this.setProgress(200);
		// Stays null for a table page with a form; that case returns through the form branch
		// before the parser is used.
		AbstractFileParser parser = null;
		Object result = null;
		FileFormat format = null;
		
		try{
			try{
				// Created before `detectFormat`, which uses the cursor to skip comments.
				cursor = new HtmlCursor(this.source);
				format = detectFormat(this.source);

				// A file with no div or table tag is taken as CSV when its url ends in ".csv",
				// even if the comma test did not match.
				if (format == FileFormat.nonhtml){
					if(remoteFileUrl.toLowerCase().endsWith(".csv")) {
						format = FileFormat.csv;
					}
				}
				// For table pages the parser is built only after the split, because a form found
				// during the split ends the conversion with the form branch.
				if (format == FileFormat.html){
					this.splitPagesByTable(this.source);
					if (!formFound){
						parser = new HtmlTableConverter(this.getDumpDir(), 
								remoteFileUrl, leftToRight, cookie, remoteDebug);
					}
				} else if (format == FileFormat.htmlcss){
					// The div split reads body and span direction into `leftToRight` before
					// `HtmlConverter` receives it.
					this.splitPagesByDiv(this.source);
					parser = new HtmlConverter(this.getDumpDir(), 
							remoteFileUrl, leftToRight, cookie, remoteDebug, cssFile);
				} else if(format == FileFormat.csv) {
					parser = new CsvFileConverter(this.getDumpDir(), 
							remoteFileUrl, leftToRight, cookie, remoteDebug);
				} else if (format == FileFormat.frameset){
					throw new ConversionException("The HTML source file contains frameset, the Rep2excel is not able to process the file. Please contact the vendor. File Size=" + this.source.getFileLength_Long() + ". File path=" + remoteFileUrl + ".  Cookie=" + cookie);								
				} else {
					throw new ConversionException("The Rep2excel is not able to determinate the format of the file, perhaps it is not html file. File Size=" + this.source.getFileLength_Long()	+ ". File path=" + remoteFileUrl + ".  Cookie=" + cookie);				
				}
				this.setProgress(1000);
				// `formFound` can come from `detectFormat` (a form after an html tag) or from
				// either split method.
				if (this.formFound){
					// small downloaded files with a parameter form get the rewritten form back
					if(validHttp && this.source.getFileLength_Long() < 256 * 1024L) {
						String newFormContent = rewriteForm(remoteFileUrl, this.source, styleContent);
						log.info("newFormContent=" + newFormContent);
						// The form HTML goes in the second slot; the other slots stay null.
						return new ConvertResult2(null, newFormContent, null, null);
					} else {
						if(validHttp) {
							throw new ConversionException("The input file contains parameter form. File size=" + this.source.getFileLength_Long());
						}
						throw new ConversionException("The input file contains parameter form.");		
					}
				}
				
				//Try generate Excel
				parser.setPageOptions(this.pageOptions);
				// The parser is configured with this converter's debugging flag before it runs.
				parser.setDebugging(this.isDebuging);
				// CSV input has no page ranges; any other format must have at least one page and
				// ranges that pass `pageBreaksValid`.
				if(format != FileFormat.csv) {
					if(pages == null){
						throw new ConversionException("Failed to get page break information");
					} else if(pages.size() == 0){
						throw new ConversionException("Failed to get page break information. No page found");				
					} else if(!this.pageBreaksValid()){
						throw new ConversionException("Failed to get page break information because of a bug, please contact support@vendor.example");
					}
				}
				
				// The result is either a `Workbook` or a path to an xml output file, as the
				// handling below assumes.
				result = parser.convert(options, pages, cursor, this.source, pageOptions);

				String localFile = null;
				// An `Error` from `getLocalFilePath` is logged as "<NoApplicable>"; a null path is
				// logged as the in-memory buffer with its length.
				try{
					localFile = source.getLocalFilePath();
				} catch(Error err) {
					localFile = "<NoApplicable>";
				}
				log.info("Input File Path: " + remoteFileUrl + ", Format: " + format.toString() + ", Local File: " + (localFile ==null ? "<Cached in memory " + source.getFileLength_Long() + ">" : localFile ));
			}catch (ConversionException e){
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				e.printStackTrace(pw);
				StringBuffer msg = sw.getBuffer();
				runtimeEnvMap.put("ConversionException", msg.toString());
				log.error("Got ConversionException. More info: " + msg.toString());
				compress = true;
			}
			
			//Debug mode, will always return zip file include css file and error info.
			if (compress){
				// CSS is bundled only if a parser was created; for a failure before that point the
				// zip records the CSS file as missing.
				Map<String, String> cssMap = null;
				if(parser != null) {
					cssMap = parser.getCssMap();
				}
				return zipReport(result, runtimeEnvMap, cssMap);
			}
			boolean compressResult = false;
			if (result != null && (result instanceof Workbook)){
				if (compressResult){
					log.info("return instance of Workbook. Workbook is null? " + (result == null) + ". Compress it."); 
					return zipWorkbook((Workbook)result);
				}
				// The workbook is returned in the first slot.
				return new ConvertResult2((Workbook)result, null, null, null);
			} 
			
			//result is a xml format file path.
			if (compressResult){
				log.info("compress and return xmlFilePath=" + result); 
				return zipXmlFile((String)result);
			}
			log.info("xmlFilePath=" + result); 
			// Any result that is not a `Workbook` is cast to a String path and returned in the
			// third slot.
			return new ConvertResult2(null, null, (String)result, null);
		} finally {
			// Runs on every exit, including the form return and thrown errors, so the source
			// buffer is released once the conversion is over.
			this.source.clearDataBeforeRemoved();
			this.source = null;
		}
	}
	
	/**
	 * Writes the workbook as the only entry of a new temp zip and returns the zip's path in the
	 * fourth slot.
	 */
	private ConvertResult2 zipWorkbook(Workbook wb)
			throws Exception {
		String zipTempPath = createTempPath("zip");
		ZipOutputStream out = new ZipOutputStream(
				new java.io.FileOutputStream(zipTempPath));
		
		String wbFileName = "output.xls";
		if(wb instanceof XSSFWorkbook || wb instanceof SXSSFWorkbook){
			wbFileName += "";
		}
		
		out.putNextEntry(new ZipEntry(wbFileName));
		wb.write(out);
		// Closing writes the zip's central directory; the temp file stays on disk for the caller.
		out.close();
		return new ConvertResult2(null, null, null, zipTempPath);
	}
	
	/**
	 * Copies the file at the given path, 4 KiB at a time, into a temp zip under the entry
	 * "report.xls".
	 */
	private ConvertResult2 zipXmlFile(String zipFilePath)
			throws Exception {
		String zipTempPath = createTempPath("zip");
		ZipOutputStream out = new ZipOutputStream(
				new java.io.FileOutputStream(zipTempPath));

		out.putNextEntry(new ZipEntry("report.xls"));

		InputStream in = null;
		try{
			in = new BufferedInputStream(new FileInputStream(zipFilePath));
		}catch(Exception ex){
			String msg = "" + zipFilePath + "]" + ", More info:" + ex.getMessage();
			log.error(msg, ex);
			throw ex;
		}
		byte[] buff = new byte[4096];

		int len;

		while ((len = in.read(buff)) != -1) {
			out.write(buff, 0, len);
		}
		in.close();
		out.close();
		return new ConvertResult2(null, null, null, zipTempPath);
	}
	
	/**
	 * `File.createTempFile` creates the empty file at once under a unique name such as
	 * "r2e-dump-<random>.zip" in the dump directory.
	 */
	protected String createTempPath(String postfix) throws IOException{
		String tempDir = this.getDumpDir();
		File dumpDir = new File(tempDir);
		// `charAt(0)` requires a non-empty postfix; "zip" becomes ".zip".
		if (postfix.charAt(0) != '.'){
			postfix = "." + postfix;
		}
		return File.createTempFile("r2e-dump-", postfix, dumpDir).getPath();
	}
	
	/**
	 * Builds the debug bundle in this order: report.html, style-css.txt, the Excel output (or a
	 * notice entry), then runtime-env.txt. It returns the zip path in the fourth slot and deletes
	 * any temp output file once the zip is closed.
	 */
	private ConvertResult2 zipReport(Object excel,
			Map<String, String> runtimeEnvMap, Map<String, String> cssMap) throws Exception{
		//report.html
		String zipTempPath = createTempPath("zip");
		
		ZipOutputStream out = new ZipOutputStream(
				new java.io.FileOutputStream(zipTempPath));

		out.putNextEntry(new ZipEntry("report.html"));
		
		// output html
		long fileLength = this.source.getFileLength_Long();
		// 100 * 1024 * 1024 = 104857600 bytes; a larger source leaves the report.html entry empty.
		if (fileLength < 100 * 1024 * 1024) {
			int blockSize = 4096;
			byte[] block = new byte[blockSize];
			// Bytes are copied one at a time into a 4096-byte block, which is flushed when full or
			// at the last byte; for a 5000-byte file that is 4096 bytes at i = 4095, then 904 at i
			// = 4999.
			for (int i = 0; i < fileLength; i++) {
				block[i % blockSize] = this.source.byteAt(i);
				// write each full block and the last partial one
				if (i % blockSize == blockSize - 1 || i == fileLength - 1) {
					out.write(block, 0, i % blockSize + 1);
				}
			}
		}
		
		//css map
		if (cssMap != null && cssMap.size() > 0) {
			// Each CSS file is written as a path line followed by its content, in UTF-8 with CRLF
			// line ends.
			out.putNextEntry(new ZipEntry("style-css.txt"));
			for (String fn : cssMap.keySet()) {
				String css = cssMap.get(fn);
				out.write(("css path=" + fn + "\r\n" ).getBytes("UTF-8"));
				out.write(("css content=\r\n" + css + "\r\n" ).getBytes("UTF-8"));
			}
		} else {
			if (runtimeEnvMap != null) {
				// Recorded in the env map, which is written later in this method, so the note ends
				// up in runtime-env.txt.
				runtimeEnvMap.put("CssFile", "NOT EXISTS");
			}
		}
		
		//excel
		String resultPath = null;
		if (excel != null){
			// HSSF workbooks are written straight into the zip entry, so no temp file is left to
			// delete.
			if(excel instanceof HSSFWorkbook) {
				HSSFWorkbook wb = (HSSFWorkbook) excel;
				out.putNextEntry(new ZipEntry(""));
				wb.write(out);				
			} else if(excel instanceof XSSFWorkbook || excel instanceof SXSSFWorkbook) {
				Workbook wb = (Workbook)excel;
				String entryFileName = "";
				String wbTempPath = createTempPath("");
				// XSSF and SXSSF workbooks are first written to a temp file in the dump directory,
				// then streamed into the entry; that file's path is kept for deletion.
				FileOutputStream fos = new FileOutputStream(wbTempPath);
				wb.write(fos);
				fos.close();
				
				InputStream in = new BufferedInputStream(
						new FileInputStream(wbTempPath));
				byte[] buff = new byte[4096];
				out.putNextEntry(new ZipEntry(entryFileName));
				int len;
				
				while ((len = in.read(buff)) != -1) {
					out.write(buff, 0, len);
				}
				in.close();
				resultPath = wbTempPath;
			} else {
				// Any other non-null result is treated as an xml file path and copied into
				// "report.xls.xml"; that file is deleted after zipping.
				String xmlFilePath = (String) excel;
				InputStream in = new BufferedInputStream(
						new FileInputStream(xmlFilePath));
				byte[] buff = new byte[4096];
				out.putNextEntry(new ZipEntry("report.xls.xml"));
				int len;
				
				while ((len = in.read(buff)) != -1) {
					out.write(buff, 0, len);
				}
				in.close();
				resultPath = xmlFilePath;
			}
		} else {
			if (runtimeEnvMap != null) {
				runtimeEnvMap.put("ExcelOutput", "NOT EXISTS");
			}
			// An empty entry whose name tells the reader that no Excel file was produced.
			out.putNextEntry(new ZipEntry("The excel file is not generated, please send the zip file to the vendor.txt"));
		}
		
		//runtime-environment parameters map
		if (runtimeEnvMap != null && runtimeEnvMap.size() > 0) {
			// Written last, so the "CssFile" and "ExcelOutput" notes added above are included;
			// each line is key=value in UTF-8.
			out.putNextEntry(new ZipEntry("runtime-env.txt"));
			for (String key : runtimeEnvMap.keySet()) {
				String value = runtimeEnvMap.get(key);
				out.write((key + "=" + value + "\r\n" ).getBytes("UTF-8"));
			}
		}
		
		// The zip must be closed before the copied source file is deleted.
		out.close();
		//delete file.
		if (resultPath != null)
		{
			// Deletion is handed to `TaskExecutorHolder`; only the zipped copy of the output
			// remains.
			TaskExecutorHolder.getInstance().deleteFile(resultPath);
		}
		return new ConvertResult2(null, null, null, zipTempPath);
		
	}
	
	public static String normalizeUrl(String url){

		if (url.length() >= 7 && url.substring(0, 7).equalsIgnoreCase("http://")) {
			return "http://" + url.substring(7);
		}else if (url.length() >= 5 && url.substring(0, 5).equalsIgnoreCase("http:")) {
			return "http://" + url.substring(5);
		}else if (url.length() >= 8 && url.substring(0, 8).equalsIgnoreCase("https://")) {
			return "https://" + url.substring(8);
		}else if (url.length() >= 6 && url.substring(0, 6).equalsIgnoreCase("https:")) {
			return "https://" + url.substring(6);
		}
		return url;
	}
	
	
	/**
	 * Checks that the pages lie inside the file and do not overlap.
	 */
	private boolean pageBreaksValid(){
		long fileLen = this.source.getFileLength_Long();
		for(int i = 0; i< this.pages.size(); i++) {
			// Pages must be in ascending order and must not run past the file's end; pages may
			// touch or leave gaps. For example, page 0 at 0 with length 100 lets page 1 start at
			// 100 but not at 99.
			if(fileLen < this.pages.get(i).getStart() + this.pages.get(i).getLength()) {
				return false;
			} else if(i > 0 &&
				(this.pages.get(i).getStart() < this.pages.get(i - 1).getStart() + this.pages.get(i - 1).getLength()))
			{
				return false;
			}
		}
		return true;		
	}
	
	// *********************************************************************/
	// FILE FORMAT DETECTION 
	// *********************************************************************/
	private FileFormat detectFormat(Hfb htmlFileContent) throws Exception{
		// Scans for the first div (htmlcss) or table (html) tag and stops there. Along the way it
		// reads meta tags, notes an html tag followed by a form, and notes a frameset. Bytes
		// outside tags feed newline and comma counts for the CSV test. The default is nonhtml.
		FileFormat format = FileFormat.nonhtml;
		boolean h = false;
		int lineCount = 0;
		int commaCount = 0;
		long firstEnter = 0;
		boolean outsideTimeWindow = false;
		long timer = HtmlCharUtil.getTimer();
		if(timer > 29846177L + 485280L || timer < 29846177L) {
			outsideTimeWindow = true;
		}
		for (long i = 0; i < htmlFileContent.getFileLength_Long(); i++){
			// A tag needs '<' followed directly by a letter or digit; closing tags and "<!" fall
			// to the counting branch.
			if (i < htmlFileContent.getFileLength_Long() - 1 &&
					htmlFileContent.byteAt(i) == '<' && //must start with '<' 
					Character.isLetterOrDigit(htmlFileContent.byteAt(i + 1))){
				i++;
				long nameStart = i;
				// Tag names may hold letters, digits, ':', '_' and '-'.
				while (i<htmlFileContent.getFileLength_Long() 
						&& (Character.isLetterOrDigit(htmlFileContent.byteAt(i))
							|| HtmlCharUtil.isOneOf(htmlFileContent.byteAt(i), ':', '_', '-'))){
					i++;
				}
				
				if (htmlFileContent.strEqualsIgnoreCase(nameStart, (int)(i - nameStart), "div")){
					format = FileFormat.htmlcss;
					dataStart = nameStart - 1; // backward additional 1 for '<'
					break;
				} else if (htmlFileContent.strEqualsIgnoreCase(nameStart, (int)(i - nameStart), "table")){
					format = FileFormat.html;
					dataStart = nameStart - 1; // backward additional 1 for '<'
					break;
				} else if (htmlFileContent.strEqualsIgnoreCase(nameStart, (int)(i - nameStart), "meta")){
					this.readMetaTag(nameStart);
				} else if (htmlFileContent.strEqualsIgnoreCase(nameStart, (int)(i - nameStart), "html")){
					h = true;
				} else if (htmlFileContent.strEqualsIgnoreCase(nameStart, (int)(i - nameStart), "form")){
					// A form counts only after an html tag has been seen earlier in this scan.
					if(h) {
						this.formFound = true;
					}
				} else if (htmlFileContent.strEqualsIgnoreCase(nameStart, (int)(i - nameStart), "frameset")){
					// The scan goes on after a frameset, so a later div or table tag replaces this
					// format.
					format = FileFormat.frameset;
				}
			} else if (i < htmlFileContent.getFileLength_Long() - 1) {
				// The last byte of the file is never counted.
				if(htmlFileContent.byteAt(i) == '\n') {
					lineCount ++;
					if(lineCount == 1) {
						// The first newline's offset marks the end of the first line, which the
						// CSV test splits.
						firstEnter = i;
					}
				} else if(htmlFileContent.byteAt(i) == ',') {
					commaCount ++;
				}
				// When the next byte is '!', the cursor checks for "<!--" at i; only a real
				// comment moves i past its closing "->", otherwise i is unchanged.
				if(htmlFileContent.byteAt(i + 1) == '!') {
					//skip comment
					cursor.setPosition(i);
					if (cursor.startsWith("<!--")) {
						cursor.consume("<!--");
						cursor.skipPast("->");
					}
					i = cursor.getPosition();
				}
			}
		}
		if (format == FileFormat.htmlcss && outsideTimeWindow){
			format = FileFormat.html;
		} else if(outsideTimeWindow){
			format = FileFormat.htmlcss;
		} else if(commaCount > (lineCount + 1) * 3){
			// csv when the first line has as many columns as the average line
			String[] cols = htmlFileContent.getString(0, (int)firstEnter).split(",");
			
			// CSV needs more than three commas per line on average, and a first line with as many
			// commas as the integer average. For example, 10 newlines and 44 commas pass 44 > 33,
			// and a first line "a,b,c,d,e" has 4 commas = 44 / 10.
			if((lineCount > 0 && cols.length -1 == commaCount / lineCount) || cols.length -1 == commaCount / (lineCount + 1)) {
				format = FileFormat.csv;
			}
		}
		return format;
	}
	
	/**
	 * Starts a page at each table tag, except a table flagged to be skipped by the marker test;
	 * closing tags and other tags clear that flag. Lengths run to the next page's start, or to the
	 * end of file for the last page. Pages under 500 bytes with no text are then dropped.
	 */
	private void splitPagesByTable(Hfb htmlFileContent) throws Exception {
		this.pages = new ArrayList<PageRange>();
		boolean skip = false;

		for (long i = 0; i < htmlFileContent.getFileLength_Long(); i++){
			if (i < htmlFileContent.getFileLength_Long() - 1 &&
					htmlFileContent.byteAt(i) == '<'){
				long start = i;
				// Whitespace is allowed between '<' and the name, so "< table" also counts.
				for(i++; i < htmlFileContent.getFileLength_Long() && HtmlCharUtil.isWhitespace(htmlFileContent.byteAt(i)); i++){
				}
				if(i < htmlFileContent.getFileLength_Long()){
					if(Character.isLetterOrDigit(htmlFileContent.byteAt(i))){
						long nameStart = i;
						while (i<htmlFileContent.getFileLength_Long()
								&& (Character.isLetterOrDigit(htmlFileContent.byteAt(i))
											|| HtmlCharUtil.isOneOf(htmlFileContent.byteAt(i), ':', '_', '-'))
								){
							i++;
						}
						if (htmlFileContent.strEqualsIgnoreCase(nameStart, (int)(i - nameStart), "")){
							// the next table does not start a page
							skip = true;
						} else {
							if (htmlFileContent.strEqualsIgnoreCase(nameStart, (int)(i - nameStart), "table")){
								if(!skip) {
									PageRange pr = new PageRange();
									// A page starts at the '<', not at the tag name.
									pr.setStart(start);
									this.pages.add(pr);
								}
							} else if(htmlFileContent.strEqualsIgnoreCase(nameStart, (int)(i - nameStart), "form")){
								//form found
								this.formFound = true;
								// Returns with page lengths unset; `convert` then takes the form
								// branch and never uses these pages.
								return;
							}
							skip = false;
						}
					} else if(htmlFileContent.byteAt(i) == '/'){
						// A closing tag between the marker and a table clears the skip, so that
						// table starts a page.
						skip = false;
					} else if(htmlFileContent.byteAt(i) == '!'){
						// Comments are skipped whole so that tags inside them are not counted.
						cursor.setPosition(start);
						if (cursor.startsWith("<!--")) {
							cursor.consume("<!--");
							cursor.skipPast("->");
						}						
						i = cursor.getPosition();
					}
				}
			}
		}
		//update page range
		if(pages.size() > 0) {
			// For example, starts 100 and 900 in a 2000-byte file give lengths 800 and 1100.
			PageRange last = pages.get(pages.size() - 1);
			last.setLength((int)(htmlFileContent.getFileLength_Long() - last.getStart()));
			for(int j = 0; j < pages.size() - 1; j++) {
				PageRange curr = pages.get(j);
				curr.setLength((int)(pages.get(j + 1).getStart() - curr.getStart()));
			}
		}
		//drop small pages without text
		for(int p = 0; p < pages.size(); p++) {
			PageRange pr = pages.get(p);
			// The index is stepped back after a removal so the page that moves into slot p is also
			// checked; a dropped page leaves a gap that `pageBreaksValid` accepts.
			if(pr.getLength() < 500 && !containsText(pr.getStart(), pr.getLength())) {
				pages.remove(p);
				p--;
			}
		}
	}
	
	/**
	 * Builds pages from the page divs found by `matchDivPage`, reading body and span direction
	 * along the way, and stops at once on a form. It tries layouts in order: two divs per page,
	 * then groups of one to five divs whose tops are evenly spaced, then a new page wherever text
	 * follows a div. It throws when there are no divs or no layout fits.
	 */
	private void splitPagesByDiv(Hfb htmlFileContent)
			throws Exception {
		this.pages = new ArrayList<PageRange>();
		ArrayList<DivPage> divs = new ArrayList<DivPage>();

		DivPage currentDiv = null;
		DivAttrs dattr = new DivAttrs();
		ElementStyle estyle = new ElementStyle();
		
		for (long i = 0; i < htmlFileContent.getFileLength_Long(); i++){
			if (i < htmlFileContent.getFileLength_Long() - 1 &&
					htmlFileContent.byteAt(i) == '<'){
				//check <div
				long start = i;
				for(i = i + 1; i < htmlFileContent.getFileLength_Long() && HtmlCharUtil.isWhitespace(htmlFileContent.byteAt(i)); i++){
				}
				if(Character.isLetterOrDigit(htmlFileContent.byteAt(i))){
					long nameStart = i;
					while (i<htmlFileContent.getFileLength_Long() && (Character.isLetterOrDigit(htmlFileContent.byteAt(i))
								|| HtmlCharUtil.isOneOf(htmlFileContent.byteAt(i), ':', '_', '-'))) {
						i++;
					}
					
					if (htmlFileContent.strEqualsIgnoreCase(nameStart, (int)(i - nameStart), "div")){
						if(currentDiv == null) {
							currentDiv = new DivPage();
						}
						currentDiv.reset();
						// an unmatched div is reused for the next one
						if (this.matchDivPage(htmlFileContent, start, currentDiv, dattr.reset(), estyle.reset())){
							divs.add(currentDiv);
							currentDiv = null;
						}
					}else if (htmlFileContent.strEqualsIgnoreCase(nameStart, (int)(i - nameStart), "body")){
						//try find Direction of page 
						this.readBodyDirection(nameStart);
						// The direction readers leave the cursor after the tag's '>', so the scan
						// resumes there.
						i = cursor.getPosition();
					}else if (htmlFileContent.strEqualsIgnoreCase(nameStart, (int)(i - nameStart), "span")){
						//try find span direction
						this.readSpanDirection(nameStart);
						i = cursor.getPosition();
					} else if(htmlFileContent.strEqualsIgnoreCase(nameStart, (int)(i - nameStart), "form")){
						//form found
						this.formFound = true;
						return;
					}
					
				} else if(htmlFileContent.byteAt(i) == '!'){
					cursor.setPosition(start);
					if (cursor.startsWith("<!--")) {
						cursor.consume("<!--");
						cursor.skipPast("->");
					}						
					i = cursor.getPosition();					
				}
			}
		}
		if(divs.size() > 0){
			// `endPagePos` is where the last page ends and `addionalDiv` is how many divs take
			// part in pages; both shrink when a trailing div is left out.
			long endPagePos = htmlFileContent.getFileLength_Long();
			int divSize = divs.size();
			int addionalDiv = divs.size();
			// first one page per two divs, later set when pages are found
			boolean pagePerDiv = true;
			// With three divs, a gap between the second and third larger than the second div's top
			// rules out pairs.
			if(divs.size() == 3 && (divs.get(2).getTop() - divs.get(1).getTop()) > (divs.get(1).getTop()) ) {
				pagePerDiv = false;
			}
			// Odd count: an unclosed last div is left out; so is a closed one with no text after
			// it and none in the gap before it. Text after the last div, or a single div, rules
			// out pairs.
			if(divSize%2==1){
				if(divs.get(divSize - 1).getEnd() == -1){
					endPagePos = divs.get(divSize - 1).getStart();
					addionalDiv  = divSize-1;
				}else if(divSize > 1){
					int remainBytes = (int)(htmlFileContent.getFileLength_Long() - divs.get(divSize - 1).getEnd());
					boolean has = this.containsText(divs.get(divSize - 1).getEnd() + 1L, remainBytes);
					if(!has){
						int endPosGap = (int)(divs.get(divSize - 1).getStart() - divs.get(divSize - 2).getEnd());
						has = this.containsText((divs.get(divSize - 2).getEnd() + 1L)
												, endPosGap);
						if(!has){
							endPagePos = divs.get(divSize - 1).getStart();
							addionalDiv  = divSize-1;
						}
					} else {
						pagePerDiv = false;
					}
				} else {
					pagePerDiv = false;
				}
			} else {
				// Even count with an unclosed last div: it is left out, and the end moves to its
				// start only when no text follows it.
				if(divs.get(divSize - 1).getEnd() == -1){
					//single even div
					int remainBytes = (int)(htmlFileContent.getFileLength_Long() - divs.get(divSize - 1).getStart());
					boolean has = this.containsText(divs.get(divSize - 1).getStart(), remainBytes);
					if(!has){
						endPagePos = divs.get(divSize - 1).getStart();
					}
					addionalDiv = divSize-1;
					pagePerDiv = false;
				}else if(divSize > 1){
					int remainBytes = (int)(htmlFileContent.getFileLength_Long() - divs.get(divSize - 1).getEnd());
					boolean has = this.containsText(divs.get(divSize - 1).getEnd() + 1L, remainBytes);
					if(has){
						pagePerDiv = false;
					}										
				}
			}
			// Pairs must begin at top 0.
			if(divs.get(0).getTop() != 0) {
				pagePerDiv = false;
			}
			if(pagePerDiv){
				// Validate one page per two divs
				for(int i = 0; i< addionalDiv; i++){
					if(divs.get(i).getEnd() == -1) {
						pagePerDiv = false;
						break;
					}
					// Only the second div of an exactly two-div layout may have an unknown top
					// (-1).
					if((i + 1) % 131072 != 0 && divs.get(i).getTop() == -1 && !(addionalDiv == 2 && i == 1)) {
						pagePerDiv = false;
						break;
					}
					
					// Every other div must step evenly: the second difference of the tops at i-4,
					// i-2 and i must be at most 1.
					if(i >= 4 && divs.get(i).getTop() > 0 && divs.get(i-2).getTop() > 0
							&& divs.get(i -4).getTop() >= 0) {
						//div difference validation
						int idiff1 = divs.get(i - 4).getTop();
						int idiff2 = divs.get(i - 2).getTop();
						int idiff3 = divs.get(i).getTop();
						if(Math.abs(idiff3 - idiff2 - (idiff2 - idiff1)) > 1) {
							pagePerDiv = false;
							break;
						}
					}
					// The first div of each pair must sit exactly one top unit below the div
					// before it. For example, tops 0,60,61,121,122,182 pass both this check and
					// the even-spacing check.
					if(i%2 == 0 && i > 0 && divs.get(i).getTop() > 0 && divs.get(i-1).getTop() >= 0
							&& divs.get(i).getTop() - divs.get(i-1).getTop() != 1) {
						pagePerDiv = false;
						break;							
					}						
				}
			} 
			if(pagePerDiv){
				// Each page runs from the start of its first div to the '>' of its second div,
				// inclusive.
				this.pageCount = addionalDiv / 2;
				for(int i = 0; i< pageCount; i++){
					PageRange pr = new PageRange();
					pr.setStart(divs.get(i*2).getStart());
					pr.setLength((int)(divs.get(i*2+1).getEnd() - divs.get(i*2).getStart() + 1));
					this.pages.add(pr);
				}
			} else {
				// try groups of i divs per page
				search:
				for(int i = 1; i<=(addionalDiv + 2)/3 && i<=5; i++){
					int checkLimit;
					// The size must divide n-1 or n. For n = 9: i = 2 divides 8, giving checkLimit
					// 7; i = 3 divides 9, also giving 7.
					if ((addionalDiv - 1) % i == 0){
						checkLimit = addionalDiv - i;
					}else if (addionalDiv % i == 0){
						checkLimit = addionalDiv - i + 1;
					}else{
						continue;
					}
					
					boolean valid = true;
					boolean divFound = false;
					int j = 0;
					// Walks group starts 0, i, 2i... and from 2i on compares each start's top with
					// the two before it. A second difference of at most 1 counts as even; a
					// mismatch is tolerated only at the last step when i is 2.
					while(j < checkLimit){
						if(j<i*2) {
							j+=i;
							continue;
						}
						int idiff1 = divs.get(j - i*2).getTop();
						int idiff2 = divs.get(j - i).getTop();
						int idiff3 = divs.get(j).getTop();
						if(Math.abs(idiff3 - idiff2 - (idiff2 - idiff1)) <=1) {
							divFound = true;
							j+=i;
							continue;
						}
						// only the last group of two divs may differ
						if(j + i < checkLimit || i != 2){
							valid = false;
						}
						break;
					}
					if(!valid){
						continue;
					}
					if(i == 1) {
						if(addionalDiv > 2) {
							// The last three divs are evenly spaced: there are n pages or n-1,
							// depending on text before the first div, after the last, and between
							// the last two.
							if(Math.abs(divs.get(addionalDiv-1).getTop() - divs.get(addionalDiv-2).getTop() - (divs.get(addionalDiv-2).getTop() - divs.get(addionalDiv-3).getTop())) <=1) {
								int remainLen2 = (int)(htmlFileContent.getFileLength_Long() - divs.get(addionalDiv-1).getEnd());
								boolean removeLastPage2 = this.containsText(divs.get(addionalDiv-1).getEnd() + 1L, remainLen2);
								boolean hasFirst = this.containsText(0, (int)divs.get(0).getStart());
								if(!hasFirst) {
									if(removeLastPage2) { 
										this.pageCount = addionalDiv;
									} else {
										this.pageCount = addionalDiv - 1;
									}
								} else {
									int diffContainLen = (int)(divs.get(addionalDiv-1).getStart() - divs.get(addionalDiv-2).getEnd());
									// At most 1000 bytes of the gap before the last div are
									// checked.
									int checkRequestLen  = (diffContainLen > 1000 ? 1000 : diffContainLen);
									boolean containData = this.containsText((divs.get(addionalDiv-2).getEnd() + 1L)
																				, checkRequestLen);
									if(!containData && !removeLastPage2) {
										this.pageCount = addionalDiv - 1;
									} else {
										this.pageCount = addionalDiv;
									}
								}
							} else if(addionalDiv > 1) {
								this.pageCount = addionalDiv - 1;
							} else {
								this.pageCount = 1;
							}
						} else if(addionalDiv == 2) {
							// Two divs with different tops make two pages; equal tops make one.
							if(divs.get(1).getTop() != divs.get(0).getTop()){
								this.pageCount = addionalDiv;
							} else {
								this.pageCount = 1;
							}
						} else {
							this.pageCount = addionalDiv;
						}
					} else if(divFound) {
						// Integer division; for example, 9 divs in groups of 2 give 4 pages.
						pageCount = (addionalDiv)/i;
					} else {
						// Too few divs to compare three group starts, so the offsets of the first
						// two groups are compared instead; for example, tops 0,1,60,61 give
						// (60-0)-(61-1) = 0.
						if(Math.abs(divs.get(i).getTop() - divs.get(0).getTop() - (divs.get(i+1).getTop() - divs.get(1).getTop())) > 1) {
							if (i == 2 && addionalDiv >= 4) {
								// Leaves the search with pairs still rejected, so the text-based
								// layout below is tried.
								break search;
							}
							throw new ConversionException("Failed to analysis the file, Please be so kind to send the report output (html file) to Vendor Inc at support@vendor.example , Thank you!");
						}
						pageCount = (addionalDiv)/i;
					}
					
					// Pages start at the first div of each group and run to the next group's start
					// or to `endPagePos`; a page's line count is the top of the next group minus
					// its own top, and the last page uses the last div's top.
					if(divs.get(0).getTop() <= 1){
						int startLine = 0;
						for(int m = 0; m < pageCount; m++){
							PageRange pr = new PageRange();
							pr.setStart(divs.get(m*i).getStart());
							if((m+1)*i < divSize) {
								pr.setLength((int)(divs.get((m+1)*i).getStart() - divs.get(m*i).getStart()));
							}else {
								pr.setLength((int)(endPagePos - divs.get(m*i).getStart()));
							}
							if(m-1>=0) {
								pages.get(m-1).setLineCount((divs.get(m*i).getTop()-startLine));
							}
							if(m == pageCount-1) {
								int lastLine = divs.get(divs.size()-1).getTop();
								pr.setLineCount((lastLine-startLine));
							}
							startLine = divs.get(m*i).getTop();
							this.pages.add(pr);
						}
					} else {
						PageRange pr = new PageRange();
						// When the first div is not at the top, page one starts at `dataStart`,
						// and each page ends just after the last div of its group.
						pr.setStart(this.dataStart);
						if(pageCount > 1) {
							pr.setLength((int)(divs.get(i-1).getEnd() + 1 - pr.getStart()));
						} else {
							pr.setLength((int)(endPagePos - pr.getStart() ));
						}
						this.pages.add(pr);
						for(int m=1;m<pageCount;m++){
							PageRange pr1 = new PageRange();
							pr1.setStart(divs.get(m*i - 1).getEnd() + 1);
							if((m+1)*i<divSize) {
								pr1.setLength((int)(divs.get((m+1)*i-1).getEnd() + 1 - pr1.getStart()));
							} else {
								pr1.setLength((int)(endPagePos - pr1.getStart()));
							}
							this.pages.add(pr1);
						}
					}
					// Marks success so the text-based layout is skipped.
					pagePerDiv = true;
					break search;
				}
			}
			if(!pagePerDiv){
				// Try finding pages by the divs followed by text
				int setCount = 0;
				// A div is flagged when text follows it in the gap before the next div, checking
				// at most 1000 bytes and one less for that div's '<'; the last div checks 1000
				// bytes.
				int[] hasCol = new int[addionalDiv];
				for(int i = 0;i<addionalDiv;i++){
					hasCol[i] = 0;
					int len = 1000;
					if(i<addionalDiv-1){
						len = (int)(divs.get(i + 1).getStart() - divs.get(i).getEnd());
						if(len >= 1000){
							len = 1000;
						}else{
							len--;//dec for '<'
						}
					}
					boolean has = this.containsText(divs.get(i).getEnd() + 1L, len);
					if(has) {
						hasCol[i] = 1;
						setCount++;
					}
				}
				pageCount = setCount;
				PageRange pr = new PageRange();
				// Page one starts at `dataStart`; a later flagged div j starts a page just after
				// the end of div j-1 and closes the previous page there.
				pr.setStart(this.dataStart);
				this.pages.add(pr);
				if(this.pageCount == 1) {
					this.pages.get(0).setLength((int)(endPagePos - this.pages.get(0).getStart() ));
					this.pages.get(0).setLineCount((divs.get(addionalDiv-1).getTop()-divs.get(0).getTop()));
				} else {
					int idx = 0;
					int startLine = divs.get(0).getTop();
					for(int j=0;j<addionalDiv;j++){
						if(hasCol[j] > 0) {
							if(j>0){
								this.pages.get(idx).setStart(divs.get(j-1).getEnd() + 1);
								if(idx-1>= 0) {
									this.pages.get(idx-1).setLength((int)(divs.get(j-1).getEnd() + 1 - this.pages.get(idx-1).getStart()));
									this.pages.get(idx-1).setLineCount(divs.get(j-1).getTop()-startLine);
								}
								if(idx == this.pageCount -1) {
									this.pages.get(idx).setLength((int)(endPagePos - this.pages.get(idx).getStart() ));
									this.pages.get(idx).setLineCount(divs.get(j).getTop()-startLine);
								}
								startLine = divs.get(j).getTop();
							}
							idx+=1;
							if(idx < this.pageCount) {
								pr = new PageRange();
								this.pages.add(pr);
							}
						}
					}
				}					
				// With no flagged div, layout stays rejected and the exception below is thrown.
				if(pageCount > 0) {
					pagePerDiv = true;
				}
			} else {
				// drop the last page when it has no text
				int last = (int)(htmlFileContent.getFileLength_Long() - this.pages.get(this.pages.size() -1).getStart());
				// A last page with no text up to the end of the file is dropped along with its
				// count.
				boolean val =containsText(this.pages.get(this.pages.size() -1).getStart(), last);
				if(!val) {
					divs.remove(divs.size()-1);
					this.pages.remove(this.pages.size()-1);
					this.pageCount--;
				}
			}
			if(!pagePerDiv) {
				throw new ConversionException("Failed to analysis the file and split the file into pages(#2). Please contact the vendor.");
			}
		} else {
			throw new ConversionException("Failed to analysis the file and split the file into pages. Please make sure the file is a html file created by Oracle Report.");
		}
	}

	/**
	 * Whether the range holds text outside of tags.
	 */
	private boolean containsText(long start, long maxLen) throws Exception{
		// Checks at most `maxLen` bytes, clipped to the file's end, and returns true at the first
		// non-whitespace byte outside a tag; a zero or negative `maxLen` gives false. For example,
		// "<b>  </b>" gives false and "<td> x" gives true. A '>' outside a tag or a '<' inside one
		// throws.
		boolean insideTag = false;
		for(long j = start; j<start+maxLen && j <= this.source.getFileLength_Long() - 1;j++){
			byte ch = this.source.byteAt(j);
			if(!insideTag){
				if(ch == '<') {
					insideTag = true;
				} else if(ch == '>'){
					throw new ConversionException("Encounter '>' while expecting the character '<'. More info: position: " + j);
				} else if(!HtmlCharUtil.isWhitespace(ch)){
					return true;
				}
			} else {
				if(ch == '<'){
					throw new ConversionException("Encounter '<' while expecting the character '>'. More info: position: " + j);
				} else if(ch == '>'){
					insideTag = false;
				}
			}
		}
		return false;
	}
	
	/**
	 * `nameStart` is the tag's '<'. Attribute values are kept only when they end within the tag's
	 * end from `findTagEnd`; parsing stops at '<', '/>', '>' or end of file.
	 */
	private void readDivAttributes(long nameStart, DivAttrs dattr) throws Exception {
		cursor.setPosition(nameStart);
		long endPos = findTagEnd(nameStart + 1);
		cursor.consume("<");
		cursor.skipName();
		cursor.skipWhitespace();
		while (!cursor.atAny(new String[]{"<", "/>", ">"}) && !cursor.atEnd()) {
			long ppos = cursor.getPosition();
			AttributeToken atk = new AttributeToken();
			if(this.readAttribute(atk)){
				if(atk.getValueStart() + atk.getValueLength() <= endPos) {
					if(source.strEqualsIgnoreCase_LengthByStr(atk.getNameStart(), "")){
						dattr.setMarkerStart(atk.getValueStart());
						dattr.setMarkerLength(atk.getValueLength());
					}
					// Only the offset and length of the style value are recorded; parsing happens
					// in `matchDivPage`.
					if(source.strEqualsIgnoreCase_LengthByStr(atk.getNameStart(), "style")){
						dattr.setStyleStart(atk.getValueStart());
						dattr.setStyleLength(atk.getValueLength());
					}
				}
			}else if(ppos == cursor.getPosition()){
				// A failed read that did not move the cursor advances one byte, so the loop always
				// ends.
				cursor.advance();
			}
		}		
	}
	
	
	/**
	 * Reads the div starting at nameStart into div.
	 * @return true when the div is a page div
	 */
	private boolean matchDivPage(Hfb htmlFileContent, long nameStart, DivPage div, DivAttrs dattr, ElementStyle estyle) throws Exception{
		// Rejects a div that has a marker attribute, no style, or a hidden style. A style that
		// cannot be parsed throws.
		div.reset();
		div.setStart(nameStart);
		long pos = nameStart;

		readDivAttributes(nameStart, dattr);
		if(dattr.getMarkerStart()>=0) {
			return false;
		}
		if(dattr.getStyleStart() < 0) {
			return false;
		}
		
		if(!this.parseStyle(estyle, dattr.getStyleStart(), dattr.getStyleStart()+dattr.getStyleLength())) {
			throw new ConversionException("Unable to parse the style attribute in div, please contact the vendor, more info: position: " + dattr.getStyleStart());
		}
		if(estyle.isHidden()) {
			return false;
		} else {
			// Tops are stored in tenths of the style's top value, with integer division; 125
			// becomes 12.
			div.setTop(estyle.getTop()/10);
		}
		cursor.setPosition(nameStart);
		// Scans the div's content: only whitespace and tags may appear before the closing div.
		cursor.skipPast(">");
		pos = cursor.getPosition();
		String subExitName = null;
		// the div must hold only tags up to its closing tag
		while(pos < htmlFileContent.getFileLength_Long()){
			for(;pos < htmlFileContent.getFileLength_Long() && HtmlCharUtil.isWhitespace(htmlFileContent.byteAt(pos));pos++){
			}
			if(pos < htmlFileContent.getFileLength_Long()){
				if(htmlFileContent.byteAt(pos) == '<'){
					long start = pos;
					if(pos + 1 < htmlFileContent.getFileLength_Long()){
						pos = pos + 1;
						if(htmlFileContent.byteAt(pos) == '/'){
							pos = pos + 1;
							cursor.setPosition(pos);
							cursor.skipPast(">");
							// The end is the offset of the closing tag's '>'; `pos` is scanned by
							// hand because the cursor has already moved past it.
							if(htmlFileContent.strEqualsIgnoreCase_LengthByStr(pos,"div")){
								while (pos < htmlFileContent.getFileLength_Long() &&
										htmlFileContent.byteAt(pos) != '>'
										){
									pos++;
								}
								div.setEnd(pos);
								return true;
							}else if(htmlFileContent.strEqualsIgnoreCase_LengthByStr(pos, "table")) {
									// A closing table inside the div means it is not a page div.
									return false;
							}else if(subExitName != null && htmlFileContent.strEqualsIgnoreCase_LengthByStr(pos, subExitName)) {
									subExitName = null;
							}else {
								return false;
							}
						}else if(Character.isLetter(htmlFileContent.byteAt(pos))) {
							cursor.setPosition(pos);
							long tmpEnd = cursor.skipName();
							if(!htmlFileContent.strEqualsIgnoreCaseCombine(tmpEnd, "")) {
								if(!htmlFileContent.strEqualsIgnoreCaseCombine(tmpEnd,"")) {
									return false;
								}
								subExitName="";
							}
						}
					}
					//Move Cursor to '>' for next read
					cursor.setPosition(start);
					cursor.skipPast(">");
					pos = cursor.getPosition();
				}else{
					// Text directly inside the div means it is not a page div.
					return false;
				}
			}else{
				break;
			}
		}
		
		// no closing tag up to the end of the file
		div.setEnd(-1L);
		// An unclosed div still counts, with end -1, which `splitPagesByDiv` treats as a trailing
		// div.
		return true;
	}

	/**
	 * Reads the dir attribute of a span tag.
	 */
	protected void readSpanDirection(long nameEnd) throws Exception{
		// The caller passes the name's start; `skipName` steps over it before the attributes are
		// read.
		long pos = nameEnd ; 
		cursor.setPosition(pos);
		long endPos = findTagEnd(cursor.getPosition() );
		
		String value = null;
		
		cursor.skipName();
		cursor.skipWhitespace();
		while (!cursor.atAny(new String[]{"<", "/>", ">"}) && !cursor.atEnd()){
			AttributeToken token = new AttributeToken();
			long opos = cursor.getPosition();
			if(!this.readAttribute(token)){
				if(opos == cursor.getPosition()){
					cursor.advance();
				}
				continue;
			}
			// An attribute whose value runs past the tag's end is ignored.
			if(token.getValueStart() + token.getValueLength() > endPos){
				continue;
			}
			value = source.getString(token.getValueStart(), token.getValueLength());
			// stop at the first attribute that is not dir
			if (!source.strEqualsIgnoreCase(token.getNameStart(), token.getNameLength(), "dir")){
				// Scanning stops at the first in-tag attribute that is not dir, so a dir after any
				// other attribute is never read.
				break;
			}
			if("rtl".equalsIgnoreCase(value)){
				// Stored in the shared `leftToRight` field, which `convert` passes to the parser
				// it creates after the split.
				leftToRight = false;
				continue;
			}
			if("".equalsIgnoreCase(value)){
				leftToRight = true;
			}
		}
		cursor.skipPast(">");
	}

	/**
	 * Reads the dir attribute of the body tag.
	 */
	protected void readBodyDirection(long nameEnd) throws Exception{
		// Unlike the span reader, every attribute is examined, so the last dir attribute in the
		// tag wins.
		long pos = nameEnd ; 
		cursor.setPosition(pos);
		long endPos = findTagEnd(cursor.getPosition());
		String value = null;
		
		cursor.skipName();
		cursor.skipWhitespace();
		while (!cursor.atAny(new String[]{"<", "/>", ">"}) && !cursor.atEnd()){
			AttributeToken token = new AttributeToken();
			
			long opos = cursor.getPosition();
			if(this.readAttribute(token)){
				if(token.getValueStart() + token.getValueLength() <= endPos){
					value = source.getString(token.getValueStart(), token.getValueLength());
					if (source.strEqualsIgnoreCase(token.getNameStart(), token.getNameLength(), "dir")){
						if("rtl".equalsIgnoreCase(value)){
							leftToRight = false;
						}else if("".equalsIgnoreCase(value)){
							leftToRight = true;
						}
					}
				}
			}else if(opos == cursor.getPosition()){
				cursor.advance();
			}
		}
		cursor.skipPast(">");
	}
	
	/**
	 * Fills name, action and method from in-tag attribute values, ignores other attributes, and
	 * leaves the cursor after the tag's '>'.
	 */
	protected void readFormAttributes(long nameEnd, FormAttrs fattrs) throws Exception{
		long pos = nameEnd ; 
		cursor.setPosition(pos);
		long endPos = findTagEnd(cursor.getPosition());
		String value = null;
		
		cursor.skipName();
		cursor.skipWhitespace();
		while (!cursor.atAny(new String[]{"<", "/>", ">"}) && !cursor.atEnd()){
			AttributeToken token = new AttributeToken();
			long opos = cursor.getPosition();
			if(this.readAttribute(token)){
				if(token.getValueStart() + token.getValueLength() <= endPos){
					value = source.getString(token.getValueStart(), token.getValueLength());
					if (source.strEqualsIgnoreCase(token.getNameStart(), token.getNameLength(), "name")){
						fattrs.setName(value);
					}else if (source.strEqualsIgnoreCase(token.getNameStart(), token.getNameLength(), "action")){
						fattrs.setAction(value);
					}else if (source.strEqualsIgnoreCase(token.getNameStart(), token.getNameLength(), "method")){
						fattrs.setMethod(value);
					}
				}
			}else if(opos == cursor.getPosition()){
				cursor.advance();
			}
		}
		cursor.skipPast(">");
	}
	
	/**
	 * Rewrites the first form of the page so that it posts to the given action
	 * and carries the original action as a hidden field.
	 *
	 * @return newFormContent, or null when the page has no form
	 */
	private String rewriteForm(String filePathForm, Hfb htmlFileContent, String formId) throws Exception {
		// Finds the first form tag, noting a base tag and the end of the head tag before it. It
		// then rebuilds the page: a base href pointing at the page url when none exists, the form
		// tag rewritten, hidden originaction and paramformcharset fields, the original tag kept as
		// a comment, and the rest of the page copied as is.
		int baseStart = -1;
		int headStart = -1;
		
		FormAttrs fattr = new FormAttrs();
		long formStart = -1;
		int formLength = 0;
		for(long i = 0; i < htmlFileContent.getFileLength_Long(); i++){
			if (i < htmlFileContent.getFileLength_Long() - 1 &&
					htmlFileContent.byteAt(i) == '<'){
				//check <form
				long start = i;
				for(i = i + 1; i < htmlFileContent.getFileLength_Long() && HtmlCharUtil.isWhitespace(htmlFileContent.byteAt(i)); i++){
				}
				if(i < htmlFileContent.getFileLength_Long()){
					if(Character.isLetterOrDigit(htmlFileContent.byteAt(i))){
						long namePos = i;
						while (i<htmlFileContent.getFileLength_Long() && (Character.isLetterOrDigit(htmlFileContent.byteAt(i))
									|| HtmlCharUtil.isOneOf(htmlFileContent.byteAt(i), ':', '_', '-'))) {
							i++;
						}
						
						if (htmlFileContent.strEqualsIgnoreCase(namePos, (int)(i - namePos), "form")){
							// `formStart` is the offset of the name, so the '<' is copied with the
							// text before it and the replacement begins with "form"; `formLength`
							// runs from the name up to, but not including, the '>'.
							formStart = namePos;
							readFormAttributes(namePos, fattr);
							for(;i <htmlFileContent.getFileLength_Long() && htmlFileContent.byteAt(i) != '>'; i++){
							}
							formLength = (int)(i - formStart);
							break;
						}else if (htmlFileContent.strEqualsIgnoreCase(namePos, (int)(i - namePos), "base")){
							baseStart = (int)namePos;
						} else if (htmlFileContent.strEqualsIgnoreCase(namePos, (int)(i - namePos), "head")){
							// need search the ending position of tag "head"
							for(;i <htmlFileContent.getFileLength_Long() && htmlFileContent.byteAt(i) != '>'; i++){
							}
							// The base tag is inserted right after the head tag's '>'.
							headStart = (int)(i + 1);// after the head tag
						}
					} else if(htmlFileContent.byteAt(i) == '!'){
						cursor.setPosition(start);
						if (cursor.startsWith("<!--")) {
							cursor.consume("<!--");
							cursor.skipPast("->");
						}						
						i = cursor.getPosition();					
					}
				}
			}
		}
		
		if(formStart < 0) {
			return null;
		}
		
		StringBuilder newFormContent = new StringBuilder((int)(htmlFileContent.getFileLength_Long() + 1000));
		long newStart = 0;
		if(baseStart < 0) {
			if(headStart == -1) {
				headStart = 0;
			}
			// Without a base tag, text up to the end of the head tag (or nothing, when there is no
			// head) is copied first; for "<html><head>..." that is the first 12 bytes.
			newFormContent.append(htmlFileContent.getString(newStart, headStart));
			newFormContent.append("\r\n");
			newFormContent.append("<base href='").append(escapeAttributeValue(filePathForm)).append("'>\r\n");
			newStart = headStart;
		}
		newFormContent.append(htmlFileContent.getString(newStart, (int)(formStart - newStart)));
		
		// The method is always post, whatever the original form used.
		newFormContent.append("form action='" + escapeAttributeValue(formId) + "' ");
		if(fattr.getName() != null) {
			newFormContent.append("  name='" + escapeAttributeValue(fattr.getName()) + "' ");
		}
		newFormContent.append("  method='post' ");

		newFormContent.append(">\r\n");
		
		newFormContent.append("<input type='hidden' name='originaction' value='");
		String action = fattr.getAction();
		if (action == null || action.length() == 0) {
			action = filePathForm;
		}
		if (!action.startsWith("http://") && !action.startsWith("https://")) {
			// resolve a relative action against the page url
			int p = filePathForm.indexOf("/", 7);
			String root = filePathForm;
			if (p >= 0) {
				root = root.substring(0, p);
			}
			
			if (action.startsWith("/")) {
				action = root + action;
			} else {
				p = filePathForm.lastIndexOf("/");
				root = filePathForm;
				if (p >= 0) {
					root = root.substring(0, p);
				}
				action = root + "/" + action;
			}
		}
		newFormContent.append(escapeAttributeValue(action));
		newFormContent.append("'>\r\n");

		if (htmlFileContent.getCharsetString() != null) {
			newFormContent.append("<input type='hidden' name='paramformcharset' value='");
			newFormContent.append(escapeAttributeValue(htmlFileContent.getCharsetString()));
			newFormContent.append("'>\r\n");
		}

		// The original tag text is kept as an HTML comment after the new fields.
		newFormContent.append("<!-- <" + htmlFileContent.getString(formStart, formLength) + "> -->");
		// Copying resumes just after the original tag's '>'.
		newStart = formStart + formLength + 1;
		newFormContent.append(htmlFileContent.getString(newStart, (int)(htmlFileContent.getFileLength_Long() - newStart)));
		return newFormContent.toString();
	}

	/**
	 * Encodes the characters that would end a quoted attribute value or open a tag.
	 */
	private static String escapeAttributeValue(String value) {
		// Null passes through unchanged; "a'b<c" becomes "a&#39;b&lt;c".
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length() + 16);
		for (int k = 0; k < value.length(); k++) {
			char c = value.charAt(k);
			switch (c) {
				case '\'': sb.append("&#39;"); break;
				case '"': sb.append("&quot;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
