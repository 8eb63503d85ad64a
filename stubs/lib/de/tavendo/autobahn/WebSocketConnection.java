// Stand-in for de.tavendo.autobahn.WebSocketConnection (a fork of Autobahn|Android that no registry
// serves): one WebSocket client connection, handed on to okhttp3's WebSocket. okhttp reads on its
// own thread and calls the handler from there; it answers the server's pings itself, and pings the
// server every PING_MS, dropping the connection when a pong does not come back in time. Every read
// from the socket (messages, pings and pongs alike) counts as a sign of life for
// mReaderThread.getLastReadTime() and for the waiters of sendPing.
package de.tavendo.autobahn;

import android.os.Handler;
import android.os.Looper;

import com.pelvorio.comm.utils.TimeoutWatcher;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.SocketFactory;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocketListener;
import okio.ByteString;

import org.apache.http.NameValuePair;

public class WebSocketConnection implements WebSocket {

	private static final long PING_MS = 2000;
	/** Without a message either way for this long, the handler hears onIdle (once per quiet spell). */
	private static final long IDLE_MS = 60000;
	private static final OkHttpClient CLIENT = new OkHttpClient.Builder().pingInterval(PING_MS, TimeUnit.MILLISECONDS).build();

	private final Object mLock = new Object();
	private WebSocket.ConnectionHandler mHandler;
	private WebSocketOptions mOptions = new WebSocketOptions();
	// Not connected yet counts as not able to connect.
	private volatile WebSocket.CONNECTION_STATUS mState = WebSocket.CONNECTION_STATUS.CLOSE_CANNOT_CONNECT;
	private volatile okhttp3.WebSocket mSocket;
	private volatile Thread mMsgThread;
	private final List<TimeoutWatcher.IResultObj> mPingWaiters = new ArrayList<TimeoutWatcher.IResultObj>();

	/** The reader of the current connection, null when there is none. */
	protected volatile Reader mReaderThread;

	public WebSocketConnection(WebSocket.ConnectionHandler handler) {
		mHandler = handler;
	}

	public void setHandler(WebSocket.ConnectionHandler handler) {
		mHandler = handler;
	}

	public WebSocket.CONNECTION_STATUS getState() {
		return mState;
	}

	public boolean isOpened() {
		return mState == WebSocket.CONNECTION_STATUS.HANDSHAKE_OK;
	}

	public boolean isOpening() {
		WebSocket.CONNECTION_STATUS s = mState;
		return s == WebSocket.CONNECTION_STATUS.SOCK_CONNECT_ING || s == WebSocket.CONNECTION_STATUS.SOCK_CONNECT_OK
				|| s == WebSocket.CONNECTION_STATUS.HANDSHAKE_ING;
	}

	/** True on the thread that delivers the messages of the current connection. */
	public boolean isInMsgEntryThread() {
		return Thread.currentThread() == mMsgThread;
	}

	/**
	 * Starts connecting to uri (ws://...) with the given extra handshake headers; the outcome comes
	 * later through onOpened or onClose. Throws when the uri is not usable.
	 */
	public void startConnect(String uri, WebSocketOptions options, List<NameValuePair> headers, String[] protocols) throws WebSocketException {
		Request.Builder request;
		try {
			request = new Request.Builder().url(uri);
		} catch (IllegalArgumentException e) {
			throw new WebSocketException("invalid uri: " + uri);
		}
		if (headers != null) {
			for (NameValuePair h : headers)
				request.addHeader(h.getName(), h.getValue());
		}
		if (protocols != null && protocols.length > 0)
			request.header("Sec-WebSocket-Protocol", String.join(",", protocols));
		if (options != null)
			mOptions = options;

		Reader reader = new Reader();
		synchronized (mLock) {
			if (mSocket != null)
				mSocket.cancel();
			mSocket = null;
			mReaderThread = reader;
			mState = WebSocket.CONNECTION_STATUS.SOCK_CONNECT_ING;
		}
		// Told before okhttp starts, so that onOpening always comes before onOpened or onClose.
		dispatch(() -> mHandler.onOpening(this));
		synchronized (mLock) {
			if (mReaderThread == reader)
				mSocket = CLIENT.newBuilder().socketFactory(new ReadWatchingSocketFactory(reader)).build()
						.newWebSocket(request.build(), reader);
		}
	}

