package com.lv2000.rep2excel;

import java.io.File;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;

/**
 * Starts the web application in an embedded Tomcat on the port of the system property
 * rep2excel.port (default 8080), serving src/main/webapp (or the directory of rep2excel.webapp).
 */
public class Main {
	public static void main(String[] args) throws Exception {
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(new File(System.getProperty("java.io.tmpdir"), "rep2excel-tomcat").getAbsolutePath());
		tomcat.setPort(Integer.getInteger("rep2excel.port", 8080));
		tomcat.getConnector();
		Context context = tomcat.addWebapp("", new File(System.getProperty("rep2excel.webapp", "src/main/webapp")).getAbsolutePath());
		// the web application sees the classes this launcher was started with
		context.setParentClassLoader(Main.class.getClassLoader());
		tomcat.start();
		tomcat.getServer().await();
	}
}
