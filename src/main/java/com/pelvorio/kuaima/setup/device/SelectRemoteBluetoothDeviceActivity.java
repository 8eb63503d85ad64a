/*
 * Offers the same device selection, but the Bluetooth devices belong to a remote screen identified
 * by screen_id, and each device is a JSONObject read with optString and optInt. Listing, pairing
 * and connecting each send a screen_rpc call with its own command number. Each response has an
 * error code in results[0]; results[1] then holds either a message or the payload. After a
 * successful pair or connect the screen refreshes instead of finishing.
 */
package com.pelvorio.kuaima.setup.device;

import android.bluetooth.BluetoothClass;
import android.os.Bundle;
import android.widget.BaseAdapter;

import com.pelvorio.comm.session.IResponse;
import com.pelvorio.kuaima.control.KuaimaShouyinApplication;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelectRemoteBluetoothDeviceActivity extends
		SelectBluetoothDeviceActivity<JSONObject> {
	int screen_id = 0;
	String name;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// If the key is missing, screen_id stays 0; if there are no extras at all, the
			// activity finishes.
			screen_id = extras.getInt("screen_id");
			name = extras.getString("name");
		} else
			finish();

	}

	@Override
	protected void refresh() {
		// Sends the current class filter with the request, and the returned lists are filtered
		// again locally below.
		KuaimaShouyinApplication.theOne.screen_rpc(
				screen_id,
				3,
				new Object[][] { { "major_class", major_device_class } },
				new IResponse() {
					@Override
					public void onResponse(boolean success, Object[] results) {
						if (success && results != null) {
							// A nonzero code means results[1] is treated as message text and the
							// current lists are left unchanged.
							int error_code = (Integer) results[0];
							if (error_code != 0)
								toast(results[1].toString());
							else {
								// Both lists are cleared only on success, so a failed request
								// keeps showing the previous results.
								bonded_devices.clear();
								scanned_devices.clear();

								JSONObject params = (JSONObject) results[1];

								JSONArray arr = params
										.optJSONArray("bonded_devices");
								for (int i = 0; i < arr.length(); i++) {

									JSONObject node = arr.optJSONObject(i);
									// Uses the same rule as the local bonded filter: 0 accepts
									// all, otherwise a matching class or UNCATEGORIZED is kept.
									if (major_device_class == 0 
											|| getDeviceMajorClass(node) == major_device_class ||
											getDeviceMajorClass(node) == BluetoothClass.Device.Major.UNCATEGORIZED)
									bonded_devices.add(node);
								}

								arr = params.optJSONArray("scanned_devices");
								for (int i = 0; i < arr.length(); i++) {

									JSONObject node = arr.optJSONObject(i);
									if (major_device_class == 0 || getDeviceMajorClass(node) == major_device_class
											|| getDeviceMajorClass(node) == BluetoothClass.Device.Major.UNCATEGORIZED)
										scanned_devices.add(node);
								}

								// The adapter is told about the change on the UI thread, because
								// the list view is only updated there.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {

										((BaseAdapter) listView.getAdapter())
												.notifyDataSetChanged();
									}
								});
							}

						} else
							alert("请求失败！");
					}

				}, this);
	}

	@Override
	String getDeviceAddress(JSONObject obj) {
		return obj.optString("address");
	}

	@Override
	String getDeviceName(JSONObject obj) {
		return obj.optString("name");
	}

	@Override
	int getDeviceMajorClass(JSONObject obj) {
		// optInt returns 0 when the key is absent, so such a node passes only when the filter is
		// 0.
		return obj.optInt("major_class");
	}

	@Override
	protected void startConnect(JSONObject obj, int profile) {
		KuaimaShouyinApplication.theOne.screen_rpc(
				screen_id,
				5,
				new Object[][] { { "device", obj }, { "profile", profile } },
				new IResponse() {
					@Override
					public void onResponse(boolean success, Object[] results) {
						if (success && results != null) {
							int error_code = (Integer) results[0];
							if (error_code != 0)
								toast(results[1].toString());
							else {
								// Lists the devices again so the remote side's new pairing or
								// connection state appears.
								refresh();
							}

						} else
							alert("请求失败！");
					}

				}, this);
	}

	@Override
	protected void startPair(JSONObject obj, String pwd) {
		KuaimaShouyinApplication.theOne.screen_rpc(
				screen_id,
				4,
				new Object[][] { { "device", obj }, { "pair_pin", pwd } },
				new IResponse() {
					@Override
					public void onResponse(boolean success, Object[] results) {
						if (success && results != null) {
							int error_code = (Integer) results[0];
							if (error_code != 0)
								toast(results[1].toString());
							else {
								refresh();
							}

						} else
							alert("请求失败！");
					}

				}, this);
	}

}
