/*
 * Checks ConnectUtils' request and reply framing over OPOutputStream/OPInputStream, which split
 * data into blocks with 4-byte headers. One test sends a 40000-byte body each way and checks that
 * every int and byte arrives in order with nothing left over. The other checks that an error reply
 * throws with its code and still consumes the whole reply, so the next reply on the stream reads
 * normally.
 */
package com.pellevel.net.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pellevel.net.OPNetConst;
import com.pellevel.net.common.OPInputStream;
import com.pellevel.net.common.OPOutputStream;
import com.pellevel.net.exception.io.NetIOProtocolException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

public class ConnectUtilsTest {

	/**
	 * i * 31 varies the bytes (i = 9 gives 279, stored as 23), so a misplaced or repeated block
	 * fails the array comparison.
	 */
	private static byte[] body(int size) {
		byte[] b = new byte[size];
		for (int i = 0; i < size; i++) {
			b[i] = (byte) (i * 31);
		}
		return b;
	}

	@Test
	public void requestAndReplyPassThroughFramedStreamsOverSeveralBlocks() throws IOException {
		byte[] body = body(40000);

		// 请求: 客户端写, 服务端读
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(new OPOutputStream(wire));
		// Writes five ints: CONNECT_START, then 110, the URL constant, 1 and 2, which is 20 bytes
		// before the body.
		ConnectUtils.beginRequest(out, 110, OPNetConst.URL_OBJECT_STATIC_INFO, 1, 2);
		out.write(body);
		ConnectUtils.endRequest(out);
		// Size taken before flush: endRequest has already written the last block, so flushing must
		// add no empty block.
		int size = wire.size();
		out.flush();
		assertEquals("no empty block", size, wire.size());
		// 20 header bytes plus 4 for CONNECT_END gives 40024 data bytes, split into three blocks.
		assertEquals(40000 + 24 + 3 * 4, size); // 三块, 各带4字节块头

		DataInputStream server = new DataInputStream(new OPInputStream(new ByteArrayInputStream(wire.toByteArray())));
		assertEquals(OPNetConst.CONNECT_START, server.readInt());
		assertEquals(110, server.readInt());
		assertEquals(OPNetConst.URL_OBJECT_STATIC_INFO, server.readInt());
		assertEquals(1, server.readInt());
		assertEquals(2, server.readInt());
		byte[] got = new byte[body.length];
		server.readFully(got);
		assertArrayEquals(body, got);
		assertEquals(OPNetConst.CONNECT_END, server.readInt());

		// 应答: 服务端写, 客户端读
		wire.reset();
		DataOutputStream reply = new DataOutputStream(new OPOutputStream(wire));
		reply.writeInt(OPNetConst.CONNECT_START);
		reply.writeInt(0);
		reply.writeInt(2);
		reply.write(body);
		reply.writeInt(OPNetConst.CONNECT_END);
		reply.flush();

		ByteArrayInputStream socket = new ByteArrayInputStream(wire.toByteArray());
		DataInputStream in = new DataInputStream(new OPInputStream(socket));
		// beginResponse checks CONNECT_START and the zero flag, then returns the third int.
		assertEquals(2, ConnectUtils.beginResponse(in));
		in.readFully(got);
		assertArrayEquals(body, got);
		ConnectUtils.endResponse(in);
		// Nothing left, block headers included, shows endResponse consumed CONNECT_END.
		assertEquals(0, socket.available());
	}

	@Test
	public void errorReplyThrowsAndLeavesStreamAtNextReply() throws IOException {
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		// Unframed on purpose: beginResponse and endResponse also work on a plain DataInputStream.
		DataOutputStream reply = new DataOutputStream(wire);
		reply.writeInt(OPNetConst.CONNECT_START);
		reply.writeInt(OPNetConst.RESPONSE_FLAG_ERROR);
		reply.writeInt(1);
		reply.writeInt(OPNetConst.CONNECT_END);
		reply.writeInt(OPNetConst.CONNECT_START);
		reply.writeInt(0);
		reply.writeInt(7);
		reply.writeInt(OPNetConst.CONNECT_END);

		DataInputStream in = new DataInputStream(new ByteArrayInputStream(wire.toByteArray()));
		try {
			ConnectUtils.beginResponse(in);
			fail();
		} catch (NetIOProtocolException e) {
			// The error code comes from the int after the flag, and the message carries the text
			// for code 1.
			assertEquals(1, e.getErrorCode());
			assertTrue(e.getMessage(), e.getMessage().contains("对象不存在"));
		}
		// The failed reply was read through its CONNECT_END, so the next reply starts cleanly and
		// yields 7.
		assertEquals(7, ConnectUtils.beginResponse(in));
		ConnectUtils.endResponse(in);
	}
}
