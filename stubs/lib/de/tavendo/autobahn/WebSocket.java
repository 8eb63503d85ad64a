// Stand-in for de.tavendo.autobahn.WebSocket (a fork of Autobahn|Android that no registry serves):
// the connection states and the handler the session code uses; WebSocketConnection does the work.
package de.tavendo.autobahn;

public interface WebSocket {

	/** States of a connection, in the order a connection goes through them, then the close reasons. */
	enum CONNECTION_STATUS {
		SOCK_CONNECT_ING,
		SOCK_CONNECT_OK,
		HANDSHAKE_ING,
		HANDSHAKE_OK,
		CLOSE_BY_SELF,
		CLOSE_BY_PEER,
		CLOSE_CANNOT_CONNECT,
		CLOSE_CONNECTION_LOST,
		CLOSE_INTERNAL_ERROR,
		CLOSE_WAIT_RECONNECT
	}

	/** Receives the events of one WebSocketConnection. */
	interface ConnectionHandler {
		void onOpening(WebSocket conn);

		/** No message went either way for a while (pings do not count). */
		void onIdle(WebSocket conn);

		void onOpened(WebSocket conn);

		void onClose(WebSocket conn, CONNECTION_STATUS status, String msg);

		void onTextMessage(WebSocket conn, String data);

		void onRawTextMessage(WebSocket conn, byte[] data);

		void onBinaryMessage(WebSocket conn, byte[] data);

		void onGZipMessage(WebSocket conn, byte[] data);
	}
}
