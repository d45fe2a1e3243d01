/*
 * Collects messages in a list and later logs them as one info entry that starts with a title.
 * Nothing is logged if no message was added, and each message ends with a newline.
 */
package com.pellevel.net.common;

import com.pellevel.net.log.OPLogger;

import java.util.ArrayList;

/**
 * 日志记录数组
 *
 * 收集多条信息，最后一次性输出。
 *
 */
public class LogArray {

	private ArrayList<String> messages = new ArrayList<String>();

	/**
	 * 增加message到List中去
	 *
	 * @param mess String
	 */
	public void add(String mess) {
		messages.add(mess);
	}

	/**
	 * 打印title和messages中的信息
	 *
	 * @param title String
	 */
	public void warning(String title) {
		if (!messages.isEmpty()) {
			StringBuffer buffer = new StringBuffer(title);
			int size = title.length();
			for (int i = 0; i < size; i++) {
				buffer.append("  ");
			}
			for (String pn : messages) {
				buffer.append(pn + "\n");
			}
			OPLogger.info(buffer.toString());
		}
	}

}
