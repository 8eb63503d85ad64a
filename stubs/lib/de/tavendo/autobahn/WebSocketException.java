// Stand-in for de.tavendo.autobahn.WebSocketException (fork of Autobahn|Android, not served by any
// registry): thrown when a connection cannot be started.
package de.tavendo.autobahn;

public class WebSocketException extends Exception {

	public WebSocketException(String message) {
		super(message);
	}
}
