/*
 * Packs points into big-endian UDP datagrams of at most 16384 bytes and sends them to the
 * configured host and port. The flag byte sets each record's layout (a 2- or 4-byte ID, an
 * optional 4-byte time tag) and is copied into every packet header. sendData writes records from
 * offset 14 through valStoreTM, which advances the shared off field. When a packet is nearly full,
 * sendData fills the 14-byte header, sends the packet and restarts at 14, so concurrent calls on
 * one instance would share the same offset and buffer position.
 */
package com.pellevel.net.oo.im;

import com.pellevel.net.oo.DBPoint;
import com.pellevel.net.oo.OPException;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collection;
import java.util.Date;
import java.util.logging.Logger;

public class ProtocolUDP {
	String host;
	int port=8200;
	
	byte flag=0x05;
	
	static final int OP_PKT_LEN=16384;
	/**
	 * Header layout by byte offset: length (0), node id (2), sequence (4), constant byte 0x0f (6),
	 * flag (7), record count (8), time in seconds (10).
	 */
	static final int OP_HEAD_LEN=14;
	
	public static final byte FLAG_HAS_TIME_TAG=4;
	public static final byte FLAG_USE_LOCAL_TIME=2;
	public static final byte FLAG_ID_LENGTH_4_OR_2=1;
	public ProtocolUDP(){
	}
	
	/**
	 * target host
	 */
	public String getHost(){
		return host;
	}
	
	public void setHost(String host){
		this.host=host;
	}

	/**
	 * target port
	 */
	public int getPort(){
		return port;
	}
	
	public void setPort(int port){
		this.port=port;
	}
	
	/**
	 * get protocol flag
	 */
	public byte getFlag() {
		return flag;
	}
	/**
	 * set protocol flag
	 * <li>combination of FLAG_HAS_TIME_TAG, FLAG_USE_LOCAL_TIME and FLAG_ID_LENGTH_4_OR_2, default is <strong>FLAG_HAS_TIME_TAG|FLAG_ID_LENGTH_4_OR_2</strong>
	 *   
	 * @param flag
	 */
	public void setFlag(byte flag) {
		this.flag = flag;
	}

	/**
	 * point id store use 4 bytes
	 */
	public boolean isID4Byte() {
		return (flag & FLAG_ID_LENGTH_4_OR_2)>0;
	}

	/**
	 * stored point-id length
	 * @param is4Byte 2 or 4 bytes
	 */
	public void setID4Byte(boolean is4Byte) {
		setFlag(FLAG_ID_LENGTH_4_OR_2, is4Byte);
	}

	/**
	 * point use server local time 
	 */
	public boolean isUseLocalTime() {
		return (flag & FLAG_USE_LOCAL_TIME)>0;
	}

	/**
	 * point use server local time
	 * @param useLocal
	 */
	public void setUseLocalTime(boolean useLocal) {
		setFlag(FLAG_USE_LOCAL_TIME, useLocal);
	}

	/**
	 * point use per self time tag
	 */
	public boolean hasTimeTag() {
		return (flag & FLAG_HAS_TIME_TAG)>0;
	}

	/**
	 * store point with its time tag
	 * @param hasTag
	 */
	public void setTimeTag(boolean hasTag) {
		setFlag(FLAG_HAS_TIME_TAG, hasTag);
	}
	/**
	 * set or clear a single flag bit
	 */
	private void setFlag(byte mask, boolean set){
		// Adding or subtracting the mask acts as set or clear only because the bit is tested first
		// and each mask is a single bit; e.g. flag 5, clear 4: the bit is set, so 5-4=1.
		boolean ov=(flag & mask)>0;
		if(ov!=set){
			if(set)
				flag+=mask;
			else
				flag-=mask;
		}
	}

