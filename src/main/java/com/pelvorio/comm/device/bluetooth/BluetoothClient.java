/*
 * Turns a connected Bluetooth socket into a session: onConnected stores what createSession
 * returns, and onThisClose, also reached through close, drops it.
 */
package com.pelvorio.comm.device.bluetooth;

import android.bluetooth.BluetoothSocket;

import com.pelvorio.comm.session.connection.IConnectionDelegate;

public abstract class BluetoothClient extends BlueToothControl {
    protected IConnectionDelegate mBluetoolDelegate = null;

    public abstract void onReady();

    @Override
    public final void onConnected(BluetoothSocket socket) {
        mBluetoolDelegate = createSession(socket);
    }
    public abstract IConnectionDelegate createSession(BluetoothSocket socket);


    @Override
    public void onThisClose(){
        if(mBluetoolDelegate != null){
            mBluetoolDelegate = null;
        }
    }

    /**
     * Always returns true.
     */
    public boolean close(){
        onThisClose();
        return true;
    }
}
