package com.pelvorio.host;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-in for a network (raw TCP, port 9100 style) printer: a loopback server on 127.0.0.1 at a
 * free port that accepts the app's connections and keeps every byte it receives.
 */
public class NetPrinter {
	final ServerSocket server;
	final ByteArrayOutputStream received = new ByteArrayOutputStream();

	public NetPrinter() throws IOException {
		server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket s = server.accept();
					new Thread(() -> keep(s)).start();
				} catch (IOException e) {
					return;
				}
			}
		});
		t.setDaemon(true);
		t.start();
	}

	void keep(Socket s) {
		byte[] buf = new byte[4096];
		try (InputStream in = s.getInputStream()) {
			int n;
			while ((n = in.read(buf)) > 0) {
				synchronized (received) {
					received.write(buf, 0, n);
				}
			}
		} catch (IOException e) {
			// the app closed the link
		}
	}

	/** The address the app is given: "127.0.0.1:port". */
	public String address() {
		return "127.0.0.1:" + server.getLocalPort();
	}

	/** Every byte received so far, in order. */
	public byte[] bytes() {
		synchronized (received) {
			return received.toByteArray();
		}
	}

	public void close() throws IOException {
		server.close();
	}
}
