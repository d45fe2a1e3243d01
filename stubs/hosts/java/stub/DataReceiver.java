/*
 * Stand-in for the data receiver that the collection service forwards to (com.pellevel.das.tcp.TcpClient).
 * A small TCP server: it reads the 24-byte frames, checks each CRC and prints one line per record; close()
 * stops it as a receiver that goes down does, closing the connections it has.
 * Run: java -cp <test classpath> stub.DataReceiver <port>
 */
package stub;

import com.pellevel.das.tcp.CRC;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DataReceiver implements Runnable {

	private final ServerSocket serverSocket;

	private final PrintStream out;

	private final List<Socket> sockets = new CopyOnWriteArrayList<Socket>();

	public DataReceiver(int port, PrintStream out) throws IOException {
		this.serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		this.out = out;
	}

	public static void main(String[] args) throws IOException {
		new DataReceiver(Integer.parseInt(args[0]), System.out).run();
	}

	public void close() throws IOException {
		serverSocket.close();
		for (Socket s : sockets) {
			s.close();
		}
	}

	@Override
	public void run() {
		while (!serverSocket.isClosed()) {
			try {
				final Socket socket = serverSocket.accept();
				sockets.add(socket);
				new Thread(new Runnable() {
					public void run() {
						receive(socket);
					}
				}).start();
			} catch (IOException e) {
				// closed
			}
		}
	}

	private void receive(Socket socket) {
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			byte[] frame = new byte[24];
			while (true) {
				in.readFully(frame);
				out.println(parse(frame));
			}
		} catch (EOFException e) {
			// the sender closed
		} catch (IOException e) {
			if (!serverSocket.isClosed()) {
				out.println("error: " + e.getMessage());
			}
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	static String parse(byte[] frame) {
		int crc = CRC.calcCrc16(Arrays.copyOf(frame, 22));
		int got = (frame[22] & 0xFF) | (frame[23] & 0xFF) << 8;
		if ((frame[0] & 0xFF) != 0xA0 || crc != got) {
			return "CRC error";
		}
		ByteBuffer b = ByteBuffer.wrap(frame);
		long tm = b.getLong(1);
		return "id=" + b.getShort(9) + " tm=" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(tm * 1000)) + " type=" + b.get(11)
				+ " as=" + b.getShort(12) + " av=" + b.getDouble(14);
	}
}
