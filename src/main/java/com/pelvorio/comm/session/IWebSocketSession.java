package com.pelvorio.comm.session;

import android.graphics.Bitmap;

import com.pelvorio.comm.app.ServerInfo;
import com.pelvorio.comm.utils.IOF;

import org.json.JSONObject;

public interface IWebSocketSession extends ISession {

	boolean start();

	String getFullUrl(String uri);

	String getAbsoluteUrl(String uri);

	public void onLoginResult(boolean ok);

	/**
	 * Redeclared here with the same signature as in ISession.
	 */
	public boolean isConnectionAlive();

	boolean checkConnection(IOF checker);

	void reconnect();

	public ServerInfo getServerInfo();

	Bitmap getBitmap(String picture_keys, boolean is_thumbnail);

	/**
	 * Extends the owner callbacks with a server lookup that takes a ServerInfo, a proxy port
	 * chosen given a default, and a hook that receives the session and a JSONObject.
	 */
	public interface IWebSocketSessionHandler extends ISessionHandler {
		public int getServer(IWebSocketSession ws, ServerInfo info);

		public int getProxyPort(IWebSocketSession ws, int default_port);

		public void wrapObject(IWebSocketSession ws, JSONObject json);

	}
}
