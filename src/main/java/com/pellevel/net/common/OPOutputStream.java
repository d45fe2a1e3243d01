/*
 * Frames buffered bytes for the underlying stream. The write methods fill the buffer, next emits
 * it with its header, and flush marks the last block.
 */
package com.pellevel.net.common;

import java.io.IOException;
import java.io.OutputStream;

/**
 * 分块输出流, OPInputStream 的写端: 每块为 int 块头(eof << 24 | 块大小), 后跟块数据;
 * 缓冲区满或 flush 时写出一块, 从不写空块
 */
public class OPOutputStream extends OutputStream {
	protected OutputStream out;

	protected byte m_buffer[]; // 块缓冲区
	protected int m_count; // 缓冲区已有数据个数

	public OPOutputStream(final OutputStream out) {
		this(out, 16384);
	}

	public OPOutputStream(final OutputStream out, final int bufsize) {
		this.out = out;
		m_buffer = new byte[bufsize];
		m_count = 0;
	}

	/**
	 * 写出缓冲区中的数据块
	 *
	 * @param eof 块结束标记, flush 时为1
	 */
	private final void next(final int eof) throws IOException {
		if (m_count == 0) {
			return;
		}
		// Example: eof 1 with 300 bytes gives 0x0100012C, written high byte first. The block size
		// must stay below 2^24 so it does not overlap the flag byte.
		final int len = eof << 24 | m_count;
		out.write(len >>> 24 & 0xff);
		out.write(len >>> 16 & 0xff);
		out.write(len >>> 8 & 0xff);
		out.write(len & 0xff);
		out.write(m_buffer, 0, m_count);
		m_count = 0;
	}

	public void write(final int b) throws IOException {
		// A buffer is emitted here only when full, with eof 0, so intermediate blocks never carry
		// the end mark.
		if (m_count == m_buffer.length) {
			next(0);
		}
		m_buffer[m_count++] = (byte) b;
	}

	public void write(final byte[] b, int off, int len) throws IOException {
		while (len > 0) {
			if (m_count == m_buffer.length) {
				next(0);
			}
			// Copies at most the free space. A 40000-byte write into a 16384 buffer emits two full
			// blocks and keeps 7232 bytes buffered.
			final int n = Math.min(len, m_buffer.length - m_count);
			System.arraycopy(b, off, m_buffer, m_count, n);
			m_count += n;
			off += n;
			len -= n;
		}
	}

	public void flush() throws IOException {
		// With an empty buffer no block is written, but the underlying stream is still flushed.
		next(1);
		out.flush();
	}

	public void close() throws IOException {
		flush();
		out.close();
	}
}
