package com.lv2000.rep2excel.convert;

import com.lv2000.rep2excel.convert.runtime.AppConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Keeps conversion output in the cache directory under the user variable id, so a caller can
 * fetch it after the request that started the conversion has returned.
 */
public class ReportCache {

	/**
	 * Saves the workbook as [cache dir]/[userVarsId].xls or .xlsx.
	 * @return an error text, or null when saved
	 */
	public static String saveWorkbook(String userVarsId, String fileOrUrl, Workbook wb) throws IOException {
		File f = cacheFile(userVarsId, wb instanceof HSSFWorkbook ? ".xls" : ".xlsx");
		if (null == f) {
			return "Invalid user variable id '" + userVarsId + "'; the output of " + fileOrUrl + " is not cached.";
		}
		try (OutputStream out = new FileOutputStream(f)) {
			wb.write(out);
		}
		return null;
	}

	/**
	 * Saves the data as [cache dir]/[userVarsId].dat.
	 * @return an error text, or null when saved
	 */
	public static String saveData(String userVarsId, String fileOrUrl, byte[] data) throws IOException {
		File f = cacheFile(userVarsId, ".dat");
		if (null == f) {
			return "Invalid user variable id '" + userVarsId + "'; the output of " + fileOrUrl + " is not cached.";
		}
		try (OutputStream out = new FileOutputStream(f)) {
			out.write(data);
		}
		return null;
	}

	private static File cacheFile(String userVarsId, String ext) {
		if (!userVarsId.matches("[A-Za-z0-9_.-]+") || userVarsId.startsWith(".")) {
			return null;
		}
		File dir = new File(AppConfig.getInstance().getCacheDir());
		dir.mkdirs();
		return new File(dir, userVarsId + ext);
	}
}
