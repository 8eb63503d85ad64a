/*
 * Abstract base for an application session; its constructor takes a context and a WebSocket
 * connection but keeps neither.
 */
package com.pelvorio.comm.app;

import android.content.Context;

import com.pelvorio.comm.session.connection.WebSocketSessionConnection;

public abstract class BaseAppSession
{
    public BaseAppSession(Context ctx, WebSocketSessionConnection wsc)
    {
    }
}
