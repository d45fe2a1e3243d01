/*
 * Round-trips each field value type through OPObjectUtils.putValue and getValue on a byte array
 * record. The fields lie end to end (bytes 0–1, 1–3, 3–7, 7–11, 11–19, 19–25, 25–29, 29–33, 33–41)
 * inside a 48-byte record. The second test also checks that an enumerated one-byte field reads
 * codes above 127 as unsigned, both in an array and, through OPObjectUtilsMM, in a mapped cache
 * file.
 */
package com.pellevel.net.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.pellevel.net.oo.im.OPObjectUtilsMM;
import com.pellevel.net.scheme.OPSchemeField;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

import org.junit.Test;

public class OPObjectUtilsTest {

	private static final String CHARSET = "GB2312";

	/**
	 * Only value type, offset, length and range vary; the other constructor arguments are the same
	 * for every field.
	 */
	private static OPSchemeField field(int valueType, int offset, int length, String range) {
		return new OPSchemeField("F", "", 1, valueType, offset, length, false, true, (byte) 0, "", range);
	}

	@Test
	public void everyValueTypeReadsBackWhatWasPut() {
		byte[] rec = new byte[48];
		// The range maps codes to labels: putting "I4" stores code 3, and getRangeValue maps it
		// back to the label.
		OPSchemeField rt = field(1, 0, 1, "0=AX,1=DX,2=I2,3=I4,4=R8");
		OPSchemeField as = field(2, 1, 2, null);
		OPSchemeField id = field(3, 3, 4, null);
		OPSchemeField av = field(4, 7, 4, null);
		OPSchemeField r8 = field(4, 11, 8, null);
		OPSchemeField pn = field(5, 19, 6, null);
		OPSchemeField ct = field(9, 25, 4, null);
		OPSchemeField sg = field(10, 29, 4, null);
		OPSchemeField tm = field(11, 33, 8, null);

		OPObjectUtils.putValue(rt, rec, "I4", CHARSET);
		// A string is parsed for a numeric field; -32768 is the smallest value a 2-byte field
		// holds.
		OPObjectUtils.putValue(as, rec, "-32768", CHARSET);
		OPObjectUtils.putValue(id, rec, 1.0, CHARSET);
		OPObjectUtils.putValue(av, rec, 2.5, CHARSET);
		OPObjectUtils.putValue(r8, rec, "0.1", CHARSET);
		OPObjectUtils.putValue(pn, rec, "温度TEMPERATURE", CHARSET);
		OPObjectUtils.putValue(ct, rec, 1700000000L, CHARSET);
		OPObjectUtils.putValue(sg, rec, new byte[] { 1, 2, 3, 4 }, CHARSET);
		OPObjectUtils.putValue(tm, rec, 1700000000.25, CHARSET);
		// A null value leaves the field as it was, so id still reads 1, from the 1.0 put earlier.
		OPObjectUtils.putValue(id, rec, null, CHARSET);

		assertEquals(3, OPObjectUtils.getValue(rt, rec, CHARSET));
		assertEquals("I4", OPObjectUtils.getRangeValue(rt, rec, CHARSET));
		assertEquals(-32768, OPObjectUtils.getValue(as, rec, CHARSET));
		assertEquals(1, OPObjectUtils.getValue(id, rec, CHARSET));
		// With type 4 the length decides the result: 4 bytes read back as a float and 8 bytes as a
		// double.
		assertEquals(2.5f, OPObjectUtils.getValue(av, rec, CHARSET));
		assertEquals(0.1, OPObjectUtils.getValue(r8, rec, CHARSET));
		// 字符串按字段长度(6字节)截断
		assertEquals("温度TE", OPObjectUtils.getValue(pn, rec, CHARSET));
		// The long put into the 4-byte type 9 field reads back as an int.
		assertEquals(1700000000, OPObjectUtils.getValue(ct, rec, CHARSET));
		assertArrayEquals(new byte[] { 1, 2, 3, 4 }, (byte[]) OPObjectUtils.getValue(sg, rec, CHARSET));
		// 类型11 写入秒, 读出毫秒(DynamicData.getTime); 读出的毫秒写回不变
		assertEquals(1700000000250L, OPObjectUtils.getValue(tm, rec, CHARSET));
		OPObjectUtils.putValue(tm, rec, OPObjectUtils.getValue(tm, rec, CHARSET), CHARSET);
		assertEquals(1700000000250L, OPObjectUtils.getValue(tm, rec, CHARSET));
	}

	@Test
	public void anEnumeratedByteTakesCodesUpTo255() throws IOException {
		byte[] rec = new byte[1];
		OPSchemeField st = field(1, 0, 1, "0=OFF,200=ON");
		OPObjectUtils.putValue(st, rec, "ON", CHARSET);
		// 200 is above the signed byte maximum of 127, yet it reads back as 200, so the byte is
		// treated as unsigned.
		assertEquals(200, OPObjectUtils.getValue(st, rec, CHARSET));
		assertEquals("ON", OPObjectUtils.getRangeValue(st, rec, CHARSET));
		// 缓存文件里的记录同样
		File file = File.createTempFile("cache", null);
		file.deleteOnExit();
		RandomAccessFile raf = new RandomAccessFile(file, "rw");
		// Two bytes mapped read-write; the mapping stays usable after the file is closed.
		MappedByteBuffer mbb = raf.getChannel().map(FileChannel.MapMode.READ_WRITE, 0, 2);
		raf.close();
		// The mapped-buffer variant takes no charset for the put and writes at the field's offset
		// 0.
		OPObjectUtilsMM.putValue(st, mbb, "ON");
		assertEquals(200, OPObjectUtilsMM.getValue(st, mbb, CHARSET));
	}
}
