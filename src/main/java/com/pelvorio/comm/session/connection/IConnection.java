/*
 * Declares the start, reconnect, close and status queries of a long-lived connection. Its nested
 * handler receives log lines, WebSocket status changes and pending-reconnect notices, and decides
 * whether to reconnect after a close.
 */
package com.pelvorio.comm.session.connection;

import de.tavendo.autobahn.WebSocket;

public interface IConnection {

    interface ILongLiveConnectionHandler{
        void onConnectionLog(IConnection connection, String log);

        void onConnectionStatusChanged(IConnection connection, WebSocket.CONNECTION_STATUS status);

        boolean onPendingConnect(IConnection connection, int threshold);

        boolean shouldReconnectWhenBeenClosed(IConnection connection);
    }

    void close();

    int getErrorCode();

    boolean isConnecting();

    boolean isConnectionAlive();

    boolean isActiveInPastSeconds(int past_seconds);

    boolean start();

    boolean reconnect();
}
