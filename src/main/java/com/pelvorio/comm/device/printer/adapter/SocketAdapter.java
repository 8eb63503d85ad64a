package com.pelvorio.comm.device.printer.adapter;

import android.content.Context;

import com.pelvorio.comm.utils.Api;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

/**
 * Raw TCP link to a network printer (port 9100 style). The socket arrives already connected. As
 * with the other adapters, read takes (buffer, length, timeout in ms).
 */
public class SocketAdapter implements Adapter {

	protected Socket socket;

	Context context = null;

	public SocketAdapter(Context context, Socket socket) {
		this.context = context;
		this.socket = socket;
	}

	@Override
	public boolean connect() {
		return socket != null && socket.isConnected() && !socket.isClosed();
	}

	@Override
	public String getPrinterName() {
		if (socket == null)
			return null;
		return socket.getInetAddress().getHostAddress() + ":" + socket.getPort();
	}

	@Override
	public boolean send(byte[] data) {
		try {
			if (socket == null)
				return false;
			socket.getOutputStream().write(data);
			socket.getOutputStream().flush();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public int read(byte[] target, int offset, int size) {
		try {
			if (socket == null)
				return -1;
			InputStream is = socket.getInputStream();
			return Api.readInputStreamWithTimeout(is, target, size);
		} catch (IOException e) {
			e.printStackTrace();
			close();
			return -1;
		} catch (InterruptedException e) {
			e.printStackTrace();
			close();
			return -1;
		}
	}

	@Override
	public void close() {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			socket = null;
		}
	}
}
