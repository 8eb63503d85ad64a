/*
 * Ties a WebSocketSessionConnection to the Session base class. Session calls such as start, close,
 * send and upload go to the connection. Connection callbacks come back here and become session
 * status changes, shown messages and calls to the base class's text, binary and gzip message
 * handlers. Server lookup, proxy ports and JSON wrapping are passed on to the handler given to the
 * constructor. A small image cache looks in memory first, then in the app cache directory, then
 * downloads. The constructor builds the connection with this object as its handler, so start only
 * works once construction has finished.
 */
package com.pelvorio.comm.session;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pelvorio.comm.app.NetApp;
import com.pelvorio.comm.app.ServerInfo;
import com.pelvorio.comm.session.connection.HttpHelper;
import com.pelvorio.comm.session.connection.IConnection;
import com.pelvorio.comm.session.connection.IWebSocketConnection;
import com.pelvorio.comm.session.connection.WebSocketSessionConnection;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.IOF;
import com.pelvorio.comm.utils.Logger;
import com.pelvorio.comm.utils.TimeoutWatcher;

import de.tavendo.autobahn.WebSocket;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class WebSocketSession extends Session implements IWebSocketSession , IWebSocketConnection.IWebSocketConnectionHandler{

	private boolean has_been_kick_out=false;

	public IWebSocketSession.IWebSocketSessionHandler sessionHandler = null;
	public IWebSocketConnection connection;

	public WebSocketSession(IWebSocketSession.IWebSocketSessionHandler h){
		super(h);

		sessionHandler  = h;
		// The connection calls back into this object for status, messages, server info and proxy
		// ports, which is why sessionHandler is assigned before the connection is built.
		connection = new WebSocketSessionConnection(this);
	}


	@Override
	public int getErrorCode(){
		return connection.getErrorCode();
	}


	@Override
	public void reconnect(){
		// Closing with reason 0 runs both the base class close and the connection close before a
		// new connection attempt starts.
		this.close(0);
		this.start();
	}
	@Override
	public boolean checkConnection(final IOF iof){
		// When the link is down, a new start is made with a five-second watcher and false is
		// returned at once, so the real outcome arrives later through iof. While the link is
		// alive, the check is left to the connection.
		if( !isConnectionAlive() ) {
			start( new TimeoutWatcher.IResultObj(){

				@Override
				public void onTimeout() {
					// The watcher is removed from the login waiters before it reports. Any
					// activity on the connection in the last 3 seconds still makes a timeout count
					// as success.
					removeLoginWaiter( this );
					if( isActiveInPastSeconds( 3 ) ){
						Logger.app_log("timeout, the session is ok!");
						if( iof !=null ) iof.onOK();
					}else if( iof !=null ) iof.onFailed("网络中断，稍后重试！");
				}

				@Override
				public void onResult(Object obj) {
					// Api.isTrue decides whether the login result counts as success. Both branches
					// allow iof to be null.
					if( Api.isTrue( obj ) ) {
						Logger.app_log("re-login ok!");
						if( iof !=null ) iof.onOK();
					}else if( iof !=null ) iof.onFailed("网络中断，稍后重试！");
				}}, 1000*5 );

			return false;
		}else return connection.checkConnection( iof );
	}


	@Override
	public void onTextMessageIn(IWebSocketConnection sender, String text)  {
		onTextMessage( text );
	}

	@Override
	public void onBinaryMessageIn(IWebSocketConnection sender, byte[] data) {
		onBinaryMessage( data );
	}

	@Override
	public void onGZipMessageIn(IWebSocketConnection sender, byte[] data)  {
		onGZipMessage( data );
	}

	@Override
	public void onConnectionStatusChanged(IConnection sender, WebSocket.CONNECTION_STATUS status)   {
		{

			// Socket connecting, socket connected and handshaking all map to CONNECTING. Only a
			// finished handshake gives CONNECT_OK.
			if( status == WebSocket.CONNECTION_STATUS.SOCK_CONNECT_ING 
					|| status == WebSocket.CONNECTION_STATUS.SOCK_CONNECT_OK 
					|| status == WebSocket.CONNECTION_STATUS.HANDSHAKE_ING ){
				if( status == WebSocket.CONNECTION_STATUS.SOCK_CONNECT_ING ) {
					showMessage("");
				}
				else if( status == WebSocket.CONNECTION_STATUS.SOCK_CONNECT_OK )
					showMessage("");
				else 
					showMessage("");

				setStatus( ISession.SESSION_STATUS.CONNECTING );
			}
			else if( status == WebSocket.CONNECTION_STATUS.HANDSHAKE_OK ){
				showMessage("");
				setStatus( ISession.SESSION_STATUS.CONNECT_OK );
			}
			else if( status == WebSocket.CONNECTION_STATUS.CLOSE_BY_PEER ){
				// A close by the peer only shows a message; this branch does not change the
				// session status.
				if( status == WebSocket.CONNECTION_STATUS.CLOSE_BY_PEER )
					showMessage("");
				else
					showMessage("");
			}
			else if( status == WebSocket.CONNECTION_STATUS.CLOSE_CANNOT_CONNECT ) {
				// The connection's error code picks the message text, for example -103 gives the
				// no-network text, and the status then becomes CONNECT_FAILED.
				int code = sender.getErrorCode();
				String strError= "";
				if( code == -103 ) strError="无可用网络！";
				else if( code == -104 ) strError="";
				else if( code == -102 ) strError="";
				showMessage( String.format("", code, strError ) );
				setStatus( ISession.SESSION_STATUS.CONNECT_FAILED );
			}
			else if( status == WebSocket.CONNECTION_STATUS.CLOSE_CONNECTION_LOST  ){
				// Losing the link while still connecting counts as a failed connect. Losing it
				// after the connect cancels all pending requests with the error code and marks the
				// session interrupted.
				if( isConnecting() ){
					setStatus( ISession.SESSION_STATUS.CONNECT_FAILED );
				}
				else{
					//服务器中断
					int code = sender.getErrorCode();
					String strError= "";
					if( code == -101 ) strError="服务器连接中断！";
					showMessage( String.format("", code, strError ) );
					cancelAllRequests( code );
					setStatus(ISession.SESSION_STATUS.CONNECTION_INTERRUPT);
				}
			}
			else if( status ==  WebSocket.CONNECTION_STATUS.CLOSE_BY_SELF ){
				// A close from this side also cancels all requests with the connection's error
				// code, then marks the session closed.
				int code = sender.getErrorCode();
				showMessage( String.format("", code ) );					
				cancelAllRequests( code );				
				setStatus( ISession.SESSION_STATUS.CONNECTION_CLOSED );
			}
			else {
				String strErrorMsg;
				// Any other status, including CLOSE_WAIT_RECONNECT, sets UNKNOWN. Only the message
				// differs: the other statuses have their ordinal put into it.
				if( status == WebSocket.CONNECTION_STATUS.CLOSE_WAIT_RECONNECT )
					strErrorMsg = ""; //不算错
				else strErrorMsg = String.format("", status.ordinal() );

				setStatus(ISession.SESSION_STATUS.UNKNOWN);
				showMessage( strErrorMsg );
			}
		}
	}

	@Override
	public boolean onPendingConnect(IConnection sender, int timeout_seconds ){		
		// The countdown is shown only when the seconds left are a multiple of 5, for example at
		// 15, 10 and 5 but not at 14. The method always returns false.
		if( ( timeout_seconds%5 )==0 ) {
			showMessage( String.format("连接失败!(%d秒后自动重连)", timeout_seconds) );
		}
		return false;
	}

	@Override
	public void onConnectionLog(IConnection sender, String message) {
		showMessage( message );
	}

	@Override
	public boolean shouldReconnectWhenBeenClosed(IConnection sender) {
		//被服务器踢掉后不自动重连
		return !hasBeenKickout();
	}

	@Override
	public ServerInfo getServerInfo(){
		return connection.getServerInfo();
	}

	@Override
	public String getAbsoluteUrl( String host ){
		// A fresh ServerInfo is filled in by the session handler instead of taken from the
		// connection, so the URL uses whatever server the handler reports at call time.
		ServerInfo serverInfo = new ServerInfo();
		sessionHandler.getServer( this, serverInfo );
		return serverInfo.getAbsoluteUrl( host );
	}

	@Override
	public String getFullUrl( String path ){
		return connection.getFullUrl( path );
	}

	public boolean hasBeenKickout(){
		return getKickout();
	}

	/**
	 * In-memory icon cache keyed by URL, with synchronized Hashtable access. Because
	 * downloadBitmap clears the map once it holds more than 15 entries before adding, it holds at
	 * most 16.
	 */
	private Map<String, Bitmap> mapIcons = new Hashtable<String, Bitmap>();
	@Override
	public Bitmap getBitmap(String url, boolean cache_only ){
		if( url == null ) return null;
		if( mapIcons.containsKey( url ) ) return mapIcons.get( url );

		Bitmap bp = getBitmapFromDisk( url );
		if( bp != null ) return bp;

		if( cache_only ) return null;
		return downloadBitmap( url );
	}

	/**
	 * The session also counts as closed while a connect is still under way, not only when the link
	 * is down.
	 */
	public boolean isClosed(){
		return  !connection.isConnectionAlive() //端口已经断
				|| isConnecting(); //或正在连接中
	}	

	private Bitmap getBitmapFromDisk(String icon_url){
		String strPath = NetApp.getApplication().getCacheDir().toString();
		// Files are named by the URL's hashCode, so a hash of -12345 gives img/-12345.png under
		// the cache directory. This is the same name DumpBitmapToDisk writes.
		File fPicName = new File( String.format( "%s/img/%d.png", strPath , icon_url.hashCode()) );
		if( !fPicName.exists() ) return null;

		return BitmapFactory.decodeFile( fPicName.toString() );
	}

	private void DumpBitmapToDisk( String key, Bitmap bp ){
		String strPath = NetApp.getApplication().getCacheDir().toString();
		File fimgPath = new File( String.format( "%s/img/", strPath ) );
		// mkdir creates only the last folder, img, under the app cache directory.
		if( !fimgPath.exists() ) fimgPath.mkdir();
		Api.dumpToPNG(bp, fimgPath.toString(), String.format( "%d.png", key.hashCode() ) );
	}
	/**
	 * Writes every memory-cached icon to disk and then empties the map, so later lookups come from
	 * disk or the network.
	 */
	public void DumpBitmapToDisk(){
		Iterator<Map.Entry<String, Bitmap>> it = mapIcons.entrySet().iterator();
		while( it.hasNext() ){
			Map.Entry<String, Bitmap> pairs = it.next();
			DumpBitmapToDisk( pairs.getKey(), pairs.getValue() );
		}

		mapIcons.clear();
	}

	private Bitmap downloadBitmap( String icon_url ){
		// Any failure, I/O or otherwise, yields null, so callers cannot tell a download error from
		// a missing image.
		try {
			InputStream ins = HttpHelper.http_download( icon_url, null,null );
			if(ins == null) return null;

			Bitmap bitmap = BitmapFactory.decodeStream(ins);//根据ins生成java里面的一个Bitmap
			ins.close();
			DumpBitmapToDisk( icon_url, bitmap );

			if( mapIcons.size() > 15 ) mapIcons.clear(); //按说应该动态LRU的，这么做太不合理，但是简单应付一下。
			mapIcons.put( icon_url, bitmap );
			return bitmap;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}catch(Exception ex){
			return null;
		}

	}	


	@Override
	public boolean start(){
		return connection.start();
	}

	@Override
	public void close( int reason ){
		// The base class closes first, then the connection if one exists.
		super.close( reason );
		if( connection!=null ) connection.close();
	}	

	public String getImgUrl( String pic ){
		return "";
	}

	public boolean isConnecting(){
		return connection.isConnecting();
	}

	@Override
	public boolean sendData(String data) {
		return connection.sendTextMessage( data );		
	}

	@Override
	public boolean isInMsgEntryThread(){
		return connection.isInMsgEntryThread();
	}

	@Override
	public boolean uploadData(byte[] data, boolean encrypt_or_compress) {
		// encrypt_or_compress is passed through unchanged; the connection decides what it means.
		return connection.sendBinaryMessage(data, encrypt_or_compress);
	}




	@Override
	public void wrapObject( JSONObject jsonBasic ){
		sessionHandler.wrapObject(this, jsonBasic);
	}

	/**
	 * The connection asks for server and proxy details through these. Each call goes to the
	 * session handler with this session, not the connection, as sender.
	 */
	@Override
	public int getServer(IWebSocketConnection sender, ServerInfo info) {
		return sessionHandler.getServer(this, info);
	}

	@Override
	public int getProxyPort(IWebSocketConnection sender, int local_port) {
		return sessionHandler.getProxyPort( this, local_port );
	}



	@Override
	public boolean isConnectionAlive() {
		return connection.isConnectionAlive();
	}
	public boolean isActiveInPastSeconds(int seconds){
		return connection.isActiveInPastSeconds( seconds );
	}
}
