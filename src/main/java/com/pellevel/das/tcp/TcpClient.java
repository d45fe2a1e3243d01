/*
 * Keeps one lazily opened socket to the configured receiver and writes frames to it. send
 * reconnects when the socket was dropped or closed by the peer. TestTcpConn only probes with a
 * throwaway socket and leaves the kept socket alone.
 */
package com.pellevel.das.tcp;

import com.pellevel.das.opc.cfg.DataDest;
import com.pellevel.das.opc.cfg.OpcDasConfig;
import com.pellevel.log.LoggerFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.apache.log4j.Logger;

/**
 * description: 与数据接收端的 tcp 连接
 */
public class TcpClient {

	private static final int CONNECT_TIMEOUT = 1000;

	private OpcDasConfig config;

	private Socket socket;

	private Logger logger = LoggerFactory.getInstance(TcpClient.class);

	public TcpClient(OpcDasConfig config) {
		this.config = config;
	}

	/**
	 * 测试接收端是否可以连接
	 */
	public boolean TestTcpConn() {
		DataDest dest = config.getDataDest();
		// A separate socket, so a probe never disturbs the connection held by send.
		Socket s = new Socket();
		try {
			s.connect(new InetSocketAddress(dest.getIp(), dest.getPort()), CONNECT_TIMEOUT);
			return true;
		} catch (IOException e) {
			logger.debug("tcp connect fail: " + e.getMessage());
			return false;
		} finally {
			close(s);
		}
	}

	/**
	 * 发送数据帧, 未连接或接收端已关闭连接时先连接; 失败时断开连接并抛出异常
	 */
	public synchronized void send(byte[] bytes) throws IOException {
		try {
			// Checked before each write, because a write to a socket the peer has closed can
			// appear to succeed.
			if (socket != null && isClosedByReceiver(socket)) {
				close(socket);
				socket = null;
			}
			if (socket == null) {
				DataDest dest = config.getDataDest();
				socket = new Socket();
				// Waits at most CONNECT_TIMEOUT ms for the connect.
				socket.connect(new InetSocketAddress(dest.getIp(), dest.getPort()), CONNECT_TIMEOUT);
			}
			OutputStream out = socket.getOutputStream();
			out.write(bytes);
			out.flush();
		} catch (IOException e) {
			close(socket);
			socket = null;
			throw e;
		}
	}

	/**
	 * 接收端不发送数据: 读到流尾表示接收端已关闭连接, 读超时表示连接还在
	 */
	private boolean isClosedByReceiver(Socket s) throws IOException {
		// A 1 ms read timeout turns the probe into a near non-blocking check.
		s.setSoTimeout(1);
		try {
			// If the receiver did send a byte, this returns false and that byte is consumed.
			return s.getInputStream().read() < 0;
		} catch (SocketTimeoutException e) {
			return false;
		}
	}

	private void close(Socket s) {
		try {
			s.close();
		} catch (IOException e) {
			logger.error(e);
		}
	}
}
