package com.lv2000.rep2excel.common;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** The program's logger, named for the class that asks for it. */
public class MyLoggerFactory {
	public static Log getLogger() {
		return LogFactory.getLog(StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass());
	}
}
