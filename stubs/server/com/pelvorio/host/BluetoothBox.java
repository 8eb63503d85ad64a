package com.pelvorio.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

/**
 * Stand-in for the shop's local server box reached over Bluetooth: Bluetooth on, the box bonded
 * at its dvc_bt_addr, and the serial-port socket the app connects to (Robolectric's socket shadow;
 * tests using it run with {@link BtPrinter.Shadow}), whose other end the box answers. Frames are
 * [type, length low byte, high byte] + data (1 text, 0 binary, 2 ping, 3 pong); text frames carry
 * the session's {"type":"req"|"res","id","content"} with requests {"method","type","key","obj"}.
 * The box answers GET 1 (its info), GET 3 (its log), POST 10 (1 start, 2 stop, 3 reboot), POST 7
 * (check out), POST 8 (1 check in, 0 check in data) and POST 6 (0 hotspot, 1 join Wi-Fi, 2
 * Ethernet, 3/4 Wi-Fi on/off) with [0, its info] or [1, why]. Its state is its dvc_info in
 * State.boxes, the same box the cloud reports.
 */
public class BluetoothBox {
	final State st;
	final JSONObject dvc;
	final InputStream fromApp;
	final OutputStream toApp;

	public BluetoothBox(State st, JSONObject dvc) throws Exception {
		this.st = st;
		this.dvc = dvc;
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
				Manifest.permission.BLUETOOTH_SCAN);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice device = adapter.getRemoteDevice(dvc.getString("dvc_bt_addr"));
		shadowOf(device).setName("BOX-" + dvc.getString("dvc_no"));
		shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
		BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		ReflectionHelpers.setField(socket, "mDevice", device);
		fromApp = shadowOf(socket).getOutputStreamSink();
		toApp = shadowOf(socket).getInputStreamFeeder();
		Thread t = new Thread(this::serve);
		t.setDaemon(true);
		t.start();
	}

	void serve() {
		ByteArrayOutputStream got = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		while (true) {
			int n;
			try {
				n = fromApp.read(buf);
			} catch (IOException e) {
				// the app's thread that wrote last has ended: wait for its next write
				if (e.getMessage() != null && (e.getMessage().contains("dead") || e.getMessage().contains("broken"))) {
					sleep();
					continue;
				}
				return;
			}
			if (n < 0)
				return;
			got.write(buf, 0, n);
			byte[] b = got.toByteArray();
			int at = 0;
			while (b.length - at >= 3) {
				int len = (b[at + 1] & 0xff) | (b[at + 2] & 0xff) << 8;
				if (b.length - at - 3 < len)
					break;
				byte type = b[at];
				String text = new String(b, at + 3, len, StandardCharsets.UTF_8);
				at += 3 + len;
				if (type == 2)
					send(3, new byte[0]);
				else if (type == 1)
					request(text);
			}
			got.reset();
			got.write(b, at, b.length - at);
		}
	}

	static void sleep() {
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	void send(int type, byte[] data) {
		byte[] f = Arrays.copyOf(new byte[]{(byte) type, (byte) data.length, (byte) (data.length >> 8)}, 3 + data.length);
		System.arraycopy(data, 0, f, 3, data.length);
		try {
			toApp.write(f);
			toApp.flush();
		} catch (IOException e) {
			// the app closed the link
		}
	}

	void request(String text) {
		try {
			JSONObject frame = new JSONObject(text);
			if (!"req".equals(frame.optString("type")))
				return;
			JSONObject req = new JSONObject(frame.getString("content"));
			JSONArray reply;
			synchronized (st) {
				reply = answer(req.optString("method"), req.getInt("type"), req.getInt("key"), req.optString("obj"));
			}
			JSONObject res = new JSONObject().put("type", "res").put("id", frame.getLong("id")).put("content", reply.toString()).put("end", 1);
			send(1, res.toString().getBytes(StandardCharsets.UTF_8));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	JSONArray answer(String method, int type, int key, String obj) throws JSONException {
		JSONObject a = obj.startsWith("{") ? new JSONObject(obj) : new JSONObject();
		JSONObject box = dvc.getJSONObject("box_info");
		if (method.equals("GET") && type == 1)
			return new JSONArray().put(0).put(box);
		if (method.equals("GET") && type == 3) {
			String log = BoxRpcs.join(dvc.getJSONArray("log"));
			return new JSONArray().put(0).put(log.substring(Math.max(0, log.length() - key)));
		}
		int op = type == 10 ? (key == 3 ? -16 : -key) : type == 7 ? -12 : type == 8 ? (key == 1 ? -11 : 0) : type == 6 ? key : -99;
		String err = type == 8 && key == 0 ? null : BoxRpcs.op(localServer(), op, a.optString("hotspot_name"), a.optString("hotspot_pswd"),
				a.optString("bssid"), a.optString("ip"), false);
		return err == null ? new JSONArray().put(0).put(box) : new JSONArray().put(1).put(err);
	}

	/** The local server the box serves: the shop's it is bound to, else the box alone. */
	JSONObject localServer() throws JSONException {
		for (State.Shop s : st.shops.values())
			if (s.local_server != null && s.local_server.getJSONObject("dvc_info") == dvc)
				return s.local_server;
		return new JSONObject().put("dvc_info", dvc);
	}
}
