/*
 * Callbacks for when a connection becomes ready and when the remote side closes it.
 */
package com.pelvorio.comm.session.connection;

public interface IConnectionDelegate {
    void onReady();

    void onRemoteClose();
}
