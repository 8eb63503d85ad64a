/*
 * Schedules at most one delayed reconnect for a connection, and lets subclasses veto it or trigger
 * it early through the abstract hooks. A reconnect is scheduled only while the connection is
 * neither connecting nor alive and the subclass agrees. When the timer goes off, it calls start on
 * the connection.
 */
package com.pelvorio.comm.session.connection;

import com.pelvorio.comm.utils.Logger;
import com.pelvorio.comm.utils.Timer;

public abstract class LongConnectionKeeper {

    /**
     * Delay used by the no-argument prepareReconnect; a value of zero or less disables it.
     */
    private int nKeepAliveSeconds = 30;
    private Timer reconnect_timer = null;

    private IConnection connection;

    public LongConnectionKeeper(IConnection connection) {
        this.connection = connection;
    }

    /**
     * Returns false when no reconnect is pending, and true after cancelling one.
     */
    public boolean cancelReconnect(){
        if(reconnect_timer == null)
            return false;
        Logger.app_log("canecl the reconnect timer");
        reconnect_timer.cancel();
        reconnect_timer = null;
        return true;
    }

    /**
     * Returns false without scheduling when the connection is connecting or alive, when a timer is
     * already pending, or when the subclass refuses.
     */
    protected boolean prepareReconnect(int seconds){
        if(connection.isConnecting() || connection.isConnectionAlive())
            return false;
        if(reconnect_timer != null)
            return false;
        if(!shouldReconnectWhenBeenClosed())
            return false;
        reconnect_timer = new Timer() {
            @Override
            protected void Bomb() {
                // Clearing the field first lets a later close schedule a new reconnect instead of
                // being blocked by the pending-timer check.
                reconnect_timer = null;
                connection.start();
            }
            @Override
            protected void onStick(int in_seconds) {
                // On each tick the subclass may ask to reconnect now, which calls fire on the
                // timer ahead of its deadline.
                if(onPendingConnect(in_seconds))
                    reconnect_timer.fire();
            }
        };
        reconnect_timer.start(seconds, 1.0f);
        return true;
    }

    protected abstract boolean onPendingConnect(int threshold);

    protected abstract boolean shouldReconnectWhenBeenClosed();

    protected void prepareReconnect(){
        if(nKeepAliveSeconds > 0)
            prepareReconnect(nKeepAliveSeconds);
    }

}
