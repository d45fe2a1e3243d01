/*
 * Computes a 16-bit CRC over a byte array, taking each byte's bits least significant first.
 */
package com.pellevel.das.tcp;

/**
 * description: CRC-16 (Modbus: 多项式 0xA001, 初值 0xFFFF)
 */
public class CRC {

	public static int calcCrc16(byte[] data) {
		int crc = 0xFFFF;
		for (int i = 0; i < data.length; i++) {
			// Masking with 0xFF stops sign extension of negative bytes from reaching the high
			// bits.
			crc ^= data[i] & 0xFF;
			for (int j = 0; j < 8; j++) {
				if ((crc & 1) != 0) {
					crc = (crc >> 1) ^ 0xA001;
				} else {
					crc >>= 1;
				}
			}
		}
		// The result fits in 16 bits. An empty array returns the initial 0xFFFF.
		return crc & 0xFFFF;
	}
}
