package com.pelvorio.host;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for a fixed vending machine's controller on the shop's network: a loopback server on
 * 127.0.0.1 at a free port. Each connection carries one frame [addr, cmd, data..., CRC16 low byte,
 * high byte] (CRC-16/MODBUS over the bytes before it); the box answers [0, cmd, payload..., CRC]:
 * 3 status (status, motor, motor result, max mA and average mA big-endian, duration, temperature),
 * 5 vend the track in data[0] (0 accepted, 1 no such track, 3 a product still waits), 6 the
 * product was taken. A frame with a wrong CRC gets no answer. A vend runs the motor for one status
 * poll, then the product waits in the tray until taken.
 */
public class VendingBox {
	final ServerSocket server;
	final int tracks;
	/** 0 idle, 1 vending, 2 waiting for the buyer to take the product. */
	int status;
	int motor;
	/** The tracks vended, in order. */
	public final List<Integer> vended = new ArrayList<>();

	public VendingBox(int tracks) throws IOException {
		this.tracks = tracks;
		server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(() -> {
			while (!server.isClosed()) {
				try (Socket s = server.accept()) {
					answer(s);
				} catch (IOException e) {
					// closed, or the app hung up
				}
			}
		});
		t.setDaemon(true);
		t.start();
	}

	void answer(Socket s) throws IOException {
		byte[] f = new byte[64];
		InputStream in = s.getInputStream();
		int n = in.read(f);
		if (n < 4 || crc(f, n - 2) != ((f[n - 2] & 0xff) | (f[n - 1] & 0xff) << 8))
			return;
		byte cmd = f[1];
		byte[] payload;
		synchronized (this) {
			if (cmd == 3) {
				payload = new byte[]{(byte) status, (byte) motor, 0, 0, 120, 0, 80, 2, 25};
				if (status == 1)
					status = 2;
			} else if (cmd == 5) {
				int track = f[2];
				int code = track < 0 || track >= tracks ? 1 : status == 2 ? 3 : 0;
				if (code == 0) {
					vended.add(track);
					status = 1;
					motor = track;
				}
				payload = new byte[]{(byte) code};
			} else if (cmd == 6) {
				status = 0;
				payload = new byte[]{0};
			} else
				return;
		}
		byte[] r = new byte[payload.length + 4];
		r[1] = cmd;
		System.arraycopy(payload, 0, r, 2, payload.length);
		int c = crc(r, r.length - 2);
		r[r.length - 2] = (byte) c;
		r[r.length - 1] = (byte) (c >> 8);
		s.getOutputStream().write(r);
	}

	/** CRC-16/MODBUS of the first len bytes. */
	static int crc(byte[] b, int len) {
		int c = 0xffff;
		for (int i = 0; i < len; i++) {
			c ^= b[i] & 0xff;
			for (int k = 0; k < 8; k++)
				c = (c & 1) != 0 ? (c >> 1) ^ 0xa001 : c >> 1;
		}
		return c;
	}

	/** The address the user enters: "127.0.0.1:port". */
	public String address() {
		return "127.0.0.1:" + server.getLocalPort();
	}

	public void close() throws IOException {
		server.close();
	}
}
