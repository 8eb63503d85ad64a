/*
 * Sends and receives JSON packets over a connection whose transport (sendData, isConnectionAlive,
 * start, wrapObject) comes from subclasses. Outgoing requests are stored by id with a
 * SessionRequestHandler and sent as "req" packets. onTextMessage matches incoming "res" packets to
 * those handlers through onResponse, and a packet with end set removes its handler and wakes any
 * thread blocked waiting for it. Incoming "req" packets are wrapped in Request and passed to the
 * handler, which answers through response or responseEnd. Binary frames go to one current progress
 * task (download or receive). A request made while the connection is down calls start() with a
 * login waiter, which resends the request once onLoginResult reports success.
 */
package com.pelvorio.comm.session;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import com.pelvorio.comm.sync.DownloadTask;
import com.pelvorio.comm.sync.ICommandTask;
import com.pelvorio.comm.sync.IProgressTask;
import com.pelvorio.comm.sync.ITaskRunner;
import com.pelvorio.comm.sync.ReceiveTask;
import com.pelvorio.comm.sync.UploadTask;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.IHandler;
import com.pelvorio.comm.utils.IOKFAILED;
import com.pelvorio.comm.utils.JSONHelper;
import com.pelvorio.comm.utils.Logger;
import com.pelvorio.comm.utils.TimeoutWatcher;
import com.pelvorio.comm.utils.Waiter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


public abstract class Session implements ISession {
	private ISessionHandler handler;

	private boolean bKickout = false;
	/**
	 * Pending requests keyed by request id. Every access locks the map itself, because callers add
	 * entries while the message thread, timeouts and close remove them.
	 */
	private HashMap<Long, SessionRequestHandler> mMapRequests = new HashMap<>();

	 static int default_timeout_seconds = 10;
	 Thread waitThread = null;
	 /**
	  * Shared by all sessions. It starts at 1, so id 0, which response() rejects, is never handed
	  * out.
	  */
	 static long s_next_req_id = 1;
	 /**
	  * Callbacks waiting for the result of start(). Access is guarded by the Session monitor, and
	  * onLoginResult takes a copy and clears the list.
	  */
	 List<TimeoutWatcher.IResultObj> login_waiters;


	/**
	 * Returns the current value, then advances it. The class-level lock gives concurrent handlers
	 * distinct ids: the first call returns 1 and leaves 2.
	 */
	static synchronized public  long getNextRequestID(){
		s_next_req_id ++;
		return s_next_req_id-1;
	}

	protected void setHandler(ISessionHandler session_Handler){
		handler = session_Handler;
	}

	public Session(){
		 login_waiters = new ArrayList<>();
	}

	private SESSION_STATUS session_status = SESSION_STATUS.SLEEPING;
	/**
	 * Only a real change reaches the handler. The handler is dereferenced without a null check
	 * here, so it must be set before any status change.
	 */
	protected void setStatus(SESSION_STATUS status){
		if ( this.session_status == status)
			return ;

		SESSION_STATUS old_status = this.session_status;
		this.session_status = status;
		handler.onSessionStatusChanged(this, old_status, status);
	}

	public Session(ISessionHandler session_Handler){
		super();
        login_waiters = new ArrayList<>();
		setHandler(session_Handler);
	}

