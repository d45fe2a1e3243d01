/*
 * Opens a blocking TCP connection through a SocketChannel and exposes its streams. Two flags
 * record whether the connection is new and whether login has finished; callers set and read them.
 */
package com.pellevel.net.pool;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.channels.SocketChannel;

/** 底层连接, 建在 SocketChannel 上(鉴权探测需要 select) */
public class SocketIO {

	private SocketChannel channel;
	private Socket socket;

	// 新建的连接
	private boolean newCreate;
	// 已登录并加载过元数据
	private boolean logined;

	/**
	 * @param host "ip:port"
	 * @param timeout 读超时(毫秒)
	 * @param connectTimeout 连接超时(毫秒)
	 * @param noDelay TcpNoDelay
	 */
	public SocketIO(String host, int timeout, int connectTimeout, boolean noDelay)
			throws IOException, UnknownHostException {
		// Expects exactly host:port, so "db1:8200" connects to db1 on port 8200.
		String[] ipPort = host.split(":");
		channel = SocketChannel.open();
		socket = channel.socket();
		try {
			// Options are set before connect, so the read timeout applies from the first read.
			socket.setSoTimeout(timeout);
			socket.setTcpNoDelay(noDelay);
			socket.connect(new InetSocketAddress(ipPort[0], Integer.parseInt(ipPort[1])), connectTimeout);
		} catch (IOException e) {
			// Closes the channel on failure, so no open channel is left behind when the
			// constructor throws.
			trueClose();
			throw e;
		}
	}

	public boolean isConnected() {
		return channel.isConnected();
	}

	/**
	 * 关闭连接, 池化连接改为归还连接池
	 */
	public void close() {
		// Delegates to trueClose, which closes the channel.
		trueClose();
	}

	/**
	 * Close errors are ignored, so a second call does no harm.
	 */
	public void trueClose() {
		try {
			channel.close();
		} catch (IOException e) {
		}
	}

	public void setNewCreate(boolean newCreate) {
		this.newCreate = newCreate;
	}

	public boolean isNewCreate() {
		return newCreate;
	}

	public boolean isLogined() {
		return logined;
	}

	public void login(boolean logined) {
		this.logined = logined;
	}

	public SocketChannel getChannel() {
		return channel;
	}

	public InputStream getInputStream() throws IOException {
		return socket.getInputStream();
	}

	public OutputStream getOutputStream() throws IOException {
		return socket.getOutputStream();
	}
}