	/**
	 * Next write position in the packet buffer, shared by sendData and valStoreTM; reset to
	 * OP_HEAD_LEN at the start of each call and after each sent packet.
	 */
	int off=OP_HEAD_LEN;
	public void sendData(Collection<? extends DBPoint> points) throws OPException{
		// 255 goes into the node-id slot of every header.
		sendData(255, points);
	}
	private void sendData(int nodeid, Collection<? extends DBPoint> points) throws OPException{
		// try-with-resources closes the socket; any IOException, including an unresolvable host,
		// is rethrown as OPException.
		try(DatagramSocket udp=new DatagramSocket()){
			InetAddress address=InetAddress.getByName(host);
			udp.connect(address, port);
			udp.setSoTimeout(6000);
			byte[] sendBuffer=new byte[ProtocolUDP.OP_PKT_LEN];
			ByteBuffer buffer=ByteBuffer.wrap(sendBuffer);
			buffer.order(ByteOrder.BIG_ENDIAN);
			DatagramPacket udpPacket=new DatagramPacket(sendBuffer, 0, address, port);
			// sn numbers packets from 0 in each call, count tracks records in the current packet,
			// and t keeps the last point's time for the header.
			short sn=0;
			short count=0;
			int t=0;
			off=ProtocolUDP.OP_HEAD_LEN;
			for (DBPoint  point : points) {
				Date tm=point.getTime();
				// Epoch milliseconds become whole seconds, cut to int.
				t = (int) (tm.getTime( )/1000);
				double value=point.getValue();
				// A point without an ID is logged and skipped before count is raised, so it is not
				// counted.
				if (point.getID()==null) {
					Logger.getAnonymousLogger().severe("point has no ID property, collection program can't send data!");
					continue;
				}
				int id=point.getID();
				byte type=point.getRecordType().byteValue();

				count++;
				// DX 的值在状态字的位0
				valStoreTM(buffer, id, type, (short)(type == 1 && value != 0 ? 1 : 0),
						value, t);
				
				// 19 bytes is the largest record (4 ID + 1 type + 4 time + 2 status + 8 double),
				// so flushing once off passes 16365 guarantees the next record still fits.
				if (off > (ProtocolUDP.OP_PKT_LEN-19)) {
					buffer.putShort(0,(short) off);
					buffer.putShort(2,(short) nodeid);
					buffer.putShort(4,sn++);
					buffer.put(6,(byte) 0x0f);
					buffer.put(7,flag);

					buffer.putShort(8,count);
					// The header time is that of the last point written into this packet.
					buffer.putInt(10,t);

					udpPacket.setLength(off);
					udp.send(udpPacket);
					count = 0;
					off=ProtocolUDP.OP_HEAD_LEN;
					// Pauses 50 ms between full packets; an interruption is only printed and
					// sending continues.
					try { Thread.sleep(50); } catch (InterruptedException ie) {ie.printStackTrace(); }
				}
			} //end for each (while) point

			// Sends the partly filled last packet; if every point was skipped, or the last record
			// filled a packet that was already flushed, nothing more is sent.
			if (count > 0) {
				buffer.putShort(0, (short)off);
				buffer.putShort(2, (short)nodeid);
				buffer.putShort(4, sn++);
				buffer.put(6, (byte) 0x0f);
				buffer.put(7, flag);

				buffer.putShort(8, count);
				buffer.putInt(10, t);

				udpPacket.setLength(off);
				udp.send(udpPacket);
			}
		}catch(IOException ioe){
			throw new OPException(ioe);
		}
	}
	
	/**
	 * Writes one record at off with absolute puts, so the ByteBuffer position never moves, and
	 * returns the new off; with the default flag a float record takes 4+1+4+2+4=15 bytes.
	 */
	private int valStoreTM(ByteBuffer buffer, int id, byte type, short status, double value, int tm) {
		if(isID4Byte()){
			buffer.putInt(off,id);
			off+=4;
		}else{
			// Keeps only the low 16 bits of the ID, e.g. 70000 is stored as 4464.
			short shortID=(short)id;
			buffer.putShort(off,shortID);
			off+=2;
		}
		
		buffer.put(off++,type);
		if(hasTimeTag()){
			buffer.putInt(off,tm);
			off+=4;
		}
		
		// For type 1, sendData passes status 1 when the value is nonzero, else 0.
		buffer.putShort(off,status);
		off+=2;
		switch (type) {
		case 0://float
			buffer.putFloat(off,(float)value);
			off+=4;
			break;
		case 2://short
			buffer.putShort(off, (short)value);
			off+=2;
			break;
		case 3://int
			buffer.putInt(off, (int)value);
			off+=4;
			break;
		case 4://double
			buffer.putDouble(off, value);
			off+=8;
			break;
		// Type 1 adds no value bytes because its state is in status bit 0; type codes not listed
		// also add no value bytes.
		case 1:
			break;
		}
		return off;
	}
}