	/**
	 * Builds {"type","id","content"} and adds "end" as 1 or 0 only for "res" packets. Request
	 * packets have no "end" field, and Request reads a missing field as end = true. Returns false
	 * if building the JSON or sendData fails.
	 */
	private boolean sendPackage(long id, String type, String content, boolean end) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("type", type);
			obj.put( "id", id);
			obj.put("content", content);
			if ( type.equals("res"))
				obj.put("end", end?1:0);
		} catch (JSONException e) {
			return false;
		}
		if ( !sendData(obj.toString()))
			return false;
		return true;
	}

	/**
	 * Download and upload tasks take the streaming paths. Any other command goes through rpc(msg,
	 * -1), which waits with no timeout, and the reply string is passed to task.onResult.
	 */
	public boolean runTask(ICommandTask task){
		if ( task instanceof DownloadTask)
			return download((DownloadTask) task);
		if ( task instanceof UploadTask)
			return upload((UploadTask)task);
		return task.onResult(rpc(task.getRunCommand(this), -1));
	}
	protected void showMessage(String message) {
		if ( handler == null)
			return;
		handler.onSessionLog(this, message);
	}

	public boolean uploadData(UploadTask task, byte[] data, boolean end) {
		return uploadData(data, end);
	}


	@Override
	public boolean responseEnd(long id, String content) {
		// Empty content returns true without sending anything, so the peer gets no final packet in
		// that case.
		if ( Api.isNullOrEmpty(content))
			return true;
		return response(id, content, true);
	}
	@Override
	public boolean response(long id, String content,boolean end) {
		// A Request parsed from JSON without an id has id 0, because optLong defaults to 0, so
		// replies to such a packet are not sent.
		if ( id == 0)
			return false;
		return sendPackage(id, "res", content, end);
	}

	public void setKickout(boolean kickout) {
		bKickout = kickout;
	}

	public boolean getKickout() {
		return bKickout;
	}

    public void cancelReconnect(){

    }

	public void cancelTask(){
		if ( downloadingTask!=null){
			downloadingTask.cancel();
		}
	}

	public boolean download(Context ctx, final String cmd, String filepath){
		DownloadTask task = new DownloadTask("", filepath, 0, 0) {
			@Override
			public String getRunCommand(ITaskRunner runner) {
				return cmd;
			}
		};
		return download(task);
	}
	private IProgressTask downloadingTask = null;
	/**
	 * Only one progress task exists at a time, so a previous one is cancelled and replaced. Binary
	 * frames that arrive while this request is pending go to the task through onBinaryMessage. The
	 * handler is built with -1, so no timeout is armed. waitResponse(-1) blocks until an end
	 * packet, close, cancel or failure wakes it. The slot is cleared afterwards whatever the
	 * result.
	 */
	public boolean download(DownloadTask task){
		if ( downloadingTask!=null)
			downloadingTask.cancel();
		downloadingTask = task;
		SessionRequestHandler rh = new SessionRequestHandler(this, -1);
		if ( !request(task.getRunCommand(this), rh )){
			downloadingTask = null;
			return false;
		}

		String result = rh.waitResponse(-1);
		downloadingTask = null;
		if ( result == null){
			Logger.app_log("download failed, %s", rh.error);
			return false;
		}
		return task.onResult(result);
	}

	/**
	 * Makes a ReceiveTask the target for incoming binary frames. It then answers "READY" without
	 * ending the request, which keeps the peer's request open. completeReceive later closes the
	 * request with its error text and reports the outcome through the callback.
	 */
	public void acceptUpload(Request req, String filepath, long new_file_offset, long new_file_length, String MD5, IOKFAILED callback) {
		downloadingTask = new ReceiveTask(req.id, filepath, new_file_offset, new_file_length, MD5) {
			@Override
			public void completeReceive(boolean ok, String error) {
				Session.this.downloadingTask = null;
				req.responseEnd(error);
				if ( ok)
					callback.ok();
				else
					callback.failed("FAILED");
			}
		};
		req.response("READY", false);
	}

	public boolean upload(final String cmd, final byte[] data, String base_name, long wait_time_millis, boolean forceResume) {
		int data_length = data.length;
		String base_md5 = Api.getSHA256(data);
		UploadTask task = new UploadTask(data, base_name, wait_time_millis, forceResume) {
			@Override
			public String getRunCommand(ITaskRunner runner) {
				return cmd;
			}
		};
		return runTask(task);
	}

	public boolean upload(final UploadTask task){
		// The 5000 ms timeout is cancelled by waitResponse but re-armed by onResponse on every
		// non-final packet. A non-final "READY" that arrives before any progress cancels that
		// timeout and runs doUpload on a new thread instead of the thread that delivered the
		// reply. Any other reply is stored as the result in the usual way.
		final SessionRequestHandler rh = new SessionRequestHandler(this, 5000) {
			@Override
			public void onResult(String result) {
				if (task.getProgress()==0 && result!=null && result.equals("READY")) {
					TimeoutWatcher.getInstance().removeObj(this);
					new Thread(new Runnable() {
						@Override
						public void run() {
							if (!task.doUpload(Session.this)) {
                                Logger.app_log("upload failed!");
								onFailed("upload failed!");
                            } else
                                Logger.app_log("upload ok!");
						}
					}).start();
					return;
				}
				super.onResult(result);
			}
		};
		if ( !request(task.getRunCommand(this), rh )){
			Logger.app_log("send request failed!");
			return false;
		}
		// Blocks with no timeout until the final reply, then hands it to the task.
		return task.onResult(rh.waitResponse(-1));
	}


	/**
	 * Reads the field once into a local because other threads may clear it. When the task returns
	 * false, the slot is cleared and later frames are ignored.
	 */
	public void onBinaryMessage(byte[] bs) {
		IProgressTask task = downloadingTask;
		if ( task!=null ){
			if ( !task.onTaskProgress(this, bs)) {
				downloadingTask = null;
			}
		}
	}

	@Override
	public void cancelAllRequests(int close_error){
		synchronized (mMapRequests){
			for ( Map.Entry<Long, SessionRequestHandler> e : mMapRequests.entrySet()) {
				SessionRequestHandler request = e.getValue();
				request.onClose(close_error);
			}
            Logger.app_log("clear all requests %d", mMapRequests.size());
			mMapRequests.clear();
		}
		if  ( downloadingTask!=null){
			 downloadingTask.cancel();
			 downloadingTask = null;
		}
	}
	public void close(int close_error){
		cancelAllRequests(close_error);
		// Assigns the status directly rather than calling setStatus, so onSessionStatusChanged is
		// not called on close.
		session_status = SESSION_STATUS.SLEEPING;
	}

	 /**
	  * A final packet removes the handler and stops its timeout. A partial packet leaves the
	  * handler registered and re-arms its own timeout_millis, so a long reply stays alive while
	  * parts keep arriving. Replies for unknown ids, for example ones already timed out or
	  * cancelled, are logged and dropped.
	  */
	 void onResponse(long id, String response, boolean end) {
		SessionRequestHandler r = null;
		if ( end)
			r = removeRequest(id, "responseEnd end");
		else{
			synchronized (mMapRequests){
				r = mMapRequests.get(id);
			}
		}
		if ( r == null){
			// not waiting
			Log.e("onResponse",String.format("not handle for id %d, %100s", id, response));

			return ;
		}

		if ( end)
			TimeoutWatcher.getInstance().removeObj(r);
		else
			TimeoutWatcher.setTimeout(r, r.timeout_millis);
		r.onResponse(response, end);
	}

	/**
	 * hookMsg may rewrite the raw text first. A "req" that has no handler, or that the handler
	 * declines, gets an empty final reply. If the JSON cannot be parsed, type stays null and the
	 * message matches neither branch.
	 */
	public void onTextMessage(String message) {
		try {
			String str = hookMsg(message);
			Request req = new Request(this, str);
			if ( "req".equals(req.type)){
				if ( handler!=null  ){
					if ( !handler.onSessionRequest(req) )
						req.responseEnd("");
				}else{
					req.responseEnd("");
				}
			}else if ( "res".equals(req.type)) {
				onResponse(req.id, req.content, req.end);
			}
		}catch (Error e){
			e.printStackTrace();
		}
	}

	 public void onGZipMessage(byte[] bytes) {
		String str = unzip(bytes);
		if ( str == null)
			return;
		onTextMessage(str);
	}

	/**
	 * Inflates a gzip payload in 1024-byte chunks and decodes it with the platform default
	 * charset. Corrupt or non-gzip input raises IOException and yields null, which onGZipMessage
	 * drops.
	 */
	public static String unzip(byte[] bytes) {

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ByteArrayInputStream bis;
		GZIPInputStream gis;

		String str = null;

		try {
			bis = new ByteArrayInputStream(bytes);
			gis = new GZIPInputStream(bis);

			// 定义一个缓存区域，每次读取到的内容都将保存到这里，然后再写入到的流当中.
			byte[] buffer = new byte[1024];

			int n = -1;

			// 向缓存里写读取的内容,若返回值为-1的话，说明已经读到了流的末尾..

			while ((n = gis.read(buffer)) != -1) {

				bos.write(buffer, 0, n); // 将读出来的值写进去，准确地说是保存到了内存流当中
			}

			bos.flush();

			str = bos.toString();

			// 关闭流，source。
			gis.close();
			bis.close();
			bos.close();

		} catch (IOException e) {
			e.printStackTrace();
		}
		return str;
	}


	@Override
	public boolean rpc(int controller, int methodID, Object[][] args, IResponse responseHandler, Context ctx) {
		return rpc(controller, methodID, JSONHelper.toJsonObject(args), responseHandler, ctx);
	}

	public boolean rpc(int controller, int methodID, Object[] args, IResponse responseHandler, Context ctx) {
		return rpc(controller, methodID, JSONHelper.toJsonObject(args), responseHandler, ctx);
	}

	@Override

	public boolean rpc(int controller, int method, IResponse response,Context context) {
		return rpc(controller, method, "", response, context);
	}

	public boolean rpc( int controller, int method, String obj, final IHandler responseHandler, Context context ) {
		// The same envelope as get() except that the "method" field is "POST".
		return request("POST", controller, method, obj, new RequestHandler(responseHandler, context));
	}
	public boolean get( int controller, int method, String obj, final IHandler responseHandler, Context context ) {
		return request("GET", controller, method, obj, new RequestHandler(responseHandler, context));
	}

	public boolean rpc(int controller, int methodID, JSONObject args, IResponse responseHandler, Context ctx) {
		// Null args are treated as no parameters, which sends an empty "obj".
		if ( args == null)
			return rpc( controller, methodID, responseHandler, ctx);
		return rpc( controller, methodID, args.toString(), responseHandler, ctx);
	}

	/**
	 * A synchronous call. It returns null if the request could not be sent or no result arrived. A
	 * timeout of zero or less arms no timer and waits without limit.
	 */
	public String rpc( String msg, int timeout_millis) {
		SessionRequestHandler requestHandler = new SessionRequestHandler(this, timeout_millis);
		boolean b = request(msg, requestHandler);
		if ( !b)
			return null;
		String r = requestHandler.waitResponse(timeout_millis);
		return r;
	}

	public synchronized void removeLoginWaiter( TimeoutWatcher.IResultObj obj){
		if ( login_waiters.contains(obj))
			login_waiters.remove(obj);
	}
    /**
     * Arms the waiter's timeout, registers it and then calls start(). The Session monitor is
     * shared with onLoginResult's copy, so a waiter is either completed or left to time out.
     */
    public synchronized boolean start(final TimeoutWatcher.IResultObj obj, int _timeout_millis){
        TimeoutWatcher.setTimeout(obj, _timeout_millis);
		login_waiters.add(obj);
        return start();
    }

	@Override
    public Object[] rpc(int controller, int methodID, String params, int timeout_millis){
        final Waiter waiter = new Waiter();
        rpc(controller, methodID, params, new IResponse() {
            @Override
            public void onResponse(boolean ok, Object[] objs) {
                waiter.setResult(objs);
            }
        }, null);
        return (Object[]) waiter.waitResult(timeout_millis);
    }

    @Override
	public boolean rpc(int controller, int method, String obj, final IResponse responseHandler, Context context ) {
		return rpc(controller, method, obj, new IHandler() {
			@Override
			public void onResult(String result) {
                if ( responseHandler == null)
                    return;
				Object[] objs = null;
				try {
                    if (result!=null && !result.isEmpty())
					    objs = JSONHelper.array(new JSONArray(result)).toObjects();
				} catch (JSONException e) {
					e.printStackTrace();
					Logger.app_log("invalid json array: %s", result);
				}
                responseHandler.onResponse(objs!=null, objs);
			}

			@Override
			public void onFailed(String error) {
                if ( responseHandler == null)
                    return;
				responseHandler.onResponse(false, new String[]{error});
			}
		}, context);
	}

	/**
	 * Envelope: method, type = controller, key = method id, obj = parameter string ("" for null).
	 * wrapObject lets a subclass add fields before serialization. The request uses the default 10
	 * s timeout and forwards success or failure to the RequestHandler.
	 */
	private boolean request(String method, int controller, int method_id, String obj_json, @NonNull RequestHandler responseHandler) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("method", method);
			obj.put("type", controller);
			obj.put("key", method_id);
			obj.put("obj", obj_json!=null?obj_json:"");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		wrapObject(obj);
		responseHandler.setRequestInfo( obj.toString());
		return request(obj.toString(), new SessionRequestHandler(this, default_timeout_seconds*1000) {
            @Override
            public void onResult(String result) {
                responseHandler.response(true, result);
            }

            @Override
            public void onFailed(String error) {
                responseHandler.response(false, error);
            }
        });
	}

	/**
	 * Copies and clears the list under the lock, then completes the waiters outside it. This lets
	 * a waiter's callback resend a request, which may call start() and add new waiters.
	 */
	public void onLoginResult(boolean ok) {
		List<TimeoutWatcher.IResultObj> waiters;
		synchronized (this) {
			waiters = new ArrayList<>(login_waiters);
			login_waiters.clear();
		}
		for (TimeoutWatcher.IResultObj w : waiters) {
			TimeoutWatcher.complete(w, ok);
		}
	}

	public abstract boolean start();

	/**
	 * When the link is down this returns false at once, but it schedules a resend after a login
	 * that succeeds within 5 s. A failed login calls rh.onFailed, and a login timeout deregisters
	 * the waiter and calls rh.onTimeout. So a false return does not mean the request will never be
	 * sent.
	 */
	private boolean request(final String msg, @NonNull final SessionRequestHandler rh) {
		if ( !isConnectionAlive()) {
            Logger.app_log("connection state not ok to send request %s", msg);
            // log in again and resend the request once the login succeeds
            start(new TimeoutWatcher.IResultObj() {
                @Override
                public void onResult(Object result) {
                    if ( Api.isTrue(result)){
                        Logger.app_log("re-login ok, request again");
                        Session.this.request(msg, rh);
                    }else if ( rh!=null){
                        rh.onFailed("网络中断，请求失败！");
                    }
                }

                @Override
                public void onTimeout() {
					Session.this.removeLoginWaiter(this);
                    Logger.app_log("wait relogin timeout");
					if ( rh!=null){
						rh.onTimeout();
					}
                }
            }, 5000);
            return false;
        }
		long id = rh.getRequestID();
		synchronized (mMapRequests) {
			// Registered before sending, so a fast reply on the message thread finds its handler.
			mMapRequests.put(id, rh);
		}
		if (!sendPackage(id, "req", msg, true)){
			removeRequest(id, "send failed");
			return false;
		}

		return true;
	}

	@Override
	public SessionRequestHandler removeRequest(long id, String flag) {
		synchronized (mMapRequests) {
			if ( !mMapRequests.containsKey(id)){
                Logger.app_log(String.format("remove session for %s, not regist or removed id %d in %d requests", flag, id, mMapRequests.size()));
				return null;
			}
			return mMapRequests.remove(id);
		}
	}


	protected String hookMsg(String message) {
		return message;
	}

	/**
	 * One parsed incoming packet. A missing "end" field counts as final. A parse error is only
	 * printed and leaves type null.
	 */
	public class Request {
		String type;
		ISession session;
		long id;
		public String content;
		boolean end;
		private JSONObject obj;

		public Request(ISession session, String message) {
			try {
				this.session = session;
				obj = new JSONObject(message);
				type = obj.getString("type");
				id = obj.optLong("id");
				content = obj.optString("content");
				end = obj.optInt("end", 1)==1;
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		public boolean responseEnd(String content) {
			return response(content, true);
		}

		/**
		 * Replies go back through the owning session, keyed by this packet's id. With end = false
		 * the peer's request stays open for more parts.
		 */
		public boolean response(String content, boolean end) {
			session.response(id, content, end);
			return true;
		}

		public boolean responseEnd(JSONArray array) {
			return responseEnd(array.toString());
		}

		public boolean responseEnd(JSONObject jobj) {
			return responseEnd(jobj.toString());
		}
        public boolean responseEndWithArray( Object... args) {
            return responseEnd(JSONHelper.toJsonArray(args).toString());
        }
        public boolean responseWithArray( Object... args) {
            return response(JSONHelper.toJsonArray(args).toString(), false);
        }
	}

}
