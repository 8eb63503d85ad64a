package com.pelvorio.comm.session;

import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.pelvorio.comm.ui.activity.BaseActivity;

import org.json.JSONObject;

public abstract class BluetoothBoxSession extends BluetoothSession {



	int mAppID = 0;

	public BluetoothBoxSession(BluetoothSocket socket, int appID) {
		// Passes port -1 to the connection; the base constructor has already registered this
		// object as its handler.
		super(socket, -1);
		setHandler(this);
		mAppID = appID;
	}

	private Context getContext() {
		return BaseActivity.getTheCurrentActivity();
	}

	abstract protected void resetByJson(String str);


	@Override
	public void wrapObject(JSONObject jobj) {
	}


	@Override
	public String onPost(Request request, int type, int key, String obj) {
		// POST requests get a null reply; onSessionRequest passes it to Api.isNullOrEmpty before
		// deciding whether to send anything.
		return null;
	}

	@Override
	public String onGet(Request request, int type, int key, String obj) {
		// Types 2, 3 and 4 rebuild state from the obj text through resetByJson; every type,
		// handled or not, answers "OK".
		switch (type) {
			case 2:
			case 3:
			case 4:
				resetByJson(obj);
				break;
		}
		return "OK";
	}


}
