package com.pellevel.net.common;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * 分块输入输出流,用于协议栈对于网络连接的IO
 *
 */
public class OPInputStream extends InputStream {
	/**
	 * Each block starts with a 4-byte big-endian header. Its high byte goes to m_eof and its low
	 * 24 bits give the payload length, at most 16777215 bytes.
	 */
	protected InputStream in;

	protected int m_size; // 有载数据块大小，最大16M
	protected int m_eof; // 块结束标记 不再使用！
	protected byte m_buffer[]; // 块缓冲区
	protected int m_off; // 缓冲区没读取数据数据位置
	protected int m_avail; // 缓冲区剩余有效数据个数

	/**
	 * 按流构造
	 *
	 * @param in InputStream
	 */
	public OPInputStream(final InputStream in) {
		this(in, 16384);
	}

	/**
	 * 按流构造，并给制定缓冲区大小
	 *
	 * @param in InputStream
	 * @param bufsize int
	 */
	public OPInputStream(final InputStream in, final int bufsize) {
		this.in = in;
		m_buffer = new byte[bufsize];
		m_size = 0;
		m_eof = 0;
		m_off = 0;
		m_avail = 0;
	}

	/**
	 * available
	 *
	 * @return int
	 * @throws IOException
	 * @override
	 */
	public int available() throws IOException {
		return m_avail;
	}

	/**
	 * close
	 *
	 * @throws IOException
	 * @override
	 */
	public void close() throws IOException {
		in.close();
	}

	/**
	 * mark
	 *
	 * @param readlimit int
	 * @override
	 */
	public void mark(int readlimit) {
	}

	/**
	 * markSupported
	 *
	 * @return boolean
	 * @override
	 */
	public boolean markSupported() {
		return false;
	}

	/**
	 * 读入int
	 *
	 * @return int
	 * @throws IOException
	 */
	private final int readInt() throws IOException {
		final int ch1 = in.read();
		final int ch2 = in.read();
		final int ch3 = in.read();
		final int ch4 = in.read();
		// Any -1 among the four reads means the stream ended inside a header.
		if ( (ch1 | ch2 | ch3 | ch4) < 0) {
			throw new EOFException();
		}
		return ( (ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0));
	}

	/**
	 * 取得下一个数据块
	 *
	 * @return int
	 * @throws IOException
	 */
	private final int next() throws IOException {
		// A new header is read only once the current block is fully consumed; otherwise the rest
		// of the same block is read.
		if (m_size == 0) {
			final int len = readInt();
			m_eof = len >>> 24 & 0xff;
			m_size = len & 0xffffff;
			// The buffer grows to fit a larger block and never shrinks.
			if (m_size > m_buffer.length) {
				m_buffer = new byte[m_size];
			}
		}
		// The read may return less than the block; m_size keeps the remainder for the next call.
		final int len = in.read(m_buffer, 0, m_size);
		if (len < 0) {
			return -1;
		}
		m_size -= len;
		m_avail = len;
		m_off = 0;
		return 0;
	}

	/**
	 * read
	 *
	 * @return int
	 * @throws IOException
	 * @override
	 */
	public int read() throws IOException {
		if ( (m_avail < 1) && (next() < 0)) {
			return -1;
		}
		m_avail--;
		return (int) m_buffer[m_off++] & 0xff;
	}

	/**
	 * read
	 *
	 * @param b byte[]
	 * @return int
	 * @throws IOException
	 * @override
	 */
	public int read(final byte[] b) throws IOException {
		if ( (m_avail < 1) && (next() < 0)) {
			return -1;
		}
		int len = b.length;
		if (len > m_avail) {
			len = m_avail;
		}
		for (int i = 0; i < len; i++) {
			b[i] = m_buffer[m_off + i];
		}
		m_avail -= len;
		m_off += len;
		return len;
	}

	/**
	 * read
	 *
	 * @param b byte[]
	 * @param off int
	 * @param len int
	 * @return int
	 * @throws IOException
	 * @override
	 */
	public int read(final byte[] b, int off, int len) throws IOException {
		if ( (m_avail < 1) && (next() < 0)) {
			return -1;
		}
		// Returns at most what is buffered, so one call never crosses a chunk. Callers needing an
		// exact count must loop, as DataInputStream.readFully does.
		if (len > m_avail) {
			len = m_avail;
		}
		for (int i = 0; i < len; i++) {
			b[off + i] = m_buffer[m_off + i];
		}
		m_avail -= len;
		m_off += len;
		return len;
	}

	/**
	 * reset
	 *
	 * @throws IOException
	 * @override
	 */
	public void reset() throws IOException {
		// Drops buffered data and the pending block length, so the next bytes read are taken as a
		// new header.
		m_size = 0;
		m_eof = 0;
		m_avail = 0;
		m_off = 0;
	}

	/**
	 * skip
	 *
	 * @param n long
	 * @return long
	 * @throws IOException
	 * @override
	 */
	public long skip(long n) throws IOException {
		// Skips only within the current chunk and may return less than n.
		if (m_avail < 1) {
			next();
		}
		if (n > m_avail) {
			n = m_avail;
		}
		m_off += n;
		m_avail -= n;
		return n;
	}
}
