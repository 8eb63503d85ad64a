// Stand-in for de.tavendo.autobahn.WebSocketOptions (fork of Autobahn|Android, not served by any
// registry): the options of one connection.
package de.tavendo.autobahn;

public class WebSocketOptions {

	/** true: handler callbacks are posted to the main (UI) thread; false: called on the reading thread. */
	boolean notify2Master = true;

	public void setNotify2Master(boolean notify2Master) {
		this.notify2Master = notify2Master;
	}
}
