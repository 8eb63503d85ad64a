package com.pelvorio.comm.session;

import android.content.Context;

import com.pelvorio.comm.sync.ITaskRunner;
import com.pelvorio.comm.utils.IHandler;

import org.json.JSONObject;

public interface ISession extends ITaskRunner {

	/**
	 * Passed as the old and new values to onSessionStatusChanged; BluetoothSession acts only on
	 * CONNECT_OK and CONNECTION_CLOSED.
	 */
	enum SESSION_STATUS {
		UNKNOWN,
		SLEEPING,
		CONNECTING,
		CONNECT_OK,
		CONNECT_FAILED,
		CONNECTION_INTERRUPT,
		CONNECTION_CLOSED
	}

	/**
	 * Receives what a session reports to its owner: incoming requests, status transitions and log
	 * text. BluetoothSession registers itself as its own handler.
	 */
	public interface ISessionHandler {
		/**
		 * BluetoothSession returns true when it sends no reply; otherwise it returns the result of
		 * ending the request with its reply.
		 */
		public boolean onSessionRequest(Session.Request r);

		void onSessionStatusChanged(ISession session,
		                            SESSION_STATUS old_status,
		                            SESSION_STATUS new_status);

		void onSessionLog(ISession handler, String log_string);
	}

	/**
	 * BluetoothSession returns false when no live connection exists; otherwise it returns the
	 * result of the write.
	 */
	public boolean sendData(String str);

	public boolean uploadData(byte[] msg, boolean flush);

	public void wrapObject(JSONObject json);

	/**
	 * BluetoothSession answers true only on its connection's listen thread.
	 */
	public boolean isInMsgEntryThread();

	public boolean isConnectionAlive();

	public boolean responseEnd(long request_id, String strMsg);

	public boolean response(long request_id, String strMsg, boolean need_flush);

	public int getErrorCode();

	public boolean get(int action, int key, String data, IHandler hook, Context ctx);

	/**
	 * The rpc overloads differ by payload (text, object array, two-level array or JSON) and by how
	 * the answer returns: through IResponse, through IHandler or as the return value.
	 */
	public boolean rpc(int action, int key, String data, IResponse resp, Context ctx);

	public boolean rpc(int action, int key, IResponse resp, Context ctx);

	public String rpc(String strMsg, int flag);

	public Object[] rpc(int action, int key, String data, int flag);

	public boolean rpc(int action, int key, String data, IHandler hd, Context ctx);

	public boolean rpc(int action, int key, Object[] objs, IResponse resp, Context ctx);

	public boolean rpc(int action, int key, Object[][] objs, IResponse resp, Context ctx);


	public boolean rpc(int action, int key, JSONObject json, IResponse resp, Context ctx);


	/**
	 * BluetoothSession runs the base close first, then closes and drops its connection.
	 */
	public void close(int type);

	public boolean upload(String filelocal, byte[] bin, String divider, long offset, boolean negative);

	public boolean download(Context ctx, String url, String localFile);

	public IHandler removeRequest(long request_id, String content);

	public void cancelReconnect();

	public void cancelAllRequests(int err);
}
