package com.pelvorio.comm.session;

import android.bluetooth.BluetoothSocket;

import com.pelvorio.comm.session.connection.BluetoothConnection;
import com.pelvorio.comm.session.connection.IBluetoothConnectionDelegate;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BluetoothSession extends Session implements IBluetoothConnectionDelegate, ISession.ISessionHandler {


    /**
     * Created in the constructor and set to null by close. Every use checks it first through a
     * null test or isConnectionAlive, so calls after close see no live connection.
     */
    BluetoothConnection bluetoothConnection;


    /**
     * Registers this object for its own request, status and log callbacks, then gives the
     * connection this object as its delegate along with the port.
     */
    public BluetoothSession(BluetoothSocket socket, int port) {
        setHandler(this);
        bluetoothConnection = new BluetoothConnection(this, socket, port);
    }

    /**
     * A remote close and a CONNECTION_CLOSED status change both end in onSessionClose.
     */
    @Override
    public void onRemoteClose() {
        onSessionClose(this);
    }

    @Override
    public void onBinaryMessageIn(byte[] msg) {
        onBinaryMessage(msg);
    }

    @Override
    public void onTextMessageIn(String msg) {
        onTextMessage(msg);
    }

    @Override
    public boolean sendData(String strMsg) {
        // Returns false without writing when the connection is closed, gone or not connected.
        if (!isConnectionAlive())
            return false;
        return bluetoothConnection.writeMsg(strMsg);
    }

    @Override
    public int getErrorCode() {
        return 0;
    }

    public void onConnectOK(ISession session) {
    }

    abstract protected void onSessionClose(ISession session);

    abstract public String onGet(Request request, int tgt, int key,
                                 String obj_string);

    abstract public String onPost(Request request, int tgt, int key,
                                  String obj_string);

    @Override
    public boolean uploadData(byte[] msg, boolean flush) {
        if (!isConnectionAlive())
            return false;
        else
            return bluetoothConnection.writeBin(msg);
    }

    @Override
    public void onReady() {
    }

    @Override
    public boolean isInMsgEntryThread() {
        // True only when the current thread's id matches the connection's listen thread.
        return bluetoothConnection != null && Thread.currentThread().getId() == bluetoothConnection.mListenThread.getId();
    }

    @Override
    public boolean isConnectionAlive() {
        return bluetoothConnection != null
                && bluetoothConnection.isConnected();
    }

    @Override
    public boolean start() {
        // Always returns false; the connection is set up in the constructor instead.
        return false;
    }

    public void onConnectionClosed(ISession session) {
        onRemoteClose();
    }

    @Override
    public void onSessionStatusChanged(ISession session,
                                       SESSION_STATUS old_status, SESSION_STATUS new_status) {
        // Only CONNECT_OK and CONNECTION_CLOSED trigger work; every other status change is
        // ignored.
        if (new_status == SESSION_STATUS.CONNECT_OK) {
            onConnectOK(session);
        } else if (new_status == SESSION_STATUS.CONNECTION_CLOSED) {
            onConnectionClosed(session);
        }
    }

    @Override
    public void onSessionLog(ISession session, String msg) {
        Logger.app_log("%s", msg);
    }

    /*
     *   dispatches an incoming request to onPost or onGet by its method
     */
    @SuppressWarnings("null")
    @Override
    public final boolean onSessionRequest(Request r) {
        // Parsing stops at the first missing or mistyped key. Values read before that key keep
        // their parsed values, and the rest stay 0 or empty.
        int requestType = 0;
        int requestKey = 0;
        String method = "";
        String objString = "";

        try {
            JSONObject json = new JSONObject(r.content);
            method = json.getString("method");
            requestType = json.getInt("type");
            requestKey = json.getInt("key");
            objString = json.getString("obj");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String response = "";
        // The method is compared case-insensitively, so {"method":"post","type":3,...} goes to
        // onPost. Anything else, including the empty default after a parse failure, goes to onGet.
        if (method.toUpperCase().equals("POST"))
            response = onPost(r, requestType, requestKey, objString);
        else
            response = onGet(r, requestType, requestKey, objString);

        // If Api.isNullOrEmpty accepts the reply, nothing is sent and the request still counts as
        // handled.
        if (Api.isNullOrEmpty(response))
            return true;

        // Otherwise the reply ends the request, and the result of that send is returned.
        return r.responseEnd(response);
    }

    @Override
    public void close(int status) {
        // The base close runs first. The connection is then closed once and dropped, so later
        // sends and uploads return false.
        super.close(status);
        if (bluetoothConnection != null) {
            bluetoothConnection.close();
            bluetoothConnection = null;
        }
    }

}
