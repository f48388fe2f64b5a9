package com.lv2000.rep2excel.convert.web;

import com.lv2000.rep2excel.convert.runtime.AppConfig;
import com.lv2000.rep2excel.convert.HtmlReportService;
import com.lv2000.rep2excel.convert.model.task.ConvertResult;
import com.lv2000.rep2excel.core.model.ConvertOptions;
import com.lv2000.rep2excel.core.model.output.OutputFileFormat;
import com.lv2000.rep2excel.convert.model.task.ConvertResult2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * /getexcel.do: converts the report named by the parameter url (an http(s) URL or a path on the
 * server), or by originaction plus the fields of a rewritten parameter form, and answers with the
 * output as a download, the parameter form page, the debug zip or the error message. With
 * outputfile=[path] the output is saved on the server as the outputfile setting allows.
 */
public class GetExcelAction extends Action {
	private static final String PARAM_OUTPUT_FILE = "outputfile";

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		request.setCharacterEncoding("UTF-8");
		AppConfig config = AppConfig.getInstance();
		String url = request.getParameter("originaction");
		url = (null != url && url.length() > 0) ? formSubmissionUrl(request, url) : request.getParameter("url");
		if (null == url || url.trim().length() == 0) {
			return message(response, "Missing parameter url: the report's http(s) URL or a file path on the server.");
		}
		String outputFile = request.getParameter(PARAM_OUTPUT_FILE);
		File target = null;
		if (null != outputFile && outputFile.length() > 0) {
			target = outputTarget(config, outputFile);
			if (null == target) {
				return message(response, "The output can not be saved to " + outputFile
						+ ": the setting 'Output File To File System' does not allow it.");
			}
		}

		ConvertOptions options = new ConvertOptions();
		options.setOutputFormat(config.getFileFormat());
		options.setBodyOnly(config.isBodyOnly());
		options.setAutoFit(config.getAdjustColumnWidth());
		options.setCharset(config.getDefaultCharset());
		// the rewritten parameter form posts back here; the page gets a base href of the report,
		// so the action must be absolute
		String formAction = request.getRequestURL().toString();
		if (null != target) {
			formAction += "?" + PARAM_OUTPUT_FILE + "=" + URLEncoder.encode(outputFile, "UTF-8");
		}
		ConvertResult result = new HtmlReportService().convertHtml(true, null, url.trim(),
				config.getTempDir(), options, formAction, null, null, null, false, null);
		ConvertResult2 out = result.getOutput();
		if (null == out) {
			return message(response, null != result.getErrorMessage() ? result.getErrorMessage()
					: "The report could not be converted.");
		}
		if (null != out.getFormContent()) {
			response.setContentType("text/html; charset=UTF-8");
			response.getWriter().write(out.getFormContent());
			return null;
		}
		if (null != out.getZipFilePath()) {
			download(response, "application/zip", "report-debug.zip", new File(out.getZipFilePath()), null);
			return null;
		}
		String ext;
		String contentType = "application/vnd.ms-excel";
		if (null != out.getWorkbook()) {
			ext = out.getWorkbook() instanceof HSSFWorkbook ? ".xls" : ".xlsx";
			if (".xlsx".equals(ext)) {
				contentType = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
			}
		} else {
			ext = OutputFileFormat.delimited == options.getOutputFormat() ? ".csv" : ".xml";
			if (".csv".equals(ext)) {
				contentType = "text/csv";
			}
		}
		if (null != target) {
			try (OutputStream os = new FileOutputStream(target)) {
				write(os, out);
			}
			response.setContentType("text/html; charset=UTF-8");
			response.getWriter().write("<html><body>The output is saved to " + escape(target.getPath()) + "."
					+ (config.isAutoCloseWin() ? "<script>window.close();</script>" : "") + "</body></html>");
			return null;
		}
		download(response, contentType, "report" + ext, null, out);
		return null;
	}

	/**
	 * The report URL of a rewritten form's submission: originaction with the form's fields as
	 * its query, encoded in the charset of the form page.
	 */
	private static String formSubmissionUrl(HttpServletRequest request, String action) throws IOException {
		String charset = request.getParameter("paramformcharset");
		if (null == charset || charset.length() == 0) {
			charset = "UTF-8";
		}
		StringBuilder sb = new StringBuilder(action);
		char sep = action.indexOf('?') < 0 ? '?' : '&';
		for (Map.Entry<String, String[]> e : request.getParameterMap().entrySet()) {
			String name = e.getKey();
			if ("originaction".equals(name) || "paramformcharset".equals(name) || PARAM_OUTPUT_FILE.equals(name)) {
				continue;
			}
			for (String v : e.getValue()) {
				sb.append(sep).append(URLEncoder.encode(name, charset)).append('=').append(URLEncoder.encode(v, charset));
				sep = '&';
			}
		}
		return sb.toString();
	}

	/**
	 * The file to save the output to, or null when the outputfile setting refuses it. A relative
	 * path is taken inside the cache directory.
	 */
	private static File outputTarget(AppConfig config, String path) throws IOException {
		String mode = config.getOutputFile();
		File cacheDir = new File(config.getCacheDir()).getCanonicalFile();
		File f = new File(path);
		if (!f.isAbsolute()) {
			f = new File(cacheDir, path);
		}
		f = f.getCanonicalFile();
		if ("toanydir".equals(mode) || ("tocachedir".equals(mode) && f.toPath().startsWith(cacheDir.toPath()))) {
			f.getParentFile().mkdirs();
			return f;
		}
		return null;
	}

	private static void write(OutputStream os, ConvertResult2 out) throws IOException {
		Workbook wb = out.getWorkbook();
		if (null != wb) {
			wb.write(os);
		} else {
			Files.copy(new File(out.getFilePath()).toPath(), os);
		}
	}

	private static void download(HttpServletResponse response, String contentType, String name,
			File file, ConvertResult2 out) throws IOException {
		response.setContentType(contentType);
		response.setHeader("Content-Disposition", "attachment; filename=\"" + name + "\"");
		OutputStream os = response.getOutputStream();
		if (null != file) {
			Files.copy(file.toPath(), os);
		} else {
			write(os, out);
		}
		os.flush();
	}

	private static ActionForward message(HttpServletResponse response, String text) throws IOException {
		response.setContentType("text/html; charset=UTF-8");
		response.getWriter().write("<html><body>" + escape(text) + "</body></html>");
		return null;
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
