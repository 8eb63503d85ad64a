/*
 * Rate-limits logging: app_log forwards a message to Logger only when more than interval_mills
 * milliseconds have passed since the last forwarded message, and drops the others.
 */
package com.pelvorio.comm.utils;

import java.util.Date;

public class TimeLogger {
    int interval_mills = 0;

    public TimeLogger(int interval_mills) {
        super();
        this.interval_mills = interval_mills;
    }

    long last_time = new Date().getTime();

    public void app_log(String s) {
        long ms = new Date().getTime();
        if (last_time + interval_mills < ms) {
            Logger.app_log("%s", s);
            last_time = ms;
        }
    }
}
