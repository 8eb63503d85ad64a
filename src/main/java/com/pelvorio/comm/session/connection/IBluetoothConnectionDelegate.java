/*
 * Adds callbacks for incoming text and binary messages to the basic connection delegate.
 */
package com.pelvorio.comm.session.connection;

public interface IBluetoothConnectionDelegate extends IConnectionDelegate{
    void onTextMessageIn(String msg);

    void onBinaryMessageIn(byte[] bin);
}
