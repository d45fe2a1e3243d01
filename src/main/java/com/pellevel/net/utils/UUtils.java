/*
 * Static helpers: blank and digit-only string checks, filled and reversed arrays, whole-second
 * intervals, null-skipping map copies.
 */
package com.pellevel.net.utils;

import java.util.Arrays;
import java.util.Date;
import java.util.Map;

public class UUtils {

	public static boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}

	public static boolean isNumeric(String s) {
		return s != null && s.matches("[0-9]+");
	}

	public static Date[] getCopyArray(Date date, int size) {
		Date[] dates = new Date[size];
		// Every slot shares one Date instance.
		Arrays.fill(dates, date);
		return dates;
	}

	public static void reverseArray(Object[] array) {
		// Swaps from both ends inward; an odd length leaves the middle element in place.
		for (int i = 0, j = array.length - 1; i < j; i++, j--) {
			Object temp = array[i];
			array[i] = array[j];
			array[j] = temp;
		}
	}

	/**
	 * 未给间隔时取整个时间段(秒), 同 OPServerImpl.getInterval
	 */
	public static int getInterval(Date from, Date to, boolean isMs) {
		// Each time is truncated to seconds first: 999 ms to 1001 ms gives 1 - 0 = 1.
		return (int) (to.getTime() / 1000 - from.getTime() / 1000);
	}

	/**
	 * 目标可能是 ConcurrentHashMap: 跳过空键和空值
	 */
	public static <K, V> void putAll(Map<K, V> dst, Map<K, V> src) {
		if (src == null) {
			return;
		}
		for (Map.Entry<K, V> entry : src.entrySet()) {
			if (entry.getKey() != null && entry.getValue() != null) {
				dst.put(entry.getKey(), entry.getValue());
			}
		}
	}
}
