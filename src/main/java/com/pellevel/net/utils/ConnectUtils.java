/*
 * Writes and checks the fixed int markers around each request and response on Data streams.
 * Callers write or read the body between the begin and end calls.
 */
package com.pellevel.net.utils;

import com.pellevel.net.OPNetConst;
import com.pellevel.net.exception.io.NetIOProtocolException;
import com.pellevel.net.exception.io.NetIORuleException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * 请求/应答的包头包尾，全部为大端 int:
 * 
 * 请求: CONNECT_START, cmd, url, flag, count, 请求体..., CONNECT_END
 * 应答: CONNECT_START, 0, [count], 应答体..., CONNECT_END
 *       (count 仅对 beginResponse 有, beginResponseWithoutCount 没有)
 * 出错: CONNECT_START, RESPONSE_FLAG_ERROR(-1), 错误号, CONNECT_END
 *       客户端先读完包尾再抛出 NetIOProtocolException(错误号), 连接保持同步
 */
public class ConnectUtils {

	public static void beginRequest(DataOutputStream out, int cmd, int url, int flag, int count) throws IOException {
		out.writeInt(OPNetConst.CONNECT_START);
		out.writeInt(cmd);
		out.writeInt(url);
		out.writeInt(flag);
		out.writeInt(count);
	}

	public static void endRequest(DataOutputStream out) throws IOException {
		out.writeInt(OPNetConst.CONNECT_END);
		// Flushed here so the request goes out as a whole, only once it is complete.
		out.flush();
	}

	/**
	 * @return 记录数
	 */
	public static int beginResponse(DataInputStream in) throws IOException {
		// The count follows the status int, so only a successful response carries it.
		beginResponseWithoutCount(in);
		return in.readInt();
	}

	public static void beginResponseWithoutCount(DataInputStream in) throws IOException {
		int start = in.readInt();
		if (start != OPNetConst.CONNECT_START) {
			throw new NetIORuleException("bad response start:" + start);
		}
		// Any status other than the error flag counts as success, and the next int is read as the
		// count or as body.
		if (in.readInt() == OPNetConst.RESPONSE_FLAG_ERROR) {
			int errorCode = in.readInt();
			// The end marker is read first, so the stream sits at the next response even though
			// this call fails.
			endResponse(in);
			throw new NetIOProtocolException(errorCode);
		}
	}

	public static void endResponse(DataInputStream in) throws IOException {
		int end = in.readInt();
		if (end != OPNetConst.CONNECT_END) {
			throw new NetIORuleException("bad response end:" + end);
		}
	}
}
