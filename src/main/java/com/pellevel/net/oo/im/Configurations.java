/*
 * Holds one lazily created shared instance that supplies date, time and number formatters, the
 * per-user cache directory path and the binary-string form of integers. freeInstance drops the
 * instance so that the next getInstance builds a new one, and hasInstance checks for an instance
 * without creating one.
 */
package com.pellevel.net.oo.im;

import java.io.File;
import java.text.DateFormat;
import java.text.DecimalFormat;

public class Configurations {
	
	public static String UNKNOWN = "N/A";
	private static Configurations config;
	private Configurations() { }
	
	public static Configurations getInstance() {
		if(config == null) {
			config = new Configurations();
		}
		return config;
	}
	
	/**
	 * 判断是否已经有实例存在<br>
	 * 有些情况下,无需创建实例,所以才有这个方法
	 * @return true if has instance
	 */
	public static boolean hasInstance() {
		return config==null?false:true;
	}
	
	/**
	 * 释放内存
	 */
	public static void freeInstance() {
		config = null;
	}
	
	public DateFormat getDateTimeFormater() {
		return DateFormat.getDateTimeInstance();
	}
	public DateFormat getTimeFormater() {
		return DateFormat.getTimeInstance();
	}
	public DateFormat getDateFormater() {
		return DateFormat.getDateInstance();
	}
		
	/**
	 * Shared by every caller; the pattern prints at most three fraction digits and drops trailing
	 * zeros.
	 */
	static DecimalFormat decimalFormat = new DecimalFormat("#.###");
	public DecimalFormat getDecimalFormater() {
		return decimalFormat;
	}
	
	/**
	 * 在本地快速查询时,可以将查询出来的数据集,缓存在硬盘上
	 * @return 缓存目录路径
	 */
	public String getCacheFilePath() {
		String home = System.getProperty("user.home");
		return home + File.separator + ".pellevel" + File.separator + "openPlant" + File.separator + "cache" + File.separator;
	}
	
	/**
	 * 将整数转为二进制字符串，补零至16位(2字节)，每8位以空格分隔
	 * @param bitInt
	 * @return 二进制字符串
	 */
	public String getFormattedByteString(Integer bitInt) {
		return getByteString(bitInt, 16, 8);
	}
	
	/**
	 * Left-pads the binary digits with zeros to zeroMaskLength, then copies them from right to
	 * left into a char array, putting a space after each blockLength digits. For bitInt 5 with 16
	 * and 8: base2 is 101, thirteen zeros plus 101 give 16 digits, blank is 1 and temp has 17
	 * slots. Slot 8 becomes the space, so the result is 00000000 00000101.
	 */
	public String getByteString(Integer bitInt, int zeroMaskLength, int blockLength) {
		String base2 = Integer.toBinaryString(bitInt);
		StringBuffer bf = new StringBuffer();
		for(int i = 0; i < zeroMaskLength; i++) {
			if(i >= zeroMaskLength - base2.length()) {
				bf.append(base2);
				break;
			} else {
				bf.append("0");
			}
		}
		
		int blank = zeroMaskLength / blockLength - 1;
		char[] temp = new char[zeroMaskLength + blank];
		int j = bf.length() - 1;
		for(int i = temp.length - 1; i >= 0; i--) {
			if(((i + 1) % (blockLength + 1)) == 0) {
				temp[i] = ' ';
			} else {
				temp[i] = bf.charAt(j);
				j--;
			}
		}
		
		return new String(temp);
	}
}
