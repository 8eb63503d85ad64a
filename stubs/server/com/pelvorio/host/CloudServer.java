package com.pelvorio.host;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Stand-in for the shop's cloud server: a MockWebServer on 127.0.0.1:90 (stubs/server/hosts points
 * the app's server names here). "/login" is the WebSocket the app's session talks over: text frames
 * {"type":"req"|"res","id":n,"content":"...","end":1}; a request's content is
 * {"method","type":controller,"key":method,"obj":"<args JSON>"} and the reply's content is the
 * JSON-array text [status, ...]. Other paths are plain HTTP pages. Its state lives in {@link State};
 * each area registers its calls with {@link #on} and its pages with {@link #page}.
 */
public class CloudServer {
	public static final int PORT = 90;

	/** One server call: returns the reply array's items. */
	public interface Rpc {
		Object[] call(Conn conn, JSONObject args) throws Exception;
	}

	/** A call whose method number is a value the app passes (an order id ...): gets it as key. */
	public interface KeyedRpc {
		Object[] call(Conn conn, int key, JSONObject args) throws Exception;
	}

	/** One HTTP path: returns the response. */
	public interface Page {
		MockResponse serve(RecordedRequest request) throws Exception;
	}

	public final State state = new State();
	final MockWebServer web = new MockWebServer();
	final Map<String, Rpc> rpcs = new HashMap<>();
	final Map<Integer, KeyedRpc> keyed = new HashMap<>();
	final Map<String, Page> pages = new HashMap<>();
	public final List<Conn> conns = new CopyOnWriteArrayList<>();
	/** Every call the app made, as "controller,method" with its arguments, oldest first. */
	public final List<Object[]> calls = new CopyOnWriteArrayList<>();
	final AtomicLong ids = new AtomicLong(1000000);

	public CloudServer() {
		AccountRpcs.register(this);
		ShopRpcs.register(this);
		MenuRpcs.register(this);
		OrderRpcs.register(this);
		StockRpcs.register(this);
		EsalesRpcs.register(this);
		ProductRpcs.register(this);
		SupplierRpcs.register(this);
		BoxRpcs.register(this);
		DeviceRpcs.register(this);
		StoreRpcs.register(this);
	}

	public void on(int controller, int method, Rpc rpc) {
		rpcs.put(controller + "," + method, rpc);
	}

	/** Answers every method of the controller that has no call of its own. */
	public void onAnyKey(int controller, KeyedRpc rpc) {
		keyed.put(controller, rpc);
	}

	public void page(String path, Page page) {
		pages.put(path, page);
	}

	public static MockResponse text(String body) {
		return new MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody(body);
	}

	public CloudServer start() throws IOException {
		web.setDispatcher(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest request) {
				String path = request.getPath();
				int q = path.indexOf('?');
				String plain = q < 0 ? path : path.substring(0, q);
				if (plain.equals("/login"))
					return new MockResponse().withWebSocketUpgrade(new Conn());
				Page p = pages.get(plain);
				if (p == null)
					return new MockResponse().setResponseCode(404);
				try {
					return p.serve(request);
				} catch (Exception e) {
					return new MockResponse().setResponseCode(500).setBody(String.valueOf(e));
				}
			}
		});
		web.start(InetAddress.getByName("127.0.0.1"), PORT);
		return this;
	}

	public void stop() {
		for (Conn c : conns)
			c.ws.close(1000, "bye");
		try {
			web.shutdown();
		} catch (IOException e) {
			// already down
		}
	}

	/** The arguments of the last call the app made to controller,method, or null. */
	public JSONObject lastCall(int controller, int method) {
		for (int i = calls.size() - 1; i >= 0; i--)
			if (calls.get(i)[0].equals(controller + "," + method))
				return (JSONObject) calls.get(i)[1];
		return null;
	}

	/** Sends a server request {"type","key","obj"} to every connected app; obj goes as JSON text. */
	public void push(int type, int key, Object obj) {
		for (Conn c : conns)
			c.push(type, key, obj);
	}

	/** One app connected over the WebSocket, with the account and shop it logged in to. */
	public class Conn extends WebSocketListener {
		public WebSocket ws;
		public State.Account account;
		public State.Shop shop;
		public int role;
		public String dvc_no;
		/** The replies the app gave to server requests, by request id. */
		public final Map<Long, String> answers = new HashMap<>();

		@Override
		public void onOpen(WebSocket webSocket, Response response) {
			ws = webSocket;
			conns.add(this);
		}

		@Override
		public void onClosed(WebSocket webSocket, int code, String reason) {
			conns.remove(this);
		}

		@Override
		public void onClosing(WebSocket webSocket, int code, String reason) {
			webSocket.close(1000, null);
			conns.remove(this);
		}

		@Override
		public void onFailure(WebSocket webSocket, Throwable t, Response response) {
			conns.remove(this);
		}

		@Override
		public void onMessage(WebSocket webSocket, String text) {
			try {
				JSONObject frame = new JSONObject(text);
				long id = frame.optLong("id");
				if ("res".equals(frame.optString("type"))) {
					synchronized (answers) {
						answers.put(id, frame.optString("content"));
					}
					return;
				}
				JSONObject req = new JSONObject(frame.getString("content"));
				String name = req.optInt("type") + "," + req.optInt("key");
				String obj = req.optString("obj");
				// args given as plain text (not an object) come as {"obj": text}
				JSONObject args = obj.startsWith("{") ? new JSONObject(obj) : new JSONObject().put("obj", obj);
				calls.add(new Object[]{name, args});
				Rpc rpc = rpcs.get(name);
				KeyedRpc any = keyed.get(req.optInt("type"));
				Object[] reply;
				if (rpc == null && any == null)
					reply = new Object[]{-1, "unknown call " + name};
				else {
					synchronized (state) {
						reply = rpc != null ? rpc.call(this, args) : any.call(this, req.optInt("key"), args);
					}
				}
				reply(id, reply);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public void reply(long id, Object[] items) {
			JSONArray a = new JSONArray();
			for (Object o : items)
				a.put(o == null ? JSONObject.NULL : o);
			send(id, "res", a.toString());
		}

		void send(long id, String type, String content) {
			try {
				JSONObject f = new JSONObject().put("type", type).put("id", id).put("content", content);
				if (type.equals("res"))
					f.put("end", 1);
				ws.send(f.toString());
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}

		/** Sends a server request; returns its id, whose answer lands in {@link #answers}. */
		public long push(int type, int key, Object obj) {
			long id = ids.incrementAndGet();
			try {
				JSONObject content = new JSONObject().put("type", type).put("key", key)
						.put("obj", obj == null ? "" : obj.toString());
				send(id, "req", content.toString());
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
			return id;
		}
	}

	static List<Object> list(JSONArray a) {
		List<Object> l = new ArrayList<>();
		for (int i = 0; a != null && i < a.length(); i++)
			l.add(a.opt(i));
		return l;
	}
}
