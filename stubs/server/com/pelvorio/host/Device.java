package com.pelvorio.host;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * Another device that talks to the cloud server stand-in the way the app does, over its own
 * WebSocket with the same framing (e.g. the admin's phone that accepts a QR login). Its calls are
 * answered in turn; requests the server sends it are left unanswered.
 */
public class Device extends WebSocketListener {
	final OkHttpClient client = new OkHttpClient();
	final BlockingQueue<String> replies = new LinkedBlockingQueue<>();
	final WebSocket ws;
	long id;

	public Device() {
		ws = client.newWebSocket(new Request.Builder().url("ws://www.shophost.example:" + CloudServer.PORT + "/login").build(), this);
	}

	/** Calls controller,method with the arguments and returns the reply array. */
	public JSONArray rpc(int controller, int method, JSONObject args) throws Exception {
		JSONObject content = new JSONObject().put("method", "POST").put("type", controller).put("key", method)
				.put("obj", args.toString());
		ws.send(new JSONObject().put("type", "req").put("id", ++id).put("content", content.toString()).toString());
		String reply = replies.poll(10, TimeUnit.SECONDS);
		if (reply == null)
			throw new IllegalStateException("no reply to " + controller + "," + method);
		return new JSONArray(reply);
	}

	@Override
	public void onMessage(WebSocket webSocket, String text) {
		try {
			JSONObject frame = new JSONObject(text);
			if ("res".equals(frame.optString("type")))
				replies.add(frame.optString("content"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void close() {
		ws.close(1000, null);
		client.dispatcher().executorService().shutdown();
	}
}
