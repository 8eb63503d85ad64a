/*
 * Extends the connection contract with WebSocket operations: sending text frames, sending binary
 * frames with a skip_zip flag, building full URLs for actions, and exposing server info. Its
 * handler adds callbacks for incoming text, binary and gzip messages, plus hooks that pick the
 * server and the proxy port.
 */
package com.pelvorio.comm.session.connection;

import com.pelvorio.comm.app.ServerInfo;
import com.pelvorio.comm.utils.IOF;

public interface IWebSocketConnection extends IConnection {

    interface IWebSocketConnectionHandler extends ILongLiveConnectionHandler{
        int getServer(IWebSocketConnection webSocketConnection, ServerInfo server_info);

        void onGZipMessageIn(IWebSocketConnection webSocketConnection, byte[] bin);

        void onTextMessageIn(IWebSocketConnection webSocketConnection, String text);

        void onBinaryMessageIn(IWebSocketConnection webSocketConnection, byte[] bin);

        int getProxyPort(IWebSocketConnection webSocketConnection, int port);
    }

    boolean checkConnection(IOF cc);

    String getFullUrl(String action);

    ServerInfo getServerInfo();

    boolean isInMsgEntryThread();

    boolean sendTextMessage(String text);

    boolean sendBinaryMessage(byte[] binary, boolean skip_zip);
}
