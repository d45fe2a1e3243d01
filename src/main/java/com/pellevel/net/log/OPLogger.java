/*
 * Routes error, warning, info and config messages either to a java.util.logging logger with a file
 * handler or to standard error. Logging starts off, so the static block does nothing.
 * setIsRunLog(true) runs init the first time; after that errorLog stays set and later calls only
 * flip isRunLog. Every output method checks both the flag and errorLog before it touches the
 * logger.
 */
package com.pellevel.net.log;

import com.pellevel.net.utils.ResourceUtils;
import com.pellevel.net.utils.UUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class OPLogger {
	private static Logger errorLog = null;
	private static boolean isRunLog=false;
	static {
		if(isRunLog){
			init();
		}
	}
	/**
	 * Reads logging.properties from the classpath when present, then adds a file handler that
	 * writes plain text to a log file under ResourceUtils.JAR_DIR.
	 */
	private static void init(){
		errorLog = Logger.getLogger("openplant.error");
		try {
			InputStream ins = ResourceUtils
					.getRelativeResourceStream("com/pellevel/net/log/logging.properties");
			if (ins != null) {
				try {
					LogManager.getLogManager().readConfiguration(ins);
				} catch (SecurityException e1) {
					e1.printStackTrace();
				} catch (IOException e1) {
					e1.printStackTrace();
				} finally {
					ins.close();
				}
			}
			FileHandler fileHandler = null;
			try {
				String fileName = ResourceUtils.JAR_DIR
						+ "openplant_api_java.log";
				fileHandler = new FileHandler(fileName);
			} catch (MalformedURLException ex) {
				System.err.println(ex);
			} catch (SecurityException e) {
				System.err.println(e);
			} catch (IOException e) {
				System.err.println(e);
			}
			fileHandler.setLevel(Level.INFO);
			fileHandler.setFormatter(new SimpleFormatter());
			errorLog.addHandler(fileHandler);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Builds one text block from the message, the exception, its message and each stack frame. It
	 * logs that block as SEVERE, attributed to the top frame's class and method, or prints it to
	 * standard error when logging is off.
	 */
	public static void error(String message, Throwable e) {
		StackTraceElement[] stacktraceElements = e.getStackTrace();
		StringBuffer buffer = new StringBuffer();
		if (!UUtils.isEmpty(message)) {
			buffer.append("Exception Message:").append(message).append("\n");
		}
		buffer.append("Exception Stack Trace\n").append(e).append("\n");
		if (!UUtils.isEmpty(e.getMessage())) {
			buffer.append(e.getMessage()).append("\n");
		}
		for (StackTraceElement stel : stacktraceElements) {
			buffer.append(" ").append(stel.toString()).append("\n");
		}
		if(isRunLog&&errorLog!=null){
			errorLog.logp(Level.SEVERE, stacktraceElements[0].getClassName(),
					stacktraceElements[0].getMethodName(), buffer.toString());
		}else{
			System.err.println(buffer.toString());
		}
	}
	public static void error(Throwable e) {
		if(isRunLog&&errorLog!=null){
			error(null, e); 
		}else{
			e.printStackTrace();
		}
	}

	public static void info(String message) {
		if(isRunLog&&errorLog!=null){
			errorLog.info(message);
		}
	}
	public static void config(String message) {
		if(isRunLog&&errorLog!=null){
			errorLog.config(message);
		}
	}
	/**
	 * Unlike info and config, warnings always reach standard error, even with logging off.
	 */
	public static void warning(String message) {
		System.err.println(message);
		if(isRunLog&&errorLog!=null){
			errorLog.warning(message); 
		}
	}
	public static void main(String[] args) {
		OPLogger.warning("aaaa");
		OPLogger.warning("bbb");
		OPLogger.info("info");
		OPLogger.config("config");
	}
	public static void setIsRunLog(Boolean isRunLog) {
		// 日志文件只开一次
		if (isRunLog && errorLog == null) {
			init();
		}
		OPLogger.isRunLog = isRunLog;
	}

	
}