	/** Closes the connection. The handler is not called: the caller knows it closed. */
	public void disconnect() {
		okhttp3.WebSocket ws;
		synchronized (mLock) {
			ws = mSocket;
			mSocket = null;
			mReaderThread = null;
			mState = WebSocket.CONNECTION_STATUS.CLOSE_BY_SELF;
		}
		if (ws != null)
			ws.close(1000, null);
	}

	public boolean sendTextMessage(String text) {
		okhttp3.WebSocket ws = mSocket;
		Reader reader = mReaderThread;
		if (ws == null || reader == null || !isOpened() || !ws.send(text))
			return false;
		reader.messagePassed();
		return true;
	}

	/**
	 * okhttp sends each call as one whole message, so last has nothing more to mark. Waits up to
	 * timeoutMs for okhttp's send queue to empty.
	 */
	public boolean sendBinaryMessage(byte[] data, boolean last, int timeoutMs) {
		okhttp3.WebSocket ws = mSocket;
		Reader reader = mReaderThread;
		if (ws == null || reader == null || !isOpened() || !ws.send(ByteString.of(data)))
			return false;
		reader.messagePassed();
		long end = System.currentTimeMillis() + timeoutMs;
		try {
			while (ws.queueSize() > 0 && System.currentTimeMillis() < end)
				Thread.sleep(5);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return true;
	}

	/**
	 * okhttp pings the server by itself every PING_MS. The waiter gets onResult(true) with the next
	 * bytes read from the server (the pong or any frame), else its onTimeout after ms. False when
	 * the connection is not open.
	 */
	public boolean sendPing(TimeoutWatcher.IResultObj waiter, int ms) {
		if (!isOpened())
			return false;
		TimeoutWatcher.setTimeout(waiter, ms);
		synchronized (mPingWaiters) {
			mPingWaiters.add(waiter);
		}
		return true;
	}

	public void removePingWaiter(TimeoutWatcher.IResultObj waiter) {
		synchronized (mPingWaiters) {
			mPingWaiters.remove(waiter);
		}
	}

	private void dispatch(Runnable r) {
		if (mOptions.notify2Master)
			new Handler(Looper.getMainLooper()).post(r);
		else
			r.run();
	}

	/** Ends the connection of reader with status, unless it is no longer the current one. */
	private void closed(Reader reader, WebSocket.CONNECTION_STATUS status, String msg) {
		synchronized (mLock) {
			if (reader != mReaderThread)
				return;
			mReaderThread = null;
			mSocket = null;
			mState = status;
		}
		dispatch(() -> mHandler.onClose(this, status, msg));
	}

	/** okhttp's listener for one connection; okhttp calls it on the thread that reads the socket. */
	protected class Reader extends WebSocketListener {
		private volatile long mLastReadTime = System.currentTimeMillis();
		private volatile long mLastMessageTime = mLastReadTime;
		private volatile boolean mIdleTold;

		/** When bytes last came from the server, in milliseconds since 1970. */
		public long getLastReadTime() {
			return mLastReadTime;
		}

		void messagePassed() {
			mLastMessageTime = System.currentTimeMillis();
			mIdleTold = false;
		}

		/** Called on the reading thread for every read from the socket that gave bytes. */
		void bytesRead() {
			mLastReadTime = System.currentTimeMillis();
			if (this != mReaderThread || !isOpened())
				return;
			List<TimeoutWatcher.IResultObj> waiters;
			synchronized (mPingWaiters) {
				waiters = new ArrayList<TimeoutWatcher.IResultObj>(mPingWaiters);
				mPingWaiters.clear();
			}
			for (TimeoutWatcher.IResultObj waiter : waiters)
				dispatch(() -> TimeoutWatcher.complete(waiter, true));
			if (!mIdleTold && mLastReadTime - mLastMessageTime > IDLE_MS) {
				mIdleTold = true;
				dispatch(() -> mHandler.onIdle(WebSocketConnection.this));
			}
		}

		@Override
		public void onOpen(okhttp3.WebSocket ws, Response response) {
			synchronized (mLock) {
				if (this != mReaderThread)
					return;
				mState = WebSocket.CONNECTION_STATUS.HANDSHAKE_OK;
				mMsgThread = mOptions.notify2Master ? Looper.getMainLooper().getThread() : Thread.currentThread();
			}
			messagePassed();
			dispatch(() -> mHandler.onOpened(WebSocketConnection.this));
		}

		@Override
		public void onMessage(okhttp3.WebSocket ws, String text) {
			if (this != mReaderThread)
				return;
			messagePassed();
			dispatch(() -> mHandler.onTextMessage(WebSocketConnection.this, text));
		}

		/** okhttp gives no compression flag with a frame, so every binary frame is a binary message. */
		@Override
		public void onMessage(okhttp3.WebSocket ws, ByteString bytes) {
			if (this != mReaderThread)
				return;
			messagePassed();
			dispatch(() -> mHandler.onBinaryMessage(WebSocketConnection.this, bytes.toByteArray()));
		}

		@Override
		public void onClosing(okhttp3.WebSocket ws, int code, String reason) {
			ws.close(1000, null);
			closed(this, WebSocket.CONNECTION_STATUS.CLOSE_BY_PEER, code + " " + reason);
		}

		@Override
		public void onClosed(okhttp3.WebSocket ws, int code, String reason) {
			closed(this, WebSocket.CONNECTION_STATUS.CLOSE_BY_PEER, code + " " + reason);
		}

		/** An I/O failure is a lost connection once open, else a failed connect; anything else is internal. */
		@Override
		public void onFailure(okhttp3.WebSocket ws, Throwable t, Response response) {
			WebSocket.CONNECTION_STATUS status = !(t instanceof IOException) ? WebSocket.CONNECTION_STATUS.CLOSE_INTERNAL_ERROR
					: isOpened() ? WebSocket.CONNECTION_STATUS.CLOSE_CONNECTION_LOST : WebSocket.CONNECTION_STATUS.CLOSE_CANNOT_CONNECT;
			closed(this, status, String.valueOf(t));
		}
	}

	/** Gives okhttp plain sockets that tell the reader about every read. */
	private static class ReadWatchingSocketFactory extends SocketFactory {
		private final Reader reader;

		ReadWatchingSocketFactory(Reader reader) {
			this.reader = reader;
		}

		@Override
		public Socket createSocket() {
			return new Socket() {
				@Override
				public InputStream getInputStream() throws IOException {
					return new FilterInputStream(super.getInputStream()) {
						@Override
						public int read(byte[] b, int off, int len) throws IOException {
							int n = super.read(b, off, len);
							if (n > 0)
								reader.bytesRead();
							return n;
						}
					};
				}
			};
		}

		@Override
		public Socket createSocket(String host, int port) throws IOException {
			return createSocket(InetAddress.getByName(host), port, null, 0);
		}

		@Override
		public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
			return createSocket(InetAddress.getByName(host), port, localHost, localPort);
		}

		@Override
		public Socket createSocket(InetAddress host, int port) throws IOException {
			return createSocket(host, port, null, 0);
		}

		@Override
		public Socket createSocket(InetAddress host, int port, InetAddress localHost, int localPort) throws IOException {
			Socket socket = createSocket();
			socket.bind(new InetSocketAddress(localHost, localPort));
			socket.connect(new InetSocketAddress(host, port));
			return socket;
		}
	}
}
