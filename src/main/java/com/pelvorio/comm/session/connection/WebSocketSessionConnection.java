package com.pelvorio.comm.session.connection;

import com.veltatix.jni.ServerProxy;
import com.pelvorio.comm.app.ServerInfo;
import com.pelvorio.comm.app.ShopApplication;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.IOF;
import com.pelvorio.comm.utils.Logger;
import com.pelvorio.comm.utils.TimeoutWatcher;

import de.tavendo.autobahn.WebSocket;
import de.tavendo.autobahn.WebSocketConnection;
import de.tavendo.autobahn.WebSocketException;
import de.tavendo.autobahn.WebSocketOptions;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class WebSocketSessionConnection extends WebSocketConnection implements IWebSocketConnection, IConnection, WebSocket.ConnectionHandler {
	/**
	 * Handle returned by ServerProxy.start, where 0 means no proxy is running; it is stopped and
	 * reset before each new connect and on close.
	 */
	private int mSSLProxy = 0;  //内部代理，用于协助使用SSL
	IWebSocketConnection.IWebSocketConnectionHandler delegate;
	/**
	 * Schedules retries; its hooks ask the delegate whether to go on with a pending connect and
	 * whether to reconnect after a close.
	 */
	LongConnectionKeeper longConnectionKeeper;
	
	public ServerInfo serverInfo = new ServerInfo();
	/**
	 * Last error, one of the ERROR_ codes below; it is set before notifyStatus so the delegate can
	 * read it through getErrorCode inside the status callback.
	 */
	protected int error = 0;
	
	public static final int ERROR_INTERRUPTED   = -101; // 连接中断
	public static final int ERROR_CONNECT_FAILED   = -102; // 无法连接到服务器
	public static final int ERROR_NO_NETWORK  = -103; // 无网络
	public static final int ERROR_NOT_CONFIG  = -104; // 未配置服务器
	public static final int ERROR_SOCKET_EXCEPTION  = -105; // 套接字异常
	public static final int ERROR_EXCEPTION  = -106; // 其他异常
	
	public WebSocketSessionConnection(IWebSocketConnection.IWebSocketConnectionHandler delegate) {
		// Passing null and then calling setHandler(this) makes this object receive its own socket
		// callbacks.
		super(null);
		setHandler(this);
		this.delegate = delegate;
		longConnectionKeeper = new LongConnectionKeeper(this) {
			
			@Override
			protected boolean onPendingConnect(int pendingConnectCount) {
				return delegate.onPendingConnect(WebSocketSessionConnection.this, pendingConnectCount);
			}
			
			@Override
			protected boolean shouldReconnectWhenBeenClosed() {
				return delegate.shouldReconnectWhenBeenClosed(WebSocketSessionConnection.this);
			}
		};
	}
	
	protected void notifyStatus(){
		delegate.onConnectionStatusChanged(this, getState());
	}
	
	@Override
	public int getErrorCode() {
		return error;
	}
	
	protected void setErrorCode(int code) {
		error = code;
	}
	
	@Override
	public synchronized boolean start() {
		if (isOpened()){
			Logger.app_log("session is opened");
			return false;
		}else if (isOpening()){
			Logger.app_log("session is openning... %d", getState().ordinal());
			return false;
		}else{
			longConnectionKeeper.cancelReconnect();
			if(!startConnectServer()){
				notifyStatus();
				longConnectionKeeper.prepareReconnect();
			}
		}
		return true;
	}
	
	@Override
	public boolean checkConnection(final IOF callback){
		if (isActiveInPastSeconds(3)) {
			Logger.app_log("the connection is active!");
			return true;
		}else{
			Logger.app_log("send ping to check connection");
			if(!sendPing(new TimeoutWatcher.IResultObj() {
				
				@Override
				public void onResult(Object value) {
					if(Api.isTrue(value)){
						Logger.app_log("pong received, the connection is ok!");
						if (callback != null) {
							callback.onOK();
						}
					}else{
						if (callback != null) {
							callback.onFailed("网络中断，稍后重试！");
						}
					}
				}
				
				@Override
				public void onTimeout() {
					removePingWaiter(this);
					// A read during the wait still counts as alive even without a pong; only a
					// silent link is torn down and restarted.
					if (isActiveInPastSeconds(3)) {
						Logger.app_log("wait pong timeout, but the connection is ok!");
						if (callback != null) {
							callback.onOK();
						}
					}else{
						Logger.app_log("wait pong timeout, the connection may interrupt, reconnect it!");
						reconnect();
						if (callback != null) {
							callback.onFailed("网络中断，稍后重试！");
						}
					}
				}
			}, 3000)){
				if (callback != null) {
					callback.onFailed("网络中断，稍后重试！");
				}
			}
		}
		return false;
	}
	
	/**
	 * Returns false with an error code when the delegate gives a negative result or no local IP is
	 * found. Returns true once the connect has been started, not once it is open.
	 */
	public boolean startConnectServer(){
		ServerInfo si = new ServerInfo();
		if(delegate.getServer(this, si) <0)
		{
			setErrorCode(ERROR_NOT_CONFIG);
			return false;
		}
		if (!si.server.equals("127.0.0.1") 
				&& ShopApplication.theOne != null
				&& ShopApplication.theOne.isReadIpPermitted()
				&& Api.getLocalIpAddress(null, null) == null){
			setErrorCode(ERROR_NO_NETWORK);
			return false;
		}
		
		// Fields are copied into the existing serverInfo, so the object returned by getServerInfo
		// stays the same instance across reconnects.
		serverInfo.server = si.server;
		serverInfo.port = si.port;
		serverInfo.is_ssl = si.is_ssl;
		serverInfo.path = si.path;
		serverInfo.session_id = si.session_id;
		serverInfo.is_local_server = si.is_local_server;
		
		if(mSSLProxy !=0 )
		{
			ServerProxy.stop(mSSLProxy);
			mSSLProxy = 0;
		}
		
		try {
			String conn_uri = "";
			if(serverInfo.is_ssl){
				int port = delegate.getProxyPort(this, serverInfo.port);
				mSSLProxy = ServerProxy.start(port, String.format(Locale.getDefault(),"%s:%ds",serverInfo.server,serverInfo.port));
				if (mSSLProxy ==0){
					return false;
				}
				conn_uri = String.format(Locale.getDefault(),"ws://%s:%d%s", "127.0.0.1",port,serverInfo.path);	
			}else{
				conn_uri = String.format(Locale.getDefault(),"ws://%s:%d%s", serverInfo.server,serverInfo.port,serverInfo.path);	
			}
			
			isOpened();
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			WebSocketOptions options = new WebSocketOptions();
			options.setNotify2Master(false);
			// Asks for gzip and, when a session id is known, sends it as the cookie
			// "session=<id>".
			nvps.add(new BasicNameValuePair("Accept-Encoding", "gzip"));
			
			if(serverInfo.session_id != null){
				nvps.add(new BasicNameValuePair("Cookie", "session="+serverInfo.session_id));
				super.startConnect(conn_uri, options, nvps, null);
			}else{
				super.startConnect(conn_uri, options, nvps, null);
			}
				
			return true;
		} catch (WebSocketException e) {
			setErrorCode(ERROR_SOCKET_EXCEPTION);
			delegate.onConnectionLog(this, e.getMessage());
		}catch (Exception e) {
			setErrorCode(ERROR_EXCEPTION);
			delegate.onConnectionLog(this, e.getMessage());
		}
		return false;
	}
	
	@Override
	public void onTextMessage(final WebSocket conn, String data) {
		delegate.onTextMessageIn(this, data);
	}
	
	@Override
	public void onRawTextMessage(final WebSocket conn, byte[] data) {
	}
	
	@Override
	public void onBinaryMessage(final WebSocket conn, byte[] raw) {
		delegate.onBinaryMessageIn(this, raw);
	}
	@Override
	public void onGZipMessage(final WebSocket conn, byte[] raw) {
		delegate.onGZipMessageIn(this, raw);
	}
	@Override
	public synchronized void close() {
		Logger.app_log("close");
		longConnectionKeeper.cancelReconnect();
		if (isOpened()) {
			disconnect();
		}
		if(mSSLProxy != 0)
		{
			ServerProxy.stop(mSSLProxy);
			mSSLProxy = 0;
		}
		notifyStatus();
	}
	@Override
	public synchronized boolean reconnect() {
		close();
		start();
		return true;
	}
	@Override
	public boolean sendTextMessage(String data) {
		if(!isOpened()) {
			delegate.onConnectionLog(this, String.format("连接已断开 %d", getState().ordinal()));
			return false;
		}
		return super.sendTextMessage(data);
	}
	@Override
	public ServerInfo getServerInfo() {
		return serverInfo;
	}
	@Override
	public boolean sendBinaryMessage(byte[] msg,boolean last) {
		if(!isOpened()) return false;
		return super.sendBinaryMessage(msg,last,5000);
	}
	@Override
	public boolean isConnectionAlive() {
		return super.isOpened();
	}
	@Override
	public boolean isActiveInPastSeconds(int seconds) {
		if(!isConnectionAlive()) return false;
		if(mReaderThread==null) return false;
		@SuppressWarnings("deprecation")
		long dtReadCompare = mReaderThread.getLastReadTime() + seconds*1000;
		@SuppressWarnings("deprecation")
		long dtNow = new Date().getTime();
		return dtReadCompare >= dtNow;
	}
	
	@Override
	public boolean isConnecting() {
		return super.isOpening();
	}
	
	@Override
	public void onOpening(WebSocket conn) {
		longConnectionKeeper.cancelReconnect();
		notifyStatus();
	}
	
	@Override
	public void onIdle(WebSocket conn) {
		// An idle socket is closed unless the application says it must be kept alive.
		if (!ShopApplication.theOne.isNeedKeepAlive(this)){
			Logger.app_log("idle, close it");
			close();
		}
	}
	
	@Override
	public void onOpened(WebSocket conn) {
		longConnectionKeeper.cancelReconnect();
		{
			delegate.onConnectionStatusChanged(this, getState());
		}
	}
	
	@Override
	public void onClose(WebSocket conn, WebSocket.CONNECTION_STATUS status, String msg) {
		delegate.onConnectionLog(this, String.format("%d,%s",
				status.ordinal(), msg));
		// Only a failed connect waits for the keeper's scheduled retry. Lost connections and errors
		// restart at once via start(); an active close restarts only when the delegate allows it.
		if(status==WebSocket.CONNECTION_STATUS.CLOSE_CANNOT_CONNECT)
		{
			{
				setErrorCode(ERROR_CONNECT_FAILED);
				notifyStatus();
				// do not try when can not connect server
				longConnectionKeeper.prepareReconnect();
			}
		}else if (status==WebSocket.CONNECTION_STATUS.CLOSE_CONNECTION_LOST) {
			{
				// called abnormally, lost connection with server
				setErrorCode(ERROR_INTERRUPTED);
				notifyStatus();
				start();
			}
		}else if (status==WebSocket.CONNECTION_STATUS.CLOSE_INTERNAL_ERROR) {
			{
				// called on error
				setErrorCode(ERROR_EXCEPTION);
				notifyStatus();
				start();
			}
		}else {
			{
				// called actively
				notifyStatus();
				if (delegate.shouldReconnectWhenBeenClosed(this)) {
					start();
				}
			}
		}
	}
	public int getProxyPort()
	{
		return delegate.getProxyPort(this, serverInfo.port);
	}
	@Override
	public String getFullUrl(String path) {
		if (serverInfo.is_ssl){
			return String.format("%s://%s:%d%s", "http", "127.0.0.1",getProxyPort(),path);
		}
		return String.format("%s://%s:%d%s", serverInfo.is_ssl?"https":"http", serverInfo.server,serverInfo.port,path);
	}
}
